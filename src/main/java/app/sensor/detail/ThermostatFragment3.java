/*
 * Runs a thermostat detail screen: it inflates the panel, restores the fan speed, mode and
 * temperature saved for one device key, and turns taps into device commands through
 * DeviceCommands. Each control has two click sets, and Global_Value.GatewayVersionInt picks one
 * once: below 2 the legacy string-and-code calls are used, otherwise the newer calls. Fan and
 * temperature taps change the fields and preferences at once but send through one-second
 * CountDownTimers that restart on every tap, so a burst of taps ends in one command with the last
 * value. A local broadcast receiver, live only between onResume and onPause, refreshes the status
 * text. Two check boxes choose which of two panel sets is shown.
 */
package app.sensor.detail;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.LoggerListView;
import alnenix.com.Main.view.MainControlView;
import alnenix.com.Main.view.SecondControlView;

import java.util.ArrayList;

/**
 * onCreateView must run before onActivityCreated, because every setup step reads the view fields
 * it fills. getSensor() is inherited and is called again inside each handler rather than cached.
 */
public class ThermostatFragment3 extends BaseFragment {

    /**
     * Also the intent action the status receiver filters on, so senders must broadcast with this
     * exact string through LocalBroadcastManager.
     */
    public static String fragmentTag = "ThermostatFragment";

    /**
     * Fan level. The plus and minus handlers keep it within 0..3, and updateFanIcon maps it to one
     * of four icons. The value read from preferences is not clamped.
     */
    private int fanSpeed = 0;
    /**
     * Mode code shared by the mode tiles, the Off/On buttons and scheduleModeSend.
     * updateModeButtons lights the auto, cool, heat and fan tiles for 3, 2, 1 and 6, and lights
     * the Off button for 0.
     */
    private int mode = 0;
    /**
     * Target temperature in whole degrees. It is clamped to 16..31 on load, and the up/down
     * buttons then move it only between 17 and 30. scheduleModeSend reads it when its timer fires,
     * not when the timer is scheduled.
     */
    private int temperature = 0;
    private int tempScale = 0;

    /**
     * Preference key built by loadSettings. Every per-device fan, mode and temperature read and
     * write uses it, so it must be set before any of them run.
     */
    private String deviceKey;

    private LinearLayout layout1Panel;
    private LinearLayout layout2Panel;
    private LinearLayout layout3Panel;
    private LinearLayout layout4Panel;
    private LinearLayout layout5Panel;

    private LinearLayout tvLayout1;
    private LinearLayout tvLayout2;
    private LinearLayout tvLayout1Detail;
    private LinearLayout tvLayout2Detail;
    private LinearLayout panelLayout1;
    private LinearLayout panelLayout1Detail;
    private LinearLayout learnHintLayout;

    private LinearLayout btnOffLayout;
    private LinearLayout btnOnLayout;
    private LinearLayout fanMinusLayout;
    private LinearLayout fanPlusLayout;
    private LinearLayout tempDownLayout;
    private LinearLayout tempUpLayout;
    private LinearLayout fanValueLayout;
    private LinearLayout tempValueLayout;

    private LinearLayout autoLayout;
    private LinearLayout coolLayout;
    private LinearLayout heatLayout;
    private LinearLayout fanModeLayout;
    private LinearLayout learnButtonLayout;

    private LinearLayout detailLayout;
    private LinearLayout eventLayout;
    private LinearLayout infoLayout;
    private LinearLayout configLayout;
    private LinearLayout eventDetailLayout;
    private LinearLayout infoDetailLayout;
    private LinearLayout configDetailLayout;
    private LinearLayout mainControlDetailLayout;
    private LinearLayout secondControlDetailLayout;
    private LinearLayout panelDetailLayout;

    private ImageView mainControlButton;
    private ImageView secondControlButton;
    private ImageView panelButton;
    private ImageView eventButton;
    private ImageView infoButton;
    private ImageView configButton;
    private ImageView offButtonImage;
    private ImageView onButtonImage;
    private ImageView fanMinusImage;
    private ImageView fanPlusImage;
    private ImageView fanImage;
    private ImageView tempDownImage;
    private ImageView tempUpImage;
    private ImageView tempImage;


    private LoggerListView loggerList;

    private TextView roomText;
    private TextView eventText;
    private TextView infoText;
    private TextView configText;
    private TextView autoText;
    private TextView coolText;
    private TextView heatText;
    private TextView fanText;
    private TextView tempText;
    private TextView statusText10;
    private TextView learnText;
    private TextView mainControlText;
    private TextView secondControlText;
    private TextView panelText;

    private CheckBox thermostatCheckBox;
    private CheckBox tvCheckBox;

    /**
     * Pending debounce timers. Each schedule call cancels the one stored here before starting and
     * storing a new one.
     */
    private CountDownTimer fanTimer;
    private CountDownTimer modeTimer;

    /**
     * Outer scroll view that holds the logger list. Its touch listener and the list's listener
     * together decide which of the two scrolls.
     */
    private ScrollView scrollView;


    /**
     * Replaces temperature with the stored value for deviceKey, clamps it and shows it.
     * loadSettings must run first so that deviceKey is set.
     */
    private void loadTemperature() {
        int temp = temperature;

        if (this.tempScale == 2)
            temp = (((temp / 10) - 32) * 5) / 9;
        else
            temp = (temp / 10);

        temperature = AppPreferences.getPar01Temp(getActivity(), deviceKey);

        // Clamp to 16..31: a stored 12 becomes 16 and a stored 35 becomes 31. The buttons later
        // keep changes within 17..30.
        if (temperature < 16)
            temperature = 16;

        if (temperature > 31)
            temperature = 31;

        updateTempText();
    }

    /**
     * The key is home_id, an underscore, then the device uid; for example, home_id 7 and uid 3
     * give "7_3". Fan and mode are then read under that key.
     */
    private void loadSettings() {
        deviceKey = getSensor().getInterface().home_id + "_" + String.valueOf(getSensor().getDevice().uid);
        fanSpeed = AppPreferences.getPar01Fan(getActivity(), deviceKey);
        mode = AppPreferences.getPar01Mode(getActivity(), deviceKey);
    }

