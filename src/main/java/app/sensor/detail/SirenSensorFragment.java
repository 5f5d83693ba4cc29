/*
 * Shows one siren sensor: seven siren buttons, an alarm status text and animated icon, collapsible
 * detail panels, an event log and a tamper-notify checkbox. onCreateView looks up every view, then
 * onActivityCreated scales the views, attaches the sensor's logger, hides sections by channel
 * function type, paints the current alarm state and binds listeners, so the lookups must be done
 * before that second step. Siren taps go through SirenClickListener, which writes selectedSiren
 * and calls back into resetSirenIcons, setSirenIcon, sendSirenCommand and showAlarmState. While
 * the fragment is resumed, a local broadcast receiver updates the status for intents whose device
 * and channel ids match this sensor.
 */
package app.sensor.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Channel;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.LoggerListView;

import java.util.LinkedList;

import app.gateway.DeviceCommands;

public class SirenSensorFragment extends BaseFragment {
	/**
	 * Action string of the IntentFilter registered in onResume; status broadcasts must carry this
	 * action to reach statusReceiver.
	 */
	public static String ACTION_SIREN_STATUS = "SirenSensorFragment";

	/**
	 * Indexed by siren position 0-6 and parallel to redIconIds and sirenViewIds; position 6 holds
	 * the mute drawable.
	 */
	final int[] whiteIconIds = new int[] { R.drawable.ic_siren_1_white,
			R.drawable.ic_siren_2_white, R.drawable.ic_siren_3_white,
			R.drawable.ic_siren_4_white, R.drawable.ic_siren_5_white,
			R.drawable.ic_siren_6_white, R.drawable.ic_siren_mute_white };

	final int[] redIconIds = new int[] { R.drawable.ic_siren_1_red,
			R.drawable.ic_siren_2_red, R.drawable.ic_siren_3_red,
			R.drawable.ic_siren_4_red, R.drawable.ic_siren_5_red,
			R.drawable.ic_siren_6_red, R.drawable.ic_siren_mute_red };

	/**
	 * The order of these ids decides which on-screen icon gets which index in sirenIcons and in
	 * its click listener.
	 */
	private final int[] sirenViewIds = { R.id.siren1, R.id.siren2,
			R.id.siren3, R.id.siren4, R.id.siren5, R.id.siren6, R.id.siren_mute };
			
	/**
	 * Zero-based index of the chosen siren, or -1 for none or mute; sendSirenCommand adds one, so
	 * -1 is sent as 0 and index 2 as 3.
	 */
	int selectedSiren = -1;

	/**
	 * Filled in onCreateView from sirenViewIds; scaling, listener binding and setSirenIcon all
	 * index it from 0 to 6.
	 */
	private ImageView[] sirenIcons = new ImageView[7];
	private LinearLayout stateLayout, zoneLayout, volumeLayout;
	private LinearLayout eventSection, infoSection, configSection,
			notificationSection;
	private LinearLayout muteLayout;
	private LinearLayout detailLayout, eventLayout, infoLayout, configLayout,
			notificationLayout;
	private LoggerListView eventLogList;
	private TextView roomText, eventText, infoText, configText,
			notificationText;
	private ImageView eventButton, infoButton, configButton, notificationButton;
	private LinearLayout eventDetail, infoDetail6, configDetail,
			notificationDetail;
	private ScrollView detailScroll;
	private EditText sensorTitle;

	private CheckBox tamperCheckBox;

	/**
	 * Reads basicvalue, uid and chid from the intent and reacts only when uid and chid match this
	 * fragment's sensor; value 0 shows alarm off and any other value shows alarm on.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int value = intent.getExtras().getInt("basicvalue");
			int uid = intent.getIntExtra("uid", 0);
			int chid = intent.getIntExtra("chid", 0);

			if (uid == getCurrentSensor().getDevice().uid
					&& chid == getCurrentSensor().getChannel().chid) {
				String alarmString = getActivity().getResources().getString(
						value == 0 ? R.string.sensor_status_alarm_off
								: R.string.sensor_status_alarm_on);
				showAlarmState(context, value);
				statusText.setText(alarmString);
			}
		}
	};

	/**
	 * Function type 1 gets a reduced screen: a white title, the notification, info, config, zone,
	 * event and mute rows hidden, and the volume row also hidden on gateways below version 2.
	 * Other types set up the tamper checkbox instead.
	 */
	private void updateVisibility() {
		if (getCurrentSensor().getChannel().functype == 1) {
			sensorTitle.setBackgroundColor(Color.WHITE);
			notificationSection.setVisibility(View.GONE);
			infoSection.setVisibility(View.GONE);
			configSection.setVisibility(View.GONE);
			zoneLayout.setVisibility(View.GONE);
			eventSection.setVisibility(View.GONE);

			muteLayout.setVisibility(View.GONE);

			if (Global_Value.GatewayVersionInt < 2) {
				volumeLayout.setVisibility(View.GONE);
			}
		} else {
			setupTamperCheckBox();
		}
	}

