/*
 * Shows and controls one sensor channel on a detail screen with a power switch and a pair of level
 * indicators (blue and green), plus collapsible event, info and config panels. Incoming local
 * broadcasts for the matching device and channel update the power state, the levels and a wattage
 * readout. User taps on plus, minus or the quick-set buttons change the levels in memory, redraw
 * the images right away and, after a one-second quiet period, send the green level to the device.
 * Three CountDownTimers and a Handler share the level fields and the two level images: a send
 * debounce, a 30-second reset of the levels while power is off, and a short blink after each send.
 * onResume and onPause pair the receiver registration and the timer cleanup.
 */
package app.sensor.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.LoggerListView;

public class Pan24Fragment extends SensorDetailFragment {

    /**
     * Intent action that statusReceiver is registered for in onResume; anything broadcasting
     * sensor updates to this screen must use the same action string.
     */
    public static String PAN24_ACTION = "Pan24Fragment";

    private LinearLayout leftPanelLayout, rightPanelLayout, eventPanelLayout, infoPanelLayout, configPanelLayout, pan24Layout, plusMinusLayout,
            minusLayout, plusLayout, quickSetLayout, quick30Layout, eventLayout, infoLayout, configLayout;

    private LinearLayout detailLayout, eventDetailLayout, infoDetailLayout, configDetailLayout, quick60Layout, quick90Layout, quick110Layout, switchLayout;

    private TextView roomText, eventText, infoText, configText;
    private TextView quick30Text, quick60Text, quick90Text, quick110Text;
    private EditText titleEdit;
    private ImageView eventButton, infoButton, configButton;

    private TextView nameText;
    private TextView statusText7;

    private ImageView iconImage, minusImage, plusImage, switchImage,
            blueImage, greenImage;

    private LoggerListView loggerList;

    /**
     * Current indicator levels; updateLevelImages maps each nonzero value to a drawable named by
     * that number, and zero clears the image.
     */
    private int greenLevel = 0;
    private int blueLevel = 0;

    /**
     * Blink phase flag: when false the next blink tick makes both level images visible, when true
     * it hides them; cancelBlink and onFinish both reset it to true.
     */
    private Boolean blueBlinkOn = true;

    private CountDownTimer blinkTimer;
    /**
     * Runs the delayed blink start; cancelBlink clears all its pending callbacks so a stale start
     * cannot fire after a new send or after onPause.
     */
    private final Handler blinkHandler = new Handler();
    private CountDownTimer timeoutTimer;
    private CountDownTimer refreshTimer;

    private ScrollView scrollView;

    /**
     * Last known power state, set from broadcasts or the initial channel value and flipped locally
     * by the switch button before any confirmation arrives.
     */
    private Boolean switchOn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only looks up views here; sizing, listeners and state are applied in onActivityCreated
        // once the activity exists, because those steps need getActivity().
        View rootView = inflater.inflate(R.layout.sensor_fragment_pan24,
                container, false);

        leftPanelLayout = (LinearLayout)rootView.findViewById(R.id.layout1);
        rightPanelLayout = (LinearLayout)rootView.findViewById(R.id.layout2);
        eventPanelLayout = (LinearLayout)rootView.findViewById(R.id.layout3);
        infoPanelLayout = (LinearLayout)rootView.findViewById(R.id.layout4);
        configPanelLayout = (LinearLayout)rootView.findViewById(R.id.layout5);

        pan24Layout = (LinearLayout)rootView.findViewById(R.id.pan24_layout);
        plusMinusLayout = (LinearLayout)rootView.findViewById(R.id.pan24_plusminus_layout);
        minusLayout = (LinearLayout)rootView.findViewById(R.id.layout_minus);
        plusLayout = (LinearLayout)rootView.findViewById(R.id.layout_plus);
        quickSetLayout = (LinearLayout)rootView.findViewById(R.id.layout_quickset);
        quick30Layout = (LinearLayout)rootView.findViewById(R.id.btn_quick_30);
        quick60Layout = (LinearLayout)rootView.findViewById(R.id.btn_quick_60);
        quick90Layout = (LinearLayout)rootView.findViewById(R.id.btn_quick_90);
        quick110Layout = (LinearLayout)rootView.findViewById(R.id.btn_quick_110);
        switchLayout = (LinearLayout)rootView.findViewById(R.id.btn_switch);

