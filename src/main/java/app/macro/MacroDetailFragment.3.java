package app.macro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import app.api.GatewayRequests;

import alnenix.com.Main.Defined.BuildinSiren;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Defined.Trigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editing screen for a macro. It builds gateway JSON by comparing editedMacro with the original
 * macro. The put helpers add to a caller's JSONObject, and some of them set changed when they add
 * something.
 */
@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {
    private a.b.g.i.q refresher;
    private TextView durationView;
    public ScheduleInfo schedule;
    private BuildinSiren siren;
    private LinearLayout headerLayout, addLayout;
    private LinearLayout barLayout, barLandLayout;
    private AlertDialog iconDialog;
    /**
     * macro is the original; editedMacro holds the edits and is what most payloads are built from.
     */
    private MacroInfo editedMacro, macro;
    private List<SensorComps> filteredComps;
    private Boolean changed;
    /**
     * Set to 2 in landscape and 1 otherwise.
     */
    private int columnCount;

    // Puts the scene comps and the siren of the original macro.
    public Boolean putNewSceneComps(JSONObject macroObject) {
        // The scene is built from the original macro, not editedMacro, and only targets are sent,
        // without values. Comps with functype 1 are left out. filteredComps and siren set here are
        // reused by sendSchedule, so this must run first; until then filteredComps is null.
        filteredComps = new ArrayList<SensorComps>();
        for (SensorComps sensorComps : macro.sceneInfo.sensorComps) {
            if (sensorComps.sensor.getChannel().functype != 1) {
                filteredComps.add(sensorComps);
            }
        }
        siren = null;
        if (macro.sceneInfo.buildinSiren != null) {
            siren = macro.sceneInfo.buildinSiren;
        }
        // Returns true only when a scene with a siren or at least one comp was put into
        // macroObject. An exception leaves macroObject without "scene" and returns false.
        if (filteredComps.size() > 0 || siren != null) {
            try {
                JSONArray comps = new JSONArray();
                for (int i = 0; i < filteredComps.size(); i++) {
                    JSONObject comp = new JSONObject();
                    JSONObject target = new JSONObject();
                    target.put("dev", filteredComps.get(i).sensor.getDevice().uid);
                    target.put("ch", filteredComps.get(i).sensor.getChannel().chid);
                    // Gateways below version 2 identify a target by interface uid under "if". From
                    // version 2 on, they identify it by home_id.
                    if (Global_Value.GatewayVersionInt < 2) {
                        target.put("if", filteredComps.get(i).sensor.getInterface().uid);
                    } else {
                        target.put("home_id", filteredComps.get(i).sensor.getInterface().home_id);
                    }
                    target.put("target_id", filteredComps.get(i).sensor.target_id);
                    comp.put("target", target);
                    comps.put(comp);
                }
                JSONObject scene = new JSONObject();
                Boolean hasScene = false;
                if (siren != null) {
                    JSONObject buildinSiren = new JSONObject();
                    buildinSiren.put("siren_type", macro.sceneInfo.buildinSiren.siren_type);
                    scene.put("buildinSiren", buildinSiren);
                    hasScene = true;
                }
                if (comps.length() > 0) {
                    scene.put("comps", comps);
                    hasScene = true;
                }
                if (hasScene) {
                    macroObject.put("scene", scene);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void removeDuplicateComps() {
        ArrayList<SensorComps> arrayList = new ArrayList<SensorComps>();
        for (SensorComps sensorComps : editedMacro.sceneInfo.sensorComps) {
            if (sensorComps.sensor.getChannel().functype == 35 && sensorComps.getValue() != 0) {
                // A nonzero value on a functype 35 comp is copied into its interface uid before
                // the duplicate check. This happens even for comps that are dropped below.
                sensorComps.sensor.getInterface().uid = sensorComps.getValue();
            }
            // With multiComps on, only functype 35 comps are deduplicated and other repeats are
            // kept. Without it, any comp equal to an earlier kept one is dropped. The first
            // occurrence wins and the order is kept.
            if (Global_Value.multiComps) {
                Boolean isZigBeeColorDimmer = false;
                if (sensorComps.sensor.getChannel().functype == 35) {
                    for (SensorComps arr : arrayList) {
                        if (sensorComps.isTheSameSensorComps(arr)) {
                            isZigBeeColorDimmer = true;
                            break;
                        }
                    }
                }
                if (isZigBeeColorDimmer) {
                    continue;
                }
            } else {
                Boolean isDuplicate = false;
                for (SensorComps arr : arrayList) {
                    if (sensorComps.isTheSameSensorComps(arr)) {
                        isDuplicate = true;
                    }
                }
                if (isDuplicate) {
                    continue;
                }
            }
            arrayList.add(sensorComps);
        }
        editedMacro.sceneInfo.sensorComps = arrayList;
    }

    // High four bits: time in steps of 10 minutes, low four bits: on/off.
    public void setSwitchTimeText(TextView textView, int steps) {
        // steps is expected in 0..255. The binary string is left-padded to eight digits and split
        // into two four-bit halves. For example, 33 is 00100001, so it shows 2 x 10 = 20 minutes
        // and on. A value of 0 shows only the off text, with no time part.
        StringBuilder stringval = new StringBuilder(Integer.toBinaryString(steps));
        while (stringval.length() < 8) {
            stringval.insert(0, "0");
        }
        String val1 = stringval.substring(0, 4);
        String val2 = stringval.substring(4, 8);
        int value1 = Integer.parseInt(val1, 2);
        int value2 = Integer.parseInt(val2, 2);
        String MIN = getString(R.string.string_UI_minute);
        String ON = getString(R.string.sensor_status_on);
        String OFF = getString(R.string.sensor_status_off);
        textView.setText((value1 > 0 ? value1 * 10 + " " + MIN + " / " : "") + (value2 == 0 ? OFF : ON));
    }

    public void assignTargetId(SensorComps sensorComps) {
        if (!Global_Value.multiComps) {
            return;
        }
        if (sensorComps.getSensor().getChannel().functype == -6) {
            if (!sensorComps.getSensor().getInterface().home_id.equals("system")) {
                return;
            }
        }
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        for (SensorComps arr : editedMacro.sceneInfo.sensorComps) {
            if (arr.getSensor().target_id >= 0) {
                arrayList.add(arr.getSensor().target_id);
            }
        }
        int nextTargetId = 0;
        // Both counters advance together, so the loop ends with nextTargetId equal to the number
        // of comps that already hold a target_id. For example, three assigned ids of any values
        // give 3.
        for (int i = 0; i < arrayList.size() && nextTargetId == i; i++) {
            nextTargetId += 1;
        }
        for (SensorComps arr : editedMacro.sceneInfo.sensorComps) {
            // Only the first matching comp that still has a negative target_id gets the new id.
            // Its Sensor is replaced with a new one rather than edited.
            if (arr.isTheSameSensorComps(sensorComps) && arr.getSensor().target_id < 0) {
                arr.setSensor(
                        new Sensor(getActivity(), arr.getSensor().getInterface(), arr.getSensor().getChannel(), arr.getSensor().getDevice(), false, false,
                                nextTargetId));
                break;
            }
        }
    }

    public void putScheduleChanges(JSONObject changes, ScheduleInfo newSchedule, ScheduleInfo initSchedule) {
        try {
            // With an existing schedule, only the fields that differ are sent. For a new one,
            // every field is sent plus repeat_type 2, which is never sent on update.
            if (initSchedule != null) {
                //create schedule compare
                if (newSchedule.start_month != initSchedule.start_month) {
                    changes.put("start_month", newSchedule.start_month);
                }
                if (newSchedule.start_day != initSchedule.start_day) {
                    changes.put("start_day", newSchedule.start_day);
                }
                if (newSchedule.start_hour != initSchedule.start_hour) {
                    changes.put("start_hour", newSchedule.start_hour);
                }
                if (newSchedule.start_minute != initSchedule.start_minute) {
                    changes.put("start_minute", newSchedule.start_minute);
                }
                if (newSchedule.end_month != initSchedule.end_month) {
                    changes.put("end_month", newSchedule.end_month);
                }
                if (newSchedule.end_day != initSchedule.end_day) {
                    changes.put("end_day", newSchedule.end_day);
                }
                if (newSchedule.end_hour != initSchedule.end_hour) {
                    changes.put("end_hour", newSchedule.end_hour);
                }
                if (newSchedule.end_minute != initSchedule.end_minute) {
                    changes.put("end_minute", newSchedule.end_minute);
                }
                if (newSchedule.weekdays != initSchedule.weekdays) {
                    changes.put("weekdays", newSchedule.weekdays);
                }
            } else {
                changes.put("start_month", newSchedule.start_month);
                changes.put("start_day", newSchedule.start_day);
                changes.put("start_hour", newSchedule.start_hour);
                changes.put("start_minute", newSchedule.start_minute);
                changes.put("end_month", newSchedule.end_month);
                changes.put("end_day", newSchedule.end_day);
                changes.put("end_hour", newSchedule.end_hour);
                changes.put("end_minute", newSchedule.end_minute);
                changes.put("weekdays", newSchedule.weekdays);
                changes.put("repeat_type", 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putMacroComps(JSONObject sendschedule, JSONObject macroObject) {
        try {
            List<SensorComps> compsList = editedMacro.sceneInfo.sensorComps;
            JSONArray comps = new JSONArray();
            for (int i = 0; i < compsList.size(); i++) {
                if (compsList.get(i).sensor.getChannel().functype != 1) {
                    JSONObject target = new JSONObject();
                    target.put("dev", compsList.get(i).sensor.getDevice().uid);
                    target.put("ch", compsList.get(i).sensor.getChannel().chid);
                    if (Global_Value.GatewayVersionInt < 2) {
                        target.put("if", compsList.get(i).sensor.getInterface().uid);
                    }
                    // Here home_id is sent for every gateway version; "if" is added only below
                    // version 2.
                    target.put("home_id", compsList.get(i).sensor.getInterface().home_id);
                    // This must run before target_id is read on the next line, because it may
                    // replace the comp's Sensor. The list entry is read again there so that the
                    // new id is the one written.
                    assignTargetId(compsList.get(i));
                    target.put("target_id", compsList.get(i).sensor.target_id);
                    JSONObject comp = new JSONObject();
                    comp.put("target", target);
                    // For functype 41, the value is computed from the comp instead of taken from
                    // its raw value.
                    if (compsList.get(i).sensor.getChannel().functype == 41) {
                        comp.put("value", SensorComps.calculateZigBeeColorDimmerValue(compsList.get(i)));
                    } else {
                        comp.put("value", compsList.get(i).getValue());
                    }
                    comps.put(comp);
                }
            }
            JSONObject scene = new JSONObject();
            // "comps" is put even when it is empty.
            scene.put("comps", comps);
            macroObject.put("scene", scene);
            // trigger_timeout is only sent to gateways from version 2 on.
            if (Global_Value.GatewayVersionInt >= 2) {
                macroObject.put("trigger_timeout", editedMacro.trigger_timeout);
            }
            sendschedule.put("macro", macroObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Puts the triggers of the original macro that the edited macro no longer has.
    public Boolean putTriggerChanges(JSONObject macroObject) {
        // Collects the original triggers whose sensor matches no trigger in the edited macro.
        // Removing an element that is already gone does nothing, so several matches are harmless.
        List<Trigger> triggers = new ArrayList<Trigger>();
        for (Trigger trigger : macro.triggers) {
            triggers.add(trigger);
            for (Trigger trigger1 : editedMacro.triggers) {
                if (trigger1.getSensor().isTheSameSensor(trigger.getSensor())) {
                    triggers.remove(trigger);
                }
            }
        }
        if (triggers.size() > 0) {
            try {
                JSONArray trg = new JSONArray();
                for (int i = 0; i < triggers.size(); i++) {
                    Trigger trigger = triggers.get(i);
                    JSONObject target = new JSONObject();
                    JSONObject trg1 = new JSONObject();
                    // Triggers without a sensor are skipped, so the result can be false even when
                    // unmatched triggers exist.
                    if (trigger.getSensor() != null) {
                        target.put("ch", trigger.getSensor().getChannel().chid);
                        target.put("dev", trigger.getSensor().getDevice().uid);
                        if (Global_Value.GatewayVersionInt < 2) {
                            target.put("if", trigger.getSensor().getInterface().uid);
                        } else {
                            target.put("home_id", trigger.getSensor().getInterface().home_id);
                        }
                        trg1.put("target", target);
                        trg.put(trg1);
                    }
                }
                if (trg.length() > 0) {
                    macroObject.put("triggers", trg);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void sendSchedule() {
        // Relies on filteredComps and siren left by putNewSceneComps. It sends
        // {"schedules":[{"title":..., "macro":{"scene":..., "title":...}}]}.
        if (filteredComps.size() > 0 || siren != null) {
            try {
                JSONArray comps = new JSONArray();
                for (int i = 0; i < filteredComps.size(); i++) {
                    if (filteredComps.get(i).sensor.getChannel().functype != 1) {
                        JSONObject comp = new JSONObject();
                        JSONObject target = new JSONObject();
                        target.put("dev", filteredComps.get(i).sensor.getDevice().uid);
                        target.put("ch", filteredComps.get(i).sensor.getChannel().chid);
                        if (Global_Value.GatewayVersionInt < 2) {
                            target.put("if", filteredComps.get(i).sensor.getInterface().uid);
                        } else {
                            target.put("home_id", filteredComps.get(i).sensor.getInterface().home_id);
                        }
                        target.put("target_id", filteredComps.get(i).sensor.target_id);
                        comp.put("target", target);
                        comps.put(comp);
                    }
                }
                JSONObject scene = new JSONObject();
                if (siren != null) {
                    JSONObject buildinSiren = new JSONObject();
                    buildinSiren.put("siren_type", macro.sceneInfo.buildinSiren.siren_type);
                    scene.put("buildinSiren", buildinSiren);
                }
                if (comps.length() > 0) {
                    scene.put("comps", comps);
                }
                JSONObject macroObject = new JSONObject();
                macroObject.put("scene", scene);
                macroObject.put("title", schedule.macroInfo.title);

                JSONObject sendschedule = new JSONObject();
                sendschedule.put("title", schedule.title);
                sendschedule.put("macro", macroObject);

                JSONArray schedules = new JSONArray();
                schedules.put(sendschedule);
                JSONObject sendSchedule = new JSONObject();
                sendSchedule.put("schedules", schedules);
                GatewayRequests.send(getActivity(), sendSchedule);
                // Blocks the calling thread for 500 ms after the send.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    public void setRemoteKeyText(TextView textView, int key) {
        String description;
        // Labels are fixed English text, not string resources. Any code not listed shows "Not
        // Used".
        switch (key) {
            case 25:
                description = "record";
                break;
            case 103:
                description = "subtitle";
                break;
            case 29:
                description = "menu";
                break;
            case 17:
                description = "info";
                break;
            case 404:
                description = "standby";
                break;
            case 1:
                description = "mute";
                break;
            case 4:
                description = "ch_up";
                break;
            case 5:
                description = "ch_down";
                break;
            case 3:
                description = "vol_up";
                break;
            case 2:
                description = "vol_down";
                break;
            case 32:
                description = "arrow left";
                break;
            case 33:
                description = "arrow right";
                break;
            case 30:
                description = "arrow up";
                break;
            case 35:
                description = "arrow down";
                break;
            case 40:
                description = "enter";
                break;
            case 38:
                description = "TV VCR";
                break;
            case 37:
                description = "quit";
                break;
            case 16:
                description = "prev chan";
                break;
            case 36:
                description = "menu ok";
                break;
            case 28:
                description = "guide";
                break;
            case 19:
                description = "play";
                break;
            case 21:
                description = "pause";
                break;
            case 20:
                description = "stop";
                break;
            case 23:
                description = "rewind";
                break;
            case 22:
                description = "fast forward";
                break;
            case 244:
                description = "toggle";
                break;
            case 241:
                description = "pip";
                break;
            case 285:
                description = "sleep";
                break;
            case 39:
                description = "power";
                break;
            case 6:
                description = "0";
                break;
            case 7:
                description = "1";
                break;
            case 8:
                description = "2";
                break;
            case 9:
                description = "3";
                break;
            case 10:
                description = "4";
                break;
            case 11:
                description = "5";
                break;
            case 12:
                description = "6";
                break;
            case 13:
                description = "7";
                break;
            case 14:
                description = "8";
                break;
            case 15:
                description = "9";
                break;
            case 283:
                description = "chap up";
                break;
            case 284:
                description = "chap down";
                break;
            case 407:
                description = "HDMI1";
                break;
            case 408:
                description = "HDMI2";
                break;
            case 409:
                description = "HDMI3";
                break;
            case 410:
                description = "HDMI4";
                break;
            default:
                description = "Not Used";
                break;
        }
        textView.setText(description);
    }

    public void parseDuration(String str) {
        try {
            // Expects "<number> <unit>", with the unit matching the localized hour, minute or
            // second string. For example, "2" with the hour string gives 7200 seconds. An unknown
            // unit or a parse failure leaves duration unchanged, but the text is still shown.
            String numberString = str.split(" ")[0];
            String unitString = str.split(" ")[1];
            if (unitString.equals(getResources().getString(R.string.string_UI_hour))) {
                editedMacro.duration = Integer.parseInt(numberString) * 3600;
            } else if (unitString.equals(getResources().getString(R.string.string_UI_minute))) {
                editedMacro.duration = Integer.parseInt(numberString) * 60;
            } else if (unitString.equals(getResources().getString(R.string.string_UI_sec))) {
                editedMacro.duration = Integer.parseInt(numberString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (durationView != null) {
            durationView.setText(str);
        }
    }

    public void saveMacro() {
        try {
            // This local shadows the macro field. The put helpers still read the field, which is
            // the original macro.
            JSONObject macro = new JSONObject();
            // Both helpers are called before the test, so neither is skipped. putNewSceneComps
            // also sets filteredComps and siren, which sendSchedule reads.
            Boolean trg = putTriggerChanges(macro);
            Boolean scn = putNewSceneComps(macro);
            if (trg || scn) {
                macro.put("title", editedMacro.title);
                JSONArray macros = new JSONArray();
                macros.put(macro);
                JSONObject sendMacro = new JSONObject();
                sendMacro.put("macros", macros);
                GatewayRequests.send(getActivity(), sendMacro);
                // Blocks the calling thread for 500 ms after the send. Nothing is sent, and there
                // is no wait, when neither helper added anything.
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStatusText(TextView textView, int status) {
        // Any other status leaves the text as it was.
        switch (status) {
            case 0:
                textView.setText(R.string.sensor_status_off);
                break;
            case 100:
                textView.setText(R.string.sensor_status_on);
                break;
            case 107:
                textView.setText(R.string.sensor_status_smart_button_blink);
                break;
        }
    }

    public void putSceneComps(JSONObject changes) {
        // Iterates a copy of the list. Nothing is sent when the edited macro has no comps, even if
        // it has a siren.
        List<SensorComps> sensorComps = new ArrayList<SensorComps>(editedMacro.sceneInfo.sensorComps);
        if (sensorComps.size() > 0) {
            JSONArray comps = new JSONArray();
            try {
                for (int i = 0; i < sensorComps.size(); i++) {
                    if (sensorComps.get(i).sensor.getChannel().functype != 1) {
                        JSONObject target = new JSONObject();
                        target.put("dev", sensorComps.get(i).sensor.getDevice().uid);
                        target.put("ch", sensorComps.get(i).sensor.getChannel().chid);
                        if (Global_Value.GatewayVersionInt < 2) {
                            target.put("if", sensorComps.get(i).sensor.getInterface().uid);
                        }
                        target.put("home_id", sensorComps.get(i).sensor.getInterface().home_id);
                        // This must run before target_id is read, because it may replace the
                        // comp's Sensor.
                        assignTargetId(sensorComps.get(i));
                        target.put("target_id", sensorComps.get(i).sensor.target_id);
                        JSONObject comp = new JSONObject();
                        comp.put("target", target);
                        if (sensorComps.get(i).sensor.getChannel().functype == 41) {
                            comp.put("value", SensorComps.calculateZigBeeColorDimmerValue(sensorComps.get(i)));
                        } else {
                            comp.put("value", sensorComps.get(i).getValue());
                        }
                        comps.put(comp);
                    }
                }
                JSONObject scene = new JSONObject();
                Boolean hasScene = false;
                // The siren is sent whenever the edited macro has one, without comparing it to the
                // original.
                if (putSirenChanges(scene)) {
                    hasScene = true;
                }
                if (comps.length() > 0) {
                    scene.put("comps", comps);
                    hasScene = true;
                }
                // changed is set only when a scene was actually put.
                if (hasScene) {
                    changes.put("scene", scene);
                    changed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when a siren was put.
     */
    public Boolean putSirenChanges(JSONObject scene) {
        try {
            if (editedMacro.sceneInfo.buildinSiren != null) {
                JSONObject buildinSiren = new JSONObject();
                buildinSiren.put("siren_type", editedMacro.sceneInfo.buildinSiren.siren_type);
                scene.put("buildinSiren", buildinSiren);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("InflateParams")
    public void showIconPicker() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View content = layoutInflater.inflate(R.layout.dialog_icon_choose, null);
        GridView gridView = (GridView) content.findViewById(R.id.icon_grid);
        List<String> icons = new ArrayList<String>();
        // Offers ic_room_33 through ic_room_99, which is 67 names.
        for (int i = 33; i < 100; i++) {
            int icon = i;
            icons.add("ic_room_" + String.valueOf(icon));
        }
        RoomIconAdapter iconAdapter = new RoomIconAdapter(getActivity(), icons);
        gridView.setAdapter(iconAdapter);
        alert.setView(content);
        iconDialog = alert.show();
    }

    public void setSecondsText(TextView textView, int seconds) {
        // seconds counts tenths of a second, so 25 shows 2.5.
        float sec = seconds / 10.0F;
        textView.setText(sec + " " + getString(R.string.string_UI_sec));
    }

    public void updateLayoutMode() {
        // Landscape uses two columns and the landscape bar; portrait uses one column and the
        // regular bar.
        if (Global_Value.landScapeMode) {
            columnCount = 2;
            barLayout.setVisibility(View.GONE);
            barLandLayout.setVisibility(View.VISIBLE);
        } else {
            columnCount = 1;
            barLayout.setVisibility(View.VISIBLE);
            barLandLayout.setVisibility(View.GONE);
        }
        // Calls refresher.b() once, about 100 ms after the layout change; onTick does nothing.
        new CountDownTimer(100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                refresher.b();
            }
        }.start();
    }

    public void putDurationTypeChange(JSONObject sendMacro) {
        int dt = editedMacro.duration_type;
        // Sent only when duration_type differs from the original.
        if (dt != macro.duration_type) {
            try {
                sendMacro.put("duration_type", editedMacro.duration_type);
                changed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeFunctionSensor() {
        // Only the first functype -3 comp is removed. Breaking right after the removal stops the
        // for-each from going on over a modified list, which would throw
        // ConcurrentModificationException.
        for (SensorComps comp : editedMacro.sceneInfo.sensorComps) {
            if (comp.sensor.getChannel().functype == -3) {
                editedMacro.sceneInfo.sensorComps.remove(comp);
                break;
            }
        }
    }

    public void putNotificationChanges(JSONObject sendMacro) {
        try {
            JSONArray pn = new JSONArray();
            // Sent only when the edited macro has exactly one entry, and either it differs from a
            // single original entry or the original does not have exactly one. Any entry other
            // than "pns" is sent as an empty string, so edited ["x"] against an empty original
            // sends [""].
            if (editedMacro.enabled_notifications.size() == 1) {
                if (macro.enabled_notifications.size() == 1) {
                    if (!editedMacro.enabled_notifications.get(0).equals(macro.enabled_notifications.get(0))) {
                        if (!editedMacro.enabled_notifications.get(0).equals("pns")) {
                            pn.put("");
                        } else {
                            pn.put("pns");
                        }
                    }
                } else {
                    if (!editedMacro.enabled_notifications.get(0).equals("pns")) {
                        pn.put("");
                    } else {
                        pn.put("pns");
                    }
                }
            }
            if (pn.length() > 0) {
                sendMacro.put("enabled_notifications", pn);
                changed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
