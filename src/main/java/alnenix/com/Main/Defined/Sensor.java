package alnenix.com.Main.Defined;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Util.StatusTextUtil;
import alnenix.com.Main.Util.ViewUtil;
import app.sensor.detail.OnvifFragment;
import app.sensor.detail.SensorDetailFragment;
import app.sensor.detail.SensorDetailFragment2;
import app.sensor.detail.DoorLockSensorFragment;
import app.sensor.detail.MeterSensorFragment;
import app.sensor.detail.ThermostatFragment;
import app.sensor.detail.ThermostatFragment2;
import app.sensor.detail.ThermostatFragment3;
import app.sensor.detail.ThermostatFragment4;
import app.sensor.detail.ThermostatFragment5;

import java.util.Locale;

/**
 * One device channel as the app shows it: the channel with its interface and device, its tile
 * view, its status text, its event log and its target data (the key the gateway names it by).
 * The constructors that build a sensor to show or follow a real channel add it to
 * Global_Value.sSensorObservable, which applies the gateway's events to it;
 * shouldInObserver tells whether it stays there when the observable is refreshed (the gateway's
 * own sensors do, rows built for a list do not). Placeholders and virtual sensors (a functype
 * with an empty or fixed device) are not added. Values in tenths (temperature, set point, watt)
 * are shown with one decimal.
 */
public class Sensor implements Cloneable {
	/** How long a switched sensor may stay silent before its tile shows it as lost, in ms. */
	private static final long LOST_TIMEOUT = 10000;
	private static final String[] FAN_MODES = {"Auto/Auto Low", "Low", "Auto High", "High"};
	private static final String[] THERMOSTAT_MODES = {"OFF", "Heat", "Cool", "Auto"};

	public Context ctx;
	public Channel channel;
	private Device device;
	private Interface mInterface;
	public SensorView sensorView;
	public boolean isLost = false;
	public boolean isLowBattery = false;
	public boolean shouldInObserver = false;
	/** Negative while the sensor has no id in a scene or macro. */
	public int target_id = -1;
	private String statusText;
	private EventLogger logger;
	private TargetData targetData;
	private CountDownTimer lostTimer;

	/** A placeholder: 0 is the "add" cell, 46 the timer. */
	public Sensor(Context ctx, int functype) {
		this(ctx, functype, new Device());
	}

	/** A virtual sensor on a fixed device: interval, tcp info, sunrise, sunset. */
	public Sensor(Context ctx, int functype, Device device) {
		this(ctx, functype, device, new Interface());
	}

	/** A virtual sensor on a given interface, such as the switch-all of one Z-Wave interface. */
	public Sensor(Context ctx, int functype, Device device, Interface intf) {
		init(ctx, intf, new Channel(functype), device);
	}

	/** A placeholder for a channel alone: -2 the gateway in association lists, -3 a header. */
	public Sensor(Context ctx, Channel channel) {
		init(ctx, new Interface(), channel, new Device());
	}

	/** One of the gateway's sensors; it stays an observer. */
	public Sensor(Context ctx, Interface intf, Channel channel, Device device) {
		this(ctx, intf, channel, device, true, false, -1);
	}

	/**
	 * A sensor of a scene or macro with its target id. The second flag is false at every call
	 * and changes nothing here.
	 */
	public Sensor(Context ctx, Interface intf, Channel channel, Device device, boolean shouldInObserver, boolean unused, int target_id) {
		init(ctx, intf, channel, device);
		this.target_id = target_id;
		this.shouldInObserver = shouldInObserver;
		Global_Value.sSensorObservable.addObserver(this);
	}

	/** A row for a list: shows the given sensor's channel with a view of its own. */
	public Sensor(Context ctx, Sensor sensor) {
		this(ctx, sensor, false);
	}

	/** Built from a sensor, usually a clone(), with its own view. */
	public Sensor(Context ctx, Sensor sensor, boolean shouldInObserver) {
		this(ctx, sensor, shouldInObserver, sensor.target_id);
	}