        loggerList = (LoggerListView)rootView.findViewById(R.id.listView);

        roomText = (TextView)rootView.findViewById(R.id.text_room);
        eventText = (TextView)rootView.findViewById(R.id.text_event);
        infoText = (TextView)rootView.findViewById(R.id.text_info);
        nameText = (TextView)rootView.findViewById(R.id.text_name);
        statusText7 = (TextView)rootView.findViewById(R.id.text_status);
        configText = (TextView)rootView.findViewById(R.id.text_config);
        quick30Text = (TextView)rootView.findViewById(R.id.text_quick_30);
        quick60Text = (TextView)rootView.findViewById(R.id.text_quick_60);
        quick90Text = (TextView)rootView.findViewById(R.id.text_quick_90);
        quick110Text = (TextView)rootView.findViewById(R.id.text_quick_110);

        titleEdit = (EditText)rootView.findViewById(R.id.sensor_title);

        detailLayout = (LinearLayout)rootView.findViewById(R.id.detail_layout);
        eventLayout = (LinearLayout)rootView.findViewById(R.id.layout_event);
        infoLayout  = (LinearLayout)rootView.findViewById(R.id.layout_info);
        configLayout = (LinearLayout)rootView.findViewById(R.id.layout_config);

        eventDetailLayout = (LinearLayout)rootView.findViewById(R.id.event_detail);
        infoDetailLayout = (LinearLayout)rootView.findViewById(R.id.info_detail);
        configDetailLayout = (LinearLayout)rootView.findViewById(R.id.config_detail);

        eventButton  = (ImageView)rootView.findViewById(R.id.btn_event);
        infoButton = (ImageView)rootView.findViewById(R.id.btn_info);
        configButton = (ImageView)rootView.findViewById(R.id.btn_config);

        iconImage = (ImageView)rootView.findViewById(com.zenvivio.libm2m.R.id.icon);
        minusImage = (ImageView)rootView.findViewById(R.id.img_minus);
        plusImage = (ImageView)rootView.findViewById(R.id.img_plus);
        switchImage = (ImageView)rootView.findViewById(R.id.pan24_switch);

        blueImage = (ImageView)rootView.findViewById(R.id.pan24_blue);
        greenImage  = (ImageView)rootView.findViewById(R.id.pan24_green);

        scrollView = (ScrollView)rootView.findViewById(com.zenvivio.libm2m.R.id.scrollView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Order matters: views are scaled first, the logger is attached, listeners are wired, and
        // only then is the stored channel state drawn, which may start or cancel the off-state
        // timeout.
        applyLayoutSizes();
        bindLogger();

        setListeners();

        refreshState();
    }

    private void startBlink()
    {
        // Cancelling first keeps two blink sequences from toggling the same images at once when
        // sends happen in quick succession.
        cancelBlink();

        blueImage.setVisibility(View.INVISIBLE);
        greenImage.setVisibility(View.INVISIBLE);
        blueBlinkOn = false;

        //To start after 0.25 sec
        blinkHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Over one second with a 250 ms interval the images flip between hidden and
                // visible on each tick; onFinish then leaves both visible no matter which phase
                // the last tick ended on.
                blinkTimer = new CountDownTimer(1000, 250) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                        blueImage.setVisibility(blueBlinkOn ? View.INVISIBLE
                                : View.VISIBLE);
                        greenImage.setVisibility(blueBlinkOn ? View.INVISIBLE
                                : View.VISIBLE);

                        blueBlinkOn = !blueBlinkOn;
                    }