    /**
     * Wires every control. It runs after loadSettings and before updateThermostatCheckBox, so the
     * check changes made by that refresh already reach the listeners below.
     */
    private void bindListeners() {

        // Each toggle pairs an arrow icon with the detail section it expands and the header row
        // whose background follows the open or closed state.
        bindToggle(infoButton, infoDetailLayout, layout4Panel);
        bindToggle(eventButton, eventDetailLayout, layout3Panel);
        bindToggle(configButton, configDetailLayout, layout5Panel);
        bindToggle(mainControlButton, mainControlDetailLayout, tvLayout1);
        bindToggle(secondControlButton, secondControlDetailLayout, tvLayout2);
        bindToggle(panelButton, panelDetailLayout, panelLayout1);

        // Touching the outer scroll view lets the logger list's parent intercept touches again.
        // This undoes the block set by the list's own listener, so the page scrolls normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.findViewById(R.id.listView).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Touching the logger list stops its parent from taking the gesture, so the list scrolls
        // inside the scroll view. Returning false leaves the list's normal touch handling in
        // place.
        loggerList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // The gateway version decides once which click set is installed. Both sets change the same
        // fields and preferences.
        if (Global_Value.GatewayVersionInt < 2)
            setupLegacyClicks();
        else
            setupClicks();

        // Checking this box selects panel 0. Unchecking it leaves the stored panel as it is, so
        // the refresh below checks the box again while panel 0 is still stored.
        thermostatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppPreferences.setRemotePanel(getActivity(), getSensor().getDevice().uid, 0);

                }

