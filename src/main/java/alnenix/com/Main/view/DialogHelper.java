package alnenix.com.Main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.Trigger;

/**
 * The app's dialogs as static calls. Each writes its result where its caller reads it.
 */
public class DialogHelper {

    /** The dialog of a running gateway step (include, exclude), which the event handlers close. */
    public static Dialog dialog;
    /** The "device found" note an include shows until the device is in. */
    public static Dialog secondaryDialog;
    /** The offline warning, not shown twice while it is open. */
    public static Dialog errorDialog;
    /** The time limits of the running include and exclude, cancelled when the gateway answers. */
    public static CountDownTimer includeTimer;
    public static CountDownTimer excludeTimer;

    /** An include found a device: a note until it is in (secondaryDialog). */
    public static void showIncludedResult(Context context) {
        secondaryDialog = new AlertDialog.Builder(context).setMessage(R.string.string_message_device_found).show();
    }

    /** A device of the gateway stopped answering (errorDialog). */
    public static void showOfflineDialog(Context context) {
        errorDialog = new AlertDialog.Builder(context).setMessage(R.string.string_message_device_offline)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** The device uid of home homeId answered during the running step: the step's dialog says so. */
    public static void refreshDevice(Context context, int uid, String homeId) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(context.getString(R.string.string_message_device_answered, uid, homeId));
        }
    }

    /**
     * The macro trigger's picker for functype: one wheel for ops when given (the comparison; the
     * scene for 44, open/close for 13, the sign for sunrise/sunset) and one for values when given,
     * both starting at the trigger's current choice. OK stores op and threshold in the trigger as
     * Trigger.getCurrentValue reads them back, and shows that text in status. delImg, needAnd and
     * macro are the row's, which the picker leaves alone.
     */
    public static void showTriggerDialog(final Context context, final int functype, final TextView status, final Trigger trigger,
                                         final String[] ops, final String[] values, ImageView delImg, Boolean needAnd, MacroInfo macro) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final NumberPicker opPicker = addPicker(context, layout, ops, opIndex(functype, trigger, ops));
        final NumberPicker valuePicker = addPicker(context, layout, values, valueIndex(functype, trigger, values));
        new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        storeChoice(functype, trigger, ops, values, opPicker == null ? 0 : opPicker.getValue(),
                                valuePicker == null ? 0 : valuePicker.getValue());
                        status.setText(trigger.getCurrentValue(context, trigger.getSensor(), trigger));
                    }
                })
                .show();
    }

    private static NumberPicker addPicker(Context context, LinearLayout layout, String[] items, int index) {
        if (items == null || items.length == 0) {
            return null;
        }
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(items.length - 1);
        picker.setDisplayedValues(items);
        picker.setWrapSelectorWheel(false);
        picker.setValue(Math.max(0, Math.min(items.length - 1, index)));
        layout.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /** Stores the picked entries; the inverse of opIndex/valueIndex and of getCurrentValue. */
    private static void storeChoice(int functype, Trigger trigger, String[] ops, String[] values, int op, int value) {
        switch (functype) {
            case 13:
                // threshold stays 0: close is "= 0", open "!= 0"
                trigger.op = op == 1 ? "=" : "!=";
                return;
            case 44:
                trigger.threshold = (op + 1) * 10 + value + 1;
                return;
            case 420:
            case 430:
                if (ops != null) {
                    trigger.op = (functype == 420 ? "sunrise" : "sunset") + ops[op];
                    trigger.threshold = value;
                } else {
                    trigger.threshold = value + 1;
                }
                return;
        }
        if (ops != null) {
            trigger.op = ops[op];
        }
        switch (functype) {
            case -4:
            case 11:
            case 22:
            case 29:
                trigger.threshold = value * 10;
                break;
            case 36:
                trigger.threshold = value * 10 - 10;
                break;
            case 19:
                trigger.threshold = 200 + value * 50;
                break;
            case 37:
                trigger.threshold = value * 100;
                break;
            case 12:
                trigger.threshold = leadingNumber(values[value]);
                break;
            case 28:
                trigger.threshold = value == values.length - 1 ? -1 : value;
                break;
            case 31:
                trigger.threshold = value < 2 ? value : (value - 1) * 10;
                break;
            default:
                trigger.threshold = value;
                break;
        }
    }

    private static int opIndex(int functype, Trigger trigger, String[] ops) {
        if (ops == null) {
            return 0;
        }
        switch (functype) {
            case 13:
                return trigger.op.equals("=") ? 1 : 0;
            case 44:
                return trigger.threshold / 10 - 1;
            case 420:
            case 430:
                return trigger.op.endsWith("-") ? 1 : 0;
        }
        for (int i = 0; i < ops.length; i++) {
            if (ops[i].equals(trigger.op)) {
                return i;
            }
        }
        return 0;
    }

    private static int valueIndex(int functype, Trigger trigger, String[] values) {
        int t = trigger.threshold;
        switch (functype) {
            case -4:
            case 11:
            case 22:
            case 29:
                return t / 10;
            case 36:
                return (t + 10) / 10;
            case 19:
                return (t - 200) / 50;
            case 37:
                return t / 100;
            case 12:
                for (int i = 0; values != null && i < values.length; i++) {
                    if (leadingNumber(values[i]) == t) {
                        return i;
                    }
                }
                return 0;
            case 28:
                return t == -1 && values != null ? values.length - 1 : t;
            case 31:
                return t < 10 ? t : t / 10 + 1;
            case 44:
                return t % 10 - 1;
            case 420:
            case 430:
                return Global_Value.GatewayVersionInt >= 2 ? t : t - 1;
            default:
                return t;
        }
    }

    /** The number a label starts with: "450 lx" gives 450. */
    private static int leadingNumber(String label) {
        return Integer.parseInt(label.trim().split(" ")[0]);
    }

    /** A message with the one button okRes; see showConfirmDialog. */
    public static void showMessageDialog(Context context, int messageRes, String tag, int titleRes, int okRes) {
        showConfirmDialog(context, messageRes, tag, titleRes, okRes, -1);
    }

    /**
     * A message titled titleRes (none when -1) with the buttons okRes and cancelRes (none when
     * -1). OK does what the tag stands for (onConfirm); Cancel, Back or a tap outside only close.
     */
    public static void showConfirmDialog(final Context context, int messageRes, final String tag, int titleRes, int okRes, int cancelRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(messageRes)
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        onConfirm(context, tag);
                    }
                });
        if (titleRes != -1) {
            builder.setTitle(titleRes);
        }
        if (cancelRes != -1) {
            builder.setNegativeButton(cancelRes, null);
        }
        builder.show();
    }

    /** OK of a tagged dialog: "wizard" (the wizard's leave message) leaves the wizard; "" only closes. */
    private static void onConfirm(Context context, String tag) {
        if (tag.equals("wizard")) {
            ((Activity) context).finish();
        }
    }
}
