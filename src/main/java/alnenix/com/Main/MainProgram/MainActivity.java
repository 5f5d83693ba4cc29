/*
 * Runs the main screen once a gateway login has been chosen: onCreate puts a MainFragment in
 * place, copies the gateway credentials, registers receivers, initializes the IOTC/AV libraries
 * and starts a LoginTask whose callbacks request the gateway's update or report failure. Other
 * components talk to it through local broadcasts with the action "MainActivity", and
 * commandReceiver dispatches on the integer "cmd" extra to dialogs, device syncs, orientation
 * locks, reconnects and event polling. Most shared state lives in static Global_Value fields and
 * in the static p2pConnection, so several methods need registerInBackground to have run first.
 * onResume, when Global_Value.IsInitialized is set, restarts the command receiver, status
 * requests, one-second event polling and camera streams. onPause tears these down and, if
 * shouldFinish is set, releases the connection and the executor.
 */
package alnenix.com.Main.MainProgram;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.Toast;

import app.gateway.AppConfig;
import app.gateway.DeviceCommands;
import app.gateway.ExecutorHolder;
import app.gateway.LoginTask;
import app.macro.BroadcastActions;
import app.macro.DeviceFragment;
import app.macro.MacroDetailFragment;
import app.macro.MacroFragment;
import app.macro.MainFragment;
import app.macro.SceneListFragment;
import app.macro.SceneDetailFragment;
import app.macro.SettingFragment;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.integration.android.IntentIntegrator;
import app.sensor.detail.ActionKeysMisc;
import app.sensor.detail.CameraFragment;
import app.sensor.detail.OnvifFragment;
import app.sensor.detail.SensorDetailFragment;

import com.IN.me.home.automation2015.R;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import alnenix.com.Main.Defined.CameraDevice;
import alnenix.com.Main.Defined.GatewayInfo;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.RTSPCameraDevice;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorObservable;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.DeviceSyncUtil;
import alnenix.com.Main.Util.DeviceUtil;
import alnenix.com.Main.Util.GPSService;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.Util.VoiceRecognizer;
import alnenix.com.Main.view.DialogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

public class MainActivity extends GcmRegistrationFragment {
	/**
	 * Replaced by a new MainFragment on each call to sendRegistrationIdToBackend.
	 */
	public static Fragment contentFragment;
	/**
	 * Replaced by each registerInBackground. disconnect, stop and refresh are called on it with no
	 * null check, so those paths rely on a login attempt having been started.
	 */
	public static LoginTask p2pConnection = null;
	/**
	 * Rebuilt on each choice in the image source dialog. onActivityResult hands request codes 291
	 * and 294 to this instance, so it has to be the one that started the chooser.
	 */
	public ImageChooserManager imagePicker;

	/**
	 * Set to true on the first command 49 that arrives before initialization and not reset in this
	 * class, so later failures of that kind do not run handleLoginFailure again.
	 */
	private Boolean reconnecting = false;
	/**
	 * Kept so that a new message toast can cancel the one still showing.
	 */
	private Toast toast;
	private ProgressDialog progressDialog;
	/**
	 * Opened or updated by command 265 and closed by command 266.
	 */
	private ProgressDialog speedTestDialog;

	private GatewayInfo gatewayInfo;
	/**
	 * Created in sendRegistrationIdToBackend. Its receiver is registered in onResume only when
	 * initialized and is unregistered in onPause.
	 */
	private EventProcessor gatewayMonitor;
	private VoiceRecognizer voiceController;
	/**
	 * Main-thread handler shared by event polling and onResume's delayed work. stopEventPolling
	 * clears everything posted here, including pending orientation updates and the delayed status
	 * requests.
	 */
	public Handler handler = new Handler();
	/**
	 * WebView file-chooser callback. onActivityResult passes it the result for request code 800
	 * and then clears it.
	 */
	public static ValueCallback<Uri[]> uploadCallback;

