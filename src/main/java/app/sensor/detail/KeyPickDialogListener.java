/*
 * Turns a pick in the hotkey list dialog into a command for the remote device. KeyPickerListener
 * builds the dialog from its label array and hands itself to this listener, whose onClick receives
 * the picked row index and maps it to the RemoteKey constant at the same position. While the
 * fragment's learnMode is set, the key code goes out as a learn request and the fragment's learn
 * timer is started; otherwise the key is sent to the device straight away. All state is read
 * through the picker reference, from the picker itself and from its fragment.
 */
package app.sensor.detail;

import android.content.DialogInterface;

import app.gateway.DeviceCommands;
import alnenix.com.Main.Defined.RemoteKey;

class KeyPickDialogListener implements DialogInterface.OnClickListener
{
    /**
     * Gives access to the fragment, whose learn flag, learn button and timer are used, and to the
     * uid and chid that were copied in when the hotkey button was wired.
     */
    final KeyPickerListener picker;

    KeyPickDialogListener(KeyPickerListener picker)
    {
        this.picker = picker;
    }

    /**
     * which is the row index in KeyPickerListener's hotkeys array, so each case number must match
     * that array's order. An index outside 0 to 22 matches no case, and nothing is sent. The learn
     * branch addresses the fragment's current sensor host device and channel, while the plain
     * branch uses the uid and chid stored in the picker. learnMode is left as it is here; only the
     * fragment's learn button and key buttons change it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which) {
            // Row 0 of the dialog, labelled "REC", maps to RemoteKey.REC. Every case below has the
            // same learn and send branches and differs only in the key constant.
            case 0:
                // In learn mode the learn button text goes back to white and the learn request is
                // sent with the key code as value and LEARN_KEY as config argument. The fragment's
                // 20-second status-polling timer is then started.
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.REC, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    // Outside learn mode the key is sent at once to the uid and chid the picker
                    // captured at setup time.
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.REC, picker.chid);
                }
                // Each break ends its case; without it the next row's key would be sent as well.
                break;
            // Row 1, label "MENU", sends RemoteKey.MENU. The label text is only what the user
            // sees; the key code comes from this case alone.
            case 1:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.MENU, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.MENU, picker.chid);
                }
                break;
            // Row 2, label "STANDBY", maps to RemoteKey.STANDBY in both the learn request and the
            // direct send.
            case 2:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.STANDBY, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.STANDBY, picker.chid);
                }
                break;
            // Row 3, "PREV_CHAN", maps to RemoteKey.PREV_CHAN.
            case 3:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.PREV_CHAN, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.PREV_CHAN, picker.chid);
                }
                break;
            // Row 4, "CHAP_DOWN", is followed by its pair CHAP_UP at row 5. Swapping them in the
            // label array without changing these cases would send the opposite key.
            case 4:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.CHAP_DOWN, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.CHAP_DOWN, picker.chid);
                }
                break;
            // Row 5, "CHAP_UP", maps to RemoteKey.CHAP_UP.
            case 5:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.CHAP_UP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.CHAP_UP, picker.chid);
                }
                break;
            // Row 6, "GUIDE", maps to RemoteKey.GUIDE.
            case 6:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.GUIDE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.GUIDE, picker.chid);
                }
                break;
            // Row 7, "PIP", maps to RemoteKey.PIP.
            case 7:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.PIP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.PIP, picker.chid);
                }
                break;
            // Row 8, "TOGGLE", maps to RemoteKey.TOGGLE.
            case 8:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.TOGGLE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.TOGGLE, picker.chid);
                }
                break;
            // Row 9, "INFO", maps to RemoteKey.INFO.
            case 9:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.INFO, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.INFO, picker.chid);
                }
                break;
            // Row 10, "SUBTITLE", maps to RemoteKey.SUBTITLE.
            case 10:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.SUBTITLE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.SUBTITLE, picker.chid);
                }
                break;
            // Row 11, "HOLD", maps to RemoteKey.HOLD.
            case 11:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.HOLD, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.HOLD, picker.chid);
                }
                break;
            // Row 12, "EP_RD", maps to RemoteKey.EP_RD.
            case 12:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.EP_RD, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.EP_RD, picker.chid);
                }
                break;
            // Row 13, "SMT", maps to RemoteKey.SMT.
            case 13:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.SMT, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.SMT, picker.chid);
                }
                break;
            // Row 14, "SLEEP", maps to RemoteKey.SLEEP.
            case 14:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.SLEEP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.SLEEP, picker.chid);
                }
                break;
            // Row 15, "BR_DOWN", is followed by BR_UP at row 16, the same down-then-up order as
            // the CHAP pair.
            case 15:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.BR_DOWN, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.BR_DOWN, picker.chid);
                }
                break;
            // Row 16, "BR_UP", maps to RemoteKey.BR_UP.
            case 16:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.BR_UP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.BR_UP, picker.chid);
                }
                break;
            // Row 17, "QUIT", maps to RemoteKey.QUIT and is the last key before the navigation
            // group.
            case 17:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.QUIT, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.QUIT, picker.chid);
                }
                break;
            // Rows 18 to 22 form the navigation group. Row 18, "ARROW_LEFT", maps to
            // RemoteKey.ARROW_LEFT.
            case 18:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.ARROW_LEFT, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.ARROW_LEFT, picker.chid);
                }
                break;
            // Row 19, "ARROW_UP", maps to RemoteKey.ARROW_UP.
            case 19:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.ARROW_UP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.ARROW_UP, picker.chid);
                }
                break;
            // Row 20, "ARROW_RIGHT", maps to RemoteKey.ARROW_RIGHT.
            case 20:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.ARROW_RIGHT, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.ARROW_RIGHT, picker.chid);
                }
                break;
            // Row 21 is "MENU_OK". It sits between ARROW_RIGHT and ARROW_DOWN in both lists, so
            // the four arrows do not take four consecutive rows.
            case 21:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.MENU_OK, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.MENU_OK, picker.chid);
                }
                break;
            // Row 22, "ARROW_DOWN", is the last of the 23 labels, and no case exists past it.
            case 22:
                if (picker.fragment.learnMode) {
                    picker.fragment.learnButton.setTextColor(0xffffffff);
                    DeviceCommands.sendConfig(picker.fragment.getActivity(), picker.fragment.getSensorHost().getDevice(), picker.fragment.getSensorHost().getChannel(), RemoteKey.ARROW_DOWN, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    picker.fragment.startLearnTimer();
                } else {
                    DeviceCommands.sendKey(picker.fragment.getActivity(), picker.uid, RemoteKey.ARROW_DOWN, picker.chid);
                }
                break;
        }
    }
}
