/*
 * Stand-in for the TUTK IOTC camera SDK's Camera (the SDK is not served): a plain camera session.
 * connect() opens the session to the device with the given UID, start() opens an AV channel,
 * and startShow() sends a generated frame picture (a plain colour with the UID on it) to every
 * registered listener five times a second until stopShow() or disconnect(). Snapshot() returns
 * the last frame. Only the members the app calls are here.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {

    /** The session and channel state the listeners are told: connected. */
    private static final int CONNECTION_STATE_CONNECTED = 2;
    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 180;
    private static final long FRAME_INTERVAL_MS = 200;

    public int LastAudioMode;

    private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
    private final Map<Integer, Thread> shows = new ConcurrentHashMap<Integer, Thread>();
    private volatile String devUid;
    private volatile boolean connected;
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

    public void connect(String uid) {
        devUid = uid;
        connected = true;
        for (IRegisterIOTCListener listener : listeners) {
            listener.receiveSessionInfo(this, CONNECTION_STATE_CONNECTED);
        }
    }

    /** Opens AV channel avChannel with the device's account; the stand-in accepts any account. */
    public void start(int avChannel, String viewAccount, String viewPassword) {
        if (!connected) {
            return;
        }
        for (IRegisterIOTCListener listener : listeners) {
            listener.receiveChannelInfo(this, avChannel, CONNECTION_STATE_CONNECTED);
        }
    }

    /** Returns whether the device took the request: only while the session is connected. */
    public boolean sendIOCtrl(int avChannel, int type, byte[] data) {
        return connected;
    }

    /** Starts sending frames on avChannel; a channel that is already showing is left as it is. */
    public void startShow(final int avChannel, boolean avNoClearBuf, boolean runSoftwareDecode) {
        if (!connected || shows.containsKey(avChannel)) {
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
        for (Integer avChannel : shows.keySet()) {
            stopShow(avChannel);
        }
        connected = false;
    }

    /** The last frame sent, or null before the first one. */
    public Bitmap Snapshot(int avChannel) {
        return lastFrame;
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
