package app.gateway;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import android.app.Activity;

import alnenix.com.Main.Defined.BuildinSiren;
import alnenix.com.Main.Defined.CameraDevice;
import alnenix.com.Main.Defined.Channel;
import alnenix.com.Main.Defined.Command;
import alnenix.com.Main.Defined.Configuration;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.Device;
import alnenix.com.Main.Defined.GatewayData;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.NTP;
import alnenix.com.Main.Defined.OnvifCameraModel;
import alnenix.com.Main.Defined.Pan27Info;
import alnenix.com.Main.Defined.RegisterDevice;
import alnenix.com.Main.Defined.RTSPCameraDevice;
import alnenix.com.Main.Defined.RoomInfo;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Defined.TargetData;
import alnenix.com.Main.Defined.TargetType;
import alnenix.com.Main.Defined.TargetUser;
import alnenix.com.Main.Defined.Trigger;
import alnenix.com.Main.Defined.WifiInfo;
import alnenix.com.Main.Defined.ZigbeeInfo;
import alnenix.com.Main.Defined.ZwaveInfo;
import alnenix.com.Main.Util.ViewUtil;
import app.sensor.detail.OnvifFragment;
import app.sensor.detail.OnvifFragment.SnapshotCallback;
import app.macro.SceneListFragment;
import app.sensor.detail.MeterSensorFragment;
import app.sensor.detail.SensorDetailFragment;
import app.sensor.detail.ThermostatFragment;
import core.app.main.fragment.ResourceIds;

