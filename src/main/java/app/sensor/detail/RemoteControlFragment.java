/*
 * Runs a remote-control screen for one sensor host. Each key view either sends its RemoteKey code
 * to the device or, while learnMode is set, sends a learn request, blinks the view, records it as
 * the selection and starts a 20-second timer that polls device status. Replies arrive as local
 * broadcasts with action REMOTE_ACTION. On cmd 37, learnReceiver cancels the timer, stops the
 * animations and shows the selected key in its learn style for three seconds; on cmd 51 it
 * highlights the reported IR port. onCreateView binds the views first, then onActivityCreated
 * sizes them, fills the view lists and wires the listeners; the receiver is registered only
 * between onResume and onPause.
 */
package app.sensor.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.RemoteKey;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.LoggerListView;

import java.util.ArrayList;

public class RemoteControlFragment extends BaseFragment {

    /**
     * The action string the receiver filters on in onResume; senders must use the same value for
     * learnReceiver to get their broadcasts.
     */
    public static String REMOTE_ACTION = "RemoteControlFragment";

    /**
     * Image key views. Each is bound to one RemoteKey code in setupKeyClicks and listed in
     * irImageViews, so it can blink and be restyled by clearLearnState.
     */
    private ImageView powerButton;
    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView plusButton;
    private ImageView minusButton;
    private ImageView okButton;
    private ImageView rewindButton;
    private ImageView playButton;
    private ImageView stopButton;
    private ImageView pauseButton;
    private ImageView fastForwardButton;

    private ImageView eventButton;
    private ImageView infoButton;
    private ImageView configButton;

    /**
     * Bound to RemoteKey.HDMI1 to HDMI4 in setupKeyClicks and handled by clearLearnState like the
     * digit buttons.
     */
    private Button hdmi1Button;
    private Button hdmi2Button;
    private Button hdmi3Button;
    private Button hdmi4Button;

    /**
     * A port button's position in portButtons plus one is the port value it sends, and that value
     * is also what the receiver reports back.
     */
    private Button port1Button;
    private Button port2Button;
    private Button port3Button;
    private Button port4Button;
    private Button port5Button;
    private Button port6Button;

    /**
     * Bound through bindKeyButton together with the HDMI buttons; all sixteen of these Button keys
     * can become selectedButton.
     */
    private Button oneButton;
    private Button twoButton;
    private Button threeButton;
    private Button fourButton;
    private Button fiveButton;
    private Button sixButton;
    private Button sevenButton;
    private Button eightButton;
    private Button nineButton;
    private Button zeroButton;
    private Button muteButton;
    private Button tvVcrButton;

    /**
     * The last key sent as a learn request, set in bindKeyButton, then restyled and reset to null
     * by clearLearnState. A press sets only one of this and selectedButton, but an earlier
     * selection of the other kind can remain until clearLearnState runs.
     */
    private ImageView selectedImage;
    private Button selectedButton;

