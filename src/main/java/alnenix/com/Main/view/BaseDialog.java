package alnenix.com.Main.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup shown over a screen (the voice control's recording level): a PopupWindow, whose
 * setContentView, showAtLocation and dismiss the callers use; setScale sizes it to that share of
 * the screen's width, its height following its content.
 */
public class BaseDialog extends PopupWindow {

    private final Context context;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setScale(float scale) {
        setWidth(Math.round(context.getResources().getDisplayMetrics().widthPixels * scale));
    }
}
