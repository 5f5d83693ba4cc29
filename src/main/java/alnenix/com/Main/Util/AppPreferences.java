/*
 * Keeps the app's persistent settings in one private SharedPreferences file named "home_mate",
 * with a static getter and setter for each setting. Every method goes through getPrefs, which
 * opens the file once and caches it in a static field, so all callers share one instance. Most
 * keys are fixed constants. Per-device settings build their key by joining a device id or sn to a
 * constant. The later section adds alternate method names that read and write the same keys as the
 * earlier methods. Setters write with apply(), which updates the in-memory values at once and
 * saves to disk in the background.
 */
package alnenix.com.Main.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppPreferences {
    /**
     * Set on first use by getPrefs and kept for the life of the process.
     */
    private static SharedPreferences prefs;
    /**
     * Suffixes placed after a device id, so device "ab12" stores its fan setting under
     * "ab12KEY_PAR01_FAN".
     */
    private static final String KEY_PAR01_FAN = "KEY_PAR01_FAN",
            KEY_PAR01_TEMP = "KEY_PAR01_TEMP",
            KEY_PAR01_MODE = "KEY_PAR01_MODE";
    private static final String KEY_REMOTE_PANEL = "KEY_REMOTE_PANEL";
    /**
     * Most of these are whole keys. The Yale and RTSP constants are prefixes with an sn appended
     * after them, while USERDATA_NUM and JSONSETALL_NUM are suffixes placed after an sn.
     */
    private static final String KEY_SCROLLING_IMAGEVIEW = "KEY_SCROLLING_IMAGEVIEW",
            KEY_ITEMHIGHT = "KEY_ITEMHIGHT",
            KEY_DIR_LOGIN = "KEY_DIR_LOGIN",
            KEY_GATEWAY_OFFLINE_TIP = "KEY_GATEWAY_OFFLINE_TIP",
            KEY_USERDATA_NUM = "KEY_USERDATA_NUM",
            KEY_JSONSETALL_NUM = "KEY_JSONSETALL_NUM",
            KEY_BACKGROUND_ANIMATION = "KEY_BACKGROUND_ANIMATION",
            KEY_APP_VERSION = "KEY_APP_VERSION",
            KEY_SENSOR_SETTING_INFO = "KEY_SENSOR_SETTING_INFO",
            KEY_CAMERA_PREVIEW = "KEY_CAMERA_PREVIEW",
            KEY_BLU_CAMERA = "KEY_BLU_CAMERA",
            KEY_SECURITY = "KEY_SECURITY",
            KEY_UID = "KEY_UID",
            KEY_SHOW_LOST_DEVICES = "KEY_SHOW_LOST_DEVICES",
            KEY_THERMOSTAT_UNIT = "KEY_THERMOSTAT_UNIT",
            KEY_GATEWAYINFO = "KEY_GATEWAYINFO",
            KEY_YALE_USERCARDMAP = "KEY_YALE_USERCARDMAP",
            KEY_YALE_USERFINGERMAP = "KEY_YALE_USERFINGERMAP",
            KEY_YALE_USERIDMAP = "KEY_YALE_USERIDMAP",
            KEY_RTSP_SNAPSHOT = "KEY_RTSP_SNAPSHOT",
            KEY_BACKGROUND_NAME ="KEY_BACKGROUND_NAME";

    /**
     * Only the context passed on the first call is used to open the file; once prefs is set, later
     * contexts are ignored.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                    "home_mate", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static String getAccount(Context context) {
        // Returns an empty string when no account has been stored.
        return getPrefs(context).getString("ACCOUNT", "");
    }

    public static void setAccount(Context context, String account) {
        getPrefs(context).edit().putString("ACCOUNT", account).apply();
    }

    public static String getPassword(Context context) {
        return getPrefs(context).getString("PASSWORD", "");
    }

    public static void setPassword(Context context, String password) {
        getPrefs(context).edit().putString("PASSWORD", password).apply();
    }

    public static String getGatewayName(Context context) {
        return getPrefs(context).getString("GATEWAYNAME", "");
    }

    public static void setGatewayName(Context context, String gateway) {
        getPrefs(context).edit().putString("GATEWAYNAME", gateway).apply();
    }

    /**
     * Generic long reader for any key. It returns -1 when the key is absent, so a stored -1 cannot
     * be told apart from a missing value. SharedPreferences throws ClassCastException if the key
     * holds a non-long value.
     */
    public static long getLongPref(Context context, String key) {
        return getPrefs(context).getLong(key, -1);
    }

    public static void setLongPref(Context context, String key, long configurationKey) {
        getPrefs(context).edit().putLong(key, configurationKey).apply();
    }

    /**
     * The key is deviceId followed by the suffix, and the default is 0 when never set.
     */
    public static int getPar01Fan(Context context, String deviceId) {
        return getPrefs(context).getInt(deviceId + KEY_PAR01_FAN, 0);
    }

    public static void setPar01Fan(Context context, String deviceId, int fan) {
        getPrefs(context).edit().putInt(deviceId + KEY_PAR01_FAN, fan).apply();
    }

    /**
     * Defaults to 16 for a device with no saved temperature, unlike the fan and mode getters,
     * which default to 0. For example, deviceId "d1" reads "d1KEY_PAR01_TEMP".
     */
    public static int getPar01Temp(Context context, String deviceId) {
        return getPrefs(context).getInt(deviceId + KEY_PAR01_TEMP, 16);
    }

    public static void setPar01Temp(Context context, String deviceId, int temp) {
        getPrefs(context).edit().putInt(deviceId + KEY_PAR01_TEMP, temp).apply();
    }

    public static int getPar01Mode(Context context, String deviceId) {
        return getPrefs(context).getInt(deviceId + KEY_PAR01_MODE, 0);
    }

    public static void setPar01Mode(Context context, String deviceId, int mode) {
        getPrefs(context).edit().putInt(deviceId + KEY_PAR01_MODE, mode).apply();
    }

    /**
     * The int sn is turned into text by string concatenation, so sn 7 uses the key
     * "7KEY_REMOTE_PANEL". The default is 0.
     */
    public static int getRemotePanel(Context context, int sn) {
        return getPrefs(context).getInt(sn + KEY_REMOTE_PANEL, 0);
    }

    public static void setRemotePanel(Context context, int sn, int orientation) {
        getPrefs(context).edit().putInt(sn + KEY_REMOTE_PANEL, orientation).apply();
    }

    public static String getScrollingImageView(Context context) {
        return getPrefs(context).getString(KEY_SCROLLING_IMAGEVIEW, "");
    }

    public static void setScrollingImageView(Context context, String s) {
        getPrefs(context).edit().putString(KEY_SCROLLING_IMAGEVIEW, s).apply();
    }

    public static int getItemHeight(Context context) {
        return getPrefs(context).getInt(KEY_ITEMHIGHT, 0);
    }

    public static void setItemHeight(Context context, int v) {
        getPrefs(context).edit().putInt(KEY_ITEMHIGHT, v).apply();
    }

    /**
     * Returns a boxed Boolean that is never null, because the default false is always supplied.
     */
    public static Boolean getDirLogin(Context context) {
        return getPrefs(context).getBoolean(KEY_DIR_LOGIN, false);
    }

    /**
     * A null v throws NullPointerException when it is unboxed for putBoolean.
     */
    public static void setDirLogin(Context context, Boolean v) {
        getPrefs(context).edit().putBoolean(KEY_DIR_LOGIN, v).apply();
    }

    public static String getGatewayInfo(Context context) {
        return getPrefs(context).getString(KEY_GATEWAYINFO, "");
    }

    public static void setGatewayInfo(Context context, String s) {
        getPrefs(context).edit().putString(KEY_GATEWAYINFO, s).apply();
    }

    public static boolean isGatewayOfflineTip(Context context) {
        return getPrefs(context).getBoolean(KEY_GATEWAY_OFFLINE_TIP, false);
    }

    public static void setGatewayOfflineTip(Context context, boolean isShow) {
        getPrefs(context).edit().putBoolean(KEY_GATEWAY_OFFLINE_TIP, isShow).apply();
    }

    /**
     * Keyed by sn plus the suffix, such as "G1KEY_USERDATA_NUM". The default is 0, unlike
     * getLongPref's -1.
     */
    public static long getUserDataNum(Context context, String sn) {
        return getPrefs(context).getLong(sn + KEY_USERDATA_NUM, 0);
    }

    public static void setUserDataNum(Context context, String sn, long num) {
        getPrefs(context).edit().putLong(sn + KEY_USERDATA_NUM, num).apply();
    }

    public static long getJsonSetAllNum(Context context, String sn) {
        return getPrefs(context).getLong(sn + KEY_JSONSETALL_NUM, 0);
    }

    public static void setJsonSetAllNum(Context context, String sn, long num) {
        getPrefs(context).edit().putLong(sn + KEY_JSONSETALL_NUM, num).apply();
    }

    public static boolean isBackgroundAnimation(Context context) {
        return getPrefs(context).getBoolean(KEY_BACKGROUND_ANIMATION, false);
    }

    public static void setBackgroundAnimation(Context context, boolean isAnimation) {
        getPrefs(context).edit().putBoolean(KEY_BACKGROUND_ANIMATION, isAnimation).apply();
    }

    /**
     * Reads the stored version and falls back to the installed package's versionName when none is
     * stored. If the package lookup fails, it prints the exception and returns "0".
     */
    public static String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The fallback argument is evaluated before the read, so the package lookup runs on
            // every call even when a value is stored.
            return getPrefs(context).getString(KEY_APP_VERSION, pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0";
    }

    public static boolean isSensorSettingInfo(Context context) {
        return getPrefs(context).getBoolean(KEY_SENSOR_SETTING_INFO, false);
    }

    public static void setSensorSettingInfo(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_SENSOR_SETTING_INFO, b).apply();
    }

    public static int getCameraPreview(Context context) {
        return getPrefs(context).getInt(KEY_CAMERA_PREVIEW, 0);
    }

    public static void setCameraPreview(Context context, int index) {
        getPrefs(context).edit().putInt(KEY_CAMERA_PREVIEW, index).apply();
    }

    public static boolean isBluCamera(Context context) {
        return getPrefs(context).getBoolean(KEY_BLU_CAMERA, false);
    }

    public static void setBluCamera(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_BLU_CAMERA, b).apply();
    }

    public static boolean isSecurity(Context context) {
        return getPrefs(context).getBoolean(KEY_SECURITY, false);
    }

    public static void setSecurity(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_SECURITY, b).apply();
    }

    public static String getUid(Context context) {
        return getPrefs(context).getString(KEY_UID, "");
    }

    public static void setUid(Context context, String uid) {
        getPrefs(context).edit().putString(KEY_UID, uid).apply();
    }

    public static boolean isShowLostDevices(Context context) {
        return getPrefs(context).getBoolean(KEY_SHOW_LOST_DEVICES, false);
    }

    public static void setShowLostDevices(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_SHOW_LOST_DEVICES, b).apply();
    }

    public static boolean isThermostatUnit(Context context) {
        return getPrefs(context).getBoolean(KEY_THERMOSTAT_UNIT, false);
    }

    public static void setThermostatUnit(Context context, boolean b) {
        getPrefs(context).edit().putBoolean(KEY_THERMOSTAT_UNIT, b).apply();
    }

    /**
     * The key is the constant followed by sn, the reverse order of the per-device suffix keys
     * above. The default is an empty string.
     */
    public static String getYaleUserCardMap(Context context, String sn) {
        return getPrefs(context).getString(KEY_YALE_USERCARDMAP + sn, "");
    }

    /**
     * Arguments are value first, then sn: code is the stored text and sn selects the key.
     */
    public static void setYaleUserCardMap(Context context, String code, String sn) {
        getPrefs(context).edit().putString(KEY_YALE_USERCARDMAP + sn, code).apply();
    }

    public static String getYaleUserFingerMap(Context context, String sn) {
        return getPrefs(context).getString(KEY_YALE_USERFINGERMAP + sn, "");
    }

    public static void setYaleUserFingerMap(Context context, String code, String sn) {
        getPrefs(context).edit().putString(KEY_YALE_USERFINGERMAP + sn, code).apply();
    }

    public static String getYaleUserIdMap(Context context, String sn) {
        return getPrefs(context).getString(KEY_YALE_USERIDMAP + sn, "");
    }

    public static void setYaleUserIdMap(Context context, String code, String sn) {
        getPrefs(context).edit().putString(KEY_YALE_USERIDMAP + sn, code).apply();
    }

    /**
     * Here sn comes before the value, the opposite order from the Yale setters.
     */
    public static void setRtspSnapshot(Context context, String sn, String url) {
        getPrefs(context).edit().putString(KEY_RTSP_SNAPSHOT + sn, url).apply();
    }

    public static String getRtspSnapshot(Context context, String sn) {
        return getPrefs(context).getString(KEY_RTSP_SNAPSHOT + sn, "");
    }

    public static String getBackgroundName(Context context) {
        // Defaults to "bg_pic_2" when no background has been chosen.
        return getPrefs(context).getString(KEY_BACKGROUND_NAME, "bg_pic_2");
    }

    public static void setBackgroundName(Context context, String bgName) {
        getPrefs(context).edit().putString(KEY_BACKGROUND_NAME, bgName).apply();
    }

    /**
     * Writes any raw key directly, so a key equal to one of the constants above overwrites that
     * setting. Despite the parameter name, the value can be any string.
     */
    public static void setStringPref(Context context, String key, String version) {
        getPrefs(context).edit().putString(key, version).apply();
    }

    public static void setIntPref(Context context, String key, int version) {
        getPrefs(context).edit().putInt(key, version).apply();
    }

    /**
     * Defaults to a single space rather than an empty string, so a caller testing isEmpty() sees a
     * missing key as non-empty.
     */
    public static String getStoredText(Context context, String key) {
        return getPrefs(context).getString(key, " ");
    }

    /* The settings page's names for the preferences above. */

    public static Boolean isDirectLogin(Context context) {
        // Uses the same KEY_DIR_LOGIN entry as getDirLogin, so both names see the same value.
        return getDirLogin(context);
    }

    public static void setDirectLogin(Context context, Boolean v) {
        setDirLogin(context, v);
    }

    /**
     * Shares KEY_SECURITY with isSecurity and setSecurity.
     */
    public static boolean isSecurityShortcut(Context context) {
        return isSecurity(context);
    }

    public static void setSecurityShortcut(Context context, boolean b) {
        setSecurity(context, b);
    }

    /**
     * Stored under KEY_BLU_CAMERA, the same entry that isBluCamera reads.
     */
    public static boolean isCameraShortcut(Context context) {
        return isBluCamera(context);
    }

    public static void setCameraShortcut(Context context, boolean b) {
        setBluCamera(context, b);
    }

    /**
     * Same as setStringPref: the raw key is used with no prefix added.
     */
    public static void putString(Context context, String key, String value) {
        setStringPref(context, key, value);
    }

    /** The weather whose picture the main screen's background shows. */
    public static void setWeatherName(Context context, String name) {
        // Stored under KEY_SCROLLING_IMAGEVIEW, so getScrollingImageView returns the name set
        // here.
        setScrollingImageView(context, name);
    }

    // The meter screen's names for the Yale user-name lists (card, finger, user code), keyed
    // by the lock's uid.

    public static String loadCardUserNames(Context context, String sn) {
        // Each load/save pair wraps the matching Yale getter and setter, so the save methods keep
        // the value-then-sn argument order.
        return getYaleUserCardMap(context, sn);
    }

    public static void saveCardUserNames(Context context, String code, String sn) {
        setYaleUserCardMap(context, code, sn);
    }

    public static String loadFingerUserNames(Context context, String sn) {
        return getYaleUserFingerMap(context, sn);
    }

    public static void saveFingerUserNames(Context context, String code, String sn) {
        setYaleUserFingerMap(context, code, sn);
    }

    public static String loadUsercodeUserNames(Context context, String sn) {
        return getYaleUserIdMap(context, sn);
    }

    public static void saveUsercodeUserNames(Context context, String code, String sn) {
        setYaleUserIdMap(context, code, sn);
    }
}
