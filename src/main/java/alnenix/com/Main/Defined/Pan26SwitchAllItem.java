/*
 * Pairs a sensor with a switch status from 251 to 254 and a checked flag. It builds a row view
 * with the sensor title, a checkbox and four text cells, and the cell that matches the status is
 * highlighted. setStatus and setChecked update both the fields and the view. CheckAllSame reduces
 * a list of items to their shared status. The view is built in the constructor, so the setters can
 * be used right away.
 */
package alnenix.com.Main.Defined;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Util.ViewUtil;

import java.util.ArrayList;

public class Pan26SwitchAllItem {
	/**
	 * This is an inner class, so each view needs an outer instance. Its own sensor, status and
	 * checked fields are set only at construction, and the outer setters don't update them.
	 */
	public class Pan26SwitchAllItemView  extends FrameLayout implements Cloneable{
		public CheckBox checkbox;
		public Sensor sensor;
		public int status;
		public Boolean checked;
		TextView text1;
		TextView text2;
		TextView text3;
		TextView text4;

		public Pan26SwitchAllItemView(Context context, Sensor sensor, int status, Boolean checked) {
			super(context);

			this.sensor = sensor;
			this.status = status;
			this.checked = checked;
			initView(context);
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Object.clone makes a shallow copy, so the clone shares its child views and text
			// fields with the original.
			return (Pan26SwitchAllItemView) super.clone();
		}

		private void initView(final Context context) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// The layout is inflated without attaching it, so its children can be looked up and
			// styled before addView adds them at the end.
			View view = inflater.inflate(R.layout.item_pan26_switch_all, this, false);
			TextView title = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.title);
			text1 = (TextView) view.findViewById(R.id.text1);
			text2 = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.text2);
			text3 = (TextView) view.findViewById(R.id.text3);
			text4 = (TextView) view.findViewById(R.id.text4);
			ImageView icon = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.icon);
			LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.layout1);
			LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.layout2);
			LinearLayout layout3 = (LinearLayout) view.findViewById(R.id.layout3);
			LinearLayout layout4 = (LinearLayout) view.findViewById(R.id.layout4);

			checkbox = (CheckBox) view.findViewById(com.zenvivio.libm2m.R.id.checkbox);
			title.setText(sensor.getSensorView().getTitle());
			// This must run after text1 to text4 are assigned, because setBGColor sets their
			// backgrounds.
			setBGColor(status);
			checkbox.setChecked(checked);
			ViewUtil.applyFont(context, icon);
			ViewUtil.applyFont(context, title);
			ViewUtil.applyFont(context, text1);
			ViewUtil.applyFont(context, text2);
			ViewUtil.applyFont(context, text3);
			ViewUtil.applyFont(context, text4);
			ViewUtil.applyBold(context, text1);
			ViewUtil.applyBold(context, text2);
			ViewUtil.applyBold(context, text3);
			ViewUtil.applyBold(context, text4);
			ViewUtil.applyPadding(context, layout1);
			ViewUtil.applyPadding(context, layout2);
			ViewUtil.applyPadding(context, layout3);
			ViewUtil.applyPadding(context, layout4);
			ViewUtil.applyFont(context, (View) layout1);
			ViewUtil.applyFont(context, (View) layout2);
			ViewUtil.applyFont(context, (View) layout3);
			ViewUtil.applyFont(context, (View) layout4);
			addView(view);
		}

		/**
		 * All four cells are greyed first, so at most one cell is ever highlighted.
		 */
		private void resetColor() {
			text1.setBackgroundResource(R.drawable.bg_edittext_gray);
			text2.setBackgroundResource(R.drawable.bg_edittext_gray);
			text3.setBackgroundResource(R.drawable.bg_edittext_gray);
			text4.setBackgroundResource(R.drawable.bg_edittext_gray);
		}

		// highlights the text view matching the status (251..254)
		public void setBGColor(int status) {
			resetColor();
			TextView textView = null;
			// Status 0 or any value outside 251 to 254 leaves all cells grey. For example, 253
			// highlights text3.
			switch (status) {
				case 0: {

				}
				break;
				case 251: {
					textView = text1;
				}
				break;
				case 252: {
					textView = text2;
				}
				break;
				case 253: {
					textView = text3;
				}
				break;
				case 254: {
					textView = text4;
				}
				break;
			}

			if (textView != null) {
				textView.setBackgroundResource(R.drawable.bg_yellow);
			}
		}
	}

	public Pan26SwitchAllItemView getPan26SwitchAllItemView() {
		return pan26SwitchAllItemView;
	}

	Sensor sensor;
	int status = 0;
	Boolean checked = false;
	Pan26SwitchAllItemView pan26SwitchAllItemView;

	public Sensor getSensor() {
		return sensor;
	}

	public int getStatus() {
		return status;
	}

	public Boolean getChecked() {
		return checked;
	}

	public Pan26SwitchAllItem(Context context, Sensor sensor, int status, Boolean checked) {
		this.sensor = sensor;
		this.status = status;
		this.checked = checked;
		pan26SwitchAllItemView = new Pan26SwitchAllItemView(context, sensor, status, checked);
	}

	// returns the status shared by all items, or 0 if they differ
	public static int CheckAllSame(ArrayList<Pan26SwitchAllItem> pan26List) {
		// The result stays 0 unless every item has the same status.
		int target_status = 0;
		int countOnStatus = 0;
		int countOffStatus = 0;
		int countAutoStatus = 0;
		int countManualStatus = 0;
		for (Pan26SwitchAllItem mPan26Item : pan26List) {
			switch (mPan26Item.getStatus()) {
			case 251:
				countOnStatus++;
				break;
			case 252:
				countOffStatus++;
				break;
			case 253:
				countAutoStatus++;
				break;
			case 254:
				countManualStatus++;
				break;
			}
		}
		// [251,251] gives 251, and [251,252] gives 0. An item with any other status counts
		// nowhere, so a non-empty list containing one gives 0. An empty list matches the first
		// test and returns 251.
		if (pan26List.size() == countOnStatus) {
			target_status = 251;
		} else if (pan26List.size() == countOffStatus) {
			target_status = 252;
		} else if (pan26List.size() == countAutoStatus) {
			target_status = 253;
		} else if (pan26List.size() == countManualStatus) {
			target_status = 254;
		}

		return target_status;

	}

	/**
	 * This changes the highlight but not the view's own status field.
	 */
	public void setStatus(int aStatus) {
		status = aStatus;
		getPan26SwitchAllItemView().setBGColor(status);
	}

	/**
	 * When aCheckViewChecked is false, only the field changes and the checkbox keeps what it
	 * shows.
	 */
	public void setChecked(Boolean aChecked, Boolean aCheckViewChecked) {
		checked = aChecked;
		if (aCheckViewChecked) {
			getPan26SwitchAllItemView().checkbox.setChecked(aChecked);
		}
		// Any call to setChecked, checking or unchecking, moves an item with status 0 to 251 and
		// highlights text1.
		if (status == 0) {
			setStatus(251);
		}
	}
}
