/*
 * Describes one sensor condition made of a comparison operator, a threshold, a duration and a data
 * unit, tied to a Sensor and its row view. setSensor stores the sensor and then builds a
 * TriggerView, whose constructor reads that sensor back. showChooseDialog picks operator and value
 * labels by channel functype, may preset op and threshold, and hands them to
 * DialogHelper.showTriggerDialog. getCurrentValue turns a stored op and threshold back into a
 * label using the same lists and index rules. The temperature, meter and valve label lists are
 * built once in a static block and shared by every instance.
 */
package alnenix.com.Main.Defined;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Trigger implements Cloneable {
	/**
	 * Operator and threshold default to ">" and 0, and showChooseDialog overwrites them for some
	 * functypes before the dialog opens.
	 */
	public String op = ">";
	public int duration = 0;
	public String field = "sensorvalue";
	public int threshold = 0;
	/**
	 * Set only through setSensor, which also rebuilds triggerView.
	 */
	private Sensor sensor = null;
	public int dataunit = 0;
	private TriggerView triggerView;

	private static ArrayList<String> meterArray;
	private ArrayList<String> mCo2Array;
	private ArrayList<String> mVOCArray;

	private static ArrayList<String> valveArray;
	/**
	 * Insertion order is kept, so position n in keySet is n °C, and getCurrentValue indexes it by
	 * position.
	 */
	private static Map<String, Integer> items = new LinkedHashMap<String, Integer>();

	static {
		// For i = 25 the Fahrenheit value is 25 * 9 / 5 + 32 = 77, giving the key "25°C/77°F".
		// Integer division truncates, so 1 °C gives 33 °F.
		for (int i = 0; i <= 100; i++) {
			int f = i * 9 / 5 + 32;
			items.put(String.format("%d°C/%d°F", i, f), i);
		}

		// Meter and valve labels run from 0 to 14950 and are shared by all instances.
		// getMeterArray and getValveArray return these same list objects.
		meterArray = new ArrayList<String>();
		for (int i = 0; i < 14951; i++) {
			meterArray.add(i + " W");
		}

		valveArray = new ArrayList<String>();
		for (int i = 0; i < 14951; i++) {
			valveArray.add(i + " Gal");
		}

	}

	/**
	 * Built on the first call and cached per instance: 37 entries from 200 to 2000 ppm in steps of
	 * 50, so index k is 200 + 50k ppm.
	 */
	private ArrayList<String> getCO2Array() {
		if (mCo2Array != null)
			return mCo2Array;
		mCo2Array = new ArrayList<String>();
		for (int i = 0; i < 37; i++) {
			mCo2Array.add(200 + i * 50 + " ppm");
		}
		return mCo2Array;
	}

	/**
	 * Index 0 is lock and 1 is unlock. Index n + 1 is user n unlock for n from 1 to 30, giving 32
	 * labels, and getCurrentValue relies on this layout.
	 */
	private static String[] getDoorlockDisplayArray(Context context) {
		String userstring = context.getResources().getString(R.string.string_UI_user);
		String lock_string = context.getResources().getString(R.string.sensor_status_doorlock_lock);
		String unlock_string = context.getResources().getString(R.string.sensor_status_doorlock_unlock);
		ArrayList<String> usercodeArray = new ArrayList<String>();
		usercodeArray.add(lock_string);
		usercodeArray.add(unlock_string);
		for (int i = 0; i < 30; i++) {
			int index = i + 1;
			usercodeArray.add(userstring + " " + index + " " + unlock_string);
		}
		return usercodeArray.toArray(new String[usercodeArray.size()]);
	}

	/**
	 * Lock and unlock sit at indexes 0 and 1, the same as the first two entries of the full
	 * door-lock list, so low thresholds read alike in both.
	 */
	private static String[] getDoorlockPac01DisplayArray(Context context) {
		String lock_string = context.getResources().getString(R.string.sensor_status_doorlock_lock);
		String unlock_string = context.getResources().getString(R.string.sensor_status_doorlock_unlock);
		ArrayList<String> usercodeArray = new ArrayList<String>();
		usercodeArray.add(lock_string);
		usercodeArray.add(unlock_string);
		return usercodeArray.toArray(new String[usercodeArray.size()]);
	}

	private List<String> getMeterArray() {
		return meterArray;
	}

	private static String[] getSceneStatusDisplayArray(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(context.getResources().getString(R.string.string_UI_scene_started));
		list.add(context.getResources().getString(R.string.string_message_done));
		list.add(context.getResources().getString(R.string.string_UI_scene_failed));
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Titles follow the order of Global_Value.sceneInfos, and an empty list gives an empty array.
	 */
	private static String[] getSceneStatusTitleArray() {
		ArrayList<String> list = new ArrayList<String>();
		for (SceneInfo info : Global_Value.sceneInfos) {
			list.add(info.title);
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Indexes 0 to 102 hold their own number and index 103 holds "Actuator", which getCurrentValue
	 * shows for threshold -1.
	 */
	private static String[] getSmartButtonDisplayArray() {
		String[] items = new String[104];
		for (int i = 0; i < 103; i++) {
			items[i] = String.valueOf(i);
		}
		items[103] = "Actuator";
		return items;
	}

	/**
	 * Cached like the CO2 list: 41 entries from 0 to 4000 ppb in steps of 100, so index k is 100k
	 * ppb.
	 */
	private ArrayList<String> getVOCArray() {
		if (mVOCArray != null)
			return mVOCArray;
		mVOCArray = new ArrayList<String>();
		for (int i = 0; i < 41; i++) {
			mVOCArray.add(0 + i * 100 + " ppb");
		}
		return mVOCArray;
	}

	private List<String> getValveArray() {
		return valveArray;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares sensor and triggerView with the
	 * original, and that view's trigger field still points to the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return (Trigger) super.clone();
	}

	/**
	 * Chooses a label list by the sensor's channel functype and indexes it with the trigger's
	 * threshold, following the lists that showChooseDialog offers. A threshold outside a list's
	 * range throws ArrayIndexOutOfBoundsException, and an unlisted functype returns an empty
	 * string.
	 */
	public String getCurrentValue(Context context, Sensor sensor, Trigger trigger) {
		String display = "";
		String[] arrayList = {};
		switch (sensor.getChannel().functype) {
		case 27:
			arrayList = new String[]{context.getResources().getString(R.string.sensor_status_remote_panic), "Button 1", "Button 2", "Button 3", "Button 4", "Button 5", "Button 6", "Button 7", "Button 8", "Button 9"};
			// The threshold is the index itself: 0 gives the panic label and n gives "Button n".
			return arrayList[trigger.threshold];
		case -4:
		case 29:
		case 22: {
			String[] meter = getMeterArray().toArray(new String[getMeterArray().size()]);
			// The threshold is ten times the watt label, so op ">=" with threshold 250 gives index
			// 25 and reads ">= 25 W".
			display = trigger.op + " " + meter[trigger.threshold / 10];
			return display;
		}
		case 28:
			String[] dialog_smart_button = getSmartButtonDisplayArray();
			display = trigger.op + " ";
			// -1 stands for the actuator entry
			if (trigger.threshold == -1) {
				display += dialog_smart_button[dialog_smart_button.length - 1];
			} else {
				display += dialog_smart_button[trigger.threshold];
			}
			return display;
		case 48:
		case 21:
		case 20:
		case 17:
		case 18:
		case 16:
		case 14:
			// These functypes show one fixed trigger label whatever op and threshold hold.
			return context.getResources().getString(R.string.sensor_status_trigger);
		case 15:
			display = trigger.op + " " + trigger.threshold + " %";
			return display;
		case 31: {
			if (Global_Value.forSiSolar && trigger.getSensor().getDevice().isPac01_lock) {
				return getDoorlockPac01DisplayArray(context)[trigger.threshold];
			}
			// Thresholds below 10 index the list directly. Larger ones count users in tens:
			// threshold 30 gives 30 / 10 + 1 = 4, the entry for user 3.
			String[] userCode = getDoorlockDisplayArray(context);
			if (trigger.threshold < 10)
				return userCode[trigger.threshold];
			else {
				return userCode[(trigger.threshold / 10) + 1];
			}
		}
		case 12: {
			display = trigger.op + " ";
			// Devices flagged isPst07 or on interface protocol 3 show lux, and the rest show a
			// percentage.
			if (sensor.getDevice().isPst07 || sensor.getInterface().protocol == 3) {
				display += trigger.threshold + " lx";
			} else {
				display += trigger.threshold + " %";
			}
			return display;
		}

		case 420:
		case 430:
		{
			// The sign comes from op: "sunrise+" for functype 420 or "sunset+" for 430 gives "+",
			// and anything else gives "-".
			String operator = "-";
			if (sensor.getChannel().functype == 420) {
				if (trigger.op.equals("sunrise+"))
					operator = "+";
				else
					operator = "-";
			} else {
				if (trigger.op.equals("sunset+"))
					operator = "+";
				else
					operator = "-";
			}
			// Below gateway version 2 the stored value runs from 1 to 8, so the label at threshold
			// - 1 is just the threshold as text. Threshold 0 or a value above 8 throws.
			if (Global_Value.GatewayVersionInt < 2) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < 8; i++) {
					list.add(String.valueOf(i + 1));
				}
				return list.toArray(new String[list.size()])[trigger.threshold - 1];
			}
			else {
				// Newer gateways store an offset of 0 to 120 minutes, so op "sunset+" with
				// threshold 15 reads "+ 15" followed by the minute label.
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i <= 120; i++) {
					list.add(String.valueOf(i));
				}
				return operator + " " + list.toArray(new String[list.size()])[trigger.threshold] + " " + context.getResources().getString(R.string.string_UI_minute);
			}

		}
		case 40:// UV 紫外線
			arrayList = new String[]{"1 UVI", "2 UVI", "3 UVI", "4 UVI", "5 UVI", "6 UVI", "7 UVI", "8 UVI", "9 UVI", "10 UVI", "11 UVI"};

			// Labels sit one above their index, so threshold 0 reads "1 UVI".
			return arrayList[trigger.threshold];
		case 19:
		case 37: {
			ArrayList<String> valueList = getCO2Array();
			if (sensor.getChannel().functype == 37) {
				valueList = getVOCArray();
			}
			String[] array = valueList.toArray(new String[valueList.size()]);
			if (sensor.getChannel().functype == 19) {
				// CO2 maps by (threshold - 200) / 50, so 400 gives index 4, "400 ppm". Results
				// below zero are clamped to the first entry.
				if ((trigger.threshold - 200) / 50 < 0) {
					display = trigger.op + " " + array[0];
				} else {
					display = trigger.op + " " + array[(trigger.threshold - 200) / 50];
				}
			} else {
				if (trigger.threshold / 100 < 0) {
					display = trigger.op + " " + array[0];
				} else {
					// VOC maps by threshold / 100, so 300 reads "300 ppb".
					display = trigger.op + " " + array[trigger.threshold / 100];
				}
			}

			return display;
		}

		case 36: {
			String[] valves = getValveArray().toArray(new String[getValveArray().size()]);
			// The threshold is shifted by one step before dividing: 40 gives (40 + 10) / 10 = 5,
			// "5 Gal".
			display = trigger.op + " " + valves[(trigger.threshold + 10) / 10];
			return display;
		}
		case 13:

			String[] dialog_items = {context.getString(R.string.sensor_status_open), context.getString(R.string.sensor_status_close)};
			// Only op decides this label: "=" shows close and any other op shows open, and the
			// threshold is ignored.
			return dialog_items[trigger.op.equals("=") ? 1 : 0];
		case 11: {
			String[] arrayListTemp = items.keySet().toArray(new String[items.size()]);
			display = trigger.op + " ";
			// The threshold is tenths of a degree Celsius: 250 gives index 25, "25°C/77°F".
			display += arrayListTemp[trigger.threshold / 10];
			return display;
		}
		case 44:
			String state = String.valueOf(trigger.threshold);
			return state;
		case 45: {
			String lock_string = context.getResources().getString(R.string.sensor_status_doorlock_lock);
			String unlock_string = context.getResources().getString(R.string.sensor_status_doorlock_unlock);
			String close_lock = context.getResources().getString(R.string.sensor_status_close) + "/" + lock_string;
			String close_unLock = context.getResources().getString(R.string.sensor_status_close) + "/" + unlock_string;
			String[] dialog_items0 = {context.getResources().getString(R.string.sensor_status_close), context.getResources().getString(R.string.sensor_status_open), close_unLock, close_lock};
			// Threshold 255 shows as open (index 1). Values 0 to 3 index close, open, close/unlock
			// and close/lock.
			return dialog_items0[(trigger.threshold == 255) ? 1 : trigger.threshold];
		}

		default:
			break;
		}
		return "";
	}

	public Sensor getSensor() {
		return sensor;
	}

	public TriggerView getTriggerView() {
		return triggerView;
	}

	/**
	 * Picks the icon by interface protocol, leaves the image unchanged for protocol 2 and uses a
	 * fallback icon for unlisted protocols.
	 */
	public void setInterfaceIcon(Sensor sensor, ImageView image) {
		switch (sensor.getInterface().protocol) {
		case 1:
			image.setImageResource(R.drawable.ic_zwave);
			break;
		case 2:
			break;
		case 3:
			image.setImageResource(R.drawable.ic_zigbee);
			break;
		case 4:
			image.setImageResource(R.drawable.ic_pan27);
			break;
		case 11:
			image.setImageResource(R.drawable.ic_onvif);
			break;
		default:
			image.setImageResource(R.drawable.ic_ule);
			break;
		}
		// This check runs after the icon is set, so for functypes 0, 1, 44, 420, 430 or device uid
		// 510 the icon is hidden whatever the protocol.
		if ((sensor.getChannel().functype == 1) || (sensor.getChannel().functype == 430) || (sensor.getChannel().functype == 420) || (sensor.getDevice().uid == 510) || (sensor.getChannel().functype == 44)
				|| (sensor.getChannel().functype == 0)) {
			image.setVisibility(View.GONE);
		}
	}

	/**
	 * The sensor must be assigned before the view is built, because the TriggerView constructor
	 * reads it through getSensor. Each call replaces the previous view.
	 */
	public void setSensor(Sensor _sensor) {
		sensor = _sensor;
		triggerView = new TriggerView(sensor.ctx, this);
	}

	/**
	 * Builds an operator list and a value list for the functype and passes them, with the status
	 * view, delete image, need_and flag and addTriggerDialog, to DialogHelper.showTriggerDialog.
	 * Some cases preset op or threshold on _trigger and pass null as the operator list. An
	 * unlisted functype opens nothing.
	 */
	public void showChooseDialog(Context context, int functype, TextView _status, Trigger _trigger, ImageView _del_img, Boolean need_and, MacroInfo addTriggerDialog) {
		switch (functype) {
		case -4:
		case 22:
		case 29:
		case 36: {
			String[] array = {">", "<", "=", ">=", "<="};

			List<String> arrayList;
			if (functype == 36) {
				arrayList = getValveArray();
			} else {
				arrayList = getMeterArray();
			}
			String[] array1 = arrayList.toArray(new String[arrayList.size()]);
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, array, array1, _del_img, need_and, addTriggerDialog);
		}
			break;
		case 14:
		case 16:
		case 17:
		case 18:
		case 20:
		case 21: {
			// Op "!=" with threshold 0 is fixed here, so the dialog offers only the single trigger
			// label.
			_trigger.op = "!=";
			_trigger.threshold = 0;
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, null, new String[]{context.getResources().getString(R.string.sensor_status_trigger)}, _del_img, need_and, addTriggerDialog);
		}

			break;
		case 13: {
			// The threshold is reset to 0 and only the open/close operator list is offered, and
			// getCurrentValue reads this case from op alone.
			_trigger.threshold = 0;
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, new String[]{context.getString(R.string.sensor_status_open), context.getString(R.string.sensor_status_close)}, null, _del_img, need_and, addTriggerDialog);
		}
			break;
		case 420:
		case 430: {
			ArrayList<String> arrayList = new ArrayList<String>();

			// The gateway version decides the format, as in getCurrentValue. Version 2 or newer
			// gets a +/- sign list and 0 to 120 minutes; older versions get op "=" and values 1 to
			// 8.
			if (Global_Value.GatewayVersionInt >= 2) {
				for (int i = 0; i <= 120; i++) {
					arrayList.add(String.valueOf(i));
				}
				String[] array = arrayList.toArray(new String[arrayList.size()]);
				String[] poneNigative = {"+", "-"};
				DialogHelper.showTriggerDialog(context, functype, _status, _trigger, poneNigative, array, _del_img, need_and, addTriggerDialog);
			}
			else {
				_trigger.op = "=";
				for (int i = 0; i < 8; i++) {
					arrayList.add(String.valueOf(i + 1));
				}
				DialogHelper.showTriggerDialog(context, functype, _status, _trigger, null, arrayList.toArray(new String[arrayList.size()]), _del_img, need_and, addTriggerDialog);
			}
		}

			break;
		case 27:
			_trigger.op = "=";
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, null, new String[]{context.getResources().getString(R.string.sensor_status_remote_panic), "Button 1", "Button 2", "Button 3", "Button 4", "Button 5", "Button 6", "Button 7", "Button 8", "Button 9"}, _del_img, need_and,
					addTriggerDialog);
			break;
		case 40: {
			String[] items1 = {">", "<", "="};
			String[] items2 = {"1 UVI", "2 UVI", "3 UVI", "4 UVI", "5 UVI", "6 UVI", "7 UVI", "8 UVI", "9 UVI", "10 UVI", "11 UVI"};
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, items1, items2, _del_img, need_and, addTriggerDialog);
		}
			break;
		case 19:
		case 37: {
			String[] op = {">", "<"};
			ArrayList<String> arrayList = getCO2Array();
			if (functype == 37) {
				arrayList = getVOCArray();
			}
			String[] array = arrayList.toArray(new String[arrayList.size()]);
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, op, array, _del_img, need_and, addTriggerDialog);

		}
			break;
		case 12:
		case 15: {
			String[] array = {">", "<"};
			ArrayList<String> arrayList = new ArrayList<String>();
			// The lux list has 11 entries from 0 to 500 in steps of 50, then 95 entries from 600
			// to 10000 in steps of 100. Otherwise the list runs from 0 to 100 percent.
			if (_trigger.getSensor().getDevice().isPst07 || _trigger.getSensor().getInterface().protocol == 3) {
				for (int i = 0; i < 11; i++) {
					arrayList.add(String.valueOf(i * 50) + " lx");
				}
				for (int i = 0; i < 95; i++) {
					arrayList.add(String.valueOf((i * 100) + 600) + " lx");
				}
			} else {
				for (int i = 0; i <= 100; i++) {
					arrayList.add(String.valueOf(i) + " %");
				}
			}
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, array, arrayList.toArray(new String[arrayList.size()]), _del_img, need_and, addTriggerDialog);
		}
			break;
		case 11: {
			String[] array1 = {">", "<"};
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, array1, items.keySet().toArray(new String[items.size()]), _del_img, need_and, addTriggerDialog);
		}
			break;
		case 31:
			_trigger.op = "=";
			// Devices flagged isPac01_lock get the two-entry lock list when
			// Global_Value.forSiSolar is set, the same choice getCurrentValue makes.
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, null, Global_Value.forSiSolar && _trigger.getSensor().getDevice().isPac01_lock ? getDoorlockPac01DisplayArray(context) : getDoorlockDisplayArray(context), _del_img, need_and, addTriggerDialog);
			break;
		case 44:
			_trigger.op = "=";
			// Scene titles fill the operator slot and the three status labels fill the value slot.
			String[] sceneArray = getSceneStatusTitleArray();
			String[] statusArray = getSceneStatusDisplayArray(context);
			// Exceptions from the dialog are caught here and shown to the user.
			try {
				DialogHelper.showTriggerDialog(context, functype, _status, _trigger, sceneArray, statusArray, _del_img, need_and, addTriggerDialog);
			} catch (Exception e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			}
			break;
		case 45: {
			String close_lock = context.getString(R.string.sensor_status_close) + "/" + context.getString(R.string.sensor_status_doorlock_lock);
			String close_unLock = context.getString(R.string.sensor_status_close) + "/" + context.getString(R.string.sensor_status_doorlock_unlock);
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, null, new String[]{context.getString(R.string.sensor_status_close), context.getString(R.string.sensor_status_open), close_unLock, close_lock}, _del_img, need_and, addTriggerDialog);
		}
			break;
		case 48:
			_trigger.op = "!=";
			_trigger.threshold = 0;
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, null, new String[]{context.getResources().getString(R.string.sensor_status_trigger)}, _del_img, need_and, addTriggerDialog);
			break;
		case 28:
			// The last value label is "Actuator", which getCurrentValue shows for threshold -1.
			DialogHelper.showTriggerDialog(context, functype, _status, _trigger, new String[]{"=", ">", "<"}, getSmartButtonDisplayArray(), _del_img, need_and, addTriggerDialog);
			break;

		default:
			break;
		}
	}

	/**
	 * Being an inner class, each view also holds a reference to its enclosing Trigger, besides the
	 * trigger and sensor fields. status is the only child view kept as a field.
	 */
	public class TriggerView extends FrameLayout implements Cloneable {
		public Trigger trigger;
		public Sensor sensor;
		TextView status;

		public TriggerView(Context context, Trigger trigger_) {
			super(context);
			trigger = trigger_;
			sensor = trigger.getSensor();
			initView(context);
		}

		private void initView(Context ctx) {
			// The row is inflated without attaching, and addView adds it once after all sizing
			// adjustments.
			View view = LayoutInflater.from(ctx).inflate(R.layout.item_sensor_if, this, false);
			ImageView deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
			TextView sensorName = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.title);
			ImageView delImg = (ImageView) view.findViewById(R.id.delete_img);
			TextView andTv = (TextView) view.findViewById(R.id.and);
			TextView orTv = (TextView) view.findViewById(R.id.or);
			status = (TextView) view.findViewById(R.id.status);
			ImageView andImg = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.image);
			ImageView durationImg = (ImageView) view.findViewById(R.id.duration_img);
			ImageView interface_img = (ImageView) view.findViewById(R.id.interface_img);
			sensorName.setText(sensor.getSensorView().getTitle());
			// The duration icon is resized only when the layout gave it layout params.
			if (durationImg.getLayoutParams() != null)
				ViewUtil.adjustDurationIcon(ctx, durationImg);
			// INVISIBLE rather than GONE keeps the status slot's space in the row.
			if (sensor.getChannel().functype == 0)
				status.setVisibility(View.INVISIBLE);

			ViewUtil.adjustIcon(ctx, deviceIcon);
			ViewUtil.adjustSmallIcon(ctx, delImg);
			ViewUtil.adjustSmallIcon(ctx, andImg);
			ViewUtil.adjustText(ctx, sensorName);
			ViewUtil.adjustText(ctx, andTv);
			ViewUtil.adjustText(ctx, orTv);
			ViewUtil.adjustText(ctx, status);
			ViewUtil.adjustSmallIcon(ctx, interface_img);

			// Alpha 150 out of 255 dims the interface icon.
			interface_img.setImageAlpha(150);
			addView(view);
		}

		/**
		 * Shallow copy, so the cloned view shares trigger and sensor with the original.
		 */
		public Object clone() throws CloneNotSupportedException {
			TriggerView triggerView = (TriggerView) super.clone();
			return triggerView;
		}

	}
}
