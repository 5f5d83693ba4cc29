/*
 * Turns gateway event log messages into Event objects and reacts to each new one by requesting
 * fresh device data, closing or showing dialogs, and broadcasting updates to the screens. A local
 * broadcast on "EventReceiver" enters through eventReceiver. Command 11 carries a single event
 * object, which parseEventLog reads. Command 12 carries a full response with an event array and
 * gateway status fields, which parseResponse reads. Both lists then go to processEvents. Most
 * state lives in static Global_Value fields shared with the rest of the app, above all currentSeq,
 * which marks the newest event already handled.
 */
package alnenix.com.Main.MainProgram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import app.macro.DeviceFragment;
import app.macro.MainFragment;
import core.app.main.fragment.ResourceIds;
import app.macro.SceneListFragment;
import app.macro.SettingFragment;
import app.gateway.DeviceCommands;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Event;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Meter;
import alnenix.com.Main.Defined.SwitchColor;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for events as soon as it is built and stays registered until unregisterReceiver
 * is called with a context that reaches the same LocalBroadcastManager.
 */
public class EventProcessor {

	/**
	 * Used for every broadcast, toast and gateway request, including those fired later from
	 * timers.
	 */
	public Context context;
	/**
	 * Shared debounce timer for full refreshes: each trigger cancels the pending one and starts a
	 * new 2-second countdown, so a burst of triggers leads to one refresh 2 seconds after the
	 * last.
	 */
	private CountDownTimer pendingTimer;

	/**
	 * Set when an inclusion event closes the inclusion dialog; the 2-second timer started by the
	 * device-included branch reads it and clears it.
	 */
	private Boolean includeFlag = false;

	/**
	 * Default Meter and SwitchColor passed to every parsed Event that carries no meter or colour
	 * data of its own.
	 */
	private Meter meter = new Meter();
	private SwitchColor switchColor = new SwitchColor();

	public EventProcessor(Context context) {
		this.context = context;
		registerReceiver(context);
	}

