/*
 * Fills the detail screen for the current sensor. onCreateView binds the views. onActivityCreated
 * then sizes them, attaches the event log, hides or adds panels based on the channel's functype
 * and the gateway version, and wires the toggles, buttons and check boxes. While the fragment is
 * resumed, a local broadcast receiver handles "Event" intents addressed to this device uid and
 * channel, updating the status texts and the sensor icon. When the global lock is off, leaving
 * through either previous button saves the sensor, re-uploads the full target data if the icon
 * changed, and sends any changed schedule durations before dismissing.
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
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.TargetUser;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.LoggerListView;

import app.gateway.DeviceCommands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SensorDetailFragment and uses its inherited members without declaring them here:
 * getCurrentSensor, sensorIcon, statusText, previousButton, previousLandButton, channelMinutes,
 * channelMinutesSaved and channelMinuteTexts.
 */
public class SensorDetailFragment2 extends SensorDetailFragment {


    /**
     * Rows found by generic ids in onCreateView. bindToggle uses notifyRow, statusRow, configRow,
     * securityContainer and pan26Section as the rows whose background switches when their panel
     * opens or closes.
     */
    private LinearLayout infoRow, eventRow, statusRow, notifyRow, securityContainer, securityRow, configRow, pan26Section, pan26ChannelRow;
    /**
     * Header layouts, the pan26 type layouts, and detailLayout, which receives the schedule view
     * for functype 420 and 430. applyLayoutSizes gives the header layouts a height of one row.
     */
    private LinearLayout eventLayout, infoLayout, configLayout, securityLayout, pan26Layout, smartButtonLayout, switchLayout, dimmerLayout, curtainLayout, detailLayout;
    /**
     * Collapsible panels opened and closed by bindToggle. applyLayoutSizes sets their heights in
     * row units, and setupSecurityOptions sets securityDetail's height.
     */
    private LinearLayout infoDetail4, eventDetail;
    private LinearLayout configDetail, securityDetail, pan26Detail;
    /**
     * Tap targets that send the fixed values 0, 100 and 107 to the current channel, then flash
     * briefly.
     */
    private LinearLayout offButtonLayout, onButtonLayout, blinkButtonLayout;
    private RelativeLayout iconLayout;
    /**
     * The five toggle arrows show g_listr when their panel is closed and g_listd when it is open.
     * iconImage shows the chosen icon, and its tag holds the chosen icon name, with "" for the
     * default icon.
     */
    private ImageView eventButton, infoButton, configButton, securityButton, pan26Button, iconImage;
    /**
     * Each box is shown checked when its stored flag is 0 and unchecked otherwise; ticking a box
     * stores 0 and unticking stores 1.
     */
    private CheckBox notifyCheckBox, lowBatteryCheckBox, tamperCheckBox;
    /**
     * statusText4 is updated alongside the inherited statusText or statusView on nearly every
     * status change, so both texts show the same state.
     */
    private TextView statusView, nameText, statusText4, roomText, eventText, infoText, configText, securityText, pan26Text, pan26MessageText;
    private TextView smartButtonText, switchText, dimmerText, curtainText, offText, onText, blinkText;
    private EditText titleEdit;
    private ScrollView scrollView;
    /**
     * Linked both ways to the current sensor's EventLogger in setupLogger.
     */
    private LoggerListView loggerList;
    /**
     * Kept so a tapped cell in IconAdapter can close the chooser. Each showIconChooser call
     * replaces it.
     */
    private AlertDialog iconDialog;
    /**
     * Icon name read at bind time with "on" appended. saveSettings uploads only when the icon tag
     * differs from it. It stays null when the stored name is empty, and any tag then compares
     * unequal.
     */
    private String originalIconName;

