/*
 * Manages one camera's peer-to-peer connection through the Zenvivio P2P singleton and reports its
 * state changes as Intent broadcasts. Network reports drive the attempts: onNetworkChange queues
 * message 200 on connectHandlerInstance, whose handler runs startConnect. startConnect looks up
 * the node SID when none is known, then calls connectDevice. Results arrive in the listeners.
 * Success refreshes p2pType from the online manager. Failures and lost links go through
 * handleConnectError or scheduleCheck, which requeue message 200 after a delay until timeoutMillis
 * is exceeded or reconnecting is disabled. A static SDK initializer must succeed first, because
 * connectDevice needs the resolved server address.
 */
package com.zenvivio.libm2m.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvivio.Log.LogObject;
import com.zenvivio.Log.LogPackage;
import com.zenvivio.Log.PingTool;
import com.zenvivio.libm2m.common.CameraInfo;
import com.zenvivio.liborbwebiot.ZenvivioM2MSDK;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.liborbwebiot.SIDObject;
import com.zenvivio.liborbwebiot.request.SIDRequestListener;
import com.zenvivio.m2m.P2PManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class M2MDeviceManager implements DeviceApi {
    /**
     * Static, so it is shared by every instance: CloseConnect on any manager stops retries for all
     * of them until RestartConnect sets it back.
     */
    public static boolean enableReconnect = true;
    private Context context = null;
    private CameraInfo cameraInfo;
    /**
     * Counts connectDevice attempts for logging; cleared when connectionReadyListener reports
     * success.
     */
    private long connectAttempts = 0;
    /**
     * -2 means no network report has arrived yet, which is how onNetworkChange detects its first
     * call. -1 makes scheduleCheck skip the retry, and any negative value makes connectDevice
     * return early.
     */
    private int networkType = -2;
    private String rtspPoint = null;
    /**
     * Start of the current timing window: scheduleCheck measures the timeout from it and
     * broadcastStatus derives KEY_CONNECTION_TIME from it. It is reset on initialize, stop, reset,
     * network change and when a lost link leaves no online manager.
     */
    private long lastConnectTime = -1;
    /**
     * Deadline for repeated attempts. scheduleCheck enforces it only when above 0, and from 6000
     * up it also replaces the 30 s waits in handleConnectError.
     */
    private long timeoutMillis = -1; // ms
    private String sid = null;
    private SIDObject sidObject = null;
    /**
     * Built with Handler's no-argument constructor, so the manager must be created on a thread
     * with a Looper; startConnect runs on that thread when message 200 is handled.
     */
    private connectHandler connectHandlerInstance = new connectHandler();
    private long lastNetworkChangeTime = 0;
    /**
     * connecting blocks overlapping attempts, connectionEnabled gates scheduleCheck, and
     * restarting keeps RestartConnect from starting a second reset thread. The first two start
     * false by default, and initialize turns connectionEnabled on.
     */
    private boolean connecting, connectionEnabled, restarting = false;
    private String tag;

    public M2MDeviceManager(Context context, CameraInfo cameraInfo) {
        initialize(context, cameraInfo);
    }

    /**
     * M2M DeviceManager 初始化
     *
     * @param context application context used to send status broadcasts.
     *
     * @param cameraInfo CameraInfo Object
     *
     * @param timeoutMillis P2P 嘗試連線時間限制(ms), 0 = 永持續嘗試
     *
     */
    public M2MDeviceManager(Context context, CameraInfo cameraInfo, long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        initialize(context, cameraInfo);
    }

    /**
     * Returns the configured timeout in whole seconds when it is at least 6000 ms, otherwise
     * baseSeconds: 15000 gives 15, while 5000 or -1 give the base, e.g. 30.
     */
    private int resolveTimeoutSeconds(int baseSeconds) {
        if (timeoutMillis >= 6000) {
            return (int) (timeoutMillis / 1000);
        }
        return baseSeconds;
    }

    /**
     * Runs on the thread started by RestartConnect. It frees the type 9 and type 7 managers for
     * this SID and broadcasts 3101 only if one existed. It then opens a new timing window and
     * queues a fresh attempt 200 ms later. restarting is cleared last, so no second restart begins
     * before the attempt is queued.
     */
    private void resetConnection() {

        boolean hit = false;
        P2PManager p2pmanager = getP2PManagerInstance().getP2PManager(sid, 9);
        if (p2pmanager != null) {
            getP2PManagerInstance().freeP2PManager(sid, 9);
            hit = true;
        }
        p2pmanager = getP2PManagerInstance().getP2PManager(sid, 7);
        if (p2pmanager != null) {
            getP2PManagerInstance().freeP2PManager(sid, 7);
            hit = true;
        }

        if (hit) {
            cameraInfo.p2pType = -1;
            cameraInfo.errorCode = 3101;
            notifyStatus(3101);
        }

        connecting = false;
        lastConnectTime = System.currentTimeMillis();
        scheduleCheck(200, networkType);
        restarting = false;
    }

    /**
     * Message 200 is removed first, so at most one retry waits at a time. With a positive
     * timeoutMillis and elapsed time past it, the attempt is abandoned and the last error is
     * broadcast with p2pType -1; e.g. timeout 20000 and 25000 ms since lastConnectTime stops here.
     * The parameter shadows the field; -1 cancels the pending retry without posting a new one.
     */
    private void scheduleCheck(int delay, int networkType) {
        // 處理 timeoutMillis
        if (timeoutMillis > 0) {
            long now = System.currentTimeMillis();

            Log.i(tag, "used time " + (now - lastConnectTime) + ",  set timeout " + timeoutMillis);
            if ((now - lastConnectTime) > timeoutMillis) {
                // 中斷 停止通知狀態
                cameraInfo.p2pType = -1;
                notifyStatus(cameraInfo.errorCode);
                return;
            }
        }

        boolean shouldReconnect = connectionEnabled;
        if (networkType == -1) {
            shouldReconnect = false; // ignore retry...
        }

        if (connectHandlerInstance != null) {
            connectHandlerInstance.removeMessages(200);
            if (shouldReconnect) {
                connectHandlerInstance.sendEmptyMessageDelayed(200, delay);
            }
        }
    }

    /**
     * Picks the wait before the next attempt from the error code. 3001 and 3002 wait 3 s. 3000,
     * 3011, 3012, 1005 and -3 wait 30 s, or the timeout in seconds. Other codes wait 6 s. 3100 and
     * 3900 end the attempts at once.
     */
    private void handleConnectError(int errorCode, P2PManager manager) {
        String logSID = sid;
        if (manager != null && manager.strSID != null) {
            logSID = manager.strSID;
        } else {
            logSID += ", (manager = null)";
        }
        logError(logSID, errorCode);

        int waitTime;

        switch (errorCode) {
            case 3001:
            case 3002:
                waitTime = 3; // every 3 seconds to reconnect
                break;
            case 3000:
            case 3011:
            case 3012:
                waitTime = resolveTimeoutSeconds(30);
                break;
            case 1005:
                waitTime = resolveTimeoutSeconds(30);
                break;
            case 3100:
            case 3900:
                cameraInfo.p2pType = -1;
                notifyStatus(errorCode);
                return;
            default:
                waitTime = 6; // every 6 seconds to reconnect
                break;
        }

        // 處理 timeoutMillis
        if (errorCode != -1) {
            if (errorCode == -3) {
                waitTime = resolveTimeoutSeconds(30);
            }

            if (timeoutMillis <= 0) {
                cameraInfo.p2pType = -1;
                notifyStatus(errorCode);
            }
            // E.g. error 3001 queues startConnect 3000 ms later; with reconnecting disabled the
            // failure is instead broadcast as final with p2pType -1.
            if (enableReconnect) {
                Log.e(tag, "error : " + errorCode + " retry ...");
                scheduleCheck(waitTime * 1000, networkType);
            } else {
                cameraInfo.p2pType = -1;
                notifyStatus(errorCode);
            }
        } else {
            cameraInfo.p2pType = -1;
            notifyStatus(errorCode);
        }
    }

    /**
     * Runs CloseConnect off the calling thread; used by release.
     */
    private class CloseTask extends AsyncTask<Void, Void, Void> {
        protected Void closeInBackground(Void... v) {
            CloseConnect();
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return closeInBackground(params);
        }
    }

    private void notifyStatus(int errorCode) {
        this.broadcastStatus(errorCode, (String)null);
    }

    /**
     * Logs the status and, when a context exists, sends it as a Bundle under P2P_STATUS_CHANGE.
     * p2pType -1 means no connection, 0 an attempt in progress, and a positive value the
     * peerRealType of the connected manager.
     */
    private void broadcastStatus(int errorCode, String errorMsg) {
        String msg1 = "[" + sid + "] " +"change status : " + cameraInfo.p2pType;
        if (cameraInfo.p2pType == -1) {
            msg1 += " error " + errorCode;
        }

        LogObject.L(sid, msg1, new Object[0]);
        if (context == null) {
            Log.e("M2MDeviceManager", msg1 + " App context is null...");
            return;
        }

        Intent i = new Intent("BROADCAST_P2P_STATUS_CHANGE_ACTION");
        Bundle b1 = new Bundle();
        b1.putString("KEY_SID", sid);
        b1.putInt("KEY_TYPE", cameraInfo.p2pType);
        b1.putInt("KEY_ERROR_CODE", errorCode);

        if (errorMsg != null) {
            b1.putString("KEY_ERROR_MSG", errorMsg);
        }

        // The ping average is included only once PingTool holds a positive value.
        if (PingTool.getInstance().mAvg > 0) {
            b1.putInt("KEY_PINGTIME", PingTool.getInstance().mAvg);
        }

        // Sent only for a live link: milliseconds since lastConnectTime, cast to int.
        if (cameraInfo.p2pType > 0) {
            int time_used = (int)(System.currentTimeMillis() - lastConnectTime);
            b1.putInt("KEY_CONNECTION_TIME", time_used);
        }

        i.putExtra("P2P_STATUS_CHANGE", b1);
        context.sendBroadcast(i);
    }

    /**
     * Records the library version once. It creates the SIDObject that startConnect needs for a
     * lookup by device ID only when the caller supplies no SID.
     */
    private void initialize(Context context, CameraInfo cameraInfo) {
        // 初始化記錄 libm2m lib 的版本
        if (LogPackage.M2MVersion.equals("")) {
            LogPackage.M2MVersion = getVersion();
        }
        ZenvivioP2PManager.DEBUG = false;
        // The returned singleton is not kept; later calls fetch it again.
        getP2PManagerInstance();

        if (cameraInfo.sid == null) {
            this.tag = "M2MDeviceManager " + cameraInfo.deviceID;
            sidObject = new SIDObject(context);
            sidObject.setUserInfo(cameraInfo.userToken, cameraInfo.userID);
        } else {
            this.tag = "M2MDeviceManager " + cameraInfo.sid;
        }

        this.context = context;
        this.cameraInfo = cameraInfo;
        sid = cameraInfo.sid;
        Log.i(tag, "new Object");

        // Allows scheduleCheck to queue attempts; nothing is queued until onNetworkChange reports
        // a network.
        connectionEnabled = true;

        lastConnectTime = System.currentTimeMillis();
    }

    public static String getZenvivioM2MVersion() {
        return ZenvivioP2PManager.getVersion();
    }

    public static String getVersion() {
        return "1.2.17";
    }

    /**
     * Zenvivio M2M 初始化
     *
     *
     * @return true可執行請求P2P連線
     *
     */
    public static boolean initializeSDK() {

        // The result depends only on whether setupDonameAddress produced an IP; while getIP stays
        // null, connectDevice fails with 3100.
        boolean success = false;
        ZenvivioM2MSDK myobject = ZenvivioM2MSDK.getInstance();
        myobject.setupDonameAddress();
        // 開始Ping IP位置
        PingTool.getInstance().StartPingWithAddress(myobject.getIP());
        // 顯示版本
        showVersion();

        if (myobject.getIP() != null) {
            success = true;
        }

        return success;
    }

    /**
     * Zenvivio M2M 初始化
     *
     *
     * @param address 設定 Rendezvous IP address
     *
     * @return true可執行請求P2P連線
     *
     */
    public static boolean initializeSDKRDZ(String address) {
        // The domain must be set before initializeSDK resolves the address.
        ZenvivioM2MSDK.setRDZDomain(address);
        return initializeSDK();
    }

    /**
     * Zenvivio M2M 中國初始化
     *
     *
     * @return true可執行請求P2P連線
     *
     */
    public static boolean initializeSDKWithChina() {
        // The region must be set before initializeSDK resolves the address.
        ZenvivioM2MSDK.setRegion(1);
        return initializeSDK();
    }

    /**
     * setNetworkType is deprecated.
     */
    @Deprecated
    public static void setNetworkType(int type) {
        return;
    }

    /**
     * 顯示 Zenvivio M2M 版本
     */
    public static void showVersion() {
        Log.i("ZenvivioSDK", "ZenvivioSDK Version : " + getZenvivioM2MVersion() + " - " + getVersion());
    }

    /**
     * 清除 Zenvivio M2M
     */
    public static void uninitializeSDK() {
        ZenvivioM2MSDK myobject = ZenvivioM2MSDK.getInstance();
        myobject.releaseSDK();
    }

    /**
     * Drives the main retry loop for the type 9 manager created in connectDevice. Every result
     * clears connecting and stores the code in cameraInfo.errorCode, which later broadcasts reuse.
     */
    private ZenvivioP2PManager.P2P_OnConnectionReadyListener connectionReadyListener = new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {

        @Override
        public void onConnect(int error, P2PManager manager) {
            Log.i(tag, "Relay/LAN onConnect : " + error);
            cameraInfo.errorCode = error;
            connecting = false;

            if (error == 0) {
                getOnlineManager();
                connectAttempts = 0; // 連線成功會把嘗試的次數歸零
            } else { // 故障保修機制
                handleConnectError(error, manager);
            }
        }
    };

    /**
     * Only a successful result refreshes and broadcasts the connection type. Errors are ignored
     * here, so retries depend on connectionReadyListener.
     */
    private ZenvivioP2PManager.P2P_OnConnectionReadyListener p2pConnectListener = new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {

        @Override
        public void onConnect(int error, P2PManager manager) {
            Log.i(tag, "P2P onConnect : " + error);

            if (error == 0) {
                // 再通知上狀態
                getOnlineManager();
            }
        }
    };

    /**
     * Refreshes p2pType and broadcasts it first. A negative stored error code ends handling there.
     * Otherwise, when no online manager remains, a new timing window opens and startConnect is
     * queued 1 s later, or the loss is reported as final when reconnecting is disabled.
     */
    private P2PManager.P2P_OnConnectionLostListener connectionLostListener = new P2PManager.P2P_OnConnectionLostListener() {

        @Override
        public void onConnectionLost(String strSID, int flags) {
            LogObject.L(strSID, "[" + strSID + "] " + "onConnectionLost : " + flags + " errorcode " + cameraInfo.errorCode, new Object[0]);
            P2PManager manager = getOnlineManager();

            if (cameraInfo.errorCode < 0) {
                return;
            }

            if (manager == null) {
                lastConnectTime = System.currentTimeMillis();
                if (enableReconnect) {
                    scheduleCheck(1000, networkType); // retry ...
                } else {
                    cameraInfo.p2pType = -1;
                    notifyStatus(cameraInfo.errorCode);
                }
            }
        }
    };

    /**
     * Handles the node SID lookup from startConnect. A body that is not JSON, or lacks status or
     * message, becomes the message with status 0. Only HTTP 200 with status 1 stores the message
     * as the SID and connects. Other statuses are broadcast with code -1, and other HTTP codes are
     * logged and broadcast with that code. No retry is queued on failure.
     */
    private SIDRequestListener sidRequestListener = new SIDRequestListener() {

        @Override
        public void onRequestResponse(Object tag, Object response, int responseCode) {
            int jsonStatus;
            String jsonMsg;

            try {
                JSONObject jsonObject = new JSONObject((String)response);
                jsonStatus = jsonObject.getInt("status");
                jsonMsg = jsonObject.getString("message");
            }
            catch (JSONException e) {
                // if response not a json string
                jsonMsg = (String)response;
                jsonStatus = 0;
            }

            if (responseCode == 200) {
                // update sid. push to receiver
                if (jsonStatus == 1) {
                    // Both copies are updated so getSID and later attempts use the new SID.
                    sid = jsonMsg;
                    cameraInfo.sid = jsonMsg;
                    connectDevice();
                } else {
                    broadcastStatus(-1, jsonMsg);
                }
            }
            else {
                String error = "status : " + jsonStatus + ", msg : " + jsonMsg;
                LogObject.L(sid, error, new Object[0]);
                LogObject.HttpConnectInfo(
                        sidObject.GET_CMD,
                        sidObject.node_token,
                        sidObject.account,
                        sidObject.clientToken,
                        error
                );
                broadcastStatus(responseCode, jsonMsg);
            }
        }
    };

    /**
     * Clearing the static flag first makes later error and lost-link callbacks report failure
     * instead of queueing a retry.
     */
    @Override
    public void CloseConnect() {
        enableReconnect = false;
        connectHandlerInstance.removeMessages(200);
        stopConnect();
    }

    /**
     * Needs a known SID and no reset in progress. It turns reconnecting back on for all instances
     * and performs resetConnection on a new thread.
     */
    @Override
    public void RestartConnect() {
        if (sid == null) {
            return;
        }

        if (restarting) {
            return;
        }

        restarting = true;
        enableReconnect = true;

        new Thread(new Runnable() {

            @Override
            public void run() {
                resetConnection();
            }
        }).start();
    }

    @Override
    public Object getCameraInfo() {
        return cameraInfo;
    }

    /**
     * A type above 0 asks for that specific manager; 0 or less asks for whichever is online.
     * p2pType becomes the manager's peerRealType, or -1 when none exists. The status is broadcast
     * on every call, even when unchanged.
     */
    private P2PManager getConnectedManager(int type) {
        P2PManager manager;
        if (type > 0) {
            manager = getP2PManagerInstance().getP2PManager(sid, type);
        } else {
            manager = getP2PManagerInstance().getOnLineP2PManager(sid);
        }

        // 通知外界目前連線狀態
        if (manager != null) {
            int realtype = manager.peerRealType;
            if (cameraInfo.p2pType != realtype) {
                Log.i(tag, "p2pType " + cameraInfo.p2pType + " -> " + realtype);
                cameraInfo.p2pType = realtype;
            }
        } else {
            cameraInfo.p2pType = -1;
        }

        notifyStatus(cameraInfo.errorCode);
        return manager;
    }

    private void logError(String connectSID, int error) {
        String msg = connectSID + " (" + error + ")" ;
        Log.e(tag, msg);
    }

    /**
     * get P2PManager Object by online type
     *
     * @return P2PManager Object
     */
    private P2PManager getOnlineManager() {
        return getConnectedManager(0);
    }

    /**
     * Returns the local port mapped to remotePort on the online manager, or -1 when none is
     * online.
     */
    public int getLocalPort(int remotePort) {
        P2PManager manager = getP2PManagerInstance().getOnLineP2PManager(sid);

        if (manager != null) {
            int localport = manager.getLocalPort(remotePort);
            Log.i(tag, remotePort + " mapping to " + localport);
            return localport;
        }
        return -1;
    }

    /**
     * Same mapping, but on the manager of the given connection type.
     */
    public int getLocalPort(int remotePort, int connectType) {
        P2PManager manager = getP2PManagerInstance().getP2PManager(sid, connectType);

        if (manager != null) {
            int localport = manager.getLocalPort(remotePort);
            Log.i(tag, remotePort + " mapping to " + localport);
            return localport;
        }
        return -1;
    }

    public String getRTSPPoint() {
        return rtspPoint;
    }

    /**
     * The callback is called synchronously and always reports success with the current value.
     */
    public void getRTSPPoint(RtspPointCallback callback) {
        callback.onRtspPointResult(true, rtspPoint);
    }

    /**
     * Reads cameraInfo.sid, which sidRequestListener updates alongside sid.
     */
    public String getSID() { return cameraInfo.sid; }

    /**
     * get ZenvivioP2PManager instance
     *
     * @return ZenvivioP2PManager Object
     */
    private static ZenvivioP2PManager getP2PManagerInstance() {
        return ZenvivioP2PManager.getInstance();
    }

    /**
     * 開始連結邏輯，分以下幾種狀況
     * 1. 找NODE SID，再連線
     * 2. 已經有NODE SID，直接連線
     *
     */
    private void startConnect() {
        // sidObject exists here because initialize creates it whenever the SID starts out null.
        if (sid == null) {
            sidObject.quryNodeSID(cameraInfo.deviceID, sidRequestListener);
        } else {
            connectDevice();
        }
    }

    /**
     * Proceeds only with a network (type 0 or above), no attempt in flight, and a resolved server
     * address. connecting stays true until connectionReadyListener fires or stopConnect or
     * resetConnection runs.
     */
    private void connectDevice() {
        int netType = networkType;
        String http;
        http = "[" + sid + "] error : ";

        if (netType < 0) {
            http += "client disconnected internet. ";
            Log.w(tag, "client disconnected internet." + netType);
            LogObject.L(sid, http, new Object[0]);
            return;
        }

        if (connecting) {
            http +=  "manager is running...";
            LogObject.L(sid, http, new Object[0]);
            Log.w(tag, "manager is running...");
            return;
        }

        // On a null address getServerIp has already broadcast 3100, and no retry is queued from
        // here.
        String strZenvivioHTTPAddress = getServerIp();

        if (strZenvivioHTTPAddress == null) {
            return;
        }

        Log.i(tag, "onConnectDevice   Try connect ... " + connectAttempts + " times. network " + netType);
        List<Integer> externalports = cameraInfo.remotePorts;
        // When remotePorts is set this is the same list, so adding 9001 below also changes
        // cameraInfo.remotePorts.
        if (externalports == null) externalports = new ArrayList<Integer>();

        connecting = true;
        ++ connectAttempts;

        // p2pType 0 with error 0 broadcasts that an attempt is under way.
        cameraInfo.p2pType = 0;
        cameraInfo.errorCode = 0;
        notifyStatus(0);

        // Credentials select the overload that also passes account and password, and only then is
        // port 9001 added to the requested ports.
        if ((cameraInfo.account != null) && (cameraInfo.password != null)) {
            if (!externalports.contains(9001)) {
                externalports.add(9001);
            }

            getP2PManagerInstance().CreateP2PManagerFromID(
                    context,
                    sid,
                    9,
                    strZenvivioHTTPAddress,
                    externalports,
                    connectionReadyListener,
                    p2pConnectListener,
                    connectionLostListener,
                    cameraInfo.account,
                    cameraInfo.password
            );
        } else {
            getP2PManagerInstance().CreateP2PManagerFromID(
                    context,
                    sid,
                    9,
                    strZenvivioHTTPAddress,
                    externalports,
                    connectionReadyListener,
                    p2pConnectListener,
                    connectionLostListener);
        }
    }

    /**
     * Broadcasts 3100 with p2pType -1 when no address has been resolved by initializeSDK; the
     * caller stops on null.
     */
    private String getServerIp() {
        String address = ZenvivioM2MSDK.getInstance().getIP();
        if (address == null) {
            Log.w("ZenvivioSDK", "M2M DNS error. need call api initializeSDK");
            cameraInfo.p2pType = -1;
            cameraInfo.errorCode = 3100;
            notifyStatus(3100);
        }
        return address;
    }

    /**
     * stopConnect p2p connect
     *
     */
    private void stopConnect() {
        // Unlike resetConnection, queues nothing itself and leaves any pending attempt in place.
        // 3101 is broadcast only if a type 9 or 7 manager was freed.
        boolean hit = false;
        P2PManager p2pmanager = getP2PManagerInstance().getP2PManager(sid, 9);
        if (p2pmanager != null) {
            getP2PManagerInstance().freeP2PManager(sid, 9);
            hit = true;
        }
        p2pmanager = getP2PManagerInstance().getP2PManager(sid, 7);
        if (p2pmanager != null) {
            getP2PManagerInstance().freeP2PManager(sid, 7);
            hit = true;
        }

        lastConnectTime = System.currentTimeMillis();
        connecting = false;

        if (hit) {
            cameraInfo.p2pType = -1;
            cameraInfo.errorCode = 3101;
            notifyStatus(3101);
        }
    }

    /**
     * Identical reports within 300 ms of the previous call are dropped, and lastNetworkChangeTime
     * moves even on a dropped call. For example, type 1 at 1000 ms, again at 1200 ms (200 ms
     * later, dropped), then again at 1600 ms (400 ms after 1200, handled). A different type is
     * always handled.
     */
    public void onNetworkChange(int type) {
        int old_networkType = networkType;
        boolean firststart = old_networkType == -2;
        long currentTime = System.currentTimeMillis();
        boolean shouldNotify = (type != networkType);

        if (!shouldNotify) {
            // 如果是連續上報一樣的 type, min 300ms
            Log.w(tag, "onNetworkChange time " + (currentTime - lastNetworkChangeTime));
            shouldNotify = true;
            if (lastNetworkChangeTime > 0) {
                if ((currentTime - lastNetworkChangeTime) < 300) {
                    shouldNotify = false;
                }
            }
        }

        lastNetworkChangeTime = currentTime;
        if (!shouldNotify) {
            return;
        }

        String msg = "[" + sid + "] " + "onNetworkChange : " + networkType + " -> " + type;
        LogObject.L(sid, msg, new Object[0]);

        // 累加從新連線到OK的時間
        networkType = type;
        lastConnectTime = System.currentTimeMillis();

        // 在網路切換時要先關閉舊連線
        if (cameraInfo.p2pType != -1) {
            stopConnect();
        }

        // A negative type queues nothing; an attempt already queued can still fire, but
        // connectDevice returns early while networkType is negative.
        if (networkType > -1) {
            ZenvivioM2MSDK myobject = ZenvivioM2MSDK.getInstance();
            if (myobject.getIP() != null) {
                PingTool.getInstance().StartPingWithAddress(myobject.getIP());
            }
            // The first report connects after 1 ms; later changes wait 3 s.
            if (firststart) {
                scheduleCheck(1, networkType);
            } else {
                scheduleCheck(3000, networkType);
            }
        }
    }

    /**
     * Returns at once; CloseConnect runs on AsyncTask's shared thread pool.
     */
    public void release() {
        new CloseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class connectHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // 200 is the only message this class posts; each one starts an attempt.
            if (msg.what == 200) {
                startConnect();
            }
        }
    }

}