	/**
	 * Handles the command-11 form, where "eventLog" is one JSON object rather than an array, so
	 * the returned list holds zero or one event. Any JSON error is printed and an empty list is
	 * returned, but the views are still refreshed.
	 */
	private LinkedList<Event> parseEventLog(Context context, String response) {
		LinkedList<Event> eventList = new LinkedList<Event>();
		try {
			JSONObject json = new JSONObject(response);

			// Unlike parseResponse, this updates the data timestamp directly, without comparing it
			// or scheduling a refresh.
			if (json.has("send.dat_ts")) {
				Global_Value.dataUpdateTimeStamp = json.getLong("send.dat_ts");
			}

			if(json.has("eventLog")) {
				JSONObject log = json.getJSONObject("eventLog");
				parseEvent(log, eventList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ViewUtil.refreshViews(context);
		return eventList;
	}


	/**
	 * Sends scene progress to MainActivity as text. While the flag is 1, every call sends
	 * "success/total". When the flag moves to any other value, one final "Success" or "failed"
	 * message is sent. Example: flags 1, 1, 0 with 3 of 4 devices and success flag 1 give "3/4",
	 * "3/4", then "Success 3/4".
	 */
	private void notifySceneResult() {
		if (Global_Value.gSceneDoFlag==1) {
			broadcastMessage(Global_Value.gSuccessDevice+"/"+Global_Value.gTotalDevice);
		}
		if(Global_Value.gSceneDoFlag!=Global_Value.gSceneDoLastFlag && Global_Value.gSceneDoFlag!=1){
			broadcastMessage((Global_Value.gSceneSucessFlag==0?"failed ":"Success ")+Global_Value.gSuccessDevice+"/"+Global_Value.gTotalDevice);
		}

		// Must run after both checks; otherwise the transition test above would fire on every call
		// instead of once.
		Global_Value.gSceneDoLastFlag= Global_Value.gSceneDoFlag;
	}

	/**
	 * Sends nothing before the first event batch has been processed, because IsInitialized is
	 * false until then.
	 */
	private void broadcastScheduleTime(Context context, long scheduletime) {
		if (Global_Value.IsInitialized) {
			Bundle bundle = new Bundle();
			bundle.putInt("update", 0x101);
			bundle.putLong("Scene_schedule_time", scheduletime);
			Intent intent = new Intent(SceneListFragment.actionName);
			intent.putExtras(bundle);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}


	/**
	 * Command 0x1B with "msg" is how MainActivity receives text to display; a length of 0 is
	 * always sent.
	 */
	private void broadcastMessage(String msg){
		Bundle extras = new Bundle();
		extras.putInt("cmd", 0x1B);
		extras.putString("msg", msg);
		extras.putInt("length", 0);
		Intent intent = new Intent("MainActivity");
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}


	/**
	 * Acts on each event newer than currentSeq and then advances currentSeq. Each event is shown
	 * and logged, but the code-specific actions run only when currentSeq is non-zero. On the very
	 * first batch, or after a gateway restart has reset it, old events are therefore listed
	 * without replaying their side effects.
	 */
	private void processEvents(LinkedList<Event> eventList){
		for(Event event: eventList){
			// If we got an event already in event list, just ignore it.
			if(event.getSeq() <= Global_Value.currentSeq) continue;

			Global_Value.sSensorObservable.showEventOnSensorFragmentAndWriteEventToLogger(context, event);

			// Closes the inclusion dialog with its timeout and shows the result; includeFlag tells
			// the later included-device timer that a state request is still due.
			if (Global_Value.currentSeq != 0 && event.getCode() == 1001) {
				if (DialogHelper.dialog!=null) {
					if (DialogHelper.includeTimer!=null) {
						DialogHelper.includeTimer.cancel();
					}

					DialogHelper.dialog.dismiss();
					DialogHelper.dialog = null;
					DialogHelper.showIncludedResult(context);
				}
				includeFlag = true;
				continue;
			} else if ((Global_Value.currentSeq != 0 && event.getCode() == 1002)) { // device included
				if (Global_Value.voiceIncluding) {
					Global_Value.voiceIncluding = false;
					ViewUtil.playVoice(context, 5);
				}

				// Gateways with GatewayVersionInt below 2 need explicit state requests; every
				// gateway gets a detail request for the new node's home id.
				int temp_iface_uid = Global_Value.interfaces.get(Global_Value.currentIface).uid;
				if(Global_Value.GatewayVersionInt < 2){
					DeviceCommands.requestDeviceState(context, temp_iface_uid);
					DeviceCommands.requestDeviceStateForNode(context,
							Global_Value.interfaces.get(0).uid, 0, event.getHome_id());
				}

				DeviceCommands.requestDeviceDetail(context,
						Global_Value.interfaces.get(0).uid, event.getHome_id());

				// Records the new node's uid and home id in globals so that the detail responses
				// requested above can be matched to it.
				Global_Value.checkTargetNameFlag = true;
				Global_Value.checkUserDataFlag = true;

				Global_Value.current_uid = event.getUid();
				Global_Value.current_uid_for_type = event.getUid();
				Global_Value.current_homeid = event.getHome_id();
				Global_Value.current_homeid_for_type = event.getHome_id();

				// Waits 2 seconds so the detail requests can complete before the dialogs close and
				// the device list is reloaded.
				new CountDownTimer(2000, 1000) {
					public void onTick(long millisUntilFinished) {}
					public void onFinish() {
						if ( DialogHelper.secondaryDialog != null && DialogHelper.secondaryDialog.isShowing()) {
							DialogHelper.secondaryDialog.dismiss();
						}

						if (DialogHelper.dialog != null) {
							DialogHelper.dialog.dismiss();
							DialogHelper.dialog = null;
							includeFlag = true;
						}

						if(DialogHelper.includeTimer!=null) {
							DialogHelper.includeTimer.cancel();
						}

						if (includeFlag) {
							includeFlag = false;
							if(Global_Value.GatewayVersionInt < 2) {
								DeviceCommands.requestDeviceState(context, Global_Value.interfaces.get(Global_Value.currentIface).uid);
							}
						}
						Toast.makeText(context, R.string.string_message_included, Toast.LENGTH_LONG).show();
						// The busy flag stops overlapping inclusion timers from each sending a
						// list request; it is cleared 1 second later by the inner timer.
						if ( !busy) {
							busy = true;
							if (Global_Value.gGatewayVersion < 2) {
								DeviceCommands.requestStatus(context, 0);
							} else
								DeviceCommands.requestSensorList(context);

							new CountDownTimer(1000, 1000) {
								public void onTick(long millisUntilFinished) {}
								public void onFinish() { busy = false; }
							}.start();
						}
					}
				}.start();
			} else if (Global_Value.currentSeq != 0 && event.getCode() == 1003) {
				// device excluded
				if (Global_Value.voiceExcluding) {
					ViewUtil.playVoice(context, 7);
				}

				// Clears the failed-node removal flag, closes the exclusion dialog and its
				// timeout, and reloads the device list the way that fits the gateway version.
				Global_Value.RemoveFailNodeFlag = false;
				Toast.makeText(context, R.string.string_message_excluded, Toast.LENGTH_LONG).show();
				if (DialogHelper.dialog != null && DialogHelper.dialog.isShowing()) {
					DialogHelper.dialog.dismiss();
					DialogHelper.dialog = null;
				}

				if(DialogHelper.excludeTimer!=null){
					DialogHelper.excludeTimer.cancel();
				}

				DeviceCommands.requestDeviceDetail(context,
						Global_Value.interfaces.get(0).uid, event.getHome_id());

				if (Global_Value.GatewayVersionInt >= 2)
					DeviceCommands.requestSensorList(context);
				else DeviceCommands.requestStatus(context, 0);
			} else if (Global_Value.currentSeq != 0 && event.getCode() == 5004) {
				// The 500 ms delay groups requests after this event; the request chosen depends on
				// userFunc and on the gateway version.
				new CountDownTimer(500, 100) {
					public void onFinish() {
						if (Global_Value.userFunc) {
							if (Global_Value.GatewayVersionInt < 2) DeviceCommands.requestStatus(context, 0);
							else DeviceCommands.requestSensorList(context);
						}
						else DeviceCommands.requestNodeList(context);

						if (Global_Value.GatewayVersionInt < 2) DeviceCommands.requestDeviceInfo(context);
					}

					@Override
					public void onTick(long arg0) {}

				}.start();
			} else if (Global_Value.currentSeq != 0 && event.getCode() == 5003) {
				// Restarts the shared debounce, so repeated events of this code lead to one
				// device-list and user-data refresh.
				if(pendingTimer !=null) pendingTimer.cancel();
				pendingTimer = new CountDownTimer(2000, 1000) {
					public void onFinish() {
						DeviceCommands.refreshDeviceList(context);
						DeviceCommands.refreshUserData(context);
					}
					@Override
					public void onTick(long arg0) {}
				}.start();
			} else if ((Global_Value.currentSeq != 0 && event.getCode() == 5100) || (Global_Value.currentSeq != 0 && event.getCode() == 5200)) {
				// Codes 5100 and 5200 each ask for fresh data for the single sensor named by the
				// event's uid and home id.
				DeviceCommands.requestSensorUpdate(context,
						event.getUid(), event.getHome_id());
			} else if (Global_Value.currentSeq != 0 && event.getCode() == 1007) {
				int temp_uid = event.getUid();
				String temp_homeid = event.getHome_id();
				// Refreshes the device only while a dialog is open; otherwise the event has no
				// effect beyond being logged.
				if(DialogHelper.dialog!=null && DialogHelper.dialog.isShowing())
					DialogHelper.refreshDevice(context, temp_uid, temp_homeid);
			} else if (Global_Value.currentSeq != 0 && event.getCode() == 4208) {
				String temp_homeid = event.getHome_id();
				if(DialogHelper.dialog!=null && DialogHelper.dialog.isShowing()) {
					DialogHelper.dialog.dismiss();
					DialogHelper.dialog = null;
				}
				// Any open main dialog is closed first so the offline dialog is the only one
				// shown.
				DialogHelper.showOfflineDialog(context);
			} else if (Global_Value.currentSeq != 0 && event.getCode() == 4209) {
				if (DialogHelper.errorDialog!=null&&DialogHelper.errorDialog.isShowing()){
					// The offline dialog is already showing, so this event is skipped and the
					// rest of the batch is still processed.
					continue;
				}
				else{
					DialogHelper.showOfflineDialog(context);
				}
			} else if (Global_Value.currentSeq != 0 && (event.getCode() == 1040 || event.getCode() == 1041)){
				// Same debounce as above, but it requests status or the sensor list instead of a
				// full refresh.
				if(pendingTimer !=null) pendingTimer.cancel();
				pendingTimer = new CountDownTimer(2000, 1000) {
					public void onFinish() {
						if (Global_Value.gGatewayVersion < 2.0) {
							DeviceCommands.requestStatus(context, 0);
						} else
							DeviceCommands.requestSensorList(context);
					}
					@Override
					public void onTick(long arg0) {}
				}.start();
			} else if (Global_Value.currentSeq != 0 && event.getCode() ==4124) {
				DeviceCommands.requestStatus(context, 0);
			} else if (Global_Value.currentSeq != 0 && event.getCode() == 5007) {
				DeviceCommands.requestSensorUpdate(context,
						event.getUid(), event.getHome_id());
			}
		}


		// currentSeq takes the last event's sequence, not the highest, so the order of the batch
		// sets the new mark.
		if (!eventList.isEmpty()) {
			Global_Value.currentSeq = eventList.getLast().getSeq();
			long push_time = eventList.getLast().getTime();
			boolean bSmallUnixTime = false;
			// Timestamps of more than seven digits take the padded path below; shorter ones skip
			// the padding and the "1" prefix.
			if( push_time > 1000000L ) {
				bSmallUnixTime = true;
			}

			String unix_time = String.valueOf(push_time);
			String temp = "";
			try {
				// drop the leading digits, then pad and prefix "1" when comparing with the schedule time
				String delayTime2 = unix_time.substring(4, unix_time.length());
				if( bSmallUnixTime ) {
					temp = "1";
					while( delayTime2.length() < 6 ) {
						delayTime2 = "0" + delayTime2;
					}
				}

				// Example: a push time of 123456789 leaves "56789", which becomes "056789" and
				// then "1056789", giving 1056789000. A schedule time of 5000 becomes "000005000"
				// and then 1000005000, so the difference broadcast is -56784000. A push time of
				// fewer than four digits makes substring throw, and then nothing is broadcast.
				long d_time = (Long.parseLong(temp + delayTime2) * 1000);
				long scheduletime = eventList.getLast().getScene_schedule_time();
				unix_time = String.valueOf(scheduletime);

				if( bSmallUnixTime ) {
					while( unix_time.length() < 9 ) {
						unix_time = "0" + unix_time;
					}
					scheduletime = Long.parseLong(temp + unix_time);
				}

				d_time = scheduletime - d_time;

				broadcastScheduleTime(context, d_time);
			} catch (Exception e) {
				// malformed timestamps are ignored
			}
		}

		// The first batch ends the loading phase: it stores the end time, tells MainFragment
		// (update 10), refreshes cloud data and closes the loading screen. Later batches only send
		// command 0xA to MainActivity.
		if (!Global_Value.IsInitialized) {
			//Save event loading time
			Global_Value.eventSolveTime_end = System.currentTimeMillis();

			ViewUtil.sendUpdate(context, 10, MainFragment.actionName);

			DeviceCommands.refreshCloud(context);

			ViewUtil.finishLoading(context);
		} else {
			Bundle extras = new Bundle();
			extras.putInt("cmd", 0xA);
			Intent intent = new Intent("MainActivity");
			intent.putExtras(extras);
			LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
		}
		// Setting these after the branch above keeps the first batch on the loading path and every
		// later batch on the broadcast path.
		Global_Value.firsteventEndFlag = true;
		Global_Value.IsInitialized = true;
		eventList.clear();

		// Polling counters advanced once per batch: starting from 0, weather is requested on every
		// 252nd batch and only if a location is set and weather is enabled; the cloud refresh
		// below runs on every 302nd batch.
		if (Global_Value.getWeathercount > 250) {
			Global_Value.getWeathercount = 0;
			if (!Global_Value.longitude.isEmpty()
					&& !Global_Value.latitude.isEmpty()
					&& Global_Value.UseWeather) {
				DeviceCommands.requestWeather(context);
			}
		} else {
			Global_Value.getWeathercount = Global_Value.getWeathercount + 1;
		}

		if (Global_Value.cloudCount > 300) {
			Global_Value.cloudCount = 0;
			DeviceCommands.refreshCloud(context);
		} else {
			Global_Value.cloudCount = Global_Value.cloudCount + 1;
		}
	}

	/**
	 * Guards the list reload in the inclusion timer; held true for 1 second after each reload.
	 */
	private Boolean busy = false;

	/**
	 * Builds one Event and appends it, choosing the field rules by gateway version. Required keys
	 * such as timeStamp, uid and sequence are read with getInt or getLong, so a missing one
	 * throws, the event is dropped and its sequence is logged if it can be read. Only events with
	 * code 4804 get their own Meter.
	 */
	private void parseEvent(JSONObject event, LinkedList<Event> eventList) {
		try {
			int eventCode = event.getInt("eventCode");
			int funcType = event.getInt("funcType");
			String home_id = "";
			int iBatteryStatus = 0;
			long scheduletime = 0;
			// Optional fields share one try, so a wrongly typed battery value also leaves home_id
			// and the schedule time at their defaults.
			try {
				if (event.has("battery")) {
					iBatteryStatus = event.getInt("battery");
				}

				if (event.has("home_id")) {
					home_id = event.getString("home_id");
				}

				if(event.has("Scene_schedule_time")){
					scheduletime = event.getLong("Scene_schedule_time");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Older gateways from version 1.74 onward must send Dim_ON_Value. Neither older branch
			// passes home_id, so those events carry "".
			if (Global_Value.GatewayVersionInt < 2 && Global_Value.gGatewayVersion >= 1.74) {
				if (eventCode == 4804) {
					JSONObject obj_meter = event.getJSONObject("meter");

					Meter meter = new Meter(obj_meter);
					eventList.add(new Event(
							event.getLong("timeStamp"),
							event.getInt("uid"),
							event.getInt("channelID"),
							event.getInt("funcType"),
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("eventCode"),
							event.getInt("sequence"),
							event.getInt("dataUnit"), meter,
							switchColor, event.getInt("Dim_ON_Value"), "", iBatteryStatus, 0, scheduletime));
				} else if (funcType == 41) {
					JSONObject obj_switchcolor = event.getJSONObject("switch_color");

					SwitchColor color = new SwitchColor(obj_switchcolor);
					eventList.add(new Event(
							event.getLong("timeStamp"),
							event.getInt("uid"),
							event.getInt("channelID"),
							event.getInt("funcType"),
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("eventCode"),
							event.getInt("sequence"),
							event.getInt("dataUnit"), meter,
							color, event.getInt("Dim_ON_Value"), "", iBatteryStatus, 0, scheduletime));
				} else {
					eventList.add(new Event(
							event.getLong("timeStamp"),
							event.getInt("uid"),
							event.getInt("channelID"),
							event.getInt("funcType"),
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("eventCode"),
							event.getInt("sequence"),
							event.getInt("dataUnit"), meter,
							switchColor, event.getInt("Dim_ON_Value"), "", iBatteryStatus, 0, scheduletime));
				}
			} else if (Global_Value.GatewayVersionInt < 2) {
				// Gateways below 1.74 send no dimmer-on value, so 99 is used for every event.
				int dimONvalue = 99;

				if (eventCode == 4804) {
					JSONObject obj_meter = event.getJSONObject("meter");
					Meter meter = new Meter(obj_meter);
					eventList.add(new Event(
							event.getLong("timeStamp"),
							event.getInt("uid"),
							event.getInt("channelID"),
							event.getInt("funcType"),
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("eventCode"),
							event.getInt("sequence"),
							event.getInt("dataUnit"), meter,
							switchColor, dimONvalue, "", iBatteryStatus, 0, scheduletime));
				} else if (funcType == 41) {
					JSONObject obj_switchcolor = event.getJSONObject("switch_color");
					SwitchColor color = new SwitchColor(obj_switchcolor);

					eventList.add(new Event(
							event.getLong("timeStamp"),
							event.getInt("uid"),
							event.getInt("channelID"),
							event.getInt("funcType"),
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("eventCode"),
							event.getInt("sequence"),
							event.getInt("dataUnit"), meter,
							color, dimONvalue, "", iBatteryStatus, 0, scheduletime));
				} else {
					if (eventCode == 5003)
						eventList.add(new Event(
								event.getLong("timeStamp"),
								event.getInt("uid"),
								event.getInt("channelID"),
								event.getInt("funcType"),
								event.getInt("basicValue"),
								event.getInt("sensorValue"),
								event.getInt("eventCode"),
								event.getInt("sequence"),
								event.getInt("dataUnit"), meter,
								switchColor, dimONvalue, "", iBatteryStatus, 0, scheduletime));
					else
						eventList.add(new Event(
								event.getLong("timeStamp"),
								event.getInt("uid"),
								event.getInt("channelID"),
								event.getInt("funcType"),
								event.getInt("basicValue"),
								event.getInt("sensorValue"),
								event.getInt("eventCode"),
								event.getInt("sequence"),
								event.getInt("dataUnit"), meter,
								switchColor, dimONvalue, "", iBatteryStatus, 0, scheduletime));
				}
			} else {
				// Newer gateways may leave out Dim_ON_Value (default 99) and colour data, and they
				// also supply home_id and the zigbee colour value.
				int Dim_ON_Value = 99;

				if (event.has("Dim_ON_Value"))
					Dim_ON_Value = event.getInt("Dim_ON_Value");

				if (eventCode == 4804) {
					JSONObject obj_meter = event.getJSONObject("meter");

					Meter meter = new Meter(obj_meter);
					eventList.add(new Event(
							event.getLong("timeStamp"),
							event.getInt("uid"),
							event.getInt("channelID"),
							event.getInt("funcType"),
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("eventCode"),
							event.getInt("sequence"),
							event.getInt("dataUnit"), meter,
							switchColor, Dim_ON_Value, home_id, iBatteryStatus, 0, scheduletime));
				} else if (funcType == 41) {
					// With funcType 41 and no "switch_color", a fresh default SwitchColor is used
					// instead of the shared field.
					SwitchColor color = new SwitchColor();
					if (event.has("switch_color")) {
						JSONObject obj_switchcolor = event.getJSONObject("switch_color");
						color = new SwitchColor(obj_switchcolor);
					}
					long zigbee_switchcolor = 0;
					if (event.has("zigbee_switch_color")) {
						zigbee_switchcolor = event.getLong("zigbee_switch_color");
					}
					eventList.add(new Event(
							event.getLong("timeStamp"),
							event.getInt("uid"),
							event.getInt("channelID"),
							event.getInt("funcType"),
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("eventCode"),
							event.getInt("sequence"),
							event.getInt("dataUnit"), meter,
							color, Dim_ON_Value, home_id, iBatteryStatus, zigbee_switchcolor, scheduletime));
				} else {
					eventList.add(new Event(
							event.getLong("timeStamp"),
							event.getInt("uid"),
							event.getInt("channelID"),
							event.getInt("funcType"),
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("eventCode"),
							event.getInt("sequence"),
							event.getInt("dataUnit"), meter,
							switchColor, Dim_ON_Value, home_id, iBatteryStatus, 0, scheduletime));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reading the sequence can throw again if that key is the one missing; that second
			// error is only printed.
			try {
				Log.e("EventLog", "object.getInt(\"sequence\"): "+event.getInt("sequence"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Handles the command-12 form: reads gateway status fields into Global_Value, then parses
	 * every entry of the "eventLog" array. A missing "eventLog" or "send.dat_ts" stops everything
	 * after it, so no status is updated and an empty list is returned, yet the views are still
	 * refreshed.
	 */
	private LinkedList<Event> parseResponse(Context context, String response) {
		JSONArray eventLog;
		JSONObject json_eventlog;
		LinkedList<Event> eventList = new LinkedList<Event>();
		try {
			json_eventlog = new JSONObject(response);
			eventLog = json_eventlog.getJSONArray("eventLog");
			int len = eventLog.length();

			long jsondata_ts = 0;
			jsondata_ts = json_eventlog.getLong("send.dat_ts");

			// When the current time is present, the set-all number is first taken from
			// "send.dat_ts"; a later "san" field can overwrite it. Positive values are saved per
			// gateway uid.
			if (json_eventlog.has("Now_timeStamp")) {
				Global_Value.NowTimeStamp = json_eventlog.getLong("Now_timeStamp");
				Global_Value.gJsonsetallNum =json_eventlog.getLong("send.dat_ts");

				if(Global_Value.gJsonsetallNum >0)
					AppPreferences.setJsonSetAllNum(context,Global_Value.gatewayInfo.uid, Global_Value.gJsonsetallNum);

				broadcastNowTime(context, Global_Value.NowTimeStamp);
			}

			// setCheckBoxFlag makes exactly one incoming checkbox value be ignored, so a value
			// just set on this device is not overwritten by a stale gateway copy.
			if (json_eventlog.has("checkbox")) {
				int checkbox=json_eventlog.getInt("checkbox");
				if(checkbox!=Global_Value.checkbox && !Global_Value.setCheckBoxFlag) {
					Global_Value.checkbox=checkbox;
					applyCheckBox(context);
				}
				if(Global_Value.setCheckBoxFlag){
					Global_Value.setCheckBoxFlag = false;
				}
			}

			if (json_eventlog.has("san")) {
				long jsonnum = json_eventlog.getInt("san");
				if (Global_Value.gJsonsetallNum != jsonnum) {
					Global_Value.gJsonsetallNum =jsonnum;
					if(Global_Value.gJsonsetallNum >0)
						AppPreferences.setJsonSetAllNum(context,Global_Value.gatewayInfo.uid, Global_Value.gJsonsetallNum);
				}
			}

			if (json_eventlog.has("udn")) {
				long jsonusernum = json_eventlog.getInt("udn");
				if (Global_Value.gUserdataNum != jsonusernum) {
					Global_Value.gUserdataNum = jsonusernum;
					if(Global_Value.gUserdataNum >0)
						AppPreferences.setUserDataNum(context,Global_Value.gatewayInfo.uid, Global_Value.gUserdataNum);
				}
			}

			// Scene progress and the restart flag are reported only by gateways below version 2;
			// newer ones keep the last stored values.
			if(Global_Value.GatewayVersionInt < 2 ) {
				if (json_eventlog.has("scene_exec_check_enable"))
					Global_Value.gSceneDoFlag = json_eventlog.getInt("scene_exec_check_enable");
				if (json_eventlog.has("scene_success"))
					Global_Value.gSceneSucessFlag = json_eventlog.getInt("scene_success");
				if (json_eventlog.has("scene_device_number_total"))
					Global_Value.gTotalDevice = json_eventlog.getInt("scene_device_number_total");
				if (json_eventlog.has("scene_device_success_number"))
					Global_Value.gSuccessDevice = json_eventlog.getInt("scene_device_success_number");
				if (json_eventlog.has("gateway_app_star"))
					Global_Value.gAppRestart = json_eventlog.getInt("gateway_app_star");
			}

			// On the first restart report currentSeq is reset to 0, so the next batch lists the
			// whole log without triggering actions. gAppLastRestart keeps this from happening on
			// later batches.
			if( Global_Value.gAppRestart == 1 && Global_Value.gAppLastRestart == 0 ) {
				Global_Value.currentSeq = 0;
				Global_Value.gAppLastRestart = 1;
			}

			// MainFragment gets update 101 for a normal gateway state and 102 while the restart
			// flag is set.
			ViewUtil.sendUpdate(context, Global_Value.gAppRestart == 0 ? 101 : 102, MainFragment.actionName);
			notifySceneResult();

			// After the first batch, a newer data timestamp on an older gateway triggers the
			// shared 2-second debounced refresh. Before that, the timestamp is only stored so that
			// startup does not trigger a refresh.
			if(Global_Value.firsteventEndFlag){
				if (jsondata_ts > Global_Value.dataUpdateTimeStamp) {
					if(Global_Value.GatewayVersionInt < 2 ) {
						if (pendingTimer != null) {
							pendingTimer.cancel();
						}

						pendingTimer = new CountDownTimer(2000, 1000) {
							public void onFinish() {
								DeviceCommands.refreshDeviceList(context);
								DeviceCommands.refreshUserData(context);
							}

							@Override
							public void onTick(long arg0) {
							}

						}.start();
					}
					Global_Value.dataUpdateTimeStamp = jsondata_ts;
				}
			} else {
				if(Global_Value.GatewayVersionInt < 2) {
					if (Global_Value.IsDataUpdateByMe)
						Global_Value.IsDataUpdateByMe = false;
				}
				Global_Value.dataUpdateTimeStamp = jsondata_ts;
			}

			for (int i = 0; i < len; i++) {
				JSONObject event = eventLog.getJSONObject(i);
				parseEvent(event,eventList);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		ViewUtil.refreshViews(context);
		return eventList;
	}

	/**
	 * Formats the gateway's current time once and sends it to the device, scene and resource
	 * screens with update 60, and to settings as "UPDATE_NOWTIME". Nothing is sent before
	 * initialization.
	 */
	private void broadcastNowTime(Context context, long eventtimes) {

		if (Global_Value.IsInitialized){
			String update_time = Event.getDate(eventtimes);
			Bundle extras = new Bundle();
			extras.putInt("update", 60);
			extras.putString("TimeString", update_time);

			Intent intent = new Intent(DeviceFragment.updateAction);
			intent.putExtras(extras);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			intent = new Intent(SceneListFragment.actionName);
			intent.putExtras(extras);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			intent = new Intent(ResourceIds.actionName);
			intent.putExtras(extras);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			Bundle settingsExtras = new Bundle();
			settingsExtras.putString("cmd", "UPDATE_NOWTIME");
			settingsExtras.putString("TimeString", update_time);
			Intent settingsIntent = new Intent(SettingFragment.fragmentTag);
			settingsIntent.putExtras(settingsExtras);
			LocalBroadcastManager.getInstance(context).sendBroadcast(settingsIntent);
		}
	}

	/**
	 * Splits the checkbox integer into eight flags and acts only on flags whose value changed.
	 * Each change starts a matching refresh, and settings are always told to redraw.
	 */
	private void applyCheckBox(Context context) {
		int[] cmdlist= {0, 0, 0, 0, 0, 0, 0, 0};
		int checkbox=Global_Value.checkbox;

		// split the checkbox value into its eight bits
		for (int i = cmdlist.length-1; i >-1; i--) {
			// For values 0 to 255, this greedy subtraction from the highest power down sets
			// cmdlist[i] to bit i; for example, 5 sets only cmdlist[0] and cmdlist[2].
			if (checkbox >= Math.pow(2, i)){
				cmdlist[i]=1;
				checkbox=checkbox - (int) Math.pow(2, i);
			}
		}

		if(cmdlist[0] != Global_Value.checkBoxInfo.show_macro_scene){
			Global_Value.checkBoxInfo.show_macro_scene = cmdlist[0];
			DeviceCommands.refreshDeviceList(context);
		}
		if(cmdlist[1] != Global_Value.checkBoxInfo.clear_all) {
			Global_Value.checkBoxInfo.clear_all = cmdlist[1];
		}
		if(cmdlist[2] != Global_Value.checkBoxInfo.pro_macro) {
			Global_Value.checkBoxInfo.pro_macro = cmdlist[2];
			ViewUtil.sendRefresh(context, 100, ResourceIds.actionName);
		}
		if(cmdlist[3] != Global_Value.checkBoxInfo.pro_room) {
			Global_Value.checkBoxInfo.pro_room = cmdlist[3];
			ViewUtil.sendRefresh(context, 1, DeviceFragment.updateAction);
		}
		if(cmdlist[4] != Global_Value.checkBoxInfo.pro_scene) {
			Global_Value.checkBoxInfo.pro_scene = cmdlist[4];
			ViewUtil.sendRefresh(context, 1, SceneListFragment.actionName);
		}
		if(cmdlist[5] != Global_Value.checkBoxInfo.pro_schedule) {
			Global_Value.checkBoxInfo.pro_schedule = cmdlist[5];
		}

		if(cmdlist[6] != Global_Value.checkBoxInfo.siren) {
			Global_Value.checkBoxInfo.siren = cmdlist[6];

			// The siren timer is a shared global that is cancelled before it is replaced, so quick
			// toggles lead to one status request after 2 seconds.
			if( Global_Value.showGatewaySirenTimer != null ) Global_Value.showGatewaySirenTimer.cancel();
			Global_Value.showGatewaySirenTimer = new CountDownTimer(2000,1000) {
				public void onFinish() {
					DeviceCommands.requestStatus(context, 0);
				}

				@Override
				public void onTick(long millisRemaining) {}
			}.start();
		}
		if(cmdlist[7] != Global_Value.checkBoxInfo.user_lock) {
			Global_Value.checkBoxInfo.user_lock = cmdlist[7];
		}

		Bundle extras = new Bundle();
		extras.putString("cmd", "updateCheckBox");
		Intent intent = new Intent(SettingFragment.fragmentTag);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Expects extras with an int "cmd": 11 with "message" for a single event, or 12 with
	 * "response" for a full log. Any other command is ignored.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle content = intent.getExtras();
			int cmd = content.getInt("cmd");
			LinkedList<Event> eventList;
			switch (cmd) {
			case 11:
				String eventlog = content.getString("message");
				eventList = parseEventLog(context, eventlog);
				processEvents(eventList);
				break;
			case 12:
				String eventResponse = content.getString("response");
				eventList = parseResponse(context, eventResponse);
				processEvents(eventList);
				break;
			}
		}
	};

	/**
	 * Called from the constructor, so calling it again registers the same receiver a second time.
	 */
	public void registerReceiver(Context context) {
		IntentFilter eventFilter = new IntentFilter("EventReceiver");
		LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, eventFilter);
	}

	public void unregisterReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
	}
}
