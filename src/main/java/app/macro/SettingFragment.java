/*
 * Shows and edits the settings of a home gateway: account, language, versions, network, time and
 * location, security locks, backup and restore, reboot, cloud link and Modbus options. Reads are
 * asynchronous: a DeviceCommands request goes out, and the answer comes back as a local broadcast
 * on the fragmentTag action, where commandReceiver dispatches on the "cmd" string and fills views
 * or fields. Much state is shared through static Global_Value fields, and a value cached there
 * (timezone, Wi-Fi mode, lock flags, sunrise flag) decides whether a request is sent at all.
 * onCreateView must bind the views before onActivityCreated runs its setup chain, and the receiver
 * listens only between onResume and onPause.
 */
package app.macro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.CheckBoxInfo;
import alnenix.com.Main.Defined.CheckBoxInfo2;
import alnenix.com.Main.Defined.Device;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.NTP;
import alnenix.com.Main.Defined.Pan27Info;
import alnenix.com.Main.Defined.RegisterDevice;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.DeviceSyncUtil;
import alnenix.com.Main.Util.GPSService;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.ScrollingImageView;

import app.gateway.DeviceCommands;
import client.app.core.effect.view.DebugHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the settings screen. The lint suppressions cover labels built by string
 * concatenation in setText and the dialog layouts that are inflated with a null parent.
 */
@SuppressLint({"SetTextI18n", "InflateParams"})
public class SettingFragment extends Fragment {
    // Action string used both to register commandReceiver in onResume and to send HIDE_KEYBOARD
    // from the expand buttons, so the fragment can message itself; any other sender has to use
    // exactly this string to reach the receiver.
    public static String fragmentTag = "SettingFragment";

    private LinearLayout pan27Panel;
    private TextView accountLabel;
    private CheckBox directLoginCheck;
    private LinearLayout userPanel;
    private TextView networkLabel;
    private CheckBox roomCheck;
    private LinearLayout pan27HeaderPanel;
    private TextView firmwareDateLabel;
    private CheckBox sceneCheck;
    private LinearLayout pan27ItemsPanel;
    private TextView securityLabel;
    private CheckBox macroCheck;
    private LinearLayout pan27ModbusRow;
    private TextView securitySubLabel;
    private CheckBox settingLockCheck;
    private LinearLayout pan27AddressRow;
    private TextView pan27TitleLabel;
    private CheckBox gatewayLockCheck;
    private LinearLayout pan27ConfigRow;
    private TextView ioticularLabel;
    private CheckBox cameraPreviewCheck;
    private LinearLayout pan27ExtraRowOne;
    private TextView backupLabel;
    private CheckBox sunCheck;
    private LinearLayout pan27ExtraRowTwo;
    private TextView restoreLabel;
    private CheckBox doSceneCheck;
    private LinearLayout pan27ExtraRowThree;
    private TextView rebootLabel;
    private CheckBox sirenCheck;
    private LinearLayout bottomPanelOne;
    private TextView webLabel;
    private CheckBox hiddenMacroCheck;
    private LinearLayout bottomPanelTwo;
    private TextView helpLabel;
    private CheckBox backgroundAnimCheck;
    private LinearLayout bottomPanelThree;
    private TextView manualLabel;
    private CheckBox lostDevicesCheck;
    private LinearLayout scrollChildLayout;
    private TextView cloudLabelOne;
    private CheckBox remoteUnlockCheck;
    private LinearLayout ioticularPanel;
    private TextView cloudLabelTwo;
    private CheckBox securityCheck;
    private LinearLayout slavePanel;
    private TextView pan27ModeLabel;
    private CheckBox cameraShortcutCheck;
    private LinearLayout masterPanel;
    private TextView modbusModeLabel;
    // NTP server name from GET_NTP_SERVER; null means not yet received, which keeps
    // showDaylightSettingsIfReady from opening the NTP dialog. The timezone button and SetNTP
    // reset it to null.
    private String ntpServerName;
    private LinearLayout cloudLayout;
    private TextView masterModeButton;
    // Cloud socket address reported by the gateway; null means not read yet, which makes the
    // security panel and requestInitialSettings ask for it on gateways of version 1.78 or newer.
    private String socketAddress;
    private LinearLayout cloudPanelTwo;
    private TextView slaveModeButton;
    // Cloud socket port, paired with socketAddress; refreshSocketStatus needs both non-empty
    // before it shows the auth-code row.
    private String socketPort;
    private ImageView expandGeneralButton;
    private TextView modbusAddressLabel;
    private ImageView expandGatewayButton;
    private TextView masterModbusAddressLabel;
    private ImageView languageButton;
    private TextView pan27CommitButton;
    // Single progress dialog shared by the firmware button, the timezone button and the Wi-Fi
    // scan; whichever reply or timeout runs next dismisses whatever dialog this field holds at
    // that moment.
    private ProgressDialog loadingDialog;
    private ImageView expandNetworkButton;
    private TextView rebootUsbButton;
    // Timeout for the timezone and Wi-Fi scan loading dialogs. showDaylightSettingsIfReady cancels
    // it and sets it to null when the NTP data arrives first, so its onFinish cannot open a second
    // NTP dialog.
    private CountDownTimer timeoutTimer;
    private ImageView rebootButton;
    private TextView logoutButton;
    private ImageView timezoneButton;
    private EditText usernameEdit;
    private ImageView wifiModeButton;
    private EditText emailEdit;
    private ImageView locationButton;
    private EditText passwordEdit;
    private FrameLayout titleBarLayout;
    private ImageView hostNameButton;
    // The tappable EditText rows declared here and below act as buttons; applyLayoutScaling makes
    // them non-focusable so that a tap reaches the click listener instead of opening the keyboard.
    private EditText saveAccountButton;
    private TextView titleView;
    private ImageView expandSecurityButton;
    private EditText languageEdit;
    private TextView subtitleView;
    private ImageView expandBackupButton;
    private EditText appVersionEdit;
    private LinearLayout generalPanel;
    private ImageView expandRebootButton;
    private EditText gatewayVersionEdit;
    private LinearLayout generalPanelOne;
    private ImageView expandCloudButton;
    private EditText timezoneEdit;
    private LinearLayout generalPanelTwo;
    private ImageView expandUserButton;
    private EditText wifiModeEdit;
    // Progress dialog shown while a location fix is pending; dismissLocationDialog closes it on
    // GET_LOCATION or after the 10 s timer, whichever comes first.
    private ProgressDialog locationDialog;
    private LinearLayout generalPanelThree;
    private EditText rebootRow;
    private EditText locationEdit;
    private LinearLayout gatewayPanel;
    private EditText backupRow;
    private EditText uidEdit;
    // Modbus mode of the PAN27 controls: 0 is master, any other value is treated as slave. It
    // decides how the address watcher treats typed text and whether the commit button also sends a
    // slave range.
    private int modbusIsSlave;
    private LinearLayout gatewayPanelOne;
    private EditText restoreRow;
    private EditText hostNameEdit;
    // Modbus address sent on commit; kept at 0 in master mode and clamped to 1..60 in slave mode
    // by the address watcher.
    private int modbusAddress;
    private LinearLayout gatewayPanelTwo;
    private EditText webLoginRow;
    private EditText oldPasswordEdit;
    // Obtained lazily by registerShakeSensor; null until debug mode first registers the shake
    // listener, so the unregister calls elsewhere check it first.
    private SensorManager sensorManager;
    private LinearLayout gatewayLockPanel;
    private EditText helpRow;
    private EditText newPasswordEdit;
    // Accelerometer listener built once by createShakeListener in onActivityCreated; it must exist
    // before registerShakeSensor runs.
    private SensorEventListener shakeListener;
    private LinearLayout gatewayPanelThree;
    private EditText manualRow;
    private EditText confirmPasswordEdit;
    // Plays the visual effect on the title when debug mode is switched on by the long press.
    private DebugHelper debugHelper;
    private LinearLayout networkPanel;
    private EditText syncRow;
    private EditText changePasswordButton;
    private LinearLayout networkPanelOne;
    private EditText cloudConnectRow;
    private EditText guideEdit;
    private LinearLayout networkPanelTwo;
    private EditText authCodeRow;
    // Latitude field of the location dialog currently open; set each time locationButton builds
    // the dialog so that GET_LOCATION can fill it. It stays null until that dialog has been opened
    // once.
    private EditText dialogLatitudeEdit;
    private LinearLayout networkPanelThree;
    private EditText cloudDisconnectRow;
    // Longitude counterpart of dialogLatitudeEdit, filled by GET_LOCATION with the GPS result
    // rounded to four decimals.
    private EditText dialogLongitudeEdit;
    private LinearLayout securityPanel;
    private EditText clearRow;
    private Button debugModeButton;
    private LinearLayout securityPanelOne;
    private EditText modbusAddressEdit;
    private Button debugSyncButton;
    private LinearLayout securityPanelTwo;
    private EditText slaveAddressEdit;
    private Button debugAddressButton;
    private LinearLayout backupPanel;
    private TextView generalLabel;
    private Button debugRebootButton;
    private LinearLayout backupPanelOne;
    private TextView generalSubLabel;
    private Button debugLogoutButton;
    private LinearLayout backupPanelTwo;
    private TextView generalHintLabel;
    private Button debugVoiceButton;
    private LinearLayout rebootPanel;
    private TextView generalValueLabel;
    private Button debugRemoveButton;
    private LinearLayout rebootPanelOne;
    private TextView gatewayLabel;
    private Button debugClearAllButton;
    private LinearLayout rebootPanelTwo;
    private TextView gatewaySubLabel;
    private Button debugEmptyButton;

    // NTP sync interval; -1 means not received. showDaylightSettingsIfReady needs a value above 0,
    // and both the timezone button and SetNTP reset it to -1 before a new read.
    private int syncTime = -1;
    // Daylight-saving flag; -1 until GET_DAY_LIGHT_SAVING or SetNTP supplies it. Gateways with
    // GatewayVersionInt below 2 need it at 0 or more before the NTP dialog can open.
    private int daylightSavingEnable = -1;
    // Raised only by the GET_ENABLE_LOCK branch around its setChecked call, so gatewayLockCheck's
    // listener does not send the value it just received back to the gateway.
    private Boolean suppressCheckListener = false;
    // Daylight-saving period as six ints: start month, start day, start hour, end month, end day,
    // end hour. An empty array means not received, which blocks the NTP dialog on gateways below
    // version 2.
    private int[] daylightRange = new int[0];
    // Taps on the title, capped at 10; a long press once 10 is reached toggles debug mode, and
    // switching debug off sets it back to 0.
    private int debugTapCount = 0;
    // Working copy of Global_Value.checkBoxInfo. The check listeners edit single fields of it, and
    // pushCheckBoxState packs all eight flags into one bit mask for the gateway; refreshCheckBoxes
    // replaces it with a fresh clone.
    private CheckBoxInfo checkBoxState = new CheckBoxInfo();
    // Working copy of Global_Value.checkBoxInfo2, of which only sisolar_remote_unlock is read or
    // written here.
    private CheckBoxInfo2 checkBoxState2 = new CheckBoxInfo2();
    // -1000 lies outside every valid longitude and latitude and marks a coordinate as unknown;
    // while either stays -1000 the network panel and requestInitialSettings request the location
    // from the gateway.
    private float longitude = -1000.0F;
    private float latitude = -1000.0F;
    // Text for the location row. Replies outside the valid range empty it, and updateLocationText
    // shows nothing unless both this and latitudeText are non-empty.
    private String longitudeText = "";
    private String latitudeText = "";
    // Modbus settings of the PAN27 interface device, replaced by refreshPan27Panel. The address
    // watcher falls back to its modbus_addr when a typed slave address is below 1.
    private Pan27Info pan27Info = new Pan27Info();
    // Handles every broadcast on the fragmentTag action by the "cmd" string extra; commands it
    // does not know are ignored. Senders must attach extras, since getExtras is used without a
    // null check. It is registered in onResume and removed in onPause, so replies that arrive
    // while the fragment is paused are lost.
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle intentExtras = intent.getExtras();
            String command = intentExtras.getString("cmd", "");
            switch (command) {
                    case "HIDE_KEYBOARD":
                        // getView returns null once the view has been destroyed, so the check
                        // guards a late broadcast.
                        if (getView() != null) {
                            ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                        }
                        break;

                    // Re-runs applyLayoutScaling so that panel heights and text sizes follow the
                    // current ViewUtil scale values.
                    case "UpdateHight":
                        applyLayoutScaling();
                        break;

                    // The null checks allow this command to arrive before onCreateView has bound
                    // the fields; Global_Value.mRegisteredDevice itself has to be non-null when it
                    // is sent.
                    case "UpdateUserInfo":
                        if (usernameEdit != null) {
                            usernameEdit.setText(Global_Value.mRegisteredDevice.username);
                        }
                        if (emailEdit != null) {
                            emailEdit.setText(Global_Value.mRegisteredDevice.email);
                        }
                        if (passwordEdit != null) {
                            passwordEdit.setText(Global_Value.mRegisteredDevice.password);
                        }
                        break;

                    // The gateway's timezone code is 1-based into the key order of
                    // NTP.getTimezones(): code 1 gives the first key, code 5 the fifth. The keys
                    // are copied into a LinkedList only to index them; a code of 0 or above the
                    // key count throws here. The code is then cached in Global_Value so later
                    // openings of the network panel can skip the request.
                    case "GET_TIME_ZONE": {
                        int timezoneIndex = intentExtras.getInt("timezoneCode");
                        LinkedList timezoneKeys = new LinkedList();
                        timezoneKeys.addAll(NTP.getTimezones().keySet());
                        String timezoneName = (String) timezoneKeys.get(timezoneIndex - 1);
                        timezoneEdit.setText(timezoneName);
                        Global_Value.timezoneCode = timezoneIndex;
                        // Each NTP-related reply ends with this call; the dialog opens only after
                        // all required parts have arrived, in whatever order they come.
                        showDaylightSettingsIfReady();
                        break;
                    }

                    case "GET_DAY_LIGHT_SAVING":
                        daylightSavingEnable = intentExtras.getInt("daylightsaving_enable");
                        showDaylightSettingsIfReady();
                        break;

                    // Builds the six-value period in the same order that SetNTP uses, start
                    // month/day/hour then end month/day/hour, so both paths hand showNtpSettings
                    // the same layout.
                    case "GET_SAVING_TIME": {
                        int startMonth = intentExtras.getInt("startmonth");
                        int startDay = intentExtras.getInt("startday");
                        int startHour = intentExtras.getInt("starthour");
                        int endMonth = intentExtras.getInt("endmonth");
                        int endDay = intentExtras.getInt("endday");
                        int endHour = intentExtras.getInt("endhour");
                        daylightRange = new int[]{startMonth, startDay, startHour, endMonth, endDay, endHour};
                        showDaylightSettingsIfReady();
                        break;
                    }

                    // The sunrise/sunset flag lives in Global_Value; refreshCheckBoxes then
                    // re-syncs the checkboxes from it, sunCheck included. A missing extra makes
                    // getInt return 0, which unchecks the box.
                    case "GET_SUNRISE_SUNSET_ENABLE":
                        try {
                            Global_Value.sunrisesunsetEnable = intentExtras.getInt("enable");
                            refreshCheckBoxes();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case "GET_NTP_SERVER":
                        ntpServerName = intentExtras.getString("serverName");
                        showDaylightSettingsIfReady();
                        break;

                    case "GET_NTP_SYNCTIME":
                        syncTime = intentExtras.getInt("syncTime");
                        showDaylightSettingsIfReady();
                        break;

                    // Closes the loading dialog that the firmware button opened; the field itself
                    // is not cleared here, so later isShowing checks on it return false.
                    case "UPDATE_FIRMWARE":
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        break;

                    // The subtitle shows the gateway time exactly as the sender formatted it.
                    case "UPDATE_NOWTIME":
                        String nowTime = intentExtras.getString("TimeString");
                        subtitleView.setText(nowTime);
                        break;

                    // Arrives from the NTP settings dialog with the chosen values and forwards
                    // them to the gateway. Server, interval and timezone code arrive as strings
                    // here, while the GET_ replies deliver interval and code as ints.
                    case "SetNTP": {
                        String ntpServer = intentExtras.getString("ntpServerName");
                        String syncIntervalText = intentExtras.getString("syncTime");
                        String timezoneCodeText = intentExtras.getString("timezoneCode");
                        daylightSavingEnable = intentExtras.getInt("daylightsaving_enable");

                        int startMonth = intentExtras.getInt("startmonth");
                        int startDay = intentExtras.getInt("startday");
                        int startHour = intentExtras.getInt("starthour");
                        int endMonth = intentExtras.getInt("endmonth");
                        int endDay = intentExtras.getInt("endday");
                        int endHour = intentExtras.getInt("endhour");
                        daylightRange = new int[]{startMonth, startDay, startHour, endMonth, endDay, endHour};

                        DeviceCommands.setNtp(getActivity(), ntpServer, syncIntervalText, timezoneCodeText, daylightSavingEnable, daylightRange);
                        // Every cached NTP part is reset after sending, so the next opening of the
                        // NTP dialog waits for fresh replies; a timezoneCode of -1 also makes the
                        // network panel request the timezone again.
                        Global_Value.timezoneCode = -1;
                        ntpServerName = null;
                        syncTime = -1;
                        daylightSavingEnable = -1;
                        daylightRange = new int[0];

                        // re-read the timezone once the gateway has applied the settings
                        new CountDownTimer(2000L, 500L) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // The re-read answer arrives as GET_TIME_ZONE, which refills
                                // timezoneEdit and Global_Value.timezoneCode.
                                DeviceCommands.requestTimezone(getActivity());
                            }
                        }.start();
                        break;
                    }

