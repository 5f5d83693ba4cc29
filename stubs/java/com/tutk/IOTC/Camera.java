/*
 * Stand-in for the TUTK IOTC camera SDK's Camera (the SDK is not served): a plain camera session.
 * The stand-in cameras live in the stand-in gateway, reached at the address the system property
 * "tutk.gateway" gives ("host:port"). connect() opens a session to the device with the given UID
 * (POST /tutk/<uid>/connect gives the session id, getMSID), start() opens an AV channel,
 * sendIOCtrl() sends an IO control (POST /tutk/<uid>/ioctrl) and hands the device's replies to
 * every registered listener, and startShow() sends a generated frame picture (a plain colour with
 * the UID on it) to the listeners five times a second until stopShow() or disconnect().
 * Snapshot() returns the last frame. As in the SDK, the calls return at once and their work is
 * done in order on the session's own thread; a disconnect drops what is still queued. Only the
 * members the app calls are here.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera {

    /** The session and channel states the listeners are told. */
    private static final int CONNECTION_STATE_CONNECTED = 2;
    private static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    private static final int CONNECTION_STATE_CONNECT_FAILED = 8;
    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 180;
    private static final long FRAME_INTERVAL_MS = 200;
    /** Open sessions by session id, for the AV client calls (AVAPIs). */
    static final Map<Integer, Camera> sessions = new ConcurrentHashMap<Integer, Camera>();

    public int LastAudioMode;

    private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
    private final Map<Integer, Thread> shows = new ConcurrentHashMap<Integer, Thread>();
    private ExecutorService sessionThread;
    private volatile String devUid;
    private volatile boolean connected;
    private volatile int msid = -1;
    /** Counts connects and disconnects: queued work of an earlier session is dropped. */
    private volatile int session;
    private volatile Bitmap lastFrame;

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        if (listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return listeners.remove(listener);
    }

    public boolean isSessionConnected() {
        return connected;
    }

    /** The session id of the open session, -1 before it is open. */
    public int getMSID() {
        return msid;
    }

    public void connect(String uid) {
        devUid = uid;
        final int mine = ++session;
        run(new Runnable() {
            public void run() {
                if (mine != session) {
                    return;
                }
                int state;
                try {
                    JSONObject reply = new JSONObject(new String(post("connect", new byte[0]), StandardCharsets.UTF_8));
                    msid = reply.getInt("sid");
                    sessions.put(msid, Camera.this);
                    connected = true;
                    state = CONNECTION_STATE_CONNECTED;
                } catch (IOException e) {
                    state = e instanceof java.io.FileNotFoundException ? CONNECTION_STATE_UNKNOWN_DEVICE
                            : CONNECTION_STATE_CONNECT_FAILED;
                } catch (JSONException e) {
                    state = CONNECTION_STATE_CONNECT_FAILED;
                }
                for (IRegisterIOTCListener listener : listeners) {
                    listener.receiveSessionInfo(Camera.this, state);
                }
            }
        });
    }

    /** Opens AV channel avChannel with the device's account; the stand-in accepts any account. */
    public void start(final int avChannel, String viewAccount, String viewPassword) {
        inSession(new Runnable() {
            public void run() {
                for (IRegisterIOTCListener listener : listeners) {
                    listener.receiveChannelInfo(Camera.this, avChannel, CONNECTION_STATE_CONNECTED);
                }
            }
        });
    }

    /**
     * Sends an IO control to the device; its replies reach the listeners' receiveIOCtrlData.
     * Returns whether a session was asked for (the send itself happens on the session thread).
     */
    public boolean sendIOCtrl(final int avChannel, final int type, final byte[] data) {
        inSession(new Runnable() {
            public void run() {
                try {
                    JSONObject request = new JSONObject().put("channel", avChannel).put("type", type)
                            .put("data", Base64.getEncoder().encodeToString(data));
                    JSONArray replies = new JSONObject(new String(post("ioctrl",
                            request.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
                            .getJSONArray("replies");
                    for (int i = 0; i < replies.length(); i++) {
                        JSONObject reply = replies.getJSONObject(i);
                        byte[] bytes = Base64.getDecoder().decode(reply.getString("data"));
                        for (IRegisterIOTCListener listener : listeners) {
                            listener.receiveIOCtrlData(Camera.this, avChannel, reply.getInt("type"), bytes);
                        }
                    }
                } catch (IOException | JSONException e) {
                    // the device didn't take it: no reply
                }
            }
        });
        return devUid != null;
    }

    /** Starts sending frames on avChannel; a channel that is already showing is left as it is. */
    public void startShow(final int avChannel, boolean avNoClearBuf, boolean runSoftwareDecode) {
        inSession(new Runnable() {
            public void run() {
                show(avChannel);
            }
        });
    }

    private void show(final int avChannel) {
        if (shows.containsKey(avChannel)) {
            return;
        }
        Thread show = new Thread("camera-" + devUid + "-" + avChannel) {
            @Override
            public void run() {
                int count = 0;
                while (shows.get(avChannel) == this) {
                    Bitmap frame = drawFrame(count++);
                    lastFrame = frame;
                    for (IRegisterIOTCListener listener : listeners) {
                        listener.receiveFrameData(Camera.this, avChannel, frame);
                        listener.receiveFrameInfo(Camera.this, avChannel, 0, (int) (1000 / FRAME_INTERVAL_MS), 1, count, 0);
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        show.setDaemon(true);
        shows.put(avChannel, show);
        show.start();
    }

    public void stopShow(int avChannel) {
        Thread show = shows.remove(avChannel);
        if (show != null) {
            show.interrupt();
        }
    }

    public void disconnect() {
        session++;
        for (Integer avChannel : shows.keySet()) {
            stopShow(avChannel);
        }
        sessions.remove(msid);
        msid = -1;
        connected = false;
    }

    /** The last frame sent, or null before the first one. */
    public Bitmap Snapshot(int avChannel) {
        return lastFrame;
    }

    /** The device's UID this session is for. */
    String deviceUid() {
        return devUid;
    }

    /** Runs work on the session thread if, when its turn comes, the current session is open. */
    private void inSession(final Runnable work) {
        final int mine = session;
        run(new Runnable() {
            public void run() {
                if (mine == session && connected) {
                    work.run();
                }
            }
        });
    }

    private synchronized void run(Runnable work) {
        if (sessionThread == null) {
            sessionThread = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "camera-session");
                thread.setDaemon(true);
                return thread;
            });
        }
        sessionThread.execute(work);
    }

    /** POSTs body to the stand-in device's point ("connect", "ioctrl") and returns the reply. */
    byte[] post(String point, byte[] body) throws IOException {
        return request("POST", devUid + "/" + point, body);
    }

    /** A request to the stand-in camera service; a 404 is a FileNotFoundException. */
    static byte[] request(String method, String path, byte[] body) throws IOException {
        String server = System.getProperty("tutk.gateway", "");
        if (server.isEmpty()) {
            throw new IOException("no tutk.gateway set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server + "/tutk/" + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        int code = connection.getResponseCode();
        if (code == 404) {
            throw new java.io.FileNotFoundException(path);
        }
        if (code >= 400) {
            throw new IOException("HTTP " + code);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (code != 204) {
            InputStream in = connection.getInputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            in.close();
        }
        return bytes.toByteArray();
    }

    /** A plain picture: a colour that steps with each frame and the device's UID on it. */
    private Bitmap drawFrame(int count) {
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(40, 90 + (count * 8) % 120, 140));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(24);
        canvas.drawText(String.valueOf(devUid), 16, FRAME_HEIGHT / 2, paint);
        return frame;
    }
}