	public Sensor(Context ctx, Sensor sensor, boolean shouldInObserver, int target_id) {
		this(ctx, sensor.getInterface(), sensor.getChannel(), sensor.getDevice(), shouldInObserver, false, target_id);
		this.isLost = sensor.isLost;
		this.isLowBattery = sensor.isLowBattery;
		this.statusText = sensor.statusText;
		this.getTargetData().icon_name = sensor.getTargetData().icon_name;
	}

	private void init(Context ctx, Interface intf, Channel channel, Device device) {
		this.ctx = ctx;
		this.mInterface = intf;
		this.channel = channel;
		this.device = device;
	}

	/**
	 * The copy has its own Channel and Interface (their own clone()s), so changing the copy's
	 * chid or interface uid leaves this sensor alone; device, meter and colour stay shared. The
	 * copy builds its own view, log and target data, and is not an observer until a constructor
	 * wraps it.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Sensor sensor = (Sensor) super.clone();
		sensor.channel = (Channel) channel.clone();
		sensor.mInterface = (Interface) mInterface.clone();
		sensor.sensorView = null;
		sensor.logger = null;
		sensor.lostTimer = null;
		sensor.targetData = new TargetData(sensor);
		sensor.targetData.icon_name = getTargetData().icon_name;
		return sensor;
	}

	public Channel getChannel() {
		return channel;
	}

	public Device getDevice() {
		return device;
	}

	public Interface getInterface() {
		return mInterface;
	}

	public void setInterface(Interface intf) {
		mInterface = intf;
	}

	/**
	 * The same rule as SensorComps.isTheSameSensorComps: interface uid below gateway version 2,
	 * interface home_id from version 2, and always device uid and channel chid.
	 */
	public boolean isTheSameSensor(Sensor sensor) {
		if (Global_Value.GatewayVersionInt < 2) {
			if (sensor.getInterface().uid != mInterface.uid)
				return false;
		} else if (!sensor.getInterface().home_id.equals(mInterface.home_id)) {
			return false;
		}
		return sensor.getDevice().uid == device.uid && sensor.getChannel().chid == channel.chid;
	}

	/**
	 * The loader sets icon_name. The key follows the interface, device and channel as they are
	 * now, so a copy whose chid was changed gets its own.
	 */
	public TargetData getTargetData() {
		if (targetData == null)
			targetData = new TargetData(this);
		else
			targetData.key = new TargetData(this).key;
		return targetData;
	}

	/** The log is kept under the target key, so every Sensor of one channel shares it. */
	public EventLogger getLogger() {
		if (logger == null)
			logger = new EventLogger(ctx, getTargetData().key);
		return logger;
	}

	public void receiveEventAndRecordToLogger(Event event, String msg) {
		getLogger().writeToLogsAndStorageToFile(event, msg);
	}

	/** The tile, built on the first call and kept; the observable refreshes this one. */
	public SensorView getSensorView() {
		if (sensorView == null)
			sensorView = new SensorView(ctx);
		return sensorView;
	}

	/** A new tile each call, not kept, for rows that need their own. */
	public FrameLayout createNewSensorView() {
		return new SensorView(ctx);
	}

	/**
	 * Shows statusText on the tile for an event with eventCode (-1 when none): the answer has
	 * come, so a pending lost count-down stops and the icon follows the channel.
	 */
	public void getEvent(Context context, String statusText, int eventCode) {
		this.statusText = statusText;
		if (lostTimer != null) {
			lostTimer.cancel();
			lostTimer = null;
		}
		refreshView();
	}

	/** The name the gateway's target names give, else the channel's own name, else the kind. */
	private String getName() {
		String name = Global_Value.targetNames.get(getTargetData().key);
		if (name != null && !name.isEmpty())
			return name;
		if (channel.name != null && !channel.name.isEmpty())
			return channel.name;
		return getNameResId(ctx);
	}