                // Both refreshes read the stored panel number back, so the screen and the two
                // boxes follow the preference rather than the tapped box. setChecked in the
                // refresh fires the other box's listener when that box's state changes.
                updateVisibility();
                updateThermostatCheckBox();
            }
        });

        tvCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Choosing panel 1 also pushes a configuration change. Legacy gateways get the
                // string form ("1", "27", "0"); newer ones get sendConfig with 27, 1, 0, the same
                // three values in a different order.
                if (isChecked) {
                    AppPreferences.setRemotePanel(getActivity(), getSensor().getDevice().uid, 1);
                    if (Global_Value.GatewayVersionInt < 2)
                        DeviceCommands.sendLegacyConfig(getActivity(), getSensor(), "1", "27", "0");
                    else
                        DeviceCommands.sendConfig(getActivity(), getSensor().getDevice(), 27, 1, 0, getSensor().getInterface().home_id);
                }

                updateVisibility();
                updateThermostatCheckBox();
            }
        });
    }

    /**
     * Replaces whatever the second-control section held with a new SecondControlView for the
     * current sensor, so calling it again does not stack views.
     */
    private void addSecondControlView() {
        SecondControlView secondControlView = new SecondControlView(getActivity(), getSensor());
        secondControlDetailLayout.removeAllViews();
        secondControlDetailLayout.addView(secondControlView);
    }

    /**
     * Same replace-then-add pattern as the second-control section, here with a MainControlView.
     */
    private void addMainControlView() {
        MainControlView mainControlView = new MainControlView(getActivity(), getSensor());
        mainControlDetailLayout.removeAllViews();
        mainControlDetailLayout.addView(mainControlView);
    }

    /**
     * Sizes the screen through ViewUtil: scaleLayout, scaleView and scaleText adapt views and text
     * to the activity, and setHeight fixes rows and detail sections as multiples of
     * ViewUtil.rowHeight.
     */
    private void applyLayoutSizes() {

        ViewUtil.scaleLayout(getActivity(), detailLayout);
        ViewUtil.scaleView(getActivity(), layout1Panel);
        ViewUtil.scaleView(getActivity(), layout2Panel);
        ViewUtil.scaleView(getActivity(), layout3Panel);
        ViewUtil.scaleView(getActivity(), layout4Panel);
        ViewUtil.scaleView(getActivity(), layout5Panel);
        ViewUtil.scaleView(getActivity(), learnHintLayout);
        ViewUtil.scaleView(getActivity(), tvLayout1);
        ViewUtil.scaleView(getActivity(), tvLayout2);
        ViewUtil.scaleView(getActivity(), panelLayout1);
        ViewUtil.scaleView(getActivity(), btnOffLayout);
        ViewUtil.scaleView(getActivity(), btnOnLayout);
        ViewUtil.scaleView(getActivity(), fanMinusLayout);
        ViewUtil.scaleView(getActivity(), fanPlusLayout);
        ViewUtil.scaleView(getActivity(), fanValueLayout);
        ViewUtil.scaleView(getActivity(), tempDownLayout);
        ViewUtil.scaleView(getActivity(), tempUpLayout);
        ViewUtil.scaleView(getActivity(), tempValueLayout);
        ViewUtil.scaleView(getActivity(), autoLayout);
        ViewUtil.scaleView(getActivity(), coolLayout);
        ViewUtil.scaleView(getActivity(), heatLayout);
        ViewUtil.scaleView(getActivity(), fanModeLayout);
        ViewUtil.scaleView(getActivity(), offButtonImage);
        ViewUtil.scaleView(getActivity(), onButtonImage);
        ViewUtil.scaleView(getActivity(), fanMinusImage);
        ViewUtil.scaleView(getActivity(), fanPlusImage);
        ViewUtil.scaleView(getActivity(), fanImage);
        ViewUtil.scaleView(getActivity(), tempDownImage);
        ViewUtil.scaleView(getActivity(), tempUpImage);
        ViewUtil.scaleView(getActivity(), tempImage);

        // Plain header and button rows get one rowHeight each. The detail sections below get
        // several rows.
        ViewUtil.setHeight(tvLayout1Detail, ViewUtil.rowHeight);
        ViewUtil.setHeight(tvLayout2Detail, ViewUtil.rowHeight);
        ViewUtil.setHeight(panelLayout1Detail, ViewUtil.rowHeight);
        ViewUtil.setHeight(layout2Panel, ViewUtil.rowHeight);
        ViewUtil.setHeight(eventLayout, ViewUtil.rowHeight);
        // The event detail gets three rows, the height the logger list scrolls within.
        ViewUtil.setHeight(eventDetailLayout, ViewUtil.rowHeight * 3);
        ViewUtil.setHeight(infoLayout, ViewUtil.rowHeight);
        // Four and a half rows, cast to int, so a rowHeight of 33 gives 148 (148.5 truncated) and
        // a rowHeight of 100 gives 450.
        ViewUtil.setHeight(infoDetailLayout, (int) (ViewUtil.rowHeight * 4.5));
        ViewUtil.setHeight(configLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(configDetailLayout, ViewUtil.rowHeight * 4);
        ViewUtil.setHeight(btnOffLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(btnOnLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(fanMinusLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(fanPlusLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(fanValueLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(tempDownLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(tempUpLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(tempValueLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(autoLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(coolLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(heatLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(fanModeLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(learnButtonLayout, ViewUtil.rowHeight);
        // The main, second and panel detail sections get 11, 4 and 2 rows respectively.
        ViewUtil.setHeight(mainControlDetailLayout, ViewUtil.rowHeight * 11);
        ViewUtil.setHeight(secondControlDetailLayout, ViewUtil.rowHeight * 4);
        ViewUtil.setHeight(panelDetailLayout, ViewUtil.rowHeight * 2);

        // Text scaling comes after the heights and covers the headers, the mode labels and the
        // temperature readout.
        ViewUtil.scaleText(getActivity(), roomText);
        ViewUtil.scaleText(getActivity(), eventText);
        ViewUtil.scaleText(getActivity(), infoText);
        ViewUtil.scaleText(getActivity(), configText);
        ViewUtil.scaleText(getActivity(), tempText);
        ViewUtil.scaleText(getActivity(), autoText);
        ViewUtil.scaleText(getActivity(), coolText);
        ViewUtil.scaleText(getActivity(), heatText);
        ViewUtil.scaleText(getActivity(), fanText);
        ViewUtil.scaleText(getActivity(), learnText);
        ViewUtil.scaleText(getActivity(), mainControlText);
        ViewUtil.scaleText(getActivity(), secondControlText);
        ViewUtil.scaleText(getActivity(), panelText);

        ViewUtil.scaleView(getActivity(), eventButton);
        ViewUtil.scaleView(getActivity(), mainControlButton);
        ViewUtil.scaleView(getActivity(), secondControlButton);
        ViewUtil.scaleView(getActivity(), panelButton);
        ViewUtil.scaleView(getActivity(), infoButton);
        ViewUtil.scaleView(getActivity(), configButton);

    }

    /**
     * Debounces fan changes. Each call cancels the pending timer and starts a new one-second
     * timer. With taps 300 ms apart, each tap pushes the send back, and only the last fanSpeed
     * goes out, one second after the final tap.
     */
    private void scheduleFanSend() {
        if (fanTimer != null)
            fanTimer.cancel();
        // The activity is captured now, while the fragment is attached, and used in onFinish.
        // fanSpeed itself is read only when the timer ends.
        final Activity activity = getActivity();
        fanTimer = new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Legacy gateways get the named "thermostatfan" command with code 0x20. Newer
                // gateways get setThermostatFan.
                if (Global_Value.GatewayVersionInt < 2)
                    DeviceCommands.sendThermostatCommand(activity, "thermostatfan", fanSpeed, getSensor().getDevice(), 0x20);
                else
                    DeviceCommands.setThermostatFan(activity, getSensor(), fanSpeed);
            }
        }.start();
    }

    /**
     * Same one-second debounce as the fan, but for mode and temperature together. The temperature
     * buttons trigger it, so a temperature change always resends the current mode as well.
     */
    private void scheduleModeSend() {
        if (modeTimer != null)
            modeTimer.cancel();
        final Activity activity = getActivity();
        modeTimer = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Legacy gateways take mode and temperature as two commands, with the temperature
                // command started 500 ms after the mode command. Newer gateways get both in one
                // setThermostatModeTemp call.
                if (Global_Value.GatewayVersionInt < 2) {
                    DeviceCommands.sendThermostatCommand(activity, "thermostatmode", mode, getSensor().getDevice(), 0x21);
                    new CountDownTimer(500, 500) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            DeviceCommands.sendThermostatCommand(activity, "thermostattemp", temperature, getSensor().getDevice(), 0x22);
                        }
                    }.start();
                } else {
                    DeviceCommands.setThermostatModeTemp(activity, getSensor(), mode, temperature);
                }
            }
        }.start();
    }


    /**
     * Click handlers for gateways below version 2. They send the named thermostat commands, using
     * code 0x21 for modes. Mode taps send at once; fan and temperature taps go through the
     * debounced senders.
     */
    private void setupLegacyClicks() {
        learnButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the learn dialog and briefly highlights the learn row.
                showLearnDialog();
                flashHighlight(learnButtonLayout);
            }
        });

        btnOffLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Off stores and sends mode 0 and repaints with Off lit. Afterwards the in-memory
                // mode becomes 2 while the preference keeps 0, so a later temperature tap sends
                // mode 2.
                mode = 0;
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
                DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 0, getSensor().getDevice(), 0x21);
                updateModeButtons();

                mode = 2;
            }
        });

        btnOnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On records mode 2 in memory and in preferences, which lights the cool tile,
                // while the device is sent the mode value 5.
                mode = 2;
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
                DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 5, getSensor().getDevice(), 0x21);
                updateModeButtons();
            }
        });

        fanMinusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Floor at 0. At 0 the tap still saves, repaints and reschedules the same speed.
                if (fanSpeed > 0)
                    fanSpeed--;

                AppPreferences.setPar01Fan(getActivity(), deviceKey, fanSpeed);
                updateFanIcon();
                scheduleFanSend();
                flashHighlight(fanMinusLayout);
            }
        });

        fanPlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ceiling at 3, matching the four fan icons in updateFanIcon.
                if (fanSpeed < 3)
                    fanSpeed++;

                AppPreferences.setPar01Fan(getActivity(), deviceKey, fanSpeed);

                updateFanIcon();
                scheduleFanSend();
                flashHighlight(fanPlusLayout);
            }
        });

        tempUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Upper limit 30: at 30 the value stays put, and a loaded 31 also stays 31, since
                // 31 is not below 30.
                if (temperature < 30)
                    temperature++;

                AppPreferences.setPar01Temp(getActivity(), deviceKey, temperature);

                updateTempText();
                // Repaints the tiles from the current mode. After an Off tap, mode is 2 in memory,
                // so this lights On and the cool tile again.
                updateModeButtons();
                scheduleModeSend();
                flashHighlight(tempUpLayout);
            }
        });

        tempDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower limit 17: the value stops at 17, and a loaded 16 cannot go lower.
                if (temperature > 17)
                    temperature--;

                AppPreferences.setPar01Temp(getActivity(), deviceKey, temperature);

                updateTempText();
                updateModeButtons();
                scheduleModeSend();
                flashHighlight(tempDownLayout);
            }
        });

        // Mode tiles send at once without a debounce and store the matching code: 3 for auto, 2
        // for cool, 1 for heat and 6 for fan.
        autoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 3, getSensor().getDevice(), 0x21);
                mode = 3;
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
                updateModeButtons();
            }
        });


        coolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 2, getSensor().getDevice(), 0x21);
                mode = 2;
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
                updateModeButtons();
            }
        });

        heatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 1, getSensor().getDevice(), 0x21);
                mode = 1;
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
                updateModeButtons();
            }
        });

        fanModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 6, getSensor().getDevice(), 0x21);
                mode = 6;
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
                updateModeButtons();
            }
        });

    }

    /**
     * The same controls for gateway version 2 and later, using DeviceCommands.setThermostatMode
     * with the same mode values. Here mode is assigned before sending, and the mode tiles write
     * the preference after the repaint.
     */
    private void setupClicks() {
        learnButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLearnDialog();
                flashHighlight(learnButtonLayout);
            }
        });

        btnOffLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Same Off sequence as the legacy set: mode 0 is saved, sent and shown, then 2 is
                // left in memory only.
                mode = 0;
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);

                DeviceCommands.setThermostatMode(getActivity(), getSensor(), 0);
                updateModeButtons();

                mode = 2;
            }
        });

        btnOnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the legacy set, mode 2 is kept locally while 5 is sent.
                mode = 2;
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
                DeviceCommands.setThermostatMode(getActivity(), getSensor(), 5);
                updateModeButtons();
            }
        });

        fanMinusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fan speed floor at 0, then save, repaint and the debounced send.
                if (fanSpeed > 0)
                    fanSpeed--;

                AppPreferences.setPar01Fan(getActivity(), deviceKey, fanSpeed);
                updateFanIcon();
                scheduleFanSend();
                flashHighlight(fanMinusLayout);
            }
        });

        fanPlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fan speed ceiling at 3, as in the legacy set.
                if (fanSpeed < 3)
                    fanSpeed++;

                AppPreferences.setPar01Fan(getActivity(), deviceKey, fanSpeed);

                updateFanIcon();
                scheduleFanSend();
                flashHighlight(fanPlusLayout);
            }
        });

        tempUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Temperature ceiling at 30; the send goes through the debounced
                // mode-and-temperature timer.
                if (temperature < 30)
                    temperature++;

                AppPreferences.setPar01Temp(getActivity(), deviceKey, temperature);

                updateTempText();
                updateModeButtons();
                scheduleModeSend();
                flashHighlight(tempUpLayout);
            }
        });

        tempDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Temperature floor at 17, as in the legacy set.
                if (temperature > 17)
                    temperature--;

                AppPreferences.setPar01Temp(getActivity(), deviceKey, temperature);

                updateTempText();
                updateModeButtons();
                scheduleModeSend();
                flashHighlight(tempDownLayout);
            }
        });

        // Mode tiles use the same codes as the legacy set: 3 for auto, 2 for cool, 1 for heat and
        // 6 for fan.
        autoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 3;
                DeviceCommands.setThermostatMode(getActivity(), getSensor(), 3);
                updateModeButtons();
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
            }
        });

        coolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 2;
                DeviceCommands.setThermostatMode(getActivity(), getSensor(), 2);
                updateModeButtons();
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
            }
        });

        heatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 1;
                DeviceCommands.setThermostatMode(getActivity(), getSensor(), 1);
                updateModeButtons();
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
            }
        });

        fanModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 6;
                DeviceCommands.setThermostatMode(getActivity(), getSensor(), 6);
                updateModeButtons();
                AppPreferences.setPar01Mode(getActivity(), deviceKey, mode);
            }
        });

    }

    /**
     * Links the sensor's EventLogger and the list both ways: the logger registers the view, and
     * the view is bound to the logger.
     */
    private void setupLogger() {
        final EventLogger el = getSensor().getLogger();
        el.registerView(loggerList);
        loggerList.bindLogger(el);
    }

    /**
     * Speeds 0..3 select the four fan drawables in order. Any other value leaves the current image
     * unchanged.
     */
    private void updateFanIcon() {
        switch (fanSpeed) {
            case 0:
                fanImage.setImageResource(R.drawable.g_fan01);
                break;
            case 1:
                fanImage.setImageResource(R.drawable.g_fan02);
                break;
            case 2:
                fanImage.setImageResource(R.drawable.g_fan03);
                break;
            case 3:
                fanImage.setImageResource(R.drawable.g_fan04);
                break;
        }
    }

    /**
     * Clears the four mode tiles first so that at most one stays lit. The highlight drawable
     * depends on Global_Value.forBluguard.
     */
    private void updateModeButtons() {

        autoLayout.setBackgroundResource(R.drawable.bg_item_w);
        coolLayout.setBackgroundResource(R.drawable.bg_item_w);
        heatLayout.setBackgroundResource(R.drawable.bg_item_w);
        fanModeLayout.setBackgroundResource(R.drawable.bg_item_w);

        // Off is lit only for mode 0. Every other code, including 5 and the 2 set after Off,
        // lights On.
        switch (mode) {

            case 0:
                btnOffLayout.setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_yellow_blu : R.drawable.bg_yellow);
                btnOnLayout.setBackgroundResource(R.drawable.bg_item_w);
                break;

            default:
                btnOffLayout.setBackgroundResource(R.drawable.bg_item_w);
                btnOnLayout.setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_yellow_blu : R.drawable.bg_yellow);
                break;
        }

        // Codes without a tile, such as 0 or 5, leave all four tiles cleared.
        switch (mode) {

            case 3:
                autoLayout.setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_yellow_blu : R.drawable.bg_yellow);
                break;
            case 2:
                coolLayout.setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_yellow_blu : R.drawable.bg_yellow);
                break;
            case 1:
                heatLayout.setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_yellow_blu : R.drawable.bg_yellow);
                break;
            case 6:
                fanModeLayout.setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_yellow_blu : R.drawable.bg_yellow);
                break;
        }
    }

    /**
     * Shows the integer with a degree suffix; for example, 22 becomes "22℃".
     */
    private void updateTempText() {
        tempText.setText(temperature + "℃");
    }

    /**
     * Builds a dialog of learn buttons: 14 cool and 14 heat temperature buttons plus on, off, fan
     * and auto. Each button sends one learn value to the device and closes the dialog.
     */
    private void showLearnDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View learnView = dialogInflater.inflate(R.layout.dialog_par01_learn, null);

        LinearLayout layout1 = (LinearLayout) learnView.findViewById(R.id.layout1);
        LinearLayout layout1_1 = (LinearLayout) learnView.findViewById(R.id.layout1_1);
        LinearLayout layout1_2 = (LinearLayout) learnView.findViewById(R.id.layout1_2);
        LinearLayout layout1_3 = (LinearLayout) learnView.findViewById(R.id.layout1_3);
        LinearLayout layout1_4 = (LinearLayout) learnView.findViewById(R.id.layout1_4);
        LinearLayout layout1_5 = (LinearLayout) learnView.findViewById(R.id.layout1_5);
        LinearLayout layout1_6 = (LinearLayout) learnView.findViewById(R.id.layout1_6);
        LinearLayout layout1_7 = (LinearLayout) learnView.findViewById(R.id.layout1_7);
        LinearLayout layout1_8 = (LinearLayout) learnView.findViewById(R.id.layout1_8);

        // These locals hide the fragment's coolText and heatText fields; they are the dialog's own
        // labels.
        TextView coolText = (TextView) learnView.findViewById(R.id.cool_text);
        TextView heatText = (TextView) learnView.findViewById(R.id.heat_text);

        Button c17Btn = (Button) learnView.findViewById(R.id.c17);
        Button c18Btn = (Button) learnView.findViewById(R.id.c18);
        Button c19Btn = (Button) learnView.findViewById(R.id.c19);
        Button c20Btn = (Button) learnView.findViewById(R.id.c20);
        Button c21Btn = (Button) learnView.findViewById(R.id.c21);
        Button c22Btn = (Button) learnView.findViewById(R.id.c22);
        Button c23Btn = (Button) learnView.findViewById(R.id.c23);
        Button c24Btn = (Button) learnView.findViewById(R.id.c24);
        Button c25Btn = (Button) learnView.findViewById(R.id.c25);
        Button c26Btn = (Button) learnView.findViewById(R.id.c26);
        Button c27Btn = (Button) learnView.findViewById(R.id.c27);
        Button c28Btn = (Button) learnView.findViewById(R.id.c28);
        Button c29Btn = (Button) learnView.findViewById(R.id.c29);
        Button c30Btn = (Button) learnView.findViewById(R.id.c30);

        Button h17Btn = (Button) learnView.findViewById(R.id.h17);
        Button h18Btn = (Button) learnView.findViewById(R.id.h18);
        Button h19Btn = (Button) learnView.findViewById(R.id.h19);
        Button h20Btn = (Button) learnView.findViewById(R.id.h20);
        Button h21Btn = (Button) learnView.findViewById(R.id.h21);
        Button h22Btn = (Button) learnView.findViewById(R.id.h22);
        Button h23Btn = (Button) learnView.findViewById(R.id.h23);
        Button h24Btn = (Button) learnView.findViewById(R.id.h24);
        Button h25Btn = (Button) learnView.findViewById(R.id.h25);
        Button h26Btn = (Button) learnView.findViewById(R.id.h26);
        Button h27Btn = (Button) learnView.findViewById(R.id.h27);
        Button h28Btn = (Button) learnView.findViewById(R.id.h28);
        Button h29Btn = (Button) learnView.findViewById(R.id.h29);
        Button h30Btn = (Button) learnView.findViewById(R.id.h30);

        Button onBtn = (Button) learnView.findViewById(R.id.on);
        Button offBtn = (Button) learnView.findViewById(R.id.off);
        Button fanBtn = (Button) learnView.findViewById(R.id.fan);
        Button autoBtn = (Button) learnView.findViewById(R.id.auto);

        builder.setView(learnView);
        // Cancel has no listener, so it only closes the dialog.
        builder.setNegativeButton(R.string.string_button_cancel, null);
        final AlertDialog learnDialog = builder.create();

        // learnBtnList holds all 32 buttons for text scaling. tempBtnList holds only the 28
        // temperature buttons, and its order sets their codes.
        final ArrayList<Button> learnBtnList = new ArrayList<Button>();
        final ArrayList<Button> tempBtnList = new ArrayList<Button>();

        learnBtnList.add(c17Btn);
        learnBtnList.add(c18Btn);
        learnBtnList.add(c19Btn);
        learnBtnList.add(c20Btn);
        learnBtnList.add(c21Btn);
        learnBtnList.add(c22Btn);
        learnBtnList.add(c23Btn);
        learnBtnList.add(c24Btn);
        learnBtnList.add(c25Btn);
        learnBtnList.add(c26Btn);
        learnBtnList.add(c27Btn);
        learnBtnList.add(c28Btn);
        learnBtnList.add(c29Btn);
        learnBtnList.add(c30Btn);

        learnBtnList.add(h17Btn);
        learnBtnList.add(h18Btn);
        learnBtnList.add(h19Btn);
        learnBtnList.add(h20Btn);
        learnBtnList.add(h21Btn);
        learnBtnList.add(h22Btn);
        learnBtnList.add(h23Btn);
        learnBtnList.add(h24Btn);
        learnBtnList.add(h25Btn);
        learnBtnList.add(h26Btn);
        learnBtnList.add(h27Btn);
        learnBtnList.add(h28Btn);
        learnBtnList.add(h29Btn);
        learnBtnList.add(h30Btn);

        learnBtnList.add(onBtn);
        learnBtnList.add(offBtn);
        learnBtnList.add(autoBtn);
        learnBtnList.add(fanBtn);

        // Order matters here: index 0 is c17, index 13 is c30, index 14 is h17 and index 27 is
        // h30.
        tempBtnList.add(c17Btn);
        tempBtnList.add(c18Btn);
        tempBtnList.add(c19Btn);
        tempBtnList.add(c20Btn);
        tempBtnList.add(c21Btn);
        tempBtnList.add(c22Btn);
        tempBtnList.add(c23Btn);
        tempBtnList.add(c24Btn);
        tempBtnList.add(c25Btn);
        tempBtnList.add(c26Btn);
        tempBtnList.add(c27Btn);
        tempBtnList.add(c28Btn);
        tempBtnList.add(c29Btn);
        tempBtnList.add(c30Btn);

        tempBtnList.add(h17Btn);
        tempBtnList.add(h18Btn);
        tempBtnList.add(h19Btn);
        tempBtnList.add(h20Btn);
        tempBtnList.add(h21Btn);
        tempBtnList.add(h22Btn);
        tempBtnList.add(h23Btn);
        tempBtnList.add(h24Btn);
        tempBtnList.add(h25Btn);
        tempBtnList.add(h26Btn);
        tempBtnList.add(h27Btn);
        tempBtnList.add(h28Btn);
        tempBtnList.add(h29Btn);
        tempBtnList.add(h30Btn);

        ViewUtil.scaleView(getActivity(), layout1);
        ViewUtil.scaleView(getActivity(), layout1_1);
        ViewUtil.scaleView(getActivity(), layout1_2);
        ViewUtil.scaleView(getActivity(), layout1_3);
        ViewUtil.scaleView(getActivity(), layout1_4);
        ViewUtil.scaleView(getActivity(), layout1_5);
        ViewUtil.scaleView(getActivity(), layout1_6);
        ViewUtil.scaleView(getActivity(), layout1_7);
        ViewUtil.scaleView(getActivity(), layout1_8);

        ViewUtil.scaleText(getActivity(), coolText);
        ViewUtil.scaleText(getActivity(), heatText);

        // Covers the temperature buttons and the four mode buttons alike.
        for (Button b : learnBtnList)
            ViewUtil.scaleText(getActivity(), b);

        // Legacy gateways get sendLearnCommand with "setconfig" and "25"; newer ones get
        // sendConfig with 25 and 2 before the value. The values match across branches: 1 for on, 0
        // for off, 32 (0x20) for fan and 31 (0x1f) for auto.
        if (Global_Value.GatewayVersionInt < 2) {
            onBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceCommands
                            .sendLearnCommand(getActivity(), getSensor().getDevice(), getSensor().getChannel(), 1, "Learn mode", "setconfig", "25");
                    learnDialog.dismiss();
                }
            });

            offBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceCommands
                            .sendLearnCommand(getActivity(), getSensor().getDevice(), getSensor().getChannel(), 0, "Learn mode", "setconfig", "25");
                    learnDialog.dismiss();
                }
            });

            fanBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceCommands
                            .sendLearnCommand(getActivity(), getSensor().getDevice(), getSensor().getChannel(), 32, "Learn mode", "setconfig", "25");

                    learnDialog.dismiss();
                }
            });

            autoBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceCommands
                            .sendLearnCommand(getActivity(), getSensor().getDevice(), getSensor().getChannel(), 31, "Learn mode", "setconfig", "25");
                    learnDialog.dismiss();
                }
            });

            // Temperature buttons send their list index plus 2: c17 sends 2, c30 sends 15, h17
            // sends 16 and h30 sends 29. The range 2..29 never overlaps 0, 1, 31 or 32.
            for (int i = 0; i < tempBtnList.size(); i++) {
                // Copies the loop index so each listener keeps its own value.
                final int r = i;
                tempBtnList.get(i).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DeviceCommands.sendLearnCommand(getActivity(), getSensor().getDevice(), getSensor().getChannel(), r + 2, "Learn mode", "setconfig", "25");
                        learnDialog.dismiss();
                    }
                });
            }
        } else {
            onBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceCommands.sendConfig(getActivity(), getSensor().getDevice(), 25, 2, 1, getSensor().getInterface().home_id);
                    learnDialog.dismiss();
                }
            });

            offBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceCommands.sendConfig(getActivity(), getSensor().getDevice(), 25, 2, 0, getSensor().getInterface().home_id);
                    learnDialog.dismiss();
                }
            });

            fanBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceCommands.sendConfig(getActivity(), getSensor().getDevice(), 25, 2, 0x20, getSensor().getInterface().home_id);
                    learnDialog.dismiss();
                }
            });

            autoBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceCommands.sendConfig(getActivity(), getSensor().getDevice(), 25, 2, 0x1f, getSensor().getInterface().home_id);
                    learnDialog.dismiss();
                }
            });

            // Same index-plus-2 values as the legacy loop, passed as the sendConfig value.
            for (int i = 0; i < tempBtnList.size(); i++) {
                final int r = i;
                tempBtnList.get(i).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DeviceCommands.sendConfig(getActivity(), getSensor().getDevice(), 25, 2, r + 2, getSensor()
                                .getInterface().home_id);
                        learnDialog.dismiss();
                    }
                });
            }
        }

        learnDialog.show();

    }

    /**
     * Handles local broadcasts with action fragmentTag. A missing event_code or cmd reads as 0 and
     * matches no case.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle pBundle = intent.getExtras();
            int statenum = pBundle.getInt("event_code", 0);

            int cmd = pBundle.getInt("cmd", 0);

            // Codes 4901, 4902 and 4903 update the status only when this sensor's channel functype
            // is 0x20, 0x21 or 0x22 respectively. Other codes change nothing here.
            switch (statenum) {

                case 4901:
                    if (getSensor().getChannel().functype == 0x20)
                        statusText10.setText(getSensor().getSensorView().getStatus());
                    break;

                case 4902:
                    if (getSensor().getChannel().functype == 0x21)
                        statusText10.setText(getSensor().getSensorView().getStatus());
                    break;

                case 4903:
                    if (getSensor().getChannel().functype == 0x22)
                        statusText10.setText(getSensor().getSensorView().getStatus());
                    break;
            }

            // cmd 96 refreshes the status regardless of the event code, so the text may be set
            // twice in one broadcast.
            if (cmd == 96) {
                statusText10.setText(getSensor().getSensorView().getStatus());
            }
        }
    };

    /**
     * Sets both boxes from the stored panel: 0 checks the thermostat box, 1 checks the TV box, and
     * any other value clears both. Changing a box here fires its listener.
     */
    private void updateThermostatCheckBox() {

        int panelNo = AppPreferences.getRemotePanel(getActivity(), getSensor().getDevice().uid);

        thermostatCheckBox.setChecked(panelNo == 0);
        tvCheckBox.setChecked(panelNo == 1);
    }

    /**
     * Panel 0 shows the thermostat panel and the learn hint, panel 1 shows the two TV rows, and
     * any other value hides all four. The panel row is not affected.
     */
    private void updateVisibility() {

        int panelNo = AppPreferences.getRemotePanel(getActivity(), getSensor().getDevice().uid);

        layout1Panel.setVisibility(panelNo == 0 ? View.VISIBLE : View.GONE);
        learnHintLayout.setVisibility(panelNo == 0 ? View.VISIBLE : View.GONE);

        tvLayout1.setVisibility(panelNo == 1 ? View.VISIBLE : View.GONE);
        tvLayout2.setVisibility(panelNo == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes btn expand or collapse detailLayout with scale animations. state is a one-element
     * array so the anonymous listener can change it. Each call gets its own state, starting
     * collapsed (0), so the first tap expands.
     */
    private void bindToggle(final ImageView btn, final LinearLayout detailLayout, final LinearLayout layout) {
        final int[] state = {0};
        // Loaded once per toggle and reused on every tap; the listeners below are reattached to
        // these same objects each time.
        final Animation animationDown = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation animationUp = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opening or closing the config section first hides the soft keyboard.
                if (btn == configButton) {
                    ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                }

                // Collapse: the header background is cleared at once, and the section becomes GONE
                // only when the up animation ends, so it stays visible while shrinking.
                if (state[0] == 1) {
                    state[0] = 0;
                    detailLayout.startAnimation(animationUp);
                    layout.setBackgroundResource(R.drawable.bg_none);

                    animationUp.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {
                            detailLayout.setVisibility(View.GONE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                } else {
                    // Expand: the section is made INVISIBLE, which gives it layout space. It
                    // becomes VISIBLE, and the header gets the item background, when the down
                    // animation ends.
                    state[0] = 1;
                    detailLayout.setVisibility(View.INVISIBLE);
                    detailLayout.startAnimation(animationDown);

                    animationDown.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {
                            detailLayout.setVisibility(View.VISIBLE);
                            layout.setBackgroundResource(R.drawable.bg_item_w);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                }

                // The arrow follows the new state: g_listr when collapsed, g_listd when open.
                btn.setImageResource(state[0] == 0 ? R.drawable.g_listr : R.drawable.g_listd);
            }
        });
    }

    /**
     * Brief press feedback: the highlight background for 100 ms, then the plain item background.
     * It does not restore an earlier highlight, so flashing a lit row leaves it plain.
     */
    public void flashHighlight(final LinearLayout button) {
        button.setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_yellow_blu : R.drawable.bg_yellow);
        new CountDownTimer(100, 100) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                button.setBackgroundResource(R.drawable.bg_item_w);
            }
        }.start();
    }

    /**
     * Setup order matters. loadSettings sets deviceKey, fanSpeed and mode before the icon, tiles
     * and temperature read them. bindListeners runs before the check-box refresh so that the
     * refresh reaches the listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        applyLayoutSizes();
        setupLogger();
        loadSettings();
        updateFanIcon();
        updateModeButtons();
        loadTemperature();
        bindListeners();
        addMainControlView();
        addSecondControlView();
        updateThermostatCheckBox();
        updateVisibility();

        // This runs after the tiles were painted from the stored mode. A stored 0 becomes 2 in
        // memory only, so the screen still shows Off while the next temperature send carries mode
        // 2.
        if (mode == 0)
            mode = 2;
    }

    /**
     * Inflates the layout and caches every view in fields. It only looks views up; sizing, state
     * and listeners are left to onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sensor_fragment_thermostat_par01, container, false);

        layout1Panel = (LinearLayout) rootView.findViewById(R.id.layout1);
        layout2Panel = (LinearLayout) rootView.findViewById(R.id.layout2);
        layout3Panel = (LinearLayout) rootView.findViewById(R.id.layout3);
        layout4Panel = (LinearLayout) rootView.findViewById(R.id.layout4);
        layout5Panel = (LinearLayout) rootView.findViewById(R.id.layout5);
        learnHintLayout = (LinearLayout) rootView.findViewById(R.id.layout_learn);
        tvLayout1 = (LinearLayout) rootView.findViewById(R.id.layout_tv_1);
        tvLayout2 = (LinearLayout) rootView.findViewById(R.id.layout_tv_2);
        panelLayout1 = (LinearLayout) rootView.findViewById(R.id.layout_panel_1);

        tvLayout1Detail = (LinearLayout) rootView.findViewById(R.id.layout_tv_1_1);
        tvLayout2Detail = (LinearLayout) rootView.findViewById(R.id.layout_tv_2_1);
        panelLayout1Detail = (LinearLayout) rootView.findViewById(R.id.layout_panel_1_1);

        mainControlDetailLayout = (LinearLayout) rootView.findViewById(R.id.main_control_detail);
        secondControlDetailLayout = (LinearLayout) rootView.findViewById(R.id.second_control_detail);
        panelDetailLayout = (LinearLayout) rootView.findViewById(R.id.panel_detail);

        btnOffLayout = (LinearLayout) rootView.findViewById(R.id.btn_off);
        btnOnLayout = (LinearLayout) rootView.findViewById(R.id.btn_on);
        fanMinusLayout = (LinearLayout) rootView.findViewById(R.id.btn_minus);
        fanPlusLayout = (LinearLayout) rootView.findViewById(R.id.btn_plus);
        fanValueLayout = (LinearLayout) rootView.findViewById(R.id.layout_fan_val);
        tempDownLayout = (LinearLayout) rootView.findViewById(R.id.btn_down);
        tempUpLayout = (LinearLayout) rootView.findViewById(R.id.btn_up);
        tempValueLayout = (LinearLayout) rootView.findViewById(R.id.layout_temp_val);

        autoLayout = (LinearLayout) rootView.findViewById(R.id.btn_auto);
        coolLayout = (LinearLayout) rootView.findViewById(R.id.btn_cool);
        heatLayout = (LinearLayout) rootView.findViewById(R.id.btn_heat);
        fanModeLayout = (LinearLayout) rootView.findViewById(R.id.btn_fan);

        loggerList = (LoggerListView) rootView.findViewById(R.id.listView);

        roomText = (TextView) rootView.findViewById(R.id.text_room);
        eventText = (TextView) rootView.findViewById(R.id.text_event);
        infoText = (TextView) rootView.findViewById(R.id.text_info);
        configText = (TextView) rootView.findViewById(R.id.text_config);
        tempText = (TextView) rootView.findViewById(R.id.text_temp);
        autoText = (TextView) rootView.findViewById(R.id.text_auto);
        coolText = (TextView) rootView.findViewById(R.id.text_cool);
        heatText = (TextView) rootView.findViewById(R.id.text_heat);
        fanText = (TextView) rootView.findViewById(R.id.text_fan);
        statusText10 = (TextView) rootView.findViewById(R.id.status);
        learnText = (TextView) rootView.findViewById(R.id.text_learn);
        mainControlText = (TextView) rootView.findViewById(R.id.text_main_control);
        secondControlText = (TextView) rootView.findViewById(R.id.text_second_control);
        panelText = (TextView) rootView.findViewById(R.id.text_panel);

        detailLayout = (LinearLayout) rootView.findViewById(R.id.detail_layout);
        eventLayout = (LinearLayout) rootView.findViewById(R.id.layout_event);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.layout_info);
        configLayout = (LinearLayout) rootView.findViewById(R.id.layout_config);
        learnButtonLayout = (LinearLayout) rootView.findViewById(R.id.layout_learn_1);
        eventDetailLayout = (LinearLayout) rootView.findViewById(R.id.event_detail);
        infoDetailLayout = (LinearLayout) rootView.findViewById(R.id.info_detail);
        configDetailLayout = (LinearLayout) rootView.findViewById(R.id.config_detail);

        eventButton = (ImageView) rootView.findViewById(R.id.btn_event);
        mainControlButton = (ImageView) rootView.findViewById(R.id.btn_main_control);
        secondControlButton = (ImageView) rootView.findViewById(R.id.btn_second_control);
        panelButton = (ImageView) rootView.findViewById(R.id.btn_panel);
        infoButton = (ImageView) rootView.findViewById(R.id.btn_info);
        configButton = (ImageView) rootView.findViewById(R.id.btn_config);
        offButtonImage = (ImageView) rootView.findViewById(R.id.img_btn_off);
        onButtonImage = (ImageView) rootView.findViewById(R.id.img_btn_on);
        fanMinusImage = (ImageView) rootView.findViewById(R.id.img_minus);
        fanPlusImage = (ImageView) rootView.findViewById(R.id.img_plus);
        fanImage = (ImageView) rootView.findViewById(R.id.img_fan);
        tempDownImage = (ImageView) rootView.findViewById(R.id.img_down);
        tempUpImage = (ImageView) rootView.findViewById(R.id.img_up);
        tempImage = (ImageView) rootView.findViewById(R.id.img_temp);

        // The scroll view id comes from a different R class than the rest of this layout.
        scrollView = (ScrollView) rootView.findViewById(com.zenvivio.libm2m.R.id.scrollView);

        // The two panel check boxes; their listeners and the refresh methods keep exactly one in
        // step with the stored panel.
        thermostatCheckBox = (CheckBox) rootView.findViewById(R.id.chb_thermostat);
        tvCheckBox = (CheckBox) rootView.findViewById(R.id.chb_tv);

        return rootView;
    }


    @Override
    public void onPause() {
        // Unregistering on pause means status broadcasts sent while the fragment is not resumed
        // are missed; onResume registers the receiver again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter matches only the fragmentTag action, so those are the only broadcasts this
        // receiver sees.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter(fragmentTag));
    }
}
