package app.macro;

import android.app.DialogFragment;

/**
 * The detail screens (macro, scene, sensor editors) are framework DialogFragments shown over the
 * main screen with show(FragmentManager, tag) and closed with dismiss().
 */
public class BaseFragment extends DialogFragment {
}
