/*
 * All state here is static and shared by the whole app, with no locking, so any screen or thread
 * that writes a field changes it for every reader. The static block at the end calls Clear() once,
 * on the class's first use and after the field initializers above it have run, so the session
 * lists and strings exist before any caller reads them. Clear() can run again to drop a session.
 * It hands out new lists and holders instead of emptying the old ones. Sensor reads targetNames,
 * GatewayVersionInt and sSensorObservable from here.
 */
package alnenix.com.Main.Defined;

import android.graphics.Bitmap;
import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's shared state: the build's brand and feature switches, the state of the screen, and
 * what the current gateway session has read (version, settings, interfaces, sensors, rooms,
 * scenes, macros, schedules, targets, cameras) with the timings of the connection. Clear() puts
 * the session part back to its start values; the switches, the screen state, the saved login and
 * this phone's registration stay. Lists are never null, and strings that callers use without a
 * null check are never null (MAC is the one that may be).
 */
public class Global_Value {

	// Brand and feature switches of the build.
	public static boolean forBluguard = false;
	public static boolean forAirLive = false;
	public static boolean forSiSolar = false;
	public static boolean forIBlink = false;
	public static boolean forIOTicular = false;
	public static boolean forUrmet = false;
	public static boolean forGERiOTX = false;
	public static boolean DebugMode = false;
	public static boolean DragTest = false;
	public static boolean MultiLogin = false;
	public static boolean loginMenu = false;
	public static boolean Onvif = false;
	public static boolean rtsp = false;
	public static boolean UseWeather = false;
	public static boolean UseJsonGetUpdate = false;
	public static boolean voice = false;
	public static boolean pan26_all = false;
	public static boolean multiComps = false;
	public static boolean multiTriggerV1 = false;
	public static boolean showTimer = false;
	public static boolean interval = false;
	public static boolean tcp = false;
	public static boolean switchallV2 = false;
	public static boolean sunrinesunsetV2 = false;
	public static boolean getSwitchFunc = false;
	public static boolean useGatewayTimeMode = false;

	// Functypes by kind: mains powered, toggled from the device grid, battery powered.
	public static final List<Integer> AC_SENSOR = Arrays.asList(22, 23, 24, 25, 26, 29, 36, 41);
	/**
	 * Holds 1 and 31 besides every mains-powered functype of AC_SENSOR, so a door lock (31) is
	 * toggled from the grid while it also counts as battery powered. Arrays.asList gives a
	 * fixed-size list: set() works on it, add() and remove() throw UnsupportedOperationException,
	 * and final only fixes the reference.
	 */
	public static final List<Integer> CONTROLABLE_SENSOR = Arrays.asList(1, 22, 23, 24, 25, 26, 31, 36, 41);
	/**
	 * An int array, unlike the two lists above, so a membership test has to loop over it instead
	 * of calling contains(). Final does not stop its entries from being changed.
	 */
	public static final int[] BATTERY_SENSOR = {11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 27, 28, 31, 45, 48};

	// Screen and app state that outlives a session.
	public static boolean landScapeMode = false;
	public static int rotation = 0;
	public static boolean isJap = false;
	public static boolean weatherThemeMode = false;
	public static boolean connectSpeedTest = false;
	public static boolean loginFromWizard = false;
	public static GatewayInfo gatewayInfo;
	public static RegisterDevice mRegisteredDevice;
	/**
	 * Built once when the class loads and never replaced by Clear(), so sensors that Sensor's
	 * constructors registered on it stay registered after a session is cleared.
	 */
	public static SensorObservable sSensorObservable = new SensorObservable();