	/**
	 * Listens for both screen on and screen off, although the receiver reacts only to screen off.
	 */
	private void registerScreenReceiver() {
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenOffReceiver, screenFilter);
	}

	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(Intent.ACTION_SCREEN_OFF)) {
				// Ends the whole process, not just this activity, so the next launch starts from
				// scratch with cleared statics.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	};

	/**
	 * Item 0 starts a library pick with request code 291 and item 1 a camera capture with 294. The
	 * result comes back through onActivityResult to imagePicker.submit, and then to ImageCallback.
	 */
	private void showImageSourceDialog() {
		final String[] items = {getString(R.string.string_UI_from_library), getString(R.string.string_UI_from_camera)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.string_UI_change_image));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new listener is made per click; it holds the activity so that results can be
				// moved onto the UI thread.
				ImageCallback imageCallback = new ImageCallback(MainActivity.this);
				switch (which) {
					case 0:
						try {
							// pick from library
							imagePicker = new ImageChooserManager(MainActivity.this, 291);
							imagePicker.setImageChooserListener(imageCallback);
							imagePicker.choose();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 1:
						try {
							// capture with camera
							imagePicker = new ImageChooserManager(MainActivity.this, 294);
							imagePicker.setImageChooserListener(imageCallback);
							imagePicker.choose();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}
			}
		});
		builder.show();
	}

	/**
	 * Receives ImageChooserManager results, which may arrive off the UI thread, and posts the
	 * handling to the UI thread.
	 */
	class ImageCallback implements ImageChooserListener {
		private Activity activity;

		ImageCallback(Context context) {
			this.activity = (Activity) context;
		}

		@Override
		public void onImageChosen(final ChosenImage image) {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					if (image != null) {
						File file = new File(image.getFilePathOriginal());
						// Only an existing original file is stored under "IMG_URI" and announced
						// to MainFragment with command 65. A null image or a missing file keeps
						// the previous preference and sends nothing.
						if (file.exists()) {
							AppPreferences.setStringPref(MainActivity.this, "IMG_URI", file.toString());
							ViewUtil.sendBroadcastCommand(MainActivity.this, 65, MainFragment.actionName);
						}
					}
				}
			});
		}

		@Override
		public void onError(String message) {

		}
	}

	/**
	 * Clears the direct-login preference first. Once initialized, a failure is handled like a lost
	 * connection, with a dialog that offers reconnect. Before that, it disconnects and shows the
	 * login error dialog tagged "connect_error".
	 */
	private void handleLoginFailure() {
		AppPreferences.setDirLogin(this, false);
		if (Global_Value.IsInitialized) {
			onConnectLost();
		} else {
			p2pConnection.disconnect();
			runOnUiThread(new Runnable() {
				public void run() {
					DialogHelper.showDialog(MainActivity.this, R.string.string_message_login_error,
							"connect_error", R.string.string_builder_information, R.string.string_button_ok, R.string.string_button_cancel);
				}
			});
		}
	}

	/**
	 * A self-reposting runnable asks for events after Global_Value.currentSeq every 1000 ms,
	 * reading the sequence fresh on each tick (currentSeq 41 asks from 42). It runs until
	 * stopEventPolling. Each call starts its own chain, so two calls without a stop in between
	 * poll twice per second.
	 */
	private void startEventPolling() {
		ViewUtil.logDebug(this, "get first event");
		handler.post(new Runnable() {
			public void run() {
				DeviceCommands.requestEvents(MainActivity.this,
						Global_Value.currentSeq + 1);
				handler.postDelayed(this, 1000);
			}
		});
	}

	/**
	 * Static, so it can be used without an instance. Null camera lists are skipped, and RTSP
	 * devices without a view are left alone.
	 */
	public static void stopCameras() {
		if (Global_Value.sCameraDevices != null) {
			for (CameraDevice cameraDevice : Global_Value.sCameraDevices) {
				cameraDevice.stopP2PCameraInThread(false);
			}
		}
		if (Global_Value.sRTSPCameraDevices != null) {
			for (RTSPCameraDevice rtspCameraDevice : Global_Value.sRTSPCameraDevices) {
				if (rtspCameraDevice.rtspCameraView != null) {
					rtspCameraDevice.rtspCameraView.stopPlay();
				}
			}
		}
	}

	private void stopEventPolling() {
		// A null token removes every runnable and message on handler, not only the polling
		// runnable.
		handler.removeCallbacksAndMessages(null);
	}

	private void unregisterCommandReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
	}

	/**
	 * Registered for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends for example when Home or
	 * the recent-apps key is pressed; the process is then killed.
	 */
	private BroadcastReceiver closeDialogsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	};

	/**
	 * Sets the Global_Value.spanStart/spanEnd pair from the language code alone, except that
	 * Chinese checks the country and gives every country the same pair. Unlisted languages get the
	 * same pair as applyLocale's default branch. Japanese also sets isJap, which no branch clears,
	 * so it stays true for the life of the process.
	 */
	private void setLanguageSpans(Locale locale) {
		String lang = locale.getLanguage();
		String country = locale.getCountry();

		switch (lang) {
			case "vi":
				Global_Value.spanStart = 93;
				Global_Value.spanEnd = 101;
				break;
			case "cs":
				Global_Value.spanStart = 83;
				Global_Value.spanEnd = 92;
				break;
			case "de":
				Global_Value.spanStart = 92;
				Global_Value.spanEnd = 102;
				break;
			case "zh":
				switch (country) {
					case "TW":
					case "CN":
					default:
						Global_Value.spanStart = 19;
						Global_Value.spanEnd = 23;
						break;
				}
				break;
			case "ja":
				Global_Value.spanStart = 23;
				Global_Value.spanEnd = 25;
				Global_Value.isJap = true;
				break;
			case "pt":
				Global_Value.spanStart = 74;
				Global_Value.spanEnd = 82;
				break;
			case "nl":
				Global_Value.spanStart = 79;
				Global_Value.spanEnd = 91;
				break;
			case "fr":
				Global_Value.spanStart = 88;
				Global_Value.spanEnd = 97;
				break;
			case "es":
				Global_Value.spanStart = 102;
				Global_Value.spanEnd = 109;
				break;
			default:
				Global_Value.spanStart = 64;
				Global_Value.spanEnd = 73;
		}
	}

	/**
	 * Receiver for local broadcasts with the action "MainActivity". A broadcast without extras
	 * gives cmd 0, which matches no case and is ignored. Cases that read further extras rely on
	 * the bundle being present.
	 */
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		@SuppressLint({"ShowToast", "SourceLockedOrientationActivity"})
		public void onReceive(Context context, Intent intent) {
			// Shared by commands 71, 72 and 222. Each of them locks an orientation and releases it
			// to UNSPECIFIED after one second, so the sensor can rotate the screen again.
			CountDownTimer orientationTimer;
			Bundle bundle = intent.getExtras();
			int cmd;
			if (bundle != null) {
				cmd = bundle.getInt("cmd");
			} else {
				cmd = 0;
			}

			switch (cmd) {
				case 10:
					p2pConnection.disconnect();
					break;
				case 14:
					if (!Global_Value.forUrmet) {
						restartSession();
					}
					break;
				case 265: {
					String msg = bundle.getString("msg", "");
					// An empty or missing message leaves any open speed-test dialog unchanged.
					if (msg.isEmpty()) {
						return;
					}
					// Updates the open dialog in place instead of stacking a second one.
					if (speedTestDialog != null && speedTestDialog.isShowing()) {
						speedTestDialog.setMessage(msg);
					} else {
						speedTestDialog = ProgressDialog.show(MainActivity.this, "", msg);
					}
					break;
				}
				case 266: {
					if (speedTestDialog != null && speedTestDialog.isShowing()) {
						// connectSpeedTest is cleared only if the dialog was actually showing.
						Global_Value.connectSpeedTest = false;
						speedTestDialog.dismiss();
						speedTestDialog = null;
					}
					break;
				}
				case 61:
					// Setting shouldFinish makes the onPause that follows finish() call
					// releaseResources before the login screen takes over.
					AppPreferences.setDirLogin(MainActivity.this, false);
					Global_Value.shouldFinish = true;
					finish();
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
					overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
					break;
				case 27:
					try {
						String msg = bundle.getString("msg");
						int length = bundle.getInt("length");

						// Cancelling first makes a new message replace the old one instead of
						// queueing behind it.
						if (toast != null) {
							toast.cancel();
						}

						// A length of 1 gives a long toast. Any other value, including a missing
						// extra (0), gives a short one.
						if (length == 1) {
							toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG);
						} else {
							toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
						}

						if (toast != null) {
							toast.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 79: {
					// Passes the received skey to DeviceUtil.applySkey together with a fixed first
					// argument.
					String skey = bundle.getString("skey");
					bundle.getString("masshedpw");
					DeviceUtil.applySkey("111111", skey);
					break;
				}
				case 94:
					try {
						initVoice();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 260:
					// Commands 260, 207 and 279 close the current progress dialog first, so
					// progressDialog holds at most one dialog.
					dismissProgressDialog();
					progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.string_builder_loading));
					break;
				case 207:
					dismissProgressDialog();
					break;
				case 279:
					dismissProgressDialog();
					progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.string_message_lan_searching));
					break;
				case 205:
					ViewUtil.refreshAll(MainActivity.this);
					break;
				case 206:
					Global_Value.sSensorObservable.changeAllSensorName(MainActivity.this);
					break;
				case 41:
					DeviceSyncUtil.syncAllDevices(MainActivity.this);
					break;
				case 277:
					DeviceSyncUtil.syncCameras(MainActivity.this);
					break;
				case 233:
					DeviceSyncUtil.syncSensors(MainActivity.this);
					break;
				case 202:
					DeviceSyncUtil.syncInterfaces(MainActivity.this, Global_Value.interfaces, true);
					break;
				case 252:
					startEventPolling();
					break;
				case 211:
					try {
						// IsVibrating gates the 25 ms buzz to one per 800 ms. For example, three
						// 211 commands within 300 ms give one vibration. The flag is cleared by a
						// separate Handler, so stopEventPolling does not cancel the reset.
						if (!Global_Value.IsVibrating && Global_Value.IsInitialized) {
							Global_Value.IsVibrating = true;
							final Vibrator vibrator1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
							if (vibrator1 != null) {
								vibrator1.vibrate(25);
							}
							Handler vibratorHandler = new Handler();
							vibratorHandler.postDelayed(new Runnable() {
								public void run() {
									Global_Value.IsVibrating = false;
								}
							}, 800);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 71:
					// Locks landscape and then releases after 1000 ms (the timer ticks every 500
					// ms but does nothing on ticks). Command 72 does the same with portrait and
					// 222 with reverse landscape, while 73 releases at once and 74 locks portrait
					// with no release.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					orientationTimer = new CountDownTimer(1000,500) {
						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					};
					orientationTimer.start();
					break;
				case 72:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					orientationTimer = new CountDownTimer(1000,500) {
						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					};
					orientationTimer.start();
					break;
				case 73:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					break;
				case 74:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 222:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					orientationTimer = new CountDownTimer(1000,500) {
						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					};
					orientationTimer.start();
					break;
				case 52:
					// Closes any open DialogHelper dialog before the success notice.
					// updateSuccessDialogShowing is not reset in this class, so later 52 commands
					// only close dialogs.
					if ((DialogHelper.currentDialog != null) && (DialogHelper.currentDialog.isShowing())) {
						DialogHelper.currentDialog.dismiss();
						DialogHelper.currentDialog = null;
					}
					if (!Global_Value.updateSuccessDialogShowing) {
						Global_Value.updateSuccessDialogShowing = true;
						DialogHelper.showOkDialog(MainActivity.this, R.string.string_message_success_update_firmware,
								"updateSuccess", R.string.string_builder_update_info, R.string.string_button_ok);
					}
					break;
				case 275:
					DialogHelper.showNoNetwork(MainActivity.this);
					break;
				case 227:
					try {
						final String msg = bundle.getString("msg");
						// Appends the message to the crash log file through writeCrashLog.
						writeCrashLog(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 77:
					SceneListFragment.handleResult(MainActivity.this);
					break;
				case 5:
					try {
						String msg = bundle.getString("msg");
						// If a dialog is open, its text is replaced unless the message is the
						// literal "(null)"; otherwise a new message dialog opens. A reconnect of
						// the devices follows one second later. If equals throws, the catch also
						// skips that timer.
						if (DialogHelper.currentDialog != null && DialogHelper.currentDialog.isShowing()) {
							if (!msg.equals("(null)")) {
								DialogHelper.currentDialog.setMessage(msg);
							}
						} else {
							DialogHelper.showMessage(MainActivity.this, msg);
						}
						CountDownTimer reconnectTimer = new CountDownTimer(1000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {

							}

							@Override
							public void onFinish() {
								DeviceCommands.reconnectDevices(MainActivity.this);
							}
						};
						reconnectTimer.start();
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 204:
					// Status requests go out only when both check flags are set. Version 2 and
					// later also need gBuildinSiren to be non-negative and add a security-status
					// request. For example, version 3 with siren -1 returns early, and
					// p2pConnection.refresh is skipped as well.
					GatewayInfo.updateGatewayInfos(MainActivity.this);
					if (Global_Value.GatewayVersionInt < 2) {
						if (!Global_Value.gCheckFirmwareFlag || !Global_Value.gGetGatewayVersionFlag) {
							return;
						}
						DeviceCommands.requestFirmwareStatus(MainActivity.this, 0);
						DeviceCommands.requestDeviceList(MainActivity.this);
						DeviceCommands.requestSensorList(MainActivity.this);
					} else {
						if (!Global_Value.gCheckFirmwareFlag || !Global_Value.gGetGatewayVersionFlag || Global_Value.gBuildinSiren < 0) {
							return;
						}
						DeviceCommands.requestFirmwareStatus(MainActivity.this, 0);
						DeviceCommands.requestDeviceList(MainActivity.this);
						DeviceCommands.requestSensorList(MainActivity.this);
						DeviceCommands.requestSecurityStatus(MainActivity.this);
					}
					p2pConnection.refresh();
					break;
				case 49:
					// After initialization, only type 12 counts as an event failure. Before it,
					// the first such command runs handleLoginFailure and later ones are ignored.
					if (Global_Value.IsInitialized) {
						int type = bundle.getInt("type");
						if (type == 12) {
							onEventFailed();
						}
					} else {
						if (!reconnecting) {
							reconnecting = true;
							handleLoginFailure();
						}
					}
					break;
				case 96:
					try {
						int recvUID = bundle.getInt("uid");
						String recvHomeKey = bundle.getString("home_id");
						// Every sensor whose device uid and home_id match is refreshed. Channel
						// functype 42 uses getThermostatV2Status, and 32 to 34 use
						// getThermostatV2Status2; other functypes are left unchanged.
						for (Sensor sensor : Global_Value.sensors) {
							if (sensor.getDevice().uid == recvUID &&
									sensor.getDevice().home_id.equals(recvHomeKey)) {
								if (sensor.getChannel().functype == 42) {
									sensor.getEvent(MainActivity.this, sensor.getThermostatV2Status(), -1);
								} else if (sensor.getChannel().functype == 32 || sensor.getChannel().functype == 33 ||
										sensor.getChannel().functype == 34) {
									sensor.getEvent(MainActivity.this, sensor.getThermostatV2Status2(), -1);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 50:
					reconnect();
					break;
				case 33:
					// Unlike command 61, this does not clear the direct-login preference or set
					// shouldFinish.
					MainActivity.this.startActivity(new Intent(MainActivity.this, LoginActivity.class));
					MainActivity.this.overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1);
					MainActivity.this.finish();
					break;
				case 4:
					DialogHelper.showDialog(MainActivity.this, R.string.string_message_new_firmware,
							"firmware-update", R.string.string_builder_title_new_firmware, R.string.string_button_ok, R.string.string_button_cancel);
					break;
				case 65:
					showImageSourceDialog();
					break;
			}
		}
	};

	/**
	 * Returns a Configuration orientation constant, compared against ORIENTATION_LANDSCAPE in
	 * onResume.
	 */
	private int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Stops the login connection, shuts down the shared executor (sendRegistrationIdToBackend
	 * creates a fresh one) and clears Global_Value. p2pConnection has to be non-null here.
	 */
	public static void releaseResources() {
		p2pConnection.stop();
		ExecutorHolder.executor.shutdown();
		Global_Value.Clear();
		System.gc();
	}

	private void registerCommandReceiver() {
		// Senders must use this exact action string for commandReceiver to see their commands.
		IntentFilter intentFilter = new IntentFilter("MainActivity");
		LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, intentFilter);
	}

	/**
	 * Because the counter is compared with == 10, only the tenth failure acts, and later ones do
	 * nothing unless the count is reset somewhere else. On the tenth, polling stops. Unless the
	 * activity is finishing, MainFragment gets command 100, a "Reconnecting" dialog opens and
	 * reconnect runs after 500 ms.
	 */
	private void onEventFailed() {
		Global_Value.eventFailCount++;
		Log.e("debug", "event fail count: " + String.valueOf(Global_Value.eventFailCount));
		if (Global_Value.eventFailCount == 10) {
			stopEventPolling();
			if (Global_Value.shouldFinish) {
				return;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					ViewUtil.sendBroadcastCommand(MainActivity.this, 100, MainFragment.actionName);
					dismissProgressDialog();
					progressDialog = ProgressDialog.show(MainActivity.this, "",
							"Reconnecting");
				}
			});
			CountDownTimer reconnectTimer = new CountDownTimer(500, 100) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					reconnect();
				}
			};
			reconnectTimer.start();
		}
	}

	/**
	 * Disconnects and tells MainFragment with command 100, then asks the user through the
	 * "connect_lost" dialog, whose second button offers reconnecting.
	 */
	private void onConnectLost() {
		dismissProgressDialog();
		p2pConnection.disconnect();
		ViewUtil.sendBroadcastCommand(MainActivity.this, 100, MainFragment.actionName);
		runOnUiThread(new Runnable() {
			public void run() {
				DialogHelper.showDialog(MainActivity.this,
						R.string.string_message_exit, "connect_lost",
						R.string.string_message_connect_lost, R.string.string_button_ok, R.string.string_button_reconnect);
			}
		});
	}

	/**
	 * Resetting currentSeq to 0 makes polling start again from sequence 1. The P2P, IP-mode and
	 * per-path failure flags are cleared, and the old connection and P2P cameras are stopped
	 * before registerInBackground builds a new LoginTask.
	 */
	private void reconnect() {
		int size;
		Global_Value.currentSeq = 0;
		Global_Value.ReconnectFlag = true;
		Global_Value.P2PConnected = false;
		Global_Value.IPmode = false;
		Global_Value.tutkFailed = false;
		Global_Value.orbLanFailed = false;
		Global_Value.orbOidFailed = false;
		p2pConnection.stop();
		if (Global_Value.sCameraDevices != null) {
			size = Global_Value.sCameraDevices.size();
			for (int i = 0; i < size; i++) {
				CameraDevice cameraDevice = Global_Value.sCameraDevices.get(i);
				cameraDevice.stopP2PCameraInThread();
			}
		}
		registerInBackground();
	}

	/**
	 * Command 14 (Command.REGISTER): registers this phone with the push service again and puts
	 * it in the gateway's registered devices (GcmRegistrationFragment.register).
	 */
	private void restartSession() {
		register();
	}

	/**
	 * Reads "lang" and "region" from the "home_mate" preferences. The "default-lang" marker gives
	 * English with the stored region and the default span pair; any other value goes through
	 * setLanguageSpans. It changes the process default Locale and the resource configuration, and
	 * onResume and onConfigurationChanged call it to re-apply the choice.
	 */
	private void applyLocale() {
		SharedPreferences preferences = getSharedPreferences("home_mate", MODE_PRIVATE);
		String language = preferences.getString("lang", "default-lang");
		Locale locale;
		if (language.equals("default-lang")) {
			locale = new Locale("en", preferences.getString("region", ""));
			Global_Value.spanStart = 64;
			Global_Value.spanEnd = 73;
		} else {
			locale = new Locale(language, preferences.getString("region", ""));
			setLanguageSpans(locale);
		}
		Configuration config = new Configuration();
		Locale.setDefault(locale);
		config.locale = locale;
		Resources resources = getResources();
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * Installs a VmPolicy from a fresh builder, replacing any VM policy set earlier in the
	 * process. Exceptions are printed and otherwise ignored.
	 */
	private void disableFileUriExposure() {
		try {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				builder.detectFileUriExposure();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread because LoginTask callbacks reach it. A dialog that is null at that
	 * point is skipped.
	 */
	private void dismissP2pStatusDialog() {
		Log.e("debug", "dismissP2pStatusDialog");
		runOnUiThread(new Runnable() {
			public void run() {
				if (p2pConnection.p2pStatusDialog != null) {
					p2pConnection.p2pStatusDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Only a showing dialog is dismissed and set to null, so the next show creates a new one.
	 */
	private void dismissProgressDialog() {
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Shows a new MainFragment on the back stack and creates a fresh cached thread pool. If
	 * Global_Value.gatewayInfo is null, it opens LoginActivity and finishes, and onCreate then
	 * stops early. Otherwise it copies the gateway credentials to DeviceCommands (userFunc
	 * overrides them with fixed ones), creates the EventProcessor and SensorObservable, and turns
	 * voice on for one specific gateway name.
	 */
	public void sendRegistrationIdToBackend() {
		contentFragment = new MainFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.replace(android.R.id.content, contentFragment,
				"TAG").commit();
		ExecutorHolder.executor = Executors.newCachedThreadPool();
		gatewayInfo = Global_Value.gatewayInfo;
		if (gatewayInfo == null) {
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			finish();
			return;
		}
		DeviceCommands.userName = gatewayInfo.userName;
		DeviceCommands.password = gatewayInfo.password;
		if (Global_Value.userFunc) {
			DeviceCommands.userName = "admin";
			DeviceCommands.password = "888888";
		}
		gatewayMonitor = new EventProcessor(MainActivity.this);
		Global_Value.sSensorObservable = new SensorObservable();
		if (gatewayInfo.gatewayName.equals("王小明")) {
			Global_Value.voice = true;
		}
	}

	/**
	 * Called through command 94. The recognizer exists only when Global_Value.voice is set, and
	 * the permission check runs only for the same gateway name; gatewayInfo must be non-null.
	 */
	public void initVoice() {
		if (Global_Value.voice) {
			voiceController = new VoiceRecognizer(this);
		}
		if (gatewayInfo.gatewayName.equals("王小明")) {
			checkPlayServices();
		}
	}

	/**
	 * Without RECORD_AUDIO it asks with request code 400, and onRequestPermissionsResult starts
	 * listening once that is granted. With the permission already granted, it starts listening at
	 * once if a recognizer exists.
	 */
	public void checkPlayServices() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 400);
		} else {
			if (voiceController != null) {
				voiceController.startListening();
			}
		}
	}

	public void registerInBackground() {
		if (!Global_Value.p2pStatus) {
			ViewUtil.logDebug(this, "p2p connecting");
		}
		// Both success paths set the gateway IP and ask for the update, in JSON or legacy form
		// according to UseJsonGetUpdate. The IP path also sets IPmode and AppConfig.ip. Each path,
		// failure included, closes the P2P status dialog.
		LoginTask.LoginCallback loginCallback = new LoginTask.LoginCallback() {
			@Override
			public void onLoginFailure() {
				handleLoginFailure();
				dismissP2pStatusDialog();
			}

			@Override
			public void onLoginSuccess(String gatewayIp) {
				DeviceCommands.setGatewayIp(gatewayIp);
				if (Global_Value.UseJsonGetUpdate) {
					DeviceCommands.requestJsonUpdate(MainActivity.this);
				} else {
					DeviceCommands.requestUpdate(MainActivity.this);
				}
				dismissP2pStatusDialog();
			}

			@Override
			public void onIpLoginSuccess(String gatewayIp) {
				Global_Value.IPmode = true;
				DeviceCommands.setGatewayIp(gatewayIp);
				AppConfig.ip = gatewayIp;
				if (Global_Value.UseJsonGetUpdate) {
					DeviceCommands.requestJsonUpdate(MainActivity.this);
				} else {
					DeviceCommands.requestUpdate(MainActivity.this);
				}
				dismissP2pStatusDialog();
			}
		};
		String gatewayLoginId = gatewayInfo.uid;
		String gatewayPassword = gatewayInfo.password;
		String gatewayName = gatewayInfo.userName;
		// The constructor takes user name, password and uid in that order. An earlier LoginTask is
		// not stopped here; reconnect stops it before calling this.
		p2pConnection = new LoginTask(loginCallback, gatewayName, gatewayPassword, gatewayLoginId);
		p2pConnection.bind(this);
		p2pConnection.startConnect(this);
	}

	public void initIotc() {
		AVAPIs.avInitialize(64);
		// The argument is 10000 plus the current milliseconds modulo 10000, so it lies in 10000 to
		// 19999; a clock ending in 3456 gives 13456.
		IOTCAPIs.IOTC_Initialize2((int) (10000 + (System.currentTimeMillis() % 10000)));
	}

	public boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Appends one entry to CrashLog.txt in the public Downloads folder: a "yyyy-MM-dd kk:mm:ss"
	 * timestamp (hours 1 to 24) followed directly by the message. A write failure is logged, and
	 * missing storage shows a toast instead.
	 */
	public void writeCrashLog(String message) {
		message = message + "/n";

		if (isExternalStorageMounted()) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			java.io.File externalFilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			java.io.File file = new java.io.File(externalFilesDir, "CrashLog.txt");
			try {
				externalFilesDir.mkdirs();
				java.io.OutputStream fos = new java.io.FileOutputStream(file, true);
				formatter.applyPattern("yyyy-MM-dd kk:mm:ss");
				String currentDateAndTime = formatter.format(new Date());
				currentDateAndTime = currentDateAndTime + message + "\n";
				fos.write(currentDateAndTime.getBytes());
				fos.close();
			} catch (java.io.IOException e) {
				Log.w("ExternalStorage", "Error writing " + file, e);
			}
		} else {
			Toast.makeText(this, "no Storage", Toast.LENGTH_SHORT).show();
			return;
		}
	}

	/**
	 * The two system receivers registered here are unregistered in onDestroy, so this must run on
	 * every onCreate, including the early-return path.
	 */
	public void registerReceivers() {
		registerReceiver(closeDialogsReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerScreenReceiver();
		disableFileUriExposure();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("debug", "onActivityResult requestCode: " + String.valueOf(requestCode));

		// This is parsed for every request code but only used for IntentIntegrator.REQUEST_CODE.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			// Only the first recognized phrase that equals a scene title runs that scene; the
			// later phrases are not checked.
			if (resultCode == RESULT_OK && data != null) {
				ArrayList<String> matches = data
						.getStringArrayListExtra("android.speech.extra.RESULTS");
				phrases:
				for (int i = 0; i < matches.size(); i++) {
					for (SceneInfo sceneInfo : Global_Value.sceneInfos) {
						if (matches.get(i).equals(sceneInfo.title)) {
							DeviceCommands.runScene(this, sceneInfo.title);
							break phrases;
						}
					}
				}
			}
		} else if (requestCode == 800) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Without a pending callback nothing is delivered. After delivery it is cleared so
				// the same callback is not answered twice.
				if (uploadCallback == null) {
					return;
				}
				uploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
				uploadCallback = null;
			}
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			// barcode scanner result
			if (resultCode == RESULT_OK && scanResult != null) {
				// The scanned text goes into the input field of the dialog currently held by
				// DialogHelper, if there is one.
				EditText editText = DialogHelper.inputEdit;
				if (editText != null) {
					editText.setText(scanResult.getContents());
				}
			}
		} else if (requestCode == 291 || requestCode == 294) {
			// Cancelled picks are not submitted, so ImageCallback is not called for them.
			if (resultCode == RESULT_OK) {
				imagePicker.submit(requestCode, data);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyLocale();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Global_Value.landScapeMode = true;
			sendOrientationUpdate();
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Global_Value.landScapeMode = false;
			sendOrientationUpdate();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendRegistrationIdToBackend();
		registerReceivers();
		if (gatewayInfo == null) {
			return;
		}
		initIotc();
		registerCommandReceiver();
		registerInBackground();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(closeDialogsReceiver);
		unregisterReceiver(screenOffReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("debug", "onKeyDown keyCode: " + String.valueOf(keyCode));
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (Global_Value.backFromWeb) {
					if (Global_Value.backFromFullScreenFragment) {
						DialogHelper.showDialog(MainActivity.this, R.string.string_message_exit,
								"login-back", R.string.string_builder_information, R.string.string_button_ok, R.string.string_button_cancel);
					} else {
						onBackPressed();
					}
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				CameraFragment cameraFragment = DeviceFragment.pendingDetailFragment;
				if (cameraFragment != null) {
					cameraFragment.controlPtz(keyCode);
					return true;
				}
				return false;
		}
		return false;
	}

	/**
	 * Back from a screen on the back stack (a camera view, which onKeyDown hands here) shows the
	 * pages again, as Activity.onBackPressed does on a phone; the host's Activity would finish.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fragments = getFragmentManager();
		if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	@Override
	@SuppressLint("WrongConstant")
	public void onPause() {
		Log.e("debug", "onPause");
		Global_Value.rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		unregisterCommandReceiver();
		stopEventPolling();
		gatewayMonitor.unregisterReceiver(MainActivity.this);
		dismissProgressDialog();
		stopCameras();
		if (Global_Value.shouldFinish) {
			releaseResources();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 300) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];
				if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED) {
					startService(new Intent(this, GPSService.class));
				}
			}
		} else if (requestCode == 400) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];
				if (permission.equals(Manifest.permission.RECORD_AUDIO) && grantResult == PackageManager.PERMISSION_GRANTED) {
					if (voiceController != null) {
						voiceController.startListening();
					}
				}
			}
		} else if (requestCode == 500) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];
				if (permission.equals(Manifest.permission.CAMERA) && grantResult == PackageManager.PERMISSION_GRANTED) {
					showImageSourceDialog();
				}
			}
		}
	}

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onResume() {
		super.onResume();
		Global_Value.shouldExit = true;
		applyLocale();
		dismissProgressDialog();
		if (Global_Value.forUrmet) {
			// this build stays in landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			Global_Value.landScapeMode = true;
			// This local handler hides the field. stopEventPolling does not cancel what is posted
			// to it. The ones below use the field instead.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					sendOrientationUpdate();
				}
			}, 1000);
		}
		if (Global_Value.IsInitialized) {
			registerCommandReceiver();
			gatewayMonitor.registerReceiver(this);
			Global_Value.landScapeMode = (getOrientation() == Configuration.ORIENTATION_LANDSCAPE);
			handler.postDelayed(new Runnable() {
				public void run() {
					sendOrientationUpdate();
				}
			}, 1000);
			progressDialog = ProgressDialog.show(MainActivity.this, "",
					getString(R.string.string_UI_updating));
			// The dialog is dismissed after 10 s if nothing closed it earlier; ticks are ignored.
			CountDownTimer progressTimer = new CountDownTimer(10000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					dismissProgressDialog();
				}
			};
			progressTimer.start();
			DeviceCommands.requestStatusAll(MainActivity.this);
			// Posted to the field handler, so an onPause within 2 s cancels it through
			// stopEventPolling and polling does not start.
			handler.postDelayed(new Runnable() {
				public void run() {
					Global_Value.getWeathercount = 0;
					if (Global_Value.GatewayVersionInt < 2) {
						DeviceCommands.requestFirmwareStatus(MainActivity.this, 0);
					} else {
						DeviceCommands.requestGatewayInfo(MainActivity.this);
					}
					startEventPolling();
					// Weather is requested only with both coordinates non-empty and UseWeather
					// set.
					if (!Global_Value.longitude.isEmpty() && !Global_Value.latitude.isEmpty() && Global_Value.UseWeather) {
						DeviceCommands.requestWeather(MainActivity.this);
					}
				}
			}, 2000);
			ViewUtil.refreshAll(MainActivity.this);
			if (Global_Value.sCameraDevices != null) {
				int size = Global_Value.sCameraDevices.size();
				for (int i = 0; i < size; i++) {
					CameraDevice cameraDevice = Global_Value.sCameraDevices
							.get(i);
					cameraDevice.startP2PCameraInThread();
				}
			}
		}
		if (!AppPreferences.getScrollingImageView(this).isEmpty()) {
			Global_Value.weatherThemeMode = true;
		}
	}

	/**
	 * Sends orientation command 78 to every screen's own action, each in the extra layout its
	 * listener expects. Main, scene list, macro and device go through ViewUtil. Scene detail,
	 * macro broadcast and macro detail get an int "update". Sensor, camera, misc and ONVIF get an
	 * int "cmd", while the setting screen gets "cmd" as a string.
	 */
	public void sendOrientationUpdate() {
		ViewUtil.sendBroadcastCommand(MainActivity.this, 78, MainFragment.actionName);
		ViewUtil.sendTargetedCommand(MainActivity.this, 78, SceneListFragment.ACTION_RESULT);
		ViewUtil.sendTargetedCommand(MainActivity.this, 78, MacroFragment.ACTION_MACRO);
		ViewUtil.sendTargetedCommand(MainActivity.this, 78, DeviceFragment.updateAction);
		Bundle mainBundle = new Bundle();
		mainBundle.putInt("update", 78);
		Bundle settingBundle = new Bundle();
		// The setting screen receives this string under "cmd", so it must match the spelling that
		// screen compares against.
		settingBundle.putString("cmd", "ORIENTATION_UPDARTE");
		Intent settingIntent = new Intent(SettingFragment.fragmentTag);
		settingIntent.putExtras(settingBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(settingIntent);
		Intent sceneIntent = new Intent(SceneDetailFragment.TAG);
		sceneIntent.putExtras(mainBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(sceneIntent);
		Intent macroIntent = new Intent(BroadcastActions.ACTION_BROADCAST);
		macroIntent.putExtras(mainBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(macroIntent);
		Intent macroDetailIntent = new Intent(MacroDetailFragment.TAG);
		macroDetailIntent.putExtras(mainBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(macroDetailIntent);
		Bundle sensorBundle = new Bundle();
		sensorBundle.putInt("cmd", 78);
		Intent sensorIntent = new Intent(SensorDetailFragment.refreshAction);
		sensorIntent.putExtras(sensorBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(sensorIntent);
		Bundle cameraBundle = new Bundle();
		cameraBundle.putInt("cmd", 78);
		Intent cameraIntent = new Intent(CameraFragment.ACTION_CAMERA);
		cameraIntent.putExtras(cameraBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(cameraIntent);
		Bundle miscBundle = new Bundle();
		miscBundle.putInt("cmd", 78);
		Intent miscIntent = new Intent(ActionKeysMisc.ACTION_MISC);
		miscIntent.putExtras(miscBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(miscIntent);
		Bundle onvifBundle = new Bundle();
		onvifBundle.putInt("cmd", 78);
		Intent onvifIntent = new Intent(OnvifFragment.ACTION_ONVIF);
		onvifIntent.putExtras(onvifBundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(onvifIntent);
	}
}
