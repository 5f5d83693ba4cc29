package alnenix.com.Main.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Defined.Trigger;
import alnenix.com.Main.Util.ColorConverter;

import java.util.ArrayList;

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

    /** The editor the macro dialogs answer: local broadcasts with int "update" on this action. */
    private static final String MACRO_EDITOR = "MacroDetailFragment";
    /** The AND timeouts and durations offered, in seconds. */
    private static final int[] SECONDS = {5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600};
    /** The remote's key codes with their names (as MacroDetailFragment.setRemoteKeyText shows them). */
    private static final String REMOTE_KEYS = "39 power,404 standby,1 mute,3 vol_up,2 vol_down,4 ch_up,5 ch_down,"
            + "16 prev chan,6 0,7 1,8 2,9 3,10 4,11 5,12 6,13 7,14 8,15 9,29 menu,36 menu ok,28 guide,17 info,"
            + "37 quit,30 arrow up,35 arrow down,32 arrow left,33 arrow right,40 enter,38 TV VCR,103 subtitle,"
            + "19 play,21 pause,20 stop,25 record,23 rewind,22 fast forward,283 chap up,284 chap down,244 toggle,"
            + "241 pip,285 sleep,407 HDMI1,408 HDMI2,409 HDMI3,410 HDMI4";

    private static void answer(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static Intent update(int code) {
        return new Intent(MACRO_EDITOR).putExtra("update", code);
    }

    /** A one-wheel picker of items starting at index; OK hands the picked index to done. */
    private static void pick(Context context, int title, String[] items, int index, final Picked done) {
        LinearLayout layout = new LinearLayout(context);
        final NumberPicker picker = addPicker(context, layout, items, index);
        new AlertDialog.Builder(context).setTitle(title).setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        done.picked(picker.getValue());
                    }
                }).show();
    }

    private interface Picked {
        void picked(int index);
    }

    private static String[] secondsLabels(Context context) {
        String[] labels = new String[SECONDS.length];
        for (int i = 0; i < SECONDS.length; i++) {
            labels[i] = durationText(context, SECONDS[i]);
        }
        return labels;
    }

    /** "n sec" up to a minute, then "n minute", from an hour "n hour", as the editor parses it. */
    private static String durationText(Context context, int seconds) {
        if (seconds < 60) {
            return seconds + " " + context.getString(R.string.string_UI_sec);
        }
        return seconds < 3600 ? seconds / 60 + " " + context.getString(R.string.string_UI_minute)
                : seconds / 3600 + " " + context.getString(R.string.string_UI_hour);
    }

    private static int nearest(int seconds) {
        int best = 0;
        for (int i = 0; i < SECONDS.length; i++) {
            if (Math.abs(SECONDS[i] - seconds) < Math.abs(SECONDS[best] - seconds)) {
                best = i;
            }
        }
        return best;
    }

    /** The gateway is locked (Settings): nothing is changed. */
    public static void showLockedDialog(Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.string_message_gateway_locked)
                .setPositiveButton(R.string.string_button_ok, null).show();
    }

    /** A message (msg and extra text) with one button ok; title is a string, or -1 for none. */
    public static void showMessage(Context context, int msg, String extra, int title, int ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getString(msg) + extra).setPositiveButton(ok, null);
        if (title > 0) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Opens the keyboard on edit; when typing is done (the keyboard's action key) the screen on
     * action replyTag gets update 59 to hide it again.
     */
    public static void showInputKeyboard(final Context context, EditText edit, final String replyTag) {
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                answer(context, new Intent(replyTag).putExtra("update", 59));
                return false;
            }
        });
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edit, 0);
    }

    /**
     * The macro's duration: a number and a unit; the editor gets update 100 with "duration",
     * "<n> <unit>" in the words it parses (string_UI_sec, _minute, _hour).
     */
    public static void showDurationDialog(final Context context, TextView view) {
        final String[] units = {context.getString(R.string.string_UI_sec), context.getString(R.string.string_UI_minute),
                context.getString(R.string.string_UI_hour)};
        String[] numbers = new String[60];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(i);
        }
        LinearLayout layout = new LinearLayout(context);
        final NumberPicker number = addPicker(context, layout, numbers, 0);
        final NumberPicker unit = addPicker(context, layout, units, 0);
        new AlertDialog.Builder(context).setTitle(R.string.string_UI_duration).setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer(context, update(100).putExtra("duration", number.getValue() + " " + units[unit.getValue()]));
                    }
                }).show();
    }

    /** AND mode: how long all triggers may lie apart; the editor gets update 104 "AndDuration" (s). */
    public static void show(final Context context, MacroInfo macro) {
        pick(context, R.string.string_UI_and_timeout, secondsLabels(context), nearest(macro.trigger_timeout), new Picked() {
            public void picked(int index) {
                answer(context, update(104).putExtra("AndDuration", SECONDS[index]));
            }
        });
    }

    /**
     * The Home Security macro's alarm: how long a trigger must last, the siren's tone and how long
     * it sounds. They go into the triggers, the siren comps and the macro; summary shows them and
     * the editor gets update 103 with the duration. The last argument changes nothing.
     */
    public static void showAlarmSettingDialog(final Context context, final TextView summary, final MacroInfo macro, boolean unused) {
        final String[] tones = {"0", "1", "2", "3", "4", "5", "6"};
        LinearLayout layout = new LinearLayout(context);
        final NumberPicker trigger = addPicker(context, layout, secondsLabels(context),
                nearest(macro.triggers.size() > 0 ? macro.triggers.get(0).duration : 0));
        final NumberPicker tone = addPicker(context, layout, tones,
                macro.sceneInfo.sensorComps.size() > 0 ? macro.sceneInfo.sensorComps.get(0).getValue() : 1);
        final NumberPicker duration = addPicker(context, layout, secondsLabels(context), nearest(macro.duration));
        new AlertDialog.Builder(context).setTitle(R.string.string_UI_alarm_setting).setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (Trigger t : macro.triggers) {
                            t.duration = SECONDS[trigger.getValue()];
                        }
                        for (SensorComps comp : macro.sceneInfo.sensorComps) {
                            comp.setValue(context, tone.getValue());
                        }
                        if (macro.sceneInfo.buildinSiren != null) {
                            macro.sceneInfo.buildinSiren.siren_type = tone.getValue();
                        }
                        summary.setText(context.getString(R.string.string_UI_home_security_trigger_duration) + SECONDS[trigger.getValue()]
                                + "S/" + context.getString(R.string.string_UI_home_security_siren_tone) + tone.getValue()
                                + "/" + context.getString(R.string.string_UI_home_security_duration) + SECONDS[duration.getValue()] + "S");
                        answer(context, update(103).putExtra("duration", SECONDS[duration.getValue()] + " " + context.getString(R.string.string_UI_sec)));
                    }
                }).show();
    }

    /**
     * The macro's time window: which ("start" or "end") time of both schedules (the trigger's and
     * the scheduled run's), shown in view as the schedule shows it.
     */
    public static void showTimeDialog(Context context, final ScheduleInfo ifSchedule, final ScheduleInfo thenSchedule,
                                      final TextView view, final String which) {
        final boolean start = which.equals("start");
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                for (ScheduleInfo schedule : new ScheduleInfo[] {ifSchedule, thenSchedule}) {
                    if (start) {
                        schedule.start_hour = hour;
                        schedule.start_minute = minute;
                    } else {
                        schedule.end_hour = hour;
                        schedule.end_minute = minute;
                    }
                }
                view.setText(start ? ifSchedule.getStartDate() : ifSchedule.getEndDate());
            }
        }, start ? ifSchedule.start_hour : Math.max(ifSchedule.end_hour, 0), start ? ifSchedule.start_minute
                : Math.max(ifSchedule.end_minute, 0), true).show();
    }

    /**
     * The PAN26 quick setting: which of sensors (channel 0 of each PAN26 device) the scene holds.
     * adding offers those not in it (checked ones are added), else those in it (unchecked ones
     * are removed); the editor gets update 102 to rebuild its grid.
     */
    public static void showSensorDialog(final Context context, final SceneInfo scene, final ArrayList<Sensor> sensors, final boolean adding) {
        String[] names = new String[sensors.size()];
        final boolean[] checked = new boolean[sensors.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sensors.get(i).getChannel().name;
            checked[i] = !adding;
        }
        new AlertDialog.Builder(context).setTitle(R.string.string_UI_pan26_quick_setting)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < checked.length; i++) {
                            if (adding && checked[i]) {
                                scene.sensorComps.add(new SensorComps(context, sensors.get(i), 0));
                            }
                            for (int j = scene.sensorComps.size() - 1; !adding && !checked[i] && j >= 0; j--) {
                                if (scene.sensorComps.get(j).sensor.isTheSameSensor(sensors.get(i))) {
                                    scene.sensorComps.remove(j);
                                }
                            }
                        }
                        answer(context, update(102));
                    }
                }).show();
    }

    public static void showQuickSettingDialog(Context context, SceneInfo scene, ArrayList<Sensor> sensors, boolean adding) {
        showSensorDialog(context, scene, sensors, adding);
    }

    /** Picks the comp's value among values, labelled labels; view shows the label. */
    private static void pickValue(Context context, int title, final String[] labels, final int[] values, final SensorComps comp, final TextView view) {
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            index = values[i] == comp.getValue() ? i : index;
        }
        final Context ctx = context;
        pick(context, title, labels, index, new Picked() {
            public void picked(int i) {
                comp.setValue(ctx, values[i]);
                if (view != null) {
                    view.setText(labels[i]);
                }
                answer(ctx, update(102));
            }
        });
    }

    /**
     * A thermostat comp's value among options: fan mode (32) and mode (33) by index, the setpoint
     * (34) in tenths of a degree from 15 (index 0 = 150).
     */
    public static void showOptionDialog(Context context, int functype, String[] options, SensorComps comp, TextView view) {
        int[] values = new int[options.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = functype == 34 ? (i + 15) * 10 : i;
        }
        pickValue(context, R.string.string_UI_value, options, values, comp, view);
    }

    /** A smart button comp: off (0), on (100) or blink (107). */
    public static void showStatusDialog(Context context, SensorComps comp, TextView view) {
        pickValue(context, R.string.string_UI_value, new String[] {context.getString(R.string.sensor_status_off),
                context.getString(R.string.sensor_status_on), context.getString(R.string.sensor_status_smart_button_blink)},
                new int[] {0, 100, 107}, comp, view);
    }

    /** A PAN26 channel 0 comp: relay on/off (251/252), dimmer on/off (253/254). */
    public static void showPan26ModeDialog(Context context, SensorComps comp, TextView view) {
        pickValue(context, R.string.string_UI_value, new String[] {context.getString(R.string.string_UI_pan26_relay_on),
                context.getString(R.string.string_UI_pan26_relay_off), context.getString(R.string.string_UI_pan26_dimmer_on2),
                context.getString(R.string.string_UI_pan26_dimmer_off2)}, new int[] {251, 252, 253, 254}, comp, view);
    }

    /** An IR remote comp: one of the remote's keys (REMOTE_KEYS). */
    public static void showRemoteKeyDialog(Context context, SensorComps comp, TextView view) {
        String[] keys = REMOTE_KEYS.split(",");
        String[] labels = new String[keys.length];
        int[] values = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = Integer.parseInt(keys[i].substring(0, keys[i].indexOf(' ')));
            labels[i] = keys[i].substring(keys[i].indexOf(' ') + 1);
        }
        pickValue(context, R.string.string_UI_value, labels, values, comp, view);
    }

    /** A timer comp (46): its wait in tenths of a second, 0.1 to 10 s. */
    public static void showSecondsDialog(Context context, SensorComps comp) {
        pickSteps(context, comp, " " + context.getString(R.string.string_UI_sec), 1, 10);
    }

    /** An interval comp (-5): its delay in steps of 100 ms, 100 ms to 10 s. */
    public static void showDelayDialog(Context context, SensorComps comp) {
        pickSteps(context, comp, " ms", 100, 1);
    }

    /** Values 1 to 100 shown as value * times / per + unit. */
    private static void pickSteps(Context context, SensorComps comp, String unit, int times, int per) {
        String[] labels = new String[100];
        int[] values = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            values[i] = 1 + i;
            float shown = values[i] * times / (float) per;
            labels[i] = (shown == (int) shown ? String.valueOf((int) shown) : String.valueOf(shown)) + unit;
        }
        pickValue(context, R.string.string_UI_value, labels, values, comp, null);
    }

    /**
     * A switch's timed comp (-4): the high four bits are the time in steps of 10 minutes, the low
     * four bits on (1) or off (0).
     */
    public static void showSwitchTimeDialog(final Context context, final SensorComps comp) {
        String[] minutes = new String[16];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = i * 10 + " " + context.getString(R.string.string_UI_minute);
        }
        LinearLayout layout = new LinearLayout(context);
        final NumberPicker time = addPicker(context, layout, minutes, comp.getValue() >> 4);
        final NumberPicker state = addPicker(context, layout, new String[] {context.getString(R.string.sensor_status_off),
                context.getString(R.string.sensor_status_on)}, comp.getValue() & 1);
        new AlertDialog.Builder(context).setView(layout).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        comp.setValue(context, time.getValue() << 4 | state.getValue());
                        answer(context, update(102));
                    }
                }).show();
    }

    /** A colour dimmer comp's colour, set by red, green and blue bars; view shows it. */
    public static void showColorDialog(Context context, final SensorComps comp, final ImageView view) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int[] rgb = ColorConverter.decodeToRgb(comp.getZigbee_switch_color());
        final SeekBar[] bars = new SeekBar[3];
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(rgb[i]);
            layout.addView(bars[i]);
        }
        new AlertDialog.Builder(context).setView(layout).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int r = bars[0].getProgress(), g = bars[1].getProgress(), b = bars[2].getProgress();
                        comp.setZigbee_switch_color(ColorConverter.rgbToEncoded(r, g, b));
                        view.setColorFilter(Color.rgb(r, g, b));
                    }
                }).show();
    }

    /** What a comp does: its channel's name and the value it sets. */
    public static void showInfoDialog(Context context, SensorComps comp) {
        new AlertDialog.Builder(context).setTitle(comp.getSensor().getChannel().name)
                .setMessage(context.getString(R.string.string_UI_value) + ": " + comp.getValue())
                .setPositiveButton(R.string.string_button_ok, null).show();
    }
}