	/** Re-reads the title after Global_Value.targetNames changed. */
	public void changeSensorName(Context context) {
		if (sensorView != null)
			sensorView.title.setText(getName());
	}

	/** The kind's name, such as "Door/Window sensor" (text, despite the method's name). */
	public String getNameResId(Context context) {
		int res;
		switch (channel.functype) {
		case 1: res = R.string.sensor_name_gateway_siren; break;
		case 11: res = R.string.sensor_name_temperature; break;
		case 12: res = R.string.sensor_name_lux; break;
		case 13: res = R.string.sensor_name_door_window; break;
		case 15: res = R.string.sensor_name_humidity; break;
		case 19: res = R.string.sensor_name_co2; break;
		case 37: res = R.string.sensor_name_voc; break;
		case 40: res = R.string.sensor_name_uv; break;
		case 22: res = R.string.sensor_name_meter_switch; break;
		case 23: res = R.string.sensor_name_switch; break;
		case 24: res = R.string.sensor_name_dimmer; break;
		case 25: res = R.string.sensor_name_siren; break;
		case 26: res = R.string.sensor_name_curtain; break;
		case 27: res = R.string.sensor_name_remote; break;
		case 28: res = R.string.sensor_name_smart_button; break;
		case 29: res = R.string.sensor_name_meter; break;
		case 31: res = R.string.sensor_name_door_lock; break;
		case 32: case 33: case 34: case 42: res = R.string.sensor_name_thermostat; break;
		case 35: res = R.string.sensor_name_ir; break;
		case 36: res = R.string.sensor_name_valve; break;
		case 41: res = R.string.sensor_name_color_dimmer; break;
		case 44: res = R.string.sensor_name_scene_status; break;
		case 45: res = R.string.sensor_name_lock_sensor; break;
		case 46: res = R.string.sensor_name_timer; break;
		case 47: res = R.string.sensor_name_camera; break;
		case 420: res = R.string.sensor_name_sunrise; break;
		case 430: res = R.string.sensor_name_sunset; break;
		case -2: res = R.string.sensor_name_gateway; break;
		case -4: res = R.string.sensor_name_pan24; break;
		case -5: res = R.string.sensor_name_interval; break;
		case -6: res = R.string.sensor_name_info; break;
		case 14: case 16: case 17: case 18: case 20: case 21: case 48: res = R.string.sensor_name_trigger; break;
		default: res = R.string.sensor_name_device; break;
		}
		return context.getString(res);
	}

	/** The kind's icon in its "off" state. */
	public int getIconResId() {
		return iconFor(false);
	}

	/** The kind's icon for the channel on (true) or off. */
	private int iconFor(boolean on) {
		switch (channel.functype) {
		case 1: case 25: return on ? R.drawable.g_siren_on : R.drawable.g_siren_off;
		case 13: return on ? R.drawable.g_doorwindow_1_on : R.drawable.g_doorwindow_1_off;
		case 14: case 16: case 17: case 18: case 20: case 21: case 48: return on ? R.drawable.g_pir_on : R.drawable.g_pir_off;
		case 11: case 12: case 15: case 19: case 37: case 40: return R.drawable.g_sensor;
		case 22: return on ? R.drawable.g_meter_switchon : R.drawable.g_meter_switchoff;
		case 29: return on ? R.drawable.g_meter_on : R.drawable.g_meter_off;
		case 23: return on ? R.drawable.g_socket_onoff_02 : R.drawable.g_socket_onoff_01;
		case 24:
			if (!on)
				return R.drawable.g_lighting_dimmer01;
			return channel.basicvalue < 99 ? R.drawable.g_lighting_dimmer02 : R.drawable.g_lighting_dimmer03;
		case 41: return on ? R.drawable.g_lighting_rgbw03 : R.drawable.g_lighting_rgbw01;
		case 26:
			if (!on)
				return R.drawable.g_curtain01;
			return channel.basicvalue < 99 ? R.drawable.g_curtain02 : R.drawable.g_curtain03;
		case 31: return on ? R.drawable.g_doorlock : R.drawable.g_doorunlock;
		case 45: return on ? R.drawable.g_lock_on : R.drawable.g_lock_off;
		case 36: return on ? R.drawable.g_valveswitchon : R.drawable.g_valveswitchoff;
		case 32: return R.drawable.g_fan01;
		case 33: case 34: case 42: return R.drawable.g_thermostat;
		case 27: case 28: case 35: return R.drawable.g_remote;
		case 47: return R.drawable.g_camera;
		case -4: return on ? R.drawable.ic_pan24_on : R.drawable.ic_pan24_off;
		default: return R.drawable.g_device;
		}
	}