	// Session: link and login.
	public static boolean IPmode;
	public static boolean P2PConnected;
	public static boolean p2pStatus;
	public static int p2pType;
	public static boolean tutkFailed;
	public static boolean orbLanFailed;
	public static boolean orbOidFailed;
	public static boolean ReconnectFlag;
	public static boolean IsUsingWebSocket;
	public static boolean userlogin;
	/**
	 * A boxed Boolean. Clear() stores false, but if a caller ever sets it to null, reading it as a
	 * plain boolean throws NullPointerException.
	 */
	public static Boolean userFunc;
	public static boolean shouldExit;
	public static boolean shouldFinish;
	public static boolean IsInitialized;
	public static boolean firsteventEndFlag;
	public static boolean IsDataUpdateByMe;
	public static boolean checkTargetNameFlag;
	public static boolean checkUserDataFlag;
	public static boolean setCheckBoxFlag;
	public static boolean gatewayOfflineTip;
	public static int eventFailCount;
	public static int cloudCount;
	public static int getWeathercount;

	// Session: events.
	public static int currentSeq;
	public static long NowTimeStamp;
	public static long dataUpdateTimeStamp;
	public static long gJsonsetallNum;
	public static long gUserdataNum;
	public static int checkbox;
	public static CheckBoxInfo checkBoxInfo;
	public static CheckBoxInfo2 checkBoxInfo2;
	public static int current_uid;
	public static int current_uid_for_type;
	public static String current_homeid;
	public static String current_homeid_for_type;
	public static int currentIface;
	public static int lowBatteryVal;
	public static int gAppRestart;
	public static int gAppLastRestart;
	public static int gSceneDoFlag;
	public static int gSceneDoLastFlag;
	public static int gSceneSucessFlag;
	public static int gSuccessDevice;
	public static int gTotalDevice;

	// Session: the gateway's version and settings.
	public static double gGatewayVersion;
	/**
	 * Sensor.isTheSameSensor and getSensorFragment test this against 2. After Clear() it is 0, so
	 * until the gateway's version is read, sensors are matched by interface uid and the uid-510
	 * case of getSensorFragment applies.
	 */
	public static int GatewayVersionInt;
	public static String gGatewayVersion_date;
	public static String gGatewayVersion_date2;
	public static String gPlatform;
	public static int gatewayModel;
	public static String MAC;
	public static String currentHostName;
	public static String WifiMode;
	public static String APssid;
	public static String STAssid;
	public static String STApwd;
	public static String SUpwd;
	public static String latitude;
	public static String longitude;
	public static String sunriseTime;
	public static String sunsetTime;
	public static int sunrisesunsetEnable;
	public static int timezoneCode;
	public static String timezoneString;
	public static int gEnableLock;
	public static int gDoSceneMode;
	public static int gBuildinSiren;
	public static boolean gCheckFirmwareFlag;
	public static boolean gGetGatewayVersionFlag;
	public static boolean updateFirmwareByClick;
	public static boolean updateSuccessDialogShowing;
	public static boolean RemoveFailNodeFlag;

	// Session: what the gateway holds.
	public static ArrayList<Interface> interfaces;
	public static ArrayList<Sensor> sensors;
	public static ArrayList<Sensor> observers;
	public static ArrayList<Sensor> sensors_can_add_to_scene;
	public static ArrayList<Sensor> sensors_can_add_to_trigger;
	public static ArrayList<Sensor> sensors_not_in_room;
	/**
	 * Set to null by Clear(), unlike the lists beside it, so reading a member of it before the
	 * gateway's siren has been stored throws NullPointerException.
	 */
	public static Sensor GatewaySiren;
	public static ArrayList<RoomInfo> roomInfos;
	public static ArrayList<SceneInfo> sceneInfos;
	public static ArrayList<MacroInfo> macroInfos;
	public static ArrayList<ScheduleInfo> scheduleInfos;
	/**
	 * Keyed by a sensor's TargetData key. Sensor.getName uses the value only when it is present
	 * and not empty, so the empty map after Clear() makes every tile fall back to the channel's
	 * own name and then to the kind's name.
	 */
	public static Map<String, String> targetNames;
	public static ArrayList<TargetType> targetTypes;
	public static ArrayList<TargetUser> targetUsers;
	public static ArrayList<RegisterDevice> registerDevices;
	public static ArrayList<CameraDevice> sCameraDevices;
	public static ArrayList<RTSPCameraDevice> sRTSPCameraDevices;
	public static ArrayList<OnvifCameraModel> sOnvifCameraDevices;

