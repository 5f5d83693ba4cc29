/*
 * Drives a thermostat detail screen with 14 cool and 14 heat setpoint buttons, on/off/auto/dry
 * mode buttons, a learn toggle, a fan speed dialog, three collapsible sections and an event log.
 * onCreateView binds the views. onActivityCreated then fills the button lists, scales them and
 * attaches handlers, choosing between two command sets by Global_Value.GatewayVersionInt. The mode
 * and setpoint handlers share the learnMode flag: while it is armed, the next such click sends a
 * learn-config value instead of a command and disarms the flag. While the fragment is resumed, a
 * local broadcast receiver refreshes the status text.
 */
package app.sensor.detail;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.view.LoggerListView;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ViewUtil;
import app.gateway.DeviceCommands;

import java.util.ArrayList;

public class ThermostatFragment5 extends SensorDetailFragment {
    /**
     * Used as the action of the local broadcasts that the status receiver listens for while the
     * fragment is resumed.
     */
    public static String FRAGMENT_NAME = "ThermostatFragment";

    private LinearLayout sectionLayout1;
    private LinearLayout sectionLayout2;
    private LinearLayout sectionLayout3;
    private LinearLayout sectionLayout4;
    private LinearLayout sectionLayout5;
    private LinearLayout subLayout0;
    private LinearLayout subLayout1;
    private LinearLayout subLayout2;
    private LinearLayout subLayout3;
    private LinearLayout subLayout4;
    private LinearLayout subLayout5;
    private LinearLayout subLayout6;
    private LinearLayout subLayout7;
    private LinearLayout subLayout8;
    private LinearLayout subLayout9;
    private LinearLayout detailLayout;
    private LinearLayout eventLayout;
    private LinearLayout infoLayout;
    private LinearLayout configLayout;
    private LinearLayout eventDetailLayout;
    private LinearLayout infoDetailLayout;
    private LinearLayout configDetailLayout;

    private LoggerListView loggerListView;
    private ImageView eventToggle;
    private ImageView infoToggle;
    private ImageView configToggle;
    private TextView roomText;
    private TextView eventText;
    private TextView infoText;
    private TextView configText;
    private TextView coolText;
    private TextView heatText;
    private CheckBox unitCheckBox;
    private Button coolButton1;
    private Button coolButton2;
    private Button coolButton3;
    private Button coolButton4;
    private Button coolButton5;
    private Button coolButton6;
    private Button coolButton7;
    private Button coolButton8;
    private Button coolButton9;
    private Button coolButton10;
    private Button coolButton11;
    private Button coolButton12;
    private Button coolButton13;
    private Button coolButton14;
    private Button heatButton1;
    private Button heatButton2;
    private Button heatButton3;
    private Button heatButton4;
    private Button heatButton5;
    private Button heatButton6;
    private Button heatButton7;
    private Button heatButton8;
    private Button heatButton9;
    private Button heatButton10;
    private Button heatButton11;
    private Button heatButton12;
    private Button heatButton13;
    private Button heatButton14;
    private Button onButton;
    private Button offButton;
    private Button autoButton;
    private Button dryButton;
    /**
     * Package-visible so that ModeButtonListener can reset its text color when it consumes learn
     * mode.
     */
    Button learnButton;
    private Button fanModeButton;


    private ScrollView scrollView;

    /**
     * Holds all 28 setpoint buttons plus on, off, auto, dry and learn, 33 in all. collectButtons
     * fills it, and applyLayout reads it only to scale each entry.
     */
    private ArrayList<Button> allButtons = new ArrayList<>();
    /**
     * The 28 setpoint buttons in a fixed order: indexes 0..13 are cool 17..30 and 14..27 are heat
     * 17..30. Handlers derive both the sent setpoint and the learn value from this index, so
     * reordering the list changes what each button sends.
     */
    ArrayList<Button> modeButtons = new ArrayList<>();

    /**
     * Armed by the learn button. A mode or setpoint handler that sees it true sends a learn-config
     * value, turns the learn button white and sets the flag back to false.
     */
    Boolean learnMode = false;

