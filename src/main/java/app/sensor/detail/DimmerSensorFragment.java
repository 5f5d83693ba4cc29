/*
 * Shows and controls one dimmer channel of the current sensor through a seek bar whose progress is
 * the level plus one, so levels run 0..99. A finished drag sends the level through DeviceCommands,
 * and applyLevel redraws the bar, the percent text and the icon. While resumed, it mirrors levels
 * from "DimmerSensorFragment_event" broadcasts for the same uid and chid. onCreateView finds the
 * views; onActivityCreated then styles them and wires the logger, seek bar, collapsible sections
 * and, for PAN26 devices, a mode picker that syncTargetSettings turns into a target type when a
 * back button is pressed.
 */
package app.sensor.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.TargetType;
import alnenix.com.Main.Defined.TargetUser;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.LoggerListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class DimmerSensorFragment
        extends SensorDetailFragment {
    private LinearLayout layoutPan26;
    private LinearLayout eventDetail;
    private LinearLayout infoDetail5;
    private LinearLayout configDetail;
    private LinearLayout pan26Detail;
    private LinearLayout dimmerLayout;
    private LinearLayout curtainUpLayout;
    private LinearLayout curtainDownLayout;
    private ImageView eventBtn;
    private ImageView infoBtn5;
    private ImageView configBtn;
    private ImageView pan26Btn;
    private LoggerListView loggerList;
    private ScrollView scrollView;

    private TextView roomText;
    private TextView eventText;
    private TextView infoText;
    private TextView configText;
    private TextView pan26Text;
    private TextView pan26MessageText;
    private TextView dimmerText;
    private TextView curtainUpText;
    private TextView curtainDownText;
    private FrameLayout topLayout;
    private LinearLayout controlLayout;
    private LinearLayout eventLayout;
    private LinearLayout infoLayout;
    private LinearLayout configLayout;
    private LinearLayout extraLayout;
    private LinearLayout pan26ButtonLayout;
    private LinearLayout detailLayout;
    private LinearLayout eventSectionLayout;
    private LinearLayout infoSectionLayout;
    private LinearLayout configSectionLayout;

    /**
     * Assigned in onCreateView and null before it, so the receiver and listeners that use it
     * depend on the view having been created first.
     */
    private SeekBar levelBar = null;
    private TextView barValue;
    private TextView statusText5;
    private ImageView dimmerIcon;

    /**
     * Mode picked in setupPan26Controls: 0 for the dimmer text, 1 for curtain up, 2 for curtain
     * down. syncTargetSettings maps these to types 24, 26 and 101, and sends nothing for 0.
     */
    private int selectedMode = 0;
    /**
     * Last level shown, in 0..99. It is first read from the channel's basicvalue in setupSeekBar,
     * then rewritten by applyLevel and at the end of each drag.
     */
    private int currentLevel;

    /**
     * The action name carries no device, so the uid and chid extras decide whether a broadcast
     * belongs to this screen; all others are ignored.
     */
    private BroadcastReceiver valueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int value = intent.getIntExtra("value", -1);
            int uid = intent.getIntExtra("uid", 0);
            int chid = intent.getIntExtra("chid", 0);

            if (uid == getCurrentSensor().getDevice().uid && chid == getCurrentSensor().getChannel().chid) {
                // A changed progress makes the seek bar call onProgressChanged, which runs
                // applyLevel, so the icon and currentLevel follow as well. The log list is
                // re-bound so new entries show.
                levelBar.setProgress(value + 1);
                barValue.setText(value + " %");
                loggerList.setLogger(getCurrentSensor().getLogger());
                statusText5.setText(value + " %");

            }
        }
    };

    /**
     * Wires the mode picker only when the device is PAN26, with mode 0 highlighted first. In both
     * branches pan26ButtonLayout is set to GONE.
     */
    private void setupPan26Controls() {
        if (getCurrentSensor().getDevice().isPan26 == true) {
            pan26ButtonLayout.setVisibility(View.GONE);
            dimmerText.setBackgroundResource(R.drawable.bg_yellow);

            dimmerLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each picker click clears all three highlights before marking its own, so
                    // only one of the three texts is yellow at a time.
                    selectedMode = 0;
                    resetModeHighlights();
                    dimmerText.setBackgroundResource(R.drawable.bg_yellow);
                }
            });
            curtainUpLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedMode = 1;
                    resetModeHighlights();
                    curtainUpText.setBackgroundResource(R.drawable.bg_yellow);
                }
            });
            curtainDownLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedMode = 2;
                    resetModeHighlights();
                    curtainDownText.setBackgroundResource(R.drawable.bg_yellow);
                }
            });
        }
        else if (getCurrentSensor().getDevice().isPan26 == false) {
            pan26ButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 依條件決定是否顯示各裝置的資訊
     */
    private void hideUnsupportedSections() {
        // The match is exact and case-sensitive, so only a home_id of exactly "PAN27" hides the
        // info, config and extra sections.
        if (getCurrentSensor().getInterface().home_id.equals("PAN27")) {
            infoLayout.setVisibility(View.GONE);
            configLayout.setVisibility(View.GONE);
            extraLayout.setVisibility(View.GONE);
        }
    }


    /**
     * 清除模式選擇器的高亮背景
     */
    private void resetModeHighlights() {
        dimmerText.setBackgroundResource(R.drawable.bg_edittext_gray);
        curtainUpText.setBackgroundResource(R.drawable.bg_edittext_gray);
        curtainDownText.setBackgroundResource(R.drawable.bg_edittext_gray);
    }

    /**
     * Each bindToggle call keeps its own expanded state, so the four sections open and close
     * independently of one another.
     */
    private void bindClickListeners() {
        bindToggle(infoBtn5, infoDetail5, infoLayout);
        bindToggle(eventBtn, eventDetail, eventLayout);
        bindToggle(configBtn, configDetail, configLayout);
        bindToggle(pan26Btn, pan26Detail, pan26ButtonLayout);

        // Touching the outer scroll view withdraws the list's no-intercept request, so the scroll
        // view can scroll again. Returning false keeps normal touch handling.
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.findViewById(com.IN.me.home.automation2015.R.id.listView).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Touching the log list asks its parent not to intercept, so drags scroll the list rather
        // than the surrounding scroll view.
        loggerList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // With gEnableLock equal to 1, only a message is shown and nothing is saved. Otherwise the
        // sensor is saved, target settings are synced, and dismiss() runs last, so both writes
        // happen before it.
        previousButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                }
                else {
                    saveSensorChanges();
                    syncTargetSettings();
                    dismiss();
                }
            }
        });
        // Mirrors the previousButton handler, including the lock check and the save, sync, dismiss
        // order.
        previousLandButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                }
                else {
                    saveSensorChanges();
                    syncTargetSettings();
                    dismiss();
                }
            }
        });


    }

    /**
     * Scales the layouts, texts and buttons to the activity, then indents each detail block more
     * than its header. With baseMargin b, the headers get b, the event detail 3b, the info and
     * config details 4b, and the PAN26 detail 2b.
     */
    private void applyLayoutStyles() {
        ViewUtil.resizeDetailLayout(getActivity(), detailLayout);

        ViewUtil.scaleView(getActivity(), topLayout);            // 頂部資訊列
        ViewUtil.scaleView(getActivity(), controlLayout);        // 控制列
        ViewUtil.scaleView(getActivity(), eventLayout);          // 感應器歷史記錄
        ViewUtil.scaleView(getActivity(), infoLayout);           // 資訊區
        ViewUtil.scaleView(getActivity(), configLayout);         // 設定區
        ViewUtil.scaleView(getActivity(), pan26ButtonLayout);    // PAN26 設定區

        ViewUtil.applyMargin(topLayout, ViewUtil.baseMargin);
        ViewUtil.applyMargin(controlLayout, ViewUtil.baseMargin);

        ViewUtil.applyMargin(eventSectionLayout, ViewUtil.baseMargin);
        ViewUtil.applyMargin(eventDetail, ViewUtil.baseMargin * 3);

        ViewUtil.applyMargin(infoSectionLayout, ViewUtil.baseMargin);
        ViewUtil.applyMargin(infoDetail5, ViewUtil.baseMargin * 4);

        ViewUtil.applyMargin(configSectionLayout, ViewUtil.baseMargin);
        ViewUtil.applyMargin(layoutPan26, ViewUtil.baseMargin);
        ViewUtil.applyMargin(configDetail, ViewUtil.baseMargin * 4);
        ViewUtil.applyMargin(pan26Detail, ViewUtil.baseMargin * 2);


        ViewUtil.scaleTextSize(getActivity(), barValue);
        ViewUtil.scaleTextSize(getActivity(), roomText);
        ViewUtil.scaleTextSize(getActivity(), eventText);
        ViewUtil.scaleTextSize(getActivity(), infoText);
        ViewUtil.scaleTextSize(getActivity(), configText);
        ViewUtil.scaleTextSize(getActivity(), pan26Text);
        ViewUtil.scaleTextSize(getActivity(), pan26MessageText);
        ViewUtil.scaleTextSize(getActivity(), dimmerText);
        ViewUtil.scaleTextSize(getActivity(), curtainUpText);
        ViewUtil.scaleTextSize(getActivity(), curtainDownText);

        ViewUtil.scaleView(getActivity(), eventBtn);
        ViewUtil.scaleView(getActivity(), infoBtn5);
        ViewUtil.scaleView(getActivity(), configBtn);
        ViewUtil.scaleView(getActivity(), pan26Btn);
        ViewUtil.scaleView(getActivity(), dimmerLayout);
        ViewUtil.scaleView(getActivity(), curtainUpLayout);
        ViewUtil.scaleView(getActivity(), curtainDownLayout);

        ViewUtil.applyButtonStyle((Context) getActivity(), (View) dimmerLayout);
        ViewUtil.applyButtonStyle((Context) getActivity(), (View) curtainUpLayout);
        ViewUtil.applyButtonStyle((Context) getActivity(), (View) curtainDownLayout);
    }

    /**
     * The list is registered with the logger before it is given the logger. Later, the receiver
     * only re-sets the logger on the list.
     */
    private void registerLogger() {
        EventLogger logger = getCurrentSensor().getLogger();
        logger.registerView(loggerList);
        loggerList.setLogger(logger);
    }

    /**
     * Needs getView(), so it must run after onCreateView has returned the view.
     */
    private void setupSeekBar() {

        levelBar.setMax(100);
        // The stored level is kept here but drawn only after the first layout pass below.
        currentLevel = getCurrentSensor().getChannel().basicvalue;

        // apply the stored level once the layout has been measured
        getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // once executed, it will not be executed again
                        applyLevel(currentLevel);
                        // Removing the listener inside its own callback stops later layout passes
                        // from resetting the bar to the stored level.
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        // progress is level + 1; progress 0 is never allowed
        levelBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            // Only a finished drag sends a command, so one touch sends one level. Example:
            // released at progress 51, currentLevel becomes 50 and 50 is sent with the device's
            // home_id. Released at 0, progress is first forced to 1 and level 0 is sent.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() < 1)
                    seekBar.setProgress(1);
                currentLevel = seekBar.getProgress() - 1;

                DeviceCommands.sendLevel(getActivity(), getCurrentSensor().getDevice(), getCurrentSensor().getChannel(), currentLevel, getCurrentSensor().getDevice().home_id);
                applyLevel(currentLevel);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Runs for user drags and for setProgress calls alike, and only redraws, never sends.
            // Forcing progress to 1 here re-enters this method with progress 1 before the outer
            // call applies level 0.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (seekBar.getProgress() < 1)
                    seekBar.setProgress(1);
                applyLevel(seekBar.getProgress() - 1);
            }
        });

    }

    /**
     * Makes toggleButton expand or collapse detailView with scale animations, starting collapsed.
     * The one-element array lets the anonymous listener change the state, and each call gets its
     * own array and animation objects.
     */
    private void bindToggle(final ImageView toggleButton, final LinearLayout detailView, final LinearLayout headerLayout) {
        // 0 = collapsed, 1 = expanded
        final int[] state = {0};
        final Animation showAnim = AnimationUtils.loadAnimation(getActivity(), com.IN.me.home.automation2015.R.anim.scale2);
        final Animation hideAnim = AnimationUtils.loadAnimation(getActivity(), com.IN.me.home.automation2015.R.anim.scale);

        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the config button hides the soft keyboard before toggling.
                if (toggleButton == configBtn) {
                    ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                }

                Animation animation;
                AnimationListener listener;

                // Collapsing: the header background is cleared at once, but the detail becomes
                // GONE only when the hide animation ends.
                if (state[0] == 1) {
                    state[0] = 0;
                    animation = hideAnim;
                    detailView.startAnimation(hideAnim);
                    headerLayout.setBackgroundResource(R.drawable.bg_none);
                    listener = new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detailView.setVisibility(View.GONE);
                        }
                    };
                } else {
                    state[0] = 1;
                    animation = showAnim;
                    // Expanding: INVISIBLE keeps the view's layout space while the show animation
                    // runs. VISIBLE and the highlighted header background are set when it ends.
                    detailView.setVisibility(View.INVISIBLE);
                    detailView.startAnimation(showAnim);
                    listener = new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detailView.setVisibility(View.VISIBLE);
                            headerLayout.setBackgroundResource(R.drawable.bg_item_w);
                        }
                    };
                }

                // The same Animation object is reused on every click of this button, so each click
                // replaces its listener and only the latest end action runs.
                animation.setAnimationListener(listener);
                // The icon follows the new state: g_listr when collapsed, g_listd when expanded.
                toggleButton.setImageResource(state[0] == 0 ? com.IN.me.home.automation2015.R.drawable.g_listr : com.IN.me.home.automation2015.R.drawable.g_listd);
            }
        });
    }

    /**
     * Mode 0 returns without sending. Gateways below version 2 get set and save commands for this
     * channel only. Newer gateways get one JSON object holding all target datas, scenes, types and
     * users.
     */
    public void syncTargetSettings() {
        TargetType targetType;
        int type = 0;
        switch (selectedMode) {
            case 0:
                type = 24;
                break;
            case 1:
                type = 26;
                break;
            case 2:
                type = 101;
                break;
            default:
                break;
        }
        if (selectedMode == 0) {
            return;
        } else if (Global_Value.GatewayVersionInt < 2) {
            DeviceCommands.setTargetType(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getChannel().chid, type);
            DeviceCommands.saveTargetType(getActivity(), getCurrentSensor().getDevice().uid, getCurrentSensor().getChannel().chid, type);
            return;
        }

        //加入新值到  targetTypes
        targetType = new TargetType();
        // The key joins home_id, uid and chid with dots. Example: uid 5 and chid 2 under home_id H
        // give "H.5.2".
        targetType.key = getCurrentSensor().getInterface().home_id + "." + String.format("%d.%d", getCurrentSensor().getDevice().uid, getCurrentSensor().getChannel().chid);
        targetType.type = type;
        // Any earlier entry with the same key is replaced, so the global list sent below holds one
        // entry per key.
        for (int i = Global_Value.targetTypes.size() - 1; i >= 0; i--) {
            if (Global_Value.targetTypes.get(i).key.equals(targetType.key)) {
                Global_Value.targetTypes.remove(i);
            }
        }
        // The global list is changed before the JSON is built, so the change stays in Global_Value
        // even if building or sending fails below.
        Global_Value.targetTypes.add(targetType);

        //同步送出targetDatas (已存在的), targetTypes, targetScenes, targetUsers
        try {
            JSONObject json = new JSONObject();

            Sensor sensor;
            //加入targetDatas
            JSONArray targetDatas = new JSONArray();
            for (int i = 0; i < Global_Value.sensors.size(); i++) {
                // Channels with functype 1 are left out of targetDatas.
                if (Global_Value.sensors.get(i).getChannel().functype != 1) {
                    JSONObject obj = new JSONObject();
                    sensor = Global_Value.sensors.get(i);
                    obj.put("key", sensor.getTargetData().key);
                    String iconName = "";
                    if (!sensor.getTargetData().icon_name.equals("")) {
                        // A name with fewer than three parts keeps the parts it has.
                        String[] aryItems = sensor.getTargetData().icon_name.split("_");
                        String iconSubName = "";
                        // Keeps at most the first three underscore-separated parts, each followed
                        // by "_". Example: "a_b_c_d" becomes "a_b_c_".
                        for (int j = 0; j < aryItems.length && j < 3; j++) {
                            iconSubName += aryItems[j] + "_";
                        }
                        iconName = iconSubName;
                    }
                    // An empty icon_name is sent as an empty string.
                    obj.put("icon_name", iconName);
                    targetDatas.put(obj);
                }
            }
            json.put("targetDatas", targetDatas);

            //加入targetScenes
            JSONArray targetScenes = new JSONArray();
            for (int i = 0; i < Global_Value.sceneInfos.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("title", Global_Value.sceneInfos.get(i).title);
                targetScenes.put(obj);
            }
            json.put("targetScenes", targetScenes);

            //加入targetTypes
            JSONArray targetTypes = new JSONArray();
            for (int i = 0; i < Global_Value.targetTypes.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("key", Global_Value.targetTypes.get(i).key);
                obj.put("type", Global_Value.targetTypes.get(i).type);
                targetTypes.put(obj);
            }
            json.put("targetTypes", targetTypes);

            //加入targetUsers
            TargetUser targetUser;
            JSONArray targetUsers = new JSONArray();
            // Each user is sent with account, password and the name lists of its rooms, scenes and
            // macros.
            for (int i = 0; i < Global_Value.targetUsers.size(); i++) {
                targetUser = Global_Value.targetUsers.get(i);
                JSONObject userObj = new JSONObject();
                userObj.put("account", targetUser.account);
                userObj.put("password", targetUser.password);

                JSONArray roomArray = new JSONArray();
                for (String it : targetUser.rooms)
                    roomArray.put(it);
                userObj.put("rooms", roomArray);

                JSONArray sceneArray = new JSONArray();
                for (String it : targetUser.scenes)
                    sceneArray.put(it);
                userObj.put("scenes", sceneArray);

                JSONArray macroArray = new JSONArray();
                for (String it : targetUser.macros)
                    macroArray.put(it);
                userObj.put("macros", macroArray);

                targetUsers.put(userObj);
            }
            json.put("targetUsers", targetUsers);

            //送出JSON
            DeviceCommands.sendTargetSettings(getActivity(), json);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Caps the level at 99, moves the bar to level+1, shows the percent and picks the icon: 0 uses
     * dimmer01, below 99 uses dimmer02, and 99 uses dimmer03. Example: 100 becomes 99, giving
     * progress 100, the text "99 %" and dimmer03.
     */
    public void applyLevel(int level) {
        if (level >= 100) {
            level = 99;
        }
        // A changed progress calls onProgressChanged, which calls this method again with the same
        // level. That second call leaves the progress unchanged, so the recursion stops there.
        levelBar.setProgress(level + 1);
        barValue.setText(level + " %");
        currentLevel = level;
        if (level == 0) {
            dimmerIcon.setImageResource(com.IN.me.home.automation2015.R.drawable.g_lighting_dimmer01);
        } else if (level < 99) {
            dimmerIcon.setImageResource(com.IN.me.home.automation2015.R.drawable.g_lighting_dimmer02);
        } else if (level >= 99) {
            dimmerIcon.setImageResource(com.IN.me.home.automation2015.R.drawable.g_lighting_dimmer03);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        applyLayoutStyles();

        registerLogger();

        setupSeekBar();

        bindClickListeners();

        hideUnsupportedSections();

        setupPan26Controls();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only finds and stores views here. All behaviour is attached later in onActivityCreated.
        View v = inflater.inflate(R.layout.sensor_fragment_dimmer, container, false);
        topLayout=(FrameLayout)v.findViewById(R.id.layout1);
        controlLayout = (LinearLayout) v.findViewById(R.id.layout2);
        eventLayout = (LinearLayout) v.findViewById(R.id.layout3);
        infoLayout = (LinearLayout) v.findViewById(R.id.layout4);
        configLayout = (LinearLayout) v.findViewById(R.id.layout5);
        extraLayout = (LinearLayout) v.findViewById(R.id.layout6);
        pan26ButtonLayout = (LinearLayout) v.findViewById(R.id.layout15);
        levelBar = (SeekBar) v.findViewById(R.id.Bar);
        loggerList = (LoggerListView) v.findViewById(R.id.listView);
        barValue = (TextView) v.findViewById(R.id.bar_value);
        roomText = (TextView) v.findViewById(R.id.text_room);
        eventText = (TextView) v.findViewById(R.id.text_event);
        infoText = (TextView) v.findViewById(R.id.text_info);
        configText = (TextView) v.findViewById(R.id.text_config);
        pan26Text = (TextView) v.findViewById(R.id.text_pan26);
        pan26MessageText = (TextView) v.findViewById(R.id.text_pan26_message);
        dimmerText = (TextView) v.findViewById(R.id.text_pan26_dimmer);
        curtainUpText = (TextView) v.findViewById(R.id.text_pan26_curtain_up);
        curtainDownText = (TextView) v.findViewById(R.id.text_pan26_curtain_down);

        detailLayout = (LinearLayout) v.findViewById(R.id.detail_layout);


        eventSectionLayout = (LinearLayout) v.findViewById(R.id.layout_event);
        infoSectionLayout = (LinearLayout) v.findViewById(R.id.layout_info);
        configSectionLayout = (LinearLayout) v.findViewById(R.id.layout_config);
        layoutPan26 = (LinearLayout) v.findViewById(R.id.layout_pan26);
        eventDetail = (LinearLayout) v.findViewById(R.id.event_detail);
        infoDetail5 = (LinearLayout) v.findViewById(R.id.info_detail);
        configDetail = (LinearLayout) v.findViewById(R.id.config_detail);
        pan26Detail = (LinearLayout) v.findViewById(R.id.pan26_detail);

        dimmerLayout = (LinearLayout) v.findViewById(R.id.layout_pan26_dimmer);
        curtainUpLayout = (LinearLayout) v.findViewById(R.id.layout_pan26_curtain_up);
        curtainDownLayout = (LinearLayout) v.findViewById(R.id.layout_pan26_curtain_down);

        eventBtn = (ImageView) v.findViewById(R.id.btn_event);
        infoBtn5 = (ImageView) v.findViewById(R.id.btn_info);
        configBtn = (ImageView) v.findViewById(R.id.btn_config);
        pan26Btn = (ImageView) v.findViewById(R.id.btn_pan26);
        // The scroll view and icon ids come from the com.zenvivio.libm2m R class, not the app's R.
        scrollView = (ScrollView) v.findViewById(com.zenvivio.libm2m.R.id.scrollView);

        statusText5 = (TextView) v.findViewById(R.id.status);
        dimmerIcon = (ImageView) v.findViewById(com.zenvivio.libm2m.R.id.icon);  // 此欄位用來存取 dimmer 的 icon

        return v;
    }

    @Override
    public void onPause() {
        // Paired with registration in onResume, so level broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(valueReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(valueReceiver, new IntentFilter("DimmerSensorFragment_event"));
    }

}
