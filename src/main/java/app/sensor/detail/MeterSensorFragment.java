/*
 * Runs the detail screen for one switchable or metered channel. It binds the meter layout and
 * shows the channel's on/off state as an icon and status text. It sends switch, icon, key-type,
 * low-battery and user-code commands through DeviceCommands. onCreateView binds every widget field
 * first; onActivityCreated then runs the setup methods in a fixed order, and each one reads the
 * current sensor and hides or wires the sections that apply to its functype, device uid, gateway
 * version and flags. Replies arrive as local broadcasts to statusReceiver, which is registered
 * only between onResume and onPause. Timers and boolean fields shared by click handlers and the
 * receiver throttle taps and match replies to requests.
 */
package app.sensor.detail;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.TargetUser;
import alnenix.com.Main.Defined.UsercodeUser;
import alnenix.com.Main.Defined.YaleUserIdMap;
import alnenix.com.Main.Defined.ZigbeeUsercodeInfo;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.LoggerListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterSensorFragment extends SensorDetailFragment {
    /**
     * Besides naming the fragment, this string is the IntentFilter action that onResume registers
     * statusReceiver under, so senders of status broadcasts must use exactly this value.
     */
    public static String FRAGMENT_TAG = "MeterSensorFragment";


    /**
     * Last known switch state of the channel. The on and off buttons write 255 and 0. Broadcasts
     * write basicvalue or sensorvalue into it. updateStateIcon and showValue read it: lock and
     * socket branches treat any nonzero value as on, while the meter branch uses a threshold of
     * 20.
     */
    public int stateValue=0;
    /**
     * Gates cmd 208 replies in the older-gateway code section. A Get tap sets it false, and the
     * 3-second timer started by that tap sets it true again, so only replies arriving after that
     * delay reach codeEdit.
     */
    private Boolean codeInputEnabled=false;

    /**
     * Slot number (1 to 30, from the spinner) of the last user code requested. The cmd 213 handler
     * shows only the entry whose user_id equals it. The iZB path resets it to 0 after a match, and
     * 0 is outside the spinner's range.
     */
    private int pendingUserId=0;
    /**
     * Index of the highlighted key-type row: 0 toggle, 1 push, 2 switch. It is read from
     * pan27Info.key_type and written by the three row clicks.
     */
    private int keyType;
    /**
     * Set only by checkIzbModule and never cleared. applyLayoutSizes, setupUsercodeSpinner and
     * setupDoorlockRefresh read it during setup, so it must be set before they run.
     */
    private Boolean isIzbModule=false;
    /**
     * While true on an iZB device, taps on the on and off buttons are ignored. startTempLock sets
     * it; dimTimer's onFinish or onResume clears it.
     */
    private Boolean buttonsDimmed=false;
    /**
     * While true, the iZB user-code buttons (remove, get, set and the remove-all confirmation) do
     * nothing. disableButtonsTemporarily sets it for 5 seconds; onResume also clears it.
     */
    private Boolean buttonsLocked=false;
    /**
     * Blocks repeated taps on the door-lock refresh button for the 2 seconds after a tap.
     */
    private Boolean doorlockBusy=false;
    /**
     * Last code text of at most 10 characters accepted by the iZB watcher. Longer input is rolled
     * back to this value.
     */
    private String lastCode="";

    /**
     * Called from the back buttons after saveSensorChanges. Nothing happens unless iconView's tag
     * differs from iconTag, which setupIcon captured when the screen opened. When it differs, the
     * new name is stored in the shared sensor list, the whole target set is uploaded, and with
     * forSiSolar the channel's functype is switched as well.
     */
    private void saveSensorSettings() {
        String iconName = (String) iconView.getTag();
        if (!iconName.equals(iconTag)) {
            // icon changed: update the local sensor list and send the target data
            for (Sensor s:Global_Value.sensors) {
                if (s.isTheSameSensor(getCurrentSensor()))
                    s.getTargetData().icon_name = iconName;
            }
            // The upload carries the complete lists from Global_Value (target data, scene titles,
            // target types on gateway 2 or later, and users), not just the changed sensor. Every
            // entry is resent alongside the new icon.
            try {
                JSONObject newObject = new JSONObject();
                JSONArray targetDatas = new JSONArray();
                for (int i = 0 ;i < Global_Value.sensors.size() ;++i)
                {
                    // Channels whose functype is 1 are left out of targetDatas entirely.
                    if(Global_Value.sensors.get(i).getChannel().functype != 1) {
                        JSONObject target = new JSONObject();
                        Sensor sen = Global_Value.sensors.get(i);
                        target.put("key", sen.getTargetData().key);
                        String outputIcon="";
                        // only the first three "_" parts are kept, with a trailing "_". For
                        // example "g_meter_7_on" is stored as "g_meter_7_". A name with fewer than
                        // three parts keeps the parts it has.
                        if(!sen.getTargetData().icon_name.equals("")) {
                            String[] Items = sen.getTargetData().icon_name.split("_");
                            for (int j = 0; j < Items.length && j < 3; j++)
                                outputIcon += Items[j] + "_";
                        }
                        // An empty icon_name, which the default cell of the icon chooser sets, is
                        // sent as an empty string.
                        target.put("icon_name", outputIcon);
                        targetDatas.put(target);
                    }
                }
                newObject.put("targetDatas", targetDatas);

                JSONArray targetScenes = new JSONArray();
                for(int i = 0;i<Global_Value.sceneInfos.size();i++) {
                    JSONObject tranObject = new JSONObject();
                    tranObject.put("title", Global_Value.sceneInfos.get(i).title);
                    targetScenes.put(tranObject);
                }
                newObject.put("targetScenes", targetScenes);

                // targetTypes is added only when GatewayVersionInt is 2 or more. Older gateways
                // receive a payload without that key.
                if(Global_Value.GatewayVersionInt >= 2) {
                    JSONArray targetTypes = new JSONArray();
                    for(int i = 0;i<Global_Value.targetTypes.size();i++) {
                        JSONObject tranObject = new JSONObject();
                        tranObject.put("key",Global_Value.targetTypes.get(i).key);
                        tranObject.put("type",Global_Value.targetTypes.get(i).type);
                        targetTypes.put(tranObject);
                    }
                    newObject.put("targetTypes", targetTypes);
                }


                // Each user becomes an object with account, password, and rooms, scenes and macros
                // arrays copied element by element from the TargetUser lists.
                JSONArray targetUsers = new JSONArray();
                for(int i = 0;i<Global_Value.targetUsers.size();i++) {
                    TargetUser tmpUsertarget;
                    tmpUsertarget = Global_Value.targetUsers.get(i);

                    JSONObject tranObject = new JSONObject();
                    tranObject.put("account",tmpUsertarget.account);
                    tranObject.put("password",tmpUsertarget.password);

                    JSONArray targetRooms = new JSONArray();
                    for(String tmpRoom:tmpUsertarget.rooms) {
                        targetRooms.put(tmpRoom);
                    }
                    tranObject.put("rooms", targetRooms);

                    JSONArray userScenes = new JSONArray();
                    for(String tmpScene:tmpUsertarget.scenes) {
                        userScenes.put(tmpScene);
                    }
                    tranObject.put("scenes", userScenes);

                    JSONArray targetMacros = new JSONArray();
                    for(String tmpMacro:tmpUsertarget.macros) {
                        targetMacros.put(tmpMacro);
                    }
                    tranObject.put("macros", targetMacros);

                    targetUsers.put(tranObject);
                }
                newObject.put("targetUsers", targetUsers);

                // Any exception while building or uploading is printed and swallowed. The
                // forSiSolar functype step below still runs afterwards.
                DeviceCommands.uploadTargetData(getActivity(), newObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The chosen icon decides the functype. "g_meter_12_on" gives 31, and every other tag,
            // including the empty default, gives 23. The value is both sent to the device and
            // written into the local channel, so later updateStateIcon and showValue calls use the
            // new functype.
            if(Global_Value.forSiSolar) {
                if(iconName.equals("g_meter_12_on"))
                    DeviceCommands.setFunctype(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getChannel().chid, 31);
                else
                    DeviceCommands.setFunctype(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getChannel().chid, 23);

                if(iconName.equals("g_meter_12_on"))
                    getCurrentSensor().getChannel().functype = 31;
                else
                    getCurrentSensor().getChannel().functype = 23;
            }
        }
    }

    /**
     * Draws the stored icon, sets iconView's tag to the stored name and draws the state icon from
     * stateValue. It also records iconTag for change detection and, unless the functype rules
     * exclude the channel, makes iconBackground open the icon chooser.
     */
    private void setupIcon() {
        iconView.setImageResource(getCurrentSensor().getSensorView().getIconResource());

        iconView.setTag(getCurrentSensor().getTargetData().icon_name);
        // updateStateIcon reads iconView's tag to choose between a named icon and the built-in
        // images, so the tag must be set on the line before.
        updateStateIcon(stateValue, getCurrentSensor().getChannel().functype, true);

        String iconName = getCurrentSensor().getTargetData().icon_name;
        if (!iconName.equals(""))
            iconTag =  iconName + "on";

        // saveSensorSettings compares the tag against this value, so an icon is uploaded only when
        // the chooser changed the tag.
        iconTag = getCurrentSensor().getTargetData().icon_name;
        final ArrayList<String> icons = new ArrayList<String>();

        // i runs from 1 to 8, giving "g_meter_1_on" through "g_meter_8_on". The chooser grid shows
        // these eight plus a default cell in front, nine cells in all.
        for (int i=1; i<9; i++) {
            icons.add("g_meter_" + String.valueOf(i) + "_on");
        }

        // The two branches differ only in that older gateways also exclude device uid 510.
        if(Global_Value.GatewayVersionInt >= 2) {
            if(getCurrentSensor().getChannel().functype == 31
                    || getCurrentSensor().getChannel().functype == 36
                    || getCurrentSensor().getChannel().functype == 29) {
                // Returning here leaves iconBackground without a click listener or the gray
                // background, so the icon cannot be changed for functypes 31, 36 and 29.
                return;
            }

            iconBackground.setBackgroundResource(R.drawable.bg_edittext_gray);
            iconBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIconChooser(icons);
                }
            });
        }
        else {
            if (getCurrentSensor().getChannel().functype == 31
                    || getCurrentSensor().getChannel().functype == 36
                    || getCurrentSensor().getChannel().functype == 29
                    || getCurrentSensor().getDevice().uid == 510) {
                return;
            }

            iconBackground.setBackgroundResource(R.drawable.bg_edittext_gray);
            iconBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIconChooser(icons);
                }
            });
        }

    }

    /**
     * Pressing Enter or the Done action hides the soft keyboard. The listener returns false, so
     * the EditText still applies its default handling of the action.
     */
    private void setupCodeEditor() {
        codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    ViewUtil.hideKeyboard(getActivity(),codeEdit.getWindowToken());
                }
                return false;
            }
        });
    }


    /**
     * Always hides the pan26 section. Its toggle is still bound in setupClickListeners2.
     */
    private void hidePan26Layout() {
        pan26Layout.setVisibility(View.GONE);
    }


    /**
     * When the interface home_id matches the literal and the device uid is 257 or 1025, the info,
     * config and usercode sections give way to the key-type picker. Other devices with the same
     * home_id only lose those three sections, and every other home_id is left unchanged.
     */
    private void setupPan27() {
        if((getCurrentSensor().getInterface().home_id.equals("PAN27")) &&
                (getCurrentSensor().getDevice().uid == 257 || getCurrentSensor().getDevice().uid == 1025)) {
            infoLayout.setVisibility(View.GONE);
            configLayout.setVisibility(View.GONE);
            usercodeLayout.setVisibility(View.GONE);
            pan27Layout.setVisibility(View.VISIBLE);

            // key_type is indexed by chid - 1 because channel ids start at 1. For example, chid 2
            // reads key_type[1].
            keyType =  getCurrentSensor().getDevice().pan27Info.key_type[getCurrentSensor().getChannel().chid-1];
            highlightKeyType();

            // Each row click sets keyType and calls applyKeyType, which highlights the row at once
            // and sends the command. A later cmd 56 broadcast re-reads key_type and redraws the
            // highlight from the device's data.
            toggleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    keyType = 0;
                    applyKeyType();
                }
            });

            pushLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    keyType = 1;
                    applyKeyType();
                }
            });

            switchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    keyType = 2;
                    applyKeyType();
                }
            });
        }
        else if((getCurrentSensor().getInterface().home_id.equals("PAN27"))) {
            infoLayout.setVisibility(View.GONE);
            configLayout.setVisibility(View.GONE);
            usercodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all three labels to gray, then marks the current one yellow. A keyType outside 0 to 2
     * leaves all three gray.
     */
    private void highlightKeyType() {
        toggleLabel.setBackgroundResource(R.drawable.bg_edittext_gray);
        pushLabel.setBackgroundResource(R.drawable.bg_edittext_gray);
        switchLabel.setBackgroundResource(R.drawable.bg_edittext_gray);
        switch (keyType) {
            case 0:
                toggleLabel.setBackgroundResource(R.drawable.bg_yellow);
                break;
            case 1:
                pushLabel.setBackgroundResource(R.drawable.bg_yellow);
                break;
            case 2:
                switchLabel.setBackgroundResource(R.drawable.bg_yellow);
                break;
            default:
                break;
        }
    }

    /**
     * The highlight changes before the command is sent, without waiting for the device to confirm.
     */
    private void applyKeyType() {
        highlightKeyType();
        DeviceCommands.setPan27KeyType(getActivity(), getCurrentSensor(), keyType);
    }


    /**
     * Applies only to iZB modules. It shows the door-lock and username sections and sets the
     * initial status from basicvalue: 99 or less reads as unlocked, above 99 as locked. For
     * example, 255 shows locked and 0 shows unlocked.
     */
    private void setupDoorlockRefresh() {
        if(isIzbModule) {
            onButtonLayout.setBackgroundResource(R.drawable.bg_item);
            doorlockLayout.setVisibility(View.VISIBLE);
            usernameLayout.setVisibility(View.VISIBLE);

            doorlockStatusText.setText(getCurrentSensor().getChannel().basicvalue <= 99 ?
                    R.string.sensor_status_doorlock_unlock : R.string.sensor_status_doorlock_lock);
            doorlockBatteryText.setText(getCurrentSensor().getDevice().battery+"%");

            // The rotation turns about the view's own center, 2 seconds per turn. A repeat count
            // of -1 is Animation.INFINITE, so it spins until stopAnimationIfReady clears it.
            final RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            rotate.setDuration(2000);
            rotate.setRepeatCount(-1);

            doorlockStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // doorlockBusy ignores further taps until the 2-second Handler below clears
                    // it.
                    if(doorlockBusy) return;

                    // Both texts are blanked so that stopAnimationIfReady keeps the spinner
                    // running until both are filled again: the status by showValue and the battery
                    // by the cmd 213 handler.
                    doorlockStatusText.setText("");
                    doorlockBatteryText.setText("");
                    doorlockStatusButton.startAnimation(rotate);
                    doorlockBusy = true;

                    DeviceCommands.requestLockState(getActivity(),
                            getCurrentSensor().getDevice().uid,
                            getCurrentSensor().getInterface().home_id);

                    // The battery request goes out 1 second after the lock-state request, and the
                    // busy flag is released after 2 seconds. Both Handlers post to the UI thread's
                    // looper because they are created inside a click callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DeviceCommands.requestBatteryState(getActivity(),
                                    getCurrentSensor().getDevice().uid,
                                    getCurrentSensor().getInterface().home_id);
                        }
                    },1000);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doorlockBusy = false;
                        }
                    },2000);
                }
            });
        }
    }


    /**
     * Each check below is independent, so several can apply to one device. Functype 29 hides
     * lockLayout. Functype 31 swaps the button images for lock images. Uid 510 on a gateway older
     * than 2 hides four sections. The device flag checked last hides the config section.
     */
    private void hideUnusedLayouts() {
        if(getCurrentSensor().getChannel().functype == 29) {
            lockLayout.setVisibility(View.GONE);
        }

        if(getCurrentSensor().getChannel().functype == 31) {
            btnOnView.setImageResource(R.drawable.g_lock_on);
            btnOffView.setImageResource(R.drawable.g_lock_off);
        }

        if(getCurrentSensor().getDevice().uid == 510 && Global_Value.GatewayVersionInt < 2) {
            settingsLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            configLayout.setVisibility(View.GONE);
            usercodeLayout.setVisibility(View.GONE);
        }

        if(getCurrentSensor().getDevice().isPan04Docomo) {
            configLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after setupIcon in onActivityCreated and overrides its image for uid 510 on older
     * gateways. basicvalue 255 shows the _02 image and any other value shows the _01 image. The
     * title field also gets a white background.
     */
    private void setupUid510Icon() {
        if(getCurrentSensor().getDevice().uid == 510 && Global_Value.GatewayVersionInt < 2) {
            titleEdit.setBackgroundColor(0xFFFFFFFF);
            if(getCurrentSensor().getChannel().basicvalue == 255) {
                iconView.setImageResource(R.drawable.g_allsocket_onoff_02);
            }
            else {
                iconView.setImageResource(R.drawable.g_allsocket_onoff_01);
            }
        }
    }

    /**
     * Only ever sets the flag to true; any other version string leaves the default false.
     */
    private void checkIzbModule() {
        if(getCurrentSensor().getDevice().version.equals("iZBModule01")) {
            isIzbModule = true;
        }
    }

    private void hidePsk01Layout() {
        if(getCurrentSensor().getDevice().isPsk01) {
            lockLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called from showValue for functype 31 and from the cmd 213 handler. The spinner stops only
     * once both the status text and the battery text are non-empty, which after a refresh tap
     * means both replies have arrived.
     */
    private void stopAnimationIfReady() {
        if(!doorlockBatteryText.getText().toString().isEmpty()
                && !doorlockStatusText.getText().toString().isEmpty()) {
            doorlockStatusButton.clearAnimation();
        }
    }

    /**
     * Sets the initial stateValue from basicvalue, except for functype 29, which uses sensorvalue.
     * It must run before setupIcon, which draws the state icon from stateValue.
     */
    private void loadBasicValue() {
        stateValue = getCurrentSensor().getChannel().basicvalue;

        if(getCurrentSensor().getChannel().functype == 29) {
            stateValue = getCurrentSensor().getChannel().sensorvalue;
        }
    }


    /**
     * Started by the iZB Get button with a 10-second span. It is cancelled by a cmd 213 reply or
     * by onPause; otherwise it shows the retry toast when it finishes.
     */
    private CountDownTimer usercodeTimeoutTimer;
    /**
     * Held so that startTempLock can cancel an earlier dim window and onPause can stop it.
     */
    private CountDownTimer dimTimer;
    /**
     * Held so that disableButtonsTemporarily can restart the 5-second lock and onPause can stop
     * it.
     */
    private CountDownTimer buttonLockTimer;
    /**
     * Icon name stored for the sensor when the screen opened; saveSensorSettings compares the
     * current tag against it.
     */
    private String iconTag;

    /**
     * Wires the on and off buttons, the eight expandable sections, nested scrolling between the
     * page and the event list, and the two back buttons.
     */
    private void setupClickListeners2() {
        btnOnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On iZB devices a tap within the dim window after the previous one is dropped
                // before anything is sent.
                if(isIzbModule && buttonsDimmed) return;

                // On is sent as 255 and off as 0. The icon is redrawn at once without waiting for
                // the device; a later status broadcast can overwrite stateValue and the icon.
                stateValue = 255;
                DeviceCommands.sendSwitchCommand(getActivity(),
                        getCurrentSensor().getDevice(),
                        getCurrentSensor().getChannel(),
                        stateValue,
                        getCurrentSensor().getDevice().home_id);
                updateStateIcon(stateValue, getCurrentSensor().getChannel().functype, false);

                // On iZB devices the status text is blanked until a reply refills it, and both
                // buttons are dimmed for 5 seconds.
                if(isIzbModule) {
                    statusText.setText("");
                    startTempLock();
                }
            }
        });
        btnOnView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // iZB devices get no press feedback because alpha is used there to show the dim
                // state. Returning false in every case lets the click listener still fire.
                if(isIzbModule) return false;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onButtonLayout.setAlpha(0.75f);
                        break;
                    case MotionEvent.ACTION_UP:
                        onButtonLayout.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        btnOffView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isIzbModule && buttonsDimmed) return;

                stateValue = 0;
                DeviceCommands.sendSwitchCommand(getActivity(),
                        getCurrentSensor().getDevice(),
                        getCurrentSensor().getChannel(),
                        stateValue,
                        getCurrentSensor().getDevice().home_id);
                updateStateIcon(stateValue, getCurrentSensor().getChannel().functype, false);

                if(isIzbModule) {
                    statusText.setText("");
                    startTempLock();
                }

            }
        });
        btnOffView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(isIzbModule) return false;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        offButtonLayout.setAlpha(0.75f);
                        break;
                    case MotionEvent.ACTION_UP:
                        offButtonLayout.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Each call pairs an arrow button with a detail layout and the container whose background
        // changes. Each pairing keeps its own expand state.
        bindToggle(infoButton, infoDetailLayout, infoLayout);
        bindToggle(eventButton, eventDetailLayout, eventToggleLayout);
        bindToggle(switchSettingButton, switchSettingDetailLayout, pan27Layout);
        bindToggle(configButton, configDetailLayout, configLayout);
        bindToggle(usercodeButton, usercodeDetailLayout, codeEntryLayout);
        bindToggle(usernameButton, usernameDetailLayout, usernameLayout);
        bindToggle(pan26Button, pan26DetailLayout, pan26Layout);
        bindToggle(notificationButton, notificationDetailLayout, lowBatteryLayout);

        // Touching the page looks up the event list inside it and lets the list's parent intercept
        // touches again, which undoes the block the list's own listener sets. Returning false
        // leaves normal dispatch in place.
        scrollContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                View ediTextListView = v.findViewById(R.id.listView);
                ediTextListView.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Returning false still lets the list handle the touch itself.
        loggerList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // While the global lock is on (gEnableLock == 1), only a message is shown and nothing is
        // saved. Otherwise the sensor changes, then the icon settings, then the afterSave hook run
        // before the dialog is dismissed.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }

                saveSensorChanges();
                saveSensorSettings();
                afterSave();
                dismiss();
            }
        });
        // Same steps as previousButton.
        previousLandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }

                saveSensorChanges();
                saveSensorSettings();
                afterSave();
                dismiss();
            }
        });
    }

    /**
     * Scales every section to multiples of ViewUtil.unitHeight and applies the shared label and
     * text styles. It reads isIzbModule, so checkIzbModule has to run first.
     */
    private void applyLayoutSizes() {
        ViewUtil.scaleIcon(getActivity(), iconView);
        ViewUtil.fitDetailLayout(getActivity(), detailLayout);

        ViewUtil.adjustViewSize(getActivity(), lockLayout);
        ViewUtil.adjustViewSize(getActivity(), settingsLayout);
        ViewUtil.adjustViewSize(getActivity(), eventToggleLayout);
        ViewUtil.adjustViewSize(getActivity(), infoLayout);
        ViewUtil.adjustViewSize(getActivity(), configLayout);
        ViewUtil.adjustViewSize(getActivity(), lowBatteryLayout);
        ViewUtil.adjustViewSize(getActivity(), pan27Layout);
        ViewUtil.adjustViewSize(getActivity(), codeEntryLayout);
        ViewUtil.adjustViewSize(getActivity(), pan26Layout);
        ViewUtil.adjustViewSize(getActivity(), doorlockLayout);
        ViewUtil.adjustViewSize(getActivity(), usernameLayout);
        ViewUtil.adjustViewSize(getActivity(), onButtonLayout);
        ViewUtil.adjustViewSize(getActivity(), offButtonLayout);

        ViewUtil.setLayoutHeight(lockLayout, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(settingsLayout, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(eventLayout, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(switchSettingLayout, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(eventDetailLayout, ViewUtil.unitHeight*3);
        ViewUtil.setLayoutHeight(switchSettingDetailLayout, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(infoLayoutOuter, ViewUtil.unitHeight);
        // 4.5 units are truncated to an int: a unitHeight of 101 gives 454 pixels.
        ViewUtil.setLayoutHeight(infoDetailLayout, (int) (ViewUtil.unitHeight * 4.5));
        ViewUtil.setLayoutHeight(configLayoutOuter, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(usercodeLayoutOuter, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(pan26LayoutOuter, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(usernameLayoutOuter, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(configDetailLayout, ViewUtil.unitHeight*4);
        // iZB modules need four units to fit the second row, usercodeLayout2, which
        // setupUsercodeSpinner makes visible. Other devices get three units, and usercodeLayout1
        // takes a weight of 2 to fill the space.
        if(isIzbModule) {
            ViewUtil.setLayoutHeight(usercodeDetailLayout, ViewUtil.unitHeight*4);
        }
        else {
            ViewUtil.setLayoutHeight(usercodeDetailLayout, ViewUtil.unitHeight*3);
            LinearLayout.LayoutParams tranp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,2f);
            usercodeLayout1.setLayoutParams(tranp);
        }
        ViewUtil.setLayoutHeight(usernameDetailLayout, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(notificationLayoutOuter, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(notificationDetailLayout, ViewUtil.unitHeight);
        ViewUtil.setLayoutHeight(pan26DetailLayout, ViewUtil.unitHeight*2);
        ViewUtil.setLayoutHeight(doorlockLayout, ViewUtil.unitHeight);

        ViewUtil.scaleItemView(getActivity(), toggleLayout);
        ViewUtil.scaleItemView(getActivity(), pushLayout);
        ViewUtil.scaleItemView(getActivity(), switchLayout);
        ViewUtil.scaleItemView(getActivity(), pan26SmartButtonLayout);
        ViewUtil.scaleItemView(getActivity(), pan26SwitchLayout);
        ViewUtil.scaleItemView(getActivity(), pan26DimmerLayout);
        ViewUtil.scaleItemView(getActivity(), pan26CurtainLayout);

        ViewUtil.applyLabelStyle(getActivity(), roomLabel);
        ViewUtil.applyLabelStyle(getActivity(), eventLabel);
        ViewUtil.applyLabelStyle(getActivity(), switchSettingLabel);
        ViewUtil.applyLabelStyle(getActivity(), infoLabel);
        ViewUtil.applyLabelStyle(getActivity(), configLabel);
        ViewUtil.applyLabelStyle(getActivity(), usercodeLabel);
        ViewUtil.applyLabelStyle(getActivity(), notificationLabel);
        ViewUtil.applyLabelStyle(getActivity(), toggleLabel);
        ViewUtil.applyLabelStyle(getActivity(), pushLabel);
        ViewUtil.applyLabelStyle(getActivity(), switchLabel);
        ViewUtil.applyLabelStyle(getActivity(), idLabel);
        ViewUtil.applyLabelStyle(getActivity(), codeLabel);
        ViewUtil.applyLabelStyle(getActivity(), removeText);
        ViewUtil.applyLabelStyle(getActivity(), getText);
        ViewUtil.applyLabelStyle(getActivity(), setText);
        ViewUtil.applyLabelStyle(getActivity(), removeAllText);
        ViewUtil.applyLabelStyle(getActivity(), settingText);
        ViewUtil.applyLabelStyle(getActivity(), pan26Label);
        ViewUtil.applyLabelStyle(getActivity(), pan26MessageLabel);
        ViewUtil.applyLabelStyle(getActivity(), pan26SmartButtonLabel);
        ViewUtil.applyLabelStyle(getActivity(), pan26SwitchLabel);
        ViewUtil.applyLabelStyle(getActivity(), pan26DimmerLabel);
        ViewUtil.applyLabelStyle(getActivity(), pan26CurtainLabel);
        ViewUtil.applyLabelStyle(getActivity(), doorlockStatusCaption);
        ViewUtil.applyLabelStyle(getActivity(),doorlockBatteryLabel );
        ViewUtil.applyLabelStyle(getActivity(),doorlockBatteryText );
        ViewUtil.applyLabelStyle(getActivity(),usernameLabel );
        ViewUtil.applyLabelStyle(getActivity(),cardButtonText );
        ViewUtil.applyLabelStyle(getActivity(),fingerButtonText );
        ViewUtil.applyLabelStyle(getActivity(),usercode2ButtonText );
        ViewUtil.applyLabelStyle(getActivity(), doorlockStatusText);

        ViewUtil.applyTextStyle(getActivity(), lowBatteryCheckBox);
        ViewUtil.applyTextStyle(getActivity(), codeEdit);

        ViewUtil.adjustViewSize(getActivity(), eventButton);
        ViewUtil.adjustViewSize(getActivity(), switchSettingButton);
        ViewUtil.adjustViewSize(getActivity(), infoButton);
        ViewUtil.adjustViewSize(getActivity(), configButton);
        ViewUtil.adjustViewSize(getActivity(), titleEdit);

        ViewUtil.adjustViewSize(getActivity(), btnOnView);
        ViewUtil.adjustViewSize(getActivity(), btnOffView);

        ViewUtil.adjustViewSize(getActivity(), notificationButton);
        ViewUtil.adjustViewSize(getActivity(), usercodeButton);
        ViewUtil.adjustViewSize(getActivity(), usernameButton);
        ViewUtil.adjustViewSize(getActivity(), pan26Button);
        ViewUtil.adjustViewSize(getActivity(), doorlockStatusButton);

        ViewUtil.adjustViewSize(getActivity(), toggleLayout);
        ViewUtil.adjustViewSize(getActivity(), pushLayout);
        ViewUtil.adjustViewSize(getActivity(), switchLayout);
        ViewUtil.adjustViewSize(getActivity(), pan26SmartButtonLayout);
        ViewUtil.adjustViewSize(getActivity(), pan26SwitchLayout);
        ViewUtil.adjustViewSize(getActivity(), pan26DimmerLayout);
        ViewUtil.adjustViewSize(getActivity(), pan26CurtainLayout);

        ViewUtil.adjustViewSize(getActivity(), idSpinner);
        ViewUtil.adjustViewSize(getActivity(), codeEdit);
        ViewUtil.adjustViewSize(getActivity(), removeText);
        ViewUtil.adjustViewSize(getActivity(), getText);
        ViewUtil.adjustViewSize(getActivity(), setText);
        ViewUtil.adjustViewSize(getActivity(), removeAllText);

        ViewUtil.adjustViewSize(getActivity(), settingText);
        ViewUtil.adjustViewSize(getActivity(), pan26Label);
    }

    /**
     * expandState is a one-element array so the anonymous listener can change it; each section
     * starts collapsed at 0. Both animations are loaded once per section and reused on every tap.
     */
    private void bindToggle(final ImageView toggle, final LinearLayout detail, final LinearLayout container) {
        final int[] expandState = {0};
        final Animation animhalf = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the config and usercode sections hide the keyboard, since they hold the
                // text inputs.
                if(toggle == configButton || toggle == usercodeButton) {
                    ViewUtil.hideKeyboard(getActivity(),getView().getWindowToken());
                }

                // Collapse: plays the scale animation, clears the container background at once,
                // and sets the detail to GONE only when the animation ends so it stays drawn while
                // shrinking.
                if (expandState[0] == 1) {
                    expandState[0] = 0;
                    detail.startAnimation(anim);
                    container.setBackgroundResource(R.drawable.bg_none);
                    anim.setAnimationListener(new Animation.AnimationListener() {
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
                    });
                } else {
                    // Expand: INVISIBLE keeps the detail's space during the animation without
                    // drawing it. At the end it becomes VISIBLE and the container turns white.
                    expandState[0] = 1;
                    detail.setVisibility(View.INVISIBLE);
                    detail.startAnimation(animhalf);
                    animhalf.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detail.setVisibility(View.VISIBLE);
                            container.setBackgroundResource(R.drawable.bg_item_w);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                // The arrow shows g_listr while collapsed and g_listd while expanded.
                toggle.setImageResource((expandState[0] == 0) ? R.drawable.g_listr : R.drawable.g_listd);
            }
        });
    }

    /**
     * Builds a resource name from the first three "_" parts of iconView's tag plus the state. For
     * example, tag "g_meter_3_on" with "off" gives "g_meter_3_off". The tag needs at least three
     * parts; callers call this only when the tag is non-empty.
     */
    private void updateIconForState(String state, Boolean enterView) {
        String iconS = (String) iconView.getTag();
        String[] Items = iconS.split("_");
        String iconResource = Items[0] + "_"
                + Items[1] + "_"
                + Items[2] + "_"
                + state;
        sensorIcon.setImageResource(ViewUtil.getResourceId(getActivity(), iconResource, "icon_meter"));
        updateIconAnimation(Items[0] + "_" + Items[1] + "_" + Items[2] + "_", state.equals("on"), enterView);
    }

    /**
     * Only prefixes "g_meter_7_" and "g_meter_8_" animate. Every other icon keeps the static image
     * updateIconForState just set.
     */
    private void updateIconAnimation(String staticPrefix, Boolean on, Boolean enterView) {
        if(staticPrefix.equals("g_meter_7_") || staticPrefix.equals("g_meter_8_")) {
            // A fresh drawable is built on each call from frames _0, _1 and _2 at 50 ms each.
            // Non-one-shot means it loops every 150 ms.
            AnimationDrawable dc = new AnimationDrawable();
            dc.addFrame(getActivity().getResources().getDrawable(ViewUtil.getResourceId(getActivity(), staticPrefix + "0", "icon_meter")), 50);
            dc.addFrame(getActivity().getResources().getDrawable(ViewUtil.getResourceId(getActivity(), staticPrefix + "1", "icon_meter")), 50);
            dc.addFrame(getActivity().getResources().getDrawable(ViewUtil.getResourceId(getActivity(), staticPrefix + "2", "icon_meter")), 50);
            dc.setOneShot(false);
            if(on) {
                // Clearing the resource first drops the static image set a moment earlier before
                // the animation is attached.
                sensorIcon.setImageResource(0);
                sensorIcon.setImageDrawable(dc);
                dc.start();
            }
            else {
                // For off, the animation is replaced by the static "_off" image of the same
                // prefix.
                dc.stop();
                sensorIcon.setImageDrawable(null);
                String iconFormat = staticPrefix + "off";
                sensorIcon.setImageResource(ViewUtil.getResourceId(getActivity(), iconFormat, "icon_meter"));
            }
        }
    }

    /**
     * Links both ways: the sensor's logger is told about the list view, and the list is bound to
     * read from that logger.
     */
    private void setupLogger() {
        EventLogger eventLogger = getCurrentSensor().getLogger();
        eventLogger.registerView(loggerList);
        loggerList.bindLogger(eventLogger);
    }

    /**
     * Shows the darker background for 500 ms and then restores the normal gray. onTick is empty,
     * so the 100 ms interval has no effect. Each call starts its own timer.
     */
    private void flashBackground(final TextView v) {
        v.setBackgroundResource(R.drawable.bg_edittext_gray2);
        CountDownTimer flashTimer = new CountDownTimer(500,100) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                v.setBackgroundResource(R.drawable.bg_edittext_gray);
            }
        };
        flashTimer.start();
    }

    /**
     * Shown only on gateways older than 2 with functype 31. The checkbox is the inverse of channel
     * 0's lowbattnotify: 0 shows checked, so checking stores 0 and unchecking stores 1. The new
     * value is sent at once with 0 as the last argument.
     */
    private void setupLowBatteryCheck() {
        if(Global_Value.GatewayVersionInt < 2 && getCurrentSensor().getChannel().functype == 31) {
            lowBatteryLayout.setVisibility(View.VISIBLE);
            lowBatteryCheckBox.setChecked(getCurrentSensor().getDevice().channels.get(0).lowbattnotify == 0 ? true: false);
            lowBatteryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b)
                        getCurrentSensor().getDevice().channels.get(0).lowbattnotify = 0;
                    else
                        getCurrentSensor().getDevice().channels.get(0).lowbattnotify = 1;

                    DeviceCommands.setLowBatteryNotify(getActivity(),
                            getCurrentSensor().getDevice().uid,
                            getCurrentSensor().getDevice().channels.get(0).lowbattnotify,
                            0);
                }
            });
        }
        else {
            lowBatteryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a 40-row list of numbered name fields for this device. Rows are prefilled from the
     * card-names preference stored under the device uid. OK writes all rows back to that
     * preference.
     */
    private void showUsercodeDialog40() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(R.layout.dialog_yale_userid_name, null);
        LinearLayout dialogListLayout = (LinearLayout) dialogView.findViewById(R.id.layout);

        TextView idTextLabel = (TextView) dialogView.findViewById(R.id.text_userid);
        TextView nameTextLabel = (TextView) dialogView.findViewById(R.id.text_name);

        ViewUtil.applyLabelStyle(getActivity(), idTextLabel);
        ViewUtil.applyLabelStyle(getActivity(), nameTextLabel);

        final ArrayList<EditText>editTexts = new ArrayList<>();
        ArrayList<YaleUserIdMap> usercodeMap = new ArrayList<>();

        // Every row gets a placeholder map entry, so slots missing from the saved data still have
        // an object to read.
        for(int i=0; i<40; i++) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_yale_userid_name, null);
            LinearLayout List1 = (LinearLayout) itemView.findViewById(R.id.layout1);
            TextView idText = (TextView) itemView.findViewById(R.id.text_id);
            EditText nameEdit = (EditText) itemView.findViewById(R.id.edit_name);

            ViewUtil.applyLabelStyle(getActivity(),idText);
            ViewUtil.applyTextStyle(getActivity(),nameEdit);

            ViewUtil.setLayoutHeight(List1, ViewUtil.unitHeight);

            idText.setText(String.valueOf(i+1));

            usercodeMap.add(new YaleUserIdMap());
            editTexts.add(nameEdit);
            dialogListLayout.addView(itemView);
        }

        String savedMap;
        // The saved value is a JSON array of objects. Each object's 1-based id picks slot id - 1;
        // for example, id 5 fills the fifth row. A JSONException stops the loop, and rows already
        // filled keep their values.
        try {
            savedMap = AppPreferences.loadCardUserNames(getActivity(), String.valueOf(getCurrentSensor().getDevice().uid));
            JSONArray jarray = new JSONArray(savedMap);
            for(int i=0; i<jarray.length(); i++) {
                YaleUserIdMap idMap = new YaleUserIdMap(jarray.getJSONObject(i));
                usercodeMap.set(idMap.id-1, idMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Rows absent from the saved data show the name of a default YaleUserIdMap.
        for(int i=0; i<usercodeMap.size(); i++) {
            editTexts.get(i).setText(usercodeMap.get(i).name);
        }

        dialogBuilder.setView(dialogView);

        // OK writes all 40 rows with ids 1 to 40, empty names included, replacing the stored array
        // for this uid. Cancel discards the edits.
        dialogBuilder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                JSONArray jarray = new JSONArray();
                for(int j=0; j<40; j++) {
                    String name = editTexts.get(j).getText().toString();
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("id", j+1);
                        jobj.put("name",name);
                        jarray.put(jobj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                AppPreferences.saveCardUserNames(getActivity(), jarray.toString(),
                        String.valueOf(getCurrentSensor().getDevice().uid));
            }
        });
        dialogBuilder.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Same as showUsercodeDialog40 with 20 rows, using the finger-names preference.
     */
    private void showUsercodeDialog20() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(R.layout.dialog_yale_userid_name, null);
        LinearLayout dialogListLayout = (LinearLayout) dialogView.findViewById(R.id.layout);

        TextView idTextLabel = (TextView) dialogView.findViewById(R.id.text_userid);
        TextView nameTextLabel = (TextView) dialogView.findViewById(R.id.text_name);

        ViewUtil.applyLabelStyle(getActivity(), idTextLabel);
        ViewUtil.applyLabelStyle(getActivity(), nameTextLabel);

        final ArrayList<EditText>editTexts = new ArrayList<>();
        ArrayList<YaleUserIdMap> usercodeMap = new ArrayList<>();

        for(int i=0; i<20; i++) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_yale_userid_name, null);
            LinearLayout List1 = (LinearLayout) itemView.findViewById(R.id.layout1);
            TextView idText = (TextView) itemView.findViewById(R.id.text_id);
            EditText nameEdit = (EditText) itemView.findViewById(R.id.edit_name);

            ViewUtil.applyLabelStyle(getActivity(),idText);
            ViewUtil.applyTextStyle(getActivity(),nameEdit);

            ViewUtil.setLayoutHeight(List1, ViewUtil.unitHeight);

            idText.setText(String.valueOf(i+1));

            usercodeMap.add(new YaleUserIdMap());
            editTexts.add(nameEdit);
            dialogListLayout.addView(itemView);
        }

        String savedMap;
        try {
            savedMap = AppPreferences.loadFingerUserNames(getActivity(), String.valueOf(getCurrentSensor().getDevice().uid));
            JSONArray jarray = new JSONArray(savedMap);
            for(int i=0; i<jarray.length(); i++) {
                YaleUserIdMap idMap = new YaleUserIdMap(jarray.getJSONObject(i));
                usercodeMap.set(idMap.id-1, idMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for(int i=0; i<usercodeMap.size(); i++) {
            editTexts.get(i).setText(usercodeMap.get(i).name);
        }

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                JSONArray jarray = new JSONArray();
                for(int j=0; j<20; j++) {
                    String name = editTexts.get(j).getText().toString();
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("id", j+1);
                        jobj.put("name",name);
                        jarray.put(jobj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                AppPreferences.saveFingerUserNames(getActivity(), jarray.toString(),
                        String.valueOf(getCurrentSensor().getDevice().uid));
            }
        });
        dialogBuilder.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same as showUsercodeDialog40 with 30 rows, using the usercode-names preference. It is opened
     * from usercode2ButtonText and from settingText.
     */
    private void showUsercodeDialog30() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(R.layout.dialog_yale_userid_name, null);
        LinearLayout dialogListLayout = (LinearLayout) dialogView.findViewById(R.id.layout);

        TextView idTextLabel = (TextView) dialogView.findViewById(R.id.text_userid);
        TextView nameTextLabel = (TextView) dialogView.findViewById(R.id.text_name);

        ViewUtil.applyLabelStyle(getActivity(), idTextLabel);
        ViewUtil.applyLabelStyle(getActivity(), nameTextLabel);

        final ArrayList<EditText>editTexts = new ArrayList<>();
        ArrayList<YaleUserIdMap> usercodeMap = new ArrayList<>();

        for(int i=0; i<30; i++) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_yale_userid_name, null);
            LinearLayout List1 = (LinearLayout) itemView.findViewById(R.id.layout1);
            TextView idText = (TextView) itemView.findViewById(R.id.text_id);
            EditText nameEdit = (EditText) itemView.findViewById(R.id.edit_name);

            ViewUtil.applyLabelStyle(getActivity(),idText);
            ViewUtil.applyTextStyle(getActivity(),nameEdit);

            ViewUtil.setLayoutHeight(List1, ViewUtil.unitHeight);

            idText.setText(String.valueOf(i+1));

            usercodeMap.add(new YaleUserIdMap());
            editTexts.add(nameEdit);
            dialogListLayout.addView(itemView);
        }

        String savedMap;
        try {
            savedMap = AppPreferences.loadUsercodeUserNames(getActivity(), String.valueOf(getCurrentSensor().getDevice().uid));
            JSONArray jarray = new JSONArray(savedMap);
            for(int i=0; i<jarray.length(); i++) {
                YaleUserIdMap idMap = new YaleUserIdMap(jarray.getJSONObject(i));
                usercodeMap.set(idMap.id-1, idMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for(int i=0; i<usercodeMap.size(); i++) {
            editTexts.get(i).setText(usercodeMap.get(i).name);
        }

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                JSONArray jarray = new JSONArray();
                for(int j=0; j<30; j++) {
                    String name = editTexts.get(j).getText().toString();
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("id", j+1);
                        jobj.put("name",name);
                        jarray.put(jobj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                AppPreferences.saveUsercodeUserNames(getActivity(), jarray.toString(),
                        String.valueOf(getCurrentSensor().getDevice().uid));
            }
        });
        dialogBuilder.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The spinner always lists slots "1" to "30". Code wiring is added only for functype 31, with
     * one of three branches chosen by gateway version and isIzbModule. For other functypes the
     * code section keeps its layout default.
     */
    private void setupUsercodeSpinner() {
        ArrayList<String> count = new ArrayList<>();
        for(int i=1; i<=30; i++) {
            count.add(String.valueOf(i));
        }
        String[] items = count.toArray(new String[count.size()]);

        idAdapter = new UsercodeSpinnerAdapter(getActivity(),
                R.layout.spinner_item_usercode, items);
        idAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
        idSpinner.setAdapter(idAdapter);
        // Integer division happens first, and each density is cast to int before multiplying. With
        // a density of 2.625 the offset is dpToPx(92) / 3 * 2 * 2.
        idSpinner.setDropDownVerticalOffset(ViewUtil.dpToPx(getActivity(),92)/3
                * (int) ViewUtil.getDensity(getActivity()) * (int) ViewUtil.getDensity(getActivity()));
        idSpinner.setPopupBackgroundResource(R.drawable.bg_item_w);

        // Older gateways: Get fetches a code whose reply arrives as cmd 208, while Remove and Set
        // send the slot directly.
        if(Global_Value.GatewayVersionInt < 2 && getCurrentSensor().getChannel().functype == 31) {
            codeEntryLayout.setVisibility(View.VISIBLE);
            codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Text longer than 10 characters is replaced by "9999999999", and a negative
                    // number clears the field. A parse failure is printed and the text is left as
                    // typed. Each setText here fires the watcher again with the new text.
                    try {
                        if (!codeEdit.getText().toString().isEmpty()) {
                            if (codeEdit.getText().toString().length() > 10) {
                                codeEdit.setText("9999999999");
                            }
                            if (Integer.parseInt(codeEdit.getText().toString()) < 0) {
                                codeEdit.setText("");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Clears the field and sends removeUsercode for the selected slot. An empty selection
            // sends slot 0.
            removeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    codeEdit.setText("");
                    flashBackground(removeText);

                    int tranMpin = 0;
                    if (!idSpinner.getSelectedItem().toString().equals(""))
                        tranMpin = Integer.parseInt(idSpinner.getSelectedItem().toString());

                    DeviceCommands.removeUsercode(getActivity(), getCurrentSensor().getDevice().uid, tranMpin);
                }
            });

            // The first request's replies are ignored because codeInputEnabled is false. After 3
            // seconds the flag turns true and the same slot is requested again, so only later cmd
            // 208 replies fill the field.
            getText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flashBackground(getText);

                    codeInputEnabled = false;

                    if (idSpinner.getSelectedItem().toString().isEmpty()) return;

                    codeEdit.setText("");
                    final int slot = Integer.parseInt(idSpinner.getSelectedItem()
                            .toString());
                    DeviceCommands.requestUsercode(getActivity(), getCurrentSensor().getDevice().uid, slot);


                    new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            codeInputEnabled = true;
                            DeviceCommands.requestUsercode(getActivity(), getCurrentSensor().getDevice().uid, slot);
                        }
                    }.start();
                }
            });

            // Nothing is sent for the placeholder, for fewer than 4 characters or for an empty
            // selection. The code goes out as the typed string.
            setText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flashBackground(setText);
                    if (codeEdit.getText().toString().equals("- - - -"))
                        return;
                    if (codeEdit.getText().toString().length() < 4)
                        return;
                    if (idSpinner.getSelectedItem().toString().length() == 0)
                        return;
                    int nodeId = getCurrentSensor().getDevice().uid;
                    int slot = Integer
                            .parseInt(idSpinner.getSelectedItem().toString());
                    String code = codeEdit.getText().toString();

                    DeviceCommands.setUsercode(getActivity(), nodeId, slot, code);
                }
            });
        } else if(Global_Value.GatewayVersionInt >= 2 && getCurrentSensor().getChannel().functype == 31) {
            // Newer gateways with an iZB module use the Zigbee commands. Each remove, get or set
            // locks the four buttons for 5 seconds. The second row with remove-all and the names
            // dialog is also shown.
            if(isIzbModule) {
                settingText.setVisibility(View.INVISIBLE);
                codeEntryLayout.setVisibility(View.VISIBLE);
                codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                codeEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            // Input over 10 characters rolls back to lastCode and moves the cursor
                            // to the end. For example, typing an eleventh digit after "1234567890"
                            // restores "1234567890". The setText call re-enters this watcher, and
                            // that inner pass stores the restored text in lastCode.
                            if (codeEdit.getText().toString().length() > 10) {
                                codeEdit.setText(lastCode);
                                codeEdit.setSelection(codeEdit.getText().toString().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lastCode = codeEdit.getText().toString();
                    }
                });
                codeEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the field clears the placeholder so a new code can be typed.
                        if(codeEdit.getText().toString().equals("- - - -")) {
                            codeEdit.setText("");
                            codeEdit.setSelection(codeEdit.getText().toString().length());
                        }
                    }
                });

                removeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dropped while the 5-second lock is on.
                        if(buttonsLocked) return;

                        if(idSpinner.getSelectedItem().toString().length() == 0) return;

                        // The placeholder is shown right away; no reply handler refills the field
                        // after a removal.
                        codeEdit.setText("- - - -");
                        codeEdit.setSelection(codeEdit.getText().toString().length());

                        disableButtonsTemporarily();

                        DeviceCommands.removeZigbeeUsercode(getActivity(),
                                getCurrentSensor().getDevice().uid,
                                getCurrentSensor().getDevice().home_id,
                                Integer.parseInt(idSpinner.getSelectedItem().toString()));
                    }
                });

                getText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(buttonsLocked) return;

                        if(idSpinner.getSelectedItem().toString().isEmpty()) return;

                        disableButtonsTemporarily();

                        // Stored before the request so the cmd 213 handler can pick this slot's
                        // code from the reply.
                        pendingUserId = Integer.parseInt(idSpinner.getSelectedItem().toString());

                        DeviceCommands.requestZigbeeUsercode(getActivity(),
                                getCurrentSensor().getDevice().uid,
                                getCurrentSensor().getDevice().home_id,
                                pendingUserId);

                        codeEdit.setText("- - - -");
                        codeEdit.setSelection(codeEdit.getText().toString().length());

                        // If no cmd 213 reply cancels this timer within 10 seconds, the retry
                        // toast is shown.
                        usercodeTimeoutTimer = new CountDownTimer(10000,1000) {
                            @Override
                            public void onTick(long l) {

                            }

                            @Override
                            public void onFinish() {
                                Toast.makeText(getActivity(), R.string.string_message_yale_retry, Toast.LENGTH_LONG).show();
                            }
                        };
                        usercodeTimeoutTimer.start();
                    }
                });

                setText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(buttonsLocked) return;

                        String tmpCode = codeEdit.getText().toString();

                        codeEdit.setSelection(codeEdit.getText().toString().length());

                        // Only codes of 4 to 10 characters and a non-empty selection are sent.
                        if(tmpCode.length() < 4 || tmpCode.length() > 10) return;
                        if(idSpinner.getSelectedItem().toString().length() == 0) return;

                        disableButtonsTemporarily();

                        if(tmpCode.equals("- - - -")) return;

                        int nodeId = getCurrentSensor().getDevice().uid;
                        int userId = Integer.parseInt(idSpinner.getSelectedItem().toString());

                        // the code is sent as the hex values of its characters
                        String codeStr = "";

                        for(int i=0;i<tmpCode.length();i++) {
                            codeStr += Integer.toHexString(tmpCode.charAt(i));
                        }

                        // For example, "1234" becomes "31323334", and the length 4 is passed
                        // alongside it.
                        DeviceCommands.setZigbeeUsercode(getActivity(), nodeId, getCurrentSensor().getDevice().home_id, userId, tmpCode.length(), codeStr);
                    }
                });

                usercodeLayout2.setVisibility(View.VISIBLE);
                // Remove-all asks for confirmation first. The lock is checked inside OK because
                // time can pass while the dialog is open. After sending, the field is cleared.
                removeAllText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getActivity());
                        alert_confirm.setMessage(R.string.string_message_yale_clear);
                        alert_confirm.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if(buttonsLocked) return;

                                disableButtonsTemporarily();

                                int nodeid = getCurrentSensor().getDevice().uid;
                                DeviceCommands.clearZigbeeUsercodes(getActivity(), nodeid, getCurrentSensor().getDevice().home_id);

                                codeEdit.setText("");
                            }
                        });
                        alert_confirm.setNegativeButton(R.string.string_button_cancel, null);
                        AlertDialog dialog = alert_confirm.create();
                        dialog.show();
                    }
                });
                // Opens the 30-row names dialog.
                settingText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showUsercodeDialog30();
                    }
                });
            } else {
                // Other functype 31 devices on newer gateways use the Zwave commands without the
                // button lock. Each button flashes instead.
                codeEntryLayout.setVisibility(View.VISIBLE);
                codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                final int mNumberUsers = getCurrentSensor().getDevice().zwaveInfo.usercodeInfo.supported_users;

                codeEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            if (!codeEdit.getText().toString().isEmpty()) {
                                if (codeEdit.getText().toString().length() > 10) {
                                    codeEdit.setText("9999999999");
                                }
                                if (Integer.parseInt(codeEdit.getText().toString()) < 0) {
                                    codeEdit.setText("");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                codeEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(codeEdit.getText().toString().equals("- - - -")) {
                            codeEdit.setText("");
                        }
                    }
                });

                removeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        flashBackground(removeText);

                        if (idSpinner.getSelectedItem().toString().equals(""))
                            return;

                        final int user_Id = Integer
                                .parseInt(idSpinner.getSelectedItem().toString());

                        int nodeid = getCurrentSensor().getDevice().uid;
                        // Removal writes the selected slot with all five trailing arguments set to
                        // 0, then shows the placeholder.
                        DeviceCommands.writeZwaveUsercode(getActivity(),
                                nodeid,
                                getCurrentSensor().getDevice().home_id,
                                user_Id,
                                0,
                                0,
                                0,
                                0,
                                0);
                        codeEdit.setText("- - - -");
                    }
                });
                getText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        flashBackground(getText);

                        if (idSpinner.getSelectedItem().toString().isEmpty())
                            return;

                        pendingUserId = Integer.parseInt(idSpinner.getSelectedItem()
                                .toString());

                        int nodeid = getCurrentSensor().getDevice().uid;
                        // Requests every stored code of the device. The cmd 213 handler then shows
                        // only the entry whose user_id equals pendingUserId.
                        DeviceCommands.requestZwaveUsercodes(getActivity(), nodeid, getCurrentSensor().getDevice().home_id);
                    }
                });

                setText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        flashBackground(setText);

                        String tmpCode = codeEdit.getText().toString();

                        if (tmpCode.equals("- - - -"))
                            return;
                        if (tmpCode.length() < 4)
                            return;
                        if (idSpinner.getSelectedItem().toString().length() == 0)
                            return;

                        int nodeid = getCurrentSensor().getDevice().uid;
                        int user_Id = Integer.parseInt(idSpinner.getSelectedItem()
                                .toString());

                        // Each character goes in as its char code, so "2580" becomes [50, 53, 56,
                        // 48]. The argument before the list is 1.
                        ArrayList<Integer> code = new ArrayList<Integer>();
                        for (int i = 0; i < tmpCode.length(); i++)
                            code.add((int) (tmpCode.charAt(i)));

                        DeviceCommands.setZwaveUsercode(getActivity(),
                                nodeid,
                                getCurrentSensor().getDevice().home_id,
                                user_Id,
                                1,
                                code);
                    }
                });
            }
        }
    }

    /**
     * The card, finger and usercode buttons open the 40-, 20- and 30-row name dialogs.
     */
    private void setupYaleButtons() {
        cardButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUsercodeDialog40();
            }
        });

        fingerButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUsercodeDialog20();
            }
        });

        usercode2ButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUsercodeDialog30();
            }
        });
    }


    /**
     * Dims both buttons and cancels any earlier timer, so the 5-second window restarts from the
     * latest tap. Taps at 0 s and 3 s re-enable the buttons at 8 s.
     */
    private void startTempLock() {
        onButtonLayout.setAlpha(0.75f);
        offButtonLayout.setAlpha(0.75f);
        buttonsDimmed = true;

        if(dimTimer != null)
            dimTimer.cancel();

        dimTimer = new CountDownTimer(5000,1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                buttonsDimmed = false;
                onButtonLayout.setAlpha(1.0f);
                offButtonLayout.setAlpha(1.0f);
            }
        };

        dimTimer.start();
    }

    /**
     * Greys the four code buttons and sets buttonsLocked for 5 seconds, restarting the window on
     * each call. The 500 ms tick does nothing.
     */
    private void disableButtonsTemporarily() {
        removeText.setBackgroundResource(R.drawable.bg_edittext_gray2);
        getText.setBackgroundResource(R.drawable.bg_edittext_gray2);
        setText.setBackgroundResource(R.drawable.bg_edittext_gray2);
        removeAllText.setBackgroundResource(R.drawable.bg_edittext_gray2);

        buttonsLocked = true;

        if(buttonLockTimer != null)
            buttonLockTimer.cancel();

        buttonLockTimer = new CountDownTimer(5000,500) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                buttonsLocked = false;
                removeText.setBackgroundResource(R.drawable.bg_edittext_gray);
                getText.setBackgroundResource(R.drawable.bg_edittext_gray);
                setText.setBackgroundResource(R.drawable.bg_edittext_gray);
                removeAllText.setBackgroundResource(R.drawable.bg_edittext_gray);
            }
        };

        buttonLockTimer.start();
    }

    /**
     * Order matters. loadBasicValue must precede setupIcon, which draws from stateValue.
     * checkIzbModule must precede applyLayoutSizes, setupUsercodeSpinner and setupDoorlockRefresh.
     * setupUid510Icon must follow setupIcon so its image wins.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadBasicValue();

        hideUnusedLayouts();

        checkIzbModule();

        applyLayoutSizes();

        setupLogger();

        setupIcon();

        setupUid510Icon();

        hidePsk01Layout();

        setupLowBatteryCheck();

        setupClickListeners2();

        setupCodeEditor();

        hidePan26Layout();

        setupPan27();

        setupUsercodeSpinner();

        setupDoorlockRefresh();

        setupYaleButtons();
    }

    /**
     * Spinner adapter whose closed and drop-down views both use spinner_item_usercode, with text1
     * set to the slot string and a size adjusted by the font scale.
     */
    public static class UsercodeSpinnerAdapter extends ArrayAdapter<String> {
        Context context;
        String[] items = new String[] {};

        public UsercodeSpinnerAdapter(final Context context,
                                final int textViewResourceId, final String[] objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // A recycled view is reused when given; otherwise one is inflated without attaching it
            // to the parent.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.spinner_item_usercode,
                        parent, false);
            }

            TextView tv = (TextView) convertView
                    .findViewById(android.R.id.text1);
            tv.setText(items[position]);
            // 18 is divided by the font scale: a scale of 1.2 gives 15, a scale of 1.0 keeps 18.
            tv.setTextSize(18.0f / ViewUtil.getFontScale(context));

            ViewUtil.applyTextStyle(context, tv);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.spinner_item_usercode,
                        parent, false);
            }

            TextView tv = (TextView) convertView
                    .findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setTextSize(18.0f / ViewUtil.getFontScale(context));

            ViewUtil.applyTextStyle(context, tv);
            return convertView;

        }
    }


    /**
     * Does nothing here. The back buttons call it after both saves and before dismiss, and being
     * public it can be overridden.
     */
    public void afterSave() {
    }

    /**
     * Picks the large state icon. The lock branch tests the channel's own functype; the other
     * branches test m_functype, and every caller here passes the channel's value. enterView is
     * only forwarded to updateIconForState.
     */
    public void updateStateIcon(int stateValue, int m_functype, Boolean enterView) {
        if(getCurrentSensor().getChannel().functype == 31) {
            String iconName = (String) iconView.getTag();

            // With a named icon, the "on" or "off" variant is drawn; any nonzero state counts as
            // on.
            if(!iconName.equals("")) {
                if(stateValue != 0)
                    updateIconForState("on", enterView);
                else
                    updateIconForState("off", enterView);
            }
            else {
                // With the default icon, forSiSolar devices flagged isPac01_lock get socket images
                // and all others get the door-lock images.
                sensorIcon.setImageDrawable(null);
                if (Global_Value.forSiSolar && getCurrentSensor().getDevice().isPac01_lock) {
                    if (stateValue != 0) {
                        sensorIcon.setImageResource(R.drawable.g_socket_onoff_02);
                    } else {
                        sensorIcon.setImageResource(R.drawable.g_socket_onoff_01);
                    }
                } else {
                    if (stateValue != 0)
                        sensorIcon.setImageResource(R.drawable.g_doorlock);
                    else
                        sensorIcon.setImageResource(R.drawable.g_doorunlock);
                }
            }
            return;
        }

        // Values 0 to 19 count as off and 20 or more as on: 15 is off, 99 and 255 are on.
        // g_meter_off or g_meter_on is set first and stays only when functype 23, 36 or 22 does
        // not overwrite it.
        if (stateValue < 20) {
            sensorIcon.setImageResource(R.drawable.g_meter_off);

            if(m_functype == 23) {
                String iconName = (String) iconView.getTag();
                if(!iconName.equals("")) {
                    updateIconForState("off", enterView);
                }
                else {
                    sensorIcon.setImageDrawable(null);
                    if(getCurrentSensor().getDevice().uid == 510 && Global_Value.GatewayVersionInt < 2) {
                        sensorIcon.setImageResource(R.drawable.g_allsocket_onoff_01);
                    }
                    else {
                        sensorIcon.setImageResource(R.drawable.g_socket_onoff_01);
                    }
                }
            }

            if (m_functype == 36)
                sensorIcon.setImageResource(R.drawable.g_valveswitchoff);

            if (m_functype == 22) {
                String iconName = (String) iconView.getTag();
                if(!iconName.equals("")) {
                    updateIconForState("off", enterView);
                }
                else {
                    sensorIcon.setImageDrawable(null);
                    sensorIcon.setImageResource(R.drawable.g_meter_switchoff);
                }
            }
        } else {
            sensorIcon.setImageResource(R.drawable.g_meter_on);

            if(m_functype == 23) {
                String iconName = (String) iconView.getTag();
                if(!iconName.equals("")) {
                    updateIconForState("on", enterView);
                }
                else {
                    sensorIcon.setImageDrawable(null);
                    if(getCurrentSensor().getDevice().uid == 510 && Global_Value.GatewayVersionInt < 2) {
                        sensorIcon.setImageResource(R.drawable.g_allsocket_onoff_02);
                    }
                    else {
                        sensorIcon.setImageResource(R.drawable.g_socket_onoff_02);
                    }
                }
            }

            if (m_functype == 36)
                sensorIcon.setImageResource(R.drawable.g_valveswitchon);

            if (m_functype == 22) {
                String iconName = (String) iconView.getTag();
                if(!iconName.equals("")) {
                    updateIconForState("on", enterView);
                }
                else {
                    sensorIcon.setImageDrawable(null);
                    sensorIcon.setImageResource(R.drawable.g_meter_switchon);
                }
            }
        }
    }

    /**
     * Shows the icon grid in a dialog. The dialog is stored in iconChooserDialog so a cell tap can
     * dismiss it.
     */
    public void showIconChooser(ArrayList<String> icons) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(R.layout.dialog_icon_choose, null);
        GridView iconGrid = (GridView) dialogView.findViewById(R.id.icon_grid);
        iconGrid.setAdapter(new IconGridAdapter(getActivity(), icons));
        dialogBuilder.setView(dialogView);
        iconChooserDialog = dialogBuilder.show();
    }

    /**
     * For functypes other than 23, 36 and 31, the value is shown divided by 10 with the channel's
     * unit: 1234 gives "123.4" followed by the unit from Sensor.getUnit. Those three functypes
     * ignore value and show a label from stateValue instead.
     */
    public void showValue(int value)
    {
        int functype = getCurrentSensor().getChannel().functype;
        if(functype != 23 && functype != 36 && functype != 31){
            statusText.setText(String.format("%s%s", value/10.0f,
                    Sensor.getUnit(getCurrentSensor().getChannel().functype, getCurrentSensor().getChannel().sensorunit)));
        }
        else
        {
            if(getCurrentSensor().getChannel().functype == 31) {
                // Called before the text is set, so it sees the texts from before this update.
                stopAnimationIfReady();

                String doorOnStr = getString(R.string.sensor_status_doorlock_lock);
                String doorOffStr = getString(R.string.sensor_status_doorlock_unlock);

                String user = getString(R.string.string_UI_user);

                // On older gateways a sensorvalue above 10 prefixes the unlock text with the user
                // label and sensorvalue / 10 in integer division. For example, 35 gives "<user> 3
                // <unlocked>".
                if(Global_Value.GatewayVersionInt < 2 && getCurrentSensor().getChannel().sensorvalue > 10) {
                    doorOffStr = user+" "+getCurrentSensor().getChannel().sensorvalue/10+" "+doorOffStr;
                }

                if (stateValue != 0) {
                    statusText.setText(doorOnStr);
                    doorlockStatusText.setText(doorOnStr);
                } else {
                    statusText.setText(doorOffStr);
                    doorlockStatusText.setText(doorOffStr);
                }
            }

            // Functypes 23 and 36 show on/off labels. Devices flagged isPac01_lock show the lock
            // and unlock labels instead.
            if(getCurrentSensor().getChannel().functype == 23 || getCurrentSensor().getChannel().functype == 36)
            {
                String prefix = getString(R.string.sensor_status_on);
                String prefix2 = getString(R.string.sensor_status_off);

                if(getCurrentSensor().getDevice().isPac01_lock) {
                    prefix = getString(R.string.sensor_status_doorlock_lock);
                    prefix2 = getString(R.string.sensor_status_doorlock_unlock);
                }

                if (stateValue != 0) {
                    statusText.setText(prefix);
                } else {
                    statusText.setText(prefix2);
                }
            }

            // Inside this branch, isPab04 devices override the text with meter.watt / 10 and "
            // Gal": watt 125 shows "12.5 Gal".
            if(getCurrentSensor().getDevice().isPab04){
                statusText.setText(String.valueOf(getCurrentSensor().getChannel().meter.watt/10f) + " Gal");
            }
        }
    }

    /**
     * Cell 0 is the functype's default icon and cells 1 to n are the names passed in. getItem
     * returns null, and each cell is inflated fresh rather than from the recycled view.
     */
    class IconGridAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> icons;

        public IconGridAdapter(Context context, ArrayList<String> icons) {
            this.context = context;
            this.icons = icons;
        }

        @Override
        public int getCount() {
            // One extra cell for the default: eight names give nine cells.
            return icons.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View convertView = null;

            if(position == 0) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_room_icon, viewGroup, false);
                ImageView itemIcon = (ImageView) convertView.findViewById(R.id.Image);
                if (itemIcon.getLayoutParams() != null){
                    ViewUtil.scaleItemView(context, itemIcon);
                }
                // iconNameFor gives the default name for the channel's functype, and
                // ViewUtil.getResourceId turns it into a drawable id.
                itemIcon.setImageResource(ViewUtil.getResourceId(context, iconNameFor(context,getCurrentSensor().getChannel().functype), "icon_meter"));
                itemIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        iconChooserDialog.dismiss();
                        MeterSensorFragment.this.iconView.setImageResource(ViewUtil.getResourceId(context, iconNameFor(context,getCurrentSensor().getChannel().functype), "icon_meter"));

                        // An empty tag marks the default icon. saveSensorSettings then uploads an
                        // empty name, and updateStateIcon falls back to the built-in images.
                        MeterSensorFragment.this.iconView.setTag("");
                        // The redraw uses the channel's basicvalue rather than stateValue.
                        updateStateIcon(getCurrentSensor().getChannel().basicvalue, getCurrentSensor().getChannel().functype,true);
                    }
                });
            }
            else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_room_icon, viewGroup, false);
                ImageView itemIcon = (ImageView) convertView.findViewById(R.id.Image);
                if (itemIcon.getLayoutParams() != null){
                    ViewUtil.scaleItemView(context, itemIcon);
                }
                itemIcon.setImageResource(ViewUtil.getResourceId(context, icons.get(position-1), "icon_meter"));
                itemIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        iconChooserDialog.dismiss();
                        MeterSensorFragment.this.iconView.setImageResource(ViewUtil.getResourceId(context, icons.get(position-1), "icon_meter"));

                        // The tag becomes the chosen name, for example "g_meter_4_on"; saving
                        // compares it with iconTag.
                        MeterSensorFragment.this.iconView.setTag(icons.get(position-1));
                        updateStateIcon(getCurrentSensor().getChannel().basicvalue, getCurrentSensor().getChannel().functype,true);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Held so that grid cells can close the chooser after a pick.
     */
    private AlertDialog iconChooserDialog;

    public ImageView btnOnView;
    public ImageView btnOffView;

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public MeterSensorFragment() {}

    private LinearLayout doorlockLayout;
    private LinearLayout usernameLayout;
    private LinearLayout usercodeLayout;
    public LinearLayout onButtonLayout;
    public LinearLayout offButtonLayout;
    private LinearLayout eventLayout;
    private LinearLayout switchSettingLayout;
    private LinearLayout pan27Layout;
    private LinearLayout codeEntryLayout;
    private LinearLayout pan26Layout;
    private LinearLayout lowBatteryLayout;

    private LinearLayout detailLayout;
    private LinearLayout settingsLayout;
    private LinearLayout eventToggleLayout;
    private LinearLayout infoLayout;
    private LinearLayout configLayout;
    private LinearLayout lockLayout;

    private LinearLayout eventDetailLayout;
    private LinearLayout switchSettingDetailLayout;
    private LinearLayout infoDetailLayout;
    private LinearLayout configDetailLayout;
    private LinearLayout usercodeDetailLayout;
    private LinearLayout notificationDetailLayout;
    private LinearLayout pan26DetailLayout;
    private LinearLayout usernameDetailLayout;
    private LinearLayout usercodeLayout1, usercodeLayout2;

    private LinearLayout infoLayoutOuter;
    private LinearLayout configLayoutOuter;
    private LinearLayout usercodeLayoutOuter;
    private LinearLayout usernameLayoutOuter;
    private LinearLayout pan26LayoutOuter;
    private LinearLayout notificationLayoutOuter;

    private LinearLayout toggleLayout;
    private LinearLayout pushLayout;
    private LinearLayout switchLayout;

    private LinearLayout pan26SmartButtonLayout;
    private LinearLayout pan26SwitchLayout;
    private LinearLayout pan26DimmerLayout;
    private LinearLayout pan26CurtainLayout;

    private TextView idLabel;
    private TextView codeLabel;
    private TextView eventLabel;

    private TextView settingText;
    private TextView removeText;
    private TextView getText;
    private TextView setText;
    private TextView removeAllText;

    private TextView roomLabel;

    private TextView toggleLabel;
    private TextView pushLabel;
    private TextView switchLabel;

    private TextView pan26Label;
    private TextView pan26MessageLabel;
    private TextView pan26SmartButtonLabel;
    private TextView pan26SwitchLabel;
    private TextView pan26DimmerLabel;
    private TextView pan26CurtainLabel;

    private TextView switchSettingLabel;
    private TextView infoLabel;
    private TextView configLabel;
    private TextView usercodeLabel;
    private TextView doorlockStatusText;
    private TextView notificationLabel;
    private TextView doorlockStatusCaption;
    private TextView doorlockBatteryLabel;
    private TextView doorlockBatteryText;
    private TextView usernameLabel, cardButtonText, fingerButtonText, usercode2ButtonText;

    private ImageView iconView;

    public RelativeLayout iconBackground;

    private EditText titleEdit;
    private EditText codeEdit;

    private Spinner idSpinner;

    private ImageView eventButton;
    private ImageView switchSettingButton;
    private ImageView infoButton;
    private ImageView configButton;
    private ImageView notificationButton;
    private ImageView usercodeButton;

    private ImageView pan26Button;
    private ImageView usernameButton;
    private ImageView doorlockStatusButton;

    public LoggerListView loggerList;
    private ScrollView scrollContainer;
    private CheckBox lowBatteryCheckBox;

    private UsercodeSpinnerAdapter idAdapter;

    /**
     * Dispatches on the "cmd" extra. 56 refreshes the key-type highlight, 208 fills a fetched code
     * on older gateways, 213 fills a fetched code and the battery, and 238 toasts the result of a
     * code command. 209 is ignored, and every other value is treated as a state update for this
     * channel.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmd = intent.getIntExtra("cmd", 0);

            switch (cmd) {
                case 56:
                    // refresh the highlighted PAN27 key type
                    try {
                        // Any exception here, for example a device without pan27Info, is ignored
                        // and the highlight stays as it was.
                        keyType = getCurrentSensor().getDevice().pan27Info.key_type[getCurrentSensor().getChannel().chid - 1];
                        highlightKeyType();
                    } catch (Exception e) {
                    }
                    break;

                case 208: {
                    String dataCode = intent.getStringExtra("code");
                    // Written only after the 3-second delay started by the older-gateway Get
                    // button.
                    if(codeInputEnabled) codeEdit.setText(dataCode);
                    break;
                }

                // Listed so that 209 does not fall through to the state-update branch.
                case 209:
                    break;

                case 238: {
                    try {
                        int uid = intent.getIntExtra("uid", 0);
                        int chid = intent.getIntExtra("chid", 0);

                        int status = intent.getIntExtra("eventcode", 0);

                        // Replies for another device or channel are ignored.
                        if (uid != getCurrentSensor().getDevice().uid
                                || chid != getCurrentSensor().getChannel().chid) {
                            return;
                        }

                        // Codes 4034, 4036 and 4038 show the done toast; 4035, 4037 and 4039 show
                        // the retry toast; anything else is ignored.
                        switch (status) {
                            case 4034:
                            case 4036:
                            case 4038:
                                Toast.makeText(getActivity(), R.string.string_message_done, Toast.LENGTH_SHORT).show();
                                break;
                            case 4035:
                            case 4037:
                            case 4039:
                                Toast.makeText(getActivity(), R.string.string_message_yale_retry, Toast.LENGTH_SHORT).show();
                                break;
                            default: return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 213:
                    // Interfaces with protocol 3 read the Zigbee code list; all others read the
                    // Zwave user list.
                    if (getCurrentSensor().getInterface().protocol == 3) {
                        for (ZigbeeUsercodeInfo info : getCurrentSensor().getDevice().getZigbeeInfo().usercodeInfos) {
                            // The timeout is cancelled inside the loop, so it stops on any reply
                            // with at least one Zigbee entry. An empty list leaves it running.
                            if (usercodeTimeoutTimer != null) {
                                usercodeTimeoutTimer.cancel();
                            }

                            // Only the entry for the pending slot is used. Resetting pendingUserId
                            // to 0 keeps later replies from overwriting the field.
                            if (pendingUserId == info.user_id) {
                                pendingUserId = 0;

                                // An empty code means the slot holds nothing: the placeholder and
                                // a retry toast are shown.
                                if (info.usercode.isEmpty()) {
                                    codeEdit.setText("- - - -");
                                    codeEdit.setSelection(codeEdit.getText().toString().length());

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), R.string.string_message_yale_retry, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    codeEdit.setText(info.usercode);
                                    codeEdit.setSelection(codeEdit.getText().toString().length());
                                }
                                break;
                            }
                        }
                    } else {
                        for (UsercodeUser user : getCurrentSensor().getDevice().getZwaveInfo().usercodeInfo.users) {
                            if (pendingUserId == user.user_id) {
                                // Only codes of 4 to 10 characters are shown; anything else shows
                                // the placeholder.
                                if (user.usercode.isEmpty() || user.usercode.length() > 10 || user.usercode.length() < 4) {
                                    codeEdit.setText("- - - -");
                                } else {
                                    codeEdit.setText(user.usercode);
                                }
                                break;
                            } else {
                                // Entries for other slots only put the placeholder into an empty
                                // field, and a later matching entry overwrites it.
                                if (codeEdit.getText().toString().isEmpty())
                                    codeEdit.setText("- - - -");
                            }
                        }
                    }

                    // The battery text is refreshed on every 213 reply, which can complete the
                    // pair that stopAnimationIfReady waits for.
                    doorlockBatteryText.setText(getCurrentSensor().getDevice().battery + "%");
                    stopAnimationIfReady();
                    break;

                default: {
                    // Missing extras default to 0, so a broadcast without uid or chid matches only
                    // a channel whose ids are 0.
                    int basicvalue = intent.getIntExtra("basicvalue", 0);
                    int sensorvalue = intent.getIntExtra("sensorvalue", 0);
                    int eventcode = intent.getIntExtra("eventcode", 0);
                    int chid = intent.getIntExtra("chid", 0);
                    int uid = intent.getIntExtra("uid", 0);
                    int watt = intent.getIntExtra("watt", 0);
                    // Updates for other channels are dropped.
                    if (chid != getCurrentSensor().getChannel().chid || uid != getCurrentSensor().getDevice().uid) {
                        return;
                    }

                    // These codes copy basicvalue into stateValue and redraw the icon. A functype
                    // 22 channel receiving 5002 or 5102 keeps its status text, because showValue
                    // is skipped.
                    switch (eventcode) {
                        case 5002:
                        case 5102:
                        case 4005:
                        case 4006:
                        case 4007:
                        case 4008:
                        case 4009:
                        case 4010:
                        case 4011:
                        case 4012:
                        case 4013:
                        case 4014:
                        case 4015:
                        case 4016:
                        case 4017:
                        case 4018:
                        case 4019:
                        case 4020:
                            stateValue = basicvalue;
                            updateStateIcon(stateValue, getCurrentSensor().getChannel().functype, true);
                            if (getCurrentSensor().getChannel().functype != 22
                                    || (eventcode != 5002 && eventcode != 5102)) {
                                showValue(watt);
                            }
                            break;

                        // 4804 prefers basicvalue and falls back to sensorvalue when basicvalue is
                        // 0.
                        case 4804:
                            if (basicvalue != 0)
                                stateValue = basicvalue;
                            else
                                stateValue = sensorvalue;
                            updateStateIcon(stateValue, getCurrentSensor().getChannel().functype, true);
                            showValue(watt);
                            break;
                        default:
                            break;
                    }
                    // extended event codes carry the status code in the digits above the last three
                    if (eventcode > 9999) {
                        // Integer division drops the last three digits: 4012003 / 1000 gives 4012,
                        // which is handled like a plain 4012.
                        switch (eventcode / 1000) {
                            case 4005:
                            case 4006:
                            case 4007:
                            case 4008:
                            case 4009:
                            case 4010:
                            case 4011:
                            case 4012:
                            case 4013:
                            case 4014:
                            case 4015:
                            case 4016:
                            case 4017:
                            case 4018:
                            case 4019:
                            case 4020:
                                stateValue = basicvalue;
                                updateStateIcon(stateValue, getCurrentSensor().getChannel().functype, true);
                                showValue(watt);
                                break;

                            default:
                                break;
                        }
                    }
                    break;
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initWidgets must bind every field here, because all setup in onActivityCreated reads
        // those fields.
        View layout =  inflater.inflate(R.layout.sensor_fragment_meter, container, false);

        initWidgets(layout);
        return layout;
    }

    /**
     * Generic ids such as layout1 to layout20 map onto named fields. A renamed field must keep its
     * id, or findViewById returns another view or null.
     */
    private void initWidgets(View v) {
        lockLayout = (LinearLayout) v.findViewById(R.id.layout1);
        settingsLayout = (LinearLayout) v.findViewById(R.id.layout2);
        eventToggleLayout = (LinearLayout) v.findViewById(R.id.layout3);
        infoLayout = (LinearLayout) v.findViewById(R.id.layout4);
        configLayout = (LinearLayout) v.findViewById(R.id.layout5);
        usercodeLayout = (LinearLayout) v.findViewById(R.id.layout6);
        lowBatteryLayout = (LinearLayout) v.findViewById(R.id.layout8);
        pan27Layout = (LinearLayout) v.findViewById(R.id.layout10);
        codeEntryLayout = (LinearLayout) v.findViewById(R.id.layout14);
        pan26Layout = (LinearLayout) v.findViewById(R.id.layout15);
        doorlockLayout = (LinearLayout) v.findViewById(R.id.layout16);
        usernameLayout = (LinearLayout) v.findViewById(R.id.layout20);
        onButtonLayout = (LinearLayout) v.findViewById(R.id.layout_btn_on);
        offButtonLayout = (LinearLayout) v.findViewById(R.id.layout_btn_off);

        iconBackground = (RelativeLayout) v.findViewById(R.id.relativeLayout);

        loggerList = (LoggerListView) v.findViewById(R.id.listView);

        roomLabel = (TextView) v.findViewById(R.id.text_room);

        eventLabel = (TextView) v.findViewById(R.id.text_event);
        switchSettingLabel = (TextView) v.findViewById(R.id.text_switch_setting);
        infoLabel = (TextView) v.findViewById(R.id.text_info);
        configLabel = (TextView) v.findViewById(R.id.text_config);
        usercodeLabel = (TextView) v.findViewById(R.id.text_usercode);
        notificationLabel = (TextView) v.findViewById(R.id.text_notification);

        toggleLabel = (TextView) v.findViewById(R.id.text_toggle);
        pushLabel = (TextView) v.findViewById(R.id.text_push);
        switchLabel = (TextView) v.findViewById(R.id.text_switch);

        idLabel = (TextView) v.findViewById(R.id.text_id);
        codeLabel = (TextView) v.findViewById(R.id.text_code);

        removeText = (TextView) v.findViewById(R.id.text_remove);
        getText = (TextView) v.findViewById(R.id.text_get);
        setText = (TextView) v.findViewById(R.id.text_set);
        removeAllText = (TextView) v.findViewById(R.id.text_remove_all);
        settingText = (TextView) v.findViewById(R.id.text_setting);

        pan26Label = (TextView) v.findViewById(R.id.text_pan26);
        pan26MessageLabel = (TextView) v.findViewById(R.id.text_pan26_message);
        pan26SmartButtonLabel = (TextView) v.findViewById(R.id.text_pan26_smart_button);
        pan26SwitchLabel = (TextView) v.findViewById(R.id.text_pan26_switch);
        pan26DimmerLabel = (TextView) v.findViewById(R.id.text_pan26_dimmer);
        pan26CurtainLabel = (TextView) v.findViewById(R.id.text_pan26_curtain);

        doorlockStatusCaption = (TextView) v.findViewById(R.id.text_doorlock_status);
        doorlockStatusText = (TextView) v.findViewById(R.id.doorlock_status);

        doorlockBatteryLabel = (TextView) v.findViewById(R.id.text_doorlock_battery);
        doorlockBatteryText = (TextView) v.findViewById(R.id.doorlock_battery);

        usernameLabel = (TextView) v.findViewById(R.id.text_username);
        cardButtonText = (TextView) v.findViewById(R.id.text_card);
        fingerButtonText = (TextView) v.findViewById(R.id.text_finger);
        usercode2ButtonText = (TextView) v.findViewById(R.id.text_usercode2);

        detailLayout = (LinearLayout) v.findViewById(R.id.detail_layout);
        eventLayout = (LinearLayout) v.findViewById(R.id.layout_event);
        switchSettingLayout = (LinearLayout) v.findViewById(R.id.layout_switch_setting);
        infoLayoutOuter = (LinearLayout) v.findViewById(R.id.layout_info);
        configLayoutOuter = (LinearLayout) v.findViewById(R.id.layout_config);
        usercodeLayoutOuter = (LinearLayout) v.findViewById(R.id.layout_usercode);
        pan26LayoutOuter = (LinearLayout) v.findViewById(R.id.layout_pan26);
        usernameLayoutOuter = (LinearLayout) v.findViewById(R.id.layout_username);
        notificationLayoutOuter = (LinearLayout) v.findViewById(R.id.layout_notification);

        eventDetailLayout = (LinearLayout) v.findViewById(R.id.event_detail);
        switchSettingDetailLayout = (LinearLayout) v.findViewById(R.id.switch_setting_detail);
        infoDetailLayout = (LinearLayout) v.findViewById(R.id.info_detail);
        configDetailLayout = (LinearLayout) v.findViewById(R.id.config_detail);
        usercodeDetailLayout = (LinearLayout) v.findViewById(R.id.usercode_detail);
        usernameDetailLayout = (LinearLayout) v.findViewById(R.id.username_detail);
        usercodeLayout1 = (LinearLayout) v.findViewById(R.id.layout_usercode_1);
        usercodeLayout2 = (LinearLayout) v.findViewById(R.id.layout_usercode_2);
        notificationDetailLayout = (LinearLayout) v.findViewById(R.id.notification_detail);
        pan26DetailLayout = (LinearLayout) v.findViewById(R.id.pan26_detail);

        toggleLayout = (LinearLayout) v.findViewById(R.id.layout_toggle);
        pushLayout = (LinearLayout) v.findViewById(R.id.layout_push);
        switchLayout = (LinearLayout) v.findViewById(R.id.layout_switch);

        pan26SmartButtonLayout = (LinearLayout) v.findViewById(R.id.layout_pan26_smart_button);
        pan26SwitchLayout = (LinearLayout) v.findViewById(R.id.layout_pan26_switch);
        pan26DimmerLayout = (LinearLayout) v.findViewById(R.id.layout_pan26_dimmer);
        pan26CurtainLayout = (LinearLayout) v.findViewById(R.id.layout_pan26_curtain);

        eventButton = (ImageView) v.findViewById(R.id.btn_event);
        switchSettingButton = (ImageView) v.findViewById(R.id.btn_switch_setting);
        infoButton = (ImageView) v.findViewById(R.id.btn_info);
        configButton = (ImageView) v.findViewById(R.id.btn_config);

        // btn2 is the on button and btn1 the off button.
        btnOnView = (ImageView) v.findViewById(R.id.btn2);
        btnOffView = (ImageView) v.findViewById(R.id.btn1);

        notificationButton = (ImageView) v.findViewById(R.id.btn_notification);
        usercodeButton = (ImageView) v.findViewById(R.id.btn_usercode);

        usernameButton = (ImageView) v.findViewById(R.id.btn_username);

        pan26Button = (ImageView) v.findViewById(R.id.btn_pan26);
        doorlockStatusButton = (ImageView) v.findViewById(R.id.btn_doorlock_status);

        // The icon, scroll view and checkbox ids come from a separate R class, so they must exist
        // in that resource package.
        iconView = (ImageView) v.findViewById(com.zenvivio.libm2m.R.id.icon);
        titleEdit = (EditText) v.findViewById(R.id.sensor_title);
        codeEdit = (EditText) v.findViewById(R.id.editText_code);

        scrollContainer = (ScrollView) v.findViewById(com.zenvivio.libm2m.R.id.scrollView);
        lowBatteryCheckBox = (CheckBox) v.findViewById(com.zenvivio.libm2m.R.id.checkbox);
        idSpinner = (Spinner) v.findViewById(R.id.spinner_id);
    }

    @Override
    public void onPause() {
        // Once unregistered, broadcasts sent while paused are lost, and the screen relies on new
        // replies after resuming.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);

        // Cancelled timers never run onFinish, so the dim and lock states they would have cleared
        // are reset in onResume.
        if(usercodeTimeoutTimer != null)    usercodeTimeoutTimer.cancel();
        if(dimTimer != null)  dimTimer.cancel();
        if(buttonLockTimer != null) buttonLockTimer.cancel();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered with FRAGMENT_TAG as the action, matching what senders use.
        IntentFilter flt = new IntentFilter(FRAGMENT_TAG);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, flt);

        // Because onPause cancelled the timers, the dimmed buttons and locked code buttons are
        // restored here. When forSiSolar is set this reset is skipped.
        if(!Global_Value.forSiSolar) {
            buttonsDimmed = false;
            onButtonLayout.setAlpha(1.0f);
            offButtonLayout.setAlpha(1.0f);

            buttonsLocked = false;
            removeText.setBackgroundResource(R.drawable.bg_edittext_gray);
            getText.setBackgroundResource(R.drawable.bg_edittext_gray);
            setText.setBackgroundResource(R.drawable.bg_edittext_gray);
            removeAllText.setBackgroundResource(R.drawable.bg_edittext_gray);
        }
    }
}
