package app.macro;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import alnenix.com.Main.Defined.Global_Value;

/**
 * Shows one picture full size: Global_Value.currentBitmap, which the opener sets before show()
 * (the ONVIF screen's history photos).
 */
public class ImageViewerDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setAdjustViewBounds(true);
        image.setImageBitmap(Global_Value.currentBitmap);
        return image;
    }
}
