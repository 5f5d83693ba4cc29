package alnenix.com.Main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.NTP;
import alnenix.com.Main.Defined.RemoteKey;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Defined.Trigger;
import alnenix.com.Main.Defined.WifiInfo;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ColorConverter;
import alnenix.com.Main.Util.ViewUtil;

import app.gateway.DeviceCommands;
import app.macro.MacroDetailFragment;
import app.macro.SceneDetailFragment;
import app.sensor.detail.OnvifFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        onStartButton(context, tag, true);
    }

    /** What a one-choice list does with the entry picked. */
    private interface Choice {
        void picked(int index);
    }

    /** A list of labels with checked marked; picking one closes it and hands its index on. */
    private static void choose(Context context, String[] labels, int checked, final Choice choice) {
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        choice.picked(which);
                    }
                })
                .setNegativeButton(R.string.string_button_cancel, null)
                .show();
    }

    /**
     * Stores value in comps and has the editor that opened the picker redraw its rows: the scene
     * editor (update 100) or the macro editor (update 102).
     */
    private static void setSceneValue(Activity activity, SensorComps comps, int value) {
        comps.setValue(activity, value);
        ViewUtil.broadcastResult(activity, 100, SceneDetailFragment.TAG);
        ViewUtil.broadcastResult(activity, 102, MacroDetailFragment.TAG);
    }

    /**
     * The pan26 sensors of the scene editor's quick setting. With add, the ticked ones of sensors
     * join scene as components; without, sensors are the scene's own, all ticked, and the ones
     * unticked leave it. The editor then rebuilds its lists (scene editor update 101, macro
     * editor 102).
     */
    public static void showSensorPicker(final Activity activity, final SceneInfo scene, final ArrayList<Sensor> sensors, final boolean add) {
        String[] names = new String[sensors.size()];
        final boolean[] ticked = new boolean[sensors.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sensors.get(i).getChannel().name;
            ticked[i] = !add;
        }
        new AlertDialog.Builder(activity)
                .setMultiChoiceItems(names, ticked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        ticked[which] = isChecked;
                    }
                })
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < ticked.length; i++) {
                            if (add && ticked[i]) {
                                scene.sensorComps.add(new SensorComps(activity, sensors.get(i), 0));
                            } else if (!add && !ticked[i]) {
                                List<SensorComps> kept = new ArrayList<>();
                                for (SensorComps comps : scene.sensorComps) {
                                    if (!comps.getSensor().isTheSameSensor(sensors.get(i))) {
                                        kept.add(comps);
                                    }
                                }
                                scene.sensorComps = kept;
                            }
                        }
                        ViewUtil.broadcastResult(activity, 101, SceneDetailFragment.TAG);
                        ViewUtil.broadcastResult(activity, 102, MacroDetailFragment.TAG);
                    }
                })
                .show();
    }

    private static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0xFFFF00, 0x8000FF};

    /**
     * The colour of a colour dimmer component (functype 41), from the scene_colors list: stored
     * packed as the gateway takes it (ColorConverter.rgbToEncoded), and shown on colorFilter.
     */
    public static void showValuePicker(final Activity activity, final SensorComps comps, final ImageView colorFilter) {
        choose(activity, activity.getResources().getStringArray(R.array.scene_colors), -1, new Choice() {
            public void picked(int index) {
                int rgb = COLORS[index];
                comps.setZigbee_switch_color(ColorConverter.rgbToEncoded(rgb >> 16, (rgb >> 8) & 0xFF, rgb & 0xFF));
                int[] shown = ColorConverter.decodeToRgb(comps.getZigbee_switch_color());
                colorFilter.setColorFilter(Color.rgb(shown[0], shown[1], shown[2]));
                ViewUtil.broadcastResult(activity, 100, SceneDetailFragment.TAG);
            }
        });
    }

    /**
     * One of choices for a thermostat component: fan (32) and mode (33) store the index; the
     * setpoint (34) stores tenths of a degree, choices starting at 15 degrees.
     */
    public static void showChoicePicker(final Activity activity, final int functype, final String[] choices, final SensorComps comps, final TextView status) {
        int checked = functype == 34 ? comps.getValue() / 10 - 15 : comps.getValue();
        choose(activity, choices, checked, new Choice() {
            public void picked(int index) {
                status.setText(choices[index]);
                setSceneValue(activity, comps, functype == 34 ? (index + 15) * 10 : index);
            }
        });
    }

    /** The pan26 mode: relay on/off, dimmer on/off (values 251..254). */
    public static void showPan26ModePicker(Activity activity, SensorComps comps, TextView status) {
        showValueChoice(activity, comps, status, new int[]{251, 252, 253, 254}, new int[]{R.string.string_UI_pan26_relay_on,
                R.string.string_UI_pan26_relay_off, R.string.string_UI_pan26_dimmer_on2, R.string.string_UI_pan26_dimmer_off2});
    }

    /** A smart button's state: off (0), on (100) or blink (107). */
    public static void showSwitchPicker(Activity activity, SensorComps comps, TextView status) {
        showValueChoice(activity, comps, status, new int[]{0, 100, 107}, new int[]{R.string.sensor_status_off,
                R.string.sensor_status_on, R.string.sensor_status_smart_button_blink});
    }

    private static void showValueChoice(final Activity activity, final SensorComps comps, final TextView status, final int[] values, int[] labelIds) {
        final String[] labels = new String[labelIds.length];
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = activity.getString(labelIds[i]);
            checked = values[i] == comps.getValue() ? i : checked;
        }
        choose(activity, labels, checked, new Choice() {
            public void picked(int index) {
                status.setText(labels[index]);
                setSceneValue(activity, comps, values[index]);
            }
        });
    }

    /** The key an IR remote component sends: the codes RemoteKey names, by code. */
    public static void showModePicker(final Activity activity, final SensorComps comps, final TextView status) {
        final List<Integer> codes = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        for (Field field : RemoteKey.class.getFields()) {
            try {
                if (field.getType() == int.class && Modifier.isStatic(field.getModifiers()) && field.getInt(null) > 0) {
                    int at = 0;
                    while (at < codes.size() && codes.get(at) < field.getInt(null)) {
                        at++;
                    }
                    codes.add(at, field.getInt(null));
                    names.add(at, field.getName().toLowerCase().replace('_', ' '));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        choose(activity, names.toArray(new String[0]), codes.indexOf(comps.getValue()), new Choice() {
            public void picked(int index) {
                status.setText(names.get(index));
                setSceneValue(activity, comps, codes.get(index));
            }
        });
    }

    /** The repeat interval component (-5): 1..50 steps of 100 ms. */
    public static void showRepeatPicker(final Activity activity, final SensorComps comps) {
        String[] labels = new String[50];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (i + 1) * 100 + " ms";
        }
        choose(activity, labels, comps.getValue() - 1, new Choice() {
            public void picked(int index) {
                setSceneValue(activity, comps, index + 1);
            }
        });
    }

    /** The timer component (46): a delay of 0.5..60 seconds, stored in tenths of a second. */
    public static void showDelayPicker(final Activity activity, final SensorComps comps) {
        String[] labels = new String[120];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (i + 1) * 5 / 10f + " " + activity.getString(R.string.string_UI_sec);
        }
        choose(activity, labels, comps.getValue() / 5 - 1, new Choice() {
            public void picked(int index) {
                setSceneValue(activity, comps, (index + 1) * 5);
            }
        });
    }

    /**
     * The pan24 component (-4): a time in 10-minute steps (high 4 bits) and on or off (low 4
     * bits), as the editor's row reads the value back.
     */
    public static void showLevelPicker(final Activity activity, final SensorComps comps) {
        String[] times = new String[16];
        for (int i = 0; i < times.length; i++) {
            times[i] = i * 10 + " " + activity.getString(R.string.string_UI_minute);
        }
        String[] states = {activity.getString(R.string.sensor_status_off), activity.getString(R.string.sensor_status_on)};
        LinearLayout layout = new LinearLayout(activity);
        final NumberPicker timePicker = addPicker(activity, layout, times, comps.getValue() >> 4);
        final NumberPicker statePicker = addPicker(activity, layout, states, (comps.getValue() & 0xF) == 0 ? 0 : 1);
        new AlertDialog.Builder(activity)
                .setView(layout)
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setSceneValue(activity, comps, timePicker.getValue() << 4 | statePicker.getValue());
                    }
                })
                .show();
    }

    /** What a component targets: its name, device, channel and value. */
    public static void showInfoDialog(Activity activity, SensorComps comps) {
        Sensor sensor = comps.getSensor();
        new AlertDialog.Builder(activity)
                .setTitle(sensor.getChannel().name)
                .setMessage("dev " + sensor.getDevice().uid + ", ch " + sensor.getChannel().chid + ", value " + comps.getValue())
                .setPositiveButton(R.string.string_button_ok, null)
                .show();
    }

    /** Tells the user the gateway is locked, so nothing can be changed. */
    public static void showLockedMessage(Activity activity) {
        showMessageDialog(activity, R.string.string_message_locked, "", -1, R.string.string_button_ok);
    }

    /**
     * Edits edit's text in a dialog: OK writes it back. Either way the screen listening on action
     * hides its keyboard (update 59).
     */
    public static void showTextInput(final Activity activity, final EditText edit, final String action) {
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setText(edit.getText());
        new AlertDialog.Builder(activity)
                .setView(input)
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        edit.setText(input.getText().toString());
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        ViewUtil.broadcastResult(activity, 59, action);
                    }
                })
                .show();
    }

    /** The AND timeouts and durations offered, in seconds. */
    private static final int[] SECONDS = {5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600};

    private static void answer(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static Intent update(int code) {
        return new Intent(MacroDetailFragment.TAG).putExtra("update", code);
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
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer(context, update(100).putExtra("duration", number.getValue() + " " + units[unit.getValue()]));
                    }
                }).show();
    }

    /** AND mode: how long all triggers may lie apart; the editor gets update 104 "AndDuration" (s). */
    public static void show(final Context context, MacroInfo macro) {
        choose(context, secondsLabels(context), nearest(macro.trigger_timeout), new Choice() {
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
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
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

    /** The macro editor's names for the dialogs the scene editor opens too. */
    public static void showLockedDialog(Activity activity) {
        showLockedMessage(activity);
    }

    public static void showMessage(Activity activity, int messageRes, String tag, int titleRes, int okRes) {
        showMessageDialog(activity, messageRes, tag, titleRes, okRes);
    }

    public static void showInputKeyboard(Activity activity, EditText edit, String action) {
        showTextInput(activity, edit, action);
    }

    public static void showSensorDialog(Activity activity, SceneInfo scene, ArrayList<Sensor> sensors, boolean add) {
        showSensorPicker(activity, scene, sensors, add);
    }

    public static void showQuickSettingDialog(Activity activity, SceneInfo scene, ArrayList<Sensor> sensors, boolean add) {
        showSensorPicker(activity, scene, sensors, add);
    }

    public static void showOptionDialog(Activity activity, int functype, String[] options, SensorComps comps, TextView status) {
        showChoicePicker(activity, functype, options, comps, status);
    }

    public static void showStatusDialog(Activity activity, SensorComps comps, TextView status) {
        showSwitchPicker(activity, comps, status);
    }

    public static void showPan26ModeDialog(Activity activity, SensorComps comps, TextView status) {
        showPan26ModePicker(activity, comps, status);
    }

    public static void showRemoteKeyDialog(Activity activity, SensorComps comps, TextView status) {
        showModePicker(activity, comps, status);
    }

    public static void showSecondsDialog(Activity activity, SensorComps comps) {
        showDelayPicker(activity, comps);
    }

    public static void showDelayDialog(Activity activity, SensorComps comps) {
        showRepeatPicker(activity, comps);
    }

    public static void showSwitchTimeDialog(Activity activity, SensorComps comps) {
        showLevelPicker(activity, comps);
    }

    public static void showColorDialog(Activity activity, SensorComps comps, ImageView colorFilter) {
        showValuePicker(activity, comps, colorFilter);
    }

    /* The settings page's dialogs. */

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

    // Devices page and sensor detail screens.

    /**
     * A list of items to pick one from, titled titleRes (0: none), with a cancel button
     * (cancelRes). A pick closes the list and goes to the handler of the list's tag (onListPick).
     * okRes 0 means no OK button.
     */
    public static void showListDialog(final Activity activity, final ArrayList<String> items, int titleRes, final String tag, int okRes, int cancelRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        onListPick(activity, tag, items.get(which));
                    }
                })
                .setNegativeButton(cancelRes, null);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (okRes != 0) {
            builder.setPositiveButton(okRes, null);
        }
        builder.show();
    }

    /**
     * The pick item of the list under tag. The devices page's add list ("add_sensor_chose"):
     * "Include a device" starts the include step of the first interface's controller, as voice
     * control's pairing does (showPairingDialog); "Add a camera" and "Add an RTSP camera" open the
     * add-camera dialog. "Add an ONVIF camera" leads nowhere: the app holds no way to add one (an
     * ONVIF camera is a device of the gateway's ONVIF interface).
     */
    private static void onListPick(Activity activity, String tag, String item) {
        if (!tag.equals("add_sensor_chose")) {
            return;
        }
        if (item.equals(activity.getString(R.string.string_message_include_device))) {
            showPairingDialog(activity, Global_Value.interfaces.get(0).home_id, "");
        } else if (item.equals(activity.getString(R.string.string_UI_add_camera))) {
            showAddCamera(activity, item, "cameras", new String[] {"display", "uid", "password"},
                    new int[] {R.string.string_UI_user_name, R.string.start_label_uid, R.string.setting_password});
        } else if (item.equals(activity.getString(R.string.string_UI_add_rtsp_camera))) {
            showAddCamera(activity, item, "rtspCameras", new String[] {"name", "url"},
                    new int[] {R.string.string_UI_user_name, R.string.string_UI_rtsp_url});
        }
    }

    /**
     * A new camera's fields under title, one text field a key hinted by its label; OK saves them,
     * every one filled, as an item of the gateway's list (DeviceCommands.setItems): "cameras"
     * {"display","uid","password"}, what CameraDevice reads of a TUTK camera, or "rtspCameras"
     * {"name","url"}. The gateway's data-changed event then reloads the data (EventProcessor) and
     * the devices page shows the new tile. An empty field saves nothing; a toast says so.
     */
    private static void showAddCamera(final Activity activity, String title, final String list, final String[] keys, int[] labels) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals("password")) {
                fields[i] = addPasswordField(activity, form, View.NO_ID, labels[i]);
                continue;
            }
            fields[i] = new EditText(activity);
            fields[i].setHint(labels[i]);
            fields[i].setSingleLine();
            form.addView(fields[i]);
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(form)
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        JSONObject camera = new JSONObject();
                        try {
                            for (int i = 0; i < keys.length; i++) {
                                if (fields[i].getText().toString().trim().isEmpty()) {
                                    Toast.makeText(activity, R.string.string_message_cant_empty, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                camera.put(keys[i], fields[i].getText().toString());
                            }
                            DeviceCommands.setItems(activity, new JSONObject().put(list, new JSONArray().put(camera)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }

    /**
     * Asks the user to wake a battery device before changing its settings; "don't show again"
     * sets AppPreferences' sensor-setting flag, which stops the screens asking.
     */
    public static void showBatteryNotice(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.string_message_battery_notice)
                .setPositiveButton(R.string.string_button_ok, null)
                .setNeutralButton(R.string.string_button_dont_show, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.setSensorSettingInfo(activity, true);
                    }
                })
                .show();
    }

    /**
     * The sunrise/sunset offset picker of channel chid (1-8), from -180 to 180 minutes, starting at
     * minutes. OK shows "+ N min."/"- N min." in target and tells the sensor screen (cmd 89
     * SET_SUN_STATUS with chid and val in minutes on "BasicSensorFragment").
     */
    public static void showMinutesPicker(final Activity activity, final TextView target, final int chid, int minutes) {
        final NumberPicker picker = new NumberPicker(activity);
        final String[] labels = new String[361];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(i - 180);
        }
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
        picker.setValue(Math.max(-180, Math.min(180, minutes)) + 180);
        new AlertDialog.Builder(activity)
                .setView(picker)
                .setNegativeButton(R.string.string_button_cancel, null)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int value = picker.getValue() - 180;
                        target.setText((value >= 0 ? "+ " : "- ") + Math.abs(value) + " min.");
                        Intent intent = new Intent("BasicSensorFragment");
                        intent.putExtra("cmd", 89);
                        intent.putExtra("chid", chid);
                        intent.putExtra("val", value);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                })
                .show();
    }

    // Cameras.

    /**
     * An ONVIF camera's information (its model and firmware); Wi-Fi asks the ONVIF screen for the
     * networks the camera sees (cmd 263 GET_PAW01_WIFI_INFO on OnvifFragment.ACTION_ONVIF).
     */
    public static void showInfo(final Activity activity, String text) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(R.string.string_button_ok, null)
                .setNeutralButton(R.string.setting_wifi, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer(activity, new Intent(OnvifFragment.ACTION_ONVIF).putExtra("cmd", 263));
                    }
                })
                .show();
    }

    /**
     * The Wi-Fi networks the ONVIF camera at cameraIp sees; a pick asks for the network's password
     * and joins the camera to it.
     */
    public static void showWifiList(final Activity activity, final ArrayList<WifiInfo> wifis, final String cameraIp) {
        String[] names = new String[wifis.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = wifis.get(i).ssid;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.string_builder_choose_ssid)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        final EditText password = new EditText(activity);
                        password.setHint(R.string.setting_password);
                        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        new AlertDialog.Builder(activity)
                                .setTitle(wifis.get(which).ssid)
                                .setView(password)
                                .setNegativeButton(R.string.string_button_cancel, null)
                                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int button) {
                                        DeviceCommands.setCameraWifi(activity, cameraIp, wifis.get(which).ssid, password.getText().toString());
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton(R.string.string_button_cancel, null)
                .show();
    }

    // The start: login screen and main activity.

    /** The open message of a running gateway step (firmware update), which MainActivity's cmd 5 writes to. */
    public static AlertDialog currentDialog;
    /** The text field a barcode scan fills (MainActivity, request 49374). */
    public static EditText inputEdit;

    /** message with OK (currentDialog). */
    public static void showMessage(Context context, String message) {
        currentDialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.string_button_ok, null).show();
    }

    /** The gateway can't be reached (MainActivity cmd 275). */
    public static void showNoNetwork(Context context) {
        showMessage(context, context.getString(R.string.string_message_no_network));
    }

    public static void showOkDialog(Context context, int messageRes, String tag, int titleRes, int okRes) {
        showMessageDialog(context, messageRes, tag, titleRes, okRes);
    }

    /**
     * As showConfirmDialog, but both buttons act on the tag (onStartButton); it becomes
     * currentDialog.
     */
    public static void showDialog(final Context context, int messageRes, final String tag, int titleRes, int okRes, int cancelRes) {
        currentDialog = new AlertDialog.Builder(context).setMessage(messageRes).setTitle(titleRes)
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        onConfirm(context, tag);
                    }
                })
                .setNegativeButton(cancelRes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        onStartButton(context, tag, false);
                    }
                }).show();
    }

    /**
     * The start's tagged dialogs: "login-back" and "connect_lost" leave on OK (the screen
     * finishes); "connect_lost"'s second button reconnects (MainActivity cmd 50); "connect_error"
     * goes back to the login screen on OK (cmd 33); "firmware-update" installs the new firmware
     * on OK. Other buttons only close.
     */
    private static void onStartButton(Context context, String tag, boolean ok) {
        if (ok && (tag.equals("login-back") || tag.equals("connect_lost"))) {
            ((Activity) context).finish();
        } else if (!ok && tag.equals("connect_lost")) {
            ViewUtil.sendBroadcastCommand(context, 50, "MainActivity");
        } else if (ok && tag.equals("connect_error")) {
            ViewUtil.sendBroadcastCommand(context, 33, "MainActivity");
        } else if (ok && tag.equals("firmware-update")) {
            DeviceCommands.updateFirmware(context);
        }
    }

    /** The login screen's guide, per brand build; each shows the guide page. */
    public static void showDefaultDialog(Activity activity) {
        showGuide(activity);
    }

    public static void showPartnerDialog(Activity activity) {
        showDefaultDialog(activity);
    }

    public static void showResellerDialog(Activity activity) {
        showDefaultDialog(activity);
    }

    public static void showOemDialog(Activity activity) {
        showDefaultDialog(activity);
    }

    /**
     * Voice control's "pair": the controller of home homeId takes the next device that asks to
     * join (DeviceCommands.startInclude). The step's dialog (dialog) stays until the gateway
     * reports the device (EventProcessor) or the time limit (includeTimer) ends it; Cancel ends
     * the step.
     */
    public static void showPairingDialog(Context context, String homeId, String unused) {
        DeviceCommands.startInclude(context, homeId);
        includeTimer = stepDialog(context, R.string.string_message_including);
    }

    /** Voice control's "remove": as showPairingDialog, for the next device that leaves (excludeTimer). */
    public static void showRemoveDialog(Context context, String homeId) {
        DeviceCommands.startExclude(context, homeId);
        excludeTimer = stepDialog(context, R.string.string_message_excluding);
    }

    /** Shows a gateway step's dialog with Cancel; after a minute, or on Cancel, the step ends. */
    private static CountDownTimer stepDialog(final Context context, int messageRes) {
        final CountDownTimer limit = new CountDownTimer(60000, 60000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                DeviceCommands.abortStep(context);
            }
        };
        dialog = new AlertDialog.Builder(context).setMessage(messageRes)
                .setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        limit.cancel();
                        limit.onFinish();
                    }
                }).show();
        return limit.start();
    }

    // Dimmer, colour dimmer, curtain, siren, PAN24 and IR remote detail screens.

    public static void showLockDialog(Activity activity) {
        showLockedMessage(activity);
    }
}
