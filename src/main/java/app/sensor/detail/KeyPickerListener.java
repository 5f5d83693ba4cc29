/*
 * Opens a list dialog of hotkey names when its view is clicked and passes each pick to
 * KeyPickDialogListener, which reads this object's fragment, uid and chid.
 */
package app.sensor.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

class KeyPickerListener implements View.OnClickListener
{
    final RemoteControlFragment fragment;
    final int uid;
    final int chid;

    KeyPickerListener(RemoteControlFragment fragment, int uid, int chid)
    {
        this.fragment = fragment;
        this.uid = uid;
        this.chid = chid;
    }

    @Override
    public void onClick(View v)
    {
        // The order matters, because KeyPickDialogListener maps each row index to a key code by
        // position.
        final String[] hotkeys = {"REC", "MENU", "STANDBY", "PREV_CHAN", "CHAP_DOWN", "CHAP_UP", "GUIDE", "PIP", "TOGGLE", "INFO", "SUBTITLE", "HOLD", "EP_RD", "SMT", "SLEEP", "BR_DOWN", "BR_UP", "QUIT", "ARROW_LEFT", "ARROW_UP", "ARROW_RIGHT", "MENU_OK", "ARROW_DOWN"};
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setItems(hotkeys, new KeyPickDialogListener(this));
        Dialog dialog = builder.create();
        dialog.show();
    }
}
