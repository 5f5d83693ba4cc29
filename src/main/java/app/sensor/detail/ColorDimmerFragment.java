/*
 * Shows and controls one colour dimmer channel: a colour wheel, seven preset colour buttons and
 * warm, cold and brightness seek bars send device commands through DeviceCommands, while a local
 * broadcast receiver pulls device status reports back into the same widgets. onCreateView binds
 * every view field, and onActivityCreated must run afterwards to size the views, attach the
 * logger, seek bars and listeners, load the current colour from the channel and then adjust the
 * layout for the interface protocol. The warmValue, coldValue and lightValue fields mirror the
 * seek bars and are written both by user input and by incoming reports. The receiver is registered
 * only between onResume and onPause.
 */
package app.sensor.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.gateway.DeviceCommands;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.EventLogger;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ColorConverter;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.LoggerListView;

import java.util.ArrayList;
import java.util.Random;

import top.defaults.colorpicker.ColorPickerView;
import top.defaults.colorpicker.ColorObserver;

public class ColorDimmerFragment extends BaseFragment {

	private ColorPickerView colorPicker;

	private TextView infoText, eventText, configText, roomText;
	private ImageView infoButton, eventButton, configButton, statusIcon,
			centerIcon;

	private LoggerListView loggerList;

	private ImageView colorButton1, colorButton2, colorButton3, colorButton4,
			colorButton5, colorButton6, colorButton7;

	private SeekBar lightBar, warmBar, coldBar;

	private RelativeLayout warmLayout, coldLayout;

	/**
	 * Swatch views for recently used colours; setSwatchColors fills them pairwise from a colour
	 * list of at least the same length.
	 */
	private ArrayList<ImageView> swatches = new ArrayList<ImageView>();

	/**
	 * Most recent colour first; rebuilt by saveRecentColor on every applied colour.
	 */
	private ArrayList<Integer> savedColors = new ArrayList<Integer>();

	private LinearLayout eventDetail, infoDetail2, configDetail;

	private TextView statusView;

	private String statusText2;

	private Integer iconResource;

	int warmValue = 0;
	int coldValue = 0;
	int lightValue = 0;

	/**
	 * Action string the receiver is registered for in onResume; senders must use this exact action
	 * for status reports to reach this screen.
	 */
	public static String intentAction = "ColorDimmerFragment";

	private ScrollView scrollView;

	private LinearLayout colorPanel, lightPanel, eventHeader, infoHeader,
			configHeader, oldColorLayout, detailLayout;

	private RelativeLayout iconLayout;

	private RelativeLayout headerLayout;

	private LinearLayout eventLayout, infoLayout, configLayout;

	private LinearLayout barLayout;

	private TextView warmText, coldText, lightText;

