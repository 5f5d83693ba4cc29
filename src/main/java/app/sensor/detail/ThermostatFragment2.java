/*
 * Shows a thermostat's detail screen and sends the user's fan, mode and setpoint changes to the
 * device through DeviceCommands. After the views are inflated and scaled, state is read from the
 * device's channels or its Z-Wave thermostat info. It is then drawn as a fan icon, highlighted
 * mode buttons and a Celsius setpoint, and button listeners are bound for either the legacy or the
 * newer gateway command set. Each button edits a shared field at once and restarts a one-second
 * CountDownTimer, so a burst of clicks ends in one command carrying the latest value. While the
 * fragment is resumed, local broadcasts with the TAG action push device-side changes back into the
 * same fields and views.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.ThermostatInfo;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.LoggerListView;

public class ThermostatFragment2 extends SensorDetailFragment {
    /**
     * TAG doubles as the broadcast action registered in onResume, so senders of status updates
     * must use this exact string; detailAction is initialized from it.
     */
    public static String TAG = "ThermostatFragment";
    public static String detailAction = TAG;
    private LoggerListView loggerList;
    /**
     * These three icons open and close the event, info and config panels through bindToggle.
     */
    private ImageView statusIcon, infoButton, configButton;
    private LinearLayout layout1, layout2, eventHeader, infoHeader, configHeader, detailLayout, eventLayout, infoLayout, configLayout, eventDetail, infoDetail, configDetail;
    private LinearLayout onButton, offButton, minusButton, plusButton, fanValueLayout, downButton, upButton, tempValueLayout,
            autoButton, coolButton, heatButton, fanButton, dryButton;
    /**
     * statusText shows the sensor view's status string and is rewritten by the broadcast receiver.
     */
    private TextView roomText, eventText, infoText, configText, tempText, autoText, coolText, heatText, fanText, dryText, statusText;
    private ImageView onImage, offImage, minusImage, plusImage, fanImage, downImage, upImage, tempImage;

    /**
     * Fan speed step; the plus and minus buttons keep it within 0..3, the range updateFanIcon
     * draws.
     */
    private int fanMode = 0;
    /**
     * Mode code: 0 draws the off state, and updateModeBackground maps 1, 2, 3, 6 and 8 to the
     * heat, cool, auto, fan and dry buttons.
     */
    private int mode = 0;
    /**
     * Holds tenths of a degree straight after loading or after a broadcast, and whole Celsius in
     * 16..31 once clampSetpoint has run; the mode-temp timer sends whatever it holds when it
     * fires.
     */
    private int setpoint = 0;
    /**
     * Kept so that each new click can cancel the pending commit of the same kind before scheduling
     * another.
     */
    private CountDownTimer fanTimer, modeTimer, modeTempTimer;
    /**
     * Unit code read from the device; clampSetpoint treats 2 as Fahrenheit and any other value as
     * Celsius.
     */
    private int tempUnit = 0;

    private ScrollView scrollView;

    /**
     * Scales every bound view to the screen through ViewUtil and forces row heights in multiples
     * of ViewUtil.unitSize. It reads the view fields, so it must run after onCreateView has
     * assigned them.
     */
    private void applyLayoutSizes() {
        ViewUtil.scaleLayout(getActivity(), detailLayout);
        ViewUtil.scaleView(getActivity(), layout1);
        ViewUtil.scaleView(getActivity(), layout2);
        ViewUtil.scaleView(getActivity(), eventHeader);
        ViewUtil.scaleView(getActivity(), infoHeader);
        ViewUtil.scaleView(getActivity(), configHeader);

        ViewUtil.scaleView(getActivity(), offButton);
        ViewUtil.scaleView(getActivity(), onButton);
        ViewUtil.scaleView(getActivity(), minusButton);
        ViewUtil.scaleView(getActivity(), plusButton);
        ViewUtil.scaleView(getActivity(), fanValueLayout);
        ViewUtil.scaleView(getActivity(), downButton);
        ViewUtil.scaleView(getActivity(), upButton);
        ViewUtil.scaleView(getActivity(), tempValueLayout);
        ViewUtil.scaleView(getActivity(), autoButton);
        ViewUtil.scaleView(getActivity(), coolButton);
        ViewUtil.scaleView(getActivity(), heatButton);
        ViewUtil.scaleView(getActivity(), fanButton);
        ViewUtil.scaleView(getActivity(), dryButton);

        ViewUtil.scaleView(getActivity(), offImage);
        ViewUtil.scaleView(getActivity(), onImage);
        ViewUtil.scaleView(getActivity(), minusImage);
        ViewUtil.scaleView(getActivity(), plusImage);
        ViewUtil.scaleView(getActivity(), fanImage);
        ViewUtil.scaleView(getActivity(), downImage);
        ViewUtil.scaleView(getActivity(), upImage);
        ViewUtil.scaleView(getActivity(), tempImage);

        // The collapsible panels get fixed heights: events 3 units, info 4.5 units cast down to
        // int, and config 4 units; the other rows get one unit each.
        ViewUtil.setHeight(layout2, ViewUtil.unitSize);
        ViewUtil.setHeight(eventLayout, ViewUtil.unitSize);
        ViewUtil.setHeight(eventDetail, ViewUtil.unitSize * 3);
        ViewUtil.setHeight(infoLayout, ViewUtil.unitSize);
        ViewUtil.setHeight(infoDetail, (int)(ViewUtil.unitSize * 4.5));
        ViewUtil.setHeight(configLayout, ViewUtil.unitSize);
        ViewUtil.setHeight(configDetail, ViewUtil.unitSize * 4);

        ViewUtil.setHeight(fanValueLayout, ViewUtil.unitSize);
        ViewUtil.setHeight(offButton, ViewUtil.unitSize);
        ViewUtil.setHeight(onButton, ViewUtil.unitSize);
        ViewUtil.setHeight(minusButton, ViewUtil.unitSize);
        ViewUtil.setHeight(plusButton, ViewUtil.unitSize);
        ViewUtil.setHeight(downButton, ViewUtil.unitSize);
        ViewUtil.setHeight(upButton, ViewUtil.unitSize);
        ViewUtil.setHeight(tempValueLayout, ViewUtil.unitSize);
        ViewUtil.setHeight(autoButton, ViewUtil.unitSize);
        ViewUtil.setHeight(coolButton, ViewUtil.unitSize);
        ViewUtil.setHeight(heatButton, ViewUtil.unitSize);
        ViewUtil.setHeight(fanButton, ViewUtil.unitSize);
        ViewUtil.setHeight(dryButton, ViewUtil.unitSize);

        ViewUtil.scaleTextSize(getActivity(), roomText);
        ViewUtil.scaleTextSize(getActivity(), eventText);
        ViewUtil.scaleTextSize(getActivity(), infoText);
        ViewUtil.scaleTextSize(getActivity(), configText);
        ViewUtil.scaleTextSize(getActivity(), tempText);
        ViewUtil.scaleTextSize(getActivity(), autoText);
        ViewUtil.scaleTextSize(getActivity(), coolText);
        ViewUtil.scaleTextSize(getActivity(), heatText);
        ViewUtil.scaleTextSize(getActivity(), fanText);
        ViewUtil.scaleTextSize(getActivity(), dryText);

        ViewUtil.scaleView(getActivity(), statusIcon);
        ViewUtil.scaleView(getActivity(), infoButton);
        ViewUtil.scaleView(getActivity(), configButton);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: loadState fills fanMode, mode, setpoint and tempUnit before the redraws
        // use them, and clampSetpoint must see the raw tenths value from loadState once, because
        // it divides by 10.
        applyLayoutSizes();
        setupLogger();
        loadState();
        updateFanIcon();
        updateModeBackground();
        clampSetpoint();
        // Listeners are bound last, so no click can change the fields before the loaded state is
        // drawn.
        bindListeners();
    }

    // Converts the stored setpoint (tenths, Fahrenheit when unit is 2) to whole Celsius within 16..31
    private void clampSetpoint() {
        // Worked examples: a stored 235 in Celsius gives 23; a stored 720 with unit 2 gives 72,
        // then (72-32)*5/9 = 22 by integer division; a stored 0 gives 0 and is raised to 16.
        int temp = this.setpoint / 10;
        if (tempUnit == 2) {
            temp = (temp - 32) * 5 / 9;
        }

        setpoint = temp;
        // The range 16..31 matches the bounds that the up and down buttons enforce.
        if (setpoint < 16) {
            setpoint = 16;
        } else if (setpoint > 31) {
            setpoint = 31;
        }
        updateTempText();
    }

    /**
     * When the current channel's functype is not 42, every channel of the device is scanned.
     * Functypes 32, 33 and 34 supply fanMode, mode, and unit plus setpoint; a later matching
     * channel overwrites an earlier one, and a field with no matching channel keeps its prior
     * value.
     */
    private void loadState() {
        int zwave_type = getCurrentSensor().getChannel().functype;
        if (zwave_type != 42) {
            for (int i = 0; i < getCurrentSensor().getDevice().channels.size(); i++) {
                if (getCurrentSensor().getDevice().channels.get(i).functype == 32) {
                    fanMode = getCurrentSensor().getDevice().channels.get(i).sensorvalue;
                } else if (getCurrentSensor().getDevice().channels.get(i).functype == 33) {
                    mode = getCurrentSensor().getDevice().channels.get(i).sensorvalue;
                } else if (getCurrentSensor().getDevice().channels.get(i).functype == 34) {
                    tempUnit = getCurrentSensor().getDevice().channels.get(i).sensorunit;
                    setpoint = getCurrentSensor().getDevice().channels.get(i).sensorvalue;
                }
            }
        } else {
            // Otherwise the thermostat info record is used, while the unit still comes from the
            // current channel.
            ThermostatInfo info = getCurrentSensor().getDevice().getZwaveInfo().thermostatInfo;
            fanMode = info.fan_mode;
            mode = info.mode;
            tempUnit = getCurrentSensor().getChannel().sensorunit;
            // Multiplying by 10 lets clampSetpoint's division by 10 give the value back: 25
            // becomes 250 and then 25.
            setpoint = info.setpoint_value * 10;
        }
    }

    private void bindListeners() {
        bindToggle(infoButton, infoDetail, infoHeader);
        bindToggle(statusIcon, eventDetail, eventHeader);
        bindToggle(configButton, configDetail, configHeader);
        // Touching the scroll view lets the list's parent intercept touches again, while touching
        // the list stops its parent from intercepting, so a drag on the list scrolls the list
        // rather than the page. Both handlers return false so normal touch handling still runs.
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

        // Gateway versions below 2 get the legacy listener set. The commit timers make the same
        // version check again when they fire to pick between sendLegacyValue and the newer calls.
        if (Global_Value.GatewayVersionInt < 2) {
            bindLegacyButtons();
        } else {
            bindButtons();
        }

    }

    /**
     * Links both ways: the logger is told about the list view, and the list view is given the
     * logger.
     */
    private void setupLogger() {
        EventLogger logger = getCurrentSensor().getLogger();
        logger.registerView(loggerList);
        loggerList.setLogger(logger);
    }

    /**
     * Maps fanMode 0..3 to one of four fan drawables; any other value leaves the current image
     * unchanged.
     */
    private void updateFanIcon() {
        switch (fanMode) {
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
     * All five mode buttons are reset to the plain background first, so at most one is yellow.
     * Mode 0 highlights off; any other value highlights on, plus the mapped button when the value
     * is 1, 2, 3, 6 or 8. For example the on button sets mode 2, which also lights cool.
     */
    private void updateModeBackground() {
        LinearLayout[] layouts = {autoButton, coolButton, heatButton, fanButton, dryButton};
        for (LinearLayout layout : layouts) {
            layout.setBackgroundResource(R.drawable.bg_item_w);
        }
        if (mode == 0) {
            offButton.setBackgroundResource(R.drawable.bg_yellow);
            onButton.setBackgroundResource(R.drawable.bg_item_w);
        } else {
            offButton.setBackgroundResource(R.drawable.bg_item_w);
            onButton.setBackgroundResource(R.drawable.bg_yellow);
            LinearLayout layout = null;
            switch (mode) {
                case 1:
                    layout = heatButton;
                    break;
                case 2:
                    layout = coolButton;
                    break;
                case 3:
                    layout = autoButton;
                    break;
                case 6:
                    layout = fanButton;
                    break;
                case 8:
                    layout = dryButton;
                    break;
            }
            if (layout != null)
                layout.setBackgroundResource(R.drawable.bg_yellow);
        }

    }

    /**
     * Appends the degree Celsius sign, so setpoint must already be whole Celsius here; callers
     * invoke it after clampSetpoint or after a one-degree step.
     */
    private void updateTempText() {
        tempText.setText(this.setpoint + "\u2103");
    }

    /**
     * Makes the icon open and close the detail panel with a scale animation. isOpen is a
     * one-element array because the click listener can capture only final locals yet must flip the
     * state. Each call gets its own array, so the three panels toggle independently, each starting
     * at 0, the closed state.
     */
    private void bindToggle(final ImageView icon, final LinearLayout detail, final LinearLayout header) {
        final int[] isOpen = {0};
        final Animation animUp = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation animDown = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the config icon first hides the soft keyboard.
                if (icon == configButton) {
                    ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                }
                Animation anim = null;
                Animation.AnimationListener listener = null;
                if (isOpen[0] == 1) {
                    // Closing: the header loses its background at once, and the panel is set GONE
                    // only when the shrink animation ends.
                    isOpen[0] = 0;

                    detail.startAnimation(animDown);
                    header.setBackgroundResource(R.drawable.bg_none);
                    anim = animDown;
                    listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detail.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };
                } else {
                    isOpen[0] = 1;
                    // Opening: the panel is made INVISIBLE, which keeps its layout space. It
                    // becomes VISIBLE, and the header gets its background, when the grow animation
                    // ends.
                    detail.setVisibility(View.INVISIBLE);
                    detail.startAnimation(animUp);
                    anim = animUp;
                    listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detail.setVisibility(View.VISIBLE);
                            header.setBackgroundResource(R.drawable.bg_item_w);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    };
                }

                anim.setAnimationListener(listener);
                // The icon shows g_listr while closed and g_listd while open.
                icon.setImageResource((isOpen[0] == 0) ? R.drawable.g_listr : R.drawable.g_listd);
            }
        });
    }

    /**
     * Debounces fan changes by cancelling any pending fan timer and starting a one-second one.
     * fanMode is read when the timer fires, so three plus clicks from 0 within a second send one
     * command with 3.
     */
    private void scheduleFanCommit() {
        if (fanTimer != null)
            fanTimer.cancel();

        // The activity is captured now for the delayed send, while getCurrentSensor is called when
        // the timer fires.
        final Activity activity = getActivity();
        fanTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (Global_Value.GatewayVersionInt < 2) {
                    // Legacy gateways get the key thermostatfan with functype 32, the same
                    // functype loadState reads fanMode from.
                    DeviceCommands.sendLegacyValue(activity, "thermostatfan", fanMode, getCurrentSensor().getDevice(), 32);
                } else {
                    DeviceCommands.sendFanValue(activity, getCurrentSensor(), fanMode);
                }
            }
        }.start();
    }

    /**
     * Debounces mode and setpoint together: after one quiet second it sends the mode and setpoint
     * fields as they are at that moment.
     */
    private void scheduleModeTempCommit() {
        if (modeTempTimer != null)
            modeTempTimer.cancel();

        final Activity activity = getActivity();
        modeTempTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (Global_Value.GatewayVersionInt < 2) {
                    // Legacy gateways get the mode and then, 500 ms later, the setpoint as
                    // separate commands. The inner timer is not stored, so later clicks cannot
                    // cancel it.
                    DeviceCommands.sendLegacyValue(activity, "thermostatmode", mode, getCurrentSensor().getDevice(), 33);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            DeviceCommands.sendLegacyValue(activity, "thermostattemp", setpoint, getCurrentSensor().getDevice(), 34);
                        }
                    }.start();
                } else {
                    // Newer gateways take mode and setpoint in one call.
                    DeviceCommands.sendModeAndTemp(activity, getCurrentSensor(), mode, setpoint);
                }
            }
        }.start();
    }

    /**
     * Unlike the other two commits, the value is fixed when the timer is scheduled, so changing
     * mode afterwards does not alter what it sends. A newer mode click cancels it and queues its
     * own value.
     */
    private void scheduleModeCommit(final int value) {
        if (modeTimer != null)
            modeTimer.cancel();

        final Activity activity = getActivity();
        modeTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (Global_Value.GatewayVersionInt < 2) {
                    DeviceCommands.sendLegacyValue(activity, "thermostatmode", value, getCurrentSensor().getDevice(), 33);
                } else {
                    DeviceCommands.sendModeValue(activity, getCurrentSensor(), value);
                }
            }
        }.start();
    }

    /**
     * Legacy listener set. It differs from bindButtons only in whether the mode buttons assign
     * mode before or after scheduling the mode commit, which does not change what is sent because
     * scheduleModeCommit takes its value as an argument.
     */
    private void bindLegacyButtons() {
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the newer-gateway off button: the highlight uses 0, the queued
                // commit sends 0, and mode is left at 0 afterwards.
                ThermostatFragment2.this.mode = 0;
                scheduleModeCommit(0);
                updateModeBackground();
            }
        });
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on button sets mode 2 and queues both a mode command and a
                // mode-plus-setpoint command, so two sends follow after a second.
                ThermostatFragment2.this.mode = 2;
                scheduleModeCommit(2);
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fan step is clamped to 0..3; at a bound the click still restarts the fan
                // timer and resends the same value.
                fanMode = (fanMode > 0) ? fanMode - 1 : fanMode;
                updateFanIcon();
                scheduleFanCommit();
                flashHighlight(minusButton);
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanMode = (fanMode < 3) ? fanMode + 1 : fanMode;
                updateFanIcon();
                scheduleFanCommit();
                flashHighlight(plusButton);
            }
        });
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setpoint moves one whole degree within 16..31, matching clampSetpoint's
                // range; at 31 it stays 31 but is still resent.
                setpoint = (setpoint < 31) ? setpoint + 1 : setpoint;
                updateTempText();
                scheduleModeTempCommit();
                flashHighlight(upButton);
            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setpoint = (setpoint > 16) ? setpoint - 1 : setpoint;
                updateTempText();
                scheduleModeTempCommit();
                flashHighlight(downButton);
            }
        });
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode button schedules both commits: the mode command carries the fixed
                // value, and the mode-temp command reads mode and setpoint a second later.
                scheduleModeCommit(3);
                mode = 3;
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        coolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleModeCommit(2);
                mode = 2;
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        heatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleModeCommit(1);
                mode = 1;
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        fanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleModeCommit(6);
                mode = 6;
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        dryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleModeCommit(8);
                mode = 8;
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
    }

    /**
     * Listeners for gateway version 2 and above; the branch is chosen once in bindListeners, while
     * the timers check the version again when they fire.
     */
    private void bindButtons() {
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The off highlight is drawn while mode is 0; mode is then left at 0, so a later
                // setpoint or mode-temp commit also sends mode 0. The 0 already queued is unaffected
                // because scheduleModeCommit captured it as an argument.
                ThermostatFragment2.this.mode = 0;
                scheduleModeCommit(0);
                updateModeBackground();
            }
        });
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the legacy set, the on button restores mode 2 and highlights both on and
                // cool.
                ThermostatFragment2.this.mode = 2;
                scheduleModeCommit(2);
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bounded to 0..3 like the legacy minus button, so updateFanIcon always finds a
                // matching drawable.
                fanMode = (fanMode > 0) ? fanMode - 1 : fanMode;
                updateFanIcon();
                scheduleFanCommit();
                flashHighlight(minusButton);
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanMode = (fanMode < 3) ? fanMode + 1 : fanMode;
                updateFanIcon();
                scheduleFanCommit();
                flashHighlight(plusButton);
            }
        });
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One-degree steps stay inside 16..31, so the text and the next mode-temp commit
                // always carry a value in that range.
                setpoint = (setpoint < 31) ? setpoint + 1 : setpoint;
                updateTempText();
                scheduleModeTempCommit();
                flashHighlight(upButton);
            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setpoint = (setpoint > 16) ? setpoint - 1 : setpoint;
                updateTempText();
                scheduleModeTempCommit();
                flashHighlight(downButton);
            }
        });
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mode is set before updateModeBackground so the redraw lights on and auto; the
                // pending mode-temp timer will also send 3.
                mode = 3;
                scheduleModeCommit(3);
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        coolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 2;
                scheduleModeCommit(2);
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        heatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 1;
                scheduleModeCommit(1);
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        fanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 6;
                scheduleModeCommit(6);
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
        dryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 8;
                scheduleModeCommit(8);
                updateModeBackground();
                scheduleModeTempCommit();
            }
        });
    }

    /**
     * Briefly marks a stepper button as pressed: yellow for 100 ms, then back to bg_item_w.
     * Overlapping calls each start their own timer, and the first one to finish restores the
     * background.
     */
    public void flashHighlight(final LinearLayout button) {
        button.setBackgroundResource(R.drawable.bg_yellow);
        new CountDownTimer(100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                button.setBackgroundResource(R.drawable.bg_item_w);
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds every field that later callbacks use; device state is
        // loaded afterwards in onActivityCreated.
        View rootView = inflater.inflate(
                R.layout.sensor_fragment_thermostat_pac03, container, false);

        layout1 = (LinearLayout)rootView.findViewById(R.id.layout1);
        layout2 = (LinearLayout)rootView.findViewById(R.id.layout2);
        // The generic ids layout3, layout4 and layout5 are the headers of the event, info and
        // config panels, whose backgrounds bindToggle changes.
        eventHeader = (LinearLayout)rootView.findViewById(R.id.layout3);
        infoHeader = (LinearLayout)rootView.findViewById(R.id.layout4);
        configHeader = (LinearLayout)rootView.findViewById(R.id.layout5);
        offButton = (LinearLayout)rootView.findViewById(R.id.btn_off);
        onButton = (LinearLayout)rootView.findViewById(R.id.btn_on);
        minusButton = (LinearLayout)rootView.findViewById(R.id.btn_minus);
        plusButton = (LinearLayout)rootView.findViewById(R.id.btn_plus);
        fanValueLayout = (LinearLayout)rootView.findViewById(R.id.layout_fan_val);
        downButton = (LinearLayout)rootView.findViewById(R.id.btn_down);
        upButton = (LinearLayout)rootView.findViewById(R.id.btn_up);
        tempValueLayout = (LinearLayout)rootView.findViewById(R.id.layout_temp_val);
        autoButton = (LinearLayout)rootView.findViewById(R.id.btn_auto);
        coolButton = (LinearLayout)rootView.findViewById(R.id.btn_cool);
        heatButton = (LinearLayout)rootView.findViewById(R.id.btn_heat);
        fanButton = (LinearLayout)rootView.findViewById(R.id.btn_fan);
        dryButton = (LinearLayout)rootView.findViewById(R.id.btn_dry);
        loggerList = (LoggerListView)rootView.findViewById(R.id.listView);

        roomText = (TextView)rootView.findViewById(R.id.text_room);
        eventText = (TextView)rootView.findViewById(R.id.text_event);
        infoText = (TextView)rootView.findViewById(R.id.text_info);
        configText = (TextView)rootView.findViewById(R.id.text_config);
        tempText = (TextView)rootView.findViewById(R.id.text_temp);
        autoText = (TextView)rootView.findViewById(R.id.text_auto);
        coolText = (TextView)rootView.findViewById(R.id.text_cool);
        heatText = (TextView)rootView.findViewById(R.id.text_heat);
        fanText = (TextView)rootView.findViewById(R.id.text_fan);
        dryText = (TextView)rootView.findViewById(R.id.text_dry);
        statusText = (TextView)rootView.findViewById(R.id.status);

        detailLayout = (LinearLayout)rootView.findViewById(R.id.detail_layout);
        eventLayout = (LinearLayout)rootView.findViewById(R.id.layout_event);
        infoLayout = (LinearLayout)rootView.findViewById(R.id.layout_info);
        configLayout = (LinearLayout)rootView.findViewById(R.id.layout_config);

        eventDetail = (LinearLayout)rootView.findViewById(R.id.event_detail);
        infoDetail = (LinearLayout)rootView.findViewById(R.id.info_detail);
        configDetail = (LinearLayout)rootView.findViewById(R.id.config_detail);



        // statusIcon is the toggle for the event panel; bindListeners pairs it with eventDetail
        // and eventHeader.
        statusIcon = (ImageView)rootView.findViewById(R.id.btn_event);
        infoButton = (ImageView)rootView.findViewById(R.id.btn_info);
        configButton = (ImageView)rootView.findViewById(R.id.btn_config);

        offImage = (ImageView)rootView.findViewById(R.id.img_btn_off);
        onImage = (ImageView)rootView.findViewById(R.id.img_btn_on);
        minusImage = (ImageView)rootView.findViewById(R.id.img_minus);
        plusImage = (ImageView)rootView.findViewById(R.id.img_plus);
        fanImage = (ImageView)rootView.findViewById(R.id.img_fan);
        downImage = (ImageView)rootView.findViewById(R.id.img_down);
        upImage = (ImageView)rootView.findViewById(R.id.img_up);
        tempImage = (ImageView)rootView.findViewById(R.id.img_temp);

        // The scroll view id comes from a different R class than the rest of the layout.
        scrollView = (ScrollView)rootView.findViewById(com.zenvivio.libm2m.R.id.scrollView);

        return rootView;
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause; together with the registration in onResume,
        // broadcasts are handled only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter matches intents whose action equals TAG.
        IntentFilter filter = new IntentFilter(TAG);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);
    }

    /**
     * Applies device-reported changes: event_code selects which single field is overwritten from
     * value, and cmd 0x60 reloads the whole state from the thermostat info.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            // A missing event_code or cmd reads as 0, which matches no case and is not 0x60, so
            // such an intent changes nothing.
            int functype = bundle.getInt("event_code", 0);
            int command = bundle.getInt("cmd", 0);
            switch (functype) {
                case 4901:
                    fanMode = bundle.getInt("value");
                    updateFanIcon();
                    // The status line is refreshed here only when the current channel's functype
                    // is the one tied to this field: 32 for fan, 33 for mode, 34 for setpoint.
                    if (getCurrentSensor().getChannel().functype == 32) {
                        statusText.setText(getCurrentSensor().getSensorView().getStatus());
                    }
                    break;
                case 4902:
                    mode = bundle.getInt("value");
                    updateModeBackground();
                    if (getCurrentSensor().getChannel().functype == 33) {
                        statusText.setText(getCurrentSensor().getSensorView().getStatus());
                    }
                    break;
                case 4903:
                    // value is taken as tenths, as in loadState, so clampSetpoint turns 245 into
                    // 24 and updates the text.
                    setpoint = bundle.getInt("value");
                    clampSetpoint();
                    if (getCurrentSensor().getChannel().functype == 34) {
                        statusText.setText(getCurrentSensor().getSensorView().getStatus());
                    }
                    break;
            }
            // The check runs after the switch, so for an intent carrying both an event_code and
            // cmd 0x60, the reload overwrites the single-field update.
            if (command == 0x60) {
                // Reload the whole thermostat state from the device's Z-Wave info
                ThermostatInfo info = getCurrentSensor().getDevice().getZwaveInfo().thermostatInfo;
                fanMode = info.fan_mode;
                mode = info.mode;
                // Multiplying by 10 puts setpoint back into tenths so that the clampSetpoint call
                // below converts it once.
                setpoint = info.setpoint_value * 10;
                tempUnit = getCurrentSensor().getChannel().sensorunit;
                updateFanIcon();
                updateModeBackground();
                clampSetpoint();
                // Unlike the single-field cases, the status line is refreshed here whatever the
                // current channel's functype.
                statusText.setText(getCurrentSensor().getSensorView().getStatus());
            }
        }
    };

}