	/** Whether the channel reads as on: 255 for a door lock, 1 or 3 for a lock sensor, else not 0. */
	private boolean isOn() {
		if (channel.functype == 31)
			return channel.basicvalue == 255;
		if (channel.functype == 45)
			return channel.basicvalue == 1 || channel.basicvalue == 3;
		return channel.basicvalue != 0;
	}

	/** The status text the channel's current values give, with the unit; a Z-Wave thermostat's as cmd 96 gives it. */
	public String getStatus() {
		if (channel.functype == 42)
			return getThermostatV2Status();
		return valueText(ctx, this, channel.basicvalue, channel.sensorvalue)
				+ getUnit(channel.functype, channel.sensorunit);
	}

	/**
	 * The value an event gives the sensor, as text without the unit (getUnit gives that): on/off,
	 * open/close, lock/unlock, triggered, a level, a reading (tenths with one decimal), a button,
	 * a thermostat mode or a scene's status.
	 */
	public static String getValue(Context ctx, Sensor sensor, Event event) {
		return valueText(ctx, sensor, event.basicvalue, event.sensorvalue);
	}

	private static String valueText(Context ctx, Sensor sensor, int basicvalue, int sensorvalue) {
		switch (sensor.getChannel().functype) {
		case 1: case 25:
			return ctx.getString(basicvalue != 0 ? R.string.sensor_status_alarm_on : R.string.sensor_status_alarm_off);
		case 22: case 29: case -4:
			if (sensor.getDevice().isPab04)
				return String.valueOf(sensorvalue);
			return tenths(sensorvalue);
		case 23: case 36:
			return ctx.getString(basicvalue != 0 ? R.string.sensor_status_on : R.string.sensor_status_off);
		case 13:
			return ctx.getString(basicvalue != 0 ? R.string.sensor_status_open : R.string.sensor_status_close);
		case 14: case 16: case 17: case 18: case 20: case 21: case 48:
			return ctx.getString(basicvalue != 0 ? R.string.event_trigger : R.string.event_trigger_off);
		case 31:
			return ctx.getString(basicvalue == 255 ? R.string.sensor_status_doorlock_lock : R.string.sensor_status_doorlock_unlock);
		case 45:
			return ctx.getString(basicvalue == 1 || basicvalue == 3 ? R.string.sensor_status_doorlock_lock : R.string.sensor_status_doorlock_unlock);
		case 24: case 26: case 41: case 28:
			return String.valueOf(basicvalue);
		case 11: case 34:
			return tenths(sensorvalue);
		case 32:
			return pick(FAN_MODES, sensorvalue);
		case 33:
			return pick(THERMOSTAT_MODES, sensorvalue);
		case 27:
			if (sensorvalue == 0)
				return ctx.getString(R.string.sensor_status_remote_panic);
			return ctx.getString(R.string.sensor_status_remote_button) + sensorvalue;
		case 44:
			return StatusTextUtil.getFirstDigitText(ctx, basicvalue / 10) + " "
					+ StatusTextUtil.getSecondDigitText(ctx, basicvalue % 10);
		default:
			return String.valueOf(sensorvalue);
		}
	}

	private static String tenths(int value) {
		return String.format(Locale.US, "%.1f", value / 10.0);
	}