import com.zenvivio.libcmdservice.HttpREQTask;
import com.zenvivio.libcmdservice.REQPacket;
import com.zenvivio.libcmdservice.ReqResultListener;
import com.zenvivio.libm2m.manager.M2MDeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's gateway client, all static. The gateway's address is one value, "host[:port]", under
 * the names callers read (gatewayHost, ipAddress, hostAddress, serverAddress); setGatewayIp and
 * setIpAddress set them all. login gets the session token. A command is a REQPacket body (CMD_ID
 * and data) posted to the gateway's "cmd" point on the current link: through the P2P tunnel's
 * local port (after a UID login, see tunnelPort) by the first commit's HttpREQTask, which sets no
 * header, so the token rides in the query (?session=); in IP mode by HttpURLConnection with the
 * token in X-Session. Requests go out one at a time in the order made (lane; the event poll on
 * ExecutorHolder.executor) and their replies come back on the
 * main thread as the broadcasts the callers wait for; a command that fails also tells
 * MainActivity (cmd 49 with the request's "type"), through the last Context a caller gave.
 * Addresses go through AppConfig.route. The gateway has one full read (getall), so the many names
 * the screens use for reading part of it all reload the whole (refreshDeviceList).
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
    /** The gateway the wizard set up (its UID from connect, or its address), for the login form. */
    public static String pendingUid = "";
    public static String pendingIp = "";
    /** The credentials of the saved gateway the login screen logs in to before deleting it. */
    public static String savedUserName = "";
    public static String savedPassword = "";

    private static final int TIMEOUT_MS = 10000;
    private static final String TUNNEL_HOST = "127.0.0.1:";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context appContext;
    /** ExecutorHolder.executor when lane was made, and lane, the one thread requests go out on. */
    private static ExecutorService pool;
    private static ExecutorService lane;

    public static void setGatewayIp(String host) {
        gatewayHost = host;
        ipAddress = host;
        hostAddress = host;
        serverAddress = host;
    }

    public static void setIpAddress(String host) {
        setGatewayIp(host);
    }

    public static void storeToken(String sessionToken) {
        token = sessionToken;
    }

    /**
     * Keeps the application context for the broadcasts and starts the P2P SDK off the UI thread,
     * on a thread of its own: the login screen calls this before its onResume makes a new
     * ExecutorHolder.executor (a logout shuts the last one down).
     */
    public static void initDevice(Context context) {
        remember(context);
        new Thread(new Runnable() {
            public void run() {
                M2MDeviceManager.initializeSDK();
            }
        }, "p2p-init").start();
    }

    /**
     * The local port of the P2P tunnel when the link is the tunnel (a UID login left the gateway
     * at 127.0.0.1:<port>), else -1.
     */
    static int tunnelPort() {
        if (!Global_Value.P2PConnected || Global_Value.IPmode || !gatewayHost.startsWith(TUNNEL_HOST)) {
            return -1;
        }
        return Integer.parseInt(gatewayHost.substring(TUNNEL_HOST.length()));
    }

    /**
     * Logs in at the current address with user and pass: POST login {"username","password"}. The
     * reply's token is kept for the commands that follow; done hears (true, reply) with the
     * reply's "token" and "uid", or (false, reply or null) on the main thread.
     */
    public static void login(Context context, String user, String pass, final ReqResultListener done) {
        remember(context);
        post("login", data("username", user, "password", pass), lane(), new ReqResultListener() {
            public void onReqComplete(Boolean result, String json) {
                boolean ok = result;
                try {
                    if (ok) {
                        storeToken(new JSONObject(json).getString("token"));
                    }
                } catch (JSONException e) {
                    ok = false;
                }
                done.onReqComplete(ok, json);
            }
        });
    }

    /**
     * Posts body (a REQPacket command) to the gateway as request kind type (a Command code; 12 is
     * the event poll). listener, when not null, gets (true, reply) for a 200 reply and (false,
     * reply or error text) otherwise; context may be null when the caller has none.
     */
    public static void send(Context context, final int type, String body, final ReqResultListener listener) {
        remember(context);
        post("cmd", body, type == Command.GET_EVENT ? ExecutorHolder.executor : lane(), new ReqResultListener() {
            public void onReqComplete(Boolean result, String json) {
                finish(type, result, json, listener);
            }
        });
    }

    /**
     * The executor for requests: one thread for each ExecutorHolder.executor (a login makes a new
     * pool; the last lane finishes what it holds), so the gateway gets them in the order the app
     * made them, such as a room's rename before the set that names its new title. Like the pool,
     * it takes no more once the pool is shut down (a logout).
     */
    private static synchronized ExecutorService lane() {
        if (pool != ExecutorHolder.executor) {
            if (lane != null) {
                lane.shutdown();
            }
            pool = ExecutorHolder.executor;
            lane = Executors.newSingleThreadExecutor();
        }
        if (pool.isShutdown()) {
            lane.shutdown();
        }
        return lane;
    }

    /**
     * POSTs body to point ("login", "cmd") on the current link, on executor; done gets (ok, reply)
     * on the main thread.
     */
    private static void post(final String point, final String body, ExecutorService executor, final ReqResultListener done) {
        int port = tunnelPort();
        if (port > 0) {
            REQPacket packet = new REQPacket();
            packet.port = port;
            packet.point = point;
            packet.mListener = done;
            HttpREQTask task = new HttpREQTask(packet);
            task.setReqData(body.getBytes(StandardCharsets.UTF_8));
            task.executeOnExecutor(executor, "?session=" + token);
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                boolean ok = false;
                String reply;
                HttpURLConnection connection = null;
                try {
                    connection = open("http://" + gatewayHost + "/" + point);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    reply = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
                    ok = code == 200;
                } catch (IOException e) {
                    reply = e.toString();
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                deliver(done, ok, reply);
            }
        });
    }

    /**
     * GETs url (a gateway CGI such as network.cgi) as request kind type; listener as for send.
     * Called on the main thread it runs on the lane; called on a worker thread (a caller's
     * AsyncTask sending several settings in order) it runs there, so the calls stay in order.
     */
    private static void get(Context context, final int type, final String url, final ReqResultListener listener) {
        remember(context);
        Runnable request = new Runnable() {
            public void run() {
                boolean ok = false;
                String reply;
                try {
                    HttpURLConnection connection = open(url);
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    reply = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
                    ok = code == 200;
                } catch (IOException e) {
                    reply = e.toString();
                }
                deliver(new ReqResultListener() {
                    public void onReqComplete(Boolean result, String text) {
                        finish(type, result, text, listener);
                    }
                }, ok, reply);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            lane().execute(request);
        } else {
            request.run();
        }
    }

    private static void deliver(final ReqResultListener done, final boolean ok, final String reply) {
        mainHandler.post(new Runnable() {
            public void run() {
                done.onReqComplete(ok, reply);
            }
        });
    }

    /** On the main thread: a failure goes to MainActivity as cmd 49, then the reply to listener. */
    private static void finish(int type, Boolean ok, String reply, ReqResultListener listener) {
        if (!ok) {
            broadcast(command("MainActivity", Command.NETWORK_ERROR).putExtra("type", type));
        }
        if (listener != null) {
            listener.onReqComplete(ok, reply);
        }
    }

    private static void remember(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    private static Intent command(String action, int cmd) {
        Intent intent = new Intent(action);
        intent.putExtra("cmd", cmd);
        return intent;
    }

    private static void broadcast(Intent intent) {
        if (appContext != null) {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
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
        return object(keysAndValues).toString();
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static String request(String cmdId, Object data) {
        return REQPacket.buildJSONCMDWithJSON(cmdId, "data", data.toString());
    }

    /**
     * The first full update after a login: reads all of the gateway's data into Global_Value,
     * then tells MainActivity to start the event poll (cmd 252), to keep the gateway in the saved
     * list (cmd 204, START) and to register this phone for its push messages (cmd 14, REGISTER).
     * Its request is the version, siren, interface and device request of the connection-timing
     * dialog; the data time runs from here to the main screen's pages.
     */
    public static void requestUpdate(Context context) {
        Global_Value.getdataTime_start = Global_Value.jsongetallRequestTime_start = System.currentTimeMillis();
        Global_Value.getswversionRequestTime_start = Global_Value.getBuildinSirenRequestTime_start = Global_Value.jsongetallRequestTime_start;
        Global_Value.getInterfaceRequestTime_start = Global_Value.getDeviceRequestTime_start = Global_Value.jsongetallRequestTime_start;
        load(context, true);
    }

    public static void requestJsonUpdate(Context context) {
        requestUpdate(context);
    }

    /**
     * Reads all of the gateway's data again into Global_Value and has the device, scene and macro
     * pages redraw (update 100, 1, 100).
     */
    public static void refreshDeviceList(Context context) {
        load(context, false);
    }

    public static void refreshUserData(Context context) {
        refreshDeviceList(context);
    }

    public static void requestDeviceList(Context context) {
        refreshDeviceList(context);
    }

    public static void requestSensorList(Context context) {
        refreshDeviceList(context);
    }

    public static void requestNodeList(Context context) {
        refreshDeviceList(context);
    }

    public static void requestDeviceInfo(Context context) {
        refreshDeviceList(context);
    }

    public static void requestStatusAll(Context context) {
        refreshDeviceList(context);
    }

    public static void reconnectDevices(Context context) {
        refreshDeviceList(context);
    }

    /** The status of all channels (which is 0 at every call); the whole data is read again. */
    public static void requestStatus(Context context, int which) {
        refreshDeviceList(context);
    }

    /** The devices of interface ifaceUid; the whole data is read again. */
    public static void requestDeviceState(Context context, int ifaceUid) {
        refreshDeviceList(context);
    }

    public static void requestDeviceStateForNode(Context context, int ifaceUid, int node, String homeId) {
        refreshDeviceList(context);
    }

    public static void requestDeviceDetail(Context context, int ifaceUid, String homeId) {
        refreshDeviceList(context);
    }

    public static void requestSensorUpdate(Context context, int uid, String homeId) {
        refreshDeviceList(context);
    }

    private static void load(final Context context, final boolean first) {
        send(context, Command.JSONGETALL, REQPacket.buildJSONCMD("getall"), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (!ok) {
                    return;
                }
                if (first) {
                    Global_Value.jsongetallRequestTime_end = System.currentTimeMillis();
                    Global_Value.getswversionRequestTime_end = Global_Value.getsBuildinSirenRequestTime_end = Global_Value.jsongetallRequestTime_end;
                    Global_Value.getInterfaceRequestTime_end = Global_Value.getDeviceRequestTime_end = Global_Value.jsongetallRequestTime_end;
                }
                try {
                    Global_Value.jsongetallSolveTime_start = System.currentTimeMillis();
                    loadAll(context, new JSONObject(json));
                    Global_Value.jsongetallSolveTime_end = System.currentTimeMillis();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (first) {
                    broadcast(command("MainActivity", Command.START_HANDLE_EVENT));
                    broadcast(command("MainActivity", Command.START));
                    broadcast(command("MainActivity", Command.REGISTER));
                } else {
                    ViewUtil.sendRefresh(context, 100, "DeviceFragment");
                    ViewUtil.sendRefresh(context, 1, SceneListFragment.actionName);
                    ViewUtil.sendRefresh(context, 100, ResourceIds.actionName);
                }
            }
        });
    }

    /**
     * Asks for the events from sequence fromSeq on; the reply goes to EventProcessor as
     * "EventReceiver" cmd 12 "response". A poll that is answered starts MainActivity's count of
     * failed polls in a row again.
     */
    public static void requestEvents(Context context, int fromSeq) {
        Global_Value.eventRequestTime_start = System.currentTimeMillis();
        send(context, Command.GET_EVENT, request("events", object("seq", fromSeq)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok) {
                    Global_Value.eventFailCount = 0;
                    Global_Value.eventRequestTime_end = Global_Value.eventSolveTime_start = System.currentTimeMillis();
                    broadcast(command("EventReceiver", Command.GET_EVENT).putExtra("response", json));
                }
            }
        });
    }

    /**
     * Sets the channel's basic value, as the device grid and detail screens switch a channel
     * (homeId is its device's). The gateway answers with the event the change caused, which goes
     * to EventProcessor as a pushed event ("EventReceiver" cmd 11 "message").
     */
    public static void sendChannelCommand(Context context, Device device, Channel channel, int value, String homeId) {
        JSONObject control = object("home_id", homeId, "dev", device.uid, "ch", channel.chid, "type", "basicvalue", "value", value);
        send(context, Command.GET_DEVICE, request("control", control), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok) {
                    broadcast(command("EventReceiver", Command.EVENT_RECEIVE).putExtra("message", json));
                }
            }
        });
    }

    public static void sendChannelValue(Context context, Device device, Channel channel, int value, String homeId) {
        sendChannelCommand(context, device, channel, value, homeId);
    }

    /** Runs the scene called title on the gateway. */
    public static void runScene(Context context, String title) {
        send(context, Command.UPDATE_TARGET_SCENE, request("runscene", object("title", title)), null);
    }

    /** Stores this phone's push registration ({"registeredDevices":[..]}) on the gateway. */
    public static void sendRegisteredDevices(Context context, JSONObject registeredDevices) {
        send(context, Command.REGISTER, request("set", registeredDevices), null);
    }

    /**
     * After the login screen logged in to a saved gateway it is about to delete: takes this phone
     * (its push token) off the gateway's registered phones, then has the login screen remove the
     * gateway ("LoginFragment" cmd 229).
     */
    public static void onLoginSucceeded(Activity activity) {
        JSONObject phone = object("token", Global_Value.mRegisteredDevice.token);
        JSONObject delete = object("registeredDevices", new JSONArray().put(phone));
        send(activity, Command.DEL_REGISTERDEVICE, request("delete", delete), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok) {
                    broadcast(command("LoginFragment", Command.DEL_REGISTERDEVICE));
                }
            }
        });
    }

    /**
     * Reads the gateway's version and settings again (GatewayData) into Global_Value: on resume,
     * and under the names of the firmware, security and cloud reads, which are among them.
     */
    public static void requestGatewayInfo(Context context) {
        send(context, Command.GET_GATEWAY_VERSION, REQPacket.buildJSONCMD("gateway"), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                try {
                    if (ok) {
                        applyGateway(new JSONObject(json));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void requestFirmwareStatus(Context context, int which) {
        requestGatewayInfo(context);
    }

    public static void requestSecurityStatus(Context context) {
        requestGatewayInfo(context);
    }

    public static void refreshCloud(Context context) {
        requestGatewayInfo(context);
    }

    /** The weather at the gateway's place (its longitude and latitude), kept for ViewUtil.getWeatherName. */
    public static void requestWeather(Context context) {
        JSONObject place = object("lon", Global_Value.longitude, "lat", Global_Value.latitude);
        send(context, Command.GET_WEATHER, request("weather", place), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                try {
                    if (ok) {
                        ViewUtil.setWeatherName(new JSONObject(json).getString("weather"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The wizard's log-in to a new gateway on its own access point (ipAddress, userName,
     * password): keeps the gateway's UID for the login form and tells the wizard ("Wizard" cmd
     * 254).
     */
    public static void connect(Context context) {
        login(context, userName, password, new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                try {
                    if (ok) {
                        pendingUid = new JSONObject(json).getString("uid");
                        broadcast(command("Wizard", Command.GET_ZENVIVIO_UUID));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The Wi-Fi networks the gateway sees: "Wizard" cmd 64 "response", the SSIDs separated by
     * "<br>" and ending "getssidlist done".
     */
    public static void scanSsids(Context context) {
        scanSsids(context, command("Wizard", Command.GET_SSID_LIST));
    }

    /** The scan itself; the list goes out as reply's "response". */
    private static void scanSsids(Context context, final Intent reply) {
        get(context, Command.GET_SSID_LIST, "http://" + ipAddress + "/network.cgi?getssidlist", new ReqResultListener() {
            public void onReqComplete(Boolean ok, String text) {
                if (ok) {
                    broadcast(reply.putExtra("response", text));
                }
            }
        });
    }

    /**
     * GETs a gateway CGI url (network.cgi settings) as request kind type; the last argument is -1
     * at every call and changes nothing. After the cloud socket's commit (type 99) the socket's
     * address and port are read back for SettingFragment.
     */
    public static void sendCommand(final Context context, String url, int type, int unused) {
        get(context, type, url, type != Command.GET_SOCKET_COMMIT ? null : new ReqResultListener() {
            public void onReqComplete(Boolean ok, String text) {
                if (ok) {
                    requestSocketAddress(context);
                    requestSocketPort(context);
                }
            }
        });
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

    /**
     * Downloads the picture at url; the callback gets it (onJpgDownLoadSuccess), or onLoadPathFail
     * when none came, on the main thread.
     */
    public static void downloadSnapshot(final SnapshotCallback callback, final String url) {
        ExecutorHolder.executor.execute(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = open(url);
                    if (connection.getResponseCode() == 200) {
                        byte[] bytes = readAll(connection.getInputStream());
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } else {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    bitmap = null;
                }
                final Bitmap picture = bitmap;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (picture != null) {
                            callback.onJpgDownLoadSuccess(picture);
                        } else {
                            callback.onLoadPathFail();
                        }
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

    /**
     * Puts the gateway's full data (the getall reply) into Global_Value: version and settings
     * first (Device reads the version), then the interfaces with their devices and a Sensor for
     * each channel (the observers start afresh), the target names, types, users and data, rooms
     * (copies of their sensors, with views of their own), scenes, macros, schedules, registered
     * phones and cameras. Scenes, macros and schedules come in the shapes the app sends them; a
     * target that names no channel of the gateway is left out. The app's Devices, Channels,
     * Sensors and room copies stay across a reload, updated in place (keep, kept), as open
     * screens and tiles hold them; new ones are added, those the gateway no longer has dropped.
     */
    private static void loadAll(Context context, JSONObject all) throws JSONException {
        applyGateway(all.has("gateway") ? all.getJSONObject("gateway") : new JSONObject());
        Global_Value.getInterfaceSolveTime_start = Global_Value.getDeviceSolveTime_start = System.currentTimeMillis();
        Global_Value.observers = new ArrayList<Sensor>();
        ArrayList<Interface> known = Global_Value.interfaces;
        ArrayList<Sensor> shown = new ArrayList<Sensor>(Global_Value.sensors);
        Global_Value.interfaces = new ArrayList<Interface>();
        Global_Value.sensors = new ArrayList<Sensor>();
        JSONArray interfaces = array(all, "interfaces");
        for (int i = 0; i < interfaces.length(); i++) {
            Interface iface = new Interface(interfaces.getJSONObject(i));
            JSONArray devices = array(interfaces.getJSONObject(i), "devices");
            for (int j = 0; j < devices.length(); j++) {
                Device device = keep(iface, new Device(devices.getJSONObject(j)), known);
                iface.devices.add(device);
                for (Channel channel : device.channels) {
                    Sensor sensor = kept(shown, channel, iface, "");
                    Global_Value.sensors.add(sensor != null ? sensor : new Sensor(context, iface, channel, device));
                }
            }
            Global_Value.interfaces.add(iface);
        }
        Global_Value.getInterfaceSolveTime_end = Global_Value.getDeviceSolveTime_end = System.currentTimeMillis();
        Global_Value.GatewaySiren = new Sensor(context, 1, new Device());
        listSceneSensors();
        listTriggerSensors();

        Global_Value.targetNames = new HashMap<String, String>();
        JSONObject names = all.has("targetNames") ? all.getJSONObject("targetNames") : new JSONObject();
        for (Iterator<String> keys = names.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Global_Value.targetNames.put(key, names.getString(key));
        }
        Global_Value.targetTypes = new ArrayList<TargetType>();
        JSONArray types = array(all, "targetTypes");
        for (int i = 0; i < types.length(); i++) {
            Global_Value.targetTypes.add(new TargetType(types.getJSONObject(i)));
        }
        Global_Value.targetUsers = new ArrayList<TargetUser>();
        JSONArray users = array(all, "targetUsers");
        for (int i = 0; i < users.length(); i++) {
            Global_Value.targetUsers.add(new TargetUser(users.getJSONObject(i)));
        }
        JSONArray targetData = array(all, "targetData");
        // targetData's order is the device order the app saves (the devices page's move mode);
        // sensors it doesn't name follow in the gateway's order
        ArrayList<Sensor> ordered = new ArrayList<Sensor>();
        for (int i = 0; i < targetData.length(); i++) {
            TargetData data = new TargetData(targetData.getJSONObject(i));
            for (Sensor sensor : Global_Value.sensors) {
                if (sensor.getTargetData().key.equals(data.key)) {
                    sensor.getTargetData().icon_name = data.icon_name;
                    ordered.add(sensor);
                }
            }
        }
        for (Sensor sensor : Global_Value.sensors) {
            if (!ordered.contains(sensor)) {
                ordered.add(sensor);
            }
        }
        Global_Value.sensors = ordered;

        ArrayList<Sensor> copies = new ArrayList<Sensor>();
        for (RoomInfo room : Global_Value.roomInfos) {
            copies.addAll(room.sensors);
        }
        Global_Value.roomInfos = new ArrayList<RoomInfo>();
        JSONArray rooms = array(all, "rooms");
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject json = rooms.getJSONObject(i);
            RoomInfo room = new RoomInfo(json.optString("title"), "", json.optString("icon_name", "ic_room_6"), null);
            JSONArray targets = array(json, "targets");
            for (int j = 0; j < targets.length(); j++) {
                Sensor sensor = findSensor(targets.getJSONObject(j));
                if (sensor != null) {
                    Sensor copy = kept(copies, sensor.getChannel(), sensor.getInterface(), sensor.getTargetData().icon_name);
                    room.sensors.add(copy != null ? copy : new Sensor(context, sensor, true));
                }
            }
            Global_Value.roomInfos.add(room);
        }
        Global_Value.sceneInfos = new ArrayList<SceneInfo>();
        JSONArray scenes = array(all, "scenes");
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject json = scenes.getJSONObject(i);
            SceneInfo scene = new SceneInfo(json.optString("title"), "", json.optString("icon_name", "ic_room_57"));
            scene.ID = json.optInt("ID");
            scene.invisible = json.optInt("invisible");
            readComps(context, json, scene);
            Global_Value.sceneInfos.add(scene);
        }
        Global_Value.macroInfos = new ArrayList<MacroInfo>();
        JSONArray macros = array(all, "macros");
        for (int i = 0; i < macros.length(); i++) {
            Global_Value.macroInfos.add(readMacro(context, macros.getJSONObject(i)));
        }
        Global_Value.scheduleInfos = new ArrayList<ScheduleInfo>();
        JSONArray schedules = array(all, "schedules");
        for (int i = 0; i < schedules.length(); i++) {
            Global_Value.scheduleInfos.add(readSchedule(context, schedules.getJSONObject(i)));
        }

        Global_Value.registerDevices = new ArrayList<RegisterDevice>();
        JSONArray phones = array(all, "registeredDevices");
        for (int i = 0; i < phones.length(); i++) {
            Global_Value.registerDevices.add(new RegisterDevice(phones.getJSONObject(i)));
        }
        Global_Value.sCameraDevices = CameraDevice.buildCameras(context, array(all, "cameras").toString());
        loadCameras(context, all);
    }

    /**
     * The gateway's version ("version", a number such as 2.1; kept when absent; with it the
     * firmware status MainActivity's cmd 204 waits for), its host name (kept when absent), and the
     * settings GatewayData reads: sunrise and sunset (seconds of the day) as "HH:mm", the time
     * zone (NTP's 1-based id) as the zone name Event.getDate uses.
     */
    private static void applyGateway(JSONObject gateway) {
        Global_Value.gGatewayVersion = gateway.optDouble("version", Global_Value.gGatewayVersion);
        Global_Value.GatewayVersionInt = (int) Global_Value.gGatewayVersion;
        Global_Value.gGatewayVersion_date = gateway.optString("version_date", Global_Value.gGatewayVersion_date);
        Global_Value.gGatewayVersion_date2 = Global_Value.gGatewayVersion_date;
        Global_Value.gGetGatewayVersionFlag = true;
        Global_Value.gCheckFirmwareFlag = true;
        Global_Value.currentHostName = gateway.optString("hostname", Global_Value.currentHostName);
        GatewayData settings = new GatewayData(gateway);
        Global_Value.gPlatform = settings.platform;
        if (gateway.optJSONObject("MAC") != null) {
            Global_Value.MAC = gateway.optJSONObject("MAC").optString("eth");
        }
        Global_Value.longitude = settings.astclock_lon;
        Global_Value.latitude = settings.astclock_lat;
        Global_Value.WifiMode = settings.wifimode;
        Global_Value.SUpwd = settings.SUpwd;
        Global_Value.gEnableLock = settings.enablelock;
        Global_Value.gDoSceneMode = settings.doscenemode;
        Global_Value.gBuildinSiren = settings.buildinsiren;
        Global_Value.sunrisesunsetEnable = settings.enableastclock;
        Global_Value.sunriseTime = timeOfDay(settings.sunrise_time);
        Global_Value.sunsetTime = timeOfDay(settings.sunset_time);
        if (gateway.has("timezone")) {
            Global_Value.timezoneString = NTP.getTimeZoneGMTName(settings.timezone);
        }
    }

    /** Seconds of the day as "HH:mm", e.g. 21600 as "06:00". */
    private static String timeOfDay(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    /**
     * A macro as the app sends it: title, icon_name, the flags, enabled_notifications, triggers
     * ({target, op, threshold, field, duration, dataunit}) and its scene.
     */
    private static MacroInfo readMacro(Context context, JSONObject json) throws JSONException {
        MacroInfo macro = new MacroInfo(json.optString("title"), "", json.optString("icon_name", "ic_room_57"));
        macro.enabled = json.optInt("enabled");
        macro.invisible = json.optInt("invisible");
        macro.duration = json.optInt("duration");
        macro.duration_type = json.optInt("duration_type");
        macro.trigger_timeout = json.optInt("trigger_timeout");
        JSONArray notifications = array(json, "enabled_notifications");
        for (int i = 0; i < notifications.length(); i++) {
            macro.enabled_notifications.add(notifications.getString(i));
        }
        JSONArray triggers = array(json, "triggers");
        for (int i = 0; i < triggers.length(); i++) {
            JSONObject item = triggers.getJSONObject(i);
            Sensor sensor = findSensor(item.getJSONObject("target"));
            if (sensor == null) {
                continue;
            }
            Trigger trigger = new Trigger();
            trigger.op = item.optString("op", trigger.op);
            trigger.threshold = item.optInt("threshold", trigger.threshold);
            trigger.field = item.optString("field", trigger.field);
            trigger.duration = item.optInt("duration");
            trigger.dataunit = item.optInt("dataunit");
            trigger.setSensor(new Sensor(context, sensor));
            macro.triggers.add(trigger);
        }
        if (json.has("scene")) {
            readComps(context, json.getJSONObject("scene"), macro.sceneInfo);
        }
        return macro;
    }

    /**
     * The comps of a scene (or of a macro's scene): each target's channel with its value (for a
     * colour dimmer, colour << 8 | dim level) and target id; a buildinSiren is the scene's siren
     * setting and a comp of the gateway's siren with its siren_type.
     */
    private static void readComps(Context context, JSONObject json, SceneInfo scene) throws JSONException {
        JSONArray comps = array(json, "comps");
        for (int i = 0; i < comps.length(); i++) {
            JSONObject target = comps.getJSONObject(i).getJSONObject("target");
            Sensor sensor = findSensor(target);
            if (sensor == null) {
                continue;
            }
            long value = comps.getJSONObject(i).optLong("value");
            SensorComps comp = sensor.getChannel().functype == 41
                    ? new SensorComps(context, sensor, SensorComps.getDimValueFromSceneCompsVal(value),
                            SensorComps.getColorValueFromSceneCompsVal(value))
                    : new SensorComps(context, sensor, (int) value);
            comp.sensor.target_id = target.optInt("target_id", -1);
            scene.sensorComps.add(comp);
        }
        if (json.has("buildinSiren")) {
            scene.buildinSiren = new BuildinSiren(json.getJSONObject("buildinSiren"));
            scene.sensorComps.add(new SensorComps(context, Global_Value.GatewaySiren, scene.buildinSiren.siren_type));
        }
    }

    /**
     * A schedule as the app sends it: title, start and end, weekdays, repeat_type, enabled, and
     * its macro, by title (a macro already read) or in full.
     */
    private static ScheduleInfo readSchedule(Context context, JSONObject json) throws JSONException {
        ScheduleInfo schedule = new ScheduleInfo(json.optString("title"));
        schedule.start_month = json.optInt("start_month", schedule.start_month);
        schedule.start_day = json.optInt("start_day", schedule.start_day);
        schedule.start_hour = json.optInt("start_hour", schedule.start_hour);
        schedule.start_minute = json.optInt("start_minute", schedule.start_minute);
        schedule.end_month = json.optInt("end_month", schedule.end_month);
        schedule.end_day = json.optInt("end_day", schedule.end_day);
        schedule.end_hour = json.optInt("end_hour", schedule.end_hour);
        schedule.end_minute = json.optInt("end_minute", schedule.end_minute);
        schedule.weekdays = json.optInt("weekdays", schedule.weekdays);
        schedule.repeat_type = json.optInt("repeat_type", schedule.repeat_type);
        schedule.enabled = json.optInt("enabled");
        Object macro = json.opt("macro");
        if (macro instanceof JSONObject) {
            schedule.macroInfo = readMacro(context, (JSONObject) macro);
        }
        for (MacroInfo macroInfo : Global_Value.macroInfos) {
            if (macroInfo.title.equals(macro)) {
                schedule.setMacroInfo(macroInfo);
            }
        }
        return schedule;
    }

    /**
     * The gateway's sensor a target names: its interface by uid ("if") below gateway version 2,
     * by home id from 2, and its device ("dev") and channel ("ch"); null when none.
     */
    private static Sensor findSensor(JSONObject target) {
        for (Sensor sensor : Global_Value.sensors) {
            boolean sameInterface = Global_Value.GatewayVersionInt < 2
                    ? sensor.getInterface().uid == target.optInt("if")
                    : sensor.getInterface().home_id.equals(target.optString("home_id"));
            if (sameInterface && sensor.getDevice().uid == target.optInt("dev")
                    && sensor.getChannel().chid == target.optInt("ch")) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * The Device the app keeps for device, just read on interface iface: the one it had among
     * known (the last load's interfaces) on the same interface (told apart as findSensor does)
     * with the same uid, given every value read, its channels its own Channels of the same chid
     * (given theirs) and the new ones; device itself when the app had none.
     */
    private static Device keep(Interface iface, Device device, List<Interface> known) {
        for (Interface old : known) {
            boolean same = Global_Value.GatewayVersionInt < 2 ? old.uid == iface.uid : old.home_id.equals(iface.home_id);
            for (Device mine : old.devices) {
                if (same && mine.uid == device.uid) {
                    for (ListIterator<Channel> channels = device.channels.listIterator(); channels.hasNext(); ) {
                        Channel channel = channels.next();
                        for (Channel own : mine.channels) {
                            if (own.chid == channel.chid) {
                                copyFields(channel, own);
                                channels.set(own);
                            }
                        }
                    }
                    copyFields(device, mine);
                    return mine;
                }
            }
        }
        return device;
    }

    /**
     * Gives to, the app's own object, the value of every instance field of from, one of the same
     * class read afresh (by reflection, as Device keeps some fields private).
     */
    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : from.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Sensor among old (the last load's) that shows channel, taken out of old and back among
     * the observers, on interface iface with custom icon iconName (the target data sets the
     * gateway's sensors' own); null when there is none.
     */
    private static Sensor kept(List<Sensor> old, Channel channel, Interface iface, String iconName) {
        for (Sensor sensor : old) {
            if (sensor.getChannel() == channel) {
                old.remove(sensor);
                sensor.setInterface(iface);
                sensor.getTargetData().icon_name = iconName;
                Global_Value.sSensorObservable.addObserver(sensor);
                return sensor;
            }
        }
        return null;
    }

    private static JSONArray array(JSONObject json, String name) {
        JSONArray array = json.optJSONArray(name);
        return array != null ? array : new JSONArray();
    }

    /**
     * Stores the scenes of {"scenes":[scene..]} on the gateway, each by its title ("set": a new
     * title adds a scene, a known one gets the keys sent).
     */
    public static void saveScenes(Context context, JSONObject scenes) {
        sendSceneCommand(context, Command.JSONSETALL, "set", scenes.toString());
    }

    /**
     * Removes from the gateway what each scene of {"scenes":[scene..]} names ("delete"): a scene
     * sent with its title alone goes; one sent with comps and/or buildinSiren loses those targets
     * and the siren.
     */
    public static void sendScenes(Context context, JSONObject scenes) {
        sendSceneCommand(context, Command.JSONDEL, "delete", scenes.toString());
    }

    /** ["scenes", old title, new title]: renames a scene on the gateway ("rename"). */
    public static void renameScene(Context context, JSONArray names) {
        sendSceneCommand(context, Command.JSONRENAME, "rename", names.toString());
    }

    /** A scene change; once the gateway has it, MainActivity hears cmd 77 (UPDATE_TARGET_SCENE). */
    private static void sendSceneCommand(final Context context, int type, String cmdId, String json) {
        send(context, type, request(cmdId, json), new ReqResultListener() {
            public void onReqComplete(Boolean result, String reply) {
                if (result) {
                    Intent intent = new Intent("MainActivity");
                    intent.putExtra("cmd", Command.UPDATE_TARGET_SCENE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    /** Tells the user a command could not be made: MainActivity's message (cmd 27). */
    public static void showError(Context context) {
        Intent intent = new Intent("MainActivity");
        intent.putExtra("cmd", Command.MAKE_TOAST);
        intent.putExtra("msg", context.getString(R.string.string_message_command_error));
        intent.putExtra("length", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The functypes the scene editor has rows for besides CONTROLABLE_SENSOR's. */
    private static final List<Integer> SCENE_ROWS = Arrays.asList(-4, 28, 32, 33, 34, 35, 47);

    /**
     * Fills Global_Value.sensors_can_add_to_scene, the devices the scene editor offers: the
     * gateway's siren and each sensor a scene can set (CONTROLABLE_SENSOR or a row of its own).
     */
    private static void listSceneSensors() {
        Global_Value.sensors_can_add_to_scene = new ArrayList<Sensor>();
        Global_Value.sensors_can_add_to_scene.add(Global_Value.GatewaySiren);
        for (Sensor sensor : Global_Value.sensors) {
            int functype = sensor.getChannel().functype;
            if (Global_Value.CONTROLABLE_SENSOR.contains(functype) || SCENE_ROWS.contains(functype)) {
                Global_Value.sensors_can_add_to_scene.add(sensor);
            }
        }
    }

    /** Functypes a macro may trigger on: those whose condition Trigger.showChooseDialog sets. */
    private static final List<Integer> TRIGGER_TYPES = Arrays.asList(-4, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
            27, 28, 29, 31, 36, 37, 40, 44, 45, 48);

    /** Fills Global_Value.sensors_can_add_to_trigger, the sensors the macro editor offers as triggers. */
    private static void listTriggerSensors() {
        Global_Value.sensors_can_add_to_trigger = new ArrayList<Sensor>();
        for (Sensor sensor : Global_Value.sensors) {
            if (TRIGGER_TYPES.contains(sensor.getChannel().functype)) {
                Global_Value.sensors_can_add_to_trigger.add(sensor);
            }
        }
    }

    /**
     * Creates or updates stored items, {"<collection>":[items]} (macros and schedules by title;
     * an update carries the fields that changed, a macro's triggers and comps by target).
     */
    public static void setItems(Context context, JSONObject items) {
        send(context, Command.JSONSETALL, request("set", items), null);
    }

    /**
     * Deletes stored items, {"<collection>":[{"title":..}]}. An item that names parts of itself
     * (a macro's triggers and scene comps by target, its scene's siren; a schedule's macro with
     * its scene) loses just those parts.
     */
    public static void sendDelete(Context context, JSONObject items) {
        send(context, Command.JSONDEL, request("delete", items), null);
    }

    public static void deleteItems(Context context, JSONObject items) {
        sendDelete(context, items);
    }

    public static void send(Context context, JSONObject items) {
        sendDelete(context, items);
    }

    /** Renames a stored item: ["<collection>", old title, new title]. */
    public static void renameItem(Context context, JSONArray keys) {
        send(context, Command.JSONRENAME, request("rename", keys), null);
    }

    public static void showFailed(Context context) {
        showError(context);
    }

    /*
     * The settings page's requests. Their answers go to SettingFragment as its String cmds
     * ("SettingFragment" with the extras its receiver reads). The gateway's settings are the
     * "gateway" map of its data: read with the "gateway" command, written with set
     * {"gateway":{..}}; the Wi-Fi and cloud socket settings go through network.cgi.
     */

    private interface SettingsReader {
        void read(JSONObject settings) throws JSONException;
    }

    private static Intent setting(String cmd) {
        return new Intent("SettingFragment").putExtra("cmd", cmd);
    }

    /** Reads the gateway's settings; reader gets them on the main thread when the read worked. */
    private static void readSettings(Context context, int type, final SettingsReader reader) {
        send(context, type, REQPacket.buildJSONCMD("gateway"), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                try {
                    if (ok) {
                        reader.read(new JSONObject(json));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Stores settings on the gateway; when it took them and reader is given, reads them back into reader. */
    private static void writeSettings(final Context context, final int type, JSONObject settings, final SettingsReader reader) {
        send(context, type, request("set", object("gateway", settings)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok && reader != null) {
                    readSettings(context, type, reader);
                }
            }
        });
    }

    /** GETs network.cgi?query; reader gets the text answer, trimmed, when the request worked. */
    private static void readCgi(Context context, int type, String query, final SettingsReader reader) {
        get(context, type, "http://" + gatewayHost + "/network.cgi?" + query, new ReqResultListener() {
            public void onReqComplete(Boolean ok, String text) {
                try {
                    if (ok) {
                        reader.read(new JSONObject().put("text", text.trim()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends body and waits for the gateway's answer, for callers on a worker thread (an
     * AsyncTask); it gives up after twice the request timeout.
     */
    private static void sendAndWait(Context context, int type, String body) {
        final CountDownLatch answered = new CountDownLatch(1);
        send(context, type, body, new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                answered.countDown();
            }
        });
        try {
            answered.await(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The time zone: GET_TIME_ZONE "timezoneCode" (1-based in NTP.getTimezones' order). */
    public static void requestTimezone(Context context) {
        readSettings(context, Command.GET_TIME_ZONE, new SettingsReader() {
            public void read(JSONObject settings) {
                broadcast(setting("GET_TIME_ZONE").putExtra("timezoneCode", settings.optInt("timezone")));
            }
        });
    }

    /**
     * The time settings for the NTP dialog: GET_NTP_SERVER "serverName", GET_NTP_SYNCTIME
     * "syncTime", below gateway version 2 also GET_DAY_LIGHT_SAVING "daylightsaving_enable" and
     * GET_SAVING_TIME "startmonth" .. "endhour", and last GET_TIME_ZONE, so the page has them all
     * when the time zone comes.
     */
    public static void requestNtpSettings(Context context) {
        readSettings(context, Command.GET_NTP_SERVER, new SettingsReader() {
            public void read(JSONObject settings) {
                broadcast(setting("GET_NTP_SERVER").putExtra("serverName", settings.optString("ntpserver")));
                broadcast(setting("GET_NTP_SYNCTIME").putExtra("syncTime", settings.optInt("ntpsynctime")));
                if (Global_Value.GatewayVersionInt < 2) {
                    broadcast(setting("GET_DAY_LIGHT_SAVING").putExtra("daylightsaving_enable", settings.optInt("daylightsaving_enable")));
                    JSONArray range = settings.optJSONArray("savingtime");
                    Intent saving = setting("GET_SAVING_TIME");
                    String[] keys = {"startmonth", "startday", "starthour", "endmonth", "endday", "endhour"};
                    for (int i = 0; i < keys.length; i++) {
                        saving.putExtra(keys[i], range == null ? 0 : range.optInt(i));
                    }
                    broadcast(saving);
                }
                broadcast(setting("GET_TIME_ZONE").putExtra("timezoneCode", settings.optInt("timezone")));
            }
        });
    }

    /** Stores the time settings; daylight saving only when dstEnable is 0 or 1 and dstRange is whole. */
    public static void setNtp(Context context, String server, String syncTime, String timezoneCode, int dstEnable, int[] dstRange) {
        JSONObject settings = object("ntpserver", server, "ntpsynctime", Integer.parseInt(syncTime),
                "timezone", Integer.parseInt(timezoneCode));
        if (dstEnable >= 0 && dstRange.length == 6) {
            JSONArray range = new JSONArray();
            for (int value : dstRange) {
                range.put(value);
            }
            settings = object("ntpserver", server, "ntpsynctime", Integer.parseInt(syncTime),
                    "timezone", Integer.parseInt(timezoneCode), "daylightsaving_enable", dstEnable, "savingtime", range);
        }
        writeSettings(context, Command.GET_NTP_SERVER, settings, null);
    }

    /** The Wi-Fi mode: GET_WIFI_MODE "mode", AP, STA or OFF. */
    public static void requestWifiMode(Context context) {
        readCgi(context, Command.GET_WIFI_MODE, "getwifimode", new SettingsReader() {
            public void read(JSONObject answer) {
                broadcast(setting("GET_WIFI_MODE").putExtra("mode", answer.optString("text")));
            }
        });
    }

    /** The network name of mode (AP: the gateway's own, else the one it joins), kept in Global_Value: GET_WIFI_SSID "SSID". */
    public static void requestWifiSsid(Context context, final String mode) {
        readCgi(context, Command.GET_WIFI_SSID, mode.equals("AP") ? "getapssid" : "getstassid", new SettingsReader() {
            public void read(JSONObject answer) {
                if (mode.equals("AP")) {
                    Global_Value.APssid = answer.optString("text");
                } else {
                    Global_Value.STAssid = answer.optString("text");
                }
                broadcast(setting("GET_WIFI_SSID").putExtra("SSID", answer.optString("text")));
            }
        });
    }

    /** The networks the gateway sees: GET_SSID_LIST "response", as scanSsids. */
    public static void requestSsidList(Context context) {
        scanSsids(context, setting("GET_SSID_LIST"));
    }

    /** The network the gateway joins and its password, into Global_Value.STAssid and STApwd, then GET_STA_PWD. */
    public static void requestStaPassword(final Context context) {
        readCgi(context, Command.GET_STA_PWD, "getstassid", new SettingsReader() {
            public void read(JSONObject answer) {
                Global_Value.STAssid = answer.optString("text");
                readCgi(context, Command.GET_STA_PWD, "getstapwd", new SettingsReader() {
                    public void read(JSONObject answer) {
                        Global_Value.STApwd = answer.optString("text");
                        broadcast(setting("GET_STA_PWD"));
                    }
                });
            }
        });
    }

    /** The cloud socket's address: GET_SOCKET_ADDRESS "msg". */
    public static void requestSocketAddress(Context context) {
        readCgi(context, Command.GET_SOCKET_ADDRESS, "getsocketaddr", new SettingsReader() {
            public void read(JSONObject answer) {
                broadcast(setting("GET_SOCKET_ADDRESS").putExtra("msg", answer.optString("text")));
            }
        });
    }

    /** The cloud socket's port: GET_SOCKET_PORT "msg". */
    public static void requestSocketPort(Context context) {
        readCgi(context, Command.GET_SOCKET_PORT, "getsocketport", new SettingsReader() {
            public void read(JSONObject answer) {
                broadcast(setting("GET_SOCKET_PORT").putExtra("msg", answer.optString("text")));
            }
        });
    }

    /**
     * The gateway's place, when it has one, into Global_Value and as GET_LONGITUDE "longitude"
     * and GET_LATITUDE "latitude" (floats).
     */
    public static void requestLocation(Context context) {
        readSettings(context, Command.GET_LONGITUDE, new SettingsReader() {
            public void read(JSONObject settings) {
                String longitude = settings.optString("astclock_lon");
                String latitude = settings.optString("astclock_lat");
                if (!longitude.isEmpty() && !latitude.isEmpty()) {
                    Global_Value.longitude = longitude;
                    Global_Value.latitude = latitude;
                    broadcast(setting("GET_LONGITUDE").putExtra("longitude", Float.parseFloat(longitude)));
                    broadcast(setting("GET_LATITUDE").putExtra("latitude", Float.parseFloat(latitude)));
                }
            }
        });
    }

    public static void setLocation(Context context, float longitude, float latitude) {
        writeSettings(context, Command.GET_LONGITUDE,
                object("astclock_lon", String.valueOf(longitude), "astclock_lat", String.valueOf(latitude)), null);
    }

    /** Whether scenes follow sunrise and sunset: GET_SUNRISE_SUNSET_ENABLE "enable". */
    public static void requestSunriseSunsetEnable(Context context) {
        readSettings(context, Command.GET_SUNRISE_SUNSET_ENABLE, new SettingsReader() {
            public void read(JSONObject settings) {
                broadcast(setting("GET_SUNRISE_SUNSET_ENABLE").putExtra("enable", settings.optInt("enableastclock")));
            }
        });
    }

    public static void setSunriseSunsetEnable(Context context, int enable) {
        writeSettings(context, Command.SET_SUN_STATUS, object("enableastclock", enable), null);
    }

    /** The do-scene mode, into Global_Value.gDoSceneMode; the page's boxes follow ("updateCheckBox"). */
    public static void requestDoSceneMode(Context context) {
        readSettings(context, Command.GET_DO_SCENE_MODE, new SettingsReader() {
            public void read(JSONObject settings) {
                Global_Value.gDoSceneMode = settings.optInt("doscenemode");
                broadcast(setting("updateCheckBox"));
            }
        });
    }

    public static void setDoSceneMode(Context context, int mode) {
        writeSettings(context, Command.SET_DO_SCENE_MODE, object("doscenemode", mode), null);
    }

    /** The host name, read back into Global_Value.currentHostName: GET_HOST_NAME. */
    public static void setHostName(Context context, String hostName) {
        writeSettings(context, Command.SET_HOST_NAME, object("hostname", hostName), new SettingsReader() {
            public void read(JSONObject settings) {
                Global_Value.currentHostName = settings.optString("hostname");
                broadcast(setting("GET_HOST_NAME"));
            }
        });
    }

    /** The gateway's lock, read back into Global_Value.gEnableLock: GET_ENABLE_LOCK. */
    public static void setEnableLock(Context context, int enable) {
        writeSettings(context, Command.SET_ENABLE_LOCK, object("enablelock", enable), new SettingsReader() {
            public void read(JSONObject settings) {
                Global_Value.gEnableLock = settings.optInt("enablelock");
                broadcast(setting("GET_ENABLE_LOCK"));
            }
        });
    }

    /**
     * The protection bits (CheckBoxInfo's order). They come back with the event poll, whose next
     * answer, maybe sent before this one, is let pass (Global_Value.setCheckBoxFlag).
     */
    public static void setCheckBoxFlags(Context context, int bits) {
        Global_Value.setCheckBoxFlag = true;
        writeSettings(context, Command.SET_CHECKBOX, object("checkbox", bits), null);
    }

    /** SiSolar's remote unlock (checkbox2), read back into Global_Value.checkBoxInfo2: "updateCheckBox2". */
    public static void setRemoteUnlock(Context context, int enable) {
        writeSettings(context, Command.GET_CHECKBOX2, object("checkbox2", enable), new SettingsReader() {
            public void read(JSONObject settings) {
                Global_Value.checkBoxInfo2.sisolar_remote_unlock = settings.optInt("checkbox2") & 1;
                broadcast(setting("updateCheckBox2"));
            }
        });
    }

    /** The super password that opens the locked settings. */
    public static void setSuperPassword(Context context, String superPassword) {
        writeSettings(context, Command.SET_SUPWD, object("SUpwd", superPassword), null);
    }

    /** A new cloud binding code: GET_AUTH_CODE "code" and "time" (the seconds it is valid). */
    public static void requestAuthCode(Context context) {
        send(context, Command.GET_AUTH_CODE, REQPacket.buildJSONCMD("authcode"), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                try {
                    if (ok) {
                        JSONObject answer = new JSONObject(json);
                        broadcast(setting("GET_AUTH_CODE").putExtra("code", answer.getString("code")).putExtra("time", answer.getInt("time")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The PAN27's own device (uid 1025, or 257 on older ones) in Global_Value. */
    private static Device pan27() {
        for (Interface iface : Global_Value.interfaces) {
            if (iface.home_id.equals("PAN27")) {
                for (Device device : iface.devices) {
                    if (device.uid == 1025 || device.uid == 257) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    /** Changes the PAN27's Modbus settings; its answer, the device, updates pan27Info: GET_ONE_DEVICE. */
    private static void setPan27(Context context, String key1, int value1, String key2, int value2) {
        final Device device = pan27();
        JSONObject settings = object("home_id", "PAN27", "dev", device.uid, key1, value1, key2, value2);
        send(context, Command.SET_PAN27_MODBUS, request("pan27", settings), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                try {
                    if (ok) {
                        device.pan27Info = new Pan27Info(new JSONObject(json).getJSONObject("pan27_info"));
                        broadcast(setting("GET_ONE_DEVICE"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Master (isSlave 0, address 0) or slave at address. */
    public static void setModbusMode(Context context, int isSlave, int address) {
        setPan27(context, "modbus_is_slave", isSlave, "modbus_addr", address);
    }

    /** The slave addresses a master polls. */
    public static void setSlaveRange(Context context, int min, int max) {
        setPan27(context, "slave_min", min, "slave_max", max);
    }

    public static void rebootUsb(Context context) {
        send(context, Command.REBOOT_USB_DONGLE, REQPacket.buildJSONCMD("rebootusb"), null);
    }

    /** Reboots the gateway; waits for its answer (call it on a worker thread). */
    public static void reboot(Context context) {
        sendAndWait(context, Command.REBOOT, REQPacket.buildJSONCMD("reboot"));
    }

    /** Has the gateway keep a copy of its data; waits for its answer (call it on a worker thread). */
    public static void backupSettings(Context context) {
        sendAndWait(context, Command.BACKUP, REQPacket.buildJSONCMD("backup"));
    }

    /** Has the gateway put its data back from its copy; waits for its answer (call it on a worker thread). */
    public static void restoreSettings(Context context) {
        sendAndWait(context, Command.RESTORE, REQPacket.buildJSONCMD("restore"));
    }

    public static void reloadData(Context context) {
        refreshDeviceList(context);
    }

    public static void refreshDevices(Context context) {
        refreshDeviceList(context);
    }

    /** Installs the gateway's newest firmware; UPDATE_FIRMWARE when it answered, either way. */
    public static void updateFirmware(Context context) {
        send(context, Command.UPDATE_FIRMWARE, REQPacket.buildJSONCMD("updatefirmware"), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                broadcast(setting("UPDATE_FIRMWARE"));
            }
        });
    }

    public static void updateRegisteredDevice(Context context, JSONObject registeredDevices) {
        sendRegisteredDevices(context, registeredDevices);
    }

    /** Takes phones ({"registeredDevices":[{"token"}]}) off the gateway. */
    public static void removeRegisteredDevices(Context context, JSONObject registeredDevices) {
        send(context, Command.DEL_REGISTERDEVICE, request("delete", registeredDevices), null);
    }

    /** Has the Z-Wave controller forget device devUid's return routes. */
    public static void deleteReturnRoute(Context context, int devUid, String homeId) {
        send(context, Command.SET_ASSOCIATE, request("deletereturnroute", object("home_id", homeId, "dev", devUid)), null);
    }

    /** Removes the devices of the interfaces which names (all with none). */
    private static void removeDevices(Context context, JSONObject which) {
        send(context, Command.REMOVE_ALL_DEVICES, request("cleardevices", which), null);
    }

    /** Resets interface ifaceUid's devices, every interface's for 0 (gateways below version 2). */
    public static void clearDevices(Context context, int ifaceUid) {
        removeDevices(context, ifaceUid == 0 ? object() : object("if", ifaceUid));
    }

    public static void resetDevices(Context context) {
        removeDevices(context, object());
    }

    public static void clearAllDevices(Context context) {
        removeDevices(context, object());
    }

    public static void clearInterfaceDevices(Context context, String homeId) {
        removeDevices(context, object("home_id", homeId));
    }

    /** The gateway's own account of itself, shown as a toast (MainActivity cmd 27). */
    public static void runDiagnostics(Context context) {
        send(context, Command.CRASH_LOG, REQPacket.buildJSONCMD("diagnostics"), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok) {
                    broadcast(command("MainActivity", Command.MAKE_TOAST).putExtra("msg", json).putExtra("length", 1));
                }
            }
        });
    }

    // Devices page and sensor detail screens. A target names a channel or device by
    // "home_id" from gateway version 2, else by interface uid "if" (when known); replies the
    // screens wait for go to SensorDetailFragment.refreshAction as int "cmd" (Command codes).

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
     * "icon_name"?, "targets"?}]} a room or targets into a room, as setItems does.
     */
    public static void saveSettings(Context context, JSONObject settings) {
        setItems(context, settings);
    }

    /**
     * Takes from the gateway's data: {"targetNames":{key:""}} names, {"rooms":[{"title",
     * "targets"?}]} targets out of a room, or the room when no targets are named, as sendDelete does.
     */
    public static void removeSettings(Context context, JSONObject settings) {
        sendDelete(context, settings);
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

    /**
     * Puts node targetUid into (add) or out of association group of dev: CMD "association". From
     * gateway version 2 (homeId given) the gateway takes the Z-Wave node id, uid - 0x100, as its
     * association lists hold them.
     */
    private static void association(Context context, String op, Device dev, int group, int targetUid, int endpoint, String homeId) {
        send(context, op.equals("add") ? Command.SET_ASSOCIATE_V2 : Command.REMOVE_ASSOCIATE_V2,
                REQPacket.buildJSONCMDWithJSON("association", "data", target(homeId, -1, dev.uid, -1,
                        "op", op, "group", group, "node", homeId == null ? targetUid : targetUid - 0x100, "endpoint", endpoint)), null);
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
    private static List<Device> devices(int uid, String homeId) {
        List<Device> found = new ArrayList<>();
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

    // Cameras: the RTSP and ONVIF cameras of the full data, the ONVIF screen's requests.

    /**
     * The RTSP cameras ("rtspCameras": [{"name","url"}]) and an ONVIF snapshot poller for each
     * ONVIF camera (a functype-47 sensor), which the scene page's camera pager shows.
     */
    private static void loadCameras(Context context, JSONObject all) throws JSONException {
        Global_Value.sRTSPCameraDevices = new ArrayList<RTSPCameraDevice>();
        JSONArray rtsp = array(all, "rtspCameras");
        for (int i = 0; i < rtsp.length(); i++) {
            JSONObject camera = rtsp.getJSONObject(i);
            Global_Value.sRTSPCameraDevices.add(new RTSPCameraDevice(camera.optString("name"), camera.optString("url")));
        }
        Global_Value.sOnvifCameraDevices = new ArrayList<OnvifCameraModel>();
        for (Sensor sensor : Global_Value.sensors) {
            if (sensor.getChannel().functype == 47) {
                Global_Value.sOnvifCameraDevices.add(new OnvifCameraModel(context, sensor));
            }
        }
    }

    /**
     * Whether the gateway keeps snapshots on an SD card (CHECK_SD_CARD, "checksdcard"): the
     * callback hears onUseSdCard, or onLoadPathFail when it has none or didn't answer.
     */
    public static void requestDeviceInfo(final SnapshotCallback callback) {
        send(null, Command.CHECK_SD_CARD, REQPacket.buildJSONCMD("checksdcard"), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok && parse(json).optBoolean("sdcard")) {
                    callback.onUseSdCard();
                } else {
                    callback.onLoadPathFail();
                }
            }
        });
    }

    /**
     * The snapshots of ONVIF device devUid on the gateway's SD card (GET_MEDIA_FILE,
     * "mediafiles"): the callback hears onGetListSuccess with their names ("<epoch seconds>.jpg",
     * oldest first), or onLoadPathFail.
     */
    public static void fetchSdSnapshot(int devUid, final SnapshotCallback callback) {
        send(null, Command.GET_MEDIA_FILE, request("mediafiles", object("uid", devUid)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                JSONArray files = parse(json).optJSONArray("files");
                if (!ok || files == null) {
                    callback.onLoadPathFail();
                    return;
                }
                ArrayList<String> names = new ArrayList<String>();
                for (int i = 0; i < files.length(); i++) {
                    names.add(files.optString(i));
                }
                callback.onGetListSuccess(names);
            }
        });
    }

    public static void fetchImage(SnapshotCallback callback, String url) {
        downloadSnapshot(callback, url);
    }

    /**
     * Has the gateway take a snapshot of ONVIF device devUid and save it to its SD card
     * (ONVIF_SNAPSHOT); when it is saved the ONVIF screen hears cmd 245.
     */
    public static void snapshot(Context context, int devUid) {
        send(context, Command.ONVIF_SNAPSHOT, request("snapshot", object("uid", devUid, "save", true)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok) {
                    broadcast(command(OnvifFragment.ACTION_ONVIF, Command.ONVIF_SNAPSHOT));
                }
            }
        });
    }

    /**
     * Has the gateway take a new picture of ONVIF device devUid without saving it; the ONVIF
     * screen hears cmd 255 when it is at /media/snapshot_devUid.jpg, else 258.
     */
    public static void playFrame(Context context, int devUid) {
        send(context, Command.ONVIF_SNAPSHOT_NO_SAVE, request("snapshot", object("uid", devUid, "save", false)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                broadcast(command(OnvifFragment.ACTION_ONVIF, ok ? Command.ONVIF_SNAPSHOT_NO_SAVE : Command.ONVIF_SNAPSHOT_NO_SAVE_FAIL));
            }
        });
    }

    /** The settings of the ONVIF camera at cameraIp ("camerainfo"): its model and firmware, to onGetInfoSuccess. */
    public static void loadSettings(String cameraIp, final SnapshotCallback callback) {
        send(null, Command.GET_PAW01_WIFI_INFO, request("camerainfo", object("ip", cameraIp)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok) {
                    callback.onGetInfoSuccess(parse(json).optString("info"));
                }
            }
        });
    }

    /** The Wi-Fi networks the ONVIF camera at cameraIp sees (PAW01_WIFI_SCAN), to onGetSSidListSuccess. */
    public static void searchLan(String cameraIp, final SnapshotCallback callback) {
        send(null, Command.PAW01_WIFI_SCAN, request("camerawifi", object("ip", cameraIp)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                JSONArray ssids = parse(json).optJSONArray("ssids");
                ArrayList<WifiInfo> list = new ArrayList<WifiInfo>();
                for (int i = 0; ok && ssids != null && i < ssids.length(); i++) {
                    list.add(new WifiInfo(ssids.optString(i), "", 0));
                }
                callback.onGetSSidListSuccess(list);
            }
        });
    }

    /** Joins the ONVIF camera at cameraIp to Wi-Fi network ssid with password ("camerawifi"). */
    public static void setCameraWifi(Context context, String cameraIp, String ssid, String password) {
        send(context, Command.PAW01_WIFI_SCAN, request("camerawifi", object("ip", cameraIp, "ssid", ssid, "password", password)), null);
    }

    // The start: login screen and main screen.

    /** Names channels, {"targetNames":{key:name}}, as setItems. */
    public static void sendTargetNames(Context context, JSONObject targetNames) {
        setItems(context, targetNames);
    }

    /** The main screen's firmware look-up on the first settings tap: the gateway's version again. */
    public static void requestFirmwareUpdate(Context context) {
        requestFirmwareStatus(context, 0);
    }

    /** Tells MainActivity the gateway is not online (cmd 275), which says so. */
    public static void showGatewayOfflineTip(Context context) {
        remember(context);
        broadcast(command("MainActivity", Command.GATEWAY_NOT_ONLINE));
    }

    /** Puts the controller of home homeId in include mode: it takes the next device that joins. */
    public static void startInclude(Context context, String homeId) {
        send(context, Command.DOINCLUDE, request("include", object("home_id", homeId)), null);
    }

    /** Puts the controller of home homeId in exclude mode: the next device that leaves goes. */
    public static void startExclude(Context context, String homeId) {
        send(context, Command.DOEXCLUDE, request("exclude", object("home_id", homeId)), null);
    }

    /** Ends a running include or exclude. */
    public static void abortStep(Context context) {
        send(context, Command.DOABORT, REQPacket.buildJSONCMD("abort"), null);
    }

    // Meter, switch, door lock and thermostat detail screens. Their replies go to
    // MeterSensorFragment.FRAGMENT_TAG and ThermostatFragment.TAG as int "cmd" (Command codes).
    // A thermostat or lock command that caused events has the events newer than the app's read
    // (requestEvents), so EventProcessor gets them in order even when several commands' replies
    // cross.

    /** Switches a meter, socket, valve or lock channel (0 off/unlock, 255 on/lock). */
    public static void sendSwitchCommand(Context context, Device device, Channel channel, int value, String homeId) {
        sendChannelCommand(context, device, channel, value, homeId);
    }

    /** Changes channel chid of device uid to functype (SiSolar's socket 23 or lock 31): CMD "setfunctype". */
    public static void setFunctype(Context context, int uid, int chid, int functype) {
        send(context, Command.JSONSETALL, request("setfunctype", target(null, -1, uid, chid, "functype", functype)), null);
    }

    /**
     * The PAN27 key type (0 toggle, 1 push, 2 switch) of the sensor's channel: CMD "pan27keytype";
     * the answer, the device, updates its pan27Info and the screen hears cmd 56.
     */
    public static void setPan27KeyType(final Context context, Sensor sensor, int keyType) {
        final Device device = sensor.getDevice();
        send(context, Command.SET_PAN27_MODBUS, request("pan27keytype", target(sensor.getInterface().home_id, -1, device.uid,
                sensor.getChannel().chid, "key_type", keyType)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok) {
                    device.pan27Info = new Pan27Info(parse(json).optJSONObject("pan27_info") == null
                            ? new JSONObject() : parse(json).optJSONObject("pan27_info"));
                    tell(context, MeterSensorFragment.FRAGMENT_TAG, "cmd", Command.GET_ONE_DEVICE);
                }
            }
        });
    }

    /**
     * Reads device uid again (CMD "getdevice") into the app's Device objects: battery, channel
     * values, Z-Wave, Zigbee and PAN27 info; then (on the main thread) gets the device's JSON.
     */
    private static void readDevice(Context context, final int uid, final String homeId, final DeviceReader then) {
        send(context, Command.GET_ONE_DEVICE, request("getdevice", target(homeId, -1, uid, -1)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                JSONObject device = parse(json).optJSONObject("device");
                if (!ok || device == null) {
                    return;
                }
                for (Device d : devices(uid, homeId)) {
                    d.battery = device.optInt("battery", d.battery);
                    d.zwaveInfo = new ZwaveInfo(device.optJSONObject("zwave_info") == null ? new JSONObject() : device.optJSONObject("zwave_info"));
                    d.zigbeeInfo = new ZigbeeInfo(device.optJSONObject("zigbee_info") == null ? new JSONObject() : device.optJSONObject("zigbee_info"));
                    if (device.optJSONObject("pan27_info") != null) {
                        d.pan27Info = new Pan27Info(device.optJSONObject("pan27_info"));
                    }
                    JSONArray channels = array(device, "channel");
                    for (Channel channel : d.channels) {
                        for (int i = 0; i < channels.length(); i++) {
                            JSONObject read = channels.optJSONObject(i);
                            if (read.optInt("chid") == channel.chid) {
                                channel.basicvalue = read.optInt("basicvalue");
                                channel.sensorvalue = read.optInt("sensorvalue");
                            }
                        }
                    }
                }
                then.read(device);
            }
        });
    }

    /** What readDevice does with a device once read. */
    private interface DeviceReader {
        void read(JSONObject device);
    }

    /** The door lock's state: each channel's state report (event 5102) goes to the meter screen. */
    public static void requestLockState(final Context context, final int uid, String homeId) {
        readDevice(context, uid, homeId, new DeviceReader() {
            public void read(JSONObject device) {
                JSONArray channels = array(device, "channel");
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject channel = channels.optJSONObject(i);
                    tell(context, MeterSensorFragment.FRAGMENT_TAG, "cmd", 100, "eventcode", 5102, "uid", uid,
                            "chid", channel.optInt("chid"), "basicvalue", channel.optInt("basicvalue"),
                            "sensorvalue", channel.optInt("sensorvalue"));
                }
            }
        });
    }

    /** The lock's battery, read into its Device; the screen hears cmd 213 (GET_USERCODE_V2). */
    public static void requestBatteryState(Context context, int uid, String homeId) {
        requestZwaveUsercodes(context, uid, homeId);
    }

    /** The lock's user codes, read into its Device's Z-Wave info; the screen hears cmd 213. */
    public static void requestZwaveUsercodes(final Context context, int uid, String homeId) {
        readDevice(context, uid, homeId, new DeviceReader() {
            public void read(JSONObject device) {
                tell(context, MeterSensorFragment.FRAGMENT_TAG, "cmd", Command.GET_USERCODE_V2);
            }
        });
    }

    /** A Zigbee lock's user codes (the screen shows userId's), read into its Device's Zigbee info: cmd 213. */
    public static void requestZigbeeUsercode(Context context, int uid, String homeId, int userId) {
        requestZwaveUsercodes(context, uid, homeId);
    }

    /** Gateway before version 2: slot's user code of lock uid; the screen gets cmd 208 "code". */
    public static void requestUsercode(final Context context, int uid, final int slot) {
        readDevice(context, uid, null, new DeviceReader() {
            public void read(JSONObject device) {
                String code = "";
                JSONObject usercode = device.optJSONObject("zwave_info") == null ? null
                        : device.optJSONObject("zwave_info").optJSONObject("usercode");
                JSONArray users = usercode == null ? new JSONArray() : array(usercode, "users");
                for (int i = 0; i < users.length(); i++) {
                    if (users.optJSONObject(i).optInt("user_id") == slot) {
                        code = users.optJSONObject(i).optString("usercode");
                    }
                }
                tell(context, MeterSensorFragment.FRAGMENT_TAG, "cmd", Command.USERCODE_GET, "code", code);
            }
        });
    }

    /**
     * Sets ("" removes) user userId's code of lock uid: CMD "usercode" {target, "user_id", "code",
     * "zigbee"}. A Zigbee lock answers with its result event (4034 set, 4036 removed, 4038 all
     * cleared), which is then read.
     */
    private static void usercode(Context context, int type, int uid, String homeId, boolean zigbee, int userId, String code) {
        send(context, type, request("usercode", target(homeId, -1, uid, -1, "user_id", userId, "code", code, "zigbee", zigbee)),
                new ReqResultListener() {
                    public void onReqComplete(Boolean ok, String json) {
                        if (ok && parse(json).has("eventLog")) {
                            requestEvents(context, Global_Value.currentSeq + 1);
                        }
                    }
                });
    }

    public static void setUsercode(Context context, int uid, int slot, String code) {
        usercode(context, Command.USERCODE_SET, uid, null, false, slot, code);
    }

    public static void removeUsercode(Context context, int uid, int slot) {
        usercode(context, Command.USERCODE_REMOVE, uid, null, false, slot, "");
    }

    /** A Zigbee lock's code given as the hex of its length characters ("31323334" is "1234"). */
    public static void setZigbeeUsercode(Context context, int uid, String homeId, int userId, int length, String hexAscii) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append((char) Integer.parseInt(hexAscii.substring(2 * i, 2 * i + 2), 16));
        }
        usercode(context, Command.SET_ZIGBEE_USERCODE, uid, homeId, true, userId, code.toString());
    }

    public static void removeZigbeeUsercode(Context context, int uid, String homeId, int userId) {
        usercode(context, Command.SET_ZIGBEE_USERCODE, uid, homeId, true, userId, "");
    }

    /** Removes every code of a Zigbee lock (user_id 0). */
    public static void clearZigbeeUsercodes(Context context, int uid, String homeId) {
        usercode(context, Command.SET_ZIGBEE_USERCODE, uid, homeId, true, 0, "");
    }

    /** A Z-Wave lock's code as its characters' codes; status 0 or no characters removes it. */
    public static void setZwaveUsercode(Context context, int uid, String homeId, int userId, int status, ArrayList<Integer> codes) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; status != 0 && i < codes.size(); i++) {
            code.append((char) codes.get(i).intValue());
        }
        usercode(context, Command.SET_USERCODE_V2, uid, homeId, false, userId, code.toString());
    }

    /** status and up to four code characters (0: none); all zeros removes the code. */
    public static void writeZwaveUsercode(Context context, int uid, String homeId, int userId, int status, int c1, int c2, int c3, int c4) {
        ArrayList<Integer> codes = new ArrayList<>();
        for (int c : new int[] {c1, c2, c3, c4}) {
            if (c != 0) {
                codes.add(c);
            }
        }
        setZwaveUsercode(context, uid, homeId, userId, status, codes);
    }

    /** The interface device belongs to (null when none has it). */
    private static Interface interfaceOf(Device device) {
        for (Interface iface : Global_Value.interfaces) {
            if (iface.devices.contains(device)) {
                return iface;
            }
        }
        return null;
    }

    /** device's channel of functype, else fallback. */
    private static Channel channelOf(Device device, int functype, Channel fallback) {
        for (Channel channel : device.channels) {
            if (channel.functype == functype) {
                return channel;
            }
        }
        return fallback;
    }

    /**
     * A thermostat's fan ("thermostatfan"), mode ("thermostatmode") or setpoint ("thermostattemp",
     * in whole degrees Celsius, sent in tenths) on channel: CMD "control" with the other keys and
     * values. The event it causes (4901-4903) is then read; from gateway version 2
     * (v2) the device is read again and MainActivity (which redraws the tile from it) and then the
     * thermostat screens hear cmd 96 (SET_THERMOSTAT_V2), MainActivity with "uid" and "home_id".
     */
    private static void thermostat(final Context context, final Device device, Channel channel, String kind, int value,
                                   final boolean v2, Object... more) {
        Interface iface = interfaceOf(device);
        Object[] keys = new Object[4 + more.length];
        keys[0] = "type";
        keys[1] = kind;
        keys[2] = "value";
        keys[3] = kind.equals("thermostattemp") ? value * 10 : value;
        System.arraycopy(more, 0, keys, 4, more.length);
        send(context, v2 ? Command.SET_THERMOSTAT_V2 : Command.GET_DEVICE, request("control",
                target(device.home_id, iface == null ? -1 : iface.uid, device.uid, channel.chid, keys)), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (!ok) {
                    return;
                }
                requestEvents(context, Global_Value.currentSeq + 1);
                if (v2) {
                    readDevice(context, device.uid, device.home_id, new DeviceReader() {
                        public void read(JSONObject read) {
                            tell(context, "MainActivity", "cmd", Command.SET_THERMOSTAT_V2, "uid", device.uid, "home_id", device.home_id);
                            tell(context, ThermostatFragment.TAG, "cmd", Command.SET_THERMOSTAT_V2);
                        }
                    });
                }
            }
        });
    }

    /**
     * Gateway before version 2: kind ("thermostatfan", "thermostatmode", "thermostattemp" in whole
     * degrees Celsius) to value on device's channel of functype (32, 33, 34).
     */
    public static void sendChannelCommand(Context context, String kind, int value, Device device, int functype) {
        thermostat(context, device, channelOf(device, functype, device.channels.getFirst()), kind, value, false);
    }

    public static void sendLegacyValue(Context context, String kind, int value, Device device, int functype) {
        sendChannelCommand(context, kind, value, device, functype);
    }

    public static void sendThermostatCommand(Context context, String kind, int value, Device device, int functype) {
        sendChannelCommand(context, kind, value, device, functype);
    }

    public static void sendLegacyCommand(Context context, String kind, int value, Device device, int functype) {
        sendChannelCommand(context, kind, value, device, functype);
    }

    /** The thermostat's fan mode (speed). */
    public static void setFanMode(Context context, Sensor sensor, int fan) {
        thermostat(context, sensor.getDevice(), channelOf(sensor.getDevice(), 32, sensor.getChannel()), "thermostatfan", fan, true);
    }

    public static void sendFanValue(Context context, Sensor sensor, int fan) {
        setFanMode(context, sensor, fan);
    }

    public static void setThermostatFan(Context context, Sensor sensor, int fan) {
        setFanMode(context, sensor, fan);
    }

    public static void sendFanSpeed(Context context, Sensor sensor, int fan) {
        setFanMode(context, sensor, fan);
    }

    public static void sendFanCommand(Context context, Sensor sensor, int fan) {
        setFanMode(context, sensor, fan);
    }

    /** The thermostat's mode (0 off, 1 heat, 2 cool, 3 auto, 5 on, 6 fan, 8 dry). */
    public static void setMode(Context context, Sensor sensor, int mode) {
        thermostat(context, sensor.getDevice(), channelOf(sensor.getDevice(), 33, sensor.getChannel()), "thermostatmode", mode, true);
    }

    public static void sendModeValue(Context context, Sensor sensor, int mode) {
        setMode(context, sensor, mode);
    }

    public static void setThermostatMode(Context context, Sensor sensor, int mode) {
        setMode(context, sensor, mode);
    }

    public static void sendZwaveMode(Context context, Sensor sensor, int mode) {
        setMode(context, sensor, mode);
    }

    public static void sendModeCommand(Context context, Sensor sensor, int mode) {
        setMode(context, sensor, mode);
    }

    /**
     * The setpoint (whole degrees Celsius) of mode's setpoint type: 2 (cooling) for mode 2 (cool),
     * else 1 (heating), so the setpoint types 1 and 2 also name themselves.
     */
    public static void setSetpoint(Context context, Sensor sensor, int mode, int celsius) {
        thermostat(context, sensor.getDevice(), channelOf(sensor.getDevice(), 34, sensor.getChannel()), "thermostattemp", celsius, true,
                "setpoint_type", mode == 2 ? 2 : 1);
    }

    public static void sendModeAndTemp(Context context, Sensor sensor, int mode, int celsius) {
        setSetpoint(context, sensor, mode, celsius);
    }

    public static void setThermostatModeTemp(Context context, Sensor sensor, int mode, int celsius) {
        setSetpoint(context, sensor, mode, celsius);
    }

    public static void sendSetpoint(Context context, Sensor sensor, int setpointType, int celsius) {
        setSetpoint(context, sensor, setpointType, celsius);
    }

    public static void sendThermostatSetpoint(Context context, Sensor sensor, int setpointType, int celsius) {
        setSetpoint(context, sensor, setpointType, celsius);
    }

    /** Writes configuration parameter param of dev (an IR learn: 25, size 2, the key's code). */
    public static void sendConfig(Context context, Device dev, int param, int size, int value, String homeId) {
        writeConfigurationZwave(context, dev, param, size, value, homeId);
    }

    public static void sendZwaveConfig(Context context, Device dev, int param, int size, int value, String homeId) {
        writeConfigurationZwave(context, dev, param, size, value, homeId);
    }

    public static void sendLegacyConfig(Context context, Sensor sensor, String size, String param, String value) {
        writeConfiguration(context, sensor, size, param, value);
    }

    /**
     * op ("setconfig" writes value, "getconfig" reads) on parameter param of the device's channel;
     * label says what for ("Learn mode": param 25 learns the key value names): sendConfig.
     */
    public static void sendLearnConfig(Context context, Device device, Channel channel, int value, String label, String op, String param) {
        sendConfig(context, device, channel, value, label, op, param);
    }

    public static void sendLearnCommand(Context context, Device device, Channel channel, int value, String label, String op, String param) {
        sendLearnConfig(context, device, channel, value, label, op, param);
    }

    /** Sends IR key keyCode (RemoteKey) through channel chid of device uid: CMD "irkey". */
    public static void sendKey(Context context, int uid, int keyCode, int chid) {
        send(context, Command.JSONSETALL, request("irkey", target(null, -1, uid, chid, "key", keyCode)), null);
    }

    // Dimmer, colour dimmer, curtain, siren, PAN24 and IR remote detail screens.
    // Levels, siren tones and curtain moves set the channel's basic value as sendChannelCommand
    // does; the gateway's event comes back the same way.

    /** A dimmer's level 0..99. */
    public static void sendLevel(Context context, Device device, Channel channel, int level, String homeId) {
        sendChannelCommand(context, device, channel, level, homeId);
    }

    public static void setLightLevel(Context context, Device device, Channel channel, int level, String homeId) {
        sendLevel(context, device, channel, level, homeId);
    }

    /** A siren's tone 1..6, or 0 to mute it. */
    public static void sendSirenState(Context context, Device device, Channel channel, int tone, String homeId) {
        sendChannelCommand(context, device, channel, tone, homeId);
    }

    /** The gateway's own siren (functype 1): tone, or 0 to mute, as sendGatewayCommand. */
    public static void sendSirenState(Context context, String homeId, int tone) {
        sendGatewayCommand(context, homeId, tone);
    }

    /** A Zigbee colour dimmer's colour: zigbee_switch_color, the colour packed by ColorConverter. */
    public static void setRgbColor(Context context, Device device, int r, int g, int b) {
        sendColor(context, device, "zigbee_switch_color", alnenix.com.Main.Util.ColorConverter.rgbToEncoded(r, g, b));
    }

    /** A Z-Wave colour dimmer's colour: switch_color components 2 (red), 3 (green), 4 (blue). */
    public static void setRgbColorAlt(Context context, Device device, int r, int g, int b) {
        sendColor(context, device, "switch_color", colorComps(2, r, 3, g, 4, b));
    }

    /** The warm white level 0..255: switch_color component 0. */
    public static void setWarmLevel(Context context, Device device, int value) {
        sendColor(context, device, "switch_color", colorComps(0, value));
    }

    /** The cold white level 0..255: switch_color component 1. */
    public static void setColdLevel(Context context, Device device, int value) {
        sendColor(context, device, "switch_color", colorComps(1, value));
    }

    private static JSONArray colorComps(int... idsAndValues) {
        JSONArray comps = new JSONArray();
        for (int i = 0; i < idsAndValues.length; i += 2) {
            comps.put(object("comp_id", idsAndValues[i], "value", idsAndValues[i + 1]));
        }
        return comps;
    }

    /**
     * Sets the colour of device's colour dimmer channel (functype 41, else its first): CMD "color"
     * with {"home_id","dev","ch",key:value}; the gateway's event goes to EventProcessor as
     * sendChannelCommand's does.
     */
    private static void sendColor(Context context, Device device, String key, Object value) {
        Channel channel = device.channels.getFirst();
        for (Channel c : device.channels) {
            if (c.functype == 41) {
                channel = c;
            }
        }
        JSONObject color = object("home_id", device.home_id, "dev", device.uid, "ch", channel.chid, key, value);
        send(context, Command.UPDATE_COLOR, request("color", color), new ReqResultListener() {
            public void onReqComplete(Boolean ok, String json) {
                if (ok) {
                    broadcast(command("EventReceiver", Command.EVENT_RECEIVE).putExtra("message", json));
                }
            }
        });
    }

    /** A curtain's "curtain logic" (the sensor's channel curtain_logic, 0 or 1). */
    public static void sendCurtainLogic(Context context, Sensor sensor) {
        setNotify(context, "curtain_logic", sensor.getDevice().uid, sensor.getChannel().curtain_logic, sensor.getChannel().chid);
    }

    /**
     * A PAN27 curtain's travel time in seconds (its channel's entry of pan27_info.curtain_sec):
     * CMD "curtainsec"; the device the gateway answers with goes into the app's Device objects,
     * then the curtain screen gets cmd 0x38.
     */
    public static void setCurtainSeconds(final Context context, Sensor sensor, int seconds) {
        final Device device = sensor.getDevice();
        send(context, Command.SET_PAN27_CURTAIN_DISTANCE, REQPacket.buildJSONCMDWithJSON("curtainsec", "data",
                target(device.home_id, sensor.getInterface().uid, device.uid, sensor.getChannel().chid, "sec", seconds)),
                new ReqResultListener() {
                    public void onReqComplete(Boolean ok, String json) {
                        if (ok) {
                            JSONObject info = parse(json).optJSONObject("pan27_info");
                            for (Device d : devices(device.uid, device.home_id)) {
                                d.pan27Info = new Pan27Info(info == null ? new JSONObject() : info);
                            }
                            tell(context, app.sensor.detail.CurtainSensorFragment.filterAction, "cmd", Command.GET_ONE_DEVICE);
                        }
                    }
                });
    }

    public static void setExtendedCurtainSeconds(Context context, Sensor sensor, int seconds) {
        setCurtainSeconds(context, sensor, seconds);
    }

    /** Gateway before version 2: the target type (24 dimmer, 26 curtain, 101) of channel chid of device uid. */
    public static void setTargetType(Context context, int uid, int chid, int type) {
        for (Sensor sensor : Global_Value.sensors) {
            if (sensor.getDevice().uid == uid && sensor.getChannel().chid == chid) {
                JSONArray types = new JSONArray().put(object("key", ViewUtil.buildKey(sensor.getInterface().uid, uid, chid), "type", type));
                setItems(context, object("targetTypes", types));
                return;
            }
        }
    }

    public static void saveTargetType(Context context, int uid, int chid, int type) {
        setTargetType(context, uid, chid, type);
    }

    public static void sendTargetType(Context context, int uid, int chid, int type) {
        setTargetType(context, uid, chid, type);
    }

    /** The whole user data, as sendDeviceConfig saves it. */
    public static void sendTargetSettings(Context context, JSONObject config) {
        sendDeviceConfig(context, config);
    }

    public static void saveTargetConfig(Context context, JSONObject config) {
        sendDeviceConfig(context, config);
    }

    /** PAN24, gateway from version 2: configuration parameter (2: the level 0..11) of device. */
    public static void sendDeviceCommand(Context context, Device device, int param, int size, int value, String homeId) {
        writeConfigurationZwave(context, device, param, size, value, homeId);
    }

    /** PAN24, gateway before version 2: the same, as writeConfiguration. */
    public static void sendLegacyCommand(Context context, Sensor sensor, String size, String param, String value) {
        writeConfiguration(context, sensor, size, param, value);
    }

    /**
     * Writes ("setconfig") or reads ("getconfig") configuration parameter param of an IR device
     * (label names it for people): 25 learns key value, 26 is the learn status, 29 the IR port,
     * 38 the remote panel. A status read of 0 (not learning) tells the remote screen learning has
     * ended (cmd 37); a port read tells it the port (cmd 51, "val" "1".."6").
     */
    public static void sendConfig(final Context context, Device device, Channel channel, int value, String label, final String op, final String param) {
        send(context, op.equals("getconfig") ? Command.GET_CONFIG : Command.SET_CONFIG, REQPacket.buildJSONCMDWithJSON(op, "data",
                target(device.home_id, interfaceOf(device) == null ? -1 : interfaceOf(device).uid, device.uid, channel.chid,
                        "parameter", Integer.parseInt(param), "value", value)),
                new ReqResultListener() {
                    public void onReqComplete(Boolean ok, String json) {
                        if (ok && op.equals("getconfig")) {
                            int read = parse(json).optInt("value");
                            if (param.equals(alnenix.com.Main.Defined.RemoteKey.STATUS) && read == 0) {
                                tell(context, app.sensor.detail.RemoteControlFragment.REMOTE_ACTION, "cmd", Command.GET_CONFIG);
                            } else if (param.equals("29")) {
                                tell(context, app.sensor.detail.RemoteControlFragment.REMOTE_ACTION, "cmd", Command.IR_PORT, "val", String.valueOf(read));
                            }
                        }
                    }
                });
    }
}
