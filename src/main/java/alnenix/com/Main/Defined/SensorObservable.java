/*
 * Applies device events to the Sensor objects held in the shared static list
 * Global_Value.observers, and maintains that list. showEventOnSensorFragmentAndWriteEventToLogger
 * is the entry point. It scans the list, picks each sensor whose home id, uid and chid fit the
 * event, handles battery and siren codes itself, and passes the rest to handleSensorEvent. That
 * method switches on the event code to write channel fields, redraw the sensor's view, set its
 * shown status through getEvent, add a log line through receiveEventAndRecordToLogger, and send
 * LocalBroadcastManager intents to detail fragments. Global_Value.firsteventEndFlag gates
 * timestamp and battery-badge updates, and changeAllSensorName also reaches the sensors held in
 * scenes and macros.
 */
package alnenix.com.Main.Defined;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.IN.me.home.automation2015.R;
import app.sensor.detail.ColorDimmerFragment;
import app.sensor.detail.Pan24Fragment;
import app.sensor.detail.SirenSensorFragment;
import app.sensor.detail.DoorLockSensorFragment;
import app.sensor.detail.MeterSensorFragment;
import app.sensor.detail.SensorDetailFragment;
import app.sensor.detail.ThermostatFragment;
import app.sensor.detail.ThermostatFragment2;
import com.app.sensor.detail.DoorLockUserFragment;
import app.gateway.DeviceCommands;

import alnenix.com.Main.Util.ColorConverter;
import alnenix.com.Main.Util.StatusTextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;

/**
 * Extends Observable but declares no fields. Sensors are kept in the static Global_Value.observers
 * rather than in Observable's own set, so every instance of this class reads and writes the same
 * list.
 */
public class SensorObservable extends Observable {

    /**
     * The parameter type is Sensor, so this overloads rather than overrides
     * Observable.addObserver(Observer), and sensors added here are not reached by notifyObservers.
     * The list append keeps duplicates, so a sensor added twice is matched, and handled, twice for
     * each event.
     */
    public void addObserver(Sensor sensor) {
        Global_Value.observers.add(sensor);
    }

    /**
     * Renames in four passes, in this order: every observer, then every sensor inside each scene
     * in Global_Value.sceneInfos, then each macro's scene sensors, then the sensor of each macro
     * trigger. A Sensor object that sits in more than one of these collections receives
     * changeSensorName once per place it appears.
     */
    public void changeAllSensorName(Context context) {
        int i = 0;
        while (true) {
            // size() is re-read on each pass, and the index loop stops once i reaches it. An empty
            // observer list goes straight to the scene and macro passes.
            if (i < Global_Value.observers.size()) {
                Global_Value.observers.get(i).changeSensorName(context);
                i++;
                continue;
            }
            // The iterators are raw, so every element is cast to SceneInfo, Sensor, MacroInfo or
            // Trigger; an element of another type would throw ClassCastException here.
            Iterator sceneIterator = Global_Value.sceneInfos.iterator();
            while (sceneIterator.hasNext()) {
                // Scene sensors are renamed here whether or not the same objects are also in the
                // observer list.
                Iterator sceneSensorIterator = ((SceneInfo) sceneIterator.next()).getSensors().iterator();
                while (sceneSensorIterator.hasNext())
                    ((Sensor) sceneSensorIterator.next()).changeSensorName(context);
            }
            Iterator macroIterator = Global_Value.macroInfos.iterator();
            while (macroIterator.hasNext()) {
                MacroInfo macroInfo = (MacroInfo) macroIterator.next();
                // A macro's actions are reached through its sceneInfo field, so
                // macroInfo.sceneInfo must be non-null or this line throws NullPointerException.
                Iterator macroSensorIterator = macroInfo.sceneInfo.getSensors().iterator();
                while (macroSensorIterator.hasNext())
                    ((Sensor) macroSensorIterator.next()).changeSensorName(context);
                // Each trigger contributes one sensor through getSensor(); a trigger whose
                // getSensor() returns null makes the call on the next line throw
                // NullPointerException.
                Iterator triggerIterator = macroInfo.triggers.iterator();
                while (triggerIterator.hasNext())
                    ((Trigger) triggerIterator.next()).getSensor().changeSensorName(context);
            }
            // Ends the outer while(true) after its single full pass. Without it, i stays equal to
            // the size, and the scene and macro passes would run again endlessly.
            return;
        }
    }

    /**
     * Keeps only the sensors whose shouldInObserver flag is set, in their original order, by
     * copying them into a new list rather than removing entries in place.
     */
    public void reFreshObserver() {
        Iterator observerIterator = Global_Value.observers.iterator();
        ArrayList list = new ArrayList();
        while (observerIterator.hasNext()) {
            Sensor sensor = (Sensor) observerIterator.next();
            if (sensor.shouldInObserver)
                list.add(sensor);
        }
        // Replaces the reference instead of changing the old list. Any code still holding the
        // previous list object keeps seeing its old contents, including entries dropped here.
        Global_Value.observers = list;
        // System.gc() only asks the runtime for a collection; the runtime may ignore the request.
        System.gc();
    }

    /**
     * Sensor is an object type, so this resolves to List.remove(Object). That call drops only the
     * first entry equal to the sensor by equals, so a sensor added twice keeps one entry.
     */
    public void removeObserver(Sensor sensor) {
        Global_Value.observers.remove(sensor);
    }