	private static String pick(String[] names, int index) {
		return index >= 0 && index < names.length ? names[index] : String.valueOf(index);
	}

	/**
	 * The unit after a value of functype, with its leading space where one belongs. Temperature
	 * data unit 1 is Fahrenheit, light data unit 1 is lux, meter data unit 9 is kWh.
	 */
	public static String getUnit(int functype, int dataUnit) {
		switch (functype) {
		case 11: case 34: return dataUnit == 1 ? "°F" : "°C";
		case 12: return dataUnit == 1 ? " lx" : " %";
		case 15: case 24: case 26: case 41: return " %";
		case 19: return " ppm";
		case 37: return " ppb";
		case 40: return " UVI";
		case 22: case 29: case -4: return dataUnit == 9 ? " KWH" : " W";
		default: return "";
		}
	}

	/** The Z-Wave thermostat (functype 42): its mode and set point (kept in whole degrees). */
	public String getThermostatV2Status() {
		ThermostatInfo info = device.zwaveInfo.thermostatInfo;
		return pick(THERMOSTAT_MODES, info.mode) + " " + tenths(info.setpoint_value * 10) + getUnit(34, 0);
	}

	/** One part of the Z-Wave thermostat for its channel: fan (32), mode (33) or set point (34). */
	public String getThermostatV2Status2() {
		ThermostatInfo info = device.zwaveInfo.thermostatInfo;
		if (channel.functype == 32)
			return pick(FAN_MODES, info.fan_mode);
		if (channel.functype == 33)
			return pick(THERMOSTAT_MODES, info.mode);
		return tenths(info.setpoint_value * 10) + getUnit(34, 0);
	}

	/** Redraws the tile from the channel: title, status, icon, battery and lost marks. */
	private void refreshView() {
		if (sensorView != null)
			sensorView.refresh();
	}

	// The tile refreshers SensorObservable calls after an event changed the channel. The icon
	// and status follow the channel, so they all redraw the same way.

	public void setSwitchView(Context context) {
		refreshView();
	}

	public void setMeterSwitchView(Context context) {
		refreshView();
	}

	public void setMeterSensorView(Context context) {
		refreshView();
	}

	public void setDimmerView(Context context) {
		refreshView();
	}

	public void setCurtainView(Context context) {
		refreshView();
	}

	public void setValveSwitchView(Context context) {
		refreshView();
	}

	public void setSirenView(Context context) {
		setSirenAnimation(context, channel.basicvalue, false);
	}

	public void setInnerSirenView(Context context) {
		setSirenAnimation(context, channel.basicvalue, false);
	}

	public void setDoorLockView(Context context) {
		refreshView();
	}

	public void setDoorLockSensorView(Context context) {
		refreshView();
	}

	public void setThermostatModeView(Context context) {
		refreshView();
	}

	public void setDoorWindowView() {
		refreshView();
	}

	public void setPan24View() {
		refreshView();
	}

	public void setThermostatFanView() {
		refreshView();
	}

	public void setThermostatTemperatureView(int value, int dataUnit) {
		refreshView();
	}

	/** Tints the colour dimmer's icon with argb, or grey while it is off. */
	public void setColorDimmerView(Context context, int argb) {
		refreshView();
		if (sensorView != null)
			sensorView.icon.setColorFilter(channel.basicvalue == 0 ? Color.parseColor("#b8baba") : argb);
	}

	/**
	 * Shows the state a switch command asked for (on or off) before the gateway's event confirms
	 * it. The two trailing flags are false at every call and change nothing here.
	 */
	public void responseCheck(Context context, boolean on, boolean unused1, boolean unused2) {
		if (sensorView != null)
			sensorView.setIcon(iconFor(on));
	}

	/** The switch command's state on the tile, as responseCheck. */
	public void setFanAnimation(Context context, boolean on, boolean unused) {
		responseCheck(context, on, false, false);
	}

