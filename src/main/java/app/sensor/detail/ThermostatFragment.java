/*
 * Shows and edits a thermostat's fan mode, operating mode and setpoint through three number
 * pickers, next to an event log and collapsible event, info and config sections. When the activity
 * is created, it decides from the device's channel types which controls to show, and loads current
 * values into the pickers. On gateways below version 2 those values come from per-channel
 * readings; otherwise they come from the device's thermostat info. It then scales the layout and
 * wires listeners. While the fragment is resumed, a local broadcast receiver pushes device updates
 * into the pickers and the status line. On newer gateways each picker change is sent after a
 * one-second debounce; older gateways send nothing until a back button runs applySettings, which
 * also flushes any pending change before dismissing.
 */
package app.sensor.detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.ThermostatInfo;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.LoggerListView;
import alnenix.com.Main.view.MyNumberPicker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ThermostatFragment extends SensorDetailFragment {

    /**
     * Doubles as the action string the receiver is registered for in onResume, so a sender must
     * broadcast with exactly this action to reach the fragment.
     */
    public static String TAG = "ThermostatFragment";
    public static String detailAction = TAG;
    /**
     * Raised while the receiver writes device values into the pickers; every value-change listener
     * returns at once while it is true, so a device update is not treated as a user edit and sent
     * back as a command.
     */
    public Boolean updatingFromDevice = false;
    /**
     * Last values known from the device, used as the baseline that applySettings and applyChange
     * compare picker values against. After loading, setpoint holds whole degrees Celsius, so the
     * temperature picker index is setpoint - 15.
     */
    private int fanMode, mode, setpoint, sensorUnit;
    private String fanLabel, modeLabel;
    private int selectedSetpoint;

    private MyNumberPicker fanPicker, modePicker, tempPicker;

    private LinearLayout detailLayout, fanLayout, modeLayout, tempLayout, tempInfoLayout;
    private LinearLayout eventLayout, infoLayout, configLayout;
    private LinearLayout eventHeaderLayout, infoHeaderLayout, configHeaderLayout;
    private LinearLayout eventDetail, infoDetail7, configDetail;

    private ImageView eventButton, infoButton, configButton;
    private LoggerListView loggerList;
    private TextView roomText, eventText, infoText, configText, fanText, modeText, statusText7, tempText;

    /**
     * One-shot debounce timers used by the newer-gateway listeners; each is replaced on every
     * change and cancelled by cancelTimers.
     */
    private CountDownTimer fanTimer, modeTimer, tempTimer;

    private ScrollView scrollView;

    /**
     * Receives device updates while the fragment is resumed and writes them into the pickers and
     * the status text; it reads the extras bundle directly, so every broadcast to this action is
     * expected to carry extras.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            // For cmd 96 the fresh thermostat info is copied into the baseline fields and the
            // pickers, with updatingFromDevice set around the setValue calls so the listeners skip
            // them.
            switch (b.getInt("cmd")) {
                case 96: {
                    updatingFromDevice = true;
                    ThermostatInfo info = getCurrentSensor().getDevice().getZwaveInfo().thermostatInfo;
                    fanMode = info.fan_mode;
                    mode = info.mode;
                    setpoint = info.setpoint_value;
                    sensorUnit = getCurrentSensor().getChannel().sensorunit;
                    fanPicker.setValue(fanMode);
                    modePicker.setValue(mode);
                    // A sensor unit of 2 is converted from Fahrenheit with integer arithmetic that
                    // truncates, e.g. 72 gives (40 * 5) / 9 = 22 and 75 gives 215 / 9 = 23.
                    if (sensorUnit == 2)
                        setpoint = (setpoint - 32) * 5 / 9;
                    // Shifts Celsius to a picker index, e.g. 22 becomes index 7, the "22.0 °C"
                    // label.
                    tempPicker.setValue(setpoint - 15);
                    // Cleared again only after all three setValue calls, so user scrolls that
                    // follow are handled normally.
                    updatingFromDevice = false;

                    statusText7.setText(getCurrentSensor().getSensorView().getStatus());
                }
                break;

                case 261:
                    int id = b.getInt("event_code", 0);
                    String status = b.getString("status", "");
                    // Each event code is accepted only on a channel of the matching function type
                    // (4901 with 32, 4902 with 33, 4903 with 34); any other code, or a mismatch,
                    // returns without touching the status text.
                    switch (id) {
                        case 4901:
                            if (getCurrentSensor().getChannel().functype != 32)
                                return;
                            break;

                        case 4902:
                            if (getCurrentSensor().getChannel().functype != 33)
                                return;
                            break;

                        case 4903:
                            if (getCurrentSensor().getChannel().functype != 34)
                                return;
                            break;

                        default:
                            return;
                    }

                    statusText7.setText(status);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sensor_fragment_thermostat, container, false);

        fanLayout = (LinearLayout) view.findViewById(R.id.layout1);
        tempInfoLayout = (LinearLayout) view.findViewById(R.id.layout2);
        eventHeaderLayout = (LinearLayout) view.findViewById(R.id.layout3);
        infoHeaderLayout = (LinearLayout) view.findViewById(R.id.layout4);
        configHeaderLayout = (LinearLayout) view.findViewById(R.id.layout5);
        tempLayout = (LinearLayout) view.findViewById(R.id.layout7);
        modeLayout = (LinearLayout) view.findViewById(R.id.layout8);

        loggerList = (LoggerListView) view.findViewById(R.id.listView);
        roomText = (TextView) view.findViewById(R.id.text_room);
        eventText = (TextView) view.findViewById(R.id.text_event);
        infoText = (TextView) view.findViewById(R.id.text_info);
        configText = (TextView) view.findViewById(R.id.text_config);
        fanText = (TextView) view.findViewById(R.id.text_fan);
        modeText = (TextView) view.findViewById(R.id.text_mode);
        statusText7 = (TextView) view.findViewById(R.id.status);
        tempText = (TextView) view.findViewById(R.id.text_temperature);

        detailLayout = (LinearLayout) view.findViewById(R.id.detail_layout);
        eventLayout = (LinearLayout) view.findViewById(R.id.layout_event);
        infoLayout = (LinearLayout) view.findViewById(R.id.layout_info);
        configLayout = (LinearLayout) view.findViewById(R.id.layout_config);
        eventDetail = (LinearLayout) view.findViewById(R.id.event_detail);
        infoDetail7 = (LinearLayout) view.findViewById(R.id.info_detail);
        configDetail = (LinearLayout) view.findViewById(R.id.config_detail);

        eventButton = (ImageView) view.findViewById(R.id.btn_event);
        infoButton = (ImageView) view.findViewById(R.id.btn_info);
        configButton = (ImageView) view.findViewById(R.id.btn_config);

        scrollView = (ScrollView) view.findViewById(com.zenvivio.libm2m.R.id.scrollView);

        fanPicker = (MyNumberPicker) view.findViewById(R.id.fan);
        modePicker = (MyNumberPicker) view.findViewById(R.id.mode);
        tempPicker = (MyNumberPicker) view.findViewById(R.id.temperature);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These steps read views bound in onCreateView and the current sensor, so they must run
        // after the view exists; bindListeners comes last, once the pickers are configured.
        updateVisibility();
        setupPickers();
        applyLayoutSizes();
        setupLogger();
        bindListeners();
    }

    private void bindListeners() {
        bindToggle(infoButton, infoDetail7, infoHeaderLayout);
        bindToggle(eventButton, eventDetail, eventHeaderLayout);
        bindToggle(configButton, configDetail, configHeaderLayout);

        // The scroll view and the log list share vertical drags: touching the list asks its parent
        // not to intercept, so the list scrolls itself, and touching the scroll view lifts that
        // request again. Both return false, so normal touch handling still runs.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.findViewById(R.id.listView).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        loggerList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // With the lock enabled, only a message is shown and nothing is saved, sent or dismissed.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }
                // Saving, then sending the picker changes, then dismissing; applySettings reads
                // the pickers, so it must run before the view goes away.
                saveSensorChanges();
                applySettings();
                dismiss();
            }
        });

        // Landscape twin of the button above with the same lock check and order.
        previousLandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }
                saveSensorChanges();
                applySettings();
                dismiss();
            }
        });
    }

    private void applyLayoutSizes() {
        ViewUtil.scaleLayout(getActivity(), detailLayout);
        ViewUtil.scaleView(getActivity(), fanLayout);
        ViewUtil.scaleView(getActivity(), tempInfoLayout);
        ViewUtil.scaleView(getActivity(), eventHeaderLayout);
        ViewUtil.scaleView(getActivity(), infoHeaderLayout);
        ViewUtil.scaleView(getActivity(), configHeaderLayout);
        ViewUtil.scaleView(getActivity(), tempLayout);
        ViewUtil.scaleView(getActivity(), modeLayout);

        // Heights are whole multiples of ViewUtil.unitHeight, so the sections keep their
        // proportions on any screen.
        ViewUtil.setHeight(fanLayout, ViewUtil.unitHeight * 2);
        ViewUtil.setHeight(tempInfoLayout, ViewUtil.unitHeight);
        ViewUtil.setHeight(modeLayout, ViewUtil.unitHeight * 2);
        ViewUtil.setHeight(tempLayout, ViewUtil.unitHeight * 2);
        ViewUtil.setHeight(eventLayout, ViewUtil.unitHeight);
        ViewUtil.setHeight(eventDetail, ViewUtil.unitHeight * 3);
        ViewUtil.setHeight(infoLayout, ViewUtil.unitHeight);
        // 4.5 units is truncated to an int, e.g. a unit of 45 gives 202 rather than 202.5.
        ViewUtil.setHeight(infoDetail7, (int) (ViewUtil.unitHeight * 4.5));
        ViewUtil.setHeight(configLayout, ViewUtil.unitHeight);
        ViewUtil.setHeight(configDetail, ViewUtil.unitHeight * 4);

        ViewUtil.scaleText(getActivity(), roomText);
        ViewUtil.scaleText(getActivity(), eventText);
        ViewUtil.scaleText(getActivity(), infoText);
        ViewUtil.scaleText(getActivity(), configText);
        ViewUtil.scaleText(getActivity(), fanText);
        ViewUtil.scaleText(getActivity(), modeText);
        ViewUtil.scaleText(getActivity(), tempText);

        ViewUtil.scaleView(getActivity(), eventButton);
        ViewUtil.scaleView(getActivity(), infoButton);
        ViewUtil.scaleView(getActivity(), configButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on resume and removed in onPause, so device updates reach the pickers only
        // while the fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter(TAG));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops pending debounce timers so none calls applyChange and reads the pickers after the
        // view is gone.
        cancelTimers();

        super.onDestroyView();
    }

    private void cancelTimers() {
        if (fanTimer != null)
            fanTimer.cancel();
        if (modeTimer != null)
            modeTimer.cancel();
        if (tempTimer != null)
            tempTimer.cancel();
    }

    /**
     * Sets ranges and labels for the three pickers, loads their start values and attaches
     * listeners. The source and the send strategy depend on Global_Value.GatewayVersionInt.
     */
    private void setupPickers() {
        // Blocking descendant focus keeps the pickers' inner text field from taking focus and
        // opening the keyboard; selection is by scrolling only.
        fanPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fanPicker.setWrapSelectorWheel(false);
        ViewUtil.scaleText(getActivity(), fanPicker);

        modePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        modePicker.setMinValue(0);
        modePicker.setMaxValue(3);
        modePicker.setWrapSelectorWheel(false);
        modePicker.setDisplayedValues(new String[]{"OFF", "Heat", "Cool", "Auto"});
        ViewUtil.scaleText(getActivity(), modePicker);

        tempPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        tempPicker.setMinValue(0);
        // Sixteen positions, 0..15, one per TEMP_LABELS entry, standing for 15..30 °C.
        tempPicker.setMaxValue(15);
        tempPicker.setWrapSelectorWheel(false);
        ViewUtil.scaleText(getActivity(), tempPicker);

        NumberPicker.OnValueChangeListener fanListener = null, modeListener = null, tempListener = null;

        // Older gateways: start values come from the device's channels, and the listeners below
        // only record the choice; commands go out from applySettings on a back press.
        if (Global_Value.GatewayVersionInt < 2) {
            // Channel 0 is skipped, and each later channel feeds a field according to its function
            // type (32 fan, 33 mode, 34 setpoint with its unit).
            for (int i = 0; i < getCurrentSensor().getDevice().channels.size(); i++) {
                if (i == 0)
                    continue;
                if (getCurrentSensor().getDevice().channels.get(i).functype == 32)
                    fanMode = getCurrentSensor().getDevice().channels.get(i).sensorvalue;
                else if (getCurrentSensor().getDevice().channels.get(i).functype == 33)
                    mode = getCurrentSensor().getDevice().channels.get(i).sensorvalue;
                else if (getCurrentSensor().getDevice().channels.get(i).functype == 34) {
                    sensorUnit = getCurrentSensor().getDevice().channels.get(i).sensorunit;
                    setpoint = getCurrentSensor().getDevice().channels.get(i).sensorvalue;
                }
            }

            fanPicker.setMinValue(0);
            fanPicker.setMaxValue(3);
            fanPicker.setDisplayedValues(new String[]{"Auto/Auto Low", "Low", "Auto High", "High"});
            fanPicker.setValue(fanMode);

            fanListener = new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (updatingFromDevice)
                        return;

                    switch (newVal) {
                        case 0:
                            fanLabel = "Auto/Auto Low";
                            break;
                        case 1:
                            fanLabel = "Low";
                            break;
                        case 2:
                            fanLabel = "Auto High";
                            break;
                        case 3:
                            fanLabel = "High";
                            break;
                    }

                    // After each fan change, the picker children at the first four indexes get the
                    // scaled 20-unit text size again.
                    for (int i = 0; i < fanPicker.getDisplayedValues().length; i++) {
                        if (fanPicker.getChildAt(i) instanceof EditText)
                            ((EditText) fanPicker.getChildAt(i)).setTextSize(ViewUtil.scaledTextSize(getActivity(), 20));

                        if (fanPicker.getChildAt(i) instanceof TextView)
                            ((TextView) fanPicker.getChildAt(i)).setTextSize(ViewUtil.scaledTextSize(getActivity(), 20));
                    }
                }
            };
            fanPicker.setOnValueChangedListener(fanListener);

            modePicker.setValue(mode);

            modeListener = new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (updatingFromDevice)
                        return;

                    switch (newVal) {
                        case 0:
                            modeLabel = "OFF";
                            break;
                        case 1:
                            modeLabel = "Heat";
                            break;
                        case 2:
                            modeLabel = "Cool";
                            break;
                        case 3:
                            modeLabel = "Auto";
                            break;
                    }
                }
            };
            modePicker.setOnValueChangedListener(modeListener);

            // Channel values are in tenths of a degree here, e.g. 720 in unit 2 gives (72 - 32) *
            // 5 / 9 = 22, and 225 otherwise gives 22; both map to picker index 7.
            if (sensorUnit == 2)
                setpoint = (setpoint / 10 - 32) * 5 / 9;
            else
                setpoint = setpoint / 10;

            tempPicker.setValue(setpoint - 15);

            // The LinkedHashMap keeps insertion order, so labels[i] is the label for 15 + i °C and
            // lines up with the picker index.
            Set<String> keys = TEMP_LABELS.keySet();
            String labels[] = keys.toArray(new String[keys.size()]);
            tempPicker.setDisplayedValues(labels);

            tempListener = new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (updatingFromDevice)
                        return;

                    // Looks the label up again to get its Celsius value, e.g. index 7 gives 22.
                    selectedSetpoint = TEMP_LABELS.get(labels[newVal]);
                }
            };
        } else {
            // Newer gateways: start values come from the thermostat info, and each listener sends
            // its own change after a short pause.
            ThermostatInfo info = getCurrentSensor().getDevice().getZwaveInfo().thermostatInfo;
            fanMode = info.fan_mode;
            fanPicker.setMinValue(0);
            fanPicker.setMaxValue(3);
            fanPicker.setDisplayedValues(new String[]{"Auto/Auto Low", "Low", "Auto High", "High"});
            fanPicker.setValue(fanMode);

            fanListener = new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (updatingFromDevice)
                        return;

                    switch (newVal) {
                        case 0:
                            fanLabel = "Auto/Auto Low";
                            break;

                        case 1:
                            fanLabel = "Low";
                            break;

                        case 2:
                            fanLabel = "Auto High";
                            break;

                        case 3:
                            fanLabel = "High";
                            break;
                    }

                    // Debounce: each new value cancels the running timer, so while the wheel keeps
                    // moving only the value held one second after the last change is sent.
                    if (fanTimer != null)
                        fanTimer.cancel();

                    // A single one-second tick; onFinish reads the picker afresh in applyChange
                    // rather than using newVal.
                    fanTimer = new CountDownTimer(1000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            applyChange("fan");
                        }
                    }.start();
                }
            };
            fanPicker.setOnValueChangedListener(fanListener);

            mode = info.mode;

            modePicker.setValue(mode);

            modeListener = new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (updatingFromDevice)
                        return;

                    switch (newVal) {
                        case 0:
                            modeLabel = "OFF";
                            break;

                        case 1:
                            modeLabel = "Heat";
                            break;

                        case 2:
                            modeLabel = "Cool";
                            break;

                        case 3:
                            modeLabel = "Auto";
                            break;
                    }

                    if (modeTimer != null)
                        modeTimer.cancel();

                    modeTimer = new CountDownTimer(1000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            applyChange("mode");
                        }
                    }.start();
                }
            };
            modePicker.setOnValueChangedListener(modeListener);

            sensorUnit = getCurrentSensor().getChannel().sensorunit;
            setpoint = info.setpoint_value;

            // Unlike the older path, setpoint_value is taken as whole degrees, with no division by
            // ten.
            if (sensorUnit == 2)
                setpoint = (setpoint - 32) * 5 / 9;

            tempPicker.setValue(setpoint - 15);

            Set<String> keys = TEMP_LABELS.keySet();
            String labels[] = keys.toArray(new String[keys.size()]);
            tempPicker.setDisplayedValues(labels);

            tempListener = new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (updatingFromDevice)
                        return;

                    selectedSetpoint = TEMP_LABELS.get(labels[newVal]);

                    if (tempTimer != null)
                        tempTimer.cancel();

                    tempTimer = new CountDownTimer(1000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            applyChange("temp");
                        }
                    }.start();
                }
            };
        }

        // Attached after both branches, since each branch builds its own temperature listener.
        tempPicker.setOnValueChangedListener(tempListener);
    }

    /**
     * Links the sensor's event logger and the list both ways, so logged events show in the list.
     */
    private void setupLogger() {
        EventLogger logger = getCurrentSensor().getLogger();
        logger.registerView(loggerList);
        loggerList.setLogger(logger);
    }

    /**
     * The event section is always hidden. For channel function type 42 the three controls keep
     * their layout default; otherwise all three are hidden and then shown again per channel type
     * found.
     */
    private void updateVisibility() {
        eventLayout.setVisibility(View.GONE);

        if (getCurrentSensor().getChannel().functype == 42)
            return;

        fanLayout.setVisibility(View.GONE);
        modeLayout.setVisibility(View.GONE);
        tempLayout.setVisibility(View.GONE);

        LinearLayout layout = null;
        // Unlike setupPickers this loop includes channel 0; a type seen more than once only sets
        // VISIBLE again.
        for (int i = 0; i < getCurrentSensor().getDevice().channels.size(); i++) {
            layout = null;

            int functype = getCurrentSensor().getDevice().channels.get(i).functype;
            switch (functype) {
                case 32:
                    layout = fanLayout;
                    break;
                case 33:
                    layout = modeLayout;
                    break;
                case 34:
                    layout = tempLayout;
                    break;
            }

            if (layout != null)
                layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes a button expand and collapse a detail section with a scale animation, switching the
     * header background and the button icon.
     */
    private void bindToggle(final ImageView toggleButton, final LinearLayout detailView, final LinearLayout headerView) {
        // A one-element array gives the click listener a mutable expanded flag per section (0
        // collapsed, 1 expanded), starting collapsed.
        final int flag[] = new int[]{0};

        final Animation animScaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation animScaleDown = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

        toggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (toggleButton == configButton) {
                    ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                }

                Animation animation;
                if (flag[0] == 1) {
                    flag[0] = 0;

                    animation = animScaleDown;

                    // Each toggle keeps its own two Animation objects and replaces their listener
                    // on every click, so only the latest listener reacts when the animation ends.
                    detailView.startAnimation(animation);
                    headerView.setBackgroundResource(R.drawable.bg_none);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation a) {
                        }

                        public void onAnimationRepeat(Animation a) {
                        }

                        public void onAnimationEnd(Animation a) {
                            detailView.setVisibility(View.GONE);
                        }
                    });
                } else {
                    flag[0] = 1;

                    animation = animScaleUp;

                    // Made invisible rather than visible before the scale-up starts; it becomes
                    // visible and the header gets its background once the animation ends.
                    detailView.setVisibility(View.INVISIBLE);
                    detailView.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation a) {
                        }

                        public void onAnimationRepeat(Animation a) {
                        }

                        public void onAnimationEnd(Animation a) {
                            detailView.setVisibility(View.VISIBLE);
                            headerView.setBackgroundResource(R.drawable.bg_item_w);
                        }
                    });
                }

                // The icon follows the new flag state: g_listr when collapsed, g_listd when
                // expanded.
                toggleButton.setImageResource(flag[0] == 0 ? R.drawable.g_listr : R.drawable.g_listd);
            }
        });
    }

    /**
     * Sends every picker value that differs from the baseline. Older gateways use channel commands
     * addressed by function type, and newer ones use the DeviceCommands setters.
     */
    private void applySettings() {
        // Every pending change is sent below, so the debounce timers are no longer needed.
        cancelTimers();
        int newFan = fanPicker.getValue();
        int newMode = modePicker.getValue();
        // The picker index is shifted back to Celsius, e.g. index 7 sends 22.
        int newSetpoint = tempPicker.getValue() + 15;

        if (newFan != fanMode) //modify fan
        {
            if (Global_Value.GatewayVersionInt < 2)
                DeviceCommands.sendChannelCommand(getActivity(), "thermostatfan", newFan, getCurrentSensor().getDevice(), 32);
            else {
                DeviceCommands.setFanMode(getActivity(), getCurrentSensor(), newFan);
            }
        }

        if (Global_Value.GatewayVersionInt < 2) {
            // On older gateways the mode is sent alone only when the setpoint is unchanged; a
            // setpoint change sends its own mode command below.
            if (newMode != mode && newSetpoint == setpoint)
                DeviceCommands.sendChannelCommand(getActivity(), "thermostatmode", newMode, getCurrentSensor().getDevice(), 33);
            // A setpoint change first sends the chosen mode if it is Heat (1) or Cool (2), and
            // Heat otherwise, e.g. Auto with a new setpoint sends mode 1.
            if (newSetpoint != setpoint) {
                if (newMode == 1 || newMode == 2)
                    DeviceCommands.sendChannelCommand(getActivity(), "thermostatmode", newMode, getCurrentSensor().getDevice(), 33);
                else
                    DeviceCommands.sendChannelCommand(getActivity(), "thermostatmode", 1, getCurrentSensor().getDevice(), 33);

                // Captured now because the fragment is dismissed right after this method, while
                // the timer fires later.
                final Activity activity = getActivity();
                // The temperature command is sent about 500 ms after the mode command, not in the
                // same pass.
                new CountDownTimer(500, 500) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        DeviceCommands.sendChannelCommand(activity, "thermostattemp", newSetpoint, getCurrentSensor().getDevice(), 34);
                    }
                }.start();
            }
        } else {
            // Newer gateways send mode and setpoint independently; the setpoint call also carries
            // the selected mode.
            if (newMode != mode) {
                DeviceCommands.setMode(getActivity(), getCurrentSensor(), newMode);
            }
            if (newSetpoint != setpoint) {
                DeviceCommands.setSetpoint(getActivity(), getCurrentSensor(), newMode, newSetpoint);
            }
        }
    }

    /**
     * Sends one debounced picker change, chosen by the key: "fan" or "mode", and any other key
     * means setpoint. It compares against the baseline fields, which only setupPickers and the cmd
     * 96 broadcast refresh.
     */
    private void applyChange(String mode) {
        int newFan = fanPicker.getValue();
        int newMode = modePicker.getValue();
        int newSetpoint = tempPicker.getValue() + 15;

        if (mode.equals("fan")) {
            if (newFan != fanMode) {
                DeviceCommands.setFanMode(getActivity(), getCurrentSensor(), newFan);
            }
        } else if (mode.equals("mode")) {
            // The parameter named mode shadows the field, so this.mode is needed for the stored
            // device mode.
            if (newMode != this.mode) {
                DeviceCommands.setMode(getActivity(), getCurrentSensor(), newMode);
            }
        } else {
            if (newSetpoint != setpoint) {
                DeviceCommands.setSetpoint(getActivity(), getCurrentSensor(), newMode, newSetpoint);
            }
        }
    }

    /**
     * Maps each picker label to its Celsius setpoint. The insertion order defines the picker
     * order, so it must stay a LinkedHashMap.
     */
    private static Map<String, Integer> TEMP_LABELS = new LinkedHashMap<String, Integer>();

    // Picker labels in Celsius and Fahrenheit, mapped to the Celsius setpoint 15..30
    static {
        // For i = 22 the Fahrenheit part is 22 * 9 / 5 + 32 = 71.6, giving "22.0 °C/ 71.6 °F"
        // mapped to 22. String.format uses the default locale, so the decimal separator can vary.
        for (int i = 15; i <= 30; i++)
            TEMP_LABELS.put(String.format("%.1f °C/ %.1f °F", (float) i, ((float) i * 9 / 5) + 32), i);
    }
}
