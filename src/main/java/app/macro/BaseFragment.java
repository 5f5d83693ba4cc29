package app.macro;

import android.app.DialogFragment;

/**
 * The base of the app's editors and detail screens: a framework DialogFragment, so a screen is
 * shown over the main screen with show(FragmentManager, tag) and closes itself with dismiss().
 */
public class BaseFragment extends DialogFragment {
}
