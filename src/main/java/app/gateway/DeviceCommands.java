package app.gateway;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import alnenix.com.Main.Defined.Command;
import com.IN.me.home.automation2015.R;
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
        send(context, type, REQPacket.buildJSONCMDWithJSON(cmdId, "data", json), new ReqResultListener() {
            public void onReqComplete(Boolean result, String reply) {
                if (result) {
                    Intent intent = new Intent("MainActivity");
                    intent.putExtra("cmd", Command.UPDATE_TARGET_SCENE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    /** Runs the scene titled title ("runscene"); the changes of its devices come as events. */
    public static void runScene(Context context, String title) {
        send(context, Command.UPDATE_TARGET_SCENE,
                REQPacket.buildJSONCMDWithJSON("runscene", "data", data("title", title)), null);
    }

    /** Tells the user a command could not be made: MainActivity's message (cmd 27). */
    public static void showError(Context context) {
        Intent intent = new Intent("MainActivity");
        intent.putExtra("cmd", Command.MAKE_TOAST);
        intent.putExtra("msg", context.getString(R.string.string_message_command_error));
        intent.putExtra("length", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