    /**
     * Compares the icon tag, set by bindSensorData or the chooser, with originalIconName. On a
     * difference, it writes the new name into every matching entry of Global_Value.sensors and
     * then rebuilds the whole target data from global state, not just this sensor, and uploads it.
     * Any exception while building or sending is printed and swallowed, so the global list keeps
     * the new name even when nothing is uploaded.
     */
    private void saveSettings() {
        String iconName = (String) iconImage.getTag();
        // Example: a tag of "g_doorwindow_2_on" against an originalIconName of "g_doorwindow_2_on"
        // skips everything below. Picking the default cell sets the tag to "", which differs and
        // starts the upload.
        if (iconName.equals(originalIconName) == false) {
            // Matching uses isTheSameSensor, so each entry that matches receives the name, not
            // only the first one.
            for(Sensor sensor : Global_Value.sensors){
                if(sensor.isTheSameSensor(getCurrentSensor()))
                    sensor.getTargetData().icon_name = iconName;
            }
            try {
                // rebuild and send the target data
                JSONObject jsonMain = new JSONObject();

                JSONArray jsonArray = new JSONArray();
                for (int i=0;i<Global_Value.sensors.size();i++) {
                    // Entries whose channel functype is 1 are left out of targetDatas; all others
                    // are sent with their key and trimmed icon name.
                    if(Global_Value.sensors.get(i).getChannel().functype != 1){
                        JSONObject sensorJson = new JSONObject();
                        Sensor sensor = Global_Value.sensors.get(i);
                        sensorJson.put("key", sensor.getTargetData().key);
                        String icon = "";
                        // An empty icon name is sent as "". Otherwise the name is cut to its first
                        // three underscore parts plus a trailing underscore, e.g.
                        // "g_doorwindow_2_on" becomes "g_doorwindow_2_". A name with fewer than
                        // three parts keeps the parts it has.
                        if(sensor.getTargetData().icon_name.equals("") == false){
                            String[] array = sensor.getTargetData().icon_name.split("_");
                            for (int k = 0; k < array.length && k < 3; k++)
                                icon += array[k] + "_";
                        }
                        sensorJson.put("icon_name", icon);
                        jsonArray.put(sensorJson);
                    }
                }
                jsonMain.put("targetDatas", jsonArray);

                // Only each scene's title is sent, in the order of Global_Value.sceneInfos.
                JSONArray jsonSceneArray = new JSONArray();
                for(int j=0;j< Global_Value.sceneInfos.size();j++){
                    JSONObject scene = new JSONObject();
                    scene.put("title", Global_Value.sceneInfos.get(j).title);
                    jsonSceneArray.put(scene);
                }
                jsonMain.put("targetScenes", jsonSceneArray);

                // targetTypes is added only for gateway version 2 or later. Older gateways get the
                // payload without that key.
                if(Global_Value.GatewayVersionInt >= 2){
                    JSONArray jsonArrayTargetType = new JSONArray();
                    for(int i = 0; i< Global_Value.targetTypes.size(); i++){
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("key", Global_Value.targetTypes.get(i).key);
                        jsonObject.put("type", Global_Value.targetTypes.get(i).type);
                        jsonArrayTargetType.put(jsonObject);
                    }
                    jsonMain.put("targetTypes", jsonArrayTargetType);
                }

                // Each user entry carries account, password and the rooms, scenes and macros
                // lists, copied as plain string arrays in list order. Empty lists become empty
                // arrays.
                JSONArray targetUsersArray = new JSONArray();
                for(int i=0;i<Global_Value.targetUsers.size();i++){
                    TargetUser targetUser = Global_Value.targetUsers.get(i);
                    JSONObject userObject = new JSONObject();
                    userObject.put("account", targetUser.account);
                    userObject.put("password", targetUser.password);
                    JSONArray roomArray = new JSONArray();
                    for(String userRoom : targetUser.rooms){
                        roomArray.put(userRoom);
                    }
                    userObject.put("rooms", roomArray);

                    JSONArray userSceneArray = new JSONArray();
                    for(String userScene : targetUser.scenes){
                        userSceneArray.put(userScene);
                    }
                    userObject.put("scenes", userSceneArray);

                    JSONArray userMacroArray = new JSONArray();
                    for(String userMacro : targetUser.macros){
                        userMacroArray.put(userMacro);
                    }
                    userObject.put("macros", userMacroArray);

                    targetUsersArray.put(userObject);
                }
                jsonMain.put("targetUsers", targetUsersArray);

                // Runs from the previous button click, before dismiss, so getActivity() is still
                // the hosting activity here.
                DeviceCommands.uploadTargetData(getActivity(), jsonMain);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the icon image and then its tag before calling updateDoorIcon, because updateDoorIcon
     * reads that tag. Example: a stored name of "g_doorwindow_2_" gives originalIconName
     * "g_doorwindow_2_on", the same name the chooser list offers. Only functype 13 gets the gray
     * background and the click handler that opens the chooser.
     */
    private void bindSensorData() {
        iconImage.setImageResource(getCurrentSensor().getSensorView().getIconResource());
        // This must come before updateDoorIcon on the next line: for functype 13, updateDoorIcon
        // calls getTag().equals, which needs a non-null tag.
        iconImage.setTag(getCurrentSensor().getTargetData().icon_name);
        updateDoorIcon(getCurrentSensor().getChannel().basicvalue);
        String icon = getCurrentSensor().getTargetData().icon_name;
        if(icon.equals("") == false)
            originalIconName = icon + "on";

        // Final so the click listener can capture it. The chooser shows the functype's default
        // icon in front of these entries.
        final ArrayList<String> icons = new ArrayList<>();
        icons.add("g_doorwindow_2_on");

        if(getCurrentSensor().getChannel().functype == 13){
            iconLayout.setBackgroundResource(R.drawable.bg_edittext_gray);
            iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIconChooser(icons);
                }
            });
        }
    }

