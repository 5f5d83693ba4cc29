package alnenix.com.Main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.NTP;
import alnenix.com.Main.Defined.Trigger;

import app.gateway.DeviceCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /* The settings page's dialogs. */

    /** Tells that nothing can be changed while the gateway's lock is on. */
    public static void showLockedMessage(Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.setting_locked)
                .setPositiveButton(R.string.string_button_ok, null).show();
    }

    /**
     * The gateway's time settings: the time server (by region, NTP.getServer; an unknown server
     * is offered as it is), the time zone (tzCode, 1-based in NTP.getTimezones' order), the hours
     * between syncs and, when dstEnable is 0 or 1 and dstRange holds start and end month, day and
     * hour, daylight saving. OK sends them to SettingFragment as cmd "SetNTP" (ntpServerName,
     * syncTime and timezoneCode as text, daylightsaving_enable and startmonth .. endhour as ints).
     */
    public static void showNtpSettings(final Activity activity, String server, int tzCode, int syncTime, final int dstEnable, int[] dstRange) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final List<String> hosts = new ArrayList<String>(NTP.getServer().values());
        List<String> regions = new ArrayList<String>(NTP.getServer().keySet());
        if (server != null && !hosts.contains(server)) {
            hosts.add(server);
            regions.add(server);
        }
        final Spinner serverSpinner = addSpinner(activity, layout, R.id.ntp_server, R.string.setting_ntp_server, regions, hosts.indexOf(server));
        final Spinner zoneSpinner = addSpinner(activity, layout, R.id.ntp_timezone, R.string.setting_time_zone,
                new ArrayList<String>(NTP.getTimezones().keySet()), tzCode - 1);
        addLabel(activity, layout, R.string.setting_sync_hours);
        final NumberPicker syncPicker = new NumberPicker(activity);
        syncPicker.setId(R.id.ntp_sync);
        syncPicker.setMinValue(1);
        syncPicker.setMaxValue(24);
        syncPicker.setValue(Math.max(1, Math.min(24, syncTime)));
        layout.addView(syncPicker);
        final boolean withDst = dstEnable >= 0 && dstRange != null && dstRange.length == 6;
        final CheckBox dstBox = new CheckBox(activity);
        final EditText[] range = new EditText[6];
        if (withDst) {
            dstBox.setId(R.id.ntp_dst);
            dstBox.setText(R.string.setting_daylight_saving);
            dstBox.setChecked(dstEnable == 1);
            layout.addView(dstBox);
            LinearLayout rows = new LinearLayout(activity);
            rows.setId(R.id.ntp_dst_range);
            rows.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < 6; i++) {
                if (i % 3 == 0) {
                    addLabel(activity, rows, i == 0 ? R.string.setting_dst_start : R.string.setting_dst_end);
                }
                range[i] = new EditText(activity);
                range[i].setInputType(InputType.TYPE_CLASS_NUMBER);
                range[i].setText(String.valueOf(dstRange[i]));
                rows.addView(range[i]);
            }
            layout.addView(rows);
        }
        new AlertDialog.Builder(activity).setTitle(R.string.setting_ntp).setView(layout)
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("SettingFragment");
                        intent.putExtra("cmd", "SetNTP");
                        intent.putExtra("ntpServerName", hosts.get(serverSpinner.getSelectedItemPosition()));
                        intent.putExtra("syncTime", String.valueOf(syncPicker.getValue()));
                        intent.putExtra("timezoneCode", String.valueOf(zoneSpinner.getSelectedItemPosition() + 1));
                        intent.putExtra("daylightsaving_enable", withDst ? (dstBox.isChecked() ? 1 : 0) : dstEnable);
                        String[] keys = {"startmonth", "startday", "starthour", "endmonth", "endday", "endhour"};
                        for (int i = 0; i < 6; i++) {
                            intent.putExtra(keys[i], withDst ? Integer.parseInt("0" + range[i].getText().toString()) : 0);
                        }
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                }).show();
    }

    private static void addLabel(Context context, LinearLayout layout, int textRes) {
        TextView label = new TextView(context);
        label.setText(textRes);
        layout.addView(label);
    }

    private static Spinner addSpinner(Context context, LinearLayout layout, int id, int labelRes, List<String> items, int selected) {
        addLabel(context, layout, labelRes);
        Spinner spinner = new Spinner(context, Spinner.MODE_DIALOG);
        spinner.setId(id);
        spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items));
        spinner.setSelection(Math.max(0, Math.min(items.size() - 1, selected)));
        layout.addView(spinner);
        return spinner;
    }

    /**
     * Asks for a new super password twice. When both match and are not empty it becomes the
     * gateway's (Global_Value.SUpwd, saved on the gateway) and replyCmd goes to SettingFragment
     * as its cmd; otherwise a toast says why and nothing changes.
     */
    public static void showSuperPasswordSetup(final Activity activity, final String replyCmd) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText password = addPasswordField(activity, layout, R.id.super_password, R.string.setting_password);
        final EditText confirm = addPasswordField(activity, layout, R.id.super_password_confirm, R.string.setting_confirm_password);
        new AlertDialog.Builder(activity).setTitle(R.string.setting_super_password_title).setView(layout)
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = password.getText().toString();
                        if (text.isEmpty()) {
                            Toast.makeText(activity, R.string.string_message_please_input_password, Toast.LENGTH_SHORT).show();
                        } else if (!text.equals(confirm.getText().toString())) {
                            Toast.makeText(activity, R.string.string_message_password_not_matched, Toast.LENGTH_SHORT).show();
                        } else {
                            Global_Value.SUpwd = text;
                            DeviceCommands.setSuperPassword(activity, text);
                            Intent intent = new Intent("SettingFragment");
                            intent.putExtra("cmd", replyCmd);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }
                }).show();
    }

    private static EditText addPasswordField(Context context, LinearLayout layout, int id, int hintRes) {
        EditText edit = new EditText(context);
        edit.setId(id);
        edit.setHint(hintRes);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(edit);
        return edit;
    }

    /** Lists addresses; the one picked goes into edit. */
    public static void showAddressPicker(Activity activity, final EditText edit, final ArrayList<String> addresses) {
        new AlertDialog.Builder(activity).setTitle(R.string.setting_modbus_address)
                .setItems(addresses.toArray(new String[addresses.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        edit.setText(addresses.get(which));
                    }
                })
                .setNegativeButton(R.string.string_button_cancel, null).show();
    }

    /**
     * The range of slave addresses a Modbus master polls: names the addresses in use and offers
     * the free ones for both ends; OK writes "<from> to <to>" into edit.
     */
    public static void showAddressRangePicker(Activity activity, final EditText edit, ArrayList<String> inUse, final ArrayList<String> free) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final String[] values = free.toArray(new String[free.size()]);
        final NumberPicker from = addPicker(activity, layout, values, 0);
        final NumberPicker to = addPicker(activity, layout, values, values.length - 1);
        from.setId(R.id.range_from);
        to.setId(R.id.range_to);
        new AlertDialog.Builder(activity).setTitle(R.string.setting_slave_range)
                .setMessage(activity.getString(R.string.setting_slaves_in_use, Arrays.toString(inUse.toArray())))
                .setView(layout)
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        edit.setText(values[from.getValue()] + " to " + values[to.getValue()]);
                    }
                }).show();
    }

    private static void showPage(Activity activity, int titleRes, int textRes) {
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(textRes)
                .setPositiveButton(R.string.string_button_ok, null).show();
    }

    /** The getting-started guide. */
    public static void showGuide(Activity activity) {
        showPage(activity, R.string.setting_guide, R.string.setting_guide_text);
    }

    public static void showQuickGuide(Activity activity) {
        showGuide(activity);
    }

    public static void showSetupGuide(Activity activity) {
        showGuide(activity);
    }

    public static void showUserGuide(Activity activity) {
        showGuide(activity);
    }

    /** Where to get help. */
    public static void showSupport(Activity activity) {
        showPage(activity, R.string.setting_help, R.string.setting_support_text);
    }

    /** The short manual of the app's pages. */
    public static void showInstructions(Activity activity) {
        showPage(activity, R.string.setting_manual, R.string.setting_manual_text);
    }
}