    /**
     * Applies one event to one sensor the caller has already matched. It first stamps the
     * last-beat time and re-checks the lost state. It then switches on the code and ends by
     * broadcasting eventIntent. Every path through the switch, including the functype 42 break,
     * reaches that final broadcast, so each call sends at least one "Event" intent.
     */
    private void handleSensorEvent(Context context, Sensor sensor, Event event) {
        // msg already ends in a space, so log lines built as msg plus a value read as the
        // change-to text followed by the value.
        String msg = context.getString(R.string.event_change_to) + " ";
        String triggerText = context.getString(R.string.event_trigger);
        String triggerOffText = context.getString(R.string.event_trigger_off);
        String userLabel = context.getResources().getString(R.string.string_UI_user);
        // valueText is computed once, before any branch writes the channel. Branches that call
        // Sensor.getValue inline do so after their own writes, so the two can reflect different
        // channel states.
        String valueText = Sensor.getValue(context, sensor, event);
        // Built before the switch so that the 4102, 4103 and functype 45 branches can add
        // "basicvalue" to it before it is sent at the end.
        Intent eventIntent = new Intent("Event");
        eventIntent.putExtra("chid", sensor.getChannel().chid);
        eventIntent.putExtra("uid", sensor.getDevice().uid);

        // Timestamps are skipped for codes 9999 and 1040, and for any event that arrives before
        // Global_Value.firsteventEndFlag is set. event.getTime() is in seconds, and the 1000L
        // factor makes the product a long in milliseconds: a time of 1700 gives 1700000 ms.
        if ((event.getCode() != 9999) && (event.getCode() != 1040) && (Global_Value.firsteventEndFlag)) {
            Long time = event.getTime();
            // A new formatter is created on each call, using the default locale and time zone, so
            // lastbeattime is local wall-clock text.
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // The text is overwritten by every event that passes the gate, even an older one that
            // arrives late.
            sensor.channel.lastbeattime = format
                    .format(new Date(1000L * time));
            // lastbeattime_utc only moves forward. A late event with an older time leaves it
            // unchanged, even though the text above has already been replaced.
            if (1000L * time > sensor.channel.lastbeattime_utc)
                sensor.channel.lastbeattime_utc = (1000L * time);
        }

        // Any event for a lost sensor runs CheckLost, including codes the switch below ignores.
        if (sensor.isLost)
            sensor.CheckLost();

        int code = event.getCode();
        switch (code) {
            // Shows and logs value plus unit, but writes no channel field.
            case 5001:
                sensor.getEvent(context, Sensor.getValue(context, sensor, event)
                        + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()), event.getCode());
                sensor.receiveEventAndRecordToLogger(event, msg + Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()));
                break;
            // Nothing is logged or shown. The state goes to channel.sensorstate and the PAN24
            // screen.
            case 5008:
            case 5009: {
                // This case writes sensorstate, not sensorvalue or basicvalue as the other cases
                // do.
                sensor.getChannel().sensorstate = event.sensorvalue;
                Intent intent = new Intent(Pan24Fragment.PAN24_ACTION);
                intent.putExtra("sensorvalue", event.sensorvalue);
                intent.putExtra("eventcode", event.getCode());
                intent.putExtra("chid", sensor.getChannel().chid);
                intent.putExtra("uid", sensor.getDevice().uid);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            }
            // These codes are matched on purpose and then do nothing more. The sensor still gets
            // the timestamp, the lost check and the final "Event" broadcast.
            case 1001:
            case 1002:
            case 1003:
            case 1009:
            case 1010:
            case 1011:
            case 1012:
            case 1013:
            case 1014:
            case 1015:
            case 1020:
                break;
            // The caller matches 4001 by uid alone, so every channel of the device, in any home,
            // runs this branch and logs the tamper text.
            case 4001: {
                String tamperedText = context.getString(R.string.event_tampered);
                sensor.getEvent(context, tamperedText, event.getCode());
                sensor.receiveEventAndRecordToLogger(event, tamperedText);
                break;
            }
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
            // The shown status is always the generic lock text; the specific action goes only to
            // the log. Odd codes, whose texts are lock actions, set basicvalue to 255, and even
            // codes, whose texts are unlock actions, set it to 0. For example, 4008 sets 0 and
            // logs the RF-unlock text.
            case 4020: {
                String lockText = context.getResources().getString(R.string.sensor_status_doorlock_lock);
                String actionText = null;
                switch (code) {
                    case 4005:
                        // Only 4005 also copies the event's sensorvalue into the channel.
                        sensor.getChannel().sensorvalue = event.sensorvalue;
                        sensor.getChannel().basicvalue = 255;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_keypad_lock);
                        break;
                    case 4006:
                        sensor.getChannel().basicvalue = 0;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_keypad_unlock);
                        break;
                    case 4007:
                        sensor.getChannel().basicvalue = 255;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_rf_lock);
                        break;
                    case 4008:
                        sensor.getChannel().basicvalue = 0;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_rf_unlock);
                        break;
                    case 4009:
                        sensor.getChannel().basicvalue = 255;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_manual_lock);
                        break;
                    case 4010:
                        sensor.getChannel().basicvalue = 0;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_manual_unlock);
                        break;
                    case 4011:
                        sensor.getChannel().basicvalue = 255;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_auto_lock);
                        break;
                    case 4012:
                        sensor.getChannel().basicvalue = 0;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_auto_unlock);
                        break;
                    case 4013:
                        sensor.getChannel().basicvalue = 255;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_card_lock);
                        break;
                    case 4014:
                        sensor.getChannel().basicvalue = 0;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_card_unlock);
                        break;
                    case 4015:
                        sensor.getChannel().basicvalue = 255;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_one_touch_lock);
                        break;
                    case 4016:
                        sensor.getChannel().basicvalue = 0;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_one_touch_unlock);
                        break;
                    case 4017:
                        sensor.getChannel().basicvalue = 255;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_fingerprint_lock);
                        break;
                    case 4018:
                        sensor.getChannel().basicvalue = 0;
                        actionText = context.getResources().getString(R.string.sensor_status_doorlock_fingerprint_unlock);
                        break;
                    case 4019:
                        sensor.getChannel().basicvalue = 255;
                        break;
                    case 4020:
                        sensor.getChannel().basicvalue = 0;
                        break;
                }
                sensor.getEvent(context, lockText, event.getCode());
                // 4019 and 4020 are not written to the log
                if (actionText != null)
                    sensor.receiveEventAndRecordToLogger(event, actionText);
                if (sensor.sensorView != null)
                    sensor.setDoorLockView(context);
                // The broadcast carries the channel's basicvalue just set above (255 or 0), not
                // event.basicvalue.
                Intent intent = new Intent(MeterSensorFragment.FRAGMENT_TAG);
                intent.putExtra("cmd", 100);
                intent.putExtra("basicvalue", sensor.getChannel().basicvalue);
                intent.putExtra("sensorvalue", event.sensorvalue);
                intent.putExtra("eventcode", event.getCode());
                intent.putExtra("chid", sensor.getChannel().chid);
                intent.putExtra("uid", sensor.getDevice().uid);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            }
            case 4105:
            // A basicvalue of exactly 255 shows the trigger text; every other value, 0 included,
            // shows the trigger-off text.
            case 4127: {
                sensor.channel.basicvalue = event.basicvalue;
                String text;
                if (sensor.channel.basicvalue == 255)
                    text = triggerText;
                else
                    text = triggerOffText;
                sensor.getEvent(context, text, event.getCode());
                sensor.receiveEventAndRecordToLogger(event, text);
                break;
            }
            // Always shows and logs the trigger-off text, whatever value the event carries; the
            // value is still stored.
            case 4119:
                sensor.channel.basicvalue = event.basicvalue;
                sensor.getEvent(context, triggerOffText, event.getCode());
                sensor.receiveEventAndRecordToLogger(event, triggerOffText);
                break;
            // sensorvalue / 10 is integer division giving the user number: a sensorvalue of 42
            // produces the user label, 4, and the unlock text. Here the view is redrawn before
            // getEvent, which is the reverse of the 4005–4020 order.
            case 4702: {
                sensor.channel.sensorvalue = event.sensorvalue;
                String text = userLabel + " " + sensor.channel.sensorvalue / 10 + " "
                        + context.getResources().getString(R.string.sensor_status_doorlock_unlock);
                if (sensor.sensorView != null)
                    sensor.setDoorLockView(context);
                sensor.getEvent(context, text, event.getCode());
                sensor.receiveEventAndRecordToLogger(event, text);
                Intent intent = new Intent(DoorLockSensorFragment.eventAction);
                intent.putExtra("basicvalue", event.basicvalue);
                intent.putExtra("sensorvalue", event.sensorvalue);
                intent.putExtra("eventcode", event.getCode());
                intent.putExtra("chid", sensor.getChannel().chid);
                intent.putExtra("uid", sensor.getDevice().uid);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            }
            case 4034:
            case 4035:
            case 4036:
            case 4037:
            case 4038:
            // Uses the event's own uid and chid rather than the sensor's. It changes no channel
            // field, status or log, and only tells the meter detail screen through cmd 238.
            case 4039: {
                Intent intent = new Intent(MeterSensorFragment.FRAGMENT_TAG);
                intent.putExtra("cmd", 238);
                intent.putExtra("uid", event.getUid());
                intent.putExtra("chid", event.getChid());
                intent.putExtra("eventcode", event.getCode());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            }
            // Shows and logs the trigger text without storing any value.
            case 4101:
                sensor.getEvent(context, triggerText, event.getCode());
                sensor.receiveEventAndRecordToLogger(event, triggerText);
                break;
            // Functype 45 takes the event's basicvalue, redraws the door-lock-sensor view and adds
            // basicvalue to the final "Event" broadcast. Any other functype forces basicvalue to
            // 255 and redraws the door/window view.
            case 4102:
                if (sensor.getChannel().functype == 45) {
                    String openText = context.getString(R.string.sensor_status_open);
                    sensor.channel.basicvalue = event.basicvalue;
                    sensor.getEvent(context, openText, event.getCode());
                    if (sensor.sensorView != null)
                        sensor.setDoorLockSensorView(context);
                    sensor.receiveEventAndRecordToLogger(event, msg + openText);
                    eventIntent.putExtra("basicvalue", event.basicvalue);
                } else {
                    String openText = context.getString(R.string.sensor_status_open);
                    sensor.channel.basicvalue = 255;
                    sensor.getEvent(context, openText, event.getCode());
                    if (sensor.sensorView != null)
                        sensor.setDoorWindowView();
                    sensor.receiveEventAndRecordToLogger(event, msg + openText);
                }
                break;
            // Mirror of 4102: functype 45 stores the event's value, while other functypes force
            // basicvalue to 0. Both log msg plus the close text.
            case 4103:
                if (sensor.getChannel().functype == 45) {
                    String closeText = context.getString(R.string.sensor_status_close);
                    sensor.channel.basicvalue = event.basicvalue;
                    sensor.getEvent(context, closeText, event.getCode());
                    if (sensor.sensorView != null)
                        sensor.setDoorLockSensorView(context);
                    sensor.receiveEventAndRecordToLogger(event, msg + closeText);
                    eventIntent.putExtra("basicvalue", event.basicvalue);
                } else {
                    String closeText = context.getString(R.string.sensor_status_close);
                    sensor.channel.basicvalue = 0;
                    sensor.getEvent(context, closeText, event.getCode());
                    if (sensor.sensorView != null)
                        sensor.setDoorWindowView();
                    sensor.receiveEventAndRecordToLogger(event, msg + closeText);
                }
                break;
            // Functype -4 ignores this code entirely: no write, status or log. Other functypes
            // store basicvalue but show and log valueText, which was computed before that write.
            case 4104:
                if (sensor.getChannel().functype != -4) {
                    sensor.channel.basicvalue = event.basicvalue;
                    sensor.getEvent(context, valueText, event.getCode());
                    sensor.receiveEventAndRecordToLogger(event, valueText);
                }
                break;
            case 4106:
                sensor.channel.sensorvalue = event.sensorvalue;
                sensor.getEvent(context, Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()), event.getCode());
                // msg already ends with a space, so this log line gets two spaces before the
                // value.
                sensor.receiveEventAndRecordToLogger(event, msg + " " + Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()));
                break;
            // The shown status calls getValue after basicvalue is written, but the log uses
            // valueText from before the write, so the two texts can differ.
            case 4107:
                sensor.channel.basicvalue = event.basicvalue;
                sensor.getEvent(context, Sensor.getValue(context, sensor, event), event.getCode());
                sensor.receiveEventAndRecordToLogger(event, valueText);
                break;
            // The shown text comes from getStatus() read after the write; the log always records
            // the trigger text.
            case 4108:
                sensor.channel.basicvalue = event.basicvalue;
                sensor.getEvent(context, sensor.getStatus(), event.getCode());
                sensor.receiveEventAndRecordToLogger(event, msg + triggerText);
                break;
            // Shows value plus unit but logs the trigger text; no channel field is written.
            case 4109:
            case 4110:
                sensor.getEvent(context, Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()), event.getCode());
                sensor.receiveEventAndRecordToLogger(event, msg + triggerText);
                break;
            // Shows value plus unit and logs the sensor's current getStatus(); nothing is stored.
            case 4111:
            case 4112:
                sensor.getEvent(context, Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()), event.getCode());
                sensor.receiveEventAndRecordToLogger(event, msg + sensor.getStatus());
                break;
            // Shared by the 41xx and 48xx value reports: value plus unit is shown and logged, and
            // the channel is left untouched.
            case 4113:
            case 4114:
            case 4115:
            case 4116:
            case 4120:
            case 4121:
            case 4802:
            case 4803:
            case 4805:
            case 4806:
                sensor.getEvent(context, Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()), event.getCode());
                sensor.receiveEventAndRecordToLogger(event, msg + Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()));
                break;
            // The panic text is fetched twice from resources; both calls return the same string,
            // one for the status and one for the log.
            case 4122: {
                sensor.channel.basicvalue = event.basicvalue;
                sensor.getEvent(context, context.getResources().getString(R.string.sensor_status_remote_panic), event.getCode());
                String panicText = context.getResources().getString(R.string.sensor_status_remote_panic);
                sensor.receiveEventAndRecordToLogger(event, panicText);
                break;
            }
            // The reverse of 4111/4112: the status is getStatus() after the write, and the log is
            // value plus unit.
            case 4123:
                sensor.channel.basicvalue = event.basicvalue;
                sensor.getEvent(context, sensor.getStatus(), event.getCode());
                sensor.receiveEventAndRecordToLogger(event, Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()));
                break;
            // Value without any unit, for both status and log.
            case 4801:
                sensor.getEvent(context, Sensor.getValue(context, sensor, event), event.getCode());
                sensor.receiveEventAndRecordToLogger(event, msg + Sensor.getValue(context, sensor, event));
                break;
            // Meter report. watt is always copied; sensorvalue is skipped only for functype -4.
            // Functypes 29 and 22 redraw their meter views.
            case 4804: {
                if (sensor.getChannel().functype != -4)
                    sensor.channel.sensorvalue = event.sensorvalue;
                sensor.getChannel().meter.watt = event.meter.watt;
                if (sensor.getChannel().functype == 29) {
                    if (sensor.sensorView != null)
                        sensor.setMeterSensorView(context);

                } else if (sensor.getChannel().functype == 22 && sensor.sensorView != null) {
                    sensor.setMeterSwitchView(context);
                }

                String s;
                String meterValue;
                // The unit is chosen in order: isPab04 devices use " Gal"; otherwise dataUnit 9
                // uses kwh / 100 with "KWH", so a kwh of 1234 gives "12.34KWH"; otherwise
                // Sensor.getUnit decides. The dataUnit 9 branch never calls getEvent, so the shown
                // status keeps its previous text.
                if (sensor.getDevice().isPab04) {
                    s = " Gal";
                    meterValue = Sensor.getValue(context, sensor, event);
                    sensor.getEvent(context, meterValue + s, event.getCode());
                } else if (event.getDataUnit() == 9) {
                    meterValue = String.valueOf(event.meter.kwh / 100.0F);
                    s = "KWH";
                } else {
                    s = Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit());
                    meterValue = Sensor.getValue(context, sensor, event);
                    sensor.getEvent(context, meterValue + s, event.getCode());
                }
                // Two broadcasts follow: the meter screen gets cmd 100 with values and watt, and
                // the PAN24 screen gets watt. Both use the event's uid and chid.
                Intent meterIntent = new Intent(MeterSensorFragment.FRAGMENT_TAG);
                meterIntent.putExtra("cmd", 100);
                meterIntent.putExtra("basicvalue", event.basicvalue);
                meterIntent.putExtra("sensorvalue", event.sensorvalue);
                meterIntent.putExtra("eventcode", event.getCode());
                meterIntent.putExtra("chid", event.getChid());
                meterIntent.putExtra("uid", event.getUid());
                meterIntent.putExtra("watt", event.meter.watt);
                LocalBroadcastManager.getInstance(context).sendBroadcast(meterIntent);
                Intent usercodeIntent = new Intent(Pan24Fragment.PAN24_ACTION);
                usercodeIntent.putExtra("eventcode", event.getCode());
                usercodeIntent.putExtra("chid", event.getChid());
                usercodeIntent.putExtra("uid", event.getUid());
                usercodeIntent.putExtra("watt", event.meter.watt);
                LocalBroadcastManager.getInstance(context).sendBroadcast(usercodeIntent);
                // Functype 26 channels never get a log line for meter reports.
                if (sensor.getChannel().functype != 26)
                    sensor.receiveEventAndRecordToLogger(event, msg + meterValue + s);
                break;
            }
            // Thermostat reports store sensorvalue, then pick the redraw by code: 4901 fan, 4902
            // mode, 4903 temperature with the data unit. Both thermostat fragments are told, but
            // nothing is logged.
            case 4901:
            case 4902:
            case 4903: {
                sensor.getChannel().sensorvalue = event.sensorvalue;
                if (sensor.sensorView != null) {
                    if (code == 4901)
                        sensor.setThermostatFanView();
                    else if (code == 4902)
                        sensor.setThermostatModeView(context);
                    else
                        sensor.setThermostatTemperatureView(sensor.getChannel().sensorvalue, event.getDataUnit());
                }
                sensor.getEvent(context, sensor.getStatus(), event.getCode());
                // ThermostatFragment receives cmd 261 with the status text, and
                // ThermostatFragment2 receives the raw sensorvalue; the two intents use different
                // extras.
                Intent detailIntent = new Intent(ThermostatFragment.detailAction);
                detailIntent.putExtra("cmd", 261);
                detailIntent.putExtra("event_code", event.getCode());
                detailIntent.putExtra("status", sensor.getStatus());
                LocalBroadcastManager.getInstance(context).sendBroadcast(detailIntent);
                Intent valueIntent = new Intent(ThermostatFragment2.detailAction);
                valueIntent.putExtra("event_code", event.getCode());
                valueIntent.putExtra("value", event.sensorvalue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(valueIntent);
                break;
            }
            // State reports for switch-like channels. basicvalue and Dim_ON_Value are written
            // first for every functype, including 42, and the functype then picks the view,
            // status, log and broadcast.
            case 4700:
            case 5002:
            case 5102: {
                Channel channel = sensor.channel;
                channel.basicvalue = event.basicvalue;
                channel.Dim_ON_Value = event.Dim_ON_Value;
                // Functypes 22, 29 and 23 all redraw their own view and notify the meter screen
                // with cmd 100. Only 23 logs and shows on/off text; 22 and 29 show value plus unit
                // and write no log line.
                if (sensor.getChannel().functype == 22 || sensor.getChannel().functype == 29 || sensor.getChannel().functype == 23) {

                    if (sensor.getChannel().functype == 29) {
                        if (sensor.sensorView != null) {
                            sensor.setMeterSensorView(context);
                        }
                    } else if (sensor.getChannel().functype == 22) {
                        if (sensor.sensorView != null) {
                            sensor.setMeterSwitchView(context);
                        }
                    } else {
                        if (sensor.sensorView != null) {
                            sensor.setSwitchView(context);
                        }
                    }

                    Intent intent2 = new Intent(MeterSensorFragment.FRAGMENT_TAG);
                    intent2.putExtra("cmd", 100);
                    intent2.putExtra("basicvalue", event.basicvalue);
                    intent2.putExtra("sensorvalue", event.sensorvalue);
                    intent2.putExtra("eventcode", event.getCode());
                    intent2.putExtra("chid", sensor.getChannel().chid);
                    intent2.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                    // Any non-zero basicvalue counts as on: 1, 99 and 255 all give the on text.
                    String stateText = context.getResources().getString(R.string.sensor_status_off);
                    if (event.basicvalue != 0)
                        stateText = context.getResources().getString(R.string.sensor_status_on);
                    if (sensor.getChannel().functype == 23) {
                        // For isPac01_lock devices, the same basicvalue test picks lock or unlock
                        // text instead of on or off.
                        if (sensor.getDevice().isPac01_lock) {
                            if (event.basicvalue != 0)
                                stateText = context.getResources().getString(R.string.sensor_status_doorlock_lock);
                            else
                                stateText = context.getResources().getString(R.string.sensor_status_doorlock_unlock);
                        }
                        sensor.receiveEventAndRecordToLogger(event, msg + stateText);
                        sensor.getEvent(context, stateText, event.getCode());
                    } else {
                        sensor.getEvent(context, Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()), event.getCode());
                    }
                } else if (sensor.getChannel().functype == 26) {
                    if (sensor.sensorView != null) {
                        sensor.setCurtainView(context);
                    }
                    sensor.getEvent(context, Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()), event.getCode());
                    Intent intent = new Intent("curtain_event");
                    intent.putExtra("value", event.basicvalue);
                    intent.putExtra("chid", sensor.getChannel().chid);
                    intent.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    sensor.receiveEventAndRecordToLogger(event, msg + Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()));
                } else if (sensor.getChannel().functype == 31) {
                    sensor.channel.sensorvalue = event.sensorvalue;
                    String userText = context.getResources().getString(R.string.string_UI_user);
                    String lockText = context.getResources().getString(R.string.sensor_status_doorlock_unlock);
                    if (event.basicvalue != 0)
                        lockText = context.getResources().getString(R.string.sensor_status_doorlock_lock);
                    // For example, a sensorvalue of 31 gives user 3 before the lock text, while 1
                    // (not above 10) and 30 (ends in 0) add no user.
                    int sensorvalue = event.sensorvalue;
                    // a value ending in 1 above 10 carries the user number in its tens
                    if (sensorvalue % 10 == 1 && sensorvalue > 10) {
                        lockText = userText + " " + event.sensorvalue / 10 + " " + lockText;
                    }
                    sensor.getEvent(context, lockText, event.getCode());
                    if (sensor.sensorView != null)
                        sensor.setDoorLockView(context);
                    sensor.receiveEventAndRecordToLogger(event, lockText);
                    // Door-lock reports notify two screens, the lock detail and its user list,
                    // with identical extras.
                    Intent intent = new Intent(DoorLockSensorFragment.eventAction);
                    intent.putExtra("basicvalue", event.basicvalue);
                    intent.putExtra("sensorvalue", event.sensorvalue);
                    intent.putExtra("eventcode", event.getCode());
                    intent.putExtra("chid", sensor.getChannel().chid);
                    intent.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    Intent userIntent = new Intent(DoorLockUserFragment.eventAction);
                    userIntent.putExtra("basicvalue", event.basicvalue);
                    userIntent.putExtra("sensorvalue", event.sensorvalue);
                    userIntent.putExtra("eventcode", event.getCode());
                    userIntent.putExtra("chid", sensor.getChannel().chid);
                    userIntent.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(userIntent);
                } else if (sensor.getChannel().functype == 24) {
                    sensor.getChannel().Dim_ON_Value = event.Dim_ON_Value;
                    if (sensor.sensorView != null)
                        sensor.setDimmerView(context);
                    sensor.getEvent(context, event.basicvalue + " %", event.getCode());
                    Intent intent4 = new Intent("DimmerSensorFragment_event");
                    intent4.putExtra("event_code", event.getCode());
                    intent4.putExtra("value", event.basicvalue);
                    intent4.putExtra("chid", sensor.getChannel().chid);
                    intent4.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent4);
                    sensor.receiveEventAndRecordToLogger(event, msg + sensor.getStatus());
                } else if (sensor.getChannel().functype == 28) {
                    sensor.getEvent(context, String.valueOf(event.basicvalue), event.getCode());
                    sensor.receiveEventAndRecordToLogger(event, msg + sensor.getStatus());
                    Intent intent4 = new Intent(
                            SensorDetailFragment.refreshAction);
                    intent4.putExtra("sensorvalue", event.sensorvalue);
                    intent4.putExtra("eventcode", event.getCode());
                    intent4.putExtra("chid", sensor.getChannel().chid);
                    intent4.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            intent4);
                } else if (sensor.getChannel().functype == 41) {
                    sensor.getChannel().basicvalue = event.basicvalue;
                    sensor.getChannel().Dim_ON_Value = event.Dim_ON_Value;
                    int warm;
                    int cold;
                    int red;
                    int green;
                    int blue;
                    if (sensor.getInterface().protocol == 1) {
                        // Start at 0 so that any component absent from the event is broadcast as
                        // 0. The channel's stored entry for that id keeps its old value.
                        green = 0;
                        cold = 0;
                        blue = 0;
                        warm = 0;
                        red = 0;
                        for (int index = 0; index < event.getSwitchColor().comp_values.size(); index++) {
                            CompValue compValue = event.getSwitchColor().comp_values.get(index);
                            if (compValue.comp_id == 0) {
                                warm = compValue.value;
                                // Every stored entry with this id is updated, not only the first,
                                // and ids the channel lacks are not added.
                                for (CompValue sensorcompValue : sensor.getChannel().switchColor.comp_values) {
                                    if (sensorcompValue.comp_id == 0) {
                                        sensorcompValue.value = warm;
                                    }
                                }
                            }
                            if (compValue.comp_id == 1) {
                                cold = compValue.value;
                                for (CompValue sensorcompValue : sensor.getChannel().switchColor.comp_values) {
                                    if (sensorcompValue.comp_id == 1) {
                                        sensorcompValue.value = cold;
                                    }
                                }
                            }
                            if (compValue.comp_id == 2) {
                                red = compValue.value;
                                for (CompValue sensorcompValue : sensor.getChannel().switchColor.comp_values) {
                                    if (sensorcompValue.comp_id == 2) {
                                        sensorcompValue.value = red;
                                    }
                                }
                            }
                            if (compValue.comp_id == 3) {
                                green = compValue.value;
                                for (CompValue sensorcompValue : sensor.getChannel().switchColor.comp_values) {
                                    if (sensorcompValue.comp_id == 3) {
                                        sensorcompValue.value = green;
                                    }
                                }
                            }
                            if (compValue.comp_id == 4) {
                                blue = compValue.value;
                                for (CompValue sensorcompValue : sensor.getChannel().switchColor.comp_values) {
                                    if (sensorcompValue.comp_id == 4) {
                                        sensorcompValue.value = blue;
                                    }
                                }
                            }
                        }

                    } else {
                        sensor.getChannel().zigbee_switch_color = event.zigbee_switch_color;
                        int[] rgb = ColorConverter.decodeToRgb(sensor.getChannel().zigbee_switch_color);
                        cold = 0;
                        red = rgb[0];
                        green = rgb[1];
                        blue = rgb[2];
                        warm = 0;
                    }
                    // Color.rgb packs the three 0–255 channels into an opaque ARGB int.
                    int color = Color.rgb(red, green, blue);

                    // white channels in use: no single RGB colour to show
                    if (cold != 0 || warm != 0) {
                        // -1 is the same int as opaque white (0xFFFFFFFF); it is passed to
                        // setColorDimmerView.
                        color = -1;
                    }

                    // No log line is written for colour-dimmer reports; only the status, the view
                    // and the ColorDimmerFragment broadcast with cmd 48 are updated.
                    String eventMsg = event.basicvalue + " %";
                    if (sensor.sensorView != null)
                        sensor.setColorDimmerView(context, color);
                    sensor.getEvent(context, eventMsg, event.getCode());
                    Intent intent = new Intent(
                            ColorDimmerFragment.intentAction);
                    intent.putExtra("cmd", 48);
                    intent.putExtra("basicvalue", event.basicvalue);
                    intent.putExtra("warm", warm);
                    intent.putExtra("cold", cold);
                    intent.putExtra("R", red);
                    intent.putExtra("G", green);
                    intent.putExtra("B", blue);
                    intent.putExtra("chid", sensor.getChannel().chid);
                    intent.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else if (sensor.getChannel().functype == 36) {
                    // Valve: on/off text from basicvalue, a view redraw, a log line, and the meter
                    // screen notified with cmd 100.
                    String stateText = context.getResources().getString(R.string.sensor_status_off);
                    if (event.basicvalue != 0)
                        stateText = context.getResources().getString(R.string.sensor_status_on);
                    if (sensor.sensorView != null) {
                        sensor.setValveSwitchView(context);
                    }
                    sensor.getEvent(context, stateText, event.getCode());
                    sensor.receiveEventAndRecordToLogger(event, msg + stateText);
                    Intent intent = new Intent(MeterSensorFragment.FRAGMENT_TAG);
                    intent.putExtra("cmd", 100);
                    intent.putExtra("basicvalue", event.basicvalue);
                    intent.putExtra("sensorvalue", event.sensorvalue);
                    intent.putExtra("eventcode", event.getCode());
                    intent.putExtra("chid", sensor.getChannel().chid);
                    intent.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else if (sensor.getChannel().functype == 25) {
                    // Siren: any non-zero basicvalue is alarm on. SirenSensorFragment receives
                    // basicvalue and the code, and the log records msg plus the alarm text.
                    sensor.getChannel().Dim_ON_Value = event.Dim_ON_Value;
                    String alarmText;
                    if (event.basicvalue != 0)
                        alarmText = context.getResources().getString(R.string.sensor_status_alarm_on);
                    else
                        alarmText = context.getResources().getString(R.string.sensor_status_alarm_off);
                    sensor.getEvent(context, alarmText, event.getCode());
                    if (sensor.sensorView != null)
                        sensor.setSirenView(context);
                    Intent intent = new Intent(SirenSensorFragment.ACTION_SIREN_STATUS);
                    intent.putExtra("basicvalue", event.basicvalue);
                    intent.putExtra("eventcode", event.getCode());
                    intent.putExtra("chid", sensor.getChannel().chid);
                    intent.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    sensor.receiveEventAndRecordToLogger(event, msg + alarmText);
                } else if (sensor.getChannel().functype == 42) {
                    // This break leaves the whole switch, not just the if chain, so functype 42
                    // gets only the writes at the top and the final "Event" broadcast.
                    break;
                } else if (sensor.getChannel().functype == 44) {
                    // tens and units digit of the value are shown as separate texts
                    String firstText = StatusTextUtil.getFirstDigitText(context, event.basicvalue / 10);
                    String secondText = StatusTextUtil.getSecondDigitText(context, event.basicvalue % 10);
                    sensor.getEvent(context, Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()), event.getCode());
                    // For example, basicvalue 23 logs "(23) '" followed by the text for 2, "' ",
                    // and then the text for 3.
                    sensor.receiveEventAndRecordToLogger(event, "(" + event.basicvalue + ") '" + firstText + "' " + secondText);
                } else if (sensor.getChannel().functype == 45) {
                    if (sensor.sensorView != null)
                        sensor.setDoorLockSensorView(context);
                    // Only basicvalues 1 and 3 count as locked; 0, 2 and every other value give
                    // the unlock text. This branch never calls getEvent, and alertBG runs only
                    // when a view exists.
                    String lockText = context.getResources().getString(R.string.sensor_status_doorlock_lock);
                    int basicvalue = event.basicvalue;
                    if (basicvalue != 1 && basicvalue != 3)
                        lockText = context.getResources().getString(R.string.sensor_status_doorlock_unlock);
                    if (sensor.sensorView != null)
                        sensor.alertBG(event.getCode());
                    eventIntent.putExtra("basicvalue", event.basicvalue);
                    sensor.receiveEventAndRecordToLogger(event, msg + lockText);
                } else if (sensor.getChannel().functype == -4) {
                    // Functype -4 only redraws and notifies the PAN24 screen; nothing is
                    // logged.
                    if (sensor.sensorView != null)
                        sensor.setPan24View();
                    Intent intent = new Intent(Pan24Fragment.PAN24_ACTION);
                    intent.putExtra("basicvalue", event.basicvalue);
                    intent.putExtra("eventcode", event.getCode());
                    intent.putExtra("chid", sensor.getChannel().chid);
                    intent.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // Any other functype shows and logs value plus unit.
                    sensor.getEvent(context, Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()), event.getCode());
                    sensor.receiveEventAndRecordToLogger(event, msg + Sensor.getValue(context, sensor, event) + Sensor.getUnit(sensor.getChannel().functype, event.getDataUnit()));
                }
                break;
            }
            default:
                // For example, code 4006012 gives lockCode 4006 and suffix "12", which becomes
                // "-12". Code 4006005 gives "5", which becomes "-05". A code ending in 255 gets
                // "-" plus the admin text. A three-digit remainder such as 123 stays "123" with no
                // dash.
                if (code > 9999) {
                    // door lock event with the user id in the last three digits
                    int lockCode = code / 1000;
                    String userSuffix = "";
                    try {
                        userSuffix = String.valueOf(event.getCode() % 1000);
                        if (userSuffix.equals("255")) {
                            //master Code
                            userSuffix = "-" + context.getString(R.string.string_message_yale_admin);
                        } else {
                            if (userSuffix.length() == 1)
                                userSuffix = "-0" + userSuffix;
                            if (userSuffix.length() == 2)
                                userSuffix = "-" + userSuffix;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only keypad unlock (4006), fingerprint unlock (4018) and card unlock (4014)
                    // replace the suffix with a custom name looked up by suffix and device uid,
                    // preceded by one space. Other lock codes keep the dashed number.
                    if (!userSuffix.isEmpty()) {
                        if (lockCode == 4006) {
                            userSuffix = " " + YaleUserIdMap.getCustomUserName(context, userSuffix, sensor.getDevice().uid);
                        } else if (lockCode == 4018) {
                            userSuffix = " " + YaleUserIdMap.getCustomFingerUserName(context, userSuffix, sensor.getDevice().uid);
                        } else if (lockCode == 4014) {
                            userSuffix = " " + YaleUserIdMap.getCustomCardUserName(context, userSuffix, sensor.getDevice().uid);
                        }
                    }
                    String actionText = null;
                    // Same odd-lock / even-unlock mapping as the 4005–4020 case, applied to the
                    // leading digits.
                    switch (lockCode) {
                        case 4005:
                            sensor.getChannel().sensorvalue = event.sensorvalue;
                            sensor.getChannel().basicvalue = 255;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_keypad_lock);
                            break;
                        case 4006:
                            sensor.getChannel().basicvalue = 0;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_keypad_unlock);
                            break;
                        case 4007:
                            sensor.getChannel().basicvalue = 255;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_rf_lock);
                            break;
                        case 4008:
                            sensor.getChannel().basicvalue = 0;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_rf_unlock);
                            break;
                        case 4009:
                            sensor.getChannel().basicvalue = 255;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_manual_lock);
                            break;
                        case 4010:
                            sensor.getChannel().basicvalue = 0;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_manual_unlock);
                            break;
                        case 4011:
                            sensor.getChannel().basicvalue = 255;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_auto_lock);
                            break;
                        case 4012:
                            sensor.getChannel().basicvalue = 0;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_auto_unlock);
                            break;
                        case 4013:
                            sensor.getChannel().basicvalue = 255;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_card_lock);
                            break;
                        case 4014:
                            sensor.getChannel().basicvalue = 0;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_card_unlock);
                            break;
                        case 4015:
                            sensor.getChannel().basicvalue = 255;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_one_touch_lock);
                            break;
                        case 4016:
                            sensor.getChannel().basicvalue = 0;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_one_touch_unlock);
                            break;
                        case 4017:
                            sensor.getChannel().basicvalue = 255;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_fingerprint_lock);
                            break;
                        case 4018:
                            sensor.getChannel().basicvalue = 0;
                            actionText = context.getResources().getString(R.string.sensor_status_doorlock_fingerprint_unlock);
                            break;
                        case 4019:
                            sensor.getChannel().basicvalue = 255;
                            break;
                        case 4020:
                            sensor.getChannel().basicvalue = 0;
                            break;
                        default:
                            break;
                    }
                    // Only lockCodes 4005–4020 set the shown status. The view redraw and the meter
                    // broadcast below still run for every code above 9999, so code 12345 (lockCode
                    // 12) changes no field but still notifies the meter screen.
                    if (lockCode >= 4005 && lockCode <= 4020)
                        sensor.getEvent(context, context.getResources().getString(R.string.sensor_status_doorlock_lock), event.getCode());
                    if (actionText != null)
                        sensor.receiveEventAndRecordToLogger(event, actionText + userSuffix);
                    if (sensor.sensorView != null)
                        sensor.setDoorLockView(context);
                    Intent intent3 = new Intent(MeterSensorFragment.FRAGMENT_TAG);
                    intent3.putExtra("cmd", 100);
                    intent3.putExtra("basicvalue", sensor.getChannel().basicvalue);
                    intent3.putExtra("sensorvalue", event.sensorvalue);
                    intent3.putExtra("eventcode", event.getCode());
                    intent3.putExtra("chid", sensor.getChannel().chid);
                    intent3.putExtra("uid", sensor.getDevice().uid);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent3);
                } else if (event.getCode() / 100 == 44) {
                    sensor.getChannel().sensorvalue = event.sensorvalue;
                    String msg2 = context.getResources().getString(R.string.sensor_status_remote_button) + event.getCode() % 4400;
                    sensor.receiveEventAndRecordToLogger(event, msg2);
                    sensor.getEvent(context, msg2, event.getCode());
                    Intent intent = new Intent("Event");
                    intent.putExtra("event_code", event.getCode());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
        }
        // Added last so that every branch shares one event_code extra; chid and uid were set
        // before the switch.
        eventIntent.putExtra("event_code", event.getCode());
        LocalBroadcastManager.getInstance(context).sendBroadcast(eventIntent);
    }

    /**
     * Returns true when the code itself is 4005–4020, or when code / 1000 is, as with 4018007 →
     * 4018. For plain 4006 the second switch sees 4, which leaves the first result in place. The
     * second switch can only turn the result to true, never back to false.
     */
    private Boolean isDoorLockEvent(int code) {
        Boolean isDoorLock;

        switch (code) {
            default:
                isDoorLock = Boolean.valueOf(false);
                break;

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
                isDoorLock = Boolean.valueOf(true);
                break;
        }

        // codes above 9999 carry the door lock event in their leading digits
        switch (code / 1000) {
            default:
                break;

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
                isDoorLock = Boolean.valueOf(true);
        }

        return isDoorLock;
    }

    /**
     * Dispatches one event to every matching observer. Codes 5005 and 5006 take the siren branch,
     * which matches by functype alone. Every other code matches by home id, uid and chid, and then
     * also applies battery codes 4002 and 4003 to every sensor with the event's uid.
     * event.getHome_id() must be non-null, because homeId.equals is evaluated for each sensor.
     */
    public void showEventOnSensorFragmentAndWriteEventToLogger(Context context, Event event) {
        int uid = event.getUid();
        int chid = event.getChid();
        String homeId = event.getHome_id();
        if ((event.getCode() != 5005) && (event.getCode() != 5006)) {
            for (int index = 0; index < Global_Value.observers.size(); index++) {
                Sensor sensor = Global_Value.observers.get(index);
                // A sensor is handled once if any clause holds. With the same home, uid and chid,
                // the clauses are: equal functype, code 4122, a door-lock code, or a device
                // flagged isPan26, isPan24 or isPab04. Separately, code 4001 matches on uid alone,
                // across homes and channels.
                if (((homeId.equals(sensor.getDevice().home_id)) && (uid == sensor.getDevice().uid) && (chid == sensor.getChannel().chid) && (event.functype == sensor.getChannel().functype))
                        || ((homeId.equals(sensor.getDevice().home_id)) && (uid == sensor.getDevice().uid) && (chid == sensor.getChannel().chid) && (event.getCode() == 4122))
                        || ((homeId.equals(sensor.getDevice().home_id)) && (uid == sensor.getDevice().uid) && (chid == sensor.getChannel().chid) && (isDoorLockEvent(event.getCode()).booleanValue()))
                        || ((event.getCode() == 4001) && (uid == sensor.getDevice().uid))
                        || ((homeId.equals(sensor.getDevice().home_id)) && (uid == sensor.getDevice().uid) && (chid == sensor.getChannel().chid) && (sensor.getDevice().isPan26))
                        || ((homeId.equals(sensor.getDevice().home_id)) && (uid == sensor.getDevice().uid) && (chid == sensor.getChannel().chid) && (sensor.getDevice().isPan24))
                        || ((homeId.equals(sensor.getDevice().home_id)) && (uid == sensor.getDevice().uid) && (chid == sensor.getChannel().chid) && (sensor.getDevice().isPab04))) {
                    handleSensorEvent(context, sensor, event);
                }
                // Battery checks run for every sensor with the event's uid, whether or not the
                // sensor matched above. They use uid only, not home id or chid.
                if ((event.getCode() == 4002) && (uid == sensor.getDevice().uid)) {
                    // Before firsteventEndFlag is set, the badge, the icon dimming to alpha 50 and
                    // isLowBattery are left alone, but the log line below is still written.
                    if (Global_Value.firsteventEndFlag) {
                        if (sensor.sensorView != null) {
                            sensor.getSensorView().lowbattery.setVisibility(View.VISIBLE);
                            sensor.getSensorView().getIcon().setImageAlpha(50);
                        }
                        sensor.isLowBattery = true;
                    }
                    sensor.receiveEventAndRecordToLogger(event, context.getString(R.string.event_lowbattery));
                    // For the one version string tested here, a low-battery event also triggers
                    // updateZigbeeDevice, but only after the first-event flag is set.
                    if ((sensor.getDevice().version.equals("iZBModule01")) && (Global_Value.firsteventEndFlag))
                        DeviceCommands.updateZigbeeDevice(context, sensor.getDevice().uid, sensor.getInterface().home_id);
                }

                // Everything below applies only to code 4003 for this uid; any other event ends
                // this sensor's iteration here.
                if ((event.getCode() != 4003) || (uid != sensor.getDevice().uid))
                    continue;
                // The badge is cleared and the icon restored to alpha 255 only after the
                // first-event flag is set and only when Global_Value.lowBatteryVal is not 4003.
                // Unlike 4002, no log line is written.
                if ((Global_Value.firsteventEndFlag) && (event.getCode() != Global_Value.lowBatteryVal)) {
                    if (sensor.sensorView != null) {
                        sensor.getSensorView().lowbattery.setVisibility(View.GONE);
                        sensor.getSensorView().getIcon().setImageAlpha(255);
                    }
                    sensor.isLowBattery = false;
                }
                if ((sensor.getDevice().version.equals("iZBModule01")) && (Global_Value.firsteventEndFlag))
                    DeviceCommands.updateZigbeeDevice(context, sensor.getDevice().uid, sensor.getInterface().home_id);
            }
        } else {
            // Siren on (5005) or off (5006) is applied to every observer whose functype is 1,
            // whatever its home, uid or chid; this path sends no final "Event" broadcast.
            for (int index = 0; index < Global_Value.observers.size(); index++) {

                Sensor sensor = Global_Value.observers.get(index);

                if (sensor.getChannel().functype != 1) {
                    continue;
                }

                // 5005 stores 1 and 5006 stores 0, unlike the 255/0 pair used for door locks.
                sensor.getChannel().basicvalue = (event.getCode() == 5005) ? 1 : 0;
                String message = context.getString(R.string.event_change_to) + " ";
                if (event.getCode() == 5005)
                    message = message + context.getString(R.string.sensor_status_alarm_on);
                else
                    message = message + context.getString(R.string.sensor_status_alarm_off);
                String eventString = message;
                // One siren-status broadcast is sent per matching sensor, carrying only the stored
                // basicvalue, with no uid or chid to tell the sensors apart.
                Intent sirenIntent = new Intent(SirenSensorFragment.ACTION_SIREN_STATUS);
                sirenIntent.putExtra("basicvalue", sensor.getChannel().basicvalue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sirenIntent);
                sensor.receiveEventAndRecordToLogger(event, eventString);
                String st;
                if (event.getCode() == 5005)
                    st = context.getResources().getString(R.string.sensor_status_alarm_on);
                else
                    st = context.getResources().getString(R.string.sensor_status_alarm_off);

                String sensorStatus = st;
                sensor.getEvent(context, sensorStatus, event.getCode());
                // Sensors without a view are still updated, logged and broadcast; only the inner
                // siren redraw is skipped.
                if (sensor.sensorView == null)
                    continue;
                sensor.setInnerSirenView(context);
            }
        }
    }
}