    /**
     * Queries durations for channels 1 to 8, the loop index plus one. This is called only from
     * addSunriseSunsetView, which runs only for functype 420 or 430, so the else branch serves
     * 430.
     */
    private void requestSchedules(){
        if(getCurrentSensor().getChannel().functype == 420){
            for(int i=0;i<8;i++){
                DeviceCommands.queryType420Duration(getActivity(), i + 1);
            }
        }else{
            for(int i=0;i<8;i++){
                DeviceCommands.queryType430Duration(getActivity(), i + 1);
            }
        }
    }
    /**
     * Always hides pan26Section at setup. The channel row shows only for a pan26 device on a
     * nonzero channel id. Each button reads the current sensor at tap time and sends its fixed
     * value with the device's home_id.
     */
    private void setupPan26Buttons() {
        pan26Section.setVisibility(View.GONE);
        pan26ChannelRow.setVisibility(getCurrentSensor().getDevice().isPan26 && getCurrentSensor().getChannel().chid != 0 ? View.VISIBLE : View.GONE);

        offButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 0 on this channel, then flashes the tapped row yellow for 100 ms.
                DeviceCommands.sendChannelValue(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), 0, getCurrentSensor().getDevice().home_id);
                flashBackground(offButtonLayout);
            }
        });
        onButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCommands.sendChannelValue(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), 100, getCurrentSensor().getDevice().home_id);
                flashBackground(onButtonLayout);
            }
        });
        blinkButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCommands.sendChannelValue(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), 107, getCurrentSensor().getDevice().home_id);
                flashBackground(blinkButtonLayout);
            }
        });
    }
    /**
     * For each of the eight channels whose saved value differs from channelMinutes, sends the
     * saved value times 60 for channel i+1. For example, a saved 5 is sent as 300. Unchanged
     * channels, and any functype other than 420 or 430, send nothing.
     */
    private void saveSchedules(){
        if(getCurrentSensor().getChannel().functype == 420){
            for(int i=0;i<8;i++){
                if(channelMinutesSaved[i] != channelMinutes[i]){
                    DeviceCommands.sendType420Duration(getActivity(), i+1, channelMinutesSaved[i] * 60);
                }
            }
        }
        if(getCurrentSensor().getChannel().functype == 430){
            for(int i=0;i<8;i++){
                if(channelMinutesSaved[i] != channelMinutes[i]){
                    DeviceCommands.sendType430Duration(getActivity(), i+1, channelMinutesSaved[i] * 60);
                }
            }
        }
    }
    /**
     * Fills the security panel only when the gateway version is below 2 and the functype is one of
     * the nine listed; otherwise the panel is hidden. Within that case, a pan26 device's container
     * visibility is left as it is. The label, the height and which boxes show depend on the
     * functype.
     */
    private void setupSecurityOptions() {
        if (Global_Value.GatewayVersionInt < 2 &&
                (getCurrentSensor().getChannel().functype == 11 || getCurrentSensor().getChannel().functype == 12 || getCurrentSensor().getChannel().functype == 13 ||
                        getCurrentSensor().getChannel().functype == 14 || getCurrentSensor().getChannel().functype == 15 || getCurrentSensor().getChannel().functype == 17 ||
                        getCurrentSensor().getChannel().functype == 20 || getCurrentSensor().getChannel().functype == 27 || getCurrentSensor().getChannel().functype == 28))
        {
            if (!getCurrentSensor().getDevice().isPan26)
                securityContainer.setVisibility(View.VISIBLE);
            // Functypes 13 and 14 get three rows with all three boxes. Functype 27 first gets
            // three rows, then the else branch below cuts it to two and hides the tamper box.
            if (getCurrentSensor().getChannel().functype == 13 || getCurrentSensor().getChannel().functype == 14 || getCurrentSensor().getChannel().functype == 27) {
                ViewUtil.setHeight(securityDetail, ViewUtil.rowHeight * 3);
                securityText.setText(R.string.string_UI_set_security_notification);
                if (getCurrentSensor().getChannel().functype == 13 || getCurrentSensor().getChannel().functype == 14) {
                    notifyCheckBox.setText(R.string.string_message_security_door);
                } else {
                    ViewUtil.setHeight(securityDetail, ViewUtil.rowHeight * 2);
                    tamperCheckBox.setVisibility(View.GONE);
                    notifyCheckBox.setText(R.string.string_message_security_psr03);
                }

                // The channel's mainscene value 0 shows the notify box checked; any other value
                // shows it unchecked.
                if(getCurrentSensor().getChannel().mainscene == 0){
                    notifyCheckBox.setChecked(true);
                }else{
                    notifyCheckBox.setChecked(false);
                }

                // Attached after setChecked, so setting the initial state above sends no command.
                // Only a user change calls setSecurityNotify with 0 for checked or 1 for
                // unchecked.
                notifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getCurrentSensor().getChannel().mainscene = isChecked ? 0 : 1;
                        DeviceCommands.setSecurityNotify(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getChannel().mainscene, getCurrentSensor().getChannel().chid);
                    }
                });
            } else {
                // Here the notify box is hidden. Two rows hold the low battery and tamper boxes;
                // functype 28 also hides tamper and uses one row.
                ViewUtil.setHeight(securityDetail, ViewUtil.rowHeight * 2);
                if (getCurrentSensor().getChannel().functype == 28) {
                    ViewUtil.setHeight(securityDetail, ViewUtil.rowHeight);
                    tamperCheckBox.setVisibility(View.GONE);
                }
                notifyCheckBox.setVisibility(View.GONE);
                securityText.setText(R.string.string_UI_set_notification);
            }

            // The low battery and tamper flags are read from, and written to, the device's first
            // channel whatever the current channel is. The commands below also send channel 0.
            if (getCurrentSensor().getDevice().channels.get(0).lowbattnotify == 0) {
                lowBatteryCheckBox.setChecked(true);
            } else {
                lowBatteryCheckBox.setChecked(false);
            }

            if (getCurrentSensor().getDevice().channels.get(0).tampernotify == 0) {
                tamperCheckBox.setChecked(true);
            } else {
                tamperCheckBox.setChecked(false);
            }

            // As with notify, these listeners are set after the initial checked state, so only
            // user changes send commands.
            lowBatteryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        getCurrentSensor().getDevice().channels.get(0).lowbattnotify = 0;
                    } else {
                        getCurrentSensor().getDevice().channels.get(0).lowbattnotify = 1;
                    }
                    DeviceCommands.setLowBatteryNotify(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getDevice().channels.get(0).lowbattnotify, 0);
                }
            });

            tamperCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        getCurrentSensor().getDevice().channels.get(0).tampernotify = 0;
                    } else {
                        getCurrentSensor().getDevice().channels.get(0).tampernotify = 1;
                    }
                    DeviceCommands.setTamperNotify(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getDevice().channels.get(0).tampernotify, 0);
                }
            });
        } else {
            securityContainer.setVisibility(View.GONE);
        }
    }

    /**
     * For functype 44, hides the event, notify, config and security rows and gives the title the
     * white item background.
     */
    private void hidePanelsForType44() {
        if (getCurrentSensor().getChannel().functype == 44) {
            eventRow.setVisibility(View.GONE);
            notifyRow.setVisibility(View.GONE);
            configRow.setVisibility(View.GONE);
            securityRow.setVisibility(View.GONE);
            titleEdit.setBackgroundResource(R.drawable.bg_item_w);
        }
    }

    /**
     * For functype 420 or 430, hides the same rows as hidePanelsForType44 and then appends the
     * eight-channel schedule view, which also sends the duration queries.
     */
    private void setupType420Layout() {
        if (getCurrentSensor().getChannel().functype == 420 || getCurrentSensor().getChannel().functype == 430) {
            eventRow.setVisibility(View.GONE);
            notifyRow.setVisibility(View.GONE);
            configRow.setVisibility(View.GONE);
            securityRow.setVisibility(View.GONE);
            titleEdit.setBackgroundResource(R.drawable.bg_item_w);
            addSunriseSunsetView();
        }
    }

    /**
     * Wires the five panel toggles, the two previous buttons, and touch handling that lets the
     * logger list scroll inside the outer scroll view.
     */
    private void setupListeners2() {

        bindToggle(infoButton, infoDetail4, notifyRow);
        bindToggle(eventButton, eventDetail, statusRow);
        bindToggle(configButton, configDetail, configRow);
        bindToggle(securityButton, securityDetail, securityContainer);
        bindToggle(pan26Button, pan26Detail, pan26Section);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the global lock flag is 1, only a message is shown: nothing is saved and
                // the fragment stays open.
                if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                } else {
                    // The order is sensor changes, then icon and target data, then schedule
                    // durations. All three run before dismiss.
                    saveSensorChanges();
                    saveSettings();
                    saveSchedules();
                    dismiss();
                }
            }
        });
        previousLandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                } else {
                    saveSensorChanges();
                    saveSettings();
                    saveSchedules();
                    dismiss();
                }
            }
        });

        // Both listeners return false, so the views still handle the touch themselves. Touching
        // the list stops its parent from intercepting, so the list scrolls alone. Touching the
        // scroll view allows interception again.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // v is the scroll view here. The lookup finds the logger list inside it and clears
                // the disallow flag on the list's parent.
                v.findViewById(R.id.listView).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        loggerList.setOnTouchListener((new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        }));
    }

    /**
     * Inflates eight rows and sizes and scales them. Only the status texts are clickable: index 0
     * to 7 maps to channel 1 to 8. Finally it adds the view to detailLayout and sends the duration
     * queries.
     */
    private void addSunriseSunsetView() {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.view_sunrisesunset, null);
        LinearLayout layout1 = (LinearLayout) layout.findViewById(R.id.layout1);
        LinearLayout layout2 = (LinearLayout) layout.findViewById(R.id.layout2);
        LinearLayout layout3 = (LinearLayout) layout.findViewById(R.id.layout3);
        LinearLayout layout4 = (LinearLayout) layout.findViewById(R.id.layout4);
        LinearLayout layout5 = (LinearLayout) layout.findViewById(R.id.layout5);
        LinearLayout layout6 = (LinearLayout) layout.findViewById(R.id.layout6);
        LinearLayout layout7 = (LinearLayout) layout.findViewById(R.id.layout7);
        LinearLayout layout8 = (LinearLayout) layout.findViewById(R.id.layout8);
        TextView text1 = (TextView) layout.findViewById(R.id.text1);
        // text2 is looked up through a different R class than the other texts.
        TextView text2 = (TextView) layout.findViewById(com.zenvivio.libm2m.R.id.text2);
        TextView text3 = (TextView) layout.findViewById(R.id.text3);
        TextView text4 = (TextView) layout.findViewById(R.id.text4);
        TextView text5 = (TextView) layout.findViewById(R.id.text5);
        TextView text6 = (TextView) layout.findViewById(R.id.text6);
        TextView text7 = (TextView) layout.findViewById(R.id.text7);
        TextView text8 = (TextView) layout.findViewById(R.id.text8);
        TextView statusText1 = (TextView) layout.findViewById(R.id.status1);
        TextView statusText2 = (TextView) layout.findViewById(R.id.status2);
        TextView statusText3 = (TextView) layout.findViewById(R.id.status3);
        TextView statusText4 = (TextView) layout.findViewById(R.id.status4);
        TextView statusText5 = (TextView) layout.findViewById(R.id.status5);
        TextView statusText6 = (TextView) layout.findViewById(R.id.status6);
        TextView statusText7 = (TextView) layout.findViewById(R.id.status7);
        TextView statusText8 = (TextView) layout.findViewById(R.id.status8);

        // The array order matches the indices given to setupScheduleClick and the channel numbers
        // used by requestSchedules and saveSchedules.
        channelMinuteTexts = new TextView[]{statusText1, statusText2, statusText3, statusText4,
                statusText5, statusText6, statusText7, statusText8};

        setupScheduleClick(statusText1, 0);
        setupScheduleClick(statusText2, 1);
        setupScheduleClick(statusText3, 2);
        setupScheduleClick(statusText4, 3);
        setupScheduleClick(statusText5, 4);
        setupScheduleClick(statusText6, 5);
        setupScheduleClick(statusText7, 6);
        setupScheduleClick(statusText8, 7);

        ViewUtil.resizeView(getActivity(), layout1);
        ViewUtil.resizeView(getActivity(), layout2);
        ViewUtil.resizeView(getActivity(), layout3);
        ViewUtil.resizeView(getActivity(), layout4);
        ViewUtil.resizeView(getActivity(), layout5);
        ViewUtil.resizeView(getActivity(), layout6);
        ViewUtil.resizeView(getActivity(), layout7);
        ViewUtil.resizeView(getActivity(), layout8);

        ViewUtil.setHeight(layout1, ViewUtil.rowHeight);
        ViewUtil.setHeight(layout2, ViewUtil.rowHeight);
        ViewUtil.setHeight(layout3, ViewUtil.rowHeight);
        ViewUtil.setHeight(layout4, ViewUtil.rowHeight);
        ViewUtil.setHeight(layout5, ViewUtil.rowHeight);
        ViewUtil.setHeight(layout6, ViewUtil.rowHeight);
        ViewUtil.setHeight(layout7, ViewUtil.rowHeight);
        ViewUtil.setHeight(layout8, ViewUtil.rowHeight);

        ViewUtil.scaleTextSize(getActivity(), text1);
        ViewUtil.scaleTextSize(getActivity(), text2);
        ViewUtil.scaleTextSize(getActivity(), text3);
        ViewUtil.scaleTextSize(getActivity(), text4);
        ViewUtil.scaleTextSize(getActivity(), text5);
        ViewUtil.scaleTextSize(getActivity(), text6);
        ViewUtil.scaleTextSize(getActivity(), text7);
        ViewUtil.scaleTextSize(getActivity(), text8);

        ViewUtil.scaleTextSize(getActivity(), statusText1);
        ViewUtil.scaleTextSize(getActivity(), statusText2);
        ViewUtil.scaleTextSize(getActivity(), statusText3);
        ViewUtil.scaleTextSize(getActivity(), statusText4);
        ViewUtil.scaleTextSize(getActivity(), statusText5);
        ViewUtil.scaleTextSize(getActivity(), statusText6);
        ViewUtil.scaleTextSize(getActivity(), statusText7);
        ViewUtil.scaleTextSize(getActivity(), statusText8);

        // Inflated without a parent, so it is attached here, at the end of detailLayout.
        detailLayout.addView(layout);

        // Sent last, so channelMinuteTexts and the click handlers exist before any duration query
        // goes out.
        requestSchedules();
    }

    /**
     * Runs a 5000 ms timer ticking every 500 ms that swaps the pir icon, starting with the on
     * image, for about ten swaps. It then leaves the off image and clears both status texts. The
     * one-element array lets the anonymous timer change the flag. Each call starts a new timer
     * without stopping an earlier one.
     */
    private void flashEventIndicator() {
        final Boolean[] isPIROn = {true};
        statusText.setText(R.string.event_trigger);
        CountDownTimer timer = new CountDownTimer(5000, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (isPIROn[0])
                    sensorIcon.setImageResource(R.drawable.g_pir_on);
                else
                    sensorIcon.setImageResource(R.drawable.g_pir_off);
                isPIROn[0] = !isPIROn[0];
            }

            @Override
            public void onFinish() {
                sensorIcon.setImageResource(R.drawable.g_pir_off);
                statusText.setText("");
                statusText4.setText("");
            }
        };
        timer.start();
    }

    /**
     * Sizes the rows, then sets heights in multiples of ViewUtil.rowHeight and scales the texts,
     * buttons and icon.
     */
    private void applyLayoutSizes() {
        ViewUtil.scaleLayout(getActivity(), detailLayout);
        ViewUtil.resizeView(getActivity(), infoRow);
        ViewUtil.resizeView(getActivity(), eventRow);
        ViewUtil.resizeView(getActivity(), statusRow);
        ViewUtil.resizeView(getActivity(), notifyRow);
        ViewUtil.resizeView(getActivity(), configRow);
        ViewUtil.resizeView(getActivity(), securityContainer);
        ViewUtil.resizeView(getActivity(), pan26Section);
        ViewUtil.resizeView(getActivity(), pan26ChannelRow);

        ViewUtil.setHeight(infoRow, ViewUtil.rowHeight);
        ViewUtil.setHeight(eventRow, ViewUtil.rowHeight);
        ViewUtil.setHeight(eventLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(eventDetail, ViewUtil.rowHeight * 3);

        ViewUtil.setHeight(infoLayout, ViewUtil.rowHeight);
        // The info panel is 4.5 rows, truncated to int. For example, a rowHeight of 45 gives 202
        // rather than 202.5.
        ViewUtil.setHeight(infoDetail4, (int)(ViewUtil.rowHeight * 4.5));

        ViewUtil.setHeight(configLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(configDetail, ViewUtil.rowHeight * 4);

        ViewUtil.setHeight(securityLayout, ViewUtil.rowHeight);
        ViewUtil.setHeight(pan26Layout, ViewUtil.rowHeight);
        ViewUtil.setHeight(pan26Detail, ViewUtil.rowHeight * 2);
        ViewUtil.setHeight(pan26ChannelRow, ViewUtil.rowHeight);

        ViewUtil.scaleTextSize(getActivity(), roomText);
        ViewUtil.scaleTextSize(getActivity(), eventText);
        ViewUtil.scaleTextSize(getActivity(), infoText);
        ViewUtil.scaleTextSize(getActivity(), nameText);
        ViewUtil.scaleTextSize(getActivity(), statusText4);
        ViewUtil.scaleTextSize(getActivity(), configText);
        ViewUtil.scaleTextSize(getActivity(), securityText);
        ViewUtil.scaleTextSize(getActivity(), pan26Text);
        ViewUtil.scaleTextSize(getActivity(), pan26MessageText);
        ViewUtil.scaleTextSize(getActivity(), smartButtonText);
        ViewUtil.scaleTextSize(getActivity(), switchText);
        ViewUtil.scaleTextSize(getActivity(), dimmerText);
        ViewUtil.scaleTextSize(getActivity(), curtainText);
        // CheckBox is a TextView subclass, so these casts only widen the type and scaling applies
        // to the box labels.
        ViewUtil.scaleTextSize(getActivity(), (TextView) notifyCheckBox);
        ViewUtil.scaleTextSize(getActivity(), (TextView) lowBatteryCheckBox);
        ViewUtil.scaleTextSize(getActivity(), (TextView) tamperCheckBox);
        ViewUtil.scaleTextSize(getActivity(), offText);
        ViewUtil.scaleTextSize(getActivity(), onText);
        ViewUtil.scaleTextSize(getActivity(), blinkText);

        ViewUtil.resizeView(getActivity(), eventButton);
        ViewUtil.resizeView(getActivity(), infoButton);
        ViewUtil.resizeView(getActivity(), configButton);
        ViewUtil.resizeView(getActivity(), securityButton);
        ViewUtil.resizeView(getActivity(), pan26Button);

        ViewUtil.resizeView(getActivity(), smartButtonLayout);
        ViewUtil.resizeView(getActivity(), switchLayout);
        ViewUtil.resizeView(getActivity(), dimmerLayout);
        ViewUtil.resizeView(getActivity(), curtainLayout);
        ViewUtil.resizeView(getActivity(), offButtonLayout);
        ViewUtil.resizeView(getActivity(), onButtonLayout);
        ViewUtil.resizeView(getActivity(), blinkButtonLayout);

        ViewUtil.resizeView(getActivity(), titleEdit);
        ViewUtil.scaleView(getActivity(), smartButtonLayout);
        ViewUtil.scaleView(getActivity(), switchLayout);
        ViewUtil.scaleView(getActivity(), dimmerLayout);
        ViewUtil.scaleView(getActivity(), curtainLayout);
        ViewUtil.scaleIcon(getActivity(), iconImage);
    }

    /**
     * Registers the list with the sensor's logger and sets the logger on the list, linking them in
     * both directions.
     */
    private void setupLogger() {
        EventLogger eventLogger = getCurrentSensor().getLogger();
        eventLogger.registerView(loggerList);
        loggerList.setLogger(eventLogger);
    }

    /**
     * Each call keeps its own open flag, starting closed, in a one-element array, and loads its
     * own pair of animations, so the five panels toggle independently. Each click flips the flag,
     * animates the detail panel and updates the arrow image.
     */
    private void bindToggle(final ImageView button, final LinearLayout detail, final LinearLayout row) {
        final int[] isToggleOn = {0};
        final Animation animShow = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation animHide = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the config toggle hides the soft keyboard, using the fragment view's window
                // token.
                if (button == configButton)
                    ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                Animation.AnimationListener listener;
                Animation anim;
                // Closing clears the row background at once, but sets the detail panel to GONE
                // only when the hide animation ends, so the panel stays on screen while it
                // shrinks.
                if (isToggleOn[0] == 1) {
                    isToggleOn[0] = 0;
                    detail.startAnimation(animHide);
                    row.setBackgroundResource(R.drawable.bg_none);
                    listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detail.setVisibility(View.GONE);
                        }
                    };
                    anim = animHide;
                } else {
                    isToggleOn[0] = 1;
                    // Opening makes the panel INVISIBLE while the show animation plays. The end
                    // handler makes it VISIBLE and gives the row the white item background.
                    detail.setVisibility(View.INVISIBLE);
                    detail.startAnimation(animShow);

                    listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detail.setVisibility(View.VISIBLE);
                            row.setBackgroundResource(R.drawable.bg_item_w);
                        }
                    };
                    anim = animShow;
                }
                // Each click replaces the listener on the chosen animation object, so that object
                // only runs the end handler set by the latest click.
                anim.setAnimationListener(listener);
                // The arrow changes right away on the click, not when the animation ends.
                button.setImageResource(isToggleOn[0] == 0 ? R.drawable.g_listr : R.drawable.g_listd);
            }
        });
    }

    /**
     * Turns the row yellow and restores bg_item 100 ms later. The Handler posts to the calling
     * thread's looper, which is the UI thread for click callbacks.
     */
    private void flashBackground(final LinearLayout row){
        row.setBackgroundResource(R.drawable.bg_yellow);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                row.setBackgroundResource(R.drawable.bg_item);
            }
        }, 100);
    }

    /**
     * Acts only for functype 13. Any nonzero value shows open and 0 shows closed, and both status
     * texts change with it. Example: with an empty tag and a manual_lock of 1, the value 255 ends
     * on g_dooropenlock.
     */
    private void updateDoorIcon(int basicValue) {
        if (getCurrentSensor().getChannel().functype == 13) {
            if (basicValue != 0) {
                // The style 2 icon is used only when the tag is non-empty and there is no lock
                // state, meaning notification is null or manual_lock is negative. Otherwise the
                // style 1 icon is set first.
                if(!iconImage.getTag().equals("") && (getCurrentSensor().getDevice().zwaveInfo.notification == null
                        || getCurrentSensor().getDevice().zwaveInfo.notification.accessControl.manual_lock < 0)){
                    sensorIcon.setImageResource(R.drawable.g_doorwindow_2_on); // open
                }else {
                    sensorIcon.setImageResource(R.drawable.g_doorwindow_1_on); // open
                    // When the device reports manual_lock of 0 or above, the style 1 icon is
                    // replaced: a value of 1 gives the locked image, and any other value gives the
                    // unlocked image.
                    if(getCurrentSensor().getDevice().zwaveInfo.notification != null
                            && getCurrentSensor().getDevice().zwaveInfo.notification.accessControl.manual_lock >= 0){
                        if(getCurrentSensor().getDevice().zwaveInfo.notification.accessControl.manual_lock == 1){
                            sensorIcon.setImageResource(R.drawable.g_dooropenlock);
                        }else {
                            sensorIcon.setImageResource(R.drawable.g_dooropenunlock);
                        }
                    }
                }
                statusText.setText(R.string.sensor_status_open);
                statusText4.setText(R.string.sensor_status_open);
            } else {
                // The closed branch picks its icon the same way as the open branch above, using
                // the off and lock or unlock images.
                if(!iconImage.getTag().equals("") && (getCurrentSensor().getDevice().zwaveInfo.notification == null
                        || getCurrentSensor().getDevice().zwaveInfo.notification.accessControl.manual_lock < 0)) {
                    sensorIcon.setImageResource(R.drawable.g_doorwindow_2_off); // close
                }else {
                    sensorIcon.setImageResource(R.drawable.g_doorwindow_1_off); // close
                    if (getCurrentSensor().getDevice().zwaveInfo.notification != null
                            && getCurrentSensor().getDevice().zwaveInfo.notification.accessControl.manual_lock >= 0) {
                        if (getCurrentSensor().getDevice().zwaveInfo.notification.accessControl.manual_lock == 1) {
                            sensorIcon.setImageResource(R.drawable.g_doorlock);
                        } else {
                            sensorIcon.setImageResource(R.drawable.g_doorunlock);
                        }
                    }
                }
                statusText.setText(R.string.sensor_status_close);
                statusText4.setText(R.string.sensor_status_close);
            }
        }
    }

    /**
     * Maps the value to the icon and text: 0 is closed, 255 is open, 3 is closed with locked, and
     * 2 is closed with unlocked. For example, 3 gives the close and lock strings joined by "/".
     * Any other value leaves the icon and texts unchanged.
     */
    private void showDoorStatus(int basicValue){
        String strOpen = getString(R.string.sensor_status_open);
        String strClose = getString(R.string.sensor_status_close);
        String strLock = getString(R.string.sensor_status_doorlock_lock);
        String strUnlock = getString(R.string.sensor_status_doorlock_unlock);
        switch(basicValue){
            case 0:
                sensorIcon.setImageResource(R.drawable.g_doorwindow_1_off);;
                statusText.setText(strClose);
                statusText4.setText(strClose);
                break;
            case 255:
                sensorIcon.setImageResource(R.drawable.g_doorwindow_1_on);;
                statusText.setText(strOpen);
                statusText4.setText(strOpen);
                break;
            case 3:
                sensorIcon.setImageResource(R.drawable.g_doorlock);;
                statusText.setText(String.format("%s/%s", strClose, strLock));
                statusText4.setText(String.format("%s/%s", strClose, strLock));
                break;
            case 2:
                sensorIcon.setImageResource(R.drawable.g_doorunlock);;
                statusText.setText(String.format("%s/%s", strClose, strUnlock));
                statusText4.setText(String.format("%s/%s", strClose, strUnlock));
                break;
        }
    }

    /**
     * Acts only on events whose uid and chid match the current device and channel. The extras must
     * be present; a missing key reads as 0.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int functype = getCurrentSensor().getChannel().functype;
            int eventCode = intent.getExtras().getInt("event_code");
            int eventDeviceUid = intent.getExtras().getInt("uid");
            int evnetChid = intent.getExtras().getInt("chid");
            if(eventDeviceUid == getCurrentSensor().getDevice().uid && evnetChid == getCurrentSensor().getChannel().chid){
                // Example: code 4403 divided by 100 is 44, so the text becomes the remote button
                // string followed by 4403 % 4400, which is 3. Codes 4400 to 4499 give suffixes 0
                // to 99. No switch case below matches these codes.
                if(eventCode/100 == 44){
                    String text = getString(R.string.sensor_status_remote_button)+ eventCode % 4400;
                    statusView.setText(text);
                    statusText4.setText(text);
                }

                // Reset for every matching event, so the red tamper color lasts only until the
                // next event for this channel.
                statusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_grey));
                switch (eventCode) {
                    // Code 4101 flashes the indicator only when the functype is 14.
                    case 4101:
                        if (functype == 14) {
                            flashEventIndicator();
                        }
                        break;
                    // For functype 45 the door state comes from the "basicvalue" extra.
                    // Bundle.getInt returns 0 when the key is missing, which shows closed.
                    case 4102:
                        if (functype == 13) {
                            updateDoorIcon(255);
                        } else if(functype == 45){
                            int doorStatus = intent.getExtras().getInt("basicvalue");
                            showDoorStatus(doorStatus);
                        }
                        break;
                    case 4103:
                        if (functype == 13) {
                            updateDoorIcon(0);
                        } else if(functype == 45){
                            int doorStatus = intent.getExtras().getInt("basicvalue");
                            showDoorStatus(doorStatus);
                        }
                        break;
                    // These codes show the sensor view's current status in both status texts.
                    case 4104:
                    case 4105:
                    case 4106:
                    case 4119:
                    case 4127:
                    case 4805:
                        statusView.setText(getCurrentSensor().getSensorView().getStatus());
                        statusText4.setText(getCurrentSensor().getSensorView().getStatus());
                        break;
                    // As with the codes above, the status is refreshed, and functype 45 also
                    // redraws its door state from "basicvalue".
                    case 4107:
                    case 4801:
                    case 4802:
                    case 4803:
                    case 5002:
                    case 5102:
                        statusView.setText(getCurrentSensor().getSensorView().getStatus());
                        statusText4.setText(getCurrentSensor().getSensorView().getStatus());
                        if(functype == 45){
                            int doorStatus = intent.getExtras().getInt("basicvalue");
                            showDoorStatus(doorStatus);
                        }
                        break;
                    case 4700:
                        if(functype == 45){
                            int doorStatus = intent.getExtras().getInt("basicvalue");
                            showDoorStatus(doorStatus);
                        }
                        break;
                    case 4122:
                        String text2 = getString(R.string.sensor_status_remote_panic);
                        statusView.setText(text2);
                        statusText4.setText(text2);
                        break;
                    // Code 4001 shows the tampered text in red on statusText only; statusText4 is
                    // left as it is.
                    case 4001:
                        statusText.setText(R.string.event_tampered);
                        statusText.setTextColor(Color.RED);
                        break;
                }
            }
        }
    };

    /**
     * The click opens the minutes picker with the text view, the channel number index plus one,
     * and the current channelMinutesSaved value for that index.
     */
    private void setupScheduleClick(final TextView text, final int index){
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMinutesPicker(getActivity(), text, index + 1, channelMinutesSaved[index]);
            }
        });
    }

    /**
     * Builds a grid dialog of the default icon plus the given icons and keeps it in iconDialog, so
     * a tapped cell can close it.
     */
    public void showIconChooser(final ArrayList<String> icons){
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_icon_choose, null);
        GridView gridView = (GridView) view.findViewById(R.id.icon_grid);
        gridView.setAdapter(new IconAdapter(getActivity(), icons));
        builder.setView(view);
        iconDialog = builder.show();
    }

    /**
     * Runs after onCreateView has bound every field. Sizing comes first, then the
     * functype-specific panels, then listeners. bindSensorData comes last and sets the icon tag
     * that updateDoorIcon and saveSettings read.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyLayoutSizes();
        setupLogger();
        setupType420Layout();
        hidePanelsForType44();
        setupSecurityOptions();
        setupListeners2();
        setupPan26Buttons();
        bindSensorData();
    }

    /**
     * Only inflates the layout and binds fields; all setup happens in onActivityCreated, which
     * relies on these fields being set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sensor_fragment_default, container, false);

        // Generic ids map to rows: layout1 to layout7 are the info, event, status, notify, config,
        // security and security container rows, and layout15 and layout17 are the pan26 rows.
        infoRow = (LinearLayout) view.findViewById(R.id.layout1);
        eventRow = (LinearLayout) view.findViewById(R.id.layout2);
        statusRow = (LinearLayout) view.findViewById(R.id.layout3);
        notifyRow = (LinearLayout) view.findViewById(R.id.layout4);
        configRow = (LinearLayout) view.findViewById(R.id.layout5);
        securityRow = (LinearLayout) view.findViewById(R.id.layout6);
        securityContainer = (LinearLayout) view.findViewById(R.id.layout7);

        pan26Section = (LinearLayout) view.findViewById(R.id.layout15);
        pan26ChannelRow = (LinearLayout) view.findViewById(R.id.layout17);

        //sensor event logger
        loggerList = (LoggerListView) view.findViewById(R.id.listView);

        //text_view
        roomText = (TextView) view.findViewById(R.id.text_room);
        eventText = (TextView) view.findViewById(R.id.text_event);
        infoText = (TextView) view.findViewById(R.id.text_info);
        nameText = (TextView) view.findViewById(R.id.text_name);
        statusText4 = (TextView) view.findViewById(R.id.text_status);
        configText = (TextView) view.findViewById(R.id.text_config);
        securityText = (TextView) view.findViewById(R.id.text_security);
        pan26Text = (TextView) view.findViewById(R.id.text_pan26);
        pan26MessageText = (TextView) view.findViewById(R.id.text_pan26_message);
        smartButtonText = (TextView) view.findViewById(R.id.text_pan26_smart_button);
        switchText = (TextView) view.findViewById(R.id.text_pan26_switch);
        dimmerText = (TextView) view.findViewById(R.id.text_pan26_dimmer);
        curtainText = (TextView) view.findViewById(R.id.text_pan26_curtain);
        offText = (TextView) view.findViewById(R.id.text_btn_off);
        onText = (TextView) view.findViewById(R.id.text_btn_on);
        blinkText = (TextView) view.findViewById(R.id.text_btn_blink);

        //edit_view
        titleEdit = (EditText) view.findViewById(R.id.sensor_title);


        //layout
        detailLayout = (LinearLayout) view.findViewById(R.id.detail_layout);
        eventLayout = (LinearLayout) view.findViewById(R.id.layout_event);
        infoLayout = (LinearLayout) view.findViewById(R.id.layout_info);
        configLayout = (LinearLayout) view.findViewById(R.id.layout_config);
        securityLayout = (LinearLayout) view.findViewById(R.id.layout_security);
        pan26Layout = (LinearLayout) view.findViewById(R.id.layout_pan26);
        smartButtonLayout = (LinearLayout) view.findViewById(R.id.layout_pan26_smart_button);
        switchLayout = (LinearLayout) view.findViewById(R.id.layout_pan26_switch);
        dimmerLayout = (LinearLayout) view.findViewById(R.id.layout_pan26_dimmer);
        curtainLayout = (LinearLayout) view.findViewById(R.id.layout_pan26_curtain);


        //detail
        eventDetail = (LinearLayout) view.findViewById(R.id.event_detail);
        infoDetail4 = (LinearLayout) view.findViewById(R.id.info_detail);
        configDetail = (LinearLayout) view.findViewById(R.id.config_detail);
        securityDetail = (LinearLayout) view.findViewById(R.id.security_detail);
        pan26Detail = (LinearLayout) view.findViewById(R.id.pan26_detail);
        offButtonLayout = (LinearLayout) view.findViewById(R.id.layout_btn_off);
        onButtonLayout = (LinearLayout) view.findViewById(R.id.layout_btn_on);
        blinkButtonLayout = (LinearLayout) view.findViewById(R.id.layout_btn_blink);

        //iconlayout
        iconLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);

        //imageview
        eventButton = (ImageView) view.findViewById(R.id.btn_event);
        infoButton = (ImageView) view.findViewById(R.id.btn_info);
        configButton = (ImageView) view.findViewById(R.id.btn_config);
        securityButton = (ImageView) view.findViewById(R.id.btn_security);
        pan26Button = (ImageView) view.findViewById(R.id.btn_pan26);

        //icon
        iconImage = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.icon);

        //init the status of the sensor
        scrollView = (ScrollView) view.findViewById(com.zenvivio.libm2m.R.id.scrollView);
        statusView = (TextView) view.findViewById(R.id.status);

        //check_box
        notifyCheckBox = (CheckBox) view.findViewById(R.id.checkbox1);
        lowBatteryCheckBox = (CheckBox) view.findViewById(R.id.checkbox2);
        tamperCheckBox = (CheckBox) view.findViewById(R.id.checkbox3);

        return view;
    }

    /**
     * Unregisters the receiver so no status updates reach the views while paused. It pairs with
     * the registration in onResume.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered on each pause, so the receiver is registered
        // at most once at a time, for the "Event" action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver,
                new IntentFilter("Event"));
    }

    /**
     * Cell 0 shows the functype's default icon and clears the tag. Cell n shows icons entry n-1
     * and sets the tag to that name. Tapping any cell closes the dialog, updates iconImage and
     * redraws the door icon.
     */
    class IconAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> icons;
        public IconAdapter(Context context, ArrayList<String> icons){
            this.context = context;
            this.icons = icons;
        }
        @Override
        public int getCount() {
            // One extra cell for the default icon. A list with one entry gives two cells.
            return icons.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Cells are built directly from their position, so getItem returns no object.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // convertView is not reused; each call inflates a new cell.
            if (position == 0) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_room_icon, parent, false);
                ImageView icon = (ImageView) view.findViewById(R.id.Image);
                if(icon.getLayoutParams() != null)
                    ViewUtil.scaleView(context, (View) icon);
                // The image name comes from iconNameFor with the channel functype, and "icon_door"
                // is passed as the third argument to getDrawableId.
                icon.setImageResource(ViewUtil.getDrawableId(context, iconNameFor(context, getCurrentSensor().getChannel().functype), "icon_door"));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iconDialog.dismiss();
                        iconImage.setImageResource(ViewUtil.getDrawableId(context, iconNameFor(context, getCurrentSensor().getChannel().functype), "icon_door"));
                        // The empty tag marks the default icon. saveSettings then uploads an empty
                        // icon_name, and updateDoorIcon picks the style 1 image.
                        iconImage.setTag("");
                        updateDoorIcon(getCurrentSensor().getChannel().basicvalue);
                    }
                });
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_room_icon, parent, false);
                ImageView icon = (ImageView) view.findViewById(R.id.Image);
                if(icon.getLayoutParams() != null)
                    ViewUtil.scaleView(context, (View) icon);
                icon.setImageResource(ViewUtil.getDrawableId(context, icons.get(position - 1), "icon_door"));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iconDialog.dismiss();
                        iconImage.setImageResource(ViewUtil.getDrawableId(context, icons.get(position - 1), "icon_door"));
                        // The tag holds the full list name, such as "g_doorwindow_2_on". The
                        // upload trims it to its first three parts.
                        iconImage.setTag(icons.get(position - 1));
                        // Redraws sensorIcon at once, because updateDoorIcon picks the icon style
                        // from the tag just set.
                        updateDoorIcon(getCurrentSensor().getChannel().basicvalue);
                    }

                });
            }
            return view;
        }
    }
}