	/**
	 * Warm and cold are 0..255 levels while brightness is 0..99. Each bar updates its label on
	 * every progress change but sends a device command only when the finger is lifted, so dragging
	 * sends one command rather than one per step.
	 */
	private void setupSeekBars() {
		warmBar.setMax(255);
		coldBar.setMax(255);
		lightBar.setMax(99);
		warmBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				warmValue = seekBar.getProgress();
				DeviceCommands.setWarmLevel(getActivity(), getSensor().getDevice(),
						warmValue);
				setWarmValue(warmValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setWarmValue(seekBar.getProgress());
			}
		});
		coldBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				coldValue = seekBar.getProgress();
				DeviceCommands.setColdLevel(getActivity(), getSensor().getDevice(),
						coldValue);
				setColdValue(coldValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setColdValue(seekBar.getProgress());
			}
		});

		lightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				lightValue = seekBar.getProgress();
				DeviceCommands.setLightLevel(getActivity(), getSensor().getDevice(),
						getSensor().getChannel(), lightValue, getSensor().getDevice().home_id);
				setLightValue(lightValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setLightValue(seekBar.getProgress());
			}
		});
	}

	private void setupLogger() {
		EventLogger logger = getSensor().getLogger();
		logger.registerView(loggerList);
		loggerList.setLogger(logger);
	}

	/**
	 * Splits the packed colour into its 0..255 channels; interface protocol 3 uses setRgbColor and
	 * every other protocol uses setRgbColorAlt. The colour is then pushed to the front of the
	 * recent-colour list.
	 */
	private void applyColor(int c) {
		int r = Color.red(c);
		int g = Color.green(c);
		int b = Color.blue(c);
		if (getSensor().getInterface().protocol == 3) {
			DeviceCommands.setRgbColor(getActivity(), getSensor().getDevice(), r, g, b);
		} else {
			DeviceCommands.setRgbColorAlt(getActivity(), getSensor().getDevice(), r, g,
					b);
		}
		saveRecentColor(getActivity(), c);
	}

	private void setIconTint(int c) {
		centerIcon.setColorFilter(c);
	}

	/**
	 * Iterates over swatches, so recentColors must hold at least swatches.size() entries or get
	 * throws IndexOutOfBoundsException.
	 */
	public void setSwatchColors(ArrayList<Integer> recentColors) {
		for (int i = 0; i < swatches.size(); i++) {
			swatches.get(i).setBackgroundColor(recentColors.get(i));
			swatches.get(i).setTag(recentColors.get(i));
		}
	}

	/**
	 * Presets in button order are red, green, blue, white, cyan, magenta and yellow; the loop
	 * pairs them with the buttons by index, so both arrays must stay the same length.
	 */
	private void setupColorButtons() {
		final ImageView[] buttonArray = new ImageView[] { colorButton1,
				colorButton2, colorButton3, colorButton4, colorButton5,
				colorButton6, colorButton7 };
		final int[] colorArray = new int[] { Color.rgb(255, 0, 0),
				Color.rgb(0, 255, 0), Color.rgb(0, 0, 255),
				Color.rgb(255, 255, 255), Color.rgb(0, 255, 255),
				Color.rgb(255, 0, 255), Color.rgb(255, 255, 0) };
		for (int i = 0; i < buttonArray.length; i++) {
			// Copied into a final local so each anonymous click listener keeps its own array
			// index.
			final int index = i;
			final ImageView b = buttonArray[i];
			ViewUtil.applyTint(getActivity(), b);
			b.setColorFilter(colorArray[i]);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					applyColor(colorArray[index]);
				}
			});
		}
	}

	/**
	 * Protocol 1 channels hold per-component values where comp_id 0 is warm, 1 is cold and 2 to 4
	 * are red, green and blue; components that are absent keep their starting value. Any other
	 * protocol decodes zigbee_switch_color into an RGB triple instead.
	 */
	private void restoreColorState() {
		int r = 0;
		int g = 0;
		int b = 0;
		if (getSensor().getInterface().protocol == 1) {
			for (int i = 0; i < getSensor().getChannel().switchColor.comp_values.size(); i++) {
				if (getSensor().getChannel().switchColor.comp_values.get(i).comp_id == 0) {
					warmValue = getSensor().getChannel().switchColor.comp_values.get(i).value;
				}
				if (getSensor().getChannel().switchColor.comp_values.get(i).comp_id == 1) {
					coldValue = getSensor().getChannel().switchColor.comp_values.get(i).value;
				}
				if (getSensor().getChannel().switchColor.comp_values.get(i).comp_id == 2)
					r = getSensor().getChannel().switchColor.comp_values.get(i).value;
				if (getSensor().getChannel().switchColor.comp_values.get(i).comp_id == 3)
					g = getSensor().getChannel().switchColor.comp_values.get(i).value;
				if (getSensor().getChannel().switchColor.comp_values.get(i).comp_id == 4)
					b = getSensor().getChannel().switchColor.comp_values.get(i).value;
			}
		} else {
			int[] rgb = ColorConverter.decodeToRgb(getSensor().getChannel()
					.zigbee_switch_color);
			r = rgb[0];
			g = rgb[1];
			b = rgb[2];
		}
		int c = Color.rgb(r, g, b);
		// a warm or cold white level overrides the RGB colour
		if (warmValue != 0 || coldValue != 0)
			c = Color.WHITE;
		// The wheel's own brightness control is turned off, leaving brightness to the separate
		// light bar.
		colorPicker.setPadding(0, 0, 0, 0);
		colorPicker.setInitialColor(c);
		colorPicker.setEnabledBrightness(false);
		colorPicker.subscribe(new ColorObserver() {
			@Override
			public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
				// Stops the scroll view from taking over the touch gesture while the user drags on
				// the wheel.
				colorPicker.getParent().requestDisallowInterceptTouchEvent(true);
				// Only user-driven changes are sent, so setInitialColor calls made by this class
				// are not echoed back to the device.
				if (fromUser && shouldPropagate) {
					applyColor(color);
				}
			}
		});
		setWarmValue(warmValue);
		setColdValue(coldValue);
		// basicvalue is passed through setLightValue, which caps it at 99.
		lightValue = getSensor().getChannel().basicvalue;
		setLightValue(lightValue);
		setIconTint(c);

	}

	public void setWarmValue(int value) {
		warmBar.setProgress(value);
		// Integer percentage of the 0..255 range, e.g. 128 gives 12800 / 255 = 50 %, and 255 gives
		// 100 %.
		int p = value * 100 / 255;
		warmText.setText(getString(R.string.string_UI_warm) + " "
				+ String.valueOf(p) + " %");
		warmValue = value;
	}

	public void setColdValue(int value) {
		coldBar.setProgress(value);
		int p = value * 100 / 255;
		coldText.setText(getString(R.string.string_UI_cold) + " "
				+ String.valueOf(p) + " %");
		coldValue = value;
	}

	/**
	 * Caps at 99 to match the bar maximum, so a value of 100 is shown as 99 % on the bar, its
	 * label and the status text.
	 */
	public void setLightValue(int value) {
		if (value >= 100)
			value = 99;
		lightBar.setProgress(value);
		lightText.setText(getString(R.string.string_UI_dim) + " "
				+ String.valueOf(value) + " %");
		statusView.setText(value + " %");
		lightValue = value;
	}

	/**
	 * Makes the icon expand or collapse the detail panel with an animation and switch the header
	 * background; each call keeps its own state, so the three sections toggle independently.
	 */
	private void bindToggle(final ImageView icon, final LinearLayout detail,
			final LinearLayout row) {
		// expanded (1) or collapsed (0) state of this section
		final int[] state = { 0 };
		final Animation a2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale2);

		final Animation a = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (icon == configButton) {
					// Hides the soft keyboard when the config section is toggled.
					ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
				}

				// Collapsing runs the scale animation and sets the panel to GONE only once it
				// ends, so the panel stays visible while it shrinks.
				if (state[0] == 1) {
					state[0] = 0;
					detail.startAnimation(a);
					row.setBackgroundResource(R.drawable.bg_none);
					a.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
							detail.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(
								android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(
								android.view.animation.Animation animation) {
						}
					});
				} else {
					state[0] = 1;
					// INVISIBLE makes the panel take space for the expand animation; VISIBLE and
					// the highlighted background are set once scale2 ends.
					detail.setVisibility(View.INVISIBLE);
					detail.startAnimation(a2);
					a2.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
							detail.setVisibility(View.VISIBLE);
							row.setBackgroundResource(R.drawable.bg_item_w);
						}

						@Override
						public void onAnimationRepeat(
								android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(
								android.view.animation.Animation animation) {
						}
					});
				}
				// g_listr is shown when collapsed and g_listd when expanded.
				icon.setImageResource(state[0] == 0 ? R.drawable.g_listr
						: R.drawable.g_listd);
			}
		});
	}

	private void bindListeners() {
		bindToggle(infoButton, infoDetail2, infoHeader);

		bindToggle(eventButton, eventDetail, eventHeader);

		bindToggle(configButton, configDetail, configHeader);

		// A touch on the scroll view lets it intercept touches again for the parents of the logger
		// list and of the colour panel, undoing any earlier disallow requests; returning false
		// keeps normal touch handling.
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v
						.findViewById(R.id.listView)
						.getParent()
						.requestDisallowInterceptTouchEvent(
								false);
				v
						.findViewById(R.id.layout1)
						.getParent()
						.requestDisallowInterceptTouchEvent(
								false);
				return false;
			}
		});

		loggerList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Keeps the scroll view from stealing vertical drags meant to scroll the logger
				// list.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		// ten taps followed by a long press unlock random colour cycling
		statusIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are counted up to 10 even while locked, so the long press only needs ten
				// earlier taps.
				if (tapCount < 10)
					tapCount++;
				if (!unlocked)
					return;
				// Once unlocked, each tap toggles a loop that sends a random colour every 333 ms.
				flashing = !flashing;
				if (flashing)
					handler.post(new Runnable() {

						@Override
						public void run() {
							// nextInt(256) yields 0..255, one random value per channel.
							int r = new Random().nextInt(256) + 0;
							int g = new Random().nextInt(256) + 0;
							int b = new Random().nextInt(256) + 0;
							if (getSensor().getInterface().protocol == 3) {
								DeviceCommands.setRgbColor(getActivity(),
										getSensor().getDevice(), r, g, b);
							} else {
								DeviceCommands.setRgbColorAlt(getActivity(),
										getSensor().getDevice(), r, g, b);
							}
							colorPicker.setInitialColor(Color.rgb(r, g, b));
							// The runnable reposts itself; it stops only when the handler's
							// callbacks are removed here or in onPause.
							handler.postDelayed(this, 333);
						}
					});
				else {
					handler.removeCallbacksAndMessages(null);
				}
			}
		});
		statusIcon.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Unlocks only after at least ten taps; returning false lets the normal click
				// handling run as well.
				if (tapCount >= 10) {
					unlocked = true;
				}
				return false;
			}
		});

	}

	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			int cmd = bundle.getInt("cmd");
			// colour status report from the device
			if (cmd == 48) {
				try {
					int tolight = bundle.getInt("basicvalue");
					int warm = bundle.getInt("warm");
					int cold = bundle.getInt("cold");
					int r = bundle.getInt("R");
					int g = bundle.getInt("G");
					int b = bundle.getInt("B");
					int c = Color.rgb(r, g, b);

					int uid = intent.getIntExtra("uid", 0);
					int chid = intent.getIntExtra("chid", 0);

					if (uid == getSensor().getDevice().uid
							&& chid == getSensor().getChannel().chid) {
						// A non-zero warm or cold level shows white instead of the reported RGB
						// colour, the same rule restoreColorState uses.
						if (cold != 0 || warm != 0)
							c = Color.WHITE;
						updateFromDevice(c, tolight, warm, cold);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * A brightness of 0 tints the centre icon grey and leaves the wheel where it is. Values above
	 * 99 are capped to 99 before choosing the status icon: 1..98 gives rgbw02, 99 gives rgbw03 and
	 * anything else gives rgbw01.
	 */
	public void updateFromDevice(int color, int tolight, int warm, int cold) {
		if (tolight == 0) {
			centerIcon.setColorFilter(Color.parseColor("#b8baba"));
		} else {
			centerIcon.setColorFilter(color);
			colorPicker.setInitialColor(color);
		}
		if (tolight > 99)
			tolight = 99;
		if (tolight > 0 && tolight < 99)
			statusIcon.setImageResource(R.drawable.g_lighting_rgbw02);
		else if (tolight == 99)
			statusIcon.setImageResource(R.drawable.g_lighting_rgbw03);
		else
			statusIcon.setImageResource(R.drawable.g_lighting_rgbw01);

		setWarmValue(warm);
		setColdValue(cold);
		setLightValue(tolight);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: the seek bar listeners exist before restoreColorState sets progress,
		// which only refreshes labels and sends nothing, and adjustForProtocol runs after
		// applySizes so its widths replace the defaults.
		applySizes();
		setupLogger();
		setupSeekBars();
		bindListeners();
		restoreColorState();
		setupColorButtons();
		adjustForProtocol();

	}

	/**
	 * State for the tap and long-press colour cycling on statusIcon; handler runs its runnables on
	 * the thread that created the fragment.
	 */
	private int tapCount = 0;
	private boolean unlocked = false;
	private boolean flashing = false;
	private Handler handler = new Handler();

	private void adjustForProtocol() {
		// Protocol 3 hides the warm and cold controls and narrows the bar area and colour panel,
		// overriding the widths set in applySizes.
		if (getSensor().getInterface().protocol == 3) {
			coldLayout.setVisibility(View.GONE);
			warmLayout.setVisibility(View.GONE);
			ViewUtil.setViewWidth(barLayout, ViewUtil.unit * 3 / 4);
			ViewUtil.setViewWidth(colorPanel, (int) (ViewUtil.unit * 7.3));
		}
	}

	/**
	 * Widths are multiples of ViewUtil.unit, so the layout scales with that single unit.
	 */
	private void applySizes() {
		ViewUtil.applyLayoutStyle(getActivity(), iconLayout);
		ViewUtil.applyPadding(getActivity(), detailLayout);

		ViewUtil.applyBackground(getActivity(), colorPanel);
		ViewUtil.applyBackground(getActivity(), lightPanel);
		ViewUtil.applyBackground(getActivity(), eventHeader);
		ViewUtil.applyBackground(getActivity(), infoHeader);
		ViewUtil.applyBackground(getActivity(), configHeader);
		ViewUtil.applyBackground(getActivity(), oldColorLayout);
		ViewUtil.applyBackground(getActivity(), barLayout);

		ViewUtil.setViewWidth(colorPanel, (int) (ViewUtil.unit * 8.77));
		ViewUtil.setViewWidth(headerLayout, ViewUtil.unit * 5);
		ViewUtil.setViewWidth(lightPanel, ViewUtil.unit);
		ViewUtil.setViewWidth(eventLayout, ViewUtil.unit);
		ViewUtil.setViewWidth(eventDetail, ViewUtil.unit * 3);
		ViewUtil.setViewWidth(infoLayout, ViewUtil.unit);
		ViewUtil.setViewWidth(infoDetail2, (int) (ViewUtil.unit * 4.5));
		ViewUtil.setViewWidth(configLayout, ViewUtil.unit);
		ViewUtil.setViewWidth(configDetail, ViewUtil.unit * 4);
		ViewUtil.setViewWidth(oldColorLayout, ViewUtil.unit * 6 / 4);
		ViewUtil.setViewWidth(barLayout, ViewUtil.unit * 3 * 3 / 4);

		ViewUtil.applyTextSize(getActivity(), infoText);
		ViewUtil.applyTextSize(getActivity(), eventText);
		ViewUtil.applyTextSize(getActivity(), configText);
		ViewUtil.applyTextSize(getActivity(), roomText);
		ViewUtil.applyTextSize(getActivity(), warmText);
		ViewUtil.applyTextSize(getActivity(), coldText);
		ViewUtil.applyTextSize(getActivity(), lightText);

		ViewUtil.applyBackground(getActivity(), eventButton);
		ViewUtil.applyBackground(getActivity(), infoButton);
		ViewUtil.applyBackground(getActivity(), configButton);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.sensor_fragment_color_dimmer,
				container, false);

		colorPanel = (LinearLayout) view.findViewById(R.id.layout1);
		lightPanel = (LinearLayout) view.findViewById(R.id.layout2);
		eventHeader = (LinearLayout) view.findViewById(R.id.layout3);
		infoHeader = (LinearLayout) view.findViewById(R.id.layout4);
		configHeader = (LinearLayout) view.findViewById(R.id.layout5);
		oldColorLayout = (LinearLayout) view
				.findViewById(R.id.oldcolorlatout);
		iconLayout = (RelativeLayout) view.findViewById(R.id.icon_layout);
		headerLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
		loggerList = (LoggerListView) view.findViewById(R.id.listView);

		roomText = (TextView) view.findViewById(R.id.text_room);

		eventText = (TextView) view.findViewById(R.id.text_event);

		infoText = (TextView) view.findViewById(R.id.text_info);

		configText = (TextView) view.findViewById(R.id.text_config);

		detailLayout = (LinearLayout) view
				.findViewById(R.id.detail_layout);
		eventLayout = (LinearLayout) view
				.findViewById(R.id.layout_event);
		infoLayout = (LinearLayout) view
				.findViewById(R.id.layout_info);
		configLayout = (LinearLayout) view
				.findViewById(R.id.layout_config);

		barLayout = (LinearLayout) view.findViewById(R.id.barlauout);

		eventDetail = (LinearLayout) view.findViewById(R.id.event_detail);

		infoDetail2 = (LinearLayout) view.findViewById(R.id.info_detail);

		configDetail = (LinearLayout) view.findViewById(R.id.config_detail);

		warmLayout = (RelativeLayout) view.findViewById(R.id.warm_layout);
		coldLayout = (RelativeLayout) view.findViewById(R.id.cold_layout);

		eventButton = (ImageView) view.findViewById(R.id.btn_event);
		infoButton = (ImageView) view.findViewById(R.id.btn_info);
		configButton = (ImageView) view.findViewById(R.id.btn_config);

		colorButton1 = (ImageView) view.findViewById(R.id.color_btn1);
		colorButton2 = (ImageView) view.findViewById(R.id.color_btn2);
		colorButton3 = (ImageView) view.findViewById(R.id.color_btn3);
		colorButton4 = (ImageView) view.findViewById(R.id.color_btn4);
		colorButton5 = (ImageView) view.findViewById(R.id.color_btn5);
		colorButton6 = (ImageView) view.findViewById(R.id.color_btn6);
		colorButton7 = (ImageView) view.findViewById(R.id.color_btn7);

		warmBar = (SeekBar) view.findViewById(R.id.warmBar);
		coldBar = (SeekBar) view.findViewById(R.id.coldBar);
		lightBar = (SeekBar) view.findViewById(R.id.lightBar);
		scrollView = (ScrollView) view.findViewById(com.zenvivio.libm2m.R.id.scrollView);

		statusView = (TextView) view.findViewById(R.id.status);

		warmText = (TextView) view.findViewById(R.id.warm_text);
		coldText = (TextView) view.findViewById(R.id.cold_text);
		lightText = (TextView) view.findViewById(R.id.light_text);

		statusIcon = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.icon);
		centerIcon = (ImageView) view.findViewById(R.id.icon_center);

		colorPicker = (ColorPickerView) view
				.findViewById(R.id.colorPickerView);
		// Applies status text and icon stored before the view existed.
		if (statusText2 != null) {
			statusView = (TextView) view.findViewById(R.id.status);
			statusView.setText(statusText2);
		}
		if (iconResource != null) {
			ImageView iconView = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.icon);
			iconView.setImageResource(iconResource);
		}

		return view;
	}

	/**
	 * Puts the new colour first and keeps the older ones after it, with the list never longer than
	 * before once it has entries, e.g. [A, B, C] becomes [D, A, B] and an empty list becomes [D].
	 * Entries are also written to AppPreferences under keys "KEY_COLOR" plus an index.
	 */
	public void saveRecentColor(Context context, int c) {
		ArrayList<Integer> recentColors = new ArrayList<Integer>();
		recentColors.add(c);
		AppPreferences.setIntPref(context, "KEY_COLOR" + String.valueOf(0), c);
		for (int i = 0; i < savedColors.size() - 1; i++) {
			recentColors.add(savedColors.get(i));
			AppPreferences.setIntPref(context,
					"KEY_COLOR" + String.valueOf(i), savedColors.get(i));
		}
		savedColors.clear();

		for (int i : recentColors) {
			savedColors.add(i);
		}
		setSwatchColors(recentColors);
	}

	@Override
	public void onPause() {
		// Unregistering and clearing the handler here stop device reports and the colour cycling
		// while the fragment is not in the foreground.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver,
				new IntentFilter(intentAction));
	}
}
