package app.macro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.Channel;
import alnenix.com.Main.Defined.Device;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.Trigger;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {
    public static String TAG = "MacroDetailFragment";

    //view
    private EditText titleEdit;
    private LinearLayout headerLayout, bottomPreviousLandLayout, addLayout, bottomDeleteLandLayout,
            securityHidden, alarmRow, sceneContainer, buttonLayout, barLayout, barLandLayout;
    private ViewPager macroPager, addPanel;
    private PagerAdapter refresher, addThenAdapter;
    private ImageView iconView, deleteLandImage, deleteImage;
    private TextView alphaLabel;

    //data
    private Boolean readOnly;
    /**
     * Index into Global_Value.macroInfos for the macro being edited, or -1 for a new one.
     */
    private int pendingMode;
    public ArrayList<Sensor> allSensors, enabledSensors;
    /**
     * Candidates for the trigger panel.
     */
    private List<Sensor> availableSensors2 = new ArrayList<>();
    /**
     * Candidates for the scene panel; buildSensorList may replace this list.
     */
    private List<Sensor> availableSensors = new ArrayList<>();
    private MacroInfo macro, editedMacro;
    public ScheduleInfo ifSchedule, dateSchedule, originalMixSchedule, originalDateSchedule;

    private void setListeners() {
        titleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleEdit.setCursorVisible(true);
                DialogHelper.showInputKeyboard(getActivity(), titleEdit, TAG);
            }
        });

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (titleEdit.getText().toString().equals("")) {
                    Toast.makeText(getActivity(),
                            getString(R.string.string_message_title_empty),
                            Toast.LENGTH_SHORT).show();
                } else if (!checkDuplicateTitle(titleEdit.getText().toString())) {
                    if (Global_Value.gEnableLock == 1) {
                        DialogHelper.showLockedDialog(getActivity());
                    } else {
                        showSavingDialog();

                        // The save is posted on this thread's Handler with a 100 ms delay, which
                        // lets the saving dialog appear before save() runs. dismiss() follows
                        // save() inside the same runnable.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                save();
                                dismiss();
                            }
                        }, 100);
                    }
                }
            }
        });
        bottomPreviousLandLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Same save sequence as headerLayout, for the landscape control.
                        if (titleEdit.getText().toString().equals("")) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.string_message_title_empty),
                                    Toast.LENGTH_SHORT).show();
                        } else if (!checkDuplicateTitle(titleEdit.getText().toString())) {
                            if (Global_Value.gEnableLock == 1) {
                                DialogHelper.showLockedDialog(getActivity());
                            } else {
                                showSavingDialog();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        save();
                                        dismiss();
                                    }
                                }, 100);
                            }
                        }
                    }
                });

        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting is allowed only for an existing macro that is not read-only;
                // pendingMode -1 marks a new, unsaved macro.
                if (!readOnly && pendingMode != -1) {
                    if (Global_Value.gEnableLock == 1) {
                        DialogHelper.showLockedDialog(getActivity());
                    } else {
                        try {
                            JSONObject clear = new JSONObject();
                            clear.put("title", macro.title);
                            JSONArray array = new JSONArray();
                            array.put(clear);
                            JSONObject data = new JSONObject();
                            data.put("macros", array);
                            // The macro is deleted by title first, then its "!@_date_" and
                            // "!@_mix_" companion schedules, which use the same naming that
                            // loadSchedules reads.
                            DeviceCommands.sendDelete(getActivity(), data);
                            Thread.sleep(500);

                            for (MacroInfo mi : Global_Value.macroInfos) {
                                if (macro.title.equals(mi.title)) {
                                    Global_Value.macroInfos.remove(mi);
                                    // Breaking right after remove() stops the for-each before it
                                    // steps over the modified list. Titles are matched once each.
                                    break;
                                }
                            }

                            for (ScheduleInfo si : Global_Value.scheduleInfos) {
                                if (si.title.equals("!@_date_" + macro.title)) {
                                    try {
                                        clear = new JSONObject();
                                        clear.put("title", si.title);
                                        array = new JSONArray();
                                        array.put(clear);
                                        data = new JSONObject();
                                        data.put("schedules", array);
                                        DeviceCommands.sendDelete(getActivity(), data);
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Global_Value.scheduleInfos.remove(si);
                                    break;
                                }
                            }

                            for (ScheduleInfo si : Global_Value.scheduleInfos) {
                                if (si.title.equals("!@_mix_" + macro.title)) {
                                    try {
                                        clear = new JSONObject();
                                        clear.put("title", si.title);
                                        array = new JSONArray();
                                        array.put(clear);
                                        data = new JSONObject();
                                        data.put("schedules", array);
                                        DeviceCommands.sendDelete(getActivity(), data);
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Global_Value.scheduleInfos.remove(si);
                                    break;
                                }
                            }
                            ViewUtil.sendCommand(getActivity(), 100, ResourceIds.refreshTarget);
                        } catch (Exception e) {
                            DeviceCommands.showFailed(getActivity());
                            Log.e("deleteImg", "Error: " + e.getMessage());
                            e.printStackTrace();
                        }
                        dismiss();
                    }
                }
            }
        });

        bottomDeleteLandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same delete sequence as addLayout, for the landscape control.
                if (!readOnly && pendingMode != -1) {
                    if (Global_Value.gEnableLock == 1) {
                        DialogHelper.showLockedDialog(getActivity());
                    } else {
                        try {
                            JSONObject clear = new JSONObject();
                            clear.put("title", macro.title);
                            JSONArray array = new JSONArray();
                            array.put(clear);
                            JSONObject data = new JSONObject();
                            data.put("macros", array);
                            DeviceCommands.sendDelete(getActivity(), data);
                            Thread.sleep(500);

                            for (MacroInfo mi : Global_Value.macroInfos) {
                                if (macro.title.equals(mi.title)) {
                                    Global_Value.macroInfos.remove(mi);
                                    break;
                                }
                            }

                            for (ScheduleInfo si : Global_Value.scheduleInfos) {
                                if (si.title.equals("!@_date_" + macro.title)) {
                                    try {
                                        clear = new JSONObject();
                                        clear.put("title", si.title);
                                        array = new JSONArray();
                                        array.put(clear);
                                        data = new JSONObject();
                                        data.put("schedules", array);
                                        DeviceCommands.sendDelete(getActivity(), data);
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Global_Value.scheduleInfos.remove(si);
                                    break;
                                }
                            }

                            for (ScheduleInfo si : Global_Value.scheduleInfos) {
                                if (si.title.equals("!@_mix_" + macro.title)) {
                                    try {
                                        clear = new JSONObject();
                                        clear.put("title", si.title);
                                        array = new JSONArray();
                                        array.put(clear);
                                        data = new JSONObject();
                                        data.put("schedules", array);
                                        DeviceCommands.sendDelete(getActivity(), data);
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Global_Value.scheduleInfos.remove(si);
                                    break;
                                }
                            }
                            ViewUtil.sendCommand(getActivity(), 100, ResourceIds.refreshTarget);
                        } catch (Exception e) {
                            DeviceCommands.showFailed(getActivity());
                            Log.e("deleteImg", "Error: " + e.getMessage());
                            e.printStackTrace();
                        }
                        dismiss();
                    }
                }
            }
        });

        //切换icon
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconPicker();
            }
        });
    }

    private void setupContent() {
        ViewUtil.initLayout(getActivity(), alarmRow);

        // for security macro
        if (Global_Value.GatewayVersionInt >= 2) {
            if (macro.title.equals("Home Security")) {
                readOnly = true;
            }
        }

        if (readOnly) {
            securityHidden.setVisibility(View.GONE);
            View view = createSecurityAlarmItem();
            sceneContainer.addView(view);
        }

        titleEdit.setText(macro.title);
        iconView.setImageResource(ViewUtil.getDrawableId(getActivity(), macro.iconName, "scene"));
        iconView.setTag(macro.iconName);

        // Read-only mode dims the delete controls and limits triggers to functypes 13 and 14 and
        // scene sensors to functypes 25 and 1, minus those the macro already uses.
        if (readOnly) {
            deleteImage.setImageAlpha(100);
            deleteLandImage.setImageAlpha(100);
            alphaLabel.setAlpha((float) 0.39);

            for (Sensor s : Global_Value.sensors_can_add_to_trigger) {
                if (s.getChannel().functype == 13 || s.getChannel().functype == 14) {
                    availableSensors2.add(s);
                    // skip sensors already used as triggers
                    for (Trigger trigger : macro.triggers) {
                        if (trigger.getSensor() != null && trigger.getSensor().isTheSameSensor(s)) {
                            availableSensors2.remove(s);
                        }
                    }
                }
            }

            for (Sensor s : Global_Value.sensors_can_add_to_scene) {
                if (s.getChannel().functype == 25 || s.getChannel().functype == 1) {
                    availableSensors.add(s);
                    for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                        if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(s)) {
                            availableSensors.remove(s);
                            break;
                        }
                    }
                }
            }
        } else {
            fillTriggerSensors();
            // The timer and tcp entries are added without checking the scene, so they stay offered
            // even when already used.
            if (Global_Value.showTimer)
                availableSensors.add(new Sensor(getActivity(), 46));

            if (Global_Value.interval) {
                Sensor sensor = new Sensor(getActivity(), -5, new Device(505));
                availableSensors.add(sensor);
                // The interval sensor is offered only while the scene does not already contain it.
                for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                    if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(sensor)) {
                        availableSensors.remove(sensor);
                        break;
                    }
                }
            }

            if (Global_Value.tcp) {
                Sensor sensor = new Sensor(getActivity(), -6, new Device(507));
                availableSensors.add(sensor);
            }

            for (Sensor s : Global_Value.sensors_can_add_to_scene) {
                availableSensors.add(s);
                // When multiComps is off, a sensor already in the scene is hidden, except
                // functypes 35 and 47, which may appear in one scene several times. When
                // multiComps is on, nothing is hidden.
                if (!Global_Value.multiComps) {
                    for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                        if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(s)
                                && s.getChannel().functype != 35 && s.getChannel().functype != 47) {
                            availableSensors.remove(s);
                            break;
                        }
                    }
                }
            }
            // One switch-all entry is offered per interface with protocol 1, each hidden once the
            // scene holds an equal sensor.
            if (Global_Value.switchallV2 && Global_Value.GatewayVersionInt >= 2) {
                for (Interface iface : Global_Value.interfaces) {
                    if (iface.protocol == 1) {
                        Sensor sensor = new Sensor(getActivity(), 23,
                                new Device(510), new Interface(iface.home_id,
                                iface.protocol));
                        availableSensors.add(sensor);
                        for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                            if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(sensor)) {
                                availableSensors.remove(sensor);
                                break;
                            }
                        }
                    }
                }
            }

            // With pan26_all set, buildSensorList replaces availableSensors wholesale, so the list
            // assembled just above is discarded in that mode.
            buildSensorList();
        }
        // The title stays non-focusable until tapped, and the click listener restores the cursor
        // and keyboard.
        titleEdit.clearFocus();
        titleEdit.setFocusable(false);
        titleEdit.setCursorVisible(false);


        refresher = new MacroPagerAdapter(getActivity(), macro);
        macroPager.setAdapter(refresher);
    }

    /**
     * Position -1 means a new macro: a fresh MacroInfo is used and the delete controls are dimmed.
     * Otherwise the entry at that index in Global_Value.macroInfos is cloned twice, once as the
     * working copy and once into editedMacro.
     */
    private void loadArguments() {
        int position = getArguments().getInt("position");
        pendingMode = position;
        if (pendingMode == -1) {
            macro = new MacroInfo();
            deleteImage.setImageAlpha(100);
            deleteLandImage.setImageAlpha(100);
            alphaLabel.setAlpha((float) 0.39);
        } else {
            List<MacroInfo> macroInfos = Global_Value.macroInfos;
            try {
                macro = (MacroInfo) macroInfos.get(pendingMode).clone();
                editedMacro = (MacroInfo) macro.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Schedules are looked up by macro.title, so this must run after macro is assigned.
        loadSchedules();
    }

    private void loadSchedules() {
        for (ScheduleInfo info : Global_Value.scheduleInfos) {
            if (info.title.equals("!@_mix_" + macro.title)) {
                try {
                    // The original* fields keep a second clone taken at load time alongside the
                    // working schedule.
                    this.ifSchedule = (ScheduleInfo) info.clone();
                    this.originalMixSchedule = (ScheduleInfo) ifSchedule
                            .clone();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (info.title.equals("!@_date_" + macro.title)) {
                try {
                    this.dateSchedule = (ScheduleInfo) info.clone();
                    this.originalDateSchedule = (ScheduleInfo) dateSchedule
                            .clone();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // When only one of the two companion schedules is stored, the other is built with the same
        // times and weekdays, so after loading both are null or both are set.
        if (ifSchedule != null && dateSchedule == null) {
            dateSchedule = new ScheduleInfo();
            // Both schedule titles follow "!@_" + kind + "_" + macro title. A limit of 3 keeps
            // underscores inside the macro title: "!@_mix_my_scene" splits into "!@", "mix" and
            // "my_scene", giving "!@_date_my_scene".
            dateSchedule.title = ifSchedule.title.split("_", 3)[0] + "_date_"
                    + ifSchedule.title.split("_", 3)[2];
            dateSchedule.start_hour = ifSchedule.start_hour;
            dateSchedule.start_minute = ifSchedule.start_minute;
            dateSchedule.end_hour = ifSchedule.end_hour;
            dateSchedule.end_minute = ifSchedule.end_minute;
            dateSchedule.weekdays = ifSchedule.weekdays;
        }

        if (dateSchedule != null && ifSchedule == null) {
            ifSchedule = new ScheduleInfo();
            ifSchedule.title = dateSchedule.title.split("_", 3)[0] + "_mix_"
                    + dateSchedule.title.split("_", 3)[2];
            ifSchedule.start_hour = dateSchedule.start_hour;
            ifSchedule.start_minute = dateSchedule.start_minute;
            ifSchedule.end_hour = dateSchedule.end_hour;
            ifSchedule.end_minute = dateSchedule.end_minute;
            ifSchedule.weekdays = dateSchedule.weekdays;
        }
        // The trigger row is refreshed after both schedules are settled, including the derived
        // one.
        updateTriggerRow();
    }

    private void buildSensorList() {
        if (Global_Value.pan26_all) {
            enabledSensors = new ArrayList<>();
            allSensors = new ArrayList<>();
            for (Sensor s : Global_Value.sensors) {
                // Only channel 0 of pan26 devices is grouped here. Matching against scene comps
                // uses uid and chid rather than isTheSameSensor. Sensors already in the scene go
                // to allSensors instead of enabledSensors.
                if (s.getDevice().isPan26 && s.getChannel().chid == 0 && s.getChannel().functype != 44
                        && s.getDevice().uid != 510 && s.getChannel().functype != 420 && s.getChannel().functype != 430 && s.getDevice().security == 0) {
                    enabledSensors.add(s);
                    for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                        if (macro.sceneInfo.sensorComps.get(i).sensor.getDevice().uid == s.getDevice().uid &&
                                macro.sceneInfo.sensorComps.get(i).sensor.getChannel().chid == s.getChannel().chid) {
                            enabledSensors.remove(s);
                            allSensors.add(s);
                            break;
                        }
                    }
                }
            }

            List<Sensor> sensors = new ArrayList<>();

            if (Global_Value.showTimer)
                sensors.add(new Sensor(getActivity(), 46));

            if (Global_Value.interval) {
                Sensor sensor = new Sensor(getActivity(), -5, new Device(505));
                sensors.add(sensor);
                for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                    if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(sensor)) {
                        sensors.remove(sensor);
                        break;
                    }
                }
            }

            if (Global_Value.tcp) {
                Sensor sensor = new Sensor(getActivity(), -6, new Device(507));
                sensors.add(sensor);
            }

            // The Channel(-3) entry is offered only when at least one pan26 sensor is still unused
            // by the scene.
            if (enabledSensors.size() > 0)
                sensors.add(new Sensor(getActivity(), new Channel(-3)));

            for (Sensor s : Global_Value.sensors_can_add_to_scene) {
                sensors.add(s);
                if (!Global_Value.multiComps) {
                    for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                        if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(s)
                                && s.getChannel().functype != 35 && s.getChannel().functype != 47) {
                            sensors.remove(s);
                            break;
                        }
                    }
                }
            }
            if (Global_Value.switchallV2 && Global_Value.GatewayVersionInt >= 2) {

                for (Interface iface : Global_Value.interfaces) {
                    if (iface.protocol == 1) {
                        Sensor sensor = new Sensor(getActivity(), 23,
                                new Device(510), new Interface(iface.home_id,
                                iface.protocol));
                        sensors.add(sensor);
                        for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                            if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(sensor)) {
                                sensors.remove(sensor);
                                break;
                            }
                        }
                    }
                }
            }

            availableSensors = sensors;
            // make sure to update UI after availableSensors have been formatted
            if (addThenAdapter != null) {
                addThenAdapter = new ScenePagerAdapter(getActivity(),
                        availableSensors);
            }
            if (addPanel != null) {
                addPanel.setAdapter(addThenAdapter);
            }
        }
    }

    private void fillTriggerSensors() {
        // The list is cleared first because setupContent and repeat calls would otherwise stack
        // entries.
        availableSensors2.clear();
        // Sunrise and sunset are offered only with sunrinesunsetV2 on a gateway from version 2,
        // and each is dropped once a trigger already uses it.
        if (Global_Value.sunrinesunsetV2 && Global_Value.GatewayVersionInt >= 2) {
            Sensor sunrise = new Sensor(getActivity(), 420, new Device(509));
            Sensor sunset = new Sensor(getActivity(), 430, new Device(508));
            availableSensors2.add(sunrise);
            availableSensors2.add(sunset);
            for (Trigger trigger : macro.triggers) {
                if (trigger.getSensor() != null
                        && trigger.getSensor().isTheSameSensor(sunrise)) {
                    availableSensors2.remove(sunrise);
                }
            }
            for (Trigger trigger : macro.triggers) {
                if (trigger.getSensor() != null
                        && trigger.getSensor().isTheSameSensor(sunset)) {
                    availableSensors2.remove(sunset);
                }
            }
        }
        boolean existAnySrors = false;
        for (Trigger atrigger : macro.triggers) {
            Sensor as = atrigger.getSensor();
            if (as.getChannel().functype != 430
                    && as.getChannel().functype != 420) {
                existAnySrors = true;
                break;
            }
        }
        // Any trigger that is not sunrise or sunset (functype 420 or 430 as built above) removes
        // the sun sensors from the offer.
        if (existAnySrors) {

            availableSensors2.clear();
        }
        boolean existASors = false;
        for (Trigger atrigger : macro.triggers) {
            Sensor as = atrigger.getSensor();
            if (as.getChannel().functype == 430
                    || as.getChannel().functype == 420) {
                existASors = true;
                break;
            }
        }
        // On gateways from version 2, sunrise or sunset triggers and ordinary triggers are not
        // offered together. If any sun trigger exists, the ordinary trigger sensors are left out.
        if (Global_Value.GatewayVersionInt < 2 || !existASors) {
            for (Sensor s : Global_Value.sensors_can_add_to_trigger) {

                availableSensors2.add(s);
                for (Trigger trigger : macro.triggers) {
                    if (trigger.getSensor() != null
                            && trigger.getSensor().isTheSameSensor(s)) {
                        availableSensors2.remove(s);
                    }
                }
            }
        }
    }

    // lowest chid of functype 47 for this uid that neither the macro nor its saved copy uses
    public int findFreeChid(final int uid) {
        int chid = 0;
        Boolean findChid = true;
        while (findChid) {
            boolean hasThisChid = false;
            for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                try {
                    Sensor sensor = (Sensor) macro.sceneInfo.sensorComps.get(i).sensor
                            .clone();
                    if (sensor.getChannel().functype == 47) {
                        if (sensor.getDevice().uid == uid
                                && sensor.getChannel().chid == chid) {
                            hasThisChid = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // editedMacro is only assigned for an existing macro, so the saved copy is consulted
            // only when pendingMode is not -1.
            if (!hasThisChid && pendingMode != -1) {
                for (int i = 0; i < editedMacro.sceneInfo.sensorComps.size(); i++) {
                    try {
                        Sensor sensor = (Sensor) editedMacro.sceneInfo.sensorComps
                                .get(i).sensor.clone();
                        if (sensor.getChannel().functype == 47) {
                            if (sensor.getDevice().uid == uid
                                    && sensor.getChannel().chid == chid) {
                                hasThisChid = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (hasThisChid) {
                chid = chid + 1;
            } else {
                findChid = false;
            }
        }
        return chid;
    }

    /**
     * A macro keeping its own current title is never reported as a duplicate. Each other macro
     * with the same title sends a cmd 27 broadcast to "MainActivity" carrying the message. A true
     * result tells the caller not to save.
     */
    public Boolean checkDuplicateTitle(String title) {
        Boolean isShow = false;
        for (MacroInfo m : Global_Value.macroInfos) {

            if (!m.title.equals(macro.title)) {
                if (m.title.equals(title)) {
                    Bundle b = new Bundle();
                    b.putInt("cmd", 27);
                    b.putString("msg", getActivity().getResources().getString(
                            R.string.string_message_same_title));
                    b.putInt("length", 0);
                    Intent i = new Intent("MainActivity");
                    i.putExtras(b);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                    isShow = true;
                }
            }
        }
        return isShow;
    }

}