                    // For AP or STA the SSID is requested next and GET_WIFI_SSID writes the row;
                    // for OFF there is no SSID, so the row text is written here as the mode plus
                    // the mode label.
                    case "GET_WIFI_MODE":
                        Global_Value.WifiMode = intentExtras.getString("mode");
                        if (!Global_Value.WifiMode.equals("OFF")) {
                            DeviceCommands.requestWifiSsid(getActivity(), Global_Value.WifiMode);
                        } else {
                            wifiModeEdit.setText(Global_Value.WifiMode + " " + getString(R.string.string_UI_mode) + " ");
                        }
                        break;

                    case "GET_WIFI_SSID":
                        // Appends the SSID to the cached mode, so WifiMode becomes the full row
                        // text: mode "AP" with SSID "Lab" gives "AP " + mode label + " Lab".
                        Global_Value.WifiMode = Global_Value.WifiMode + " " + getString(R.string.string_UI_mode) + " " + intentExtras.getString("SSID");
                        wifiModeEdit.setText(Global_Value.WifiMode);
                        break;

                    // The reply is one string of SSIDs separated by <br>; empty pieces and the
                    // "getssidlist done" marker are dropped, and the manual-entry label is
                    // appended last. For "A<br>B<br>getssidlist done" the chooser receives [A, B,
                    // manual], so the list from this path is never empty.
                    case "GET_SSID_LIST":
                        String response = intentExtras.getString("response");
                        String[] parts = response.split("<br>");
                        ArrayList<String> ssidList = new ArrayList<>();
                        for (String part : parts) {
                            if (!part.equals("") && !part.equals("getssidlist done")) {
                                ssidList.add(part);
                            }
                        }
                        ssidList.add(getActivity().getString(R.string.string_message_sta_manual));
                        String[] toArrayList = ssidList.toArray(new String[ssidList.size()]);
                        showSsidChooser(toArrayList);
                        // Closes the dialog requestWifiScan opened; its timeout timer keeps
                        // running but then finds the field null and does nothing.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        break;

                    case "updateCheckBox":
                        refreshCheckBoxes();
                        break;

                    case "updateCheckBox2":
                        refreshCheckBoxState2();
                        break;
                    // The command string must match the sender's spelling exactly for the title
                    // size to update on rotation.
                    case "ORIENTATION_UPDARTE":
                        updateTitleSize();
                        break;

                    // Values outside -180..180 empty the text but leave the longitude field
                    // unchanged, so a stored -1000 keeps marking the coordinate as unknown.
                    // Bundle.getFloat returns 0 for a missing key, which passes the range check.
                    case "GET_LONGITUDE":
                        try {
                            Float longitudeFloat = intentExtras.getFloat("longitude");
                            if (longitudeFloat > 180 || longitudeFloat < -180) {
                                longitudeText = "";
                            } else {
                                longitude = longitudeFloat;
                                longitudeText = String.valueOf(longitude);
                            }
                            updateLocationText();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Same handling with the latitude range -90..90; an out-of-range reply blanks
                    // the location row, because updateLocationText needs both texts.
                    case "GET_LATITUDE":
                        try {
                            Float latitudeFloat = intentExtras.getFloat("latitude");
                            if (latitudeFloat > 90 || latitudeFloat < -90) {
                                latitudeText = "";
                            } else {
                                latitude = latitudeFloat;
                                latitudeText = String.valueOf(latitude);
                            }
                            updateLocationText();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Either socket reply re-runs refreshSocketStatus, which shows the auth-code
                    // row only after both address and port have arrived non-empty.
                    case "GET_SOCKET_ADDRESS":
                        try {
                            socketAddress = intentExtras.getString("msg");
                            refreshSocketStatus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "GET_SOCKET_PORT":
                        try {
                            socketPort = intentExtras.getString("msg");
                            refreshSocketStatus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // time is the code's lifetime in seconds; showAuthCodeDialog counts it down
                    // and closes the dialog at zero.
                    case "GET_AUTH_CODE":
                        try {
                            String authCode = intentExtras.getString("code");
                            int authTime = intentExtras.getInt("time");
                            showAuthCodeDialog(authCode, authTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Fills the fields of the location dialog that locationButton opened; if no
                    // such dialog was ever opened those fields are null and the exception is
                    // caught. Values are rounded to four decimals with US symbols, so the
                    // separator is always a dot, then parsed back to drop trailing zeros:
                    // 121.56789 becomes "121.5679", and 25.5 formats as "25.5000" and shows as
                    // "25.5".
                    case "GET_LOCATION":
                        try {
                            dismissLocationDialog();
                            Double longitudeValue = intentExtras.getDouble("longitude");
                            Double latitudeValue = intentExtras.getDouble("latitude");
                            DecimalFormat dec = new DecimalFormat("##.0000", DecimalFormatSymbols.getInstance(Locale.US));

                            dialogLongitudeEdit.setText(String.valueOf(Double.parseDouble(dec.format(longitudeValue))));
                            dialogLatitudeEdit.setText(String.valueOf(Double.parseDouble(dec.format(latitudeValue))));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // The progress dialog closes on GET_LOCATION or after 10 s; onTick is empty,
                    // only the finish matters.
                    case "SHOW_PROGRESS":
                        locationDialog = ProgressDialog.show(getActivity(), "", "Getting location...");
                        new CountDownTimer(10000L, 1000L) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                dismissLocationDialog();
                            }
                        }.start();
                        break;
                    // Re-reads the PAN27 interface and its Modbus settings after a device update.
                    case "GET_ONE_DEVICE":
                        refreshPan27Panel();
                        break;
                    case "GET_ENABLE_LOCK":
                        // The flag brackets setChecked so gatewayLockCheck's listener skips
                        // sending the received state back to the gateway.
                        suppressCheckListener = true;
                        gatewayLockCheck.setChecked(Global_Value.gEnableLock == 1);
                        suppressCheckListener = false;
                        break;
                    case "GET_HOST_NAME":
                        hostNameEdit.setText(Global_Value.currentHostName);
                        break;
                    // Reply to requestStaPassword from requestWifiScan: the loading dialog closes
                    // and the STA dialog opens prefilled with the stored SSID and password.
                    case "GET_STA_PWD":
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        showStaModeDialog(Global_Value.STAssid, Global_Value.STApwd);
                        break;
                    // Completes the lock that settingLockCheck started when no super password
                    // existed: the box is checked and user_lock is sent to the gateway in the
                    // packed flags.
                    case "SetSUPwd_setting":
                        settingLockCheck.setChecked(true);
                        checkBoxState.user_lock = 1;
                        pushCheckBoxState();
                        break;
                    // Starts the STA flow, which either scans for networks or fetches the stored
                    // STA password.
                    case "SHOW_STA_MODE_DIALOG":
                        requestWifiScan();
                        break;
                }


        }
    };

    // Sends cmd 61 to the "MainActivity" action; language change, background switch, the logout
    // button and its confirmation, the reboot confirmation and the background-animation box all
    // end with this same broadcast.
    private void notifyMainActivity() {
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", 61);
        Intent intent = new Intent("MainActivity");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // Unregisters first so that repeated calls, from debug mode being switched on and from
    // onResume, do not stack registrations. shakeListener must already exist, which
    // createShakeListener guarantees in onActivityCreated. Without an accelerometer nothing is
    // registered and no error is raised.
    private void registerShakeSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // if accelerometer is not null, then able to use sensor manager
            if (sensor != null) {
                sensorManager.registerListener(shakeListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    // Edits the AP network. On OK the SSID must be 1 to 32 characters and the password at least 8,
    // matching the usual Wi-Fi limits though the checks count characters, not bytes. A failed
    // check only shows a toast and the dialog closes, so the user has to reopen it; valid input
    // starts SetApWifiTask. The soft keyboard is toggled closed on every OK.
    private void showApModeDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_apmode, null);
        final EditText ssidEdit = (EditText) view.findViewById(R.id.ssid);
        final EditText passwordField = (EditText) view.findViewById(R.id.password);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String ssidText = ssidEdit.getText().toString();
                String passwordText = passwordField.getText().toString();
                if (ssidText.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.string_message_please_input_ssid, Toast.LENGTH_SHORT).show();
                } else if (ssidText.length() > 32) {
                    Toast.makeText(getActivity(), R.string.string_message_device_lenth, Toast.LENGTH_SHORT).show();
                } else if (passwordText.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.string_message_please_input_password, Toast.LENGTH_SHORT).show();
                } else if (passwordText.length() < 8) {
                    Toast.makeText(getActivity(), R.string.string_message_error_digit_password, Toast.LENGTH_SHORT).show();
                } else {
                    new SetApWifiTask().execute(ssidText, passwordText);
                }
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        builder.setNegativeButton(R.string.string_button_cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    // Shows the cloud consent dialog, whose label links to the privacy page opened in the in-app
    // web dialog with the gateway login attached. OK does nothing unless the consent box is
    // ticked.
    private void showCloudDialog() {
        View dialogView2 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_connect_cloud, null);
        final TextView checkboxLabel = (TextView) dialogView2.findViewById(com.zenvivio.libm2m.R.id.text);
        final CheckBox agreeCheckBox = (CheckBox) dialogView2.findViewById(com.zenvivio.libm2m.R.id.checkbox);
        ViewUtil.applyTextScale(getActivity(), checkboxLabel);
        ViewUtil.applyTextScale(getActivity(), agreeCheckBox);
        SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append("Read Privacy Policy");
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://www.vendor.example/cloudPrivacyPolicy.html");
                bundle.putString("account", DeviceCommands.userName);
                bundle.putString("password", DeviceCommands.password);

                IconAdapter dialogFragment = new IconAdapter();
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getFragmentManager(), "web");
            }
        }, 0, checkboxLabel.getText().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        checkboxLabel.setText(ss);
        checkboxLabel.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Cloud");
        builder.setView(dialogView2);

        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String updateSocketAddress = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setsocketaddr=shed.vendor.example";
                final String updateSocketPort = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setsocketport=9088";
                final String updateSocketSec = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setsocketsec=1";