    /**
     * Alpha ramps from 0.1 to 1.0 and back; their 500 ms durations are set in onActivityCreated.
     */
    AlphaAnimation fadeInAnim = new AlphaAnimation(0.1f, 1.0f);
    AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.1f);

    /**
     * Wires the unit checkbox, the three section toggles and the touch handoff between the outer
     * scroll view and the log list. It runs last in onActivityCreated.
     */
    private void setupListeners5() {
        unitCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setUnitLabels(isChecked);
                AppPreferences.setThermostatUnit(getActivity(), isChecked);
            }
        });
        // Restores the saved unit after the listener is attached. setChecked notifies only when
        // the state changes, so a saved true relabels the buttons to Fahrenheit and rewrites the
        // same preference. A saved false leaves the labels as inflated.
        unitCheckBox.setChecked(AppPreferences.isThermostatUnit(getActivity()));

        bindToggle(infoToggle, infoDetailLayout, sectionLayout4);
        bindToggle(eventToggle, eventDetailLayout, sectionLayout3);
        bindToggle(configToggle, configDetailLayout, sectionLayout5);

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A touch that reaches the scroll view lets the log list's parent intercept again,
                // so the outer page scrolls. Returning false leaves normal touch handling in
                // place.
                view.findViewById(R.id.listView).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        loggerListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the log list stops its parent from intercepting, so the list scrolls on
                // its own inside the scroll view until a touch reaches the scroll view's handler
                // again.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Scales the whole layout, its sections, texts, toggles and every button in allButtons through
     * ViewUtil, so collectButtons must run first. With empty lists the final loop does nothing and
     * the buttons stay unscaled.
     */
    private void applyLayout() {
        ViewUtil.scaleView(getActivity(), detailLayout);

        ViewUtil.scaleLayout(getActivity(), sectionLayout1);
        ViewUtil.scaleLayout(getActivity(), sectionLayout2);
        ViewUtil.scaleLayout(getActivity(), sectionLayout3);
        ViewUtil.scaleLayout(getActivity(), sectionLayout4);
        ViewUtil.scaleLayout(getActivity(), sectionLayout5);

        ViewUtil.scaleLayout(getActivity(), subLayout0);
        ViewUtil.scaleLayout(getActivity(), subLayout1);
        ViewUtil.scaleLayout(getActivity(), subLayout2);
        ViewUtil.scaleLayout(getActivity(), subLayout3);
        ViewUtil.scaleLayout(getActivity(), subLayout4);
        ViewUtil.scaleLayout(getActivity(), subLayout5);
        ViewUtil.scaleLayout(getActivity(), subLayout6);
        ViewUtil.scaleLayout(getActivity(), subLayout7);
        ViewUtil.scaleLayout(getActivity(), subLayout8);
        ViewUtil.scaleLayout(getActivity(), subLayout9);

        // Fixed sizes in multiples of ViewUtil.unitSize. The info detail gets 4.5 units cast to
        // int, so with a unitSize of 45 it gets 202, with the .5 truncated.
        ViewUtil.setViewSize(sectionLayout2, ViewUtil.unitSize);
        ViewUtil.setViewSize(eventLayout, ViewUtil.unitSize);
        ViewUtil.setViewSize(eventDetailLayout, 3 * ViewUtil.unitSize);
        ViewUtil.setViewSize(infoLayout, ViewUtil.unitSize);
        ViewUtil.setViewSize(infoDetailLayout, (int) (4.5 * ViewUtil.unitSize));
        ViewUtil.setViewSize(configLayout, ViewUtil.unitSize);
        ViewUtil.setViewSize(configDetailLayout, 4 * ViewUtil.unitSize);

        ViewUtil.scaleView(getActivity(), roomText);
        ViewUtil.scaleView(getActivity(), eventText);
        ViewUtil.scaleView(getActivity(), infoText);
        ViewUtil.scaleView(getActivity(), configText);

        ViewUtil.scaleView(getActivity(), coolText);
        ViewUtil.scaleView(getActivity(), heatText);


        ViewUtil.scaleLayout(getActivity(), eventToggle);
        ViewUtil.scaleLayout(getActivity(), infoToggle);
        ViewUtil.scaleLayout(getActivity(), configToggle);
        ViewUtil.scaleView(getActivity(), unitCheckBox);




        for (int i = 0; i < allButtons.size(); i++) {
            ViewUtil.scaleView(getActivity(), allButtons.get(i));
            ViewUtil.scaleButton(getActivity(), allButtons.get(i));
        }
    }

    /**
     * Links the sensor's EventLogger and the log list in both directions: the logger registers the
     * view and the view keeps the logger. getCurrentSensor must return a sensor here, since its
     * logger is read at once.
     */
    private void setupLogger() {
        EventLogger logger = getCurrentSensor().getLogger();

        logger.registerView(loggerListView);
        loggerListView.setLogger(logger);
    }

    /**
     * Makes toggle expand and collapse detail with two scale animations and swap its icon. row
     * gets a highlighted background only while detail is expanded.
     */
    private void bindToggle(final ImageView toggle, final LinearLayout detail, final LinearLayout row) {
        // A one-element array serves as a flag the click listener can change, since the anonymous
        // class may capture only final locals. 0 means collapsed, so the first click always
        // expands, whatever the layout's starting visibility.
        final int[] state = {0};
        final Animation animDown = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation animUp = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the config section hides the soft keyboard before toggling.
                if (toggle == configToggle) {
                    ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                }

                // Collapse: the row background is cleared at once, but detail becomes GONE only
                // when the up animation ends, so it keeps its space while it animates.
                if (state[0] == 1) {
                    state[0] = 0;
                    detail.startAnimation(animUp);
                    row.setBackgroundResource(R.drawable.bg_none);
                    // Setting the listener right after startAnimation still catches this run's
                    // end. Each click replaces the previous listener on the same animation object.
                    animUp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detail.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                } else {
                    state[0] = 1;
                    // Expand: INVISIBLE gives detail its layout space back while the down
                    // animation runs. It turns VISIBLE and the row gets its highlight when the
                    // animation ends.
                    detail.setVisibility(View.INVISIBLE);
                    detail.startAnimation(animDown);
                    animDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detail.setVisibility(View.VISIBLE);
                            row.setBackgroundResource(R.drawable.bg_item_w);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                }

                // The icon follows the new state: g_listr when collapsed, g_listd when expanded.
                toggle.setImageResource(state[0] == 0 ? R.drawable.g_listr : R.drawable.g_listd);
            }
        });
    }

    /**
     * Handlers for gateways below version 2, which send string-named thermostat commands. Each
     * mode button sends its learn-config value when learnMode is armed; otherwise it sends its
     * mode and flashes.
     */
    public void bindModeButtonsLegacy() {
        onButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    // Learn values are 1 for on, 0 for off, 0x1F for auto and 0x1E for dry.
                    // Setpoints use 2..29 in ModeButtonListener, so every button has its own
                    // value.
                    DeviceCommands.sendLearnConfig(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(),
                            1, "Learn mode", "setconfig", "25");
                    learnMode = false;
                } else {
                    // Mode values sent are 5 for on, 0 for off, 3 for auto and 8 for dry. The
                    // setpoint path uses 2 for cool and 1 for heat.
                    DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 5, getCurrentSensor().getDevice(), 33);
                    flashButton(onButton);
                }
            }
        });

        offButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    DeviceCommands.sendLearnConfig(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(),
                            0, "Learn mode", "setconfig", "25");
                    learnMode = false;
                } else {
                    DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 0, getCurrentSensor().getDevice(), 33);
                    flashButton(offButton);
                }
            }
        });

        autoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    DeviceCommands.sendLearnConfig(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(),
                            0x1F, "Learn mode", "setconfig", "25");

                    learnMode = false;
                } else {
                    DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 3, getCurrentSensor().getDevice(), 33);
                    flashButton(autoButton);
                }
            }
        });

        dryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    DeviceCommands.sendLearnConfig(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(),
                            0x1E, "Learn mode", "setconfig", "25");

                    learnMode = false;
                } else {
                    DeviceCommands.sendThermostatCommand(getActivity(), "thermostatmode", 8, getCurrentSensor().getDevice(), 33);
                    flashButton(dryButton);
                }
            }
        });

        // Each setpoint button gets a ModeButtonListener that carries its modeButtons index. That
        // index later picks cool or heat and the temperature to send.
        for (int i = 0; i < modeButtons.size(); i++) {
            modeButtons.get(i).setOnClickListener(new ModeButtonListener(this, i));
        }
    }

    /**
     * Handlers for gateway version 2 or above, which use typed DeviceCommands calls with the
     * current sensor. Learn values match the legacy set: on 1, off 0, auto 0x1F, dry 0x1E and
     * setpoints index + 2. They go out through sendZwaveConfig with the sensor interface's
     * home_id.
     */
    public void bindModeButtons() {
        onButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    DeviceCommands.sendZwaveConfig(getActivity(), getCurrentSensor().getDevice(), 0x19, 0x02, 0x01, getCurrentSensor().getInterface().home_id);

                    learnMode = false;
                } else {
                    DeviceCommands.sendModeCommand(getActivity(), getCurrentSensor(), 5);
                    flashButton(onButton);
                }
            }
        });

        offButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    DeviceCommands.sendZwaveConfig(getActivity(), getCurrentSensor().getDevice(), 0x19, 0x02, 0x00, getCurrentSensor().getInterface().home_id);

                    learnMode = false;
                } else {
                    DeviceCommands.sendModeCommand(getActivity(), getCurrentSensor(), 0);
                    flashButton(offButton);
                }
            }
        });

        autoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    DeviceCommands.sendZwaveConfig(getActivity(), getCurrentSensor().getDevice(), 0x19, 0x02, 0x1F, getCurrentSensor().getInterface().home_id);

                    learnMode = false;
                } else {
                    DeviceCommands.sendModeCommand(getActivity(), getCurrentSensor(), 3);
                    flashButton(autoButton);
                }
            }
        });

        dryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (learnMode) {
                    learnButton.setTextColor(Color.WHITE);
                    DeviceCommands.sendZwaveConfig(getActivity(), getCurrentSensor().getDevice(), 0x19, 0x02, 0x1E, getCurrentSensor().getInterface().home_id);

                    learnMode = false;
                } else {
                    DeviceCommands.sendModeCommand(getActivity(), getCurrentSensor(), 8);
                    flashButton(dryButton);
                }
            }
        });

        for (int i = 0; i < modeButtons.size(); i++) {
            // A final copy of the loop index, so each listener keeps its own button position.
            final int temperature = i;
            modeButtons.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (learnMode) {
                        learnButton.setTextColor(Color.WHITE);
                        // temperature + 2 gives learn values 2..29 for indexes 0..27, the same as
                        // the legacy path.
                        DeviceCommands.sendZwaveConfig(getActivity(), getCurrentSensor().getDevice(), 0x19, 0x02, temperature + 2, getCurrentSensor().getInterface().home_id);

                        learnMode = false;
                    } else {
                        // The mode stored in the device's Z-Wave info decides whether a mode
                        // switch must come before the setpoint. The setpoint type equals the mode
                        // value (2 for cool, 1 for heat), and the comparisons below rely on that.
                        int mode = getCurrentSensor().getDevice().getZwaveInfo().thermostatInfo.mode;

                        int setpointType;
                        int temp;

                        // The first 14 buttons are cool setpoints, the rest heat setpoints
                        if (temperature < 14) {
                            setpointType = 2;
                            // For example, cool index 3 gives 17 + 3 = 20.
                            temp = 17 + temperature;

                            // The mode is sent first only when the stored mode differs. The thread
                            // then pauses 500 ms so the two commands are spaced apart. If the
                            // sleep throws, the exception is printed and the setpoint is still
                            // sent.
                            if (mode != setpointType) {
                                DeviceCommands.sendModeCommand(getActivity(), getCurrentSensor(), 2);

                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            setpointType = 1;
                            // For example, heat index 16 gives 3 + 16 = 19, matching heat button
                            // 3's label.
                            temp = 3 + temperature;

                            if (mode != setpointType) {
                                DeviceCommands.sendModeCommand(getActivity(), getCurrentSensor(), 1);

                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Sent within the same click as any mode change, whereas the legacy path
                        // defers the setpoint to a 2-second timer.
                        DeviceCommands.sendThermostatSetpoint(getActivity(), getCurrentSensor(), setpointType, temp);
                        flashButton(modeButtons.get(temperature));
                    }
                }
            });
        }
    }

    /**
     * Rebuilds both lists from the bound button fields. Clearing first keeps a repeated
     * onActivityCreated from doubling them. Must run after onCreateView, because it reads the
     * fields that onCreateView assigns.
     */
    public void collectButtons() {
        allButtons.clear();
        modeButtons.clear();

        allButtons.add(coolButton1);
        allButtons.add(coolButton2);
        allButtons.add(coolButton3);
        allButtons.add(coolButton4);
        allButtons.add(coolButton5);
        allButtons.add(coolButton6);
        allButtons.add(coolButton7);
        allButtons.add(coolButton8);
        allButtons.add(coolButton9);
        allButtons.add(coolButton10);
        allButtons.add(coolButton11);
        allButtons.add(coolButton12);
        allButtons.add(coolButton13);
        allButtons.add(coolButton14);
        allButtons.add(heatButton1);
        allButtons.add(heatButton2);
        allButtons.add(heatButton3);
        allButtons.add(heatButton4);
        allButtons.add(heatButton5);
        allButtons.add(heatButton6);
        allButtons.add(heatButton7);
        allButtons.add(heatButton8);
        allButtons.add(heatButton9);
        allButtons.add(heatButton10);
        allButtons.add(heatButton11);
        allButtons.add(heatButton12);
        allButtons.add(heatButton13);
        allButtons.add(heatButton14);

        allButtons.add(onButton);
        allButtons.add(offButton);
        allButtons.add(autoButton);
        allButtons.add(dryButton);
        allButtons.add(learnButton);

        // The order here defines the index every setpoint handler uses: cool buttons are 0..13,
        // then heat buttons are 14..27.
        modeButtons.add(coolButton1);
        modeButtons.add(coolButton2);
        modeButtons.add(coolButton3);
        modeButtons.add(coolButton4);
        modeButtons.add(coolButton5);
        modeButtons.add(coolButton6);
        modeButtons.add(coolButton7);
        modeButtons.add(coolButton8);
        modeButtons.add(coolButton9);
        modeButtons.add(coolButton10);
        modeButtons.add(coolButton11);
        modeButtons.add(coolButton12);
        modeButtons.add(coolButton13);
        modeButtons.add(coolButton14);
        modeButtons.add(heatButton1);
        modeButtons.add(heatButton2);
        modeButtons.add(heatButton3);
        modeButtons.add(heatButton4);
        modeButtons.add(heatButton5);
        modeButtons.add(heatButton6);
        modeButtons.add(heatButton7);
        modeButtons.add(heatButton8);
        modeButtons.add(heatButton9);
        modeButtons.add(heatButton10);
        modeButtons.add(heatButton11);
        modeButtons.add(heatButton12);
        modeButtons.add(heatButton13);
        modeButtons.add(heatButton14);

    }

    /**
     * Wires the fan and learn buttons, then binds the mode and setpoint handlers for the gateway
     * version. Must follow collectButtons, because the setpoint loops iterate over modeButtons.
     */
    public void setupFanAndLearn() {
        fanModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showFanModeDialog();
                flashButton(fanModeButton);
            }
        });

        learnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The color is chosen from the old flag before flipping it: arming turns the text
                // red and disarming turns it white.
                learnButton.setTextColor(learnMode ? Color.WHITE : Color.RED);

                learnMode = !learnMode;
            }
        });

        // Version below 2 gets the string-command handlers, otherwise the typed ones. The choice
        // is made when this method runs.
        if (Global_Value.GatewayVersionInt < 2) {
            bindModeButtonsLegacy();
        } else {
            bindModeButtons();
        }
    }

    /**
     * Builds the fan dialog from its layout, scales and styles its 11 buttons and shows it with
     * only a cancel button. It then binds speeds 1..11 to those buttons in order, using the same
     * version check as the mode handlers. The speed handlers do not dismiss the dialog, so several
     * speeds can be sent before cancelling.
     */
    public void showFanModeDialog() {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_zxt600_fan_mode, null);
        Button btn1 = (Button) contentView.findViewById(R.id.btn1);
        Button btn2 = (Button) contentView.findViewById(R.id.btn2);
        Button btn3 = (Button) contentView.findViewById(R.id.btn3);
        Button btn4 = (Button) contentView.findViewById(R.id.btn4);
        Button btn5 = (Button) contentView.findViewById(R.id.btn5);
        Button btn6 = (Button) contentView.findViewById(R.id.btn6);
        Button btn7 = (Button) contentView.findViewById(R.id.btn7);
        Button btn8 = (Button) contentView.findViewById(R.id.btn8);
        Button btn9 = (Button) contentView.findViewById(R.id.btn9);
        Button btn10 = (Button) contentView.findViewById(R.id.btn10);
        Button btn11 = (Button) contentView.findViewById(R.id.btn11);

        ViewUtil.scaleView(getActivity(), btn1);
        ViewUtil.scaleView(getActivity(), btn2);
        ViewUtil.scaleView(getActivity(), btn3);
        ViewUtil.scaleView(getActivity(), btn4);
        ViewUtil.scaleView(getActivity(), btn5);
        ViewUtil.scaleView(getActivity(), btn6);
        ViewUtil.scaleView(getActivity(), btn7);
        ViewUtil.scaleView(getActivity(), btn8);
        ViewUtil.scaleView(getActivity(), btn9);
        ViewUtil.scaleView(getActivity(), btn10);
        ViewUtil.scaleView(getActivity(), btn11);

        ViewUtil.styleButton(getActivity(), btn1);
        ViewUtil.styleButton(getActivity(), btn2);
        ViewUtil.styleButton(getActivity(), btn3);
        ViewUtil.styleButton(getActivity(), btn4);
        ViewUtil.styleButton(getActivity(), btn5);
        ViewUtil.styleButton(getActivity(), btn6);
        ViewUtil.styleButton(getActivity(), btn7);
        ViewUtil.styleButton(getActivity(), btn8);
        ViewUtil.styleButton(getActivity(), btn9);
        ViewUtil.styleButton(getActivity(), btn10);
        ViewUtil.styleButton(getActivity(), btn11);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.string_button_cancel, null);
        builder.setView(contentView);
        builder.create().show();

        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(btn1);
        buttons.add(btn2);
        buttons.add(btn3);
        buttons.add(btn4);
        buttons.add(btn5);
        buttons.add(btn6);
        buttons.add(btn7);
        buttons.add(btn8);
        buttons.add(btn9);
        buttons.add(btn10);
        buttons.add(btn11);

        if (Global_Value.GatewayVersionInt < 2) {
            bindFanSpeedsLegacy(buttons);
        } else {
            bindFanSpeeds(buttons);
        }
    }

    /**
     * Gives click feedback by dropping the button's background alpha to 100 of 255, then restoring
     * 255 when a 100 ms CountDownTimer finishes. onTick is empty because only the finish matters.
     */
    public void flashButton(final Button button) {
        button.getBackground().setAlpha(100);
        new CountDownTimer(100, 100) {
            public void onTick(long millisUntilFinished) { }

            public void onFinish() {
                button.getBackground().setAlpha(255);
            }
        }.start();
    }

    /**
     * Legacy fan handlers: button i sends speed i + 1, so the first dialog button sends 1 and the
     * eleventh sends 11.
     */
    public void bindFanSpeedsLegacy(final ArrayList<Button> buttons) {
        for (int i = 0; i < buttons.size(); i++) {
            final int speed = i + 1;
            final Button button = buttons.get(i);

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceCommands.sendThermostatCommand(getActivity(), "thermostatfan", speed, getCurrentSensor().getDevice(), 32);

                    flashButton(button);
                }
            });
        }
    }

    /**
     * Relabels the setpoint buttons only; commands still send Celsius 17..30, taken from each
     * button's index. Fahrenheit labels are C × 1.8 + 32, so 17 becomes 62.6 and 30 becomes 86.0.
     * The cool and heat rows carry the same values.
     */
    public void setUnitLabels(boolean isFahrenheit) {
        String degree = "\u00B0";

        if (isFahrenheit) {
            coolButton1.setText("62.6" + degree + "F");
            coolButton2.setText("64.4" + degree + "F");
            coolButton3.setText("66.2" + degree + "F");
            coolButton4.setText("68.0" + degree + "F");
            coolButton5.setText("69.8" + degree + "F");
            coolButton6.setText("71.6" + degree + "F");
            coolButton7.setText("73.4" + degree + "F");
            coolButton8.setText("75.2" + degree + "F");
            coolButton9.setText("77.0" + degree + "F");
            coolButton10.setText("78.8" + degree + "F");
            coolButton11.setText("80.6" + degree + "F");
            coolButton12.setText("82.4" + degree + "F");
            coolButton13.setText("84.2" + degree + "F");
            coolButton14.setText("86.0" + degree + "F");
            heatButton1.setText("62.6" + degree + "F");
            heatButton2.setText("64.4" + degree + "F");
            heatButton3.setText("66.2" + degree + "F");
            heatButton4.setText("68.0" + degree + "F");
            heatButton5.setText("69.8" + degree + "F");
            heatButton6.setText("71.6" + degree + "F");
            heatButton7.setText("73.4" + degree + "F");
            heatButton8.setText("75.2" + degree + "F");
            heatButton9.setText("77.0" + degree + "F");
            heatButton10.setText("78.8" + degree + "F");
            heatButton11.setText("80.6" + degree + "F");
            heatButton12.setText("82.4" + degree + "F");
            heatButton13.setText("84.2" + degree + "F");
            heatButton14.setText("86.0" + degree + "F");
        } else {
            coolButton1.setText("17" + degree + "C");
            coolButton2.setText("18" + degree + "C");
            coolButton3.setText("19" + degree + "C");
            coolButton4.setText("20" + degree + "C");
            coolButton5.setText("21" + degree + "C");
            coolButton6.setText("22" + degree + "C");
            coolButton7.setText("23" + degree + "C");
            coolButton8.setText("24" + degree + "C");
            coolButton9.setText("25" + degree + "C");
            coolButton10.setText("26" + degree + "C");
            coolButton11.setText("27" + degree + "C");
            coolButton12.setText("28" + degree + "C");
            coolButton13.setText("29" + degree + "C");
            coolButton14.setText("30" + degree + "C");
            heatButton1.setText("17" + degree + "C");
            heatButton2.setText("18" + degree + "C");
            heatButton3.setText("19" + degree + "C");
            heatButton4.setText("20" + degree + "C");
            heatButton5.setText("21" + degree + "C");
            heatButton6.setText("22" + degree + "C");
            heatButton7.setText("23" + degree + "C");
            heatButton8.setText("24" + degree + "C");
            heatButton9.setText("25" + degree + "C");
            heatButton10.setText("26" + degree + "C");
            heatButton11.setText("27" + degree + "C");
            heatButton12.setText("28" + degree + "C");
            heatButton13.setText("29" + degree + "C");
            heatButton14.setText("30" + degree + "C");
        }
    }

    /**
     * Typed fan handlers for gateway version 2 or above. Speeds run 1..11 as in the legacy binding
     * and are sent with the current sensor.
     */
    public void bindFanSpeeds(final ArrayList<Button> buttons) {
        for (int i = 0; i < buttons.size(); i++) {
            final int speed = i + 1;
            final Button button = buttons.get(i);

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceCommands.sendFanCommand(getActivity(), getCurrentSensor(), speed);

                    flashButton(button);
                }
            });
        }
    }

    /**
     * The order matters: the animation durations are set first, then collectButtons fills the
     * lists that applyLayout and the handler loops read. Handlers, the logger and the remaining
     * listeners follow.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fadeInAnim.setDuration(500);
        fadeOutAnim.setDuration(500);

        collectButtons();
        applyLayout();

        setupFanAndLearn();
        setupLogger();
        setupListeners5();
    }

    /**
     * Inflates the thermostat layout and assigns every view field. Nothing is scaled or wired
     * here; onActivityCreated does that once these fields are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sensor_fragment_thermostat_zxt600, container, false);

        sectionLayout1 = (LinearLayout) view.findViewById(R.id.layout1);
        sectionLayout2 = (LinearLayout) view.findViewById(R.id.layout2);
        sectionLayout3 = (LinearLayout) view.findViewById(R.id.layout3);
        sectionLayout4 = (LinearLayout) view.findViewById(R.id.layout4);
        sectionLayout5 = (LinearLayout) view.findViewById(R.id.layout5);
        subLayout0 = (LinearLayout) view.findViewById(R.id.layout1_0);
        subLayout1 = (LinearLayout) view.findViewById(R.id.layout1_1);
        subLayout2 = (LinearLayout) view.findViewById(R.id.layout1_2);
        subLayout3 = (LinearLayout) view.findViewById(R.id.layout1_3);
        subLayout4 = (LinearLayout) view.findViewById(R.id.layout1_4);
        subLayout5 = (LinearLayout) view.findViewById(R.id.layout1_5);
        subLayout6 = (LinearLayout) view.findViewById(R.id.layout1_6);
        subLayout7 = (LinearLayout) view.findViewById(R.id.layout1_7);
        subLayout8 = (LinearLayout) view.findViewById(R.id.layout1_8);
        subLayout9 = (LinearLayout) view.findViewById(R.id.layout1_9);


        loggerListView = (LoggerListView) view.findViewById(R.id.listView);

        roomText = (TextView) view.findViewById(R.id.text_room);
        eventText = (TextView) view.findViewById(R.id.text_event);
        infoText = (TextView) view.findViewById(R.id.text_info);
        configText = (TextView) view.findViewById(R.id.text_config);

        detailLayout = (LinearLayout) view.findViewById(R.id.detail_layout);
        eventLayout = (LinearLayout) view.findViewById(R.id.layout_event);
        infoLayout = (LinearLayout) view.findViewById(R.id.layout_info);
        configLayout = (LinearLayout) view.findViewById(R.id.layout_config);
        eventDetailLayout = (LinearLayout) view.findViewById(R.id.event_detail);
        infoDetailLayout = (LinearLayout) view.findViewById(R.id.info_detail);
        configDetailLayout = (LinearLayout) view.findViewById(R.id.config_detail);

        eventToggle = (ImageView) view.findViewById(R.id.btn_event);
        infoToggle = (ImageView) view.findViewById(R.id.btn_info);
        configToggle = (ImageView) view.findViewById(R.id.btn_config);




        // This scroll view id comes from the libm2m library's R class rather than the app's.
        scrollView = (ScrollView) view.findViewById(com.zenvivio.libm2m.R.id.scrollView);

        coolText = (TextView) view.findViewById(R.id.cool_text);
        heatText = (TextView) view.findViewById(R.id.heat_text);
        unitCheckBox = (CheckBox) view.findViewById(R.id.unit_chb);

        // The button ids name their temperatures. Their order here matches the cool and heat
        // numbering used by collectButtons and setUnitLabels.
        coolButton1 = (Button) view.findViewById(R.id.c17);
        coolButton2 = (Button) view.findViewById(R.id.c18);
        coolButton3 = (Button) view.findViewById(R.id.c19);
        coolButton4 = (Button) view.findViewById(R.id.c20);
        coolButton5 = (Button) view.findViewById(R.id.c21);
        coolButton6 = (Button) view.findViewById(R.id.c22);
        coolButton7 = (Button) view.findViewById(R.id.c23);
        coolButton8 = (Button) view.findViewById(R.id.c24);
        coolButton9 = (Button) view.findViewById(R.id.c25);
        coolButton10 = (Button) view.findViewById(R.id.c26);
        coolButton11 = (Button) view.findViewById(R.id.c27);
        coolButton12 = (Button) view.findViewById(R.id.c28);
        coolButton13 = (Button) view.findViewById(R.id.c29);
        coolButton14 = (Button) view.findViewById(R.id.c30);
        heatButton1 = (Button) view.findViewById(R.id.h17);
        heatButton2 = (Button) view.findViewById(R.id.h18);
        heatButton3 = (Button) view.findViewById(R.id.h19);
        heatButton4 = (Button) view.findViewById(R.id.h20);
        heatButton5 = (Button) view.findViewById(R.id.h21);
        heatButton6 = (Button) view.findViewById(R.id.h22);
        heatButton7 = (Button) view.findViewById(R.id.h23);
        heatButton8 = (Button) view.findViewById(R.id.h24);
        heatButton9 = (Button) view.findViewById(R.id.h25);
        heatButton10 = (Button) view.findViewById(R.id.h26);
        heatButton11 = (Button) view.findViewById(R.id.h27);
        heatButton12 = (Button) view.findViewById(R.id.h28);
        heatButton13 = (Button) view.findViewById(R.id.h29);
        heatButton14 = (Button) view.findViewById(R.id.h30);

        onButton = (Button) view.findViewById(R.id.on);
        offButton = (Button) view.findViewById(R.id.off);
        autoButton = (Button) view.findViewById(R.id.auto);
        dryButton = (Button) view.findViewById(R.id.dry);
        learnButton = (Button) view.findViewById(R.id.learn);

        fanModeButton = (Button) view.findViewById(R.id.fan_mode);

        return view;
    }

    /**
     * Pairs with the registration in onResume, so status broadcasts are handled only while the
     * fragment is resumed.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter(FRAGMENT_NAME));
    }

    /**
     * Listens for local broadcasts whose action is FRAGMENT_NAME. A cmd extra of 96 copies the
     * sensor view's current status into statusText; any other cmd is ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getExtras().getInt("cmd");

            switch (state) {
                case 96:
                    statusText.setText(getCurrentSensor().getSensorView().getStatus());
                    break;
            }
        }
    };
}