	// Session: what the screens are doing.
	public static int DeviceMovingMode;
	public static int SceneMovingMode;
	public static boolean sceneCameraShowing;
	public static int currentSceneCameraPosition;
	public static CameraDevice currentWizardCameraDevice;
	public static Bitmap currentBitmap;
	public static CountDownTimer showGatewaySirenTimer;
	public static boolean backFromWeb;
	public static boolean backFromFullScreenFragment;
	public static boolean IsVibrating;
	public static boolean isPlayingSound;
	public static boolean voiceIncluding;
	public static boolean voiceExcluding;
	public static int spanStart;
	public static int spanEnd;

	// Session: connection timings in ms, shown by the connection-timing dialog.
	public static long startTime;
	/**
	 * Each phase is kept as a start and end pair, and its length is end minus start: start 1000
	 * and end 1350 give 350 ms. Clear() zeroes both, so a pair read while only the start is set
	 * gives a negative length, such as 0 - 1000 = -1000.
	 */
	public static long endTime;
	public static long tutkTime;
	public static long orbLanTime;
	public static long orbOidTime;
	public static long eventRequestTime_start;
	public static long eventRequestTime_end;
	public static long eventSolveTime_start;
	public static long eventSolveTime_end;
	public static long getdataTime_start;
	public static long getdataTime_end;
	public static long getswversionRequestTime_start;
	public static long getswversionRequestTime_end;
	public static long getBuildinSirenRequestTime_start;
	public static long getsBuildinSirenRequestTime_end;
	public static long getInterfaceRequestTime_start;
	public static long getInterfaceRequestTime_end;
	public static long getInterfaceSolveTime_start;
	public static long getInterfaceSolveTime_end;
	public static long getDeviceRequestTime_start;
	public static long getDeviceRequestTime_end;
	public static long getDeviceSolveTime_start;
	public static long getDeviceSolveTime_end;
	public static long jsongetallRequestTime_start;
	public static long jsongetallRequestTime_end;
	public static long jsongetallSolveTime_start;
	public static long jsongetallSolveTime_end;