                // Without consent the dialog just closes and no command is sent to the gateway.
                if (!agreeCheckBox.isChecked()) {
                    return;
                }
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The three setters run on a worker thread in this order: socket security,
                        // then address, then port.
                        DeviceCommands.sendCommand(getActivity(), updateSocketSec, 100, -1);
                        DeviceCommands.sendCommand(getActivity(), updateSocketAddress, 100, -1);
                        DeviceCommands.sendCommand(getActivity(), updateSocketPort, 100, -1);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // The commit is sent from onPostExecute, so it goes out only after all
                        // three setters have returned.
                        String url = "http://" + DeviceCommands.gatewayHost + "/network.cgi?socketcommit";
                        DeviceCommands.sendCommand(getActivity(), url, 99, -1);
                    }
                };
                task.execute();
            }
        });
        builder.setNegativeButton(R.string.string_button_cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Unlinks the gateway from the cloud after confirmation: MainActivity gets cmd 260, the
    // auth-code row is hidden, the saved cloud account is emptied and the disconnect command sent.
    // Socket address and port are then cleared, and the final step sends cmd 207 and a "done"
    // message with cmd 27 to MainActivity.
    private void showDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Disconnect To Cloud?");
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Bundle bundle = new Bundle();
                bundle.putInt("cmd", 260);
                Intent intent = new Intent("MainActivity");
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                // INVISIBLE rather than GONE keeps the row's space, as refreshSocketStatus does.
                authCodeRow.setVisibility(View.INVISIBLE);
                ViewUtil.saveCloudAccount(getActivity(), "");
                String iCloudUrl = "http://" + DeviceCommands.gatewayHost + "/network.cgi?disconnect_icloud";
                // Both URLs end at "=" with no value, so the gateway receives an empty address and
                // an empty port.
                final String updateSocketAddress = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setsocketaddr=";
                final String updateSocketPort = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setsocketport=";

                DeviceCommands.sendCommand(getActivity(), iCloudUrl, 100, -1);
                // clear the socket address and port one after another, two seconds apart
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceCommands.sendCommand(getActivity(), updateSocketAddress, 100, -1);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DeviceCommands.sendCommand(getActivity(), updateSocketPort, 100, -1);
                                // The broadcasts follow the port reset, about 4 s after OK was
                                // pressed.
                                Bundle bundle = new Bundle();
                                bundle.putInt("cmd", 207);
                                Intent intent = new Intent("MainActivity");
                                intent.putExtras(bundle);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                Bundle bundle2 = new Bundle();
                                bundle2.putInt("cmd", 27);
                                bundle2.putString("msg", getResources().getString(R.string.string_message_done));
                                bundle2.putInt("length", 0);
                                Intent intent2 = new Intent("MainActivity");
                                intent2.putExtras(bundle2);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent2);

                            }
                        }, 2000L);
                    }
                }, 2000L);
            }
        });
        builder.setNegativeButton(R.string.string_button_cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Chooses the STA path: with the forAirLive flag set or no stored STA SSID it asks for a scan
    // list, answered by GET_SSID_LIST; otherwise it asks for the stored STA password, answered by
    // GET_STA_PWD. Either way a loading dialog shows until the reply or the 10 s timeout.
    private void requestWifiScan() {
        if (Global_Value.forAirLive || Global_Value.STAssid.isEmpty()) {
            DeviceCommands.requestSsidList(getActivity());
        } else {
            DeviceCommands.requestStaPassword(getActivity());
        }
        // The dialog goes into the shared loadingDialog field, and the timer goes into
        // timeoutTimer, which the timezone button also uses.
        loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_builder_loading));
        timeoutTimer = new CountDownTimer(10000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

            }
        }.start();
    }

    // Switches the gateway Wi-Fi off on a worker thread; SetWifiOffTask shows its own progress
    // dialog and updates the Wi-Fi row.
    private void disableWifi() {
        new SetWifiOffTask().execute();
    }

    // Makes button open or close panel inside the section row. widthData[0] holds the open state,
    // 0 closed and 1 open, in a one-element array so that the anonymous listeners can change it.
    // Before toggling, some buttons fetch data: the network button fills timezone, Wi-Fi and
    // location, while the security and reboot buttons demand the super password when user_lock is
    // set and the panel is closed, handing control to showSecurityLogin, which opens the panel
    // itself.
    private void setupExpandToggle(ImageView button, LinearLayout panel, LinearLayout row) {
        final int[] widthData = {0};
        final ImageView finalButton = button;
        final LinearLayout finalPanel = panel;
        final LinearLayout finalRow = row;
        final Animation expandAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
        final Animation collapseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

        finalButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Broadcast to this fragment's own receiver, which hides the soft keyboard before
                // the panel moves.
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "HIDE_KEYBOARD");
                Intent intent = new Intent(fragmentTag);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                // Network panel: the timezone and Wi-Fi rows are filled from the Global_Value
                // cache or requested from the gateway.
                if (finalButton == expandNetworkButton) {
                    // A negative code means not cached; otherwise the 1-based code maps to a key
                    // as in GET_TIME_ZONE.
                    if (Global_Value.timezoneCode < 0) {
                        DeviceCommands.requestTimezone(getActivity());
                    } else {
                        LinkedList timezoneKeys = new LinkedList();
                        timezoneKeys.addAll(NTP.getTimezones().keySet());
                        String timezoneName = (String) timezoneKeys.get(Global_Value.timezoneCode - 1);
                        timezoneEdit.setText(timezoneName);
                    }
                    // An empty WifiMode means it was never read. For AP or STA without a cached
                    // SSID the SSID is requested, and the row is written now from the cache, to be
                    // overwritten when the SSID reply arrives.
                    if (Global_Value.WifiMode.isEmpty()) {
                        DeviceCommands.requestWifiMode(getActivity());
                    } else {
                        if (Global_Value.WifiMode.equals("AP") && Global_Value.APssid.isEmpty()) {
                            DeviceCommands.requestWifiSsid(getActivity(), Global_Value.WifiMode);
                        } else if (Global_Value.WifiMode.equals("STA") && Global_Value.STAssid.isEmpty()) {
                            DeviceCommands.requestWifiSsid(getActivity(), Global_Value.WifiMode);
                        }
                        switch (Global_Value.WifiMode) {
                            case "AP":
                                wifiModeEdit.setText(String.format("%s %s %s", Global_Value.WifiMode, getString(R.string.string_UI_mode), Global_Value.APssid));
                                break;
                            case "STA":
                                wifiModeEdit.setText(String.format("%s %s %s", Global_Value.WifiMode, getString(R.string.string_UI_mode), Global_Value.STAssid));
                                break;
                            case "OFF":
                                wifiModeEdit.setText(String.format("%s %s", Global_Value.WifiMode, getString(R.string.string_UI_mode)));
                                break;
                        }
                    }


                    // Location is skipped for the forIOTicular build, whose location row
                    // setupListeners hides; a coordinate still at -1000 triggers a request instead
                    // of showing the text.
                    if (!Global_Value.forIOTicular) {
                        if (longitude != -1000 && latitude != -1000) {
                            updateLocationText();
                        } else {
                            DeviceCommands.requestLocation(getActivity());
                        }
                    }

                }


                // Security panel: the password is asked only when opening, since widthData[0] is 0
                // then, so closing never prompts. Socket values are requested on gateways of
                // version 1.78 or newer while either is still missing.
                if (finalButton == expandSecurityButton) {
                    if (Global_Value.checkBoxInfo.user_lock == 1) {
                        if (widthData[0] == 0) {
                            showSecurityLogin(expandSecurityButton, finalPanel, finalRow, widthData);
                            return;
                        }
                    }
                    if ((Global_Value.gGatewayVersion >= 1.78) && (socketAddress == null || socketPort == null)) {
                        DeviceCommands.requestSocketAddress(getActivity());
                        DeviceCommands.requestSocketPort(getActivity());
                    }
                }
                // Reboot panel: the same password gate; on gateways with GatewayVersionInt below 2
                // the sunrise/sunset flag is read while it is still -1.
                if (finalButton == expandRebootButton) {
                    if (Global_Value.checkBoxInfo.user_lock == 1) {
                        if (widthData[0] == 0) {
                            showSecurityLogin(expandRebootButton, finalPanel, finalRow, widthData);
                            return;
                        }
                    }
                    if (Global_Value.GatewayVersionInt < 2) {
                        if (Global_Value.sunrisesunsetEnable == -1) {
                            DeviceCommands.requestSunriseSunsetEnable(getActivity());
                        }
                    }
                }

                // Closing: the row loses its highlight at once, and the panel becomes GONE only
                // when the collapse animation ends, so it stops taking space afterwards.
                if (widthData[0] == 1) {
                    widthData[0] = 0;
                    finalPanel.startAnimation(collapseAnimation);
                    finalRow.setBackgroundResource(R.drawable.bg_none);
                    collapseAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            finalPanel.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Opening: the panel stays INVISIBLE while the animation plays and becomes
                    // VISIBLE, with the row highlighted, when it ends.
                    widthData[0] = 1;
                    finalPanel.setVisibility(View.INVISIBLE);
                    finalPanel.startAnimation(expandAnimation);
                    expandAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            finalPanel.setVisibility(View.VISIBLE);
                            finalRow.setBackgroundResource(R.drawable.bg_item_w);
                        }
                    });
                }


                // The icon follows the new state: g_listr when closed, g_listd when open.
                finalButton.setImageResource((widthData[0] == 0) ? R.drawable.g_listr : R.drawable.g_listd);
            }

        });

    }

    // Password gate for the security and reboot panels. OK compares the input with
    // Global_Value.SUpwd; an empty SUpwd always fails, so with no super password set these panels
    // cannot be opened while user_lock is 1. On success it sends the same data requests as
    // setupExpandToggle, sets the shared type[0] to open and plays the open animation, so the next
    // tap on the button closes the panel. Both buttons hide the keyboard.
    private void showSecurityLogin(final ImageView button, final LinearLayout panel, final LinearLayout row, final int[] type) {
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_security_login, null);
        builder.setTitle(R.string.string_message_security_login);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText passwordInput = (EditText) dialogView.findViewById(R.id.password);
                String passwordText = passwordInput.getText().toString();
                if (Global_Value.SUpwd.isEmpty() || !passwordText.equals(Global_Value.SUpwd)) {
                    Toast.makeText(getActivity(), getString(R.string.string_message_wrong_password), Toast.LENGTH_SHORT).show();
                } else {
                    // Any button other than expandSecurityButton is handled as the reboot panel.
                    if (button == expandSecurityButton) {
                        if ((Global_Value.gGatewayVersion >= 1.78) && (socketAddress == null || socketPort == null)) {
                            DeviceCommands.requestSocketAddress(getActivity());
                            DeviceCommands.requestSocketPort(getActivity());
                        }
                    } else {
                        if (Global_Value.GatewayVersionInt < 2) {
                            if (Global_Value.sunrisesunsetEnable == -1) {
                                DeviceCommands.requestSunriseSunsetEnable(getActivity());
                            }
                        }
                    }
                    type[0] = 1;
                    panel.setVisibility(View.INVISIBLE);
                    panel.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            panel.setVisibility(View.VISIBLE);
                            row.setBackgroundResource(R.drawable.bg_item_w);
                        }
                    });
                    button.setImageResource(R.drawable.g_listd);

                }
                ViewUtil.hideKeyboard(getActivity(), dialogView.findViewById(R.id.password).getWindowToken());
            }
        });
        builder.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ViewUtil.hideKeyboard(getActivity(), dialogView.findViewById(R.id.password).getWindowToken());
            }
        });
        builder.show();
    }

    // Reopens the STA dialog with the given SSID and empty password fields; used after a
    // validation error and after a pick from the SSID list.
    private void openStaSettings(String ssid) {
        showStaModeDialog(ssid, "");

    }

    // Shows the auth code and the gateway MAC read-only. The binding button opens a browser on an
    // address built from the MAC and the code as path segments, then closes the dialog. A
    // countdown of authTime seconds writes the whole seconds left each second and dismisses the
    // dialog at the end.
    private void showAuthCodeDialog(final String authCode, int authTime) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_auth, null);
        final TextView countdown = (TextView) view.findViewById(R.id.countdown_text);
        final TextView text1 = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.text);
        TextView text2 = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.text2);
        final TextView btnBinding = (TextView) view.findViewById(R.id.btn_binding);
        EditText authCodeEdit = (EditText) view.findViewById(R.id.editText);
        EditText macEdit = (EditText) view.findViewById(R.id.editText2);

        ViewUtil.applyTextScale(getActivity(), text1);
        ViewUtil.applyTextScale(getActivity(), text2);
        ViewUtil.applyTextScale(getActivity(), btnBinding);
        ViewUtil.applyTextScale(getActivity(), authCodeEdit);
        ViewUtil.applyTextScale(getActivity(), macEdit);

        authCodeEdit.setText(authCode);
        authCodeEdit.setFocusable(false);

        macEdit.setText(Global_Value.MAC);
        macEdit.setFocusable(false);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.string_UI_authcode);
        builder.setView(view);
        builder.setPositiveButton(R.string.string_button_ok, null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        btnBinding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://homecloud.example/gateway/autoBinding/" + Global_Value.MAC + "/" + authCode;
                Log.e("dev", "bindingUrl opened");
                Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(j);
                dialog.dismiss();
            }
        });

        // authTime is in seconds, so 120 runs the timer for 120000 ms with one tick per second.
        new CountDownTimer(authTime * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdown.setText(String.valueOf(millisUntilFinished / 1000L));
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        }.start();
    }

    // Saves language and region to the "home_mate" preferences, sets the process default locale
    // and this fragment's resource configuration, then broadcasts to MainActivity. An empty
    // country gives a language-only locale, e.g. ("ja", "") as opposed to ("zh", "TW").
    private void applyLocale(String lang, String country) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("home_mate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lang", lang).apply();
        editor.putString("region", country).apply();

        Locale locale = new Locale(lang, country);
        Configuration config = new Configuration();
        // Locale.setDefault changes the default for the whole process, which also affects later
        // formatting that relies on the default locale.
        Locale.setDefault(locale);

        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        notifyMainActivity();
    }


    // Lists the SSIDs from GET_SSID_LIST; an empty array goes straight to a blank STA dialog.
    // Picking a network toasts its name and opens the STA dialog with that SSID.
    private void showSsidChooser(final String[] ssidList) {
        if (ssidList.length == 0) {
            showStaModeDialog("", "");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.string_builder_choose_ssid);
        builder.setItems(ssidList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the last entry is the manual input option
                if (which < ssidList.length - 1) {
                    Toast.makeText(getActivity(), ssidList[which], Toast.LENGTH_SHORT).show();
                    openStaSettings(ssidList[which]);
                } else {
                    showStaModeDialog("", "");
                }
            }
        });
        builder.create().show();
    }

    // Shown after an AP or STA change on the platform matched in gPlatform; OK sends the same
    // MainActivity broadcast as the logout button. There is no cancel button, but the dialog can
    // still be dismissed with back.
    private void confirmLogout(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.string_message_logout_psc05);
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyMainActivity();
            }
        });
        builder.show();
    }

    // Edits the STA SSID and password. On OK the SSID must be 1 to 32 characters and both password
    // fields must match; each failure shows a toast and reopens the dialog with the typed SSID but
    // blank passwords. There is no length rule for the password here. Valid input starts
    // SetStaWifiTask and caches SSID and password in Global_Value.
    private void showStaModeDialog(String ssid, String password) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_stmmode, null);
        final EditText loginEdit = (EditText) view.findViewById(R.id.editText_login);
        final EditText passwordField = (EditText) view.findViewById(R.id.editText_password);
        final EditText confirmField = (EditText) view.findViewById(R.id.editText_pwd_confirm);
        final ImageView eyeButton = (ImageView) view.findViewById(R.id.eye);
        loginEdit.setText(ssid);
        // A non-empty password fills both fields, so the confirmation already matches; an empty
        // one leaves both blank.
        if (!password.isEmpty()) {
            passwordField.setText(password);
            confirmField.setText(password);
        }
        ViewUtil.applyIconScale(getActivity(), eyeButton);
        // One-element array so the click listener can flip it; false before the first tap, and the
        // first tap removes the masking from both fields.
        final Boolean[] clickFlag = {false};
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickFlag[0]) {
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                    confirmField.setTransformationMethod(new PasswordTransformationMethod());
                    eyeButton.setImageResource(R.drawable.ic_eye_slash);
                } else {
                    passwordField.setTransformationMethod(null);
                    confirmField.setTransformationMethod(null);
                    eyeButton.setImageResource(R.drawable.ic_eye);
                }
                passwordField.setSelection(passwordField.getText().toString().length());
                confirmField.setSelection(confirmField.getText().toString().length());
                clickFlag[0] = !clickFlag[0];
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String ssidText = loginEdit.getText().toString();
                String passwordText = passwordField.getText().toString();
                String confirmText = confirmField.getText().toString();
                if (ssidText.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.string_message_please_input_ssid, Toast.LENGTH_SHORT).show();
                    openStaSettings(ssidText);
                } else if (ssidText.length() > 32) {
                    Toast.makeText(getActivity(), R.string.string_message_device_lenth, Toast.LENGTH_SHORT).show();
                    openStaSettings(ssidText);
                } else if (!passwordText.equals(confirmText)) {
                    Toast.makeText(getActivity(), R.string.string_message_password_not_matched, Toast.LENGTH_SHORT).show();
                    openStaSettings(ssidText);
                } else {
                    new SetStaWifiTask().execute(ssidText, passwordText);
                    // The values are cached as soon as the task starts, so the next
                    // requestWifiScan takes the stored-password path even before the gateway has
                    // applied them.
                    Global_Value.STAssid = ssidText;
                    Global_Value.STApwd = passwordText;
                }
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // With no SSID the negative button is a plain cancel; with a known SSID it becomes
        // "Change", which requests a fresh SSID list.
        if (ssid.isEmpty()) {
            builder.setNegativeButton(R.string.string_button_cancel, null);
        } else {
            builder.setNegativeButton(R.string.string_button_change, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeviceCommands.requestSsidList(getActivity());
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // OK runs DeviceCommands.backupSettings on a worker thread with the context captured at click
    // time, then toasts "completed" on the UI thread.
    private void confirmBackup(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.string_builder_title_confirm_backup));
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        DeviceCommands.backupSettings(context);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Toast.makeText(getActivity(), R.string.string_message_completed, Toast.LENGTH_LONG).show();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.string_button_cancel, null);
        builder.create().show();
    }

    // Same pattern as backup, and after the toast DeviceCommands.reloadData is called with the
    // captured context.
    private void confirmRestore(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.string_builder_title_confirm_restore));
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        DeviceCommands.restoreSettings(context);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Toast.makeText(getActivity(), R.string.string_message_completed, Toast.LENGTH_LONG).show();
                        DeviceCommands.reloadData(context);
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.string_button_cancel, null);
        builder.create().show();
    }

    // First of the two confirmations before a restore; OK opens confirmRestore. The positive
    // button is centred only after show(), because AlertDialog creates its buttons when shown and
    // getButton returns null before that.
    private void showRestoreWarning(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.string_message_restore_warning);
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmRestore(getActivity());
            }
        });
        builder.setNegativeButton(R.string.string_button_cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.gravity = Gravity.CENTER;
        button.setLayoutParams(params);
    }

    // With camera permission already granted it broadcasts cmd 65 to MainActivity; otherwise it
    // requests the permission with code 500, whose result the activity receives, not this method.
    private void requestCameraAccess() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 500);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("cmd", 65);
            Intent intent = new Intent("MainActivity");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    // Requests fine location with code 300 only when neither fine nor coarse location is granted;
    // with either one granted it starts GPSService directly.
    private void requestLocationAccess() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 300);
        } else {
            startLocationService();
        }
    }


    // Shows the auth-code row only when address and port are both non-null and non-empty and the
    // address is not the text "(null)"; otherwise the row is INVISIBLE but keeps its space.
    private void refreshSocketStatus() {
        if (socketAddress != null && socketPort != null && (!socketAddress.isEmpty() && !socketPort.isEmpty() && !socketAddress.equals("(null)"))) {
            authCodeRow.setVisibility(View.VISIBLE);
        } else {
            authCodeRow.setVisibility(View.INVISIBLE);
        }
        // The security part is set to five rows either way, the same height applyLayoutScaling
        // gives on 1.78+ gateways.
        ViewUtil.setLayoutHeight(securityPanelTwo, ViewUtil.itemHeight * 5);
    }

    private void startLocationService() {
        Intent intent = new Intent(getActivity(), GPSService.class);
        getActivity().startService(intent);

    }

    // Deletes return routes device by device while ticking a list in a non-cancelable dialog. A
    // sensor qualifies when its channel functype is in Global_Value.AC_SENSOR or its device has
    // isPan26 or isPan24 set, and its device uid is below 505. With no sensors at all the method
    // returns before showing anything.
    private void showSensorPairing() {
        if (Global_Value.sensors.size() == 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linearLayout);
        builder.setView(scrollView);
        // Not cancelable, so the only way out is the OK button added below the list.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        try {
            final ArrayList<alnenix.com.Main.Defined.Sensor> sensorList = new ArrayList<>();
            // Starts at 0, and only a change from the previous uid adds an entry, so sensors of
            // one device count once only when they are adjacent in Global_Value.sensors: uids 3,
            // 3, 4, 3 give entries 3, 4, 3.
            int uid = 0;
            for (alnenix.com.Main.Defined.Sensor sensor : Global_Value.sensors) {
                Boolean valid = false;
                for (Integer type : Global_Value.AC_SENSOR) {
                    if (sensor.getChannel().functype == type) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    if (sensor.getDevice().isPan26 || sensor.getDevice().isPan24) {
                        valid = true;
                    }
                }

                // one entry per device uid
                if (valid) {
                    if (sensor.getDevice().uid < 505) {
                        if (sensor.getDevice().uid != uid) {
                            sensorList.add(sensor);
                            uid = sensor.getDevice().uid;
                        }
                    }
                }
            }
            // Keeps the inflated rows in sensorList order so the timed runnable can tick each one
            // by index.
            final ArrayList<View> rows = new ArrayList<>();

            for (final alnenix.com.Main.Defined.Sensor s : sensorList) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_del_return_route, null);
                final TextView nameText = (TextView) view.findViewById(R.id.text_name);
                final TextView uidText = (TextView) view.findViewById(R.id.text_uid);
                final TextView homeidText = (TextView) view.findViewById(R.id.text_homeid);
                ViewUtil.applyTextScale(getActivity(), nameText);
                ViewUtil.applyTextScale(getActivity(), uidText);
                ViewUtil.applyTextScale(getActivity(), homeidText);
                nameText.setText(s.getSensorView().getTitle());
                uidText.setText(String.valueOf(s.getDevice().uid));
                homeidText.setText(String.valueOf(s.getInterface().home_id));

                rows.add(view);
                linearLayout.addView(view);
            }

            // The OK button stays INVISIBLE until the last deletion has been sent; with no
            // qualifying sensors the first run shows it after 250 ms.
            final Button button = new Button(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT;
            button.setText(getActivity().getResources().getString(R.string.string_button_ok));
            button.setBackgroundResource(0);
            button.setLayoutParams(lp);
            button.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
            linearLayout.addView(button);
            button.setVisibility(View.INVISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            // send the deletion for each device in turn, 250 ms apart
            final int[] index = {0};
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Guard for an empty sensorList, where index 0 already equals the size.
                    if (index[0] >= sensorList.size()) {
                        button.setVisibility(View.VISIBLE);
                        return;
                    }
                    // The ticked box is made unclickable so the user cannot toggle the progress
                    // marks.
                    CheckBox checkBox = (CheckBox) rows.get(index[0]).findViewById(com.zenvivio.libm2m.R.id.checkbox);
                    checkBox.setClickable(false);
                    checkBox.setChecked(true);
                    // Asks the parent chain to bring the row just ticked into view inside the
                    // ScrollView.
                    rows.get(index[0]).getParent().requestChildFocus(rows.get(index[0]), rows.get(index[0]));
                    DeviceCommands.deleteReturnRoute(getActivity(), sensorList.get(index[0]).getDevice().uid, sensorList.get(index[0]).getDevice().home_id);
                    index[0]++;
                    if (index[0] < sensorList.size()) {
                        // Reposts itself every 250 ms until the list is done; with 4 devices the
                        // last request goes out about 1 s after the dialog opens.
                        handler.postDelayed(this, 250L);
                    } else {
                        button.setVisibility(View.VISIBLE);
                        button.getParent().requestChildFocus(button, button);
                    }
                }
            }, 250L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shared by GET_LOCATION and the 10 s timer; clearing the field makes whichever runs second a
    // no-op.
    private void dismissLocationDialog() {
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
            locationDialog = null;
        }
    }

    // Scales the settings screen from ViewUtil values and runs when an UpdateHight broadcast
    // arrives. The tappable EditText rows are made non-focusable first so they behave as buttons.
    // Each section's collapsible part gets a fixed height of rows times ViewUtil.itemHeight, e.g.
    // the network part six rows, so adding or removing a row in a layout means changing its
    // multiplier here.
    private void applyLayoutScaling() {
        saveAccountButton.setFocusable(false);
        languageEdit.setFocusable(false);
        appVersionEdit.setFocusable(false);
        gatewayVersionEdit.setFocusable(false);
        timezoneEdit.setFocusable(false);
        wifiModeEdit.setFocusable(false);
        locationEdit.setFocusable(false);
        uidEdit.setFocusable(false);
        hostNameEdit.setFocusable(false);
        changePasswordButton.setFocusable(false);
        guideEdit.setFocusable(false);
        rebootRow.setFocusable(false);
        backupRow.setFocusable(false);
        restoreRow.setFocusable(false);
        webLoginRow.setFocusable(false);
        helpRow.setFocusable(false);
        manualRow.setFocusable(false);
        syncRow.setFocusable(false);
        cloudConnectRow.setFocusable(false);
        authCodeRow.setFocusable(false);
        cloudDisconnectRow.setFocusable(false);
        clearRow.setFocusable(false);

        ViewUtil.applyItemScale(getActivity(), generalPanel);
        ViewUtil.setLayoutHeight(generalPanelOne, ViewUtil.itemHeight);
        ViewUtil.setLayoutHeight(generalPanelTwo, ViewUtil.itemHeight * 4);
        ViewUtil.applySectionScale(getActivity(), generalPanelThree);
        ViewUtil.applyItemScale(getActivity(), gatewayPanel);
        ViewUtil.setLayoutHeight(gatewayPanelOne, ViewUtil.itemHeight);

        // Gateway part height depends on the build flags: 1 row with userFunc, 2 with forBluguard,
        // otherwise 3; with itemHeight 100 that is 100, 200 or 300.
        ViewUtil.setLayoutHeight(gatewayPanelTwo, ((Global_Value.userFunc) ? 1 : ((Global_Value.forBluguard) ? 2 : 3)) * ViewUtil.itemHeight);

        ViewUtil.applySectionScale(getActivity(), gatewayPanelThree);
        ViewUtil.applyItemScale(getActivity(), networkPanel);
        ViewUtil.setLayoutHeight(networkPanelOne, ViewUtil.itemHeight);
        ViewUtil.setLayoutHeight(networkPanelTwo, ViewUtil.itemHeight * 6);
        ViewUtil.applySectionScale(getActivity(), networkPanelThree);
        ViewUtil.applyItemScale(getActivity(), securityPanel);
        ViewUtil.setLayoutHeight(securityPanelOne, ViewUtil.itemHeight);
        // The security part gets 5 rows when the cloud rows exist, on version 1.78 or newer or the
        // forIOTicular build, and 3 rows otherwise.
        if ((Global_Value.gGatewayVersion >= 1.78) || Global_Value.forIOTicular) {

            ViewUtil.setLayoutHeight(securityPanelTwo, ViewUtil.itemHeight * 5);
        } else {
            ViewUtil.setLayoutHeight(securityPanelTwo, ViewUtil.itemHeight * 3);
        }
        ViewUtil.applyItemScale(getActivity(), backupPanel);
        ViewUtil.setLayoutHeight(backupPanelOne, ViewUtil.itemHeight);
        ViewUtil.setLayoutHeight(backupPanelTwo, ViewUtil.itemHeight * 3);
        ViewUtil.applyItemScale(getActivity(), rebootPanel);
        ViewUtil.setLayoutHeight(rebootPanelOne, ViewUtil.itemHeight);
        // The reboot part uses half rows: 5.5 for GatewayVersionInt up to 2 or forBluguard, else
        // 4.5; with itemHeight 80 that is 440 or 360 after the int cast.
        double rowCount = (Global_Value.GatewayVersionInt <= 2 || Global_Value.forBluguard) ? 5.5 : 4.5;
        ViewUtil.setLayoutHeight(rebootPanelTwo, (int) (rowCount * ViewUtil.itemHeight));
        ViewUtil.applyItemScale(getActivity(), pan27Panel);

        ViewUtil.setLayoutHeight(pan27HeaderPanel, ViewUtil.itemHeight);
        ViewUtil.setLayoutHeight(pan27ItemsPanel, ViewUtil.itemHeight * 3);
        ViewUtil.applyItemScale(getActivity(), pan27ModbusRow);
        ViewUtil.applyItemScale(getActivity(), pan27AddressRow);
        ViewUtil.applyItemScale(getActivity(), modbusModeLabel);
        ViewUtil.applyItemScale(getActivity(), modbusAddressLabel);
        ViewUtil.applyItemScale(getActivity(), masterModbusAddressLabel);
        ViewUtil.applyItemScale(getActivity(), pan27ConfigRow);
        ViewUtil.applyItemScale(getActivity(), pan27ExtraRowOne);
        ViewUtil.applyItemScale(getActivity(), pan27ExtraRowTwo);
        ViewUtil.applyItemScale(getActivity(), pan27ExtraRowThree);

        ViewUtil.applyItemScale(getActivity(), userPanel);
        ViewUtil.setLayoutHeight(bottomPanelOne, ViewUtil.itemHeight);
        ViewUtil.setLayoutHeight(bottomPanelTwo, ViewUtil.itemHeight * 4);
        ViewUtil.applySectionScale(getActivity(), bottomPanelThree);
        ViewUtil.applyItemScale(getActivity(), expandGeneralButton);
        ViewUtil.applyItemScale(getActivity(), expandGatewayButton);
        ViewUtil.applyItemScale(getActivity(), languageButton);
        ViewUtil.applyItemScale(getActivity(), expandNetworkButton);
        ViewUtil.applyItemScale(getActivity(), rebootButton);
        ViewUtil.applyItemScale(getActivity(), timezoneButton);
        ViewUtil.applyItemScale(getActivity(), wifiModeButton);
        ViewUtil.applyItemScale(getActivity(), locationButton);
        ViewUtil.applyItemScale(getActivity(), hostNameButton);
        ViewUtil.applyItemScale(getActivity(), expandSecurityButton);
        ViewUtil.applyItemScale(getActivity(), expandBackupButton);
        ViewUtil.applyItemScale(getActivity(), expandRebootButton);
        ViewUtil.applyItemScale(getActivity(), expandCloudButton);
        ViewUtil.applyItemScale(getActivity(), expandUserButton);

        ViewUtil.applyViewScale(getActivity(), titleBarLayout);
        // getScale is truncated to an int, so a scale of 1.5 multiplies the margins by 1 and 2.7
        // by 2 before scaleSize applies its own scaling.
        int scale = (int) ViewUtil.getScale(getActivity());
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        frameParams.setMargins(ViewUtil.scaleSize(getActivity(), frameParams.leftMargin * scale),
                ViewUtil.scaleSize(getActivity(), frameParams.topMargin * scale),
                ViewUtil.scaleSize(getActivity(), frameParams.rightMargin * scale),
                ViewUtil.scaleSize(getActivity(), frameParams.bottomMargin * scale));
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) logoutButton.getLayoutParams();
        linearParams.setMargins(ViewUtil.scaleSize(getActivity(), linearParams.leftMargin * scale),
                ViewUtil.scaleSize(getActivity(), linearParams.topMargin * scale),
                ViewUtil.scaleSize(getActivity(), linearParams.rightMargin * scale),
                ViewUtil.scaleSize(getActivity(), linearParams.bottomMargin * scale));
        ViewUtil.applyViewScale(getActivity(), logoutButton);
        ViewUtil.applyTextScale(getActivity(), titleView);
        ViewUtil.applyTextScale(getActivity(), subtitleView);
        ViewUtil.applyTextScale(getActivity(), generalLabel);
        ViewUtil.applyTextScale(getActivity(), generalSubLabel);
        ViewUtil.applyTextScale(getActivity(), generalHintLabel);
        ViewUtil.applyTextScale(getActivity(), generalValueLabel);
        ViewUtil.applyTextScale(getActivity(), gatewayLabel);
        ViewUtil.applyTextScale(getActivity(), gatewaySubLabel);
        ViewUtil.applyTextScale(getActivity(), accountLabel);
        ViewUtil.applyTextScale(getActivity(), networkLabel);
        ViewUtil.applyTextScale(getActivity(), firmwareDateLabel);
        ViewUtil.applyTextScale(getActivity(), securityLabel);
        ViewUtil.applyTextScale(getActivity(), securitySubLabel);
        ViewUtil.applyTextScale(getActivity(), pan27TitleLabel);
        ViewUtil.applyTextScale(getActivity(), ioticularLabel);
        ViewUtil.applyTextScale(getActivity(), backupLabel);
        ViewUtil.applyTextScale(getActivity(), restoreLabel);
        ViewUtil.applyTextScale(getActivity(), rebootLabel);
        ViewUtil.applyTextScale(getActivity(), webLabel);
        ViewUtil.applyTextScale(getActivity(), helpLabel);
        ViewUtil.applyTextScale(getActivity(), manualLabel);
        ViewUtil.applyTextScale(getActivity(), cloudLabelOne);
        ViewUtil.applyTextScale(getActivity(), cloudLabelTwo);
        ViewUtil.applyTextScale(getActivity(), pan27ModeLabel);
        ViewUtil.applyTextScale(getActivity(), modbusModeLabel);
        ViewUtil.applyTextScale(getActivity(), masterModeButton);
        ViewUtil.applyTextScale(getActivity(), slaveModeButton);
        ViewUtil.applyTextScale(getActivity(), modbusAddressLabel);
        ViewUtil.applyTextScale(getActivity(), masterModbusAddressLabel);
        ViewUtil.applyTextScale(getActivity(), pan27CommitButton);
        ViewUtil.applyTextScale(getActivity(), rebootUsbButton);
        ViewUtil.applyTextScale(getActivity(), logoutButton);
        ViewUtil.applyTextScale(getActivity(), usernameEdit);
        ViewUtil.applyTextScale(getActivity(), emailEdit);
        ViewUtil.applyTextScale(getActivity(), passwordEdit);
        ViewUtil.applyTextScale(getActivity(), saveAccountButton);
        ViewUtil.applyTextScale(getActivity(), languageEdit);
        ViewUtil.applyTextScale(getActivity(), appVersionEdit);
        ViewUtil.applyTextScale(getActivity(), gatewayVersionEdit);
        ViewUtil.applyTextScale(getActivity(), timezoneEdit);
        ViewUtil.applyTextScale(getActivity(), wifiModeEdit);
        ViewUtil.applyTextScale(getActivity(), locationEdit);
        ViewUtil.applyTextScale(getActivity(), uidEdit);
        ViewUtil.applyTextScale(getActivity(), hostNameEdit);
        ViewUtil.applyTextScale(getActivity(), oldPasswordEdit);
        ViewUtil.applyTextScale(getActivity(), newPasswordEdit);
        ViewUtil.applyTextScale(getActivity(), confirmPasswordEdit);
        ViewUtil.applyTextScale(getActivity(), changePasswordButton);
        ViewUtil.applyTextScale(getActivity(), guideEdit);
        ViewUtil.applyTextScale(getActivity(), rebootRow);
        ViewUtil.applyTextScale(getActivity(), backupRow);
        ViewUtil.applyTextScale(getActivity(), restoreRow);
        ViewUtil.applyTextScale(getActivity(), webLoginRow);
        ViewUtil.applyTextScale(getActivity(), helpRow);
        ViewUtil.applyTextScale(getActivity(), manualRow);
        ViewUtil.applyTextScale(getActivity(), syncRow);
        ViewUtil.applyTextScale(getActivity(), cloudConnectRow);
        ViewUtil.applyTextScale(getActivity(), authCodeRow);
        ViewUtil.applyTextScale(getActivity(), cloudDisconnectRow);
        ViewUtil.applyTextScale(getActivity(), clearRow);
        ViewUtil.applyTextScale(getActivity(), modbusAddressEdit);
        ViewUtil.applyTextScale(getActivity(), slaveAddressEdit);
        ViewUtil.applyTextScale(getActivity(), directLoginCheck);
        ViewUtil.applyTextScale(getActivity(), roomCheck);
        ViewUtil.applyTextScale(getActivity(), sceneCheck);
        ViewUtil.applyTextScale(getActivity(), macroCheck);
        ViewUtil.applyTextScale(getActivity(), settingLockCheck);
        ViewUtil.applyTextScale(getActivity(), gatewayLockCheck);
        ViewUtil.applyTextScale(getActivity(), cameraPreviewCheck);
        ViewUtil.applyTextScale(getActivity(), sunCheck);
        ViewUtil.applyTextScale(getActivity(), doSceneCheck);
        ViewUtil.applyTextScale(getActivity(), sirenCheck);
        ViewUtil.applyTextScale(getActivity(), hiddenMacroCheck);
        ViewUtil.applyTextScale(getActivity(), backgroundAnimCheck);
        ViewUtil.applyTextScale(getActivity(), lostDevicesCheck);
        ViewUtil.applyTextScale(getActivity(), remoteUnlockCheck);
        ViewUtil.applyTextScale(getActivity(), securityCheck);
        ViewUtil.applyTextScale(getActivity(), cameraShortcutCheck);
        ViewUtil.applyEditPadding(getActivity(), usernameEdit);
        ViewUtil.applyEditPadding(getActivity(), emailEdit);
        ViewUtil.applyEditPadding(getActivity(), passwordEdit);
        ViewUtil.applyEditPadding(getActivity(), saveAccountButton);
        ViewUtil.applyEditPadding(getActivity(), languageEdit);
        ViewUtil.applyEditPadding(getActivity(), appVersionEdit);
        ViewUtil.applyEditPadding(getActivity(), gatewayVersionEdit);
        ViewUtil.applyEditPadding(getActivity(), timezoneEdit);
        ViewUtil.applyEditPadding(getActivity(), wifiModeEdit);
        ViewUtil.applyEditPadding(getActivity(), locationEdit);
        ViewUtil.applyEditPadding(getActivity(), uidEdit);
        ViewUtil.applyEditPadding(getActivity(), hostNameEdit);
        ViewUtil.applyEditPadding(getActivity(), oldPasswordEdit);
        ViewUtil.applyEditPadding(getActivity(), newPasswordEdit);
        ViewUtil.applyEditPadding(getActivity(), confirmPasswordEdit);
        ViewUtil.applyEditPadding(getActivity(), changePasswordButton);
        ViewUtil.applyEditPadding(getActivity(), guideEdit);
        ViewUtil.applyEditPadding(getActivity(), rebootRow);
        ViewUtil.applyEditPadding(getActivity(), backupRow);
        ViewUtil.applyEditPadding(getActivity(), restoreRow);
        ViewUtil.applyEditPadding(getActivity(), webLoginRow);
        ViewUtil.applyEditPadding(getActivity(), helpRow);
        ViewUtil.applyEditPadding(getActivity(), manualRow);
        ViewUtil.applyEditPadding(getActivity(), syncRow);
        ViewUtil.applyEditPadding(getActivity(), cloudConnectRow);
        ViewUtil.applyEditPadding(getActivity(), authCodeRow);
        ViewUtil.applyEditPadding(getActivity(), cloudDisconnectRow);
        ViewUtil.applyEditPadding(getActivity(), clearRow);
    }

    // Fills the horizontal picker with background tiles named bg_pic_<i> and ends with a camera
    // tile. total is 15, 13 for forAirLive or forSiSolar, or 8 for forBluguard; tiles start at
    // index 0, the weather theme, or at 1 when UseWeather is off, and index total-1 is the camera
    // tile. With total 8 and weather on the picker holds bg_pic_0 to bg_pic_6 plus the camera
    // tile.
    private void populateBackgroundThumbnails() {
        int total = 15;
        if (Global_Value.forAirLive || Global_Value.forSiSolar) {
            total = 13;
        } else if (Global_Value.forBluguard) {
            total = 8;
        }
        for (int i = !Global_Value.UseWeather ? 1 : 0; i < total; i++) {
            // the last tile picks a photo from the camera
            if (i == total - 1) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(ViewUtil.decodeScaledBitmap(getActivity(), R.drawable.ic_ipcam_photo));
                RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                relativeLayout.setBackgroundResource(R.drawable.bg_edittext_gray);
                Resources r = getResources();
                // Tile width is scaleSize(90) times getScale squared; the margin is scaleSize(5)
                // times getScale, converted from dp to pixels.
                int width = (int) (ViewUtil.scaleSize(getActivity(), 90) * ViewUtil.getScale(getActivity()) * ViewUtil.getScale(getActivity()));
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) (ViewUtil.scaleSize(getActivity(), 5) * ViewUtil.getScale(getActivity())), r.getDisplayMetrics());
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                param.setMargins(margin, margin, margin, margin);
                param.weight = 1;
                relativeLayout.setLayoutParams(param);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The camera icon is a square of 30 times getScale pixels, centred in its tile.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ViewUtil.getScale(getActivity()) * 30), (int) (ViewUtil.getScale(getActivity()) * 30));
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                relativeLayout.addView(imageView);
                imageView.setLayoutParams(params);
                ViewUtil.applyIconStyle(getActivity(), imageView);

                // The camera tile asks for camera permission or, once granted, signals
                // MainActivity.
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestCameraAccess();
                    }
                });
                scrollChildLayout.addView(relativeLayout);
            } else {
                ImageView imageView = new ImageView(getActivity());
                final String backgroundName = "bg_pic_" + String.valueOf(i);
                imageView.setImageBitmap(ViewUtil.decodeScaledBitmap(getActivity(), ViewUtil.getResourceId(getActivity(), backgroundName, "background")));
                Resources r = getResources();
                int width = (int) (ViewUtil.scaleSize(getActivity(), 90) * ViewUtil.getScale(getActivity()) * ViewUtil.getScale(getActivity()));
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) (ViewUtil.scaleSize(getActivity(), 5) * ViewUtil.getScale(getActivity())), r.getDisplayMetrics());
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                param.setMargins(margin, margin, margin, margin);

                param.weight = 1;
                imageView.setLayoutParams(param);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The previous background name is read before it is overwritten, to detect
                        // a switch into or out of the weather theme.
                        final String prevImagePath = AppPreferences.getBackgroundName(getActivity());
                        AppPreferences.putString(getActivity(), "IMG_URI", "");
                        AppPreferences.setBackgroundName(getActivity(), backgroundName);
                        // MainFragment's static background layout gets the picked picture at once,
                        // before the weather handling below may replace it.
                        MainFragment.bgLayout.setBackgroundResource(ViewUtil.getResourceId(getActivity(), backgroundName, "background"));
                        // onClick already runs on the UI thread, and runOnUiThread then runs the
                        // block immediately.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // bg_pic_0 is the weather theme; switching to or from it needs a reload
                                if (backgroundName.equals("bg_pic_0")) {
                                    // With animation enabled the weather scene restarts scrolling
                                    // from offset 0; otherwise a static weather background
                                    // matching the current weather is set.
                                    if (AppPreferences.isBackgroundAnimation(getActivity())) {
                                        Global_Value.weatherThemeMode = true;
                                        ScrollingImageView.scrollOffset = 0;
                                        AppPreferences.setWeatherName(getActivity(), ViewUtil.getWeatherName());
                                        MainFragment.scrollingBackground.stopScroll();
                                        MainFragment.scrollingBackground.startScroll(getActivity(), ViewUtil.getWeatherName());
                                        ViewUtil.setAnimatedBackground(MainFragment.bgLayout, true);
                                    } else {
                                        AppPreferences.setWeatherName(getActivity(), ViewUtil.getWeatherName());
                                        Global_Value.weatherThemeMode = true;
                                        MainFragment.bgLayout.setBackgroundResource(ViewUtil.getResourceId(getActivity(), ViewUtil.getWeatherBackgroundName(), "background"));
                                    }
                                    AppPreferences.setBackgroundAnimation(getActivity(), true);
                                    // Picking the weather theme while it is already active ends
                                    // here; only a switch from another picture goes on to notify
                                    // MainActivity.
                                    if (prevImagePath.equals("bg_pic_0")) return;
                                } else {
                                    Global_Value.weatherThemeMode = false;
                                    ScrollingImageView.scrollOffset = 0;
                                    MainFragment.scrollingBackground.stopScroll();
                                    AppPreferences.setWeatherName(getActivity(), "");
                                    AppPreferences.setBackgroundAnimation(getActivity(), false);
                                    // Likewise a change between two plain pictures needs no
                                    // broadcast, while leaving the weather theme does.
                                    if (!prevImagePath.equals("bg_pic_0")) return;
                                }
                                notifyMainActivity();
                            }

                        });
                    }
                });
                scrollChildLayout.addView(imageView);
            }

        }
    }

    // Maps the current resource locale to the label the language row shows; Chinese depends on the
    // country, TW giving the traditional label and any other country the simplified one. Languages
    // not listed give "default".
    private String getLanguageName() {
        String lang = getResources().getConfiguration().locale.getLanguage();
        String country = getResources().getConfiguration().locale.getCountry();

        switch (lang) {
                case "zh":
                    if (country.equals("TW")) {
                        return "繁體中文";
                    } else {
                        return "简体中文";
                    }
                case "en":
                    return "English";
                case "ja":
                    return "日本語";
                case "nl":
                    return "Dutch";
                case "es":
                    return "Español";
                case "pt":
                    return "Português";
                case "cs":
                    return "čeština";
                case "de":
                    return "Deutsch";
                case "fr":
                    return "le français";
                case "vi":
                    return "Tiếng Việt";
                case "fi":
                    return "suomi";

        }
        return "default";

    }

    // Fills the info rows from Global_Value and hides sections according to build flags. With
    // userFunc the user panel is shown while the general, network, security and PAN27 sections are
    // hidden; this runs after refreshPan27Panel, so userFunc overrides the PAN27 visibility
    // decided there.
    private void populateSettingsInfo() {
        if (Global_Value.landScapeMode) {
            // Landscape title size is 35 divided by the text scale, e.g. 28 at scale 1.25;
            // updateTitleSize uses 40 for portrait.
            titleView.setTextSize(35.0F / ViewUtil.getTextScale(getActivity()));
        }
        languageEdit.setText(getLanguageName());

        // Numeric keyboard for the Modbus address; refreshModbusMode later makes the field
        // non-focusable, so values come from the address picker.
        modbusAddressEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        appVersionEdit.setText(AppPreferences.getAppVersion(getActivity()));
        gatewayVersionEdit.setText(String.format("%s %s", String.valueOf(Global_Value.gGatewayVersion), Global_Value.gGatewayVersion_date2));
        titleView.setText(Global_Value.gatewayInfo.gatewayName);
        uidEdit.setText(Global_Value.gatewayInfo.uid);
        hostNameEdit.setText(Global_Value.currentHostName);
        if (Global_Value.mRegisteredDevice != null) {
            usernameEdit.setText(Global_Value.mRegisteredDevice.username);
            emailEdit.setText(Global_Value.mRegisteredDevice.email);
            passwordEdit.setText(Global_Value.mRegisteredDevice.password);
        }
        if (Global_Value.forUrmet){
            generalPanel.setVisibility(View.GONE);
        }
        if (Global_Value.forGERiOTX) {
            titleView.setText("GER-iOTX");
        }
        if (Global_Value.forBluguard) {
            guideEdit.setVisibility(View.GONE);
            gatewayLockPanel.setVisibility(View.GONE);
        }
        securityCheck.setVisibility(Global_Value.forBluguard ? View.VISIBLE : View.GONE);
        cameraShortcutCheck.setVisibility(Global_Value.forBluguard ? View.VISIBLE : View.GONE);
        if (Global_Value.forBluguard) {
            hostNameButton.setColorFilter(getResources().getColor(R.color.blu_blue));
        }
        if (Global_Value.userFunc) {
            userPanel.setVisibility(View.VISIBLE);
            generalPanel.setVisibility(View.GONE);
            networkPanel.setVisibility(View.GONE);
            securityPanel.setVisibility(View.GONE);
            pan27Panel.setVisibility(View.GONE);
            guideEdit.setVisibility(View.GONE);
            gatewayLockPanel.setVisibility(View.GONE);
            accountLabel.setVisibility(View.GONE);
            appVersionEdit.setVisibility(View.GONE);
        }
    }

    // Wires the expand buttons, the rows, the Modbus controls and the debug buttons, and applies
    // the forIOTicular visibility. It needs the views bound in onCreateView and runs once from
    // onActivityCreated.
    private void setupListeners() {
        // Each call pairs a button with the collapsible part and the whole section row; the PAN27
        // section is driven by expandCloudButton.
        setupExpandToggle(expandGeneralButton, generalPanelTwo, generalPanel);
        setupExpandToggle(expandGatewayButton, gatewayPanelTwo, gatewayPanel);
        setupExpandToggle(expandNetworkButton, networkPanelTwo, networkPanel);
        setupExpandToggle(expandSecurityButton, securityPanelTwo, securityPanel);
        setupExpandToggle(expandBackupButton, backupPanelTwo, backupPanel);
        setupExpandToggle(expandRebootButton, rebootPanelTwo, rebootPanel);
        setupExpandToggle(expandCloudButton, pan27ItemsPanel, pan27Panel);
        setupExpandToggle(expandUserButton, bottomPanelTwo, userPanel);
        // ten taps on the title followed by a long press toggle debug mode
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count stops at 10, so extra taps change nothing.
                if (debugTapCount < 10) {
                    debugTapCount++;
                }
            }
        });
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                // Below 10 taps the long press is consumed and does nothing.
                if (debugTapCount >= 10) {
                    if (!Global_Value.DebugMode) {
                        Global_Value.DebugMode = true;
                        debugHelper.playEffect(view);
                        // The effect changes the title's scale and alpha; both are reset to 1
                        // after 2 s.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setScaleX(1.0F);
                                view.setScaleY(1.0F);
                                view.setAlpha(1.0F);
                            }
                        }, 2000L);

                    } else {
                        // Switching debug off resets the counter, so 10 new taps are needed to
                        // switch it on again; switching it on keeps the count, so a single further
                        // long press switches it off.
                        debugTapCount = 0;
                        Global_Value.DebugMode = false;
                    }
                    applyDebugMode();
                }
                return true;
            }
        });

        saveAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the gateway lock on, account edits are refused with a message.
                if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                } else if (Global_Value.mRegisteredDevice != null) {

                    // The edits go into the shared registered-device record, which
                    // saveRegisteredDevice then sends in full.
                    Global_Value.mRegisteredDevice.username = usernameEdit.getText().toString();
                    Global_Value.mRegisteredDevice.email = emailEdit.getText().toString();
                    Global_Value.mRegisteredDevice.password = passwordEdit.getText().toString();
                    saveRegisteredDevice();
                    ViewUtil.hideKeyboard(getActivity(), passwordEdit.getWindowToken());
                }


            }
        });

        modbusAddressEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Master mode forces the address to 0; setText re-enters this watcher, which
                    // then sees "0" and stops.
                    if (modbusIsSlave == 0) {
                        if (!modbusAddressEdit.getText().toString().equals("0")) {
                            modbusAddressEdit.setText(String.valueOf(0));
                            modbusAddress = 0;
                        }

                    } else {
                        // Slave mode clamps to 1..60: 75 becomes 60, and 0 becomes
                        // pan27Info.modbus_addr. Empty or non-numeric text throws in parseInt and
                        // is caught, leaving modbusAddress as it was.
                        modbusAddress = Integer.parseInt(modbusAddressEdit.getText().toString());

                        if (modbusAddress > 60) {
                            modbusAddress = 60;
                            modbusAddressEdit.setText(String.valueOf(60));
                        } else if (modbusAddress < 1) {
                            modbusAddress = pan27Info.modbus_addr;
                            modbusAddressEdit.setText(String.valueOf(modbusAddress));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The array order is tied to the case numbers below; inserting a language means
                // renumbering the cases as well.
                final String[] langList = new String[]{"English", "繁體中文", "日本語", "Dutch",
                        "Español", "Português", "čeština", "Deutsch", "le français", "Tiếng Việt", "suomi"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.string_builder_title_change_language);
                builder.setItems(langList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        languageEdit.setText(langList[which]);
                        switch (which) {
                            case 0:
                                // Only traditional Chinese and Dutch set a region; the others pass
                                // an empty country.
                                applyLocale("en", "");
                                break;
                            case 1:
                                applyLocale("zh", "TW");
                                break;
                            case 2:
                                applyLocale("ja", "");
                                break;
                            case 3:
                                applyLocale("nl", "NL");
                                break;
                            case 4:
                                applyLocale("es", "");
                                break;
                            case 5:
                                applyLocale("pt", "");
                                break;
                            case 6:
                                applyLocale("cs", "");
                                break;
                            case 7:
                                applyLocale("de", "");
                                break;
                            case 8:
                                applyLocale("fr", "");
                                break;
                            case 9:
                                applyLocale("vi", "");
                                break;
                            case 10:
                                applyLocale("fi", "");
                                break;


                        }
                    }
                });
                builder.setNegativeButton(R.string.string_button_cancel, null);
                builder.create().show();
            }
        });

        rebootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the firmware update and shows the loading dialog that UPDATE_FIRMWARE
                // closes.
                DeviceCommands.updateFirmware(getActivity());
                loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_builder_loading));
            }
        });

        timezoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the cached NTP parts so the dialog waits for fresh replies; the
                // daylight-saving flag and range are not reset here.
                Global_Value.timezoneCode = -1;
                ntpServerName = null;
                syncTime = -1;
                DeviceCommands.requestNtpSettings(getActivity());
                loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_builder_loading));
                timeoutTimer = new CountDownTimer(10000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            // Timeout path: it runs only while the loading dialog is still up,
                            // meaning showDaylightSettingsIfReady has not opened the dialog yet,
                            // and it opens the dialog with whatever parts have arrived.
                            DialogHelper.showNtpSettings(getActivity(), ntpServerName, Global_Value.timezoneCode, syncTime, daylightSavingEnable, daylightRange);
                        }
                    }
                }.start();
            }
        });

        wifiModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String wifiModeItem[];
                // gatewayModel 1 offers only AP and STA; the case numbers below follow the array
                // order, so index 2, Wi-Fi off, can only come from the three-item list.
                if (Global_Value.gatewayModel == 1) {
                    wifiModeItem = new String[]{getString(R.string.string_builder_apmode), getString(R.string.string_builder_stamode)};
                } else {
                    wifiModeItem = new String[]{getString(R.string.string_builder_apmode), getString(R.string.string_builder_stamode), getString(R.string.string_builder_offmode)};
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.string_builder_wifimode);
                builder.setItems(wifiModeItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // 0 opens the AP dialog, 1 starts the STA flow through a scan or
                                // the stored password, 2 turns Wi-Fi off.
                                showApModeDialog();
                                break;
                            case 1:
                                requestWifiScan();
                                break;
                            case 2:
                                disableWifi();
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location, null);
                // Kept in fields so the GET_LOCATION reply to the GPS button can fill them.
                dialogLatitudeEdit = (EditText) dialogView.findViewById(R.id.latitude);
                dialogLongitudeEdit = (EditText) dialogView.findViewById(R.id.longitude);
                ImageView gpsButton = (ImageView) dialogView.findViewById(R.id.btn_gps);
                // The GPS button needs location permission; once it is granted GPSService is
                // started.
                gpsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestLocationAccess();
                    }
                });

                builder.setTitle(R.string.string_builder_set_location);
                builder.setView(dialogView);
                builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String latitude = dialogLatitudeEdit.getText().toString();
                        String longitude = dialogLongitudeEdit.getText().toString();
                        // An empty field makes OK do nothing, and an unparsable number returns
                        // early. Out-of-range values empty the offending field, latitude checked
                        // first, and nothing is sent; the dialog still closes, as builder buttons
                        // dismiss it.
                        if (!(latitude.equals("") || longitude.equals(""))) {
                            try {
                                Float.parseFloat(latitude);
                                Float.parseFloat(longitude);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            if (Float.parseFloat(latitude) > 90 || Float.parseFloat(latitude) < -90) {
                                dialogLatitudeEdit.setText("");
                            } else if (Float.parseFloat(longitude) > 180 || Float.parseFloat(longitude) < -180) {
                                dialogLongitudeEdit.setText("");
                            } else {

                                DeviceCommands.setLocation(getActivity(), Float.parseFloat(longitude), Float.parseFloat(latitude));

                                // Reads the location back from the gateway 1 s after setting it.
                                new CountDownTimer(1000L, 1000L) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        DeviceCommands.requestLocation(getActivity());
                                    }
                                }.start();
                                ViewUtil.hideKeyboard(getActivity(), dialogView.findViewById(R.id.longitude).getWindowToken());
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ViewUtil.hideKeyboard(getActivity(), dialogView.findViewById(R.id.longitude).getWindowToken());
                    }
                });
                builder.show();
            }
        });

        hostNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_host_name, null);
                final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
                editText.setText(Global_Value.currentHostName);
                editText.setSelection(editText.getText().toString().length());
                builder.setTitle(R.string.string_builder_set_host_name);
                builder.setView(dialogView);
                builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row shows the new name at once without waiting for a reply; an empty
                        // name is sent as is.
                        String hostName = editText.getText().toString();
                        DeviceCommands.setHostName(getActivity(), hostName);
                        hostNameEdit.setText(hostName);
                        ViewUtil.hideKeyboard(getActivity(), editText.getWindowToken());
                    }
                });
                builder.setNegativeButton(R.string.string_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ViewUtil.hideKeyboard(getActivity(), editText.getWindowToken());
                    }
                });
                builder.show();
            }
        });

        // Reboot, backup and restore each ask for confirmation first; restore asks twice.
        rebootRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmReboot(getActivity());
            }
        });

        backupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmBackup(getActivity());
            }
        });

        restoreRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRestoreWarning(getActivity());
            }
        });

        webLoginRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the gateway's own web page in the in-app web dialog, passing the login
                // from DeviceCommands.
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://" + DeviceCommands.gatewayHost);
                bundle.putString("account", DeviceCommands.userName);
                bundle.putString("password", DeviceCommands.password);

                IconAdapter dialogFragment = new IconAdapter();
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getFragmentManager(), "web");
            }
        });

        helpRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showSupport(getActivity());
            }
        });

        manualRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showInstructions(getActivity());
            }
        });

        // The forIOTicular build shows its own panel and hides the PAN27 title label, the location
        // row and the sunrise box.
        if (Global_Value.forIOTicular) {
            ioticularPanel.setVisibility(View.VISIBLE);
            pan27TitleLabel.setVisibility(View.GONE);
            locationEdit.setVisibility(View.GONE);
            locationButton.setVisibility(View.GONE);
            sunCheck.setVisibility(View.GONE);
        }
        syncRow.setVisibility(View.VISIBLE);
        syncRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCommands.refreshDevices(getActivity());
            }
        });
        // The clear row runs the return-route deletion walk in showSensorPairing.
        clearRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSensorPairing();
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks that all three fields are filled, that the old password equals
                // gatewayInfo.password, and that the new password equals the confirmation, with
                // one toast per failed check.
                String oldPasswordText = oldPasswordEdit.getText().toString();
                String newPasswordText = newPasswordEdit.getText().toString();
                String confirmPasswordText = confirmPasswordEdit.getText().toString();
                if (oldPasswordText.isEmpty() || newPasswordText.isEmpty() || confirmPasswordText.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.string_message_cant_empty, Toast.LENGTH_SHORT).show();
                } else {
                    if (!oldPasswordText.equals(Global_Value.gatewayInfo.password)) {
                        Toast.makeText(getActivity(), getString(R.string.string_message_password_not_correct), Toast.LENGTH_SHORT).show();
                    } else if (!newPasswordText.equals(confirmPasswordText)) {
                        Toast.makeText(getActivity(), getString(R.string.string_message_password_not_matched), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        guideEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Which guide opens depends on the build flags, tested in this order.
                if (Global_Value.forAirLive) {
                    DialogHelper.showQuickGuide(getActivity());
                } else if (Global_Value.forSiSolar) {
                    // A PDF guide opened through an online document viewer inside the in-app web
                    // dialog.
                    String url = "http://docs.google.com/gview?embedded=true&url=" + "https://www.partner.example/iothome/PSC03_JP.pdf";
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    IconAdapter dialogFragment = new IconAdapter();
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(getFragmentManager(), "web");
                } else if (Global_Value.forIBlink) {
                    DialogHelper.showSetupGuide(getActivity());
                } else if (Global_Value.forBluguard) {
                    DialogHelper.showUserGuide(getActivity());
                } else {
                    DialogHelper.showGuide(getActivity());
                }
            }
        });


        // Asks DeviceCommands to reload app data.
        debugModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCommands.reloadData(getActivity());
            }
        });
        debugSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends one removal request per registered device token, each wrapped as
                // {"registeredDevices":[{"token":...}]}; a failure on one is logged and the loop
                // goes on.
                for (RegisterDevice rd : Global_Value.registerDevices) {
                    try {
                        JSONObject jObject = new JSONObject();
                        jObject.put("token", rd.token);

                        JSONArray jArray = new JSONArray();
                        jArray.put(jObject);

                        JSONObject profileUpdate = new JSONObject();
                        profileUpdate.put("registeredDevices", jArray);

                        DeviceCommands.removeRegisteredDevices(getActivity(), profileUpdate);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        debugAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the enabledeviceevent command to the gateway.
                String updateSocketAddress = "http://" + DeviceCommands.gatewayHost + "/network.cgi?enabledeviceevent";
                DeviceCommands.sendCommand(getActivity(), updateSocketAddress, 100, -1);
            }
        });
        debugRebootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gateways below version 2 clear devices with argument 0; newer ones reset them.
                if (Global_Value.GatewayVersionInt < 2) {
                    DeviceCommands.clearDevices(getActivity(), 0);
                } else {
                    DeviceCommands.resetDevices(getActivity());
                }
            }
        });
        debugLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs DeviceCommands.runDiagnostics.
                DeviceCommands.runDiagnostics(getActivity());
            }
        });
        debugVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends cmd 94 to MainActivity; applyDebugMode shows this button only when
                // Global_Value.voice is set.
                Bundle bundle = new Bundle();
                bundle.putInt("cmd", 94);
                Intent intent = new Intent("MainActivity");
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        debugRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only the entry whose token matches this app's registered device, sending
                // the removal and dropping it from the local list. The break right after remove is
                // needed: continuing the for-each over a modified list would throw
                // ConcurrentModificationException.
                for (RegisterDevice rd : Global_Value.registerDevices) {
                    if (!rd.token.equals(Global_Value.mRegisteredDevice.token)) {
                        continue;
                    }
                    try {
                        JSONObject jObject = new JSONObject();
                        jObject.put("token", rd.token);

                        JSONArray jArray = new JSONArray();
                        jArray.put(jObject);

                        JSONObject profileUpdate = new JSONObject();
                        profileUpdate.put("registeredDevices", jArray);

                        DeviceCommands.removeRegisteredDevices(getActivity(), profileUpdate);
                        Global_Value.registerDevices.remove(rd);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }
        });
        // Hidden here and in applyDebugMode's off branch; the on branch does not show it.
        debugClearAllButton.setVisibility(View.GONE);
        debugClearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Warning");
                alertDialog.setMessage("Clear All Devices?");
                alertDialog.setNegativeButton(R.string.string_button_cancel, null);
                alertDialog.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Gateways below version 2 clear everything in one call; newer ones get
                        // one clear per interface home_id.
                        if (Global_Value.GatewayVersionInt < 2) {
                            DeviceCommands.clearAllDevices(getActivity());
                        } else {
                            for (Interface iface : Global_Value.interfaces) {
                                DeviceCommands.clearInterfaceDevices(getActivity(), iface.home_id);
                            }
                        }
                    }
                });
                alertDialog.create().show();
            }
        });
        debugEmptyButton.setVisibility(View.GONE);
        debugEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Tapping the row toasts gGatewayVersion_date, while the version row shows
        // gGatewayVersion_date2.
        firmwareDateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), Global_Value.gGatewayVersion_date, Toast.LENGTH_LONG).show();
            }
        });

        masterModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Master mode: the address becomes 0, masterPanel is shown and slavePanel hidden.
                modbusIsSlave = 0;
                slaveModeButton.setBackgroundResource(R.drawable.bg_edittext_gray);
                masterModeButton.setBackgroundResource(R.drawable.bg_yellow);
                modbusAddressEdit.setText("0");
                slavePanel.setVisibility(View.GONE);
                masterPanel.setVisibility(View.VISIBLE);
            }
        });
        slaveModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modbusIsSlave = 1;
                masterModeButton.setBackgroundResource(R.drawable.bg_edittext_gray);
                slaveModeButton.setBackgroundResource(R.drawable.bg_yellow);
                // Switching to slave restores the last address when the field still shows the
                // master value 0.
                if (modbusAddressEdit.getText().toString().equals("0")) {
                    modbusAddressEdit.setText(String.valueOf(modbusAddress));
                }
                slavePanel.setVisibility(View.VISIBLE);
                masterPanel.setVisibility(View.GONE);
            }
        });
        modbusAddressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean empty;
                ArrayList<String> addressList = new ArrayList<>();
                // Offers addresses 1..60 not taken by a sensor, where address i counts as taken
                // when a sensor's device uid equals 1025 + i; a sensor with uid 1030 removes 5.
                for (int i = 1; i <= 60; i++) {
                    empty = false;
                    for (alnenix.com.Main.Defined.Sensor s : Global_Value.sensors) {
                        if ((s.getDevice().uid - 1025) == i) {
                            empty = true;
                            break;
                        }
                    }
                    if (!empty) {
                        addressList.add(String.valueOf(i));
                    }
                }
                DialogHelper.showAddressPicker(getActivity(), modbusAddressEdit, addressList);
            }
        });

        slaveAddressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In-use addresses are the PAN27 devices with uid above 1025, listed as uid minus
                // 1025; free ones are found as in the address picker above. The range picker opens
                // only when both lists are non-empty.
                ArrayList<String> inuseAddressList = new ArrayList<>();
                for (Interface i : Global_Value.interfaces) {
                    if (i.home_id.equals("PAN27")) {
                        for (Device d : i.devices) {
                            if (d.uid > 1025) {
                                inuseAddressList.add(String.valueOf(d.uid - 1025));
                            }
                        }
                    }
                }
                boolean empty;
                ArrayList<String> emptyAddressList = new ArrayList<>();
                for (int i = 1; i <= 60; i++) {
                    empty = false;
                    for (alnenix.com.Main.Defined.Sensor s : Global_Value.sensors) {
                        if ((s.getDevice().uid - 1025) == i) {
                            empty = true;
                            break;
                        }
                    }
                    if (!empty) {
                        emptyAddressList.add(String.valueOf(i));
                    }
                }
                if ((inuseAddressList.size() == 0) || (emptyAddressList.size() == 0)) {
                    return;
                }
                DialogHelper.showAddressRangePicker(getActivity(), slaveAddressEdit, inuseAddressList, emptyAddressList);
            }
        });

        pan27CommitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent while the address field is empty. Mode and address go first; in
                // master mode a range typed as "min to max" follows and the field is cleared, e.g.
                // "3 to 8" sends 3 and 8. A malformed range is caught and stays in the field.
                if (!modbusAddressEdit.getText().toString().isEmpty()) {
                    DeviceCommands.setModbusMode(getActivity(), modbusIsSlave, modbusAddress);
                    if (modbusIsSlave == 0) {
                        if (!slaveAddressEdit.getText().toString().isEmpty()) {
                            try {
                                final int min = Integer.parseInt(slaveAddressEdit.getText().toString().split(" to ")[0]);
                                final int max = Integer.parseInt(slaveAddressEdit.getText().toString().split(" to ")[1]);
                                DeviceCommands.setSlaveRange(getActivity(), min, max);
                                slaveAddressEdit.setText("");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }

                    }
                }

            }
        });

        // Asks the gateway to reboot its USB side.
        rebootUsbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceCommands.rebootUsb(getActivity());
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyMainActivity();
            }
        });
    }


    // Turns Wi-Fi off on a worker thread: setwifimode=OFF, a 1 s pause, then wificommit. The
    // progress dialog opened in onPreExecute closes in onPostExecute, which writes the OFF row
    // text and a success toast.
    class SetWifiOffTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            String wifiUrl = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setwifimode=OFF";
            wifiUrl = wifiUrl.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), wifiUrl, 100, -1);
            try {
                Thread.sleep(1000L);
                String stawifiUrl = "http://" + DeviceCommands.gatewayHost + "/network.cgi?wificommit";
                stawifiUrl = stawifiUrl.replace(" ", "%20");
                DeviceCommands.sendCommand(getActivity(), stawifiUrl, 100, -1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Row text comes from the string_UI_setting_mode template with "OFF" and an empty
            // SSID.
            String modeString = getString(R.string.string_UI_setting_mode, "OFF", "");
            wifiModeEdit.setText(modeString);
            Toast.makeText(getActivity(), R.string.string_UI_success, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_builder_loading));
        }

    }

    // Sends STA SSID, password and mode STA, then wificommit after 1 s. Uri.encode already escapes
    // spaces, so "My Net" becomes "My%20Net" and the later replace finds nothing to change.
    // Afterwards the platform matched in gPlatform asks the user to log out, while others re-read
    // the Wi-Fi mode after 5 s.
    class SetStaWifiTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        String ssid;
        String password;

        @Override
        protected String doInBackground(String... params) {
            ssid = params[0];
            password = params[1];
            String urlSSID = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setstassid=" + Uri.encode(ssid);
            urlSSID = urlSSID.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), urlSSID, 100, -1);
            String urlPWD = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setstapwd=" + Uri.encode(password);
            urlPWD = urlPWD.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), urlPWD, 100, -1);
            String urlSet = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setwifimode=STA";
            urlSet = urlSet.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), urlSet, 100, -1);
            try {
                Thread.sleep(1000L);
                String stawifiUrl = "http://" + DeviceCommands.gatewayHost + "/network.cgi?wificommit";
                stawifiUrl = stawifiUrl.replace(" ", "%20");
                DeviceCommands.sendCommand(getActivity(), stawifiUrl, 100, -1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;

        }

        @Override
        public void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (Global_Value.gPlatform.equals("PSC05")) {

                confirmLogout(getActivity());

            } else {

                scheduleReconnect();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_builder_loading));
        }
    }

    // The same sequence for AP, except that the 1 s pause before the commit happens only when
    // GatewayVersionInt is above 2.
    class SetApWifiTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        String ssid;
        String password;

        @Override
        protected String doInBackground(String... params) {
            ssid = params[0];
            password = params[1];
            String urlSSID = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setapssid=" + Uri.encode(ssid);
            urlSSID = urlSSID.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), urlSSID, 100, -1);
            String urlPWD = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setappwd=" + Uri.encode(password);
            urlPWD = urlPWD.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), urlPWD, 100, -1);
            String urlSet = "http://" + DeviceCommands.gatewayHost + "/network.cgi?setwifimode=AP";
            urlSet = urlSet.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), urlSet, 100, -1);
            try {
                if (Global_Value.GatewayVersionInt > 2) {
                    Thread.sleep(1000L);
                }
                String wifiUrl = "http://" + DeviceCommands.gatewayHost + "/network.cgi?wificommit";
                wifiUrl = wifiUrl.replace(" ", "%20");
                DeviceCommands.sendCommand(getActivity(), wifiUrl, 100, -1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;

        }

        @Override
        public void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (Global_Value.gPlatform.equals("PSC05")) {

                confirmLogout(getActivity());

            } else {

                scheduleReconnect();

            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_builder_loading));
        }

    }

    // Waits 5 s and then requests the Wi-Fi mode again, leaving the gateway time to apply the
    // committed change before the read.
    public void scheduleReconnect() {
        new CountDownTimer(5000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                DeviceCommands.requestWifiMode(getActivity());
            }
        }.start();
    }

    // OK reboots the gateway on a worker thread, then shows a message whose OK sends the
    // MainActivity broadcast.
    public void confirmReboot(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.string_builder_title_confirm_reboot));
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        DeviceCommands.reboot(context);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.string_message_reoot);
                        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyMainActivity();
                            }
                        });
                        builder.show();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.string_button_cancel, null);
        builder.create().show();

    }

    // Title size is 35 in landscape or 40 in portrait, divided by the text scale, e.g. 40 / 2.0 =
    // 20, with ViewUtil's text scaling applied afterwards.
    public void updateTitleSize() {
        float h = ViewUtil.getTextScale(getActivity());
        titleView.setTextSize((Global_Value.landScapeMode) ? (35.0F / h) : (40.0F / h));
        ViewUtil.applyTextScale(getActivity(), titleView);
    }

    // Sends the whole registered-device record, including the edited username, email and password,
    // as {"registeredDevices":[{...}]}; errors are only logged. Global_Value.mRegisteredDevice
    // must be non-null, which the save button checks before calling.
    public void saveRegisteredDevice() {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("app_id", Global_Value.mRegisteredDevice.app_id);
            jObject.put("password", Global_Value.mRegisteredDevice.password);
            jObject.put("gateway_name", Global_Value.mRegisteredDevice.gateway_name);
            jObject.put("platform", Global_Value.mRegisteredDevice.platform);
            jObject.put("ver", Global_Value.mRegisteredDevice.ver);
            jObject.put("username", Global_Value.mRegisteredDevice.username);
            jObject.put("email", Global_Value.mRegisteredDevice.email);
            jObject.put("token", Global_Value.mRegisteredDevice.token);
            jObject.put("update_ts", Global_Value.mRegisteredDevice.update_ts);

            JSONArray jArray = new JSONArray();
            jArray.put(jObject);

            JSONObject profileUpdate = new JSONObject();
            profileUpdate.put("registeredDevices", jArray);

            DeviceCommands.updateRegisteredDevice(getActivity(), profileUpdate);

        } catch (Exception e) {
            Log.e("settingfragment", "Error: " + e.getMessage());

        }
    }

    // Looks for the interface with home_id "PAN27" and takes pan27Info from its first device with
    // uid 1025 or 257. The panel and the Modbus mode show when that interface exists and hide
    // otherwise; if the interface has neither device, pan27Info keeps its earlier value.
    public void refreshPan27Panel() {
        Boolean found = false;
        for (Interface i : Global_Value.interfaces) {
            if (i.home_id.equals("PAN27")) {
                found = true;

                for (Device device : i.devices) {
                    if (device.uid == 1025 || device.uid == 257) {
                        pan27Info = device.pan27Info;
                        break;
                    }
                }
                break;
            }
        }
        if (found) {
            pan27Panel.setVisibility(View.VISIBLE);
            refreshModbusMode();
        } else {
            pan27Panel.setVisibility(View.GONE);
        }
    }

    // Sends only the reads whose cached values are missing; it runs first in the setup chain.
    // Coordinates come from Global_Value text when set, and a coordinate still at -1000 afterwards
    // triggers a location request. A particular gateway name switches debug mode on at start.
    public void requestInitialSettings() {
        if (Global_Value.timezoneCode < 0) {
            DeviceCommands.requestTimezone(getActivity());
        }
        if (Global_Value.GatewayVersionInt < 2) {
            if (Global_Value.gDoSceneMode < 0) {
                DeviceCommands.requestDoSceneMode(getActivity());
            }
        }
        if (Global_Value.WifiMode.isEmpty()) {

            DeviceCommands.requestWifiMode(getActivity());

        }
        if ((Global_Value.gGatewayVersion >= 1.78) && (socketAddress == null || socketPort == null)) {
            DeviceCommands.requestSocketAddress(getActivity());
            DeviceCommands.requestSocketPort(getActivity());
        }
        if (!Global_Value.forIOTicular) {
            try {
                // Both parses share one try, so a bad latitude string also skips longitude parsing
                // and leaves it at its current value.
                if (!Global_Value.latitude.isEmpty()) {
                    latitude = Float.parseFloat(Global_Value.latitude);
                }
                if (!Global_Value.longitude.isEmpty()) {
                    longitude = Float.parseFloat(Global_Value.longitude);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (longitude != -1000 && latitude != -1000) {
                latitudeText = String.valueOf(latitude);
                longitudeText = String.valueOf(longitude);
                updateLocationText();
            } else {
                DeviceCommands.requestLocation(getActivity());
            }
            if (Global_Value.GatewayVersionInt < 2) {
                if (Global_Value.sunrisesunsetEnable == -1) {
                    DeviceCommands.requestSunriseSunsetEnable(getActivity());
                }
            }
        }
        if (Global_Value.gatewayInfo.gatewayName.equals("!@ice")) {
            Global_Value.DebugMode = true;
            applyDebugMode();
        }

    }

    // Called after each NTP reply; opens the NTP dialog once server name, sync time above 0 and
    // timezone code above 0 are present, and on gateways below version 2 also a daylight flag of 0
    // or more and a non-empty range. If a loading dialog is up while a timer exists, both are
    // cleared first, so the timeout cannot open a second dialog.
    public void showDaylightSettingsIfReady() {

        if (Global_Value.GatewayVersionInt < 2) {
            if (ntpServerName != null && syncTime > 0 && Global_Value.timezoneCode > 0 && daylightSavingEnable >= 0 && daylightRange.length > 0) {
                if (timeoutTimer != null) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }
                }
                DialogHelper.showNtpSettings(getActivity(), ntpServerName, Global_Value.timezoneCode, syncTime, daylightSavingEnable, daylightRange);
            }
        } else {
            if (ntpServerName != null && syncTime > 0 && Global_Value.timezoneCode > 0) {
                if (timeoutTimer != null) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }
                }

                DialogHelper.showNtpSettings(getActivity(), ntpServerName, Global_Value.timezoneCode, syncTime, daylightSavingEnable, daylightRange);
            }
        }
    }

    // Copies mode and address from pan27Info into the Modbus controls: master (0) shows address 0
    // and masterPanel, slave shows the stored address and slavePanel. Setting the text fires the
    // address watcher, which clamps a slave address to 1..60. Both address fields are made
    // non-focusable so taps open the pickers.
    public void refreshModbusMode() {
        modbusIsSlave = pan27Info.modbus_is_slave;
        modbusAddress = pan27Info.modbus_addr;
        if (modbusIsSlave == 0) {
            masterModeButton.setBackgroundResource(R.drawable.bg_yellow);
            slaveModeButton.setBackgroundResource(R.drawable.bg_edittext_gray);
            modbusAddressEdit.setText("0");
            slavePanel.setVisibility(View.GONE);
            masterPanel.setVisibility(View.VISIBLE);
        } else {
            slaveModeButton.setBackgroundResource(R.drawable.bg_yellow);
            masterModeButton.setBackgroundResource(R.drawable.bg_edittext_gray);
            modbusAddressEdit.setText(String.valueOf(modbusAddress));
            slavePanel.setVisibility(View.VISIBLE);
            masterPanel.setVisibility(View.GONE);
        }
        modbusAddressEdit.setFocusable(false);
        slaveAddressEdit.setFocusable(false);
    }

    // Builds the accelerometer listener used while debug mode is on; it must run before
    // registerShakeSensor.
    public void createShakeListener() {
        shakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Only accelerometer events are handled; other sensor types return early.
                if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    return;
                }
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // Counts as a shake when any axis exceeds 17 m/s², about 1.7 times standard
                // gravity of 9.81.
                if (Math.abs(x) > 17
                        || Math.abs(y) > 17
                        || Math.abs(z) > 17) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
    }

    // Packs eight 0/1 flags into one integer for the gateway; only a value of exactly 1 sets its
    // bit. With pro_macro at index 2 and user_lock at index 7 on, the value is 4 + 128 = 132.
    // clear_all and pro_schedule have no checkbox here and keep their cloned values.
    public void pushCheckBoxState() {
        int value = 0;
        // each enabled option sets one bit, in this order
        int[] array = new int[]{checkBoxState.show_macro_scene, checkBoxState.clear_all, checkBoxState.pro_macro, checkBoxState.pro_room, checkBoxState.pro_scene, checkBoxState.pro_schedule, checkBoxState.siren, checkBoxState.user_lock};
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == 1) {
                // Math.pow returns a double; the cast is exact for powers up to 2^7.
                value += (int) Math.pow(2, i);
            }
        }
        DeviceCommands.setCheckBoxFlags(getActivity(), value);
    }

    // Sets initial states and attaches the listeners. For most boxes the state is set before the
    // listener is attached, so startup does not send values back; later refreshCheckBoxes calls
    // run with listeners attached, so a box whose state changes fires its listener then.
    public void setupCheckBoxes() {
        refreshCheckBoxes();
        // The preference stores 1 or 0; the change is broadcast to DeviceFragment after 100 ms.
        cameraPreviewCheck.setChecked((AppPreferences.getCameraPreview(getActivity()) == 1));
        cameraPreviewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setCameraPreview(getActivity(), (isChecked) ? 1 : 0);
                ViewUtil.broadcastDelayed(getActivity(), 100, DeviceFragment.updateAction);
            }
        });
        backgroundAnimCheck.setChecked(AppPreferences.isBackgroundAnimation(getActivity()));
        backgroundAnimCheck.setVisibility(View.GONE);
        if (!Global_Value.UseWeather) {
            backgroundAnimCheck.setVisibility(View.GONE);
        } else {
            backgroundAnimCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppPreferences.setBackgroundAnimation(getActivity(), isChecked);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyMainActivity();
                        }
                    }, 500L);
                }
            });
        }
        lostDevicesCheck.setChecked(AppPreferences.isShowLostDevices(getActivity()));
        lostDevicesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setShowLostDevices(getActivity(), isChecked);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-applies lost-device visibility across Global_Value.interfaces 500 ms
                        // after the preference change.
                        DeviceSyncUtil.updateLostDevices(getActivity(), Global_Value.interfaces, false);
                    }
                }, 500L);
            }
        });
        // The remote-unlock box is shown only for forSiSolar, though its listener is attached
        // either way.
        if (!Global_Value.forSiSolar) {
            remoteUnlockCheck.setVisibility(View.GONE);
        }
        remoteUnlockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This flag is sent on its own command, not through pushCheckBoxState's bit mask.
                checkBoxState2.sisolar_remote_unlock = (isChecked) ? 1 : 0;
                DeviceCommands.setRemoteUnlock(getActivity(), checkBoxState2.sisolar_remote_unlock);
            }
        });
        securityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setSecurityShortcut(getActivity(), isChecked);

                Bundle bundle = new Bundle();
                // Both shortcut boxes save their preference and then send cmd 103 on
                // MainFragment's action.
                bundle.putInt("cmd", 103);
                Intent intent = new Intent(MainFragment.actionName);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        cameraShortcutCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setCameraShortcut(getActivity(), isChecked);
                Bundle bundle = new Bundle();
                bundle.putInt("cmd", 103);
                Intent intent = new Intent(MainFragment.actionName);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });


        directLoginCheck.setChecked(AppPreferences.isDirectLogin(getActivity()));
        directLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setDirectLogin(getActivity(), Boolean.valueOf(isChecked));
            }
        });

        // Each of these boxes edits one field of checkBoxState and re-sends the whole mask.
        roomCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBoxState.pro_room = (isChecked) ? 1 : 0;
                pushCheckBoxState();
            }
        });
        sceneCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBoxState.pro_scene = (isChecked) ? 1 : 0;
                pushCheckBoxState();
            }
        });
        macroCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBoxState.pro_macro = (isChecked) ? 1 : 0;
                pushCheckBoxState();
            }
        });
        settingLockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // locking needs a super password; ask for one first if none is set
                if (Global_Value.SUpwd.isEmpty() && isChecked) {
                    // Unchecking re-enters this listener with false, which takes the else branch
                    // and pushes user_lock 0.
                    settingLockCheck.setChecked(false);
                    DialogHelper.showSuperPasswordSetup(getActivity(), "SetSUPwd_setting");
                } else {
                    checkBoxState.user_lock = (isChecked) ? 1 : 0;
                    pushCheckBoxState();
                }
            }
        });
        gatewayLockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skipped while GET_ENABLE_LOCK sets the box; otherwise the new lock state is sent
                // and MainFragment's lock icon follows it.
                if (!suppressCheckListener) {
                    Global_Value.gEnableLock = (isChecked) ? 1 : 0;
                    DeviceCommands.setEnableLock(getActivity(), Global_Value.gEnableLock);
                    MainFragment.lockIcon.setVisibility((Global_Value.gEnableLock == 1) ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        hiddenMacroCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBoxState.show_macro_scene = (isChecked) ? 1 : 0;
                pushCheckBoxState();
            }
        });
        securityCheck.setChecked(AppPreferences.isSecurityShortcut(getActivity()));
        cameraShortcutCheck.setChecked(AppPreferences.isCameraShortcut(getActivity()));
        // Gateways with GatewayVersionInt 2 or more hide the sunrise, do-scene and siren boxes,
        // and those never get listeners.
        if (Global_Value.GatewayVersionInt >= 2) {
            sunCheck.setVisibility(View.GONE);
            doSceneCheck.setVisibility(View.GONE);
            sirenCheck.setVisibility(View.GONE);
        } else {
            refreshCheckBoxState2();
            sunCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DeviceCommands.setSunriseSunsetEnable(getActivity(), (isChecked) ? 1 : 0);
                }
            });
            doSceneCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Do-scene mode is sent, cached in Global_Value, and DeviceFragment is told to
                    // update after 100 ms.
                    DeviceCommands.setDoSceneMode(getActivity(), (isChecked) ? 1 : 0);
                    Global_Value.gDoSceneMode = (isChecked) ? 1 : 0;
                    ViewUtil.broadcastDelayed(getActivity(), 100, DeviceFragment.updateAction);
                }
            });
            sirenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkBoxState.siren = (isChecked) ? 1 : 0;
                    pushCheckBoxState();
                }
            });
        }
    }

    // Shows the cloud rows with connect, auth-code and disconnect handlers on gateways of version
    // 1.78 or newer, split at 2.0 into two branches that attach the same handlers; older gateways
    // hide both cloud layouts.
    public void setupCloudRows() {
        if ((Global_Value.gGatewayVersion < 2.0) && (Global_Value.gGatewayVersion >= 1.78)) {
            cloudLayout.setVisibility(View.VISIBLE);
            cloudConnectRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCloudDialog();
                }
            });
            authCodeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceCommands.requestAuthCode(getActivity());
                }
            });
            cloudDisconnectRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDisconnectDialog();
                }
            });
        } else if (Global_Value.gGatewayVersion >= 2.0) {
            cloudLayout.setVisibility(View.VISIBLE);
            cloudConnectRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCloudDialog();
                }
            });
            authCodeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceCommands.requestAuthCode(getActivity());
                }
            });
            cloudDisconnectRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDisconnectDialog();
                }
            });
        } else {
            cloudLayout.setVisibility(View.GONE);
            cloudPanelTwo.setVisibility(View.GONE);
        }
    }

    // Shows "lat, lon" only when both texts are set, e.g. "25.03, 121.56"; otherwise the row is
    // blank.
    public void updateLocationText() {
        String text = (longitudeText.equals("") || latitudeText.equals("")) ? "" : latitudeText + ", " + longitudeText;
        locationEdit.setText(text);
    }

    // Shows or hides the debug buttons and starts or stops shake detection to match
    // Global_Value.DebugMode. The voice button appears only with Global_Value.voice set, and
    // debugAddressButton and debugClearAllButton are hidden when off but not shown when on.
    public void applyDebugMode() {
        if (Global_Value.DebugMode) {
            debugModeButton.setVisibility(View.VISIBLE);
            debugSyncButton.setVisibility(View.VISIBLE);
            debugRebootButton.setVisibility(View.VISIBLE);
            debugLogoutButton.setVisibility(View.VISIBLE);
            if (Global_Value.voice) {
                debugVoiceButton.setVisibility(View.VISIBLE);
            }
            debugRemoveButton.setVisibility(View.VISIBLE);
            debugEmptyButton.setVisibility(View.VISIBLE);
            registerShakeSensor();
        } else {
            debugModeButton.setVisibility(View.GONE);
            debugSyncButton.setVisibility(View.GONE);
            debugAddressButton.setVisibility(View.GONE);
            debugRebootButton.setVisibility(View.GONE);
            debugLogoutButton.setVisibility(View.GONE);
            debugVoiceButton.setVisibility(View.GONE);
            debugRemoveButton.setVisibility(View.GONE);
            debugClearAllButton.setVisibility(View.GONE);
            debugEmptyButton.setVisibility(View.GONE);
            if (sensorManager != null) {
                sensorManager.unregisterListener(shakeListener);
            }
        }
    }

    // Re-reads the checkbox state: checkBoxState becomes a clone of Global_Value.checkBoxInfo, so
    // later local edits do not change the shared object; if cloning fails the old copy stays.
    public void refreshCheckBoxes() {
        Log.e("dev", "updateCheckBox");
        try {
            checkBoxState = (CheckBoxInfo) Global_Value.checkBoxInfo.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The siren box is visible only on gateways below version 2 with the platform string
        // tested here.
        sirenCheck.setVisibility((Global_Value.GatewayVersionInt < 2 && Global_Value.gPlatform.equals("PSC03")) ? View.VISIBLE : View.GONE);
        roomCheck.setChecked(checkBoxState.pro_room == 1);
        sceneCheck.setChecked(checkBoxState.pro_scene == 1);
        macroCheck.setChecked(checkBoxState.pro_macro == 1);
        settingLockCheck.setChecked(checkBoxState.user_lock == 1);
        sirenCheck.setChecked(checkBoxState.siren == 1);
        hiddenMacroCheck.setChecked(checkBoxState.show_macro_scene == 1);
        // These three boxes read Global_Value fields directly, not checkBoxState.
        gatewayLockCheck.setChecked(Global_Value.gEnableLock == 1);
        sunCheck.setChecked(Global_Value.sunrisesunsetEnable == 1);
        doSceneCheck.setChecked(Global_Value.gDoSceneMode == 1);
    }

    // Same clone-and-apply step for the second flag set, which drives only the remote-unlock box.
    public void refreshCheckBoxState2() {
        try {
            checkBoxState2 = (CheckBoxInfo2) Global_Value.checkBoxInfo2.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        remoteUnlockCheck.setChecked(checkBoxState2.sisolar_remote_unlock == 1);
    }

    // The order matters: the shake listener exists before anything can register it;
    // requestInitialSettings may call applyDebugMode, which needs the views from onCreateView; and
    // populateSettingsInfo runs after refreshPan27Panel so the userFunc flag can still hide the
    // PAN27 panel.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createShakeListener();
        requestInitialSettings();
        refreshPan27Panel();
        populateSettingsInfo();
        setupListeners();
        setupCheckBoxes();
        populateBackgroundThumbnails();
        setupCloudRows();
    }

    // Binds the view fields only; values and listeners are set in onActivityCreated. Some ids come
    // from a second R class.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        titleBarLayout = (FrameLayout) view.findViewById(R.id.title_bar_layout);
        titleView = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.title);
        subtitleView = (TextView) view.findViewById(R.id.title2);
        generalPanel = (LinearLayout) view.findViewById(R.id.layout1);
        generalPanelOne = (LinearLayout) view.findViewById(R.id.layout1_1);
        generalPanelTwo = (LinearLayout) view.findViewById(R.id.layout1_2);
        generalPanelThree = (LinearLayout) view.findViewById(R.id.layout1_3);
        gatewayPanel = (LinearLayout) view.findViewById(R.id.layout2);
        gatewayPanelOne = (LinearLayout) view.findViewById(R.id.layout2_1);
        gatewayPanelTwo = (LinearLayout) view.findViewById(R.id.layout2_2);
        gatewayLockPanel = (LinearLayout) view.findViewById(R.id.layout_2_2_3);
        gatewayPanelThree = (LinearLayout) view.findViewById(R.id.layout2_3);
        networkPanel = (LinearLayout) view.findViewById(R.id.layout3);
        networkPanelOne = (LinearLayout) view.findViewById(R.id.layout3_1);
        networkPanelTwo = (LinearLayout) view.findViewById(R.id.layout3_2);
        networkPanelThree = (LinearLayout) view.findViewById(R.id.layout3_3);
        LinearLayout networkPanelFour = (LinearLayout) view.findViewById(R.id.layout3_6);
        securityPanel = (LinearLayout) view.findViewById(R.id.layout4);
        securityPanelOne = (LinearLayout) view.findViewById(R.id.layout4_1);
        securityPanelTwo = (LinearLayout) view.findViewById(R.id.layout4_2);
        backupPanel = (LinearLayout) view.findViewById(R.id.layout5);
        backupPanelOne = (LinearLayout) view.findViewById(R.id.layout5_1);
        backupPanelTwo = (LinearLayout) view.findViewById(R.id.layout5_2);
        rebootPanel = (LinearLayout) view.findViewById(R.id.layout6);
        rebootPanelOne = (LinearLayout) view.findViewById(R.id.layout6_1);
        rebootPanelTwo = (LinearLayout) view.findViewById(R.id.layout6_2);
        pan27Panel = (LinearLayout) view.findViewById(R.id.layout7);
        userPanel = (LinearLayout) view.findViewById(R.id.layout8);

        pan27HeaderPanel = (LinearLayout) view.findViewById(R.id.layout7_1);
        pan27ItemsPanel = (LinearLayout) view.findViewById(R.id.layout7_2);
        pan27ModbusRow = (LinearLayout) view.findViewById(R.id.layout7_2_1);
        pan27AddressRow = (LinearLayout) view.findViewById(R.id.layout7_2_2);
        pan27ConfigRow = (LinearLayout) view.findViewById(R.id.layout7_2_3);
        pan27ExtraRowOne = (LinearLayout) view.findViewById(R.id.layout_7_2_4);
        pan27ExtraRowTwo = (LinearLayout) view.findViewById(R.id.layout_7_2_5);
        pan27ExtraRowThree = (LinearLayout) view.findViewById(R.id.layout7_2_6);
        bottomPanelOne = (LinearLayout) view.findViewById(R.id.layout8_1);
        bottomPanelTwo = (LinearLayout) view.findViewById(R.id.layout8_2);
        bottomPanelThree = (LinearLayout) view.findViewById(R.id.layout8_3);
        cloudLayout = (LinearLayout) view.findViewById(R.id.cloud_layout);
        cloudPanelTwo = (LinearLayout) view.findViewById(R.id.cloud_layout2);
        scrollChildLayout = (LinearLayout) view.findViewById(R.id.scrollchild_layout);
        LinearLayout locationLayout = (LinearLayout) view.findViewById(R.id.location_layout);
        ioticularPanel = (LinearLayout) view.findViewById(R.id.layout_ioticular);
        slavePanel = (LinearLayout) view.findViewById(R.id.layout_slave_panel);
        masterPanel = (LinearLayout) view.findViewById(R.id.layout_master_panel);
        expandGeneralButton = (ImageView) view.findViewById(R.id.btn1);
        expandGatewayButton = (ImageView) view.findViewById(R.id.btn2);
        languageButton = (ImageView) view.findViewById(R.id.btn2_1);
        expandNetworkButton = (ImageView) view.findViewById(R.id.btn3);
        rebootButton = (ImageView) view.findViewById(R.id.btn3_1);
        timezoneButton = (ImageView) view.findViewById(R.id.btn3_2);
        wifiModeButton = (ImageView) view.findViewById(R.id.btn3_3);
        locationButton = (ImageView) view.findViewById(R.id.btn3_4);
        hostNameButton = (ImageView) view.findViewById(R.id.btn3_6);
        expandSecurityButton = (ImageView) view.findViewById(R.id.btn4);
        expandBackupButton = (ImageView) view.findViewById(R.id.btn5);
        expandRebootButton = (ImageView) view.findViewById(R.id.btn6);
        expandCloudButton = (ImageView) view.findViewById(R.id.btn7);
        expandUserButton = (ImageView) view.findViewById(R.id.btn8);
        generalLabel = (TextView) view.findViewById(R.id.text1);
        generalSubLabel = (TextView) view.findViewById(R.id.text1_1);
        generalHintLabel = (TextView) view.findViewById(R.id.text1_2);
        generalValueLabel = (TextView) view.findViewById(R.id.text1_3);
        gatewayLabel = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.text2);
        gatewaySubLabel = (TextView) view.findViewById(R.id.text2_1);
        accountLabel = (TextView) view.findViewById(R.id.text2_2);
        networkLabel = (TextView) view.findViewById(R.id.text3);
        firmwareDateLabel = (TextView) view.findViewById(R.id.text3_1);
        securityLabel = (TextView) view.findViewById(R.id.text3_2);
        securitySubLabel = (TextView) view.findViewById(R.id.text3_3);
        pan27TitleLabel = (TextView) view.findViewById(R.id.text3_4);
        ioticularLabel = (TextView) view.findViewById(R.id.text3_5);
        backupLabel = (TextView) view.findViewById(R.id.text3_6);

        restoreLabel = (TextView) view.findViewById(R.id.text4);
        rebootLabel = (TextView) view.findViewById(R.id.text5);
        webLabel = (TextView) view.findViewById(R.id.text6);
        helpLabel = (TextView) view.findViewById(R.id.text7);
        manualLabel = (TextView) view.findViewById(R.id.text8);
        cloudLabelOne = (TextView) view.findViewById(R.id.text8_1);
        cloudLabelTwo = (TextView) view.findViewById(R.id.text8_2);
        pan27ModeLabel = (TextView) view.findViewById(R.id.text8_3);
        modbusModeLabel = (TextView) view.findViewById(R.id.text_modbus_mode);
        masterModeButton = (TextView) view.findViewById(R.id.text_master);
        slaveModeButton = (TextView) view.findViewById(R.id.text_slave);
        modbusAddressLabel = (TextView) view.findViewById(R.id.text_modbus_address);
        masterModbusAddressLabel = (TextView) view.findViewById(R.id.text_master_modbus_address);

        pan27CommitButton = (TextView) view.findViewById(R.id.btn_pan27_commit);
        rebootUsbButton = (TextView) view.findViewById(R.id.btn_reboot_usb);
        logoutButton = (TextView) view.findViewById(R.id.btn_logout);
        rebootRow = (EditText) view.findViewById(R.id.btn4_2);
        backupRow = (EditText) view.findViewById(R.id.btn4_3);
        restoreRow = (EditText) view.findViewById(R.id.btn4_4);
        webLoginRow = (EditText) view.findViewById(R.id.btn4_5);
        helpRow = (EditText) view.findViewById(R.id.btn4_6);
        manualRow = (EditText) view.findViewById(R.id.btn4_8);
        syncRow = (EditText) view.findViewById(R.id.btn4_9);
        cloudConnectRow = (EditText) view.findViewById(R.id.btn4_11);
        authCodeRow = (EditText) view.findViewById(R.id.btn4_12);
        cloudDisconnectRow = (EditText) view.findViewById(R.id.btn4_13);
        clearRow = (EditText) view.findViewById(R.id.btn4_14);
        modbusAddressEdit = (EditText) view.findViewById(R.id.edit_address);
        slaveAddressEdit = (EditText) view.findViewById(R.id.slave_address);
        directLoginCheck = (CheckBox) view.findViewById(R.id.chb_dir_login);
        roomCheck = (CheckBox) view.findViewById(R.id.chb_room);
        sceneCheck = (CheckBox) view.findViewById(R.id.chb_scene);
        macroCheck = (CheckBox) view.findViewById(R.id.chb_macro);
        settingLockCheck = (CheckBox) view.findViewById(R.id.chb_setting);
        gatewayLockCheck = (CheckBox) view.findViewById(R.id.chb_gateway);
        cameraPreviewCheck = (CheckBox) view.findViewById(R.id.chb_camera_preview);
        sunCheck = (CheckBox) view.findViewById(R.id.chb_sun);
        doSceneCheck = (CheckBox) view.findViewById(R.id.chb_do_scene);
        sirenCheck = (CheckBox) view.findViewById(R.id.chb_gateway_siren);
        hiddenMacroCheck = (CheckBox) view.findViewById(R.id.chb_hidden_macro_scene);
        backgroundAnimCheck = (CheckBox) view.findViewById(R.id.chb_background_animation);
        lostDevicesCheck = (CheckBox) view.findViewById(R.id.chb_lost_devices);
        remoteUnlockCheck = (CheckBox) view.findViewById(R.id.chb_remote_unlock);

        securityCheck = (CheckBox) view.findViewById(R.id.chb_security);
        cameraShortcutCheck = (CheckBox) view.findViewById(R.id.chb_blu_camera);
        usernameEdit = (EditText) view.findViewById(R.id.editText1_1);
        emailEdit = (EditText) view.findViewById(R.id.editText1_2);
        passwordEdit = (EditText) view.findViewById(R.id.editText1_3);
        saveAccountButton = (EditText) view.findViewById(R.id.editText1_4);
        languageEdit = (EditText) view.findViewById(R.id.editText2_1);
        appVersionEdit = (EditText) view.findViewById(R.id.editText2_2);
        gatewayVersionEdit = (EditText) view.findViewById(R.id.editText3_1);
        timezoneEdit = (EditText) view.findViewById(R.id.editText3_2);
        wifiModeEdit = (EditText) view.findViewById(R.id.editText3_3);
        locationEdit = (EditText) view.findViewById(R.id.editText3_4);
        uidEdit = (EditText) view.findViewById(R.id.editText3_5);
        hostNameEdit = (EditText) view.findViewById(R.id.editText3_6);
        oldPasswordEdit = (EditText) view.findViewById(R.id.editText8_1);
        newPasswordEdit = (EditText) view.findViewById(R.id.editText8_2);
        confirmPasswordEdit = (EditText) view.findViewById(R.id.editText8_3);
        changePasswordButton = (EditText) view.findViewById(R.id.editText8_4);
        guideEdit = (EditText) view.findViewById(R.id.btn_guide);
        debugModeButton = (Button) view.findViewById(R.id.bg8);
        debugSyncButton = (Button) view.findViewById(R.id.bg9);
        debugAddressButton = (Button) view.findViewById(R.id.bg10);
        debugRebootButton = (Button) view.findViewById(R.id.bg11);
        debugLogoutButton = (Button) view.findViewById(R.id.bg12);
        debugVoiceButton = (Button) view.findViewById(R.id.bg13);
        debugRemoveButton = (Button) view.findViewById(R.id.bg14);
        debugClearAllButton = (Button) view.findViewById(R.id.bg15);
        debugEmptyButton = (Button) view.findViewById(R.id.bg16);
        // Used by the title long press to play the effect when debug mode turns on.
        debugHelper = DebugHelper.getInstance(getActivity());
        return view;
    }


    // Stops listening for broadcasts and the shake sensor while paused; replies that arrive in
    // between are dropped.
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
        super.onPause();
    }

    // Re-registers the receiver on the fragmentTag action and, when debug mode is on, the shake
    // sensor.
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(fragmentTag);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, intentFilter);
        if (Global_Value.DebugMode) {
            registerShakeSensor();
        }
    }

}
