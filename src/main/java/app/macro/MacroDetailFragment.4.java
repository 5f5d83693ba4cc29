package app.macro;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Defined.Trigger;
import alnenix.com.Main.Util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.gateway.DeviceCommands;

@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {
    private LinearLayout detailLayout;
    private LinearLayout addLayout;
    private LinearLayout optionLayout;
    private LinearLayout headerLayout;
    private EditText titleEdit;
    public ScheduleInfo ifSchedule;
    public ScheduleInfo dateSchedule;
    public ScheduleInfo originalMixSchedule;
    public ScheduleInfo originalDateSchedule;
    private int pendingMode;
    private MacroInfo macro;
    private MacroInfo editedMacro;
    private ImageView iconView;
    private LinearLayout alarmRow;

    private Boolean changed;

    public void renameMacro() {
        String title = titleEdit.getText().toString();
        if (!title.equals(editedMacro.title)) {
            new CountDownTimer(500, 500) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    JSONArray keys = new JSONArray();
                    keys.put("macros");
                    // editedMacro.title is read when the timer fires, not when renameMacro is
                    // called. Keys follow the order: collection, old name, new name.
                    keys.put(editedMacro.title);
                    keys.put(title);
                    macro.title = title;
                    DeviceCommands.renameItem(getActivity(), keys);
                    if (ifSchedule != null) {
                        JSONArray schedulesKey = new JSONArray();
                        schedulesKey.put("schedules");
                        // The schedule titles carry the macro title behind the "!@_mix_" or
                        // "!@_date_" prefix, so both must be renamed along with the macro.
                        // Otherwise save() no longer finds them by "!@_mix_" + title.
                        schedulesKey.put("!@_mix_" + editedMacro.title);
                        schedulesKey.put("!@_mix_" + title);
                        ifSchedule.title = title;
                        DeviceCommands.renameItem(getActivity(), schedulesKey);
                    }
                    if (dateSchedule != null) {
                        JSONArray schedulesKey = new JSONArray();
                        schedulesKey.put("schedules");
                        schedulesKey.put("!@_date_" + editedMacro.title);
                        schedulesKey.put("!@_date_" + title);
                        dateSchedule.title = title;
                        DeviceCommands.renameItem(getActivity(), schedulesKey);
                    }
                    // This second 500 ms wait keeps the "macro" update apart from the rename
                    // commands sent just above.
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            // Only the mix schedule is pointed at the new title here, because it
                            // names its macro by the "macro" title string. The date schedule
                            // embeds a macro object with its own title instead (see save).
                            if (ifSchedule != null) {
                                try {
                                    JSONObject schedule = new JSONObject();
                                    schedule.put("macro", title);
                                    schedule.put("title", "!@_mix_" + title);
                                    JSONArray schedules = new JSONArray();
                                    schedules.put(schedule);
                                    JSONObject latestSchedule = new JSONObject();
                                    latestSchedule.put("schedules", schedules);
                                    DeviceCommands.setItems(getActivity(), latestSchedule);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }.start();
                    // Sent as soon as the inner timer starts, so it goes out before the mix
                    // schedule update above.
                    ViewUtil.sendMessage(getActivity(), 100, ResourceIds.target);
                }
            }.start();
        }
    }


    /**
     * Writes icon_name into the given object only when the icon view's tag differs from
     * editedMacro.iconName. macro.iconName is updated to match.
     */
    public void updateIcon(JSONObject removals) {
        String currentIcon = (String) iconView.getTag();
        if (!currentIcon.equals(editedMacro.iconName)) {
            try {
                macro.iconName = currentIcon;
                removals.put("icon_name", macro.iconName);
                changed = true;
            } catch (Exception ex) {
                Log.e("SetIcon", "Error: " + ex.getMessage());
            }
        }
    }

    public void save() {
        // These three run before serializing because the loop below reads each comp's channel,
        // interface and target_id.
        removeDuplicateComps();
        assignInterfaces();
        removeFunctionSensor();
        // -1 takes the path that writes the complete macro and any schedules and appends them to
        // the global lists. Any other value sends only fields that differ from editedMacro, then
        // renames.
        if (pendingMode == -1) {
            macro.title = titleEdit.getText().toString();
            macro.iconName = (String) iconView.getTag();
            try {
                List<SensorComps> currentSensorComps = macro.sceneInfo.sensorComps;
                JSONArray compsArray = new JSONArray();
                for (int i = 0; i < currentSensorComps.size(); i++) {
                    // Comps on functype 1 channels are never sent in the scene.
                    if (currentSensorComps.get(i).sensor.getChannel().functype == 1) {
                        continue;
                    }

                    JSONObject target = new JSONObject();
                    target.put("dev", currentSensorComps.get(i).sensor.getDevice().uid);
                    target.put("ch", currentSensorComps.get(i).sensor.getChannel().chid);
                    // "if" is written only for gateway versions below 2. home_id is written for
                    // scene comps on every version.
                    if (Global_Value.GatewayVersionInt < 2)
                        target.put("if", currentSensorComps.get(i).sensor.getInterface().uid);
                    target.put("home_id", currentSensorComps.get(i).sensor.getInterface().home_id);
                    // assignTargetId must run before target_id is read on the next line.
                    assignTargetId(currentSensorComps.get(i));
                    target.put("target_id", currentSensorComps.get(i).sensor.target_id);
                    JSONObject sensorComp = new JSONObject();
                    sensorComp.put("target", target);
                    // Functype 41 channels send a value computed by
                    // calculateZigBeeColorDimmerValue instead of the comp's stored value.
                    if (currentSensorComps.get(i).sensor.getChannel().functype == 41) {
                        sensorComp.put("value", SensorComps.calculateZigBeeColorDimmerValue(currentSensorComps.get(i)));
                    } else {
                        sensorComp.put("value", currentSensorComps.get(i).getValue());
                    }
                    compsArray.put(sensorComp);
                }
                JSONObject macroObject = new JSONObject();
                JSONObject sceneObject = new JSONObject();
                if (macro.sceneInfo.buildinSiren != null) {
                    JSONObject buildinSiren = new JSONObject();
                    buildinSiren.put("siren_type", macro.sceneInfo.buildinSiren.siren_type);
                    sceneObject.put("buildinSiren", buildinSiren);
                }
                sceneObject.put("comps", compsArray);
                macroObject.put("scene", sceneObject);
                // A macro driven by a mix or date schedule is written disabled, whatever
                // macro.enabled holds.
                macroObject.put("enabled", (ifSchedule != null || dateSchedule != null) ? 0 : macro.enabled);
                macroObject.put("title", macro.title);
                macroObject.put("duration", macro.duration);
                macroObject.put("invisible", macro.invisible);
                macroObject.put("duration_type", macro.duration_type);
                if (Global_Value.GatewayVersionInt >= 2)
                    macroObject.put("trigger_timeout", macro.trigger_timeout);
                macroObject.put("icon_name", macro.iconName);
                JSONArray enabledNotifications = new JSONArray();
                // The field goes out only when there is exactly one entry. That entry is sent as
                // "pns" or as an empty string. With zero or several entries the key is omitted.
                if (macro.enabled_notifications.size() == 1) {
                    enabledNotifications.put(macro.enabled_notifications.get(0).equals("pns") ? "pns" : "");
                    macroObject.put("enabled_notifications", enabledNotifications);
                }
                JSONArray triggers = new JSONArray();
                for (Trigger trigger :
                        macro.triggers) {
                    JSONObject triggerObject = new JSONObject();
                    JSONObject targetObject = new JSONObject();
                    // Triggers without a sensor are skipped, and "triggers" is left out entirely
                    // when none remain.
                    if (trigger.getSensor() != null) {
                        targetObject.put("ch", trigger.getSensor().getChannel().chid);
                        targetObject.put("dev", trigger.getSensor().getDevice().uid);
                        // Gateways below version 2 address a trigger by interface uid. Later
                        // versions address it by home_id, never both.
                        if (Global_Value.GatewayVersionInt < 2)
                            targetObject.put("if", trigger.getSensor().getInterface().uid);
                        else {
                            targetObject.put("home_id", trigger.getSensor().getInterface().home_id);
                        }
                        triggerObject.put("target", targetObject);
                        triggerObject.put("dataunit", trigger.dataunit);
                        triggerObject.put("duration", trigger.duration);
                        triggerObject.put("field", trigger.field);
                        triggerObject.put("op", trigger.op);
                        triggerObject.put("threshold", trigger.threshold);
                        triggers.put(triggerObject);
                    }
                }
                if (triggers.length() > 0)
                    macroObject.put("triggers", triggers);
                JSONArray macros = new JSONArray();
                macros.put(macroObject);
                JSONObject macroMainObject = new JSONObject();
                macroMainObject.put("macros", macros);
                DeviceCommands.setItems(getActivity(), macroMainObject);
                Global_Value.macroInfos.add(macro);
                // Each gateway command is followed by a 500 ms pause on the calling thread. A
                // create with both schedules blocks for about 1.5 s.
                Thread.sleep(500);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (ifSchedule != null) {
                ifSchedule.title = "!@_mix_" + macro.title;
                ifSchedule.macroInfo.title = macro.title;
                try {
                    JSONObject scheduleObject = new JSONObject();
                    scheduleObject.put("start_month", ifSchedule.start_month);
                    scheduleObject.put("start_day", ifSchedule.start_day);
                    scheduleObject.put("start_hour", ifSchedule.start_hour);
                    scheduleObject.put("start_minute", ifSchedule.start_minute);
                    scheduleObject.put("end_month", ifSchedule.end_month);
                    scheduleObject.put("end_day", ifSchedule.end_day);
                    scheduleObject.put("end_hour", ifSchedule.end_hour);
                    scheduleObject.put("end_minute", ifSchedule.end_minute);
                    // Both schedule kinds are written with repeat_type 2 and the macro's current
                    // title.
                    scheduleObject.put("repeat_type", 2);
                    scheduleObject.put("weekdays", ifSchedule.weekdays);
                    scheduleObject.put("macro", macro.title);
                    scheduleObject.put("title", ifSchedule.title);
                    // A mix schedule is created disabled when the macro has no triggers.
                    if (macro.triggers.size() == 0) {
                        scheduleObject.put("enabled", 0);
                    }
                    JSONArray schedules = new JSONArray();
                    schedules.put(scheduleObject);
                    JSONObject latestSchedule = new JSONObject();
                    latestSchedule.put("schedules", schedules);
                    DeviceCommands.setItems(getActivity(), latestSchedule);
                    Global_Value.scheduleInfos.add(ifSchedule);
                    Thread.sleep(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (dateSchedule != null) {
                dateSchedule.title = "!@_date_" + macro.title;
                // The schedule's macroInfo keeps the title it held before setMacroInfo. That saved
                // title is what goes into the embedded macro "title" when the schedule is sent.
                String oldTitle = dateSchedule.macroInfo.title;
                dateSchedule.setMacroInfo(macro);
                dateSchedule.macroInfo.title = oldTitle;
                try {
                    JSONObject scheduleObject = new JSONObject();
                    scheduleObject.put("start_month", dateSchedule.start_month);
                    scheduleObject.put("start_day", dateSchedule.start_day);
                    scheduleObject.put("start_hour", dateSchedule.start_hour);
                    scheduleObject.put("start_minute", dateSchedule.start_minute);
                    scheduleObject.put("end_month", dateSchedule.end_month);
                    scheduleObject.put("end_day", dateSchedule.end_day);
                    scheduleObject.put("end_hour", dateSchedule.end_hour);
                    scheduleObject.put("end_minute", dateSchedule.end_minute);
                    scheduleObject.put("repeat_type", 2);
                    scheduleObject.put("weekdays", dateSchedule.weekdays);
                    // A date schedule is created disabled when the macro has triggers.
                    if (macro.triggers.size() > 0) {
                        scheduleObject.put("enabled", 0);
                    }
                    List<SensorComps> currentSensorComps = macro.sceneInfo.sensorComps;
                    JSONArray compsArray = new JSONArray();
                    for (int i = 0; i < currentSensorComps.size(); i++) {
                        if (currentSensorComps.get(i).sensor.getChannel().functype == 1) {
                            continue;
                        }

                        JSONObject target = new JSONObject();
                        target.put("dev", currentSensorComps.get(i).sensor.getDevice().uid);
                        target.put("ch", currentSensorComps.get(i).sensor.getChannel().chid);
                        if (Global_Value.GatewayVersionInt < 2)
                            target.put("if", currentSensorComps.get(i).sensor.getInterface().uid);
                        target.put("home_id", currentSensorComps.get(i).sensor.getInterface().home_id);
                        assignTargetId(currentSensorComps.get(i));
                        target.put("target_id", currentSensorComps.get(i).sensor.target_id);
                        JSONObject sensorComp = new JSONObject();
                        sensorComp.put("target", target);
                        if (currentSensorComps.get(i).sensor.getChannel().functype == 41) {
                            sensorComp.put("value", SensorComps.calculateZigBeeColorDimmerValue(currentSensorComps.get(i)));
                        } else {
                            sensorComp.put("value", currentSensorComps.get(i).getValue());
                        }
                        compsArray.put(sensorComp);
                    }
                    JSONObject macroObject = new JSONObject();
                    JSONObject sceneObject = new JSONObject();
                    sceneObject.put("comps", compsArray);
                    macroObject.put("scene", sceneObject);
                    if (macro.sceneInfo.buildinSiren != null) {
                        JSONObject buildinSiren = new JSONObject();
                        buildinSiren.put("siren_type", macro.sceneInfo.buildinSiren.siren_type);
                        sceneObject.put("buildinSiren", buildinSiren);
                    }
                    macroObject.put("title", macro.title);
                    if (Global_Value.GatewayVersionInt >= 2)
                        macroObject.put("trigger_timeout", macro.trigger_timeout);
                    // The date schedule carries its own macro object, holding scene comps, siren,
                    // title and trigger_timeout, instead of a title reference.
                    scheduleObject.put("macro", macroObject);
                    scheduleObject.put("title", dateSchedule.title);
                    JSONArray schedules = new JSONArray();
                    schedules.put(scheduleObject);
                    JSONObject latestSchedule = new JSONObject();
                    latestSchedule.put("schedules", schedules);
                    DeviceCommands.setItems(getActivity(), latestSchedule);
                    Global_Value.scheduleInfos.add(dateSchedule);
                    Thread.sleep(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else {
            // Each put* helper adds only differing fields to newMacro and sets changed when it
            // does. The title is added afterwards as the record key.
            try {
                saveMacro();
                JSONObject newMacro = new JSONObject();
                saveInvisible(newMacro);
                putDurationTypeChange(newMacro);
                updateIcon(newMacro);
                putTriggers(newMacro);
                putSceneComps(newMacro);
                putNotificationChanges(newMacro);
                putChangedFields(newMacro);
                if (changed) {
                    changed = false;
                    // editedMacro.title identifies the existing macro, because the rename happens
                    // later.
                    newMacro.put("title", editedMacro.title);
                    JSONArray macros = new JSONArray();
                    macros.put(newMacro);
                    JSONObject macroMainObject = new JSONObject();
                    macroMainObject.put("macros", macros);
                    DeviceCommands.setItems(getActivity(), macroMainObject);
                    Thread.sleep(500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Every entry with the old title is replaced, not just the first. The macro is
            // appended only when no entry matched.
            Boolean hasNewMa = false;
            for (int i = 0; i < Global_Value.macroInfos.size(); i++) {
                MacroInfo macroInfo = Global_Value.macroInfos.get(i);
                if (macroInfo.title.equals(editedMacro.title)) {
                    Global_Value.macroInfos.set(i, macro);
                    hasNewMa = true;
                }
            }
            if (!hasNewMa) {
                Global_Value.macroInfos.add(macro);
            }

            //ifSchedule
            if (ifSchedule != null) {
                // The old title is used on purpose, since renameMacro at the end renames the
                // gateway's copy. The new title here would miss the existing record.
                ifSchedule.title = "!@_mix_" + editedMacro.title;
                ifSchedule.macroInfo.title = editedMacro.title;
                try {
                    JSONObject scheduleObject = new JSONObject();
                    putScheduleChanges(scheduleObject, ifSchedule, originalMixSchedule);
                    // A mix schedule is disabled when the macro has no triggers. It is only sent
                    // when the schedule is not already disabled, so nothing extra goes out.
                    if (macro.triggers.size() == 0 && ifSchedule.enabled != 0) {
                        scheduleObject.put("enabled", 0);
                    }
                    // The length check runs before "macro" and "title" are added, so the update is
                    // sent only when putScheduleChanges or the enabled rule found something.
                    if (scheduleObject.length() > 0) {
                        scheduleObject.put("macro", macro.title);
                        scheduleObject.put("title", ifSchedule.title);
                        JSONArray schedules = new JSONArray();
                        schedules.put(scheduleObject);
                        JSONObject latestSchedule = new JSONObject();
                        latestSchedule.put("schedules", schedules);
                        DeviceCommands.setItems(getActivity(), latestSchedule);
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                boolean hasSchedule = false;
                for (int i = 0; i < Global_Value.scheduleInfos.size(); i++) {
                    // Replaces the first schedule with the same title, or appends when none
                    // exists.
                    if (Global_Value.scheduleInfos.get(i).title.equals(ifSchedule.title)) {
                        Global_Value.scheduleInfos.set(i, ifSchedule);
                        hasSchedule = true;
                        break;
                    }
                }
                if (!hasSchedule) {
                    Global_Value.scheduleInfos.add(ifSchedule);
                }
            } else {
                for (ScheduleInfo sche : Global_Value.scheduleInfos) {
                    if (sche.title.equals("!@_mix_" + editedMacro.title)) {
                        try {
                            JSONObject parse = new JSONObject();
                            parse.put("title", sche.title);
                            JSONArray schedules = new JSONArray();
                            schedules.put(parse);
                            JSONObject scheduleObj = new JSONObject();
                            scheduleObj.put("schedules", schedules);
                            DeviceCommands.deleteItems(getActivity(), scheduleObj);
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The break right after remove is what keeps this for-each from throwing
                        // ConcurrentModificationException. At most one matching schedule is
                        // removed.
                        Global_Value.scheduleInfos.remove(sche);
                        break;
                    }
                }
            }

            if (dateSchedule != null) {
                dateSchedule.title = "!@_date_" + editedMacro.title;
                String oldTitle = dateSchedule.macroInfo.title;
                dateSchedule.setMacroInfo(macro);
                dateSchedule.macroInfo.title = oldTitle;
                try {
                    // sendSchedule runs before the date schedule diff is built and sent.
                    sendSchedule();
                    JSONObject scheduleObject = new JSONObject();
                    putScheduleChanges(scheduleObject, dateSchedule, originalDateSchedule);
                    JSONObject macroObject = new JSONObject();
                    // With no original date schedule, the full macro comps are written and changed
                    // is forced. Otherwise only the scene diff and a changed trigger_timeout go
                    // into the embedded macro.
                    if (originalDateSchedule == null) {
                        changed = true;
                        putMacroComps(scheduleObject, macroObject);
                    } else {
                        putSceneComps(macroObject);
                        if (Global_Value.GatewayVersionInt >= 2) {
                            if (macro.trigger_timeout != editedMacro.trigger_timeout) {
                                changed = true;
                                macroObject.put("trigger_timeout", macro.trigger_timeout);
                            }
                        }
                    }
                    // changed is the same flag used for the macro diff above and was cleared after
                    // that send. Here it decides whether the embedded macro object is attached.
                    if (changed) {
                        changed = false;
                        macroObject.put("title", dateSchedule.macroInfo.title);
                        scheduleObject.put("macro", macroObject);
                    }
                    // A date schedule is disabled when the macro has triggers. This is the
                    // opposite of the mix schedule, which is disabled when there are none.
                    if (macro.triggers.size() > 0 && dateSchedule.enabled != 0) {
                        scheduleObject.put("enabled", 0);
                    }
                    if (scheduleObject.length() > 0) {
                        scheduleObject.put("title", dateSchedule.title);
                        JSONArray schedules = new JSONArray();
                        schedules.put(scheduleObject);
                        JSONObject latestSchedule = new JSONObject();
                        latestSchedule.put("schedules", schedules);
                        DeviceCommands.setItems(getActivity(), latestSchedule);
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                boolean hasSchedule = false;
                for (int i = 0; i < Global_Value.scheduleInfos.size(); i++) {
                    if (Global_Value.scheduleInfos.get(i).title.equals(dateSchedule.title)) {
                        Global_Value.scheduleInfos.set(i, dateSchedule);
                        hasSchedule = true;
                        break;
                    }
                }
                if (!hasSchedule) {
                    Global_Value.scheduleInfos.add(dateSchedule);
                }
            } else {
                for (ScheduleInfo sche : Global_Value.scheduleInfos) {
                    if (sche.title.equals("!@_date_" + editedMacro.title)) {
                        try {
                            JSONObject parse = new JSONObject();
                            parse.put("title", sche.title);
                            JSONArray schedules = new JSONArray();
                            schedules.put(parse);
                            JSONObject scheduleObj = new JSONObject();
                            scheduleObj.put("schedules", schedules);
                            DeviceCommands.deleteItems(getActivity(), scheduleObj);
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // As above, the break after remove ends the loop before the list changes
                        // under the iterator.
                        Global_Value.scheduleInfos.remove(sche);
                        break;
                    }
                }
            }
            // Runs last so that every diff write above is still keyed by the old title in
            // editedMacro.title. The gateway rename inside renameMacro starts only after its own
            // 500 ms timer.
            renameMacro();
        }
        // Sent on both paths. On the edit path, renameMacro sends it again after its timer when
        // the title changed.
        ViewUtil.sendMessage(getActivity(), 100, ResourceIds.target);
    }

    public void putChangedFields(JSONObject newMacro) {
        try {
            // Keeps the edit path consistent with creation: a macro with a mix schedule is stored
            // disabled.
            if (ifSchedule != null && macro.enabled != 0) {
                newMacro.put("enabled", 0);
                changed = true;
            }
            // trigger_timeout is only compared and sent for gateway version 2 and above.
            if (Global_Value.GatewayVersionInt >= 2) {
                if (macro.trigger_timeout != editedMacro.trigger_timeout) {
                    newMacro.put("trigger_timeout", macro.trigger_timeout);
                    changed = true;
                }
            }
            if (macro.duration != editedMacro.duration) {
                newMacro.put("duration", macro.duration);
                changed = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gateways at version 2 and above keep the interfaces as they are.
     */
    public void assignInterfaces() {
        if (Global_Value.GatewayVersionInt >= 2)
            return;
        for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
            Sensor sensor = macro.sceneInfo.sensorComps.get(i).getSensor();
            // Comps on functype 35 channels keep their interface. Every other comp gets a new
            // Interface with the same home_id and protocol, with its list index as the third
            // argument.
            if (macro.sceneInfo.sensorComps.get(i).getSensor().getChannel().functype != 35) {
                macro.sceneInfo.sensorComps.get(i).getSensor().setInterface(new Interface(sensor.getInterface().home_id, sensor.getInterface().protocol, i));
            }
        }
    }

    /**
     * Sends only triggers of macro that have no exact match in editedMacro, comparing sensor,
     * duration, threshold, op, dataunit and field. A trigger present only in editedMacro adds
     * nothing here.
     */
    public void putTriggers(JSONObject newMacro) {
        ArrayList<Trigger> changedTriggers = new ArrayList<>();
        for (Trigger trigger : macro.triggers) {
            Boolean exists = false;
            for (Trigger trig : editedMacro.triggers) {
                if (trigger.getSensor().isTheSameSensor(trig.getSensor()) &&
                        trigger.duration == trig.duration &&
                        trigger.threshold == trig.threshold &&
                        trigger.op.equals(trig.op) &&
                        trigger.dataunit == trig.dataunit &&
                        trigger.field.equals(trig.field)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                changedTriggers.add(trigger);
            }
        }
        // changed is set only when at least one trigger with a sensor was serialized.
        if (changedTriggers.size() > 0) {
            try {
                JSONArray triggers = new JSONArray();
                for (Trigger trigger : changedTriggers) {
                    JSONObject triggerObject = new JSONObject();
                    JSONObject targetObject = new JSONObject();
                    if (trigger.getSensor() != null) {
                        targetObject.put("ch", trigger.getSensor().getChannel().chid);
                        targetObject.put("dev", trigger.getSensor().getDevice().uid);
                        if (Global_Value.GatewayVersionInt < 2)
                            targetObject.put("if", trigger.getSensor().getInterface().uid);
                        else {
                            targetObject.put("home_id", trigger.getSensor().getInterface().home_id);
                        }
                        triggerObject.put("target", targetObject);
                        triggerObject.put("duration", trigger.duration);
                        triggerObject.put("op", trigger.op);
                        triggerObject.put("threshold", trigger.threshold);
                        triggerObject.put("dataunit", trigger.dataunit);
                        triggerObject.put("field", trigger.field);
                        triggers.put(triggerObject);
                    }
                }
                if (triggers.length() > 0) {
                    newMacro.put("triggers", triggers);
                    changed = true;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