	/** A sounding siren (value not 0) blinks between its two alarm pictures; a quiet one is still. */
	public void setSirenAnimation(Context context, int value, boolean unused) {
		if (sensorView == null)
			return;
		if (value == 0) {
			sensorView.setIcon(iconFor(false));
			return;
		}
		AnimationDrawable blink = new AnimationDrawable();
		blink.addFrame(context.getResources().getDrawable(R.drawable.g_siren_on01), 500);
		blink.addFrame(context.getResources().getDrawable(R.drawable.g_siren_on02), 500);
		blink.setOneShot(false);
		sensorView.icon.setImageDrawable(blink);
		sensorView.iconResource = iconFor(true);
		blink.start();
	}

	/** Marks the tile with the alarm background for a few seconds after the event with eventCode. */
	public void alertBG(int eventCode) {
		if (sensorView == null)
			return;
		final LinearLayout background = sensorView.background;
		background.setBackgroundResource(R.drawable.bg_yellow);
		background.postDelayed(new Runnable() {
			public void run() {
				background.setBackgroundResource(R.drawable.bg_item_w);
			}
		}, 3000);
	}

	/**
	 * Counts down after a command: when no event has come for LOST_TIMEOUT, the sensor is lost
	 * and its tile says so. getEvent stops the count-down.
	 */
	public void lostCountDown(Context context) {
		if (lostTimer != null)
			lostTimer.cancel();
		lostTimer = new CountDownTimer(LOST_TIMEOUT, LOST_TIMEOUT) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				lostTimer = null;
				isLost = true;
				statusText = ctx.getString(R.string.sensor_status_lost);
				refreshView();
			}
		};
		lostTimer.start();
	}

	/** An event came from a lost sensor: it is back. */
	public void CheckLost() {
		isLost = false;
		refreshView();
	}

	/**
	 * The tile (item_sensor): icon with the low-battery mark, title, status and interface icon.
	 * Its ids are the ones the device grid and the lists look up.
	 */
	public class SensorView extends FrameLayout {
		public View lowbattery;
		LinearLayout background;
		ImageView icon;
		ImageView interfaceImg;
		TextView title;
		TextView status;
		int iconResource;

		public SensorView(Context context) {
			super(context);
			View view = LayoutInflater.from(context).inflate(R.layout.item_sensor, this, false);
			background = (LinearLayout) view.findViewById(R.id.background);
			icon = (ImageView) view.findViewById(R.id.device_icon);
			interfaceImg = (ImageView) view.findViewById(R.id.interface_img);
			title = (TextView) view.findViewById(R.id.title);
			status = (TextView) view.findViewById(R.id.device_status);
			lowbattery = view.findViewById(R.id.lowbattery);
			ViewUtil.applyStyle(context, icon);
			ViewUtil.applyStyle(context, title);
			ViewUtil.applyStyle(context, status);
			addView(view);
			refresh();
		}

		void refresh() {
			title.setText(getName());
			status.setText(statusText != null ? statusText : Sensor.this.getStatus());
			setIcon(getCustomIcon(isOn() ? "on" : "off", ""));
			// Alpha 50 of 255 dims a low-battery or lost sensor's icon, as the observable does.
			lowbattery.setVisibility(isLowBattery ? VISIBLE : GONE);
			icon.setImageAlpha(isLowBattery || isLost ? 50 : 255);
			int interfaceIcon = interfaceIcon();
			interfaceImg.setVisibility(interfaceIcon == 0 ? GONE : VISIBLE);
			if (interfaceIcon != 0)
				interfaceImg.setImageResource(interfaceIcon);
		}

		/**
		 * The protocol's icon as the scene rows choose it (none for Wi-Fi, ULE for any protocol
		 * not named); 0 for the gateway's own and virtual sensors, which have no interface card.
		 */
		private int interfaceIcon() {
			if (channel.functype <= 0 || channel.functype == 1 || channel.functype == 46
					|| channel.functype == 420 || channel.functype == 430)
				return 0;
			switch (mInterface.protocol) {
			case 1: return R.drawable.ic_zwave;
			case 2: return 0;
			case 3: return R.drawable.ic_zigbee;
			case 4: return R.drawable.ic_pan27;
			case 11: return R.drawable.ic_onvif;
			default: return R.drawable.ic_ule;
			}
		}

		void setIcon(int resId) {
			iconResource = resId;
			icon.setImageResource(resId);
		}

		public String getTitle() {
			return title.getText().toString();
		}

		public String getStatus() {
			return status.getText().toString();
		}

		public ImageView getIcon() {
			return icon;
		}

		/** The drawable the icon shows now. */
		public int getIconResource() {
			return iconResource;
		}

		/**
		 * The icon for state ("on" or "off"): the custom icon the target data names (its name
		 * plus the state, such as "g_meter_7_on") when that drawable exists, else the kind's own.
		 * group names the family custom icons come from ("icon_meter"); the names carry it.
		 */
		public int getCustomIcon(String state, String group) {
			String custom = getTargetData().icon_name;
			if (!custom.isEmpty()) {
				int id = ViewUtil.getDrawableId(getContext(), custom + state, group);
				if (id != 0)
					return id;
			}
			return iconFor("on".equals(state));
		}
	}

	/**
	 * The detail screen for sensor, set up to show it: SensorDetailFragment2 for every sensor that
	 * has no screen of its own. page is the device page the tile is on.
	 */
	public static SensorDetailFragment getSensorFragment(Sensor sensor, int page) {
		SensorDetailFragment fragment = new SensorDetailFragment2();
		// dimmer, colour dimmer, curtain, siren (also the gateway's own, functype 1), PAN24, IR remote
		switch (sensor.getChannel().functype) {
		case 24: fragment = new app.sensor.detail.DimmerSensorFragment(); break;
		case 41: fragment = new app.sensor.detail.ColorDimmerFragment(); break;
		case 26: fragment = new app.sensor.detail.CurtainSensorFragment(); break;
		case 25: case 1: fragment = new app.sensor.detail.SirenSensorFragment(); break;
		case -4: fragment = new app.sensor.detail.Pan24Fragment(); break;
		case 35: fragment = new app.sensor.detail.RemoteControlFragment(); break;
		}
		// an ONVIF camera
		if (sensor.getChannel().functype == 47) {
			fragment = new OnvifFragment();
		}
		// The IR thermostats (the ZXT-600 before the PAR01, whose ids it also has) and the PAC03
		// by their device flags, the Z-Wave thermostat's
		// channels, the door lock, and the switch/meter/valve screen (also the all-sockets uid
		// 510 before gateway version 2, the PAN27's key-type device, the Zigbee lock module and
		// the PAB04, PSK01, PAC01 lock and PAN04 models).
		Device device = sensor.getDevice();
		int functype = sensor.getChannel().functype;
		if (device.isZXT600)
			fragment = new ThermostatFragment5();
		else if (device.isPar01)
			fragment = new ThermostatFragment3();
		else if (device.isZXT120)
			fragment = new ThermostatFragment4();
		else if (device.isPac03)
			fragment = new ThermostatFragment2();
		else if (functype == 32 || functype == 33 || functype == 34 || functype == 42)
			fragment = new ThermostatFragment();
		else if (functype == 31)
			fragment = new DoorLockSensorFragment();
		else if (functype == 22 || functype == 23 || functype == 29 || functype == 36
				|| (device.uid == 510 && Global_Value.GatewayVersionInt < 2)
				|| (sensor.getInterface().home_id.equals("PAN27") && (device.uid == 257 || device.uid == 1025))
				|| device.version.equals("iZBModule01") || device.isPab04 || device.isPsk01
				|| device.isPac01_lock || device.isPan04Docomo)
			fragment = new MeterSensorFragment();
		fragment.setCurrentSensor(sensor);
		return fragment;
	}
}
