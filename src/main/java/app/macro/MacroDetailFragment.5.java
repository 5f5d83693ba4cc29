package app.macro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {
	public static String TAG = "MacroDetailFragment";

	private LinearLayout barLayout, detailLayout;
	private LinearLayout barLandLayout;
	private LinearLayout optionLayout, securityHidden;
	private LinearLayout headerLayout, addLayout;
	private LinearLayout bottomPreviousLandLayout, bottomDeleteLandLayout;
	public ProgressDialog loadingDialog;
	private LinearLayout alarmRow, durationValueRow;
	private LinearLayout sceneContainer;
	private TextView alphaLabel, previousText;
	private ImageView prevIcon;
	private ImageView deleteLandImage, deleteImage;

	private EditText titleEdit;
	private ImageView iconView;
	private AlertDialog iconDialog;
	public ScheduleInfo scheduleInfo;

	private ViewPager macroPager, addPanel;
	private SensorAdapter2 sensorAdapter;


	private MacroInfo macro;
	private MacroInfo editedMacro;
	private Boolean changed;
	private int columnCount;
	private int pendingMode;

	private BroadcastReceiver sensorReceiver;
	
	/**
	 * Returns the lowest channel id that no sensor of function type 46 uses
	 * in the macro or, when pendingMode is not -1, in the edited macro.
	 */
	public int nextChannelId() {
		// Candidate ids start at 0 and rise by one until neither list has a type-46 sensor on that
		// id. For example, if such sensors use 0, 1 and 3, the result is 2. The loop ends because
		// the lists are finite.
		int chid = 0;
		boolean isSame = true;
		while (isSame) {
			isSame = false;
			for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
				try {
					Sensor sensor = (Sensor) macro.sceneInfo.sensorComps.get(i).sensor
							.clone();
					if (sensor.getChannel().functype == 46) {
						if (sensor.getChannel().chid == chid) {
							isSame = true;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!isSame) {
				// The edited macro is checked only while pendingMode is not -1. Otherwise only the
				// macro's own sensors block an id.
				if (pendingMode != -1) {
					for (int i = 0; i < editedMacro.sceneInfo.sensorComps.size(); i++) {
						try {
							Sensor sensor = (Sensor) editedMacro.sceneInfo.sensorComps
									.get(i).sensor.clone();
							if (sensor.getChannel().functype == 46) {
								if (sensor.getChannel().chid == chid) {
									isSame = true;
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (!isSame) {
				break;
			}
			chid++;
		}

		return chid;
	}

	/**
	 * The "invisible" key is written to p, and changed is set, only when the two flags differ. If
	 * put throws, changed keeps its previous value.
	 */
	public void saveInvisible(JSONObject p) {
		if (macro.invisible != editedMacro.invisible) {
			try {
				p.put("invisible", macro.invisible);
				changed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showSavingDialog() {
		// If showing fails, the exception is swallowed and loadingDialog keeps its previous value,
		// which may be null.
		try {
			loadingDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.string_UI_saving));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// onCreateView has already run and bound the view fields that these steps use.
		applyLandscapeLayout();
		applyThemeToViews();
		loadArguments();
		setupContent();
		setListeners();
		applyStyle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View layout = inflater.inflate(
				R.layout.fragment_macro_detail, container, false);
		alarmRow = (LinearLayout) layout.findViewById(R.id.background);
		barLayout = (LinearLayout) layout.findViewById(R.id.bar);
		barLandLayout = (LinearLayout) layout.findViewById(R.id.bar_land);
		detailLayout = (LinearLayout) layout.findViewById(R.id.detail_layout);
		headerLayout = (LinearLayout) layout.findViewById(R.id.bottom_previous);
		bottomPreviousLandLayout = (LinearLayout) layout.findViewById(R.id.bottom_previous_land);
		addLayout = (LinearLayout) layout.findViewById(R.id.bottom_delete);
		bottomDeleteLandLayout = (LinearLayout) layout.findViewById(R.id.bottom_delete_land);
		securityHidden = (LinearLayout) layout.findViewById(R.id.title_bar_layout);
		optionLayout = (LinearLayout) layout.findViewById(R.id.title_layout);
		durationValueRow = (LinearLayout) layout.findViewById(R.id.icon_layout1);

		sceneContainer = (LinearLayout) layout.findViewById(R.id.top_layout);
		previousText = (TextView) layout.findViewById(R.id.text_previous);
		alphaLabel = (TextView) layout.findViewById(R.id.text_delete);
		titleEdit = (EditText) layout.findViewById(com.zenvivio.libm2m.R.id.title);
		iconView = (ImageView) layout.findViewById(com.zenvivio.libm2m.R.id.icon);

		prevIcon = (ImageView) layout.findViewById(R.id.img_previous_land);
		deleteLandImage = (ImageView) layout.findViewById(R.id.img_delete_land);

		deleteImage = (ImageView) layout.findViewById(R.id.img_delete);
		macroPager = (ViewPager) layout.findViewById(R.id.viewpager);

		return layout;
	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// This unregisters the receiver that onResume registers, so it is registered only while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sensorReceiver);
		Global_Value.sSensorObservable.reFreshObserver();
		// The check covers the case where no saving dialog was ever shown, or showing it failed.
		if (loadingDialog != null)
			loadingDialog.cancel();
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		// The receiver only gets local broadcasts whose action equals TAG.
		IntentFilter item = new IntentFilter(TAG);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				sensorReceiver, item);
	}

	class RoomIconAdapter extends BaseAdapter {
		private ArrayList<String> iconNames;
		private Context context;

		public RoomIconAdapter(Context _context, ArrayList<String> names) {
			context = _context;
			iconNames = names;
		}

		@Override
		public int getCount() {
			return iconNames.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are looked up by position through iconNames, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			IconHolder holder;
			if (convertView == null) {
				holder = new IconHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_room_icon, parent, false);
				holder.icon = (ImageView) convertView.findViewById(R.id.Image);
				// Scaling needs existing layout params, so views inflated without them are left
				// unscaled.
				if (holder.icon.getLayoutParams() != null) {
					ViewUtil.scaleView(context, (View) holder.icon);
				}
				convertView.setTag(holder);
			} else {
				holder = (IconHolder) convertView.getTag();
			}

			Bitmap bmp = ViewUtil.decodeBitmap(
					getActivity(),
					ViewUtil.getResourceId(getActivity(),
							iconNames.get(position), "scene"));
			holder.icon.setImageBitmap(bmp);
			// The listener is set on every bind because recycled views carry the listener of an
			// earlier position.
			holder.icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					iconDialog.dismiss();
					// The grid shows each name's "scene" resource, but picking it sets the "room"
					// resource of the same name. The tag keeps the name for later reads.
					iconView.setImageResource(ViewUtil.getResourceId(context,
							iconNames.get(position), "room"));
					iconView.setTag(iconNames.get(position));
				}
			});

			return convertView;
		}

		private class IconHolder {
			public ImageView icon;
		}
	}

	private class ScenePagerAdapter extends PagerAdapter {
		private Context context;
		private List<Sensor> sensors;

		ScenePagerAdapter(Context context, List<Sensor> sensors) {
			this.context = context;
			this.sensors = sensors;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = createPage(position);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild both pages whenever the adapter reports a data
			// change.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// The page count is fixed at two: devices and scenes.
			return 2;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@SuppressLint("InflateParams")
		View createPage(final int position) {
			View view = null;
			if (position == 0) {
				view = LayoutInflater.from(context).inflate(
						R.layout.view_info_then_device, null);
			} else if (position == 1) {
				view = LayoutInflater.from(context).inflate(
						R.layout.view_info_then_scene, null);
			}
			// Any position other than 0 or 1 leaves view null, and bindPage then does nothing for
			// it.
			if (view != null) {
				view.setOnTouchListener(new View.OnTouchListener() {

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false leaves the event unconsumed, so the grid and the tab
						// texts still receive it.
						return false;
					}
				});
			}

			bindPage(view, position);
			return view;
		}

		// Page 0 shows the device grid, page 1 the scene grid; the other tab text switches pages.
		private void bindPage(View view, int position) {
			if (position == 0) {
				GridView gridView = (GridView) view
						.findViewById(R.id.grid);
				FrameLayout layout = (FrameLayout) view
						.findViewById(R.id.then_device_frame);

				TextView deviceText = (TextView) view
						.findViewById(R.id.text_device);
				TextView sceneText = (TextView) view.findViewById(R.id.text_scene);
				ImageView imageMask = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.image);

				ViewUtil.scaleView(context, gridView);
				ViewUtil.resizeImage(context, imageMask);
				ViewUtil.scaleView(context, imageMask);
				ViewUtil.scaleView(context, deviceText);
				ViewUtil.scaleView(context, sceneText);

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) deviceText
						.getLayoutParams();
				// The screen rate is truncated to an int before use, so a rate of 1.5 multiplies
				// margins by 1. Each page is freshly inflated, so margins are scaled once per
				// creation.
				int rate = (int) ViewUtil.getScreenRate(getActivity());
				params.setMargins(
						ViewUtil.scaleSize(getActivity(), params.leftMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.topMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.rightMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.bottomMargin * rate));
				setPageClick(sceneText, 1);

				// The sensorAdapter field is replaced every time page 0 is created.
				sensorAdapter = new SensorAdapter2(
						context, sensors);
				// The grid gets one more column than columnCount.
				gridView.setNumColumns(columnCount + 1);
				gridView.setAdapter(sensorAdapter);
				// The weight is 3 in landscape and 5 in portrait, relative to the frame's
				// siblings.
				layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT,
						Global_Value.landScapeMode ? 3 : 5));

			} else if (position == 1) {

				GridView gridView = (GridView) view
						.findViewById(R.id.grid);

				FrameLayout layout = (FrameLayout) view
						.findViewById(R.id.then_scene_frame);

				TextView sceneText = (TextView) view.findViewById(R.id.text_scene);
				TextView deviceText = (TextView) view
						.findViewById(R.id.text_device);
				ImageView imageMask = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.image);

				ViewUtil.scaleView(context, gridView);
				ViewUtil.resizeImage(context, imageMask);
				ViewUtil.scaleView(context, imageMask);
				ViewUtil.scaleView(context, sceneText);
				ViewUtil.scaleView(context, deviceText);

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sceneText
						.getLayoutParams();
				int rate = (int) ViewUtil.getScreenRate(getActivity());
				params.setMargins(
						ViewUtil.scaleSize(getActivity(), params.leftMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.topMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.rightMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.bottomMargin * rate));
				setPageClick(deviceText, 0);

				SceneAdapter sceneAdapter = new SceneAdapter(
						context, Global_Value.sceneInfos);
				gridView.setNumColumns(columnCount + 1);
				gridView.setAdapter(sceneAdapter);

				layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT,
						Global_Value.landScapeMode ? 3 : 5));
			}
		}

		private void setPageClick(final View view, final int position) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// This switches addPanel, not macroPager, to the given page.
					addPanel.setCurrentItem(position);
				}
			});
		}
	}
}