	/**
	 * Puts every session field back to its start value: flags false, counters and times 0, empty
	 * strings and lists, new checkbox holders. The -1 values mean "not read from the gateway yet":
	 * gDoSceneMode, sunrisesunsetEnable, timezoneCode and gBuildinSiren (MainActivity waits until
	 * that one is 0 or more).
	 */
	public static void Clear() {
		// Java's chained assignment stores the rightmost value into each name from right to left,
		// so one false resets the whole group. Every name in a chain must take a boolean for this
		// to compile.
		IPmode = P2PConnected = p2pStatus = tutkFailed = orbLanFailed = orbOidFailed = false;
		ReconnectFlag = IsUsingWebSocket = userlogin = shouldExit = shouldFinish = false;
		IsInitialized = firsteventEndFlag = IsDataUpdateByMe = checkTargetNameFlag = false;
		checkUserDataFlag = setCheckBoxFlag = gatewayOfflineTip = false;
		// Autoboxing stores Boolean.FALSE here, so userFunc is not null after Clear().
		userFunc = false;
		p2pType = eventFailCount = cloudCount = getWeathercount = 0;

		currentSeq = checkbox = current_uid = current_uid_for_type = currentIface = lowBatteryVal = 0;
		// These are long fields; the int literal 0 widens to 0L in each assignment of the chain.
		NowTimeStamp = dataUpdateTimeStamp = gJsonsetallNum = gUserdataNum = 0;
		// Fresh holders on every Clear(), so code still holding the old CheckBoxInfo objects keeps
		// their old contents and no longer sees what is stored here.
		checkBoxInfo = new CheckBoxInfo();
		checkBoxInfo2 = new CheckBoxInfo2();
		// Empty rather than null, so comparing either home id with equals works before a home is
		// chosen.
		current_homeid = current_homeid_for_type = "";
		gAppRestart = gAppLastRestart = gSceneDoFlag = gSceneDoLastFlag = 0;
		gSceneSucessFlag = gSuccessDevice = gTotalDevice = 0;

		gGatewayVersion = 0;
		GatewayVersionInt = gatewayModel = gEnableLock = 0;
		gGatewayVersion_date = gGatewayVersion_date2 = gPlatform = currentHostName = "";
		MAC = null;
		WifiMode = APssid = STAssid = STApwd = SUpwd = "";
		latitude = longitude = sunriseTime = sunsetTime = timezoneString = "";
		sunrisesunsetEnable = timezoneCode = gDoSceneMode = gBuildinSiren = -1;
		gCheckFirmwareFlag = gGetGatewayVersionFlag = updateFirmwareByClick = false;
		updateSuccessDialogShowing = RemoveFailNodeFlag = false;

		// Each list is replaced, not cleared. A reference taken before Clear() still points at the
		// old list with the old session's items, so readers have to fetch the field again
		// afterwards.
		interfaces = new ArrayList<Interface>();
		sensors = new ArrayList<Sensor>();
		observers = new ArrayList<Sensor>();
		sensors_can_add_to_scene = new ArrayList<Sensor>();
		sensors_can_add_to_trigger = new ArrayList<Sensor>();
		sensors_not_in_room = new ArrayList<Sensor>();
		GatewaySiren = null;
		roomInfos = new ArrayList<RoomInfo>();
		sceneInfos = new ArrayList<SceneInfo>();
		macroInfos = new ArrayList<MacroInfo>();
		scheduleInfos = new ArrayList<ScheduleInfo>();
		targetNames = new HashMap<String, String>();
		targetTypes = new ArrayList<TargetType>();
		targetUsers = new ArrayList<TargetUser>();
		registerDevices = new ArrayList<RegisterDevice>();
		sCameraDevices = new ArrayList<CameraDevice>();
		sRTSPCameraDevices = new ArrayList<RTSPCameraDevice>();
		sOnvifCameraDevices = new ArrayList<OnvifCameraModel>();

		DeviceMovingMode = SceneMovingMode = currentSceneCameraPosition = spanStart = spanEnd = 0;
		sceneCameraShowing = backFromWeb = backFromFullScreenFragment = false;
		IsVibrating = isPlayingSound = voiceIncluding = voiceExcluding = false;
		currentWizardCameraDevice = null;
		currentBitmap = null;
		showGatewaySirenTimer = null;

		startTime = endTime = tutkTime = orbLanTime = orbOidTime = 0;
		eventRequestTime_start = eventRequestTime_end = eventSolveTime_start = eventSolveTime_end = 0;
		getdataTime_start = getdataTime_end = 0;
		getswversionRequestTime_start = getswversionRequestTime_end = 0;
		getBuildinSirenRequestTime_start = getsBuildinSirenRequestTime_end = 0;
		getInterfaceRequestTime_start = getInterfaceRequestTime_end = 0;
		getInterfaceSolveTime_start = getInterfaceSolveTime_end = 0;
		getDeviceRequestTime_start = getDeviceRequestTime_end = 0;
		getDeviceSolveTime_start = getDeviceSolveTime_end = 0;
		jsongetallRequestTime_start = jsongetallRequestTime_end = 0;
		jsongetallSolveTime_start = jsongetallSolveTime_end = 0;
	}

	static {
		// Runs once, on the class's first use and after every field initializer above it. By then
		// sSensorObservable and the functype lists already exist, and every session list is
		// non-null before any other code reads it.
		Clear();
	}
}
