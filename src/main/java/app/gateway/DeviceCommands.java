package app.gateway;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import alnenix.com.Main.Defined.Channel;
import alnenix.com.Main.Defined.Command;
import alnenix.com.Main.Defined.Configuration;
import alnenix.com.Main.Defined.Device;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.ZwaveInfo;
import app.sensor.detail.SensorDetailFragment;
import app.common.net.events.DeviceEvents.SnapshotCallback;

import com.zenvivio.libcmdservice.REQPacket;
import com.zenvivio.libcmdservice.ReqResultListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's gateway client, all static. The gateway's address is one value, "host[:port]", under
 * the names callers read (gatewayHost, ipAddress, hostAddress, serverAddress); setGatewayIp and
 * setIpAddress set them all. A command is a REQPacket body (CMD_ID and data) posted to
 * http://gatewayHost/cmd with the session token in X-Session, sent on ExecutorHolder.executor,
 * and its reply goes to the caller's listener on the main thread. A command that fails also tells
 * MainActivity (cmd 49 with the request's "type"), through the last Context a caller gave.
 * Addresses go through AppConfig.route.
 */
public class DeviceCommands {

    public static String gatewayHost = "";
    public static String ipAddress = "";
    public static String hostAddress = "";
    public static String serverAddress = "";
    public static String userName = "";
    public static String password = "";
    /** The session token the gateway gave at login. */
    public static String token = "";

    private static final int TIMEOUT_MS = 10000;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context appContext;

    public static void setGatewayIp(String host) {
        gatewayHost = host;
        ipAddress = host;
        hostAddress = host;
        serverAddress = host;
    }

    public static void setIpAddress(String host) {
        setGatewayIp(host);
    }

    /**
     * Posts body (a REQPacket command) to the gateway as request kind type (a Command code; 12 is
     * the event poll). listener, when not null, gets (true, reply) for a 200 reply and (false,
     * reply or error text) otherwise; context may be null when the caller has none.
     */
    public static void send(Context context, final int type, final String body, final ReqResultListener listener) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        ExecutorHolder.executor.execute(new Runnable() {
            public void run() {
                boolean ok = false;
                String reply;
                try {
                    HttpURLConnection connection = open("http://" + gatewayHost + "/cmd");
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    reply = in == null ? "" : new String(readAll(in), "UTF-8");
                    ok = code == 200;
                } catch (IOException e) {
                    reply = e.toString();
                }
                final boolean result = ok;
                final String text = reply;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (!result && appContext != null) {
                            Intent intent = new Intent("MainActivity");
                            intent.putExtra("cmd", 49);
                            intent.putExtra("type", type);
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        }
                        if (listener != null) {
                            listener.onReqComplete(result, text);
                        }
                    }
                });
            }
        });
    }

    /** An HTTP connection to url, routed, with the session token. */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.route(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("X-Session", token);
        return connection;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }

    private static String data(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    /**
     * Asks the gateway for a new snapshot of ONVIF device devUid without saving it; the callback
     * hears onSceneNoSaveDone when it is ready at /media/snapshot_devUid.jpg, else
     * onSceneNoSaveFail.
     */
    public static void startSnapshot(int devUid, final SnapshotCallback callback) {
        send(null, Command.ONVIF_SNAPSHOT_NO_SAVE,
                REQPacket.buildJSONCMDWithJSON("snapshot", "data", data("uid", devUid, "save", false)),
                new ReqResultListener() {
                    public void onReqComplete(Boolean result, String json) {
                        if (result) {
                            callback.onSceneNoSaveDone();
                        } else {
                            callback.onSceneNoSaveFail();
                        }
                    }
                });
    }

    /** Downloads the picture at url; the callback gets it, or null when none came, on the main thread. */
    public static void downloadSnapshot(final SnapshotCallback callback, final String url) {
        ExecutorHolder.executor.execute(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = open(url);
                    if (connection.getResponseCode() == 200) {
                        byte[] bytes = readAll(connection.getInputStream());
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } catch (IOException e) {
                    bitmap = null;
                }
                final Bitmap picture = bitmap;
                mainHandler.post(new Runnable() {
                    public void run() {
                        callback.onJpgDownLoadSuccess(picture);
                    }
                });
            }
        });
    }

    /** Asks the gateway to read Zigbee device uid of home homeId again (its battery changed). */
    public static void updateZigbeeDevice(Context context, int uid, String homeId) {
        send(context, Command.GET_DEVICE,
                REQPacket.buildJSONCMDWithJSON("zigbeeupdate", "data", data("home_id", homeId, "dev", uid)), null);
    }

    // Devices page and sensor detail screens (issue 5). A target names a channel or device by
    // "home_id" from gateway version 2, else by interface uid "if" (when known); replies the
    // screens wait for go to SensorDetailFragment.refreshAction as int "cmd" (Command codes).

    /** Sets channel ch of device dev to value (0/255 switch, 0-99 dimmer, ...): CMD "control". */
    public static void sendChannelCommand(Context context, Device dev, Channel ch, int value, String homeId) {
        send(context, Command.JSONSETALL, REQPacket.buildJSONCMDWithJSON("control", "data",
                target(homeId, -1, dev.uid, ch.chid, "type", "basicvalue", "value", value)), null);
    }

    public static void sendChannelValue(Context context, Device dev, Channel ch, int value, String homeId) {
        sendChannelCommand(context, dev, ch, value, homeId);
    }

    // TEMP until issue 4 merges (it has requestDeviceList, sendChannelCommand, sendChannelValue).
    public static void requestDeviceList(Context context) {
    }

    /** Sounds (value not 0) or stops the gateway's own siren: CMD "siren". */
    public static void sendGatewayCommand(Context context, String homeId, int value) {
        send(context, Command.JSONSETALL, REQPacket.buildJSONCMDWithJSON("siren", "data", data("value", value)), null);
    }

    /**
     * Saves the user data, whole: {"targetDatas":[{key,icon_name}] in the device order,
     * "targetScenes":[{title}] in the scene order, "targetTypes", "targetUsers"}: CMD "userdata".
     */
    public static void sendDeviceConfig(Context context, JSONObject config) {
        send(context, Command.JSONSETUSERDATA, REQPacket.buildJSONCMDWithJSON("userdata", "data", config.toString()), null);
    }

    public static void uploadTargetData(Context context, JSONObject config) {
        sendDeviceConfig(context, config);
    }

    /**
     * Adds to the gateway's data: {"targetNames":{key:name}} names, {"rooms":[{"title",
     * "icon_name"?, "targets"?}]} a room or targets into a room: CMD "set".
     */
    public static void saveSettings(Context context, JSONObject settings) {
        send(context, Command.JSONSETALL, REQPacket.buildJSONCMDWithJSON("set", "data", settings.toString()), null);
    }

    /**
     * Takes from the gateway's data: {"targetNames":{key:""}} names, {"rooms":[{"title",
     * "targets"?}]} targets out of a room, or the room when no targets are named: CMD "delete".
     */
    public static void removeSettings(Context context, JSONObject settings) {
        send(context, Command.JSONDEL, REQPacket.buildJSONCMDWithJSON("delete", "data", settings.toString()), null);
    }

    /** Renames an item: CMD "rename" [collection, old title, new title] (a room: "rooms"). */
    public static void renameItem(Context context, JSONArray rename) {
        send(context, Command.JSONRENAME, REQPacket.buildJSONCMDWithJSON("rename", "data", rename.toString()), null);
    }

    /**
     * Reads device uid again (CMD "getdevice"), puts its Z-Wave info (configuration, association,
     * switch-all) into the app's Device objects, then tells the sensor screen (cmd 56).
     */
    public static void requestNodeInfo(final Context context, final int uid, final String homeId) {
        send(context, Command.GET_ONE_DEVICE, REQPacket.buildJSONCMDWithJSON("getdevice", "data", target(homeId, -1, uid, -1)),
                new ReqResultListener() {
                    public void onReqComplete(Boolean result, String json) {
                        if (result) {
                            try {
                                JSONObject device = new JSONObject(json).getJSONObject("device");
                                for (Device d : devices(uid, homeId)) {
                                    d.zwaveInfo = new ZwaveInfo(device.optJSONObject("zwave_info") == null
                                            ? new JSONObject() : device.getJSONObject("zwave_info"));
                                }
                            } catch (JSONException e) {
                                return;
                            }
                            tell(context, SensorDetailFragment.refreshAction, "cmd", Command.GET_ONE_DEVICE);
                        }
                    }
                });
    }

    /** Reads configuration parameter param of dev into its Configuration list, then cmd 56. */
    public static void requestConfiguration(final Context context, final Device dev, int param, String homeId) {
        send(context, Command.GET_CONFIG_V2, REQPacket.buildJSONCMDWithJSON("getconfig", "data",
                target(homeId, -1, dev.uid, -1, "parameter", param)), new ReqResultListener() {
            public void onReqComplete(Boolean result, String json) {
                if (result) {
                    try {
                        Configuration read = new Configuration(new JSONObject(json));
                        for (int i = dev.zwaveInfo.configurations.size() - 1; i >= 0; i--) {
                            if (dev.zwaveInfo.configurations.get(i).parameter == read.parameter) {
                                dev.zwaveInfo.configurations.remove(i);
                            }
                        }
                        dev.zwaveInfo.configurations.add(read);
                    } catch (JSONException e) {
                        return;
                    }
                    tell(context, SensorDetailFragment.refreshAction, "cmd", Command.GET_ONE_DEVICE);
                }
            }
        });
    }

    /** Gateway before version 2: reads parameter param of device uid; the screen gets cmd 37 "val". */
    public static void readConfiguration(final Context context, int functype, int uid, int chid, String param) {
        send(context, Command.GET_CONFIG, REQPacket.buildJSONCMDWithJSON("getconfig", "data",
                target(null, -1, uid, chid, "parameter", Integer.parseInt(param))), new ReqResultListener() {
            public void onReqComplete(Boolean result, String json) {
                if (result) {
                    tell(context, SensorDetailFragment.refreshAction, "cmd", Command.GET_CONFIG,
                            "val", String.valueOf(parse(json).optInt("value")));
                }
            }
        });
    }

    /** Writes configuration parameter param (size bytes, -1: the device's) of dev: CMD "setconfig". */
    public static void writeConfigurationZwave(Context context, Device dev, int param, int size, int value, String homeId) {
        send(context, Command.SET_CONFIG_V2, REQPacket.buildJSONCMDWithJSON("setconfig", "data",
                target(homeId, -1, dev.uid, -1, "parameter", param, "size", size, "value", value)), null);
    }

    public static void writeConfiguration(Context context, Sensor sensor, String size, String param, String value) {
        send(context, Command.SET_CONFIG, REQPacket.buildJSONCMDWithJSON("setconfig", "data",
                target(null, sensor.getInterface().uid, sensor.getDevice().uid, sensor.getChannel().chid,
                        "parameter", Integer.parseInt(param), "size", Integer.parseInt(size), "value", Integer.parseInt(value))), null);
    }

    /** Puts node targetUid into (add) or out of association group of dev: CMD "association". */
    private static void association(Context context, String op, Device dev, int group, int targetUid, int endpoint, String homeId) {
        send(context, op.equals("add") ? Command.SET_ASSOCIATE_V2 : Command.REMOVE_ASSOCIATE_V2,
                REQPacket.buildJSONCMDWithJSON("association", "data", target(homeId, -1, dev.uid, -1,
                        "op", op, "group", group, "node", targetUid, "endpoint", endpoint)), null);
    }

    public static void addAssociationZwave(Context context, Device dev, int group, int nodeUid, String homeId) {
        association(context, "add", dev, group, nodeUid, -1, homeId);
    }

    public static void removeAssociationZwave(Context context, Device dev, int group, int nodeUid, String homeId) {
        association(context, "remove", dev, group, nodeUid, -1, homeId);
    }

    public static void addMultiAssociationZwave(Context context, Device dev, int group, int nodeUid, int endpoint, String homeId) {
        association(context, "add", dev, group, nodeUid, endpoint, homeId);
    }

    public static void removeMultiAssociationZwave(Context context, Device dev, int group, int nodeUid, int endpoint, String homeId) {
        association(context, "remove", dev, group, nodeUid, endpoint, homeId);
    }

    public static void addAssociation(Context context, Device dev, int group, int targetUid) {
        association(context, "add", dev, group, targetUid, -1, null);
    }

    public static void removeAssociation(Context context, Device dev, int group, int targetUid) {
        association(context, "remove", dev, group, targetUid, -1, null);
    }

    public static void addMultiAssociation(Context context, Device dev, int group, int targetUid, int targetChid) {
        association(context, "add", dev, group, targetUid, targetChid, null);
    }

    public static void removeMultiAssociation(Context context, Device dev, int group, int targetUid, int targetChid) {
        association(context, "remove", dev, group, targetUid, targetChid, null);
    }

    /** Gateway before version 2: the number of association groups of device uid, as cmd 44 "val". */
    public static void requestGroupCount(final Context context, int uid) {
        send(context, Command.GET_ASSOCIATE_GROUP_NUMBER, REQPacket.buildJSONCMDWithJSON("getassociation", "data",
                target(null, -1, uid, -1)), new ReqResultListener() {
            public void onReqComplete(Boolean result, String json) {
                if (result) {
                    tell(context, SensorDetailFragment.refreshAction, "cmd", Command.GET_ASSOCIATE_GROUP_NUMBER,
                            "val", parse(json).optInt("supported_groupings"));
                }
            }
        });
    }

    public static void requestAssociation(Context context, Device dev, int group) {
        requestGroup(context, Command.GET_ASSOCIATE, dev, group, false);
    }

    public static void requestMultiAssociation(Context context, Device dev, int group) {
        requestGroup(context, Command.GET_MULTIASSOCIATE, dev, group, true);
    }

    /**
     * Gateway before version 2: the members of association group of dev; the screen gets code
     * (42, or 43 for multi-channel) with "response" {"control":{"datas":[{uid,chid}..,
     * {"maxnumber":"N"}]}}.
     */
    private static void requestGroup(final Context context, final int code, Device dev, int group, boolean multi) {
        send(context, code, REQPacket.buildJSONCMDWithJSON("getassociation", "data",
                target(null, -1, dev.uid, -1, "group", group, "multi", multi)), new ReqResultListener() {
            public void onReqComplete(Boolean result, String json) {
                if (result) {
                    try {
                        JSONObject reply = new JSONObject(json);
                        JSONArray datas = new JSONArray();
                        JSONArray nodes = reply.getJSONArray("nodes");
                        for (int i = 0; i < nodes.length(); i++) {
                            datas.put(nodes.getJSONObject(i));
                        }
                        datas.put(new JSONObject().put("maxnumber", String.valueOf(reply.optInt("max"))));
                        tell(context, SensorDetailFragment.refreshAction, "cmd", code, "response",
                                new JSONObject().put("control", new JSONObject().put("datas", datas)).toString());
                    } catch (JSONException e) {
                        return;
                    }
                }
            }
        });
    }

    /** Sets the Switch-All mode (0x00, 0x01, 0x02, 0xFF) of the sensor's device: CMD "switchall". */
    public static void setSwitchAllZwave(Context context, Sensor sensor, int mode) {
        send(context, Command.JSONSETALL, REQPacket.buildJSONCMDWithJSON("switchall", "data",
                target(sensor.getInterface().home_id, sensor.getInterface().uid, sensor.getDevice().uid, -1, "mode", mode)), null);
    }

    public static void setSwitchAll(Context context, Sensor sensor, int mode) {
        setSwitchAllZwave(context, sensor, mode);
    }

    /** Gateway before version 2: reads the device again (its switch-all state comes with cmd 202). */
    public static void requestSwitchState(Context context, int uid) {
        requestNodeInfo(context, uid, null);
    }

    /** Removes device uid from its network: CMD "removedevice". */
    public static void removeNode(Context context, int uid, String homeId) {
        send(context, Command.DEL_DEVICE, REQPacket.buildJSONCMDWithJSON("removedevice", "data", target(homeId, -1, uid, -1)), null);
    }

    public static void removeDevice(Context context, int uid) {
        removeNode(context, uid, null);
    }

    public static void removeRepeater(Context context, int uid, String homeId) {
        removeNode(context, uid, homeId);
    }

    /** Gateway before version 2: removes a failed node; the gateway's event 1003 ends the wait. */
    public static void requestRemoveFailNode(Context context, int uid) {
        send(context, Command.DEL_DEVICE, REQPacket.buildJSONCMDWithJSON("removedevice", "data",
                target(null, -1, uid, -1, "failed", true)), null);
    }

    /** Clears device uid's Z-Wave routes: CMD "clearroute". */
    public static void clearRoute(Context context, int uid, String homeId) {
        send(context, Command.JSONSETALL, REQPacket.buildJSONCMDWithJSON("clearroute", "data", target(homeId, -1, uid, -1)), null);
    }

    public static void queryType420Duration(Context context, int chid) {
        querySunTrigger(context, 420, Command.GET_SUNRISE_TRIGGER_TIME, chid);
    }

    public static void queryType430Duration(Context context, int chid) {
        querySunTrigger(context, 430, Command.GET_SUNSET_TRIGGER_TIME, chid);
    }

    /**
     * The offset in seconds of channel chid (1-8) of the sunrise (420) or sunset (430) sensor:
     * CMD "suntrigger"; the screen gets code with "chid" and "val".
     */
    private static void querySunTrigger(final Context context, int functype, final int code, final int chid) {
        send(context, code, REQPacket.buildJSONCMDWithJSON("suntrigger", "data", data("type", functype, "ch", chid)),
                new ReqResultListener() {
                    public void onReqComplete(Boolean result, String json) {
                        if (result) {
                            tell(context, SensorDetailFragment.refreshAction, "cmd", code, "chid", chid,
                                    "val", parse(json).optInt("val"));
                        }
                    }
                });
    }

    public static void sendType420Duration(Context context, int chid, int seconds) {
        send(context, Command.JSONSETALL, REQPacket.buildJSONCMDWithJSON("suntrigger", "data",
                data("type", 420, "ch", chid, "val", seconds)), null);
    }

    public static void sendType430Duration(Context context, int chid, int seconds) {
        send(context, Command.JSONSETALL, REQPacket.buildJSONCMDWithJSON("suntrigger", "data",
                data("type", 430, "ch", chid, "val", seconds)), null);
    }

    /** Gateway before version 2: a channel's notify flag (0 = on): CMD "setnotify". */
    private static void setNotify(Context context, String field, int uid, int flag, int chid) {
        send(context, Command.JSONSETALL, REQPacket.buildJSONCMDWithJSON("setnotify", "data",
                target(null, -1, uid, chid, "field", field, "value", flag)), null);
    }

    public static void setSecurityNotify(Context context, int uid, int flag, int chid) {
        setNotify(context, "securitynotify", uid, flag, chid);
    }

    public static void setLowBatteryNotify(Context context, int uid, int flag, int chid) {
        setNotify(context, "lowbattnotify", uid, flag, chid);
    }

    public static void setTamperNotify(Context context, int uid, int flag, int chid) {
        setNotify(context, "tampernotify", uid, flag, chid);
    }

    /**
     * A target's JSON: "home_id" when given (gateway version 2), else "if" when known (not -1),
     * then "dev", "ch" (when not -1) and the other keys and values.
     */
    private static String target(String homeId, int ifaceUid, int dev, int ch, Object... more) {
        JSONObject json = new JSONObject();
        try {
            if (homeId != null && !homeId.isEmpty()) {
                json.put("home_id", homeId);
            } else if (ifaceUid != -1) {
                json.put("if", ifaceUid);
            }
            json.put("dev", dev);
            if (ch != -1) {
                json.put("ch", ch);
            }
            for (int i = 0; i < more.length; i += 2) {
                json.put((String) more[i], more[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    /** The app's Device objects of device uid (in homeId's interface when given). */
    private static java.util.List<Device> devices(int uid, String homeId) {
        java.util.List<Device> found = new java.util.ArrayList<>();
        for (Interface iface : Global_Value.interfaces) {
            for (Device device : iface.devices) {
                if (device.uid == uid && (homeId == null || homeId.isEmpty() || homeId.equals(device.home_id))) {
                    found.add(device);
                }
            }
        }
        return found;
    }

    /** The reply json as an object, empty when it is none. */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Broadcasts int/String extras (name, value, ...) on action, locally. */
    private static void tell(Context context, String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], String.valueOf(extras[i + 1]));
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