                    @Override
                    public void onFinish() {
                        blueImage.setVisibility(View.VISIBLE);
                        greenImage.setVisibility(View.VISIBLE);

                        blueBlinkOn = true;
                    }
                };

                blinkTimer.start();

            }
        }, 250);
    }

    private void refreshState()
    {
        // applyStateCode runs before applyPowerState on purpose: with switchOn still false it
        // starts the timeout, and applyPowerState then cancels it when the value is positive or
        // zeroes the levels when it is not.
        applyStateCode(getCurrentSensor().getChannel().sensorstate);
        applyPowerState(getCurrentSensor().getChannel().basicvalue);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(PAN24_ACTION);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver,
                intentFilter);
    }

    @Override
    public void onPause()
    {
        // Unregistering here matches the register in onResume, so no broadcast reaches the
        // fragment while it is paused; the pending send, the timeout and the blink are also
        // dropped, so a level change made less than a second before pausing is never sent.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);

        cancelSend();
        cancelTimeout();
        cancelBlink();

        super.onPause();
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras default to 0, so a broadcast without a uid or chid only matches a
            // sensor whose id is 0.
            int uid = intent.getIntExtra("uid", 0);
            int chid = intent.getIntExtra("chid", 0);
            int code = intent.getIntExtra("eventcode", 0);

            // Broadcasts for other devices or channels, and event codes not listed below, are
            // ignored.
            if (uid == getCurrentSensor().getDevice().uid
                    && chid == getCurrentSensor().getChannel().chid) {
                switch (code) {

                    // Both codes carry a basicvalue extra that replaces the power state; any
                    // positive value means on.
                    case 5002:
                    case 5102:
                        int basicValue = intent.getIntExtra("basicvalue", 0);
                        applyPowerState(basicValue);
                        break;

                    case 4804:
                        // The watt extra is in tenths: a value of 123 is shown as 12.3 followed by
                        // the unit text for the channel's function type and unit.
                        int watt = intent.getIntExtra("watt", 0);
                        statusText.setText(String.format("%s%s", (float)watt/10.0f, Sensor.getUnit(getCurrentSensor().getChannel().functype,
                                getCurrentSensor().getChannel().sensorunit)));
                        break;
                    case 5009:
                        int stateCode = intent.getIntExtra("sensorvalue", 0);
                        applyStateCode(stateCode);
                        break;
                }
            }
        }
    };

    private void applyPowerState(int value)
    {
        // Any positive value counts as on, so 1 and 255 both turn the switch image on.
        switchOn = value > 0;

        if (switchOn)
        {
            sensorIcon.setImageResource(R.drawable.ic_pan24_on);
            switchImage.setVisibility(View.VISIBLE);
            // While power is on the levels are kept, so a pending reset from a state code received
            // while off is cancelled.
            cancelTimeout();
        }
        else
        {
            sensorIcon.setImageResource(R.drawable.ic_pan24_off);
            switchImage.setVisibility(View.GONE);

            // Turning off clears both levels at once rather than waiting for the 30-second
            // timeout.
            greenLevel = 0;
            blueLevel = 0;
            updateLevelImages();
        }
    }
    private void applyStateCode(int stateCode)
    {
        // Expects a code in 0 to 255: it is left-padded to eight binary digits and split into two
        // four-bit fields. Example: 90 becomes 1011010, padded to 01011010, giving blue 0101 = 5
        // and green 1010 = 10.
        String binaryString = Integer.toBinaryString(stateCode);
        StringBuilder code = new StringBuilder(binaryString);
        while (code.length() < 8) {
            code.insert(0, "0");
        }

        // high nibble is the blue level, low nibble the green level
        binaryString = code.substring(0, 4);
        String greenString = code.substring(4, 8);

        int greenLevel = Integer.parseInt(greenString, 2);
        int blueLevel = Integer.parseInt(binaryString, 2);

        // The locals shadow the fields, so the explicit this is what stores the decoded levels.
        this.greenLevel = greenLevel;
        this.blueLevel = blueLevel;

        updateLevelImages();

        // A state code received while power is off schedules the levels to be cleared 30 seconds
        // later; each new code restarts that countdown.
        if (!switchOn)
            startTimeout();
        else
            cancelTimeout();
    }

    private void applyLayoutSizes()
    {
        // Sizes are multiples of ViewUtil.unitSize with int truncation; with a unit of 100 px,
        // pan24Layout becomes 556 px, the info detail 450 px, the config detail 400 px and the
        // event detail 300 px.
        ViewUtil.scaleView(getActivity(), detailLayout);
        ViewUtil.scaleMargin(getActivity(), leftPanelLayout);
        ViewUtil.scaleMargin(getActivity(), rightPanelLayout);
        ViewUtil.scaleMargin(getActivity(), eventPanelLayout);
        ViewUtil.scaleMargin(getActivity(), infoPanelLayout);
        ViewUtil.scaleMargin(getActivity(), configPanelLayout);
        ViewUtil.scaleMargin(getActivity(), pan24Layout);
        ViewUtil.scaleMargin(getActivity(), plusMinusLayout);
        ViewUtil.scaleMargin(getActivity(), quickSetLayout);
        ViewUtil.scaleMargin(getActivity(), minusLayout);
        ViewUtil.scaleMargin(getActivity(), plusLayout);
        ViewUtil.scaleMargin(getActivity(), quick30Layout);
        ViewUtil.scaleMargin(getActivity(), quick60Layout);
        ViewUtil.scaleMargin(getActivity(), quick90Layout);
        ViewUtil.scaleMargin(getActivity(), quick110Layout);

        ViewUtil.setSize(leftPanelLayout, ViewUtil.unitSize);
        ViewUtil.setSize(rightPanelLayout, ViewUtil.unitSize);
        ViewUtil.setSize(pan24Layout, (int) (ViewUtil.unitSize * 5.56));
        ViewUtil.setSize(plusMinusLayout, ViewUtil.unitSize);
        ViewUtil.setSize(quickSetLayout, ViewUtil.unitSize);
        ViewUtil.setSize(eventLayout, ViewUtil.unitSize);
        ViewUtil.setSize(eventDetailLayout, 3 * ViewUtil.unitSize);
        ViewUtil.setSize(infoLayout, ViewUtil.unitSize);
        ViewUtil.setSize(infoDetailLayout, (int) (4.5 * ViewUtil.unitSize));
        ViewUtil.setSize(configLayout, ViewUtil.unitSize);
        ViewUtil.setSize(configDetailLayout, 4 * ViewUtil.unitSize);

        ViewUtil.scaleView(getActivity(), roomText);
        ViewUtil.scaleView(getActivity(), eventText);
        ViewUtil.scaleView(getActivity(), infoText);
        ViewUtil.scaleView(getActivity(), nameText);
        ViewUtil.scaleView(getActivity(), statusText7);
        ViewUtil.scaleView(getActivity(), configText);
        ViewUtil.scaleView(getActivity(), quick30Text);
        ViewUtil.scaleView(getActivity(), quick60Text);
        ViewUtil.scaleView(getActivity(), quick90Text);
        ViewUtil.scaleView(getActivity(), quick110Text);

        ViewUtil.scaleMargin(getActivity(), eventButton);
        ViewUtil.scaleMargin(getActivity(), infoButton);
        ViewUtil.scaleMargin(getActivity(), configButton);
        ViewUtil.scaleMargin(getActivity(), titleEdit);
        ViewUtil.scaleMargin(getActivity(), minusImage);
        ViewUtil.scaleMargin(getActivity(), plusImage);
        ViewUtil.scaleImage(getActivity(), iconImage);
        ViewUtil.scaleImage(getActivity(), switchLayout);
    }

    private void sendLevelCommand()
    {
        // The blink gives visual feedback that a command went out; it starts before the send call,
        // so the images blink even if the send itself does nothing.
        startBlink();

        // Gateways reporting a version below 2 take the legacy call with string arguments; newer
        // ones take the device command with the interface's home id. Either way only greenLevel is
        // sent, and blueLevel stays a local display value.
        if (Global_Value.GatewayVersionInt < 2)
        {
            String value = "2";
            DeviceCommands.sendLegacyCommand(getActivity(), getCurrentSensor(), String.valueOf(1), value, String.valueOf(greenLevel));
        }
        else
        {
            DeviceCommands.sendDeviceCommand(getActivity(), getCurrentSensor().getDevice(), 2, 1, greenLevel, getCurrentSensor().getInterface().home_id);
        }
    }

    private void bindLogger() {

        EventLogger eventLogger = getCurrentSensor().getLogger();

        // Register loggerList as the view controller for the data source, and
        // make it display the data
        eventLogger.registerView(loggerList);

        // The logger is linked both ways: the logger notifies the list of new data, and the list
        // reads its rows from the logger.
        loggerList.setLogger(eventLogger);
    }

    private void setListeners() {

        // Each panel gets its own toggle with independent open or closed state, so opening one
        // does not close the others.
        bindToggle(infoButton, infoDetailLayout, infoPanelLayout);
        bindToggle(eventButton, eventDetailLayout, eventPanelLayout);
        bindToggle(configButton, configDetailLayout, configPanelLayout);

        switchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Sends 0 to turn off and 255 to turn on, based on the state before the tap, then
                // flips the local state and image immediately; a later 5002 or 5102 broadcast
                // overwrites it with the device's reported value.
                DeviceCommands.sendChannelValue(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), switchOn ? 0 : 255, getCurrentSensor().getDevice().home_id);

                switchOn = !switchOn;
                switchImage.setVisibility(switchOn ? View.VISIBLE : View.GONE);
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // When the global lock flag is 1 the screen cannot be left through this button,
                // and nothing is saved until the lock is cleared.
                if (Global_Value.gEnableLock == 1) {

                    DialogHelper.showLockDialog(getActivity());
                    return;
                }

                saveSensorChanges();

                dismiss();
            }
        });

        // Same behavior as previousButton: lock check, save, then dismiss.
        previousLandButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (Global_Value.gEnableLock == 1) {

                    DialogHelper.showLockDialog(getActivity());
                    return;
                }

                saveSensorChanges();

                dismiss();
            }
        });

        plusLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both levels move together and stop once either reaches 11; each tap restarts the
                // one-second send delay, so a burst of taps sends one command with the final
                // level.
                if (blueLevel < 11 && greenLevel < 11) {
                    blueLevel++;
                    greenLevel++;

                    scheduleSend();
                    updateLevelImages();
                }
            }
        });
        minusLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stops when green would drop below 1, so the minus button never turns green off;
                // blue is clamped at 0 because it can be lower than green after setQuickLevel.
                if (greenLevel > 1) {
                    blueLevel--;
                    greenLevel--;
                    if (blueLevel < 0)
                        blueLevel = 0;

                    scheduleSend();
                    updateLevelImages();
                }
            }
        });

        quick30Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The quick buttons set green to 3, 6, 9 or 11 and move blue by the same amount,
                // as setQuickLevel shows.
                setQuickLevel(3);
            }
        });
        quick60Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setQuickLevel(6);
            }
        });
        quick90Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setQuickLevel(9);
            }
        });
        quick110Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setQuickLevel(11);
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touching the scroll view lets the list's parent intercept touches again, undoing
                // the request made when the list itself is touched.
                View lv = v.findViewById(R.id.listView);
                ViewParent p = lv.getParent();
                p.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        loggerList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touching the list asks its parent not to intercept, so the list scrolls by
                // itself instead of the surrounding ScrollView; returning false keeps normal touch
                // handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

    }

    /**
     * Moves blue by the same step that green moves, clamping blue at 0 on the way down. Example:
     * green 8, blue 6, target 3 gives a step of 5 and blue 1; target 11 from the same start raises
     * blue by 3 to 9.
     */
    private void setQuickLevel(int value) {

        if (greenLevel > value) {
            int diff = greenLevel - value;
            if (blueLevel - diff <= 0) {
                blueLevel = 0;
            } else
                blueLevel -= diff;

        } else {
            blueLevel += value - greenLevel;
        }

        greenLevel = value;

        scheduleSend();
        updateLevelImages();
    }

    private void bindToggle(final ImageView icon, final LinearLayout detailLayout, final LinearLayout panel) {

        // A one-element array lets the click listener change the open flag, since a captured local
        // must be effectively final; each call creates its own flag.
        final int[] isShowing = {0};

        final Animation animShow = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation animHide = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

        icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Closing the keyboard before the config panel animates keeps it from covering the
                // panel or staying open over the title field.
                if (icon == configButton)
                    ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());

                if (isShowing[0] == 1) {
                    isShowing[0] = 0;

                    // On hide the panel background is cleared right away, but the detail stays
                    // laid out until the hide animation ends and sets it to GONE.
                    detailLayout.startAnimation(animHide);
                    panel.setBackgroundResource(R.drawable.bg_none);

                    animHide
                            .setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationEnd(
                                        Animation animation1) {

                                    detailLayout
                                            .setVisibility(View.GONE);

                                }

                                @Override
                                public void onAnimationRepeat(
                                        Animation arg0) {

                                }

                                @Override
                                public void onAnimationStart(Animation arg0) {

                                }
                            });
                } else {
                    isShowing[0] = 1;
                    // INVISIBLE reserves the detail's space while the show animation plays; it
                    // becomes VISIBLE and the panel gets its highlighted background only when the
                    // animation ends.
                    detailLayout.setVisibility(View.INVISIBLE);

                    detailLayout.startAnimation(animShow);
                    animShow.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation animation1) {

                            detailLayout
                                    .setVisibility(View.VISIBLE);
                            panel.setBackgroundResource(R.drawable.bg_item_w);

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }
                    });
                }

                // The arrow icon follows the flag: g_listr when closed, g_listd when open.
                icon.setImageResource(isShowing[0] == 0 ? R.drawable.g_listr
                        : R.drawable.g_listd);

            }
        });
    }

    private void updateLevelImages() {

        String imageName;

        if (blueLevel == 0) {
            // Resource id 0 clears the image, so a zero level shows no indicator at all.
            blueImage.setImageResource(0);
        } else {
            // Drawable names are built from the level, so blue 5 looks up pan24_b_5; every level
            // that plus, minus or the quick buttons can produce needs a matching drawable in the
            // pan24 lookup.
            imageName = "pan24_b_" + blueLevel;

            int id = ViewUtil.getResourceId(getActivity(), imageName, "pan24");
            blueImage.setImageResource(id);
        }

        if (greenLevel == 0) {
            greenImage.setImageResource(0);
        } else {

            imageName = "pan24_g_" + greenLevel;

            int id = ViewUtil.getResourceId(getActivity(), imageName, "pan24");
            greenImage.setImageResource(id);
        }
    }

    private void startTimeout()
    {
        cancelTimeout();

        // Only onFinish acts; the one-second ticks do nothing. After 30 seconds both levels are
        // cleared on screen, but nothing is sent to the device.
        timeoutTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                blueLevel = 0;
                greenLevel = 0;

                updateLevelImages();
            }
        };

        timeoutTimer.start();
    }

    private void scheduleSend() {
        // Cancelling the previous timer is what makes this a debounce: only the last change within
        // a second leads to sendLevelCommand.
        cancelSend();

        // A one-second countdown is used only for its onFinish; the interval equals the duration,
        // so onTick has no work to do.
        refreshTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                sendLevelCommand();
            }
        };

        refreshTimer.start();
    }

    private void cancelSend()
    {
        if (refreshTimer != null)
            refreshTimer.cancel();

    }

    private void cancelTimeout() {

        if (timeoutTimer != null)
            timeoutTimer.cancel();
    }

    private void cancelBlink() {

        // Removing the delayed Runnable matters as much as cancelling the timer, since a send
        // within the first 250 ms would otherwise still start the old blink later.
        blinkHandler.removeCallbacksAndMessages(null);

        if (blinkTimer != null)
            blinkTimer.cancel();

        // Both images are forced visible, so a cancelled blink never leaves the indicators hidden.
        blueImage.setVisibility(View.VISIBLE);
        greenImage.setVisibility(View.VISIBLE);
        blueBlinkOn = true;
    }
}