	/**
	 * Each icon gets its own listener holding its index, which later selects both the drawable and
	 * the value sent.
	 */
	private void bindListeners() {
		for (int i = 0; i < 7; i++) {
			sirenIcons[i].setOnClickListener(new SirenClickListener(this, i));

		}

		// Each call passes a button, the panel it shows or hides, and the row whose background it
		// recolours; for example, the info button recolours eventSection.
		bindToggle(infoButton, infoDetail6, eventSection);
		bindToggle(eventButton, eventDetail, volumeLayout);
		bindToggle(configButton, configDetail, infoSection);
		bindToggle(notificationButton, notificationDetail, notificationSection);

		// A touch that starts on the scroll view lets the list's parent intercept touches again,
		// undoing the list's request below, so the page can scroll. Returning false keeps normal
		// touch handling.
		detailScroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.findViewById(R.id.listView).getParent()
						.requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});

		// While the log list is touched, its parent is asked not to intercept, so the list scrolls
		// on its own instead of the outer ScrollView moving.
		eventLogList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
	}

	/**
	 * Runs before each tap highlights an icon, so only the tapped icon ends up red.
	 */
	final void resetSirenIcons() {
		for (int i = 0; i < 7; i++) {
			setSirenIcon(i, whiteIconIds);
		}
	}

	/**
	 * Scales icons, rows and texts through ViewUtil and gives rows and panels fixed sizes in
	 * multiples of ViewUtil.unitSize. The info panel gets 4.5 units cast to int, so a unit of 45
	 * gives 202. It reads getView(), so it has to run after onCreateView has returned.
	 */
	private void applyLayoutSizes() {
		for (int i = 0; i < 7; i++) {
			ViewUtil.scaleView(getActivity(), sirenIcons[i]);
		}

		ViewUtil.scaleIcon(getActivity(),
				getView().findViewById(com.zenvivio.libm2m.R.id.icon));
		ViewUtil.scaleLayout(getActivity(), detailLayout);
		ViewUtil.scaleView(getActivity(), stateLayout);
		ViewUtil.scaleView(getActivity(), zoneLayout);
		ViewUtil.scaleView(getActivity(), volumeLayout);
		ViewUtil.scaleView(getActivity(), eventSection);
		ViewUtil.scaleView(getActivity(), infoSection);
		ViewUtil.scaleView(getActivity(), notificationSection);

		ViewUtil.setViewSize(stateLayout, ViewUtil.unitSize);
		ViewUtil.setViewSize(zoneLayout, ViewUtil.unitSize);

		ViewUtil.setViewSize(eventLayout, ViewUtil.unitSize);
		ViewUtil.setViewSize(eventDetail, ViewUtil.unitSize * 3);

		ViewUtil.setViewSize(infoLayout, ViewUtil.unitSize);
		ViewUtil.setViewSize(infoDetail6, (int) (ViewUtil.unitSize * 4.5));

		ViewUtil.setViewSize(configLayout, ViewUtil.unitSize);
		ViewUtil.setViewSize(configDetail, ViewUtil.unitSize * 4);

		ViewUtil.setViewSize(notificationLayout, ViewUtil.unitSize);

		ViewUtil.setViewSize(notificationDetail, ViewUtil.unitSize);

		ViewUtil.scaleText(getActivity(), roomText);
		ViewUtil.scaleText(getActivity(), eventText);
		ViewUtil.scaleText(getActivity(), infoText);
		ViewUtil.scaleText(getActivity(), configText);
		ViewUtil.scaleText(getActivity(), notificationText);
		ViewUtil.scaleText(getActivity(), tamperCheckBox);

		ViewUtil.scaleView(getActivity(), eventButton);
		ViewUtil.scaleView(getActivity(), infoButton);
		ViewUtil.scaleView(getActivity(), configButton);
		ViewUtil.scaleView(getActivity(), notificationButton);
	}

	/**
	 * Links logger and list in both directions: the logger registers the view, and the view keeps
	 * the logger.
	 */
	private void setupLogger() {
		EventLogger logger = getCurrentSensor().getLogger();

		logger.registerView(eventLogList);
		eventLogList.setLogger(logger);
	}

	/**
	 * Takes the drawable at the same index from the given set, so the index must fit both arrays.
	 * Any exception, such as an index outside 0-6 or a missing activity, is printed and otherwise
	 * ignored.
	 */
	void setSirenIcon(int index, int[] iconId) {
		try {
			sirenIcons[index].setImageDrawable(getActivity().getResources()
					.getDrawable(iconId[index]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes img open and close the panel with scale animations and recolour colorView. The open
	 * flag is kept in a one-element array so the anonymous listener can change it; each button has
	 * its own flag.
	 */
	private void bindToggle(final ImageView img,
			final LinearLayout view, final LinearLayout colorView) {
		final int[] open = { 0 };

		final Animation anim1 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale2);
		final Animation anim2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale);

		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Animation anim;
				// Opening or closing the config panel first hides the soft keyboard.
				if (img == configButton) {
					ViewUtil.hideKeyboard(getActivity(), getView()
							.getWindowToken());
				}
				// Closing plays the scale animation, clears the row background at once and sets
				// the panel to GONE when the animation ends.
				if (open[0] == 1) {
					open[0] = 0;
					view.startAnimation(anim2);
					colorView
							.setBackgroundResource(R.drawable.bg_none);
					anim = anim2;
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(
								Animation animation) {
						}

						public void onAnimationRepeat(
								Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							view.setVisibility(View.GONE);
						}
					});
				} else {
					// Opening keeps the panel INVISIBLE, which holds its layout space, while
					// scale2 plays. When it ends, the panel becomes VISIBLE and the row gets the
					// white background.
					open[0] = 1;
					view.setVisibility(View.INVISIBLE);
					view.startAnimation(anim1);

					anim = anim1;
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(
								Animation animation) {
						}

						public void onAnimationRepeat(
								Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							view.setVisibility(View.VISIBLE);
							colorView
									.setBackgroundResource(R.drawable.bg_item_w);
						}
					});
				}

				// The arrow shows the new state: g_listr when closed and g_listd when open.
				img.setImageResource(open[0] == 0 ? R.drawable.g_listr
						: R.drawable.g_listd);

			}
		});
	}

	/**
	 * Gateways below version 2 bind the checkbox to the first channel's tampernotify, with 0 shown
	 * as checked; newer gateways hide the notification section instead. The code reads channel 0,
	 * so the device must have at least one channel.
	 */
	public void setupTamperCheckBox() {
		if (Global_Value.GatewayVersionInt < 2) {
			LinkedList<Channel> channels = getCurrentSensor().getDevice().channels;

			tamperCheckBox
					.setChecked(channels.get(0).tampernotify == 0 ? true : false);
			tamperCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Checked stores 0 and unchecked stores 1 in the local model, then the
							// stored value is sent to the device.
							if (isChecked)
								getCurrentSensor().getDevice().channels.get(0).tampernotify = 0;
							else
								getCurrentSensor().getDevice().channels.get(0).tampernotify = 1;

							DeviceCommands.setTamperNotify(
									getActivity(),
									getCurrentSensor().getDevice().uid,
									getCurrentSensor().getDevice().channels
											.get(0).tampernotify, 0);
						}
					});
		} else {
			notificationSection.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends selectedSiren plus one, so 0 stands for none or mute and 1-6 for a siren. Function
	 * type 1 uses the overload with only the home id and value; other types also pass the device
	 * and channel.
	 */
	public void sendSirenCommand() {
		int index = selectedSiren + 1;

		if (getCurrentSensor().getChannel().functype != 1) {
			DeviceCommands.sendSirenState(getActivity(),
					getCurrentSensor().getDevice(), getCurrentSensor()
							.getChannel(), index, getCurrentSensor()
							.getDevice().home_id);
		} else {
			DeviceCommands.sendSirenState(getActivity(),
					getCurrentSensor().getDevice().home_id, index);
		}
	}

	/**
	 * Sets the on/off text and swaps the sensor icon. Values 0, 5 and 6 show the still g_siren_on
	 * image, and any other value, such as the 0xff a siren tap passes, shows a looping two-frame
	 * animation at 100 ms per frame.
	 */
	public void showAlarmState(Context context, int value) {
		String alarmString = context.getResources().getString(
				value == 0 ? R.string.sensor_status_alarm_off
						: R.string.sensor_status_alarm_on);

		statusText.setText(alarmString);

		AnimationDrawable frameAnimation = new AnimationDrawable();
		frameAnimation.addFrame(context.getResources().getDrawable(
				R.drawable.g_siren_on01), 100);
		frameAnimation.addFrame(context.getResources().getDrawable(
				R.drawable.g_siren_on02), 100);
		frameAnimation.setOneShot(false);

		try {
			if (value == 0 || value == 5 || value == 6) {
				frameAnimation.stop();

				sensorIcon.setImageDrawable(null);
				sensorIcon.setImageResource(R.drawable.g_siren_on);
			} else {
				// frameAnimation is created fresh on each call and has not been started, so this
				// branch always swaps it in and starts it.
				if (!frameAnimation.isRunning()) {
					sensorIcon.setImageResource(0);
					sensorIcon.setImageDrawable(frameAnimation);
					frameAnimation.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after onCreateView, so every view field is bound. The first alarm paint uses the
	 * channel's stored basicvalue.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		applyLayoutSizes();
		setupLogger();
		updateVisibility();
		showAlarmState(getActivity(), getCurrentSensor().getChannel().basicvalue);
		bindListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the siren layout and caches each view the fragment uses; scaling and
		// listener binding wait for onActivityCreated.
		View view = inflater.inflate(R.layout.sensor_fragment_siren, container,
				false);

		stateLayout = (LinearLayout) view.findViewById(R.id.layout1);
		zoneLayout = (LinearLayout) view.findViewById(R.id.layout2);
		volumeLayout = (LinearLayout) view.findViewById(R.id.layout3);
		eventSection = (LinearLayout) view.findViewById(R.id.layout4);
		infoSection = (LinearLayout) view.findViewById(R.id.layout5);
		configSection = (LinearLayout) view.findViewById(R.id.layout6);
		notificationSection = (LinearLayout) view.findViewById(R.id.layout8);
		
		muteLayout = (LinearLayout) view.findViewById(R.id.layout13);

		eventLogList = (LoggerListView) view
				.findViewById(R.id.listView);
		roomText = (TextView) view.findViewById(R.id.text_room);
		eventText = (TextView) view.findViewById(R.id.text_event);
		infoText = (TextView) view.findViewById(R.id.text_info);
		configText = (TextView) view.findViewById(R.id.text_config);
		notificationText = (TextView) view
				.findViewById(R.id.text_notification);
		sensorTitle = (EditText) view
				.findViewById(R.id.sensor_title);

		detailLayout = (LinearLayout) view.findViewById(R.id.detail_layout);

		eventLayout = (LinearLayout) view.findViewById(R.id.layout_event);
		infoLayout = (LinearLayout) view.findViewById(R.id.layout_info);
		configLayout = (LinearLayout) view.findViewById(R.id.layout_config);
		notificationLayout = (LinearLayout) view
				.findViewById(R.id.layout_notification);

		eventDetail = (LinearLayout) view.findViewById(R.id.event_detail);
		infoDetail6 = (LinearLayout) view.findViewById(R.id.info_detail);
		notificationDetail = (LinearLayout) view
				.findViewById(R.id.notification_detail);
		configDetail = (LinearLayout) view.findViewById(R.id.config_detail);

		eventButton = (ImageView) view.findViewById(R.id.btn_event);
		infoButton = (ImageView) view.findViewById(R.id.btn_info);
		configButton = (ImageView) view.findViewById(R.id.btn_config);
		notificationButton = (ImageView) view
				.findViewById(R.id.btn_notification);

		// The checkbox, icon and scroll view ids come from the library's R class, not the app's.
		tamperCheckBox = (CheckBox) view.findViewById(com.zenvivio.libm2m.R.id.checkbox);

		for (int i = 0; i < 7; i++) {
			sirenIcons[i] = (ImageView) view.findViewById(sirenViewIds[i]);
		}

		detailScroll = (ScrollView) view.findViewById(com.zenvivio.libm2m.R.id.scrollView);

		return view;
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so status broadcasts are handled only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(statusReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				statusReceiver,
				new IntentFilter(ACTION_SIREN_STATUS));
	}
}
