/*
 * Drives the detail screen for one curtain channel: a seek bar shows and sends a 0–99 position,
 * and the screen also holds a stop button, an icon chooser, collapsible sections, an event log
 * list, and controls shown only for PAN26 devices or PAN27 interfaces. onCreateView binds every
 * view, then onActivityCreated runs the setup methods in a fixed order that depends on those
 * bindings. While the fragment is resumed, two local broadcast receivers feed incoming positions
 * into setCurtainValue and refresh the travel-seconds field. Leaving through either back button
 * writes the chosen icon and target type into the shared Global_Value lists and may send the whole
 * target config as JSON through DeviceCommands.
 */
package app.sensor.detail;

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
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.TargetType;
import alnenix.com.Main.Defined.TargetUser;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.LoggerListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.gateway.DeviceCommands;

public class CurtainSensorFragment extends SensorDetailFragment
{
    /**
     * Uses max 100 with progress = value + 1, so progress 1..100 maps to shown values 0..99;
     * progress 0 is pushed back to 1 by the change listener.
     */
    private SeekBar curtainBar = null;

    /**
     * Mirrors the channel's curtain_logic flag (checked means 1); changes are sent straight to the
     * device.
     */
    private CheckBox curtainLogicCheck;
    private LinearLayout
            roomLayout, eventPanel, pan27Layout, configPanel, extraLayout,
            detailLayout, eventLayout, pan26Layout, eventDetail, configDetail,
            pan26Detail, curtainSecLayout, pan26Panel, curtainSettingLayout,
            curtainSettingDetail, curtainLogicLayout, infoLayout, infoDetail3,
            pan26DimmerLayout, pan26CurtainUpLayout, pan26CurtainDownLayout,
            configLayout;
    private ImageView eventButton, infoButton, curtainSettingButton,
            configButton, pan26Button, iconView, stopButton;
    private FrameLayout headerFrame;
    private EditText distanceEdit, titleEdit;
    private LoggerListView loggerList;
    private TextView
            barValueText, roomText, eventText, infoText,
            configText, statusText3, distanceText, confirmText,
            curtainSettingText, pan26Text, pan26MessageText,
            pan26DimmerText, pan26CurtainUpText,
            pan26CurtainDownText;
    private ScrollView scrollView;


    /**
     * Icon name held when the screen opened; uploadSensorConfig compares it with the tag on
     * iconView to decide whether to rewrite the target config.
     */
    private String currentIconName;
    /**
     * Last position given to setCurtainValue, so at most 99 from there; updateIconImage reads it
     * to pick the icon.
     */
    private int curtainValue;
    /**
     * Kept as a field so the click listeners built inside IconAdapter can dismiss the chooser once
     * an icon is picked.
     */
    private AlertDialog iconDialog;

    /**
     * Action string that commandReceiver listens on; any sender broadcasting this action through
     * LocalBroadcastManager reaches this fragment while it is resumed.
     */
    public static String filterAction = "CurtainSensorFragment";