    /**
     * Puts the drawable back on the button three seconds after the call. The 100 ms ticks do
     * nothing, so the timer only serves as a delay.
     */
    public static void restoreBackgroundLater(final Button button, final Drawable drawable) {
        new CountDownTimer(3000, 100){
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                button.setBackground(drawable);
            }
        }.start();
    }

    /**
     * Uses the same three-second delay as restoreBackgroundLater, but resets an image resource.
     * clearLearnState uses it to bring a key image back from its learn variant to the normal one.
     */
    public static void restoreImageLater(final ImageView imageView, final int resourceId) {
        new CountDownTimer(3000, 100){
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                imageView.setImageResource(resourceId);
            }
        }.start();
    }

    /**
     * Row containers looked up by layout id and sized in applyLayoutSizes. bindToggle also
     * highlights the channel, nav and media rows.
     */
    private LinearLayout powerRowLayout;
    private LinearLayout volumeRowLayout;
    private LinearLayout channelRowLayout;
    private LinearLayout navRowLayout;
    private LinearLayout mediaRowLayout;
    private LinearLayout hdmiRowLayout;
    private RelativeLayout keypadLayout;
    private LinearLayout extraRowLayout1;
    private LinearLayout irPortLayout;
    private LinearLayout extraRowLayout2;
    private LinearLayout extraRowLayout3;
    private LinearLayout extraRowLayout4;
    private LinearLayout extraRowLayout5;
    private LoggerListView logListView;
    private ScrollView scrollView;

    private Button hotkeyButton;

    private TextView roomText;
    private TextView eventText;
    private TextView infoText;
    private TextView configText;
    private TextView irText;

    private LinearLayout detailLayout;
    private LinearLayout eventLayout;
    private LinearLayout infoLayout;
    private LinearLayout configLayout;

    private LinearLayout eventDetailLayout;
    private LinearLayout infoDetailLayout;
    private LinearLayout configDetailLayout;

    /**
     * Package-visible so KeyPickDialogListener can turn its text white when a hotkey is learned.
     */
    Button learnButton;
    /**
     * A boxed Boolean, also read by KeyPickDialogListener. The learn button sets it, and
     * bindKeyButton clears it after any single key press, so learn mode covers one key.
     */
    Boolean learnMode = false;

    /**
     * Shared by every blink call. Their durations are set to 500 ms in onActivityCreated, and
     * blink chains them into an endless fade loop.
     */
    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.1f);

    /**
     * Replaced by each startLearnTimer call; the receiver and the learn button cancel whichever
     * timer it holds at that moment.
     */
    private CountDownTimer learnTimer;

    /**
     * Filled by populateLists, and until then the loops over these lists do nothing. Each
     * populateLists call clears them and fills them again.
     */
    private ArrayList<ImageView> irImageViews = new ArrayList<ImageView>();
    private ArrayList<Button> pressableButtons = new ArrayList<Button>();
    private ArrayList<Button> portButtons = new ArrayList<Button>();

    /**
     * Handles replies delivered through LocalBroadcastManager while the fragment is resumed.
     * Delivery is on the main thread, so it may touch the views directly, and any "cmd" value
     * other than the two cases is ignored.
     */
    private BroadcastReceiver learnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Button portButton;

            Bundle bundle = intent.getExtras();
            // Senders attach the command as an int extra named "cmd". A missing extra reads as 0,
            // which matches no case.
            int cmd = bundle.getInt("cmd");
            switch (cmd) {
                // Ends the learn session on the app side: it stops the polling timer and the
                // blinking, then restyles the selected key.
                case 37:
                    // learnTimer stays null until a learn-mode key press or hotkey pick has
                    // called startLearnTimer.
                    if (learnTimer != null) {
                        learnTimer.cancel();
                    }
                    clearAnimations();
                    clearLearnState();
                    break;
                case 51:
                    // the device reports the selected IR port as "1".."6"
                    String port = bundle.getString("val");
                    // All six ports are reset before the lookup, so a value that is not recognised
                    // leaves none highlighted.
                    resetPortBackgrounds();
                    int portNumber;
                    // Two steps: the string picks an index from 0 to 5, then the index picks the
                    // button. For example, "4" gives index 3 and then port4Button, while any other
                    // string gives -1.
                    switch (port) {
                        case "1":
                            portNumber = 0;
                            break;
                        case "2":
                            portNumber = 1;
                            break;
                        case "3":
                            portNumber = 2;
                            break;
                        case "4":
                            portNumber = 3;
                            break;
                        case "5":
                            portNumber = 4;
                            break;
                        case "6":
                            portNumber = 5;
                            break;
                        default:
                            portNumber = -1;
                            break;
                    }
                    switch (portNumber) {
                        case 0:
                            portButton = port1Button;
                            break;
                        case 1:
                            portButton = port2Button;
                            break;
                        case 2:
                            portButton = port3Button;
                            break;
                        case 3:
                            portButton = port4Button;
                            break;
                        case 4:
                            portButton = port5Button;
                            break;
                        case 5:
                            portButton = port6Button;
                            break;
                        default:
                            // For a port value that is not recognised, onReceive returns here with
                            // every port left in the normal background.
                            return;
                    }
                    // The reported port gets the learn background, the same look a tap gives it in
                    // setupPortButtons.
                    portButton.setBackgroundResource(R.drawable.remote_control_button_bg_learn);
                    break;
            }
        }
    };

    /**
     * Shows the selected key image or button in its learn-style look and schedules a three-second
     * restore of the normal look, then resets the selection to null. Each if compares by identity
     * and nulls the field once it matches, so at most one image branch and one button branch run.
     * It reads resources through getActivity, so the fragment must be attached.
     */
    private void clearLearnState() {
        // bg1 is shown now, and bg2 is handed to the delayed restore, so the button ends up with
        // the normal background.
        Drawable bg1 = getActivity().getResources().getDrawable(R.drawable.remote_control_button_bg_learn);
        Drawable bg2 = getActivity().getResources().getDrawable(R.drawable.remote_control_button_bg);

        // Each of the eleven image views bound in setupKeyClicks has a branch here.
        if (selectedImage != null) {
            if (selectedImage == powerButton) {
                selectedImage.setImageResource(R.drawable.remote_control_power_learn);
                restoreImageLater(powerButton, R.drawable.remote_control_power);
                selectedImage = null;
            }
            if (selectedImage == plusButton) {
                selectedImage.setImageResource(R.drawable.remote_control_plus_learn);
                restoreImageLater(plusButton, R.drawable.remote_control_plus);
                selectedImage = null;
            }
            if (selectedImage == okButton) {
                selectedImage.setImageResource(R.drawable.remote_control_ok_learn);
                restoreImageLater(okButton, R.drawable.remote_control_ok);
                selectedImage = null;
            }
            if (selectedImage == minusButton) {
                selectedImage.setImageResource(R.drawable.remote_control_minus_learn);
                restoreImageLater(minusButton, R.drawable.remote_control_minus);
                selectedImage = null;
            }
            if (selectedImage == leftButton) {
                selectedImage.setImageResource(R.drawable.remote_control_left_learn);
                restoreImageLater(leftButton, R.drawable.remote_control_left);
                selectedImage = null;
            }
            if (selectedImage == rightButton) {
                selectedImage.setImageResource(R.drawable.remote_control_right_learn);
                restoreImageLater(rightButton, R.drawable.remote_control_right);
                selectedImage = null;
            }
            if (selectedImage == rewindButton) {
                selectedImage.setImageResource(R.drawable.remote_control_rewind_learn);
                restoreImageLater(rewindButton, R.drawable.remote_control_rewind);
                selectedImage = null;
            }
            if (selectedImage == playButton) {
                selectedImage.setImageResource(R.drawable.remote_control_play_learn);
                restoreImageLater(playButton, R.drawable.remote_control_play);
                selectedImage = null;
            }
            if (selectedImage == stopButton) {
                selectedImage.setImageResource(R.drawable.remote_control_stop_learn);
                restoreImageLater(stopButton, R.drawable.remote_control_stop);
                selectedImage = null;
            }
            if (selectedImage == pauseButton) {
                selectedImage.setImageResource(R.drawable.remote_control_pause_learn);
                restoreImageLater(pauseButton, R.drawable.remote_control_pause);
                selectedImage = null;
            }
            if (selectedImage == fastForwardButton) {
                selectedImage.setImageResource(R.drawable.remote_control_fast_forward_learn);
                restoreImageLater(fastForwardButton, R.drawable.remote_control_fast_forward);
                selectedImage = null;
            }
        }

        // The branches cover the sixteen buttons bound through bindKeyButton; learnButton and
        // hotkeyButton are never stored in selectedButton.
        if (selectedButton != null) {
            if (selectedButton == hdmi1Button) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(hdmi1Button, bg2);
                selectedButton = null;
            }
            if (selectedButton == hdmi2Button) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(hdmi2Button, bg2);
                selectedButton = null;
            }
            if (selectedButton == hdmi3Button) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(hdmi3Button, bg2);
                selectedButton = null;
            }
            if (selectedButton == hdmi4Button) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(hdmi4Button, bg2);
                selectedButton = null;
            }
            if (selectedButton == oneButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(oneButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == twoButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(twoButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == threeButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(threeButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == fourButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(fourButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == fiveButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(fiveButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == sixButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(sixButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == sevenButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(sevenButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == eightButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(eightButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == nineButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(nineButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == zeroButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(zeroButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == muteButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(muteButton, bg2);
                selectedButton = null;
            }
            if (selectedButton == tvVcrButton) {
                selectedButton.setBackground(bg1);
                restoreBackgroundLater(tvVcrButton, bg2);
                selectedButton = null;
            }
        }
    }

    /**
     * Returns all six port buttons to the normal background. It does nothing until populateLists
     * has filled portButtons.
     */
    private void resetPortBackgrounds() {
        for (Button button : portButtons) {
            button.setBackgroundResource(R.drawable.remote_control_button_bg);
        }
    }

    /**
     * Detaches the current animation from every key image and every button in pressableButtons.
     * The learn button, the learn timer's finish and the receiver's cmd 37 all use it to stop the
     * blink loop.
     */
    private void clearAnimations() {
        for (int i = 0; i < irImageViews.size(); i++) {
            irImageViews.get(i).setAnimation(null);
        }
        for (int i = 0; i < pressableButtons.size(); i++) {
            pressableButtons.get(i).setAnimation(null);
        }
    }

    /**
     * Asks the device for the IR port config now and once more after 1.5 seconds. The port buttons
     * write with the same config argument "29".
     */
    private void requestIrPortConfig() {
        DeviceCommands.sendConfig(getActivity(), getSensorHost().getDevice(), getSensorHost().getChannel(), 0, "Get IR Port", "getconfig", "29");
        // With a 1000 ms interval the timer has one tick, which is empty; only onFinish sends the
        // request.
        new CountDownTimer(1500, 1000) {
            @Override
            public void onTick(long millUntilFinished) {
            }

            @Override
            public void onFinish() {
                DeviceCommands.sendConfig(getActivity(), getSensorHost().getDevice(), getSensorHost().getChannel(), 0, "Get IR Port", "getconfig", "29");
            }
        }.start();
    }

    /**
     * Each toggle pairs a header icon with the detail panel it opens and the row whose background
     * marks that panel as open.
     */
    private void setupPanelToggles() {
        bindToggle(infoButton, infoDetailLayout, navRowLayout);
        bindToggle(eventButton, eventDetailLayout, channelRowLayout);
        bindToggle(configButton, configDetailLayout, mediaRowLayout);

        // Touching the scroll view hands interception back to the log list's parent, so the outer
        // scroll can take gestures again after the list has claimed them.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.findViewById(R.id.listView).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Touching the log list asks its parent not to intercept, so the list scrolls on its own
        // inside the scroll view. Returning false leaves normal touch handling in place.
        logListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Scales the views bound in onCreateView through ViewUtil, so it must run after onCreateView.
     * Detail panel heights are multiples of ViewUtil.unitHeight.
     */
    private void applyLayoutSizes() {
        ViewUtil.scale(getActivity(), detailLayout);

        ViewUtil.scaleSpacing(getActivity(), powerRowLayout);
        ViewUtil.scaleSpacing(getActivity(), volumeRowLayout);
        ViewUtil.scaleSpacing(getActivity(), channelRowLayout);
        ViewUtil.scaleSpacing(getActivity(), navRowLayout);
        ViewUtil.scaleSpacing(getActivity(), mediaRowLayout);
        ViewUtil.scaleSpacing(getActivity(), hdmiRowLayout);
        ViewUtil.scaleSpacing(getActivity(), extraRowLayout1);
        ViewUtil.scaleSpacing(getActivity(), irPortLayout);
        ViewUtil.scaleSpacing(getActivity(), extraRowLayout2);
        ViewUtil.scaleSpacing(getActivity(), extraRowLayout3);
        ViewUtil.scaleSpacing(getActivity(), extraRowLayout4);
        ViewUtil.scaleSpacing(getActivity(), extraRowLayout5);

        // The volume row and the three header rows are one unit high; the event, info and config
        // panels are 3, 4.5 and 4 units high.
        ViewUtil.setHeight(volumeRowLayout, ViewUtil.unitHeight);
        ViewUtil.setHeight(eventLayout, ViewUtil.unitHeight);
        ViewUtil.setHeight(eventDetailLayout, ViewUtil.unitHeight * 3);
        ViewUtil.setHeight(infoLayout, ViewUtil.unitHeight);
        // The 4.5 factor is applied as a double and truncated by the cast. For example, a
        // unitHeight of 33 gives 148.5, so the height becomes 148.
        ViewUtil.setHeight(infoDetailLayout, (int)(ViewUtil.unitHeight * 4.5));
        ViewUtil.setHeight(configLayout, ViewUtil.unitHeight);
        ViewUtil.setHeight(configDetailLayout, ViewUtil.unitHeight * 4);

        ViewUtil.scale(getActivity(), roomText);
        ViewUtil.scale(getActivity(), eventText);
        ViewUtil.scale(getActivity(), infoText);
        ViewUtil.scale(getActivity(), configText);
        ViewUtil.scale(getActivity(), irText);

        ViewUtil.scale(getActivity(), keypadLayout);

        // Key images and buttons are first scaled in size, and the buttons are then passed through
        // scale as well. The spacing calls at the end cover the header icons, the power key, and
        // the learn and hotkey buttons.
        ViewUtil.scaleSize(getActivity(), powerButton);
        ViewUtil.scaleSize(getActivity(), leftButton);
        ViewUtil.scaleSize(getActivity(), rightButton);
        ViewUtil.scaleSize(getActivity(), plusButton);
        ViewUtil.scaleSize(getActivity(), this.minusButton);
        ViewUtil.scaleSize(getActivity(), okButton);
        ViewUtil.scaleSize(getActivity(), rewindButton);
        ViewUtil.scaleSize(getActivity(), playButton);
        ViewUtil.scaleSize(getActivity(), stopButton);
        ViewUtil.scaleSize(getActivity(), pauseButton);
        ViewUtil.scaleSize(getActivity(), fastForwardButton);

        ViewUtil.scaleSize(getActivity(), learnButton);
        ViewUtil.scaleSize(getActivity(), hdmi1Button);
        ViewUtil.scaleSize(getActivity(), hdmi2Button);
        ViewUtil.scaleSize(getActivity(), hdmi3Button);
        ViewUtil.scaleSize(getActivity(), hdmi4Button);
        ViewUtil.scaleSize(getActivity(), oneButton);
        ViewUtil.scaleSize(getActivity(), twoButton);
        ViewUtil.scaleSize(getActivity(), threeButton);
        ViewUtil.scaleSize(getActivity(), fourButton);
        ViewUtil.scaleSize(getActivity(), fiveButton);
        ViewUtil.scaleSize(getActivity(), sixButton);
        ViewUtil.scaleSize(getActivity(), sevenButton);
        ViewUtil.scaleSize(getActivity(), eightButton);
        ViewUtil.scaleSize(getActivity(), nineButton);
        ViewUtil.scaleSize(getActivity(), zeroButton);
        ViewUtil.scaleSize(getActivity(), muteButton);
        ViewUtil.scaleSize(getActivity(), tvVcrButton);
        ViewUtil.scaleSize(getActivity(), hotkeyButton);
        ViewUtil.scaleSize(getActivity(), port1Button);
        ViewUtil.scaleSize(getActivity(), port2Button);
        ViewUtil.scaleSize(getActivity(), port3Button);
        ViewUtil.scaleSize(getActivity(), port4Button);
        ViewUtil.scaleSize(getActivity(), port5Button);
        ViewUtil.scaleSize(getActivity(), port6Button);

        ViewUtil.scale(getActivity(), learnButton);
        ViewUtil.scale(getActivity(), hdmi1Button);
        ViewUtil.scale(getActivity(), hdmi2Button);
        ViewUtil.scale(getActivity(), hdmi3Button);
        ViewUtil.scale(getActivity(), hdmi4Button);
        ViewUtil.scale(getActivity(), oneButton);
        ViewUtil.scale(getActivity(), twoButton);
        ViewUtil.scale(getActivity(), threeButton);
        ViewUtil.scale(getActivity(), fourButton);
        ViewUtil.scale(getActivity(), fiveButton);
        ViewUtil.scale(getActivity(), sixButton);
        ViewUtil.scale(getActivity(), sevenButton);
        ViewUtil.scale(getActivity(), eightButton);
        ViewUtil.scale(getActivity(), nineButton);
        ViewUtil.scale(getActivity(), zeroButton);
        ViewUtil.scale(getActivity(), muteButton);
        ViewUtil.scale(getActivity(), tvVcrButton);
        ViewUtil.scale(getActivity(), hotkeyButton);
        ViewUtil.scale(getActivity(), port1Button);
        ViewUtil.scale(getActivity(), port2Button);
        ViewUtil.scale(getActivity(), port3Button);
        ViewUtil.scale(getActivity(), port4Button);
        ViewUtil.scale(getActivity(), port5Button);
        ViewUtil.scale(getActivity(), port6Button);

        ViewUtil.scaleSpacing(getActivity(), eventButton);
        ViewUtil.scaleSpacing(getActivity(), infoButton);
        ViewUtil.scaleSpacing(getActivity(), configButton);

        ViewUtil.scaleSpacing(getActivity(), powerButton);
        ViewUtil.scaleSpacing(getActivity(), learnButton);
        ViewUtil.scaleSpacing(getActivity(), hotkeyButton);
    }

    /**
     * Wires all key views. It must come after populateLists, because setupPortButtons loops over
     * portButtons and attaches nothing to an empty list.
     */
    private void setupKeyClicks() {
        // Image keys pass null for the button and button keys pass null for the image;
        // bindKeyButton uses whichever one is not null.
        bindKeyButton(getActivity(), powerButton, null, RemoteKey.POWER);
        bindKeyButton(getActivity(), leftButton, null, RemoteKey.CH_DOWN);
        bindKeyButton(getActivity(), rightButton, null, RemoteKey.CH_UP);
        bindKeyButton(getActivity(), plusButton, null, RemoteKey.VOL_UP);
        bindKeyButton(getActivity(), minusButton, null, RemoteKey.VOL_DOWN);
        bindKeyButton(getActivity(), okButton, null, RemoteKey.ENTER);
        bindKeyButton(getActivity(), rewindButton, null, RemoteKey.REW);
        bindKeyButton(getActivity(), playButton, null, RemoteKey.PLAY);
        bindKeyButton(getActivity(), stopButton, null, RemoteKey.STOP);
        bindKeyButton(getActivity(), pauseButton, null, RemoteKey.PAUSE);
        bindKeyButton(getActivity(), fastForwardButton, null, RemoteKey.FF);

        bindKeyButton(getActivity(), null, hdmi1Button, RemoteKey.HDMI1);
        bindKeyButton(getActivity(), null, hdmi2Button, RemoteKey.HDMI2);
        bindKeyButton(getActivity(), null, hdmi3Button, RemoteKey.HDMI3);
        bindKeyButton(getActivity(), null, hdmi4Button, RemoteKey.HDMI4);
        bindKeyButton(getActivity(), null, oneButton, RemoteKey.DIGIT_ONE);
        bindKeyButton(getActivity(), null, twoButton, RemoteKey.DIGIT_TWO);
        bindKeyButton(getActivity(), null, threeButton, RemoteKey.DIGIT_THREE);
        bindKeyButton(getActivity(), null, fourButton, RemoteKey.DIGIT_FOUR);
        bindKeyButton(getActivity(), null, fiveButton, RemoteKey.DIGIT_FIVE);
        bindKeyButton(getActivity(), null, sixButton, RemoteKey.DIGIT_SIX);
        bindKeyButton(getActivity(), null, sevenButton, RemoteKey.DIGIT_SEVEN);
        bindKeyButton(getActivity(), null, eightButton, RemoteKey.DIGIT_EIGHT);
        bindKeyButton(getActivity(), null, nineButton, RemoteKey.DIGIT_NINE);
        bindKeyButton(getActivity(), null, zeroButton, RemoteKey.DIGIT_ZERO);
        bindKeyButton(getActivity(), null, muteButton, RemoteKey.MUTE);
        bindKeyButton(getActivity(), null, tvVcrButton, RemoteKey.TV_VCR);

        // The hotkey picker captures the device uid and channel chid at this point.
        setupHotkey();
        setupPortButtons();

        // Flips learn mode, with red text marking it as on. Turning it off cancels the learn timer
        // and stops the blinking but leaves any selected key as it is.
        learnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!learnMode) {
                    learnButton.setTextColor(0xffff0000);
                    learnMode = true;
                } else {
                    learnButton.setTextColor(0xffffffff);
                    learnMode = false;
                    // the timer only exists once a key has been learned
                    if (learnTimer != null) {
                        learnTimer.cancel();
                    }
                    clearAnimations();
                }
            }
        });
    }

    /**
     * Clears the lists first so a repeated call does not duplicate entries. It then fills in six
     * port buttons, the eighteen buttons that may blink (learn, four HDMI, ten digits, mute,
     * TV/VCR and hotkey) and the eleven image keys.
     */
    private void populateLists() {
        portButtons.clear();
        pressableButtons.clear();
        irImageViews.clear();

        portButtons.add(port1Button);
        portButtons.add(port2Button);
        portButtons.add(port3Button);
        portButtons.add(port4Button);
        portButtons.add(port5Button);
        portButtons.add(port6Button);

        pressableButtons.add(learnButton);
        pressableButtons.add(hdmi1Button);
        pressableButtons.add(hdmi2Button);
        pressableButtons.add(hdmi3Button);
        pressableButtons.add(hdmi4Button);
        pressableButtons.add(oneButton);
        pressableButtons.add(twoButton);
        pressableButtons.add(threeButton);
        pressableButtons.add(fourButton);
        pressableButtons.add(fiveButton);
        pressableButtons.add(sixButton);
        pressableButtons.add(sevenButton);
        pressableButtons.add(eightButton);
        pressableButtons.add(nineButton);
        pressableButtons.add(zeroButton);
        pressableButtons.add(muteButton);
        pressableButtons.add(tvVcrButton);
        pressableButtons.add(hotkeyButton);

        irImageViews.add(powerButton);
        irImageViews.add(leftButton);
        irImageViews.add(rightButton);
        irImageViews.add(plusButton);
        irImageViews.add(minusButton);
        irImageViews.add(okButton);
        irImageViews.add(rewindButton);
        irImageViews.add(playButton);
        irImageViews.add(stopButton);
        irImageViews.add(pauseButton);
        irImageViews.add(fastForwardButton);
    }

    /**
     * After this call the list and the host's logger each hold a reference to the other.
     */
    private void setupLogger() {
        EventLogger logger = getSensorHost().getLogger();
        logger.registerView(logListView);
        logListView.setLogger(logger);
    }

    /**
     * The picker keeps these two ids, so a hotkey sent outside learn mode targets the device and
     * channel that were current at setup time.
     */
    private void setupHotkey() {
        int chid = getSensorHost().getChannel().chid;
        int uid = getSensorHost().getDevice().uid;
        hotkeyButton.setOnClickListener(new KeyPickerListener(this, uid, chid));
    }

    /**
     * Index i becomes config value i+1, so port1Button sends 1 and port6Button sends 6, which
     * matches the "1" to "6" strings learnReceiver parses.
     */
    private void setupPortButtons() {
        for (int i=0; i<portButtons.size(); i++) {
            final int index = i;
            // Copied into a final local so each anonymous listener keeps its own button and index.
            final Button button = portButtons.get(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetPortBackgrounds();
                    // The pressed port is highlighted at once, before any reply; a later cmd 51
                    // redraws the highlight from the device's value.
                    button.setBackgroundResource(R.drawable.remote_control_button_bg_learn);
                    DeviceCommands.sendConfig(getActivity(), getSensorHost().getDevice(), getSensorHost().getChannel(), index+1, "Set IR Port", "setconfig", "29");
                }
            });
        }
    }

    /**
     * Prefers imageView when both are given, and attaches no listener when both are null. In learn
     * mode a click sends a learn request for keyCode, blinks the view, records it as the selection
     * and starts the learn timer. Otherwise it sends the key and dims the view for 100 ms.
     */
    private void bindKeyButton(final Context context, final ImageView imageView, final Button button, final int keyCode) {

        View view = null;
        if (imageView != null) {
            view = imageView;
        } else if (button != null) {
            view = button;
        }
        if (view == null) {
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (learnMode) {
                    learnButton.setTextColor(0xffffffff);
                    // The key code goes as the value and RemoteKey.LEARN_KEY as the config
                    // argument, using the context passed in at bind time.
                    DeviceCommands.sendConfig(context, getSensorHost().getDevice(), getSensorHost().getChannel(), keyCode, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
                    if (imageView != null) {
                        blink(imageView);
                        selectedImage = imageView;
                    } else {
                        blink(button);
                        selectedButton = button;
                    }
                    startLearnTimer();
                } else {
                    // Reads the host's device uid and channel chid when the click happens, unlike
                    // the hotkey picker, which uses ids captured at setup.
                    DeviceCommands.sendKey(getActivity(), getSensorHost().getDevice().uid, keyCode, getSensorHost().getChannel().chid);
                    if (imageView != null) {
                        flashView(imageView);
                    } else {
                        flashView(button);
                    }
                }
                // Reset in both branches, so learn mode lasts for at most one key press.
                learnMode = false;
            }
        });
    }

    /**
     * Gives one header icon an open/close toggle for its detail panel. The panel starts closed;
     * the state flips at the click, while visibility changes only when the animation ends.
     */
    private void bindToggle(final ImageView imageView, final LinearLayout detailLayout, final LinearLayout rowLayout) {

        // A one-element array lets the anonymous listener change the state while the captured
        // variable stays final. 0 means closed and 1 means open.
        final int[] toggleDetailState = {0};

        // Loaded on each call, so each of the three toggles has its own animation instances.
        final Animation showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageView == configButton) {
                    ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                }
                Animation animation = null;
                if (toggleDetailState[0] == 1) {
                    toggleDetailState[0] = 0;
                    animation = hideAnimation;
                    // Closing removes the row highlight at once, and the end callback sets the
                    // panel to GONE. The listener is attached after startAnimation but is in place
                    // when the animation ends.
                    detailLayout.startAnimation(hideAnimation);
                    rowLayout.setBackgroundResource(R.drawable.bg_none);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detailLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else {
                    toggleDetailState[0] = 1;
                    animation = showAnimation;
                    // The panel is set INVISIBLE as the show animation starts; the end callback
                    // makes it VISIBLE and adds the row highlight.
                    detailLayout.setVisibility(View.INVISIBLE);
                    detailLayout.startAnimation(showAnimation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detailLayout.setVisibility(View.VISIBLE);
                            rowLayout.setBackgroundResource(R.drawable.bg_item_w);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }

                // g_listd marks an open panel (state 1) and g_listr a closed one; the icon changes
                // at the click, before the animation finishes.
                int listDrawableId = R.drawable.g_listd;
                if (toggleDetailState[0] == 0) {
                    listDrawableId = R.drawable.g_listr;
                }
                imageView.setImageResource(listDrawableId);
            }
        });
    }

    /**
     * Dims the view to 30% alpha and restores full alpha after 100 ms, as press feedback outside
     * learn mode.
     */
    private void flashView(final View view) {
        view.setAlpha(0.3f);
        new CountDownTimer(100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                view.setAlpha(1.0f);
            }
        }.start();
    }

    /**
     * Public so KeyPickDialogListener can start it. It runs for 20 seconds with 1-second ticks,
     * and when the whole seconds left give remainder 4 modulo 5 it sends a status setconfig
     * followed by a status getconfig. For example, 19400 ms left gives 19 and remainder 4, so it
     * sends; 17400 ms gives 17 and remainder 2, so it does not.
     */
    public void startLearnTimer() {
        learnTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the milliseconds, so the check passes in roughly the 19,
                // 14, 9 and 4 second windows.
                if ((millisUntilFinished / 1000) % 5 == 4) {
                    DeviceCommands.sendConfig(getActivity(), getSensorHost().getDevice(), getSensorHost().getChannel(), 0, "Learn mode", "setconfig", RemoteKey.STATUS);
                    DeviceCommands.sendConfig(getActivity(), getSensorHost().getDevice(), getSensorHost().getChannel(), 0, "Learn mode", "getconfig", RemoteKey.STATUS);
                }
            }

            @Override
            public void onFinish() {
                // Only detaches animations. The selected key stays selected until learnReceiver
                // handles cmd 37.
                clearAnimations();
            }
        }.start();
    }

    /**
     * The two shared animations restart each other from their end callbacks, so the view keeps
     * fading between 10% and full opacity until clearAnimations detaches it. The listeners are
     * replaced on each call, so the loop continues on the view passed last.
     */
    public void blink(final View view) {
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(fadeOutAnimation);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationStart(Animation animation) {
            }
        });
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(fadeInAnimation);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationStart(Animation animation) {
            }
        });

        view.startAnimation(fadeInAnimation);
    }

    /**********************************************************************************************
     * LIFECYCLE
     **********************************************************************************************/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here, before any blink can run, because blink reuses these two instances.
        fadeInAnimation.setDuration(500);
        fadeOutAnimation.setDuration(500);

        // Tells the device to use this remote panel, passing the channel chid as the value with
        // config argument "38".
        DeviceCommands.sendConfig(
                getActivity(),
                getSensorHost().getDevice(),
                getSensorHost().getChannel(),
                getSensorHost().getChannel().chid,
                "Set Remote Panel",
                "setconfig",
                "38");

        // The order matters: the sizing needs the views from onCreateView, and populateLists must
        // run before setupKeyClicks so the port buttons get their listeners.
        requestIrPortConfig();
        applyLayoutSizes();
        populateLists();
        setupLogger();
        setupPanelToggles();
        setupKeyClicks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Binds every view field that the later setup methods, listeners and receiver read.
        View RootView = inflater.inflate(R.layout.sensor_fragment_remote_control, container, false);

        powerRowLayout = (LinearLayout) RootView.findViewById(R.id.layout1);
        volumeRowLayout = (LinearLayout) RootView.findViewById(R.id.layout2);
        channelRowLayout = (LinearLayout) RootView.findViewById(R.id.layout3);
        navRowLayout = (LinearLayout) RootView.findViewById(R.id.layout4);
        mediaRowLayout = (LinearLayout) RootView.findViewById(R.id.layout5);

        hdmiRowLayout = (LinearLayout) RootView.findViewById(R.id.layout1_1);
        keypadLayout = (RelativeLayout) RootView.findViewById(R.id.layout1_2);
        extraRowLayout1 = (LinearLayout) RootView.findViewById(R.id.layout1_3);
        extraRowLayout2 = (LinearLayout) RootView.findViewById(R.id.layout1_4);
        extraRowLayout3 = (LinearLayout) RootView.findViewById(R.id.layout1_5);
        extraRowLayout4 = (LinearLayout) RootView.findViewById(R.id.layout1_6);
        extraRowLayout5 = (LinearLayout) RootView.findViewById(R.id.layout1_7);
        irPortLayout = (LinearLayout) RootView.findViewById(R.id.layout_irport);

        logListView = (LoggerListView) RootView.findViewById(R.id.listView);

        roomText = (TextView) RootView.findViewById(R.id.text_room);
        eventText = (TextView) RootView.findViewById(R.id.text_event);
        infoText = (TextView) RootView.findViewById(R.id.text_info);
        configText = (TextView) RootView.findViewById(R.id.text_config);
        irText = (TextView) RootView.findViewById(R.id.ir_text);

        detailLayout = (LinearLayout) RootView.findViewById(R.id.detail_layout);
        eventLayout = (LinearLayout) RootView.findViewById(R.id.layout_event);
        infoLayout = (LinearLayout) RootView.findViewById(R.id.layout_info);
        configLayout = (LinearLayout) RootView.findViewById(R.id.layout_config);

        eventDetailLayout = (LinearLayout) RootView.findViewById(R.id.event_detail);
        infoDetailLayout = (LinearLayout) RootView.findViewById(R.id.info_detail);
        configDetailLayout = (LinearLayout) RootView.findViewById(R.id.config_detail);

        eventButton = (ImageView) RootView.findViewById(R.id.btn_event);
        infoButton = (ImageView) RootView.findViewById(R.id.btn_info);
        configButton = (ImageView) RootView.findViewById(R.id.btn_config);

        powerButton = (ImageView) RootView.findViewById(R.id.power);
        plusButton = (ImageView) RootView.findViewById(R.id.plus);
        leftButton = (ImageView) RootView.findViewById(com.zenvivio.libm2m.R.id.left);
        rightButton = (ImageView) RootView.findViewById(com.zenvivio.libm2m.R.id.right);
        minusButton = (ImageView) RootView.findViewById(R.id.minus);
        okButton = (ImageView) RootView.findViewById(R.id.ok);
        rewindButton = (ImageView) RootView.findViewById(R.id.rewind);
        playButton = (ImageView) RootView.findViewById(R.id.play);
        stopButton = (ImageView) RootView.findViewById(R.id.stop);
        pauseButton = (ImageView) RootView.findViewById(R.id.pause);
        fastForwardButton = (ImageView) RootView.findViewById(R.id.fast_forward);

        scrollView = (ScrollView) RootView.findViewById(com.zenvivio.libm2m.R.id.scrollView);

        TextView statusText = (TextView) RootView.findViewById(R.id.status);
        learnButton = (Button) RootView.findViewById(R.id.learn);
        hdmi1Button = (Button) RootView.findViewById(R.id.HDMI1);
        hdmi2Button  =(Button) RootView.findViewById(R.id.HDMI2);
        hdmi3Button  =(Button) RootView.findViewById(R.id.HDMI3);
        hdmi4Button  =(Button) RootView.findViewById(R.id.HDMI4);
        oneButton = (Button) RootView.findViewById(R.id.one);
        twoButton = (Button) RootView.findViewById(R.id.two);
        threeButton = (Button) RootView.findViewById(R.id.three);
        fourButton = (Button) RootView.findViewById(R.id.four);
        fiveButton = (Button) RootView.findViewById(R.id.five);
        sixButton = (Button) RootView.findViewById(R.id.six);
        sevenButton = (Button) RootView.findViewById(R.id.seven);
        eightButton = (Button) RootView.findViewById(R.id.eight);
        nineButton = (Button) RootView.findViewById(R.id.nine);
        zeroButton = (Button) RootView.findViewById(R.id.zero);
        muteButton = (Button) RootView.findViewById(R.id.remote_mute);
        tvVcrButton = (Button) RootView.findViewById(R.id.TV_VCR);
        hotkeyButton = (Button) RootView.findViewById(R.id.hotkey);
        port1Button = (Button) RootView.findViewById(R.id.port1);
        port2Button = (Button) RootView.findViewById(R.id.port2);
        port3Button = (Button) RootView.findViewById(R.id.port3);
        port4Button = (Button) RootView.findViewById(R.id.port4);
        port5Button = (Button) RootView.findViewById(R.id.port5);
        port6Button = (Button) RootView.findViewById(R.id.port6);

        return RootView;
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no reply reaches the receiver while the fragment
        // is paused, and a reply sent in that time is missed.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(learnReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered after super.onResume with a filter on REMOTE_ACTION, so only local broadcasts
        // within this app reach it.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(learnReceiver, new IntentFilter(REMOTE_ACTION));
    }
}