    /**
     * Makes button open and close panel with scale animations and switches the background of the
     * row layout; each call keeps its own open/closed state, so the five sections toggle
     * independently.
     */
    private void bindToggle(final ImageView button, final LinearLayout panel, final LinearLayout layout)
    {
        // One-element array so the anonymous listener can change it; 0 means closed, 1 means open,
        // and every panel starts as closed.
        final int[] i = {0};
        final Animation openAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation closeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The config section holds the title edit field, so the soft keyboard is hidden
                // whenever that section is toggled.
                if (button == configButton)
                {
                    ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                }

                // State 1 means open, so this click closes: the background goes back to bg_none at
                // once, and the panel is only set to GONE when the close animation ends, so it
                // stays visible while shrinking.
                if (i[0] == 1)
                {
                    i[0] = 0;
                    panel.startAnimation(closeAnimation);
                    layout.setBackgroundResource(R.drawable.bg_none);
                    closeAnimation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            panel.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }
                    });
                }
                else
                {
                    i[0] = 1;
                    // INVISIBLE lets the panel take its space and be measured while the open
                    // animation plays; it becomes VISIBLE and gets the white item background only
                    // when the animation ends.
                    panel.setVisibility(View.INVISIBLE);
                    panel.startAnimation(openAnimation);
                    openAnimation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            panel.setVisibility(View.VISIBLE);
                            layout.setBackgroundResource(R.drawable.bg_item_w);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }
                    });
                }

                // g_listr marks a closed section and g_listd an open one, picked from the state
                // just set above.
                button.setImageResource(i[0] == 0 ? R.drawable.g_listr : R.drawable.g_listd);

            }
        });

    }

    /**
     * Feeds the icon chooser grid: position 0 is the default icon for the channel's function type,
     * and position i > 0 is iconNames.get(i - 1). Picking a cell sets iconView's image and its
     * tag, and the tag is what later gets saved as the icon name.
     */
    class IconAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<String> iconNames;

        public IconAdapter(Context context, ArrayList<String> iconNames)
        {
            this.context = context;
            this.iconNames = iconNames;
        }

        @Override
        public int getCount()
        {
            // One extra cell for the default icon at position 0; with the single name from
            // showIconChooser the grid has 2 cells.
            return iconNames.size() + 1;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            View v;
            // A new view is inflated for every position and the recycled view is not reused; the
            // list is at most a few cells long.
            if (i == 0)
            {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_room_icon, viewGroup, false);
                ImageView imageView = (ImageView) v.findViewById(R.id.Image);
                if (imageView.getLayoutParams() != null)
                {
                    ViewUtil.adjustViewSize(context, imageView);
                }

                // iconNameFor maps the channel's functype to a resource name, and "icon_curtain"
                // is passed as a second name to getResourceId.
                imageView.setImageResource(ViewUtil.getResourceId(context, iconNameFor(context, getCurrentSensor().getChannel().functype), "icon_curtain"));

                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                        // Dismisses the chooser before changing the icon; this needs iconDialog to
                        // be set, which showIconChooser does before the grid can be clicked.
                        iconDialog.dismiss();
                        iconView.setImageResource(ViewUtil.getResourceId(context, iconNameFor(context, getCurrentSensor().getChannel().functype), "icon_curtain"));
                        // An empty tag marks the default icon: updateIconImage then uses the
                        // g_curtain01..03 set, and uploadSensorConfig saves "" as the icon name.
                        iconView.setTag("");
                        updateIconImage();

                    }
                });

            }
            else
            {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_room_icon, viewGroup, false);
                ImageView imageView = (ImageView) v.findViewById(R.id.Image);
                if (imageView.getLayoutParams() != null)
                {
                    ViewUtil.adjustViewSize(context, imageView);
                }

                imageView.setImageResource(ViewUtil.getResourceId(context, iconNames.get(i - 1), "icon_curtain"));
                // Copied into a final local so the click listener can use this position after
                // getView returns.
                final int finalI = i;
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        iconDialog.dismiss();
                        iconView.setImageResource(ViewUtil.getResourceId(context, iconNames.get(finalI - 1), "icon_curtain"));
                        // The tag holds the full chosen name, e.g. "g_curtain_1_2"; when the
                        // config is written, saveTargetType and uploadSensorConfig cut it down to
                        // its first three parts.
                        iconView.setTag(iconNames.get(finalI - 1));

                        updateIconImage();
                    }
                });
            }

            return v;
        }
    }

    /**
     * Builds the chooser dialog from dialog_icon_choose with an IconAdapter over the custom icon
     * names and keeps the shown dialog in iconDialog.
     */
    public void showIconChooser()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_icon_choose, null);
        GridView iconGrid = (GridView) dialogContent.findViewById(R.id.icon_grid);

        ArrayList<String> strings = new ArrayList<>();
        // Runs once, for i = 1, so the only custom name is "g_curtain_1_2"; raising the upper
        // bound adds g_curtain_2_2 and so on.
        for (int i = 1; i < 2; i++)
        {
            strings.add("g_curtain_" + String.valueOf(i) + "_2");
        }

        iconGrid.setAdapter(new IconAdapter(getActivity(), strings));

        builder.setView(dialogContent);
        iconDialog = builder.show();
    }

    /**
     * Picks one of three images from the icon family named by iconView's tag: an empty tag uses
     * the g_curtain01/02/03 set and any other tag uses g_curtain_1_0/1/2. The image is chosen from
     * curtainValue, so this must run after curtainValue is updated, as setCurtainValue does.
     */
    private void updateIconImage()
    {
        int nUp100;
        int n100;
        int n0;
        // Calls equals on the tag, so the tag must be set first; initIcon and the chooser
        // listeners set it before this can run.
        if (iconView.getTag().equals(""))
        {
            n100 = ViewUtil.getResourceId(getActivity(), "g_curtain03", "icon_curtain");
            nUp100 = ViewUtil.getResourceId(getActivity(), "g_curtain02", "icon_curtain");
            n0 = ViewUtil.getResourceId(getActivity(), "g_curtain01", "icon_curtain");
        }
        else
        {
            n100 = ViewUtil.getResourceId(getActivity(), "g_curtain_1_2", "icon_curtain");
            nUp100 = ViewUtil.getResourceId(getActivity(), "g_curtain_1_1", "icon_curtain");
            n0 = ViewUtil.getResourceId(getActivity(), "g_curtain_1_0", "icon_curtain");
        }

        // The icon follows the shown value kept in curtainValue. Values above 100 are capped at
        // 100. A negative value goes to the partly open icon.
        int value = curtainValue;
        if (value > 100)
        {
            value = 100;
        }

        // On a PAN26 device with curtain_logic 0, the two end images are swapped: value 0 shows
        // n100 and a value of 99 or more shows n0.
        if (value == 0)
        {
            iconView.setImageResource(getCurrentSensor().getDevice().isPan26 && getCurrentSensor().getChannel().curtain_logic == 0 ? n100 : n0);
        }
        else
        {
            // Any value from 1 to 98 shows the middle image, e.g. 50 → nUp100; only 0 and 99 (or
            // 100 before the cap) show an end image.
            if (value < 99)
            {
                iconView.setImageResource(nUp100);
            }
            else
            {
                iconView.setImageResource(getCurrentSensor().getDevice().isPan26 && getCurrentSensor().getChannel().curtain_logic == 0 ? n0 : n100);
            }
        }
    }


    /**
     * Registers loggerList with the sensor's EventLogger and fills it right away with what the
     * logger already holds.
     */
    private void setupLogger()
    {
        EventLogger eventLogger = getCurrentSensor().getLogger();
        eventLogger.registerView(loggerList);

        loggerList.update(eventLogger);
    }

    /**
     * Sets up the seek bar: the stored basicvalue becomes the start position, dragging updates the
     * label and icon live, and releasing the thumb sends the value to the device.
     */
    private void setupSeekBar()
    {
        curtainBar.setMax(100);
        // Stores the raw stored value here; the cap to 99 and the bar position are applied in
        // setCurtainValue once layout is done.
        curtainValue = getCurrentSensor().getChannel().basicvalue;

        // Waits for the first global layout before setting the bar, then removes itself so later
        // layout passes do not reset the position.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        setCurtainValue(curtainValue);
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        curtainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Progress 0 has no matching value because of the +1 offset, so it is pushed back
                // to 1, i.e. shown value 0.
                if(seekBar.getProgress() < 1)
                {
                    seekBar.setProgress(1);
                }

                // Only updates the screen while dragging; nothing is sent until
                // onStopTrackingTouch. Example: progress 51 shows "50 %".
                setCurtainValue(seekBar.getProgress() - 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(seekBar.getProgress() < 1)
                {
                    seekBar.setProgress(1);
                }

                // Converts the released progress back to a value, e.g. a release at progress 100
                // sends 99, so a command from the bar never goes above 99.
                curtainValue = seekBar.getProgress() - 1;
                int value = curtainValue;

                // Sends the position for this device and channel, addressed with the device's
                // home_id.
                DeviceCommands.sendChannelValue(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), value,
                        getCurrentSensor().getDevice().home_id);
                setCurtainValue(curtainValue);
            }
        });
    }

    /**
     * Shows the sensor's current icon and puts the saved icon_name into iconView's tag and into
     * currentIconName, so uploadSensorConfig can tell later whether the user picked a different
     * icon.
     */
    private void initIcon()
    {
        iconView.setImageResource(getCurrentSensor().getSensorView().getIconResource());
        iconView.setTag(getCurrentSensor().getTargetData().icon_name);
        currentIconName = getCurrentSensor().getTargetData().icon_name;

        iconView.setBackgroundResource(R.drawable.bg_edittext_gray);

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconChooser();
            }
        });
    }

    /**
     * Runs before setupListeners2 attaches the checkbox listener, so setting the saved state here
     * does not send a curtain-logic command.
     */
    private void setupCurtainLogic()
    {
        curtainLogicCheck.setChecked(getCurrentSensor().getChannel().curtain_logic == 1);
    }

    /**
     * Connects the five collapsible sections, the touch handling between the scroll view and the
     * log list, both back buttons and the curtain-logic checkbox.
     */
    private void setupListeners2()
    {
        // Each pair is a toggle button, the panel it opens, and the row whose background marks the
        // open state.
        bindToggle(infoButton, infoDetail3, pan27Layout);
        bindToggle(eventButton, eventDetail, eventPanel);
        bindToggle(curtainSettingButton, curtainSettingDetail, curtainSecLayout);
        bindToggle(configButton, configDetail, configPanel);
        bindToggle(pan26Button, pan26Detail, pan26Panel);

        // A touch on the scroll view lets the log list's parent intercept touches again, so the
        // page scrolls as a whole.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.findViewById(R.id.listView).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // A touch on the log list stops its parent from intercepting, so the list scrolls on its
        // own inside the ScrollView; returning false leaves normal touch handling in place.
        loggerList.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // The portrait and landscape back buttons do the same work in the same order.
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // While the global lock is on, only a message is shown: nothing is saved and the
                // screen stays open.
                if (Global_Value.gEnableLock == 1)
                {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }
                // saveSensorChanges comes from the base class; the icon config is written before
                // the target type, and both may send the whole JSON config, so one exit can
                // produce two saveTargetConfig calls.
                saveSensorChanges();
                uploadSensorConfig();
                saveTargetType();
                dismiss();
            }
        });

        previousLandButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (Global_Value.gEnableLock == 1)
                {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }
                saveSensorChanges();
                uploadSensorConfig();
                saveTargetType();
                dismiss();
            }
        });

        // Each change writes the flag into the shared channel object first, because
        // sendCurtainLogic reads it from the sensor.
        curtainLogicCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
               getCurrentSensor().getChannel().curtain_logic = (b ? 1 : 0);
                DeviceCommands.sendCurtainLogic(getActivity(), getCurrentSensor());
            }
        });
    }

    /**
     * Scales the views for the screen and gives each row a height that is a multiple of
     * ViewUtil.rowHeight; it runs first in onActivityCreated, so every field must already be bound
     * by onCreateView.
     */
    private void applyLayoutSizes()
    {
        ViewUtil.adjustLayout(getActivity(), detailLayout);

        ViewUtil.scaleView(getActivity(), headerFrame);
        ViewUtil.scaleView(getActivity(), roomLayout);
        ViewUtil.scaleView(getActivity(), eventPanel);
        ViewUtil.scaleView(getActivity(), pan27Layout);
        ViewUtil.scaleView(getActivity(), configPanel);
        ViewUtil.scaleView(getActivity(), curtainSecLayout);
        ViewUtil.scaleView(getActivity(), pan26Panel);

        ViewUtil.setHeight(headerFrame, ViewUtil.rowHeight);
        ViewUtil.setHeight(roomLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(eventLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(curtainSettingLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(eventDetail, ViewUtil.rowHeight * 3);
        // A PAN26 device gets a second row here for the curtain-logic checkbox that
        // setupPan26Controls shows.
        ViewUtil.setHeight(curtainSettingDetail, ViewUtil.rowHeight * (getCurrentSensor().getDevice().isPan26 ? 2 : 1));
        ViewUtil.setHeight(infoLayout, ViewUtil.rowHeight);
        // The cast truncates: with rowHeight 45 the info panel is 202 pixels high, not 202.5.
        ViewUtil.setHeight(infoDetail3, (int)(ViewUtil.rowHeight * 4.5));
        ViewUtil.setHeight(configLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(pan26Layout, ViewUtil.rowHeight);
        ViewUtil.setHeight(configDetail, ViewUtil.rowHeight * 4);
        ViewUtil.setHeight(pan26Detail, ViewUtil.rowHeight * 2);

        ViewUtil.adjustTextSize(getActivity(), barValueText);
        ViewUtil.adjustTextSize(getActivity(), roomText);
        ViewUtil.adjustTextSize(getActivity(), eventText);
        ViewUtil.adjustTextSize(getActivity(), infoText);
        ViewUtil.adjustTextSize(getActivity(), configText);
        ViewUtil.adjustTextSize(getActivity(), curtainSettingText);
        ViewUtil.adjustTextSize(getActivity(), confirmText);
        ViewUtil.adjustTextSize(getActivity(), distanceText);
        ViewUtil.adjustTextSize(getActivity(), pan26MessageText);
        ViewUtil.adjustTextSize(getActivity(), pan26DimmerText);
        ViewUtil.adjustTextSize(getActivity(), pan26CurtainUpText);
        ViewUtil.adjustTextSize(getActivity(), pan26CurtainDownText);
        ViewUtil.adjustTextSize(getActivity(), pan26Text);

        ViewUtil.scaleView(getActivity(), eventButton);
        ViewUtil.scaleView(getActivity(), curtainSettingButton);
        ViewUtil.scaleView(getActivity(), infoButton);
        ViewUtil.scaleView(getActivity(), configButton);
        ViewUtil.scaleView(getActivity(), pan26Button);

        ViewUtil.scaleView(getActivity(), titleEdit);
        ViewUtil.scaleView(getActivity(), distanceEdit);

        ViewUtil.scaleView(getActivity(), pan26DimmerLayout);

        ViewUtil.adjustViewSize(getActivity(), distanceEdit);
        ViewUtil.adjustViewSize(getActivity(), pan26DimmerLayout);
        ViewUtil.adjustViewSize(getActivity(), pan26CurtainUpLayout);
        ViewUtil.adjustViewSize(getActivity(), pan26CurtainDownLayout);
        ViewUtil.adjustViewSize(getActivity(), confirmText);
    }

    /**
     * For a PAN27 interface, hides the info, config and extra panels and, for device uid 257 or
     * 1025 and above, shows the travel-seconds field loaded from pan27Info for this channel.
     */
    public void setupPan27Controls()
    {
        // The interface's home_id is compared with the literal "PAN27", so only that exact string
        // selects these controls.
        if (getCurrentSensor().getInterface().home_id.equals("PAN27"))
        {
            if (getCurrentSensor().getDevice().uid == 257 || getCurrentSensor().getDevice().uid >= 1025)
            {
                pan27Layout.setVisibility(View.GONE);
                configPanel.setVisibility(View.GONE);
                extraLayout.setVisibility(View.GONE);

                curtainSecLayout.setVisibility(View.VISIBLE);
                // Channel ids start at 1 and curtain_sec at index 0, so chid 2 reads
                // curtain_sec[1].
                int index = getCurrentSensor().getChannel().chid - 1;

                int sec = getCurrentSensor().getDevice().pan27Info.curtain_sec[index];
                distanceEdit.setText(String.valueOf(sec));
                distanceEdit.setSelection(distanceEdit.getText().toString().length());


                // When PAN26 and PAN27 conditions both hold, this listener replaces the one set in
                // setupPan26Controls, because this method runs later.
                confirmText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // An empty field sends nothing. The bounds checks rewrite the field, and
                        // the value sent is parsed again from the field, so 150 is sent as 100 and
                        // 0 is sent as 1.
                        if (!distanceEdit.getText().toString().equals("")) {
                            int a = Integer.parseInt(distanceEdit.getText().toString());
                            if (a > 100) {
                                distanceEdit.setText(String.valueOf(100));
                                distanceEdit.setSelection(distanceEdit.getText().toString().length());
                            }
                            if (a < 1) {
                                distanceEdit.setText(String.valueOf(1));
                                distanceEdit.setSelection(distanceEdit.getText().toString().length());
                            }

                            // uid 257 and 1025 use setCurtainSeconds; any uid above 1025 uses
                            // setExtendedCurtainSeconds.
                            if (getCurrentSensor().getDevice().uid == 257 || getCurrentSensor().getDevice().uid == 1025)
                                DeviceCommands.setCurtainSeconds(getActivity(), getCurrentSensor(), Integer.parseInt(distanceEdit.getText().toString()));
                            else
                                DeviceCommands.setExtendedCurtainSeconds(getActivity(), getCurrentSensor(), Integer.parseInt(distanceEdit.getText().toString()));
                        }
                    }
                });

            } else if (getCurrentSensor().getInterface().home_id.equals("PAN27"))
            {
                // Reached for a PAN27 interface whose device uid is neither 257 nor 1025 or above:
                // the same three panels are hidden, but the travel-seconds row is not shown.
                pan27Layout.setVisibility(View.GONE);
                configPanel.setVisibility(View.GONE);
                extraLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the highlight from all three PAN26 mode buttons so the caller can mark only the
     * selected one.
     */
    public void resetPan26Buttons()
    {
        pan26DimmerText.setBackgroundResource(R.drawable.bg_edittext_gray);
        pan26CurtainUpText.setBackgroundResource(R.drawable.bg_edittext_gray);
        pan26CurtainDownText.setBackgroundResource(R.drawable.bg_edittext_gray);
    }

    /**
     * Mode chosen with the PAN26 buttons: 0 dimmer, 1 curtain up, 2 curtain down. It starts at 1
     * to match the up button highlighted by default, and saveTargetType maps it to a target type.
     */
    private int selectedMode = 1;

    /**
     * Decides whether the stop button shows and which value it sends: 103 for devices that are
     * neither PAN27 nor PAN26, 255 otherwise.
     */
    private void setupStopButton()
    {
        // Shown for a PAN27 interface or a device with Manufacture_ID 0x013C, but only when
        // GatewayVersionInt is below 2.
        if ((getCurrentSensor().getInterface().home_id.equals("PAN27") || getCurrentSensor().getDevice().Manufacture_ID == 0x013C)
                && Global_Value.GatewayVersionInt < 2)
        {
            stopButton.setVisibility(View.VISIBLE);
        }

        // For devices that are neither PAN27 nor PAN26, visibility stays as set above, so on those
        // devices the button can still be hidden while its listener is attached.
        if (!getCurrentSensor().getInterface().home_id.equals("PAN27") && !getCurrentSensor().getDevice().isPan26)
        {
            stopButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // 103 is sent through the same channel-value command as a bar position, so it
                    // lies outside the 0–99 range the bar produces.
                    DeviceCommands.sendChannelValue(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), 103,
                            getCurrentSensor().getDevice().home_id);
                }
            });
        }
        else
        {
            // PAN27 and PAN26 devices always show the stop button, whatever the gateway version.
            stopButton.setVisibility(View.VISIBLE);
            stopButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    if (Global_Value.GatewayVersionInt >= 2)
                    {
                        getCurrentSensor().getDevice().isPan26.booleanValue();
                    }
                    DeviceCommands.sendChannelValue(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), 255,
                            getCurrentSensor().getDevice().home_id);
                }
            });
        }
    }

    /**
     * Sets up the PAN26 extras: the mode buttons that feed selectedMode, the curtain-logic row,
     * and a travel field whose confirm button sends an offset value through the channel-value
     * command.
     */
    private void setupPan26Controls()
    {
        if (getCurrentSensor().getDevice().isPan26)
        {
            pan26Panel.setVisibility(View.VISIBLE);
            curtainLogicLayout.setVisibility(View.VISIBLE);

            // Highlights the up button to match the starting selectedMode of 1.
            pan26CurtainUpText.setBackgroundResource(R.drawable.bg_yellow);
            // The dimmer row is hidden, but it still gets a listener, so mode 0 can only be chosen
            // if the row is shown again.
            pan26DimmerLayout.setVisibility(View.GONE);

            pan26DimmerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    selectedMode = 0;
                    resetPan26Buttons();
                    pan26DimmerText.setBackgroundResource(R.drawable.bg_yellow);
                }
            });

            pan26CurtainUpLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    selectedMode = 1;
                    resetPan26Buttons();
                    pan26CurtainUpText.setBackgroundResource(R.drawable.bg_yellow);
                }
            });

            pan26CurtainDownLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    selectedMode = 2;
                    resetPan26Buttons();
                    pan26CurtainDownText.setBackgroundResource(R.drawable.bg_yellow);
                }
            });

            curtainSecLayout.setVisibility(View.VISIBLE);
            // Fills the field from the channel's sensorvalue instead of pan27Info, unlike the
            // PAN27 path.
            distanceEdit.setText(String.valueOf(getCurrentSensor().getChannel().sensorvalue));
            distanceEdit.setSelection(distanceEdit.getText().toString().length());

            confirmText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Bounds work the same way as the PAN27 field but with 120 as the upper limit,
                    // and the field is parsed again after the clamp.
                    if (!distanceEdit.getText().toString().equals("")) {
                        int a = Integer.parseInt(distanceEdit.getText().toString());
                        if (a > 120) {
                            distanceEdit.setText(String.valueOf(120));
                            distanceEdit.setSelection(distanceEdit.getText().toString().length());
                        }
                        if (a < 1) {
                            distanceEdit.setText(String.valueOf(1));
                            distanceEdit.setSelection(distanceEdit.getText().toString().length());
                        }

                        int version = Global_Value.GatewayVersionInt;
                        // The clamped value is sent shifted by 130: 1 becomes 131 and 120 becomes
                        // 250, which keeps it apart from the 0–99 positions sent by the bar.
                        DeviceCommands.sendChannelValue(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(),
                                Integer.parseInt(distanceEdit.getText().toString()) + 130,
                                getCurrentSensor().getDevice().home_id);
                    }

                    // Dims the confirm background as press feedback and sets it back to full
                    // opacity through the timer below; the dim runs even when the field is empty.
                    confirmText.getBackground().setAlpha(100);

                    // 200 ms in total with a 100 ms tick; only onFinish does anything.
                    new CountDownTimer(200, 100) {

                        @Override
                        public void onTick(long arg0) {

                        }

                        @Override
                        public void onFinish() {

                            confirmText.getBackground().setAlpha(255);

                        }
                    }.start();

                    // Hides the keyboard after confirming so the field does not keep focus.
                    ViewUtil.hideKeyboard(getActivity(), distanceEdit.getWindowToken());
                }
            });
        }

        pan26Panel.setVisibility(View.GONE);
    }

    /**
     * Turns selectedMode into a target type (0 → 24, 1 → 26, 2 → 101) and stores it for this
     * device channel. Mode 1, the default, stores nothing, so only a user who picked dimmer or
     * down reaches the device or the config.
     */
    public void saveTargetType()
    {
        // Stays 0 only if selectedMode is outside 0..2, which the buttons in setupPan26Controls
        // never produce.
        int targetType = 0;

        switch (selectedMode)
        {
            case 0:
                targetType = 24;
                break;
            case 1:
                targetType = 26;
                break;
            case 2:
                targetType = 101;
                break;
        }

        if (selectedMode != 1)
        {
            // Gateways below version 2 get the type through two direct commands; version 2 and up
            // keep it in the targetTypes list saved as JSON.
            if (Global_Value.GatewayVersionInt < 2)
            {
                DeviceCommands.setTargetType(getActivity(),
                        getCurrentSensor().getDevice().uid,
                        getCurrentSensor().getChannel().chid,
                        targetType);
                DeviceCommands.sendTargetType(getActivity(),
                        getCurrentSensor().getDevice().uid,
                        getCurrentSensor().getChannel().chid,
                        targetType);

            } else {
                // The key joins the interface home_id, device uid and channel id with dots, e.g.
                // home_id "PAN27", uid 257, chid 2 gives "PAN27.257.2".
                TargetType ttr = new TargetType();
                ttr.key = getCurrentSensor().getInterface().home_id + "." + String.format(
                        "%d.%d",
                        getCurrentSensor().getDevice().uid,
                        getCurrentSensor().getChannel().chid);
                ttr.type = targetType;

                // Any earlier entry with the same key is replaced by this one.
                for (int i = Global_Value.targetTypes.size() - 1; i >= 0; i--) {
                    if (Global_Value.targetTypes.get(i).key.equals(ttr.key)) {
                        Global_Value.targetTypes.remove(i);
                    }
                }
                Global_Value.targetTypes.add(ttr);

                // Rebuilds the whole target config from the shared Global_Value lists, not only
                // this channel, so every sensor, scene, type and user is sent again; a JSON error
                // is printed and nothing is sent.
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray sensorArray = new JSONArray();

                    // Sensors with functype 1 are left out of targetDatas.
                    for (int i = 0; i < Global_Value.sensors.size(); i++) {
                        if (Global_Value.sensors.get(i).getChannel().functype != 1) {
                            JSONObject jSensor = new JSONObject();
                            Sensor sensor = Global_Value.sensors.get(i);
                            jSensor.put("key", sensor.getTargetData().key);
                            String icon_name = "";
                            if (!sensor.getTargetData().icon_name.equals(""))
                            {
                                // Only the first three underscore-separated parts are kept, with a
                                // trailing underscore. For example, "g_curtain_1_2" becomes
                                // "g_curtain_1_". A name with fewer than three parts keeps the
                                // parts it has.
                                String names[] = sensor.getTargetData().icon_name.split("_");
                                for (int j = 0; j < names.length && j < 3; j++)
                                    icon_name += names[j] + "_";
                            }
                            jSensor.put("icon_name", icon_name);
                            sensorArray.put(jSensor);
                        }
                    }

                    jsonObject.put("targetDatas", sensorArray);

                    JSONArray sceneArray = new JSONArray();
                    for (int i = 0; i < Global_Value.sceneInfos.size(); i++) {
                        JSONObject jScene = new JSONObject();
                        jScene.put("title", Global_Value.sceneInfos.get(i).title);
                        sceneArray.put(jScene);
                    }
                    jsonObject.put("targetScenes", sceneArray);

                    // Includes the entry just added above, so the new type goes out in this same
                    // call.
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < Global_Value.targetTypes.size(); i++) {
                        JSONObject j = new JSONObject();
                        j.put("key", Global_Value.targetTypes.get(i).key);
                        j.put("type", Global_Value.targetTypes.get(i).type);
                        array.put(j);
                    }
                    jsonObject.put("targetTypes", array);

                    // Each user entry carries the account, password and the room, scene and macro
                    // names taken from TargetUser.
                    JSONArray userArray = new JSONArray();
                    for (int i = 0; i < Global_Value.targetUsers.size(); i++) {
                        TargetUser targetUser = Global_Value.targetUsers.get(i);
                        JSONObject jUser = new JSONObject();
                        jUser.put("account", targetUser.account);
                        jUser.put("password", targetUser.password);

                        JSONArray rooms = new JSONArray();
                        for (String room : targetUser.rooms) {
                            rooms.put(room);
                        }
                        jUser.put("rooms", rooms);

                        JSONArray scenes = new JSONArray();
                        for (String scene : targetUser.scenes) {
                            scenes.put(scene);
                        }
                        jUser.put("scenes", scenes);

                        JSONArray macros = new JSONArray();
                        for (String macro : targetUser.macros) {
                            macros.put(macro);
                        }
                        jUser.put("macros", macros);

                        userArray.put(jUser);
                    }
                    jsonObject.put("targetUsers", userArray);

                    DeviceCommands.saveTargetConfig(getActivity(), jsonObject);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Single place that moves the bar, the percent label, curtainValue and the icon together.
     * Values of 100 or more are shown as 99, e.g. 100 → progress 100 and "99 %"; values below 100
     * pass through unchanged.
     */
    public void setCurtainValue(int value)
    {
        if (value >= 100)
            value = 99;

        // The +1 offset matches the seek bar listener, which subtracts 1 when reading progress
        // back.
        curtainBar.setProgress(value + 1);
        barValueText.setText(value + " %");
        curtainValue = value;
        updateIconImage();
    }

    /**
     * Writes the icon chosen in the chooser into every matching sensor in Global_Value.sensors and
     * sends the rebuilt target config; the check on the first line compares the tag with
     * currentIconName before anything is sent.
     */
    private void uploadSensorConfig() {
        // The tag holds either "" for the default icon or a full name set by IconAdapter or
        // initIcon.
        String cur_URI = (String) iconView.getTag();
        if (cur_URI != currentIconName) {
            // Every sensor that isTheSameSensor matches is updated, not only the first, so
            // duplicate entries in the shared list stay in step.
            for (Sensor sensor : Global_Value.sensors) {
                if (sensor.isTheSameSensor(getCurrentSensor()))
                    sensor.getTargetData().icon_name = cur_URI;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray sensorArray = new JSONArray();

                for (int i = 0; i < Global_Value.sensors.size(); i++) {
                    if(Global_Value.sensors.get(i).getChannel().functype != 1) {
                        JSONObject jSensor = new JSONObject();
                        Sensor sensor = Global_Value.sensors.get(i);
                        jSensor.put("key", sensor.getTargetData().key);
                        String icon_name = "";
                        if (!sensor.getTargetData().icon_name.equals("")) {
                            // Same three-part trimming as in saveTargetType, so both methods send
                            // the same icon_name for a given sensor.
                            String names[] = sensor.getTargetData().icon_name.split("_");
                            for (int j = 0; j < names.length && j < 3; j++)
                                icon_name += names[j] + "_";
                        }
                        jSensor.put("icon_name", icon_name);
                        sensorArray.put(jSensor);
                    }
                }

                jsonObject.put("targetDatas", sensorArray);

                JSONArray sceneArray = new JSONArray();
                for (int i = 0; i < Global_Value.sceneInfos.size(); i++) {
                    JSONObject jScene = new JSONObject();
                    jScene.put("title", Global_Value.sceneInfos.get(i).title);
                    sceneArray.put(jScene);
                }
                jsonObject.put("targetScenes", sceneArray);

                // Unlike saveTargetType, targetTypes is sent only to gateways of version 2 or
                // above; older gateways get a config without that key.
                if (Global_Value.GatewayVersionInt >= 2) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < Global_Value.targetTypes.size(); i++) {
                        JSONObject j = new JSONObject();
                        j.put("key", Global_Value.targetTypes.get(i).key);
                        j.put("type", Global_Value.targetTypes.get(i).type);
                        array.put(j);
                    }
                    jsonObject.put("targetTypes", array);
                }

                JSONArray userArray = new JSONArray();
                for (int i = 0; i < Global_Value.targetUsers.size(); i++) {
                    TargetUser targetUser = Global_Value.targetUsers.get(i);
                    JSONObject jUser = new JSONObject();
                    jUser.put("account", targetUser.account);
                    jUser.put("password", targetUser.password);

                    JSONArray rooms = new JSONArray();
                    for (String room : targetUser.rooms) {
                        rooms.put(room);
                    }
                    jUser.put("rooms", rooms);

                    JSONArray scenes = new JSONArray();
                    for (String scene : targetUser.scenes) {
                        scenes.put(scene);
                    }
                    jUser.put("scenes", scenes);

                    JSONArray macros = new JSONArray();
                    for (String macro : targetUser.macros) {
                        macros.put(macro);
                    }
                    jUser.put("macros", macros);

                    userArray.put(jUser);
                }
                jsonObject.put("targetUsers", userArray);

                DeviceCommands.saveTargetConfig(getActivity(), jsonObject);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only inflates sensor_fragment_curtain and binds the view fields; all listeners and sizing
     * wait for onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.sensor_fragment_curtain, container, false);
        headerFrame = (FrameLayout) view.findViewById(R.id.layout1);
        roomLayout = (LinearLayout) view.findViewById(R.id.layout2);
        eventPanel = (LinearLayout) view.findViewById(R.id.layout3);
        pan27Layout = (LinearLayout) view.findViewById(R.id.layout4);
        configPanel = (LinearLayout) view.findViewById(R.id.layout5);
        extraLayout = (LinearLayout) view.findViewById(R.id.layout6);
        curtainSecLayout = (LinearLayout) view.findViewById(R.id.layout11);
        pan26Panel = (LinearLayout) view.findViewById(R.id.layout15);

        curtainBar = (SeekBar) view.findViewById(R.id.Bar);
        loggerList = (LoggerListView) view.findViewById(R.id.listView);

        barValueText = (TextView) view.findViewById(R.id.bar_value);
        roomText = (TextView) view.findViewById(R.id.text_room);
        eventText = (TextView) view.findViewById(R.id.text_event);
        infoText = (TextView) view.findViewById(R.id.text_info);
        configText = (TextView) view.findViewById(R.id.text_config);
        curtainSettingText = (TextView) view.findViewById(R.id.text_curtain_setting);

        detailLayout = (LinearLayout) view.findViewById(R.id.detail_layout);
        eventLayout = (LinearLayout) view.findViewById(R.id.layout_event);
        curtainSettingLayout = (LinearLayout) view.findViewById(R.id.layout_curtain_setting);
        infoLayout = (LinearLayout) view.findViewById(R.id.layout_info);
        configLayout = (LinearLayout) view.findViewById(R.id.layout_config);
        pan26Layout = (LinearLayout) view.findViewById(R.id.layout_pan26);

        eventDetail = (LinearLayout) view.findViewById(R.id.event_detail);
        curtainSettingDetail = (LinearLayout) view.findViewById(R.id.curtain_setting_detail);
        curtainLogicLayout = (LinearLayout) view.findViewById(R.id.layout_curtain_logic);
        infoDetail3 = (LinearLayout) view.findViewById(R.id.info_detail);
        configDetail = (LinearLayout) view.findViewById(R.id.config_detail);
        pan26Detail = (LinearLayout) view.findViewById(R.id.pan26_detail);
        pan26DimmerLayout = (LinearLayout) view.findViewById(R.id.layout_pan26_dimmer);
        pan26CurtainUpLayout = (LinearLayout) view.findViewById(R.id.layout_pan26_curtain_up);
        pan26CurtainDownLayout = (LinearLayout) view.findViewById(R.id.layout_pan26_curtain_down);

        eventButton = (ImageView) view.findViewById(R.id.btn_event);
        curtainSettingButton = (ImageView) view.findViewById(R.id.btn_curtain_setting);
        infoButton = (ImageView) view.findViewById(R.id.btn_info);
        configButton = (ImageView) view.findViewById(R.id.btn_config);

        // The scroll view and the icon use ids from the com.zenvivio.libm2m resource class instead
        // of the app's own R.
        scrollView = (ScrollView) view.findViewById(com.zenvivio.libm2m.R.id.scrollView);
        statusText3 = (TextView) view.findViewById(R.id.status);
        distanceText = (TextView) view.findViewById(R.id.text_distance);
        pan26MessageText = (TextView) view.findViewById(R.id.text_pan26_message);
        pan26DimmerText = (TextView) view.findViewById(R.id.text_pan26_dimmer);
        pan26CurtainUpText = (TextView) view.findViewById(R.id.text_pan26_curtain_up);
        pan26CurtainDownText = (TextView) view.findViewById(R.id.text_pan26_curtain_down);
        pan26Text = (TextView) view.findViewById(R.id.text_pan26);
        confirmText = (TextView) view.findViewById(R.id.btn_confirm);
        iconView = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.icon);
        stopButton = (ImageView) view.findViewById(R.id.btn_stop);
        pan26Button = (ImageView) view.findViewById(R.id.btn_pan26);

        titleEdit = (EditText) view.findViewById(R.id.sensor_title);
        distanceEdit = (EditText) view.findViewById(R.id.distance_edit);
        curtainLogicCheck = (CheckBox) view.findViewById(R.id.chb_curtain_logic);

        return view;
    }

    /**
     * Runs the setup steps in order: sizes first, then the logger, icon and seek bar, then the
     * checkbox state before its listener, then the stop button, and the PAN26 and PAN27 controls
     * last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        applyLayoutSizes();
        setupLogger();
        initIcon();
        // Needs initIcon to have run first, because setCurtainValue calls updateIconImage, which
        // reads iconView's tag.
        setupSeekBar();
        setupCurtainLogic();
        setupListeners2();
        setupStopButton();
        // Runs before setupPan27Controls, so the PAN27 confirm listener replaces this one when
        // both apply.
        setupPan26Controls();
        setupPan27Controls();
    }

    /**
     * Unregisters both receivers so no value or command updates touch the views while the fragment
     * is paused.
     */
    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(valueReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);

        super.onPause();
    }


    /**
     * Takes position updates for any channel from the "curtain_event" broadcast and applies only
     * those whose uid and chid match this fragment's sensor.
     */
    private BroadcastReceiver valueReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing value extra arrives as -1; a missing uid or chid arrives as 0 and only
            // matches a sensor with those ids.
            int value = intent.getIntExtra("value", -1);

            int uid = intent.getIntExtra("uid", 0);
            int chd = intent.getIntExtra("chid", 0);
            // Both uid and chid must match, because one device can hold several channels and each
            // has its own position.
            if (uid == getCurrentSensor().getDevice().uid && chd == getCurrentSensor().getChannel().chid)
            {
                setCurtainValue(value);
                loggerList.update(getCurrentSensor().getLogger());
                // Shows the raw value in the status text, with anything above 99 written as "99%",
                // in step with the cap in setCurtainValue.
                statusText3.setText(value > 99 ? "99%" : value + " %");
            }
        }
    };

    /**
     * Listens on filterAction; command 0x38 reloads the PAN27 travel seconds for this channel into
     * the distance field.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
           int cmd = intent.getIntExtra("cmd", 0);

            if (cmd == 0x38)
            {
                try
                {
                    // Index and pan27Info lookups sit inside the try, so a device with no PAN27
                    // data or a chid out of range is only logged and the field is left as it was.
                    int index = getCurrentSensor().getChannel().chid - 1;

                    int sec = getCurrentSensor().getDevice().pan27Info.curtain_sec[index];
                    distanceEdit.setText(String.valueOf(sec));
                    distanceEdit.setSelection(distanceEdit.getText().toString().length());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Registers the receivers on every resume, matching the unregister calls in onPause, so each
     * receiver is registered at most once at a time.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(valueReceiver, new IntentFilter("curtain_event"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, new IntentFilter(filterAction));
    }
}
