package app.gateway;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.IN.me.home.automation2015.R;
import com.zenvivio.libcmdservice.ReqResultListener;
import com.zenvivio.libm2m.common.CameraInfo;
import com.zenvivio.libm2m.manager.M2MDeviceManager;

import alnenix.com.Main.Defined.Global_Value;

/**
 * The link to one gateway and the log-in on it. The UID field holds either an address (IPv4,
 * optional :port), which means IP mode: the gateway is logged in to at that address; or the
 * gateway's UID, which goes through the first commit's P2P stack (M2MDeviceManager finds the
 * gateway by its UID and maps a local port through the tunnel to the gateway's port 9001); the
 * gateway is then logged in to at 127.0.0.1:<mapped port>. Either way DeviceCommands then holds
 * the address and the session token, and the caller hears: MainActivity (bind, startConnect) the
 * address, as onIpLoginSuccess or onLoginSuccess; the login screen (start) the token, as
 * onLoginSuccess, or onLoginRetry when the P2P link was lost and made again. A wrong password, a
 * gateway that is not found, or no log-in within LINK_TIMEOUT_MS ends the link and calls
 * onLoginFailure and onLoginFailed. disconnect only ends the connecting phase (MainActivity calls
 * it after every event batch); stop and cancel end the link. Sets the Global_Value link flags and
 * connection times the screens read.
 */
public class LoginTask {

    /** The callbacks of both callers; each overrides its own. */
    public interface LoginCallback {
        /** The address the gateway is reached at (startConnect), or the session token (start). */
        default void onLoginSuccess(String addressOrToken) {
        }

        default void onIpLoginSuccess(String address) {
        }

        default void onLoginFailure() {
        }

        default void onLoginFailed() {
        }

        default void onLoginRetry(String token) {
        }
    }

    static final long LINK_TIMEOUT_MS = 30000;
    /** The gateway's command port, which the P2P link maps to a local one. */
    private static final int GATEWAY_PORT = 9001;

    /** Shown while MainActivity's P2P link is made; MainActivity dismisses it. */
    public Dialog p2pStatusDialog;

    private final LoginCallback callback;
    private final String userName;
    private final String password;
    private final String uid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private boolean wantsToken;
    private M2MDeviceManager manager;
    private boolean loggedIn;
    private boolean ended;

    private final Runnable timeout = new Runnable() {
        public void run() {
            fail();
        }
    };

    /**
     * The P2P link's status (M2MDeviceManager's broadcast): once a type above 0 has mapped the
     * gateway's port, log in there; a final error (the UID not found, no rendezvous server) fails.
     * A link lost and made again is logged in to again.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle status = intent.getBundleExtra("P2P_STATUS_CHANGE");
            if (ended || manager == null || status == null) {
                return;
            }
            int type = status.getInt("KEY_TYPE", CameraInfo.P2P_TYPE_OFFLINE);
            int error = status.getInt("KEY_ERROR_CODE");
            Global_Value.p2pStatus = type > 0;
            if (type > 0 && !Global_Value.P2PConnected && manager.getLocalPort(GATEWAY_PORT) > 0) {
                Global_Value.P2PConnected = true;
                long took = System.currentTimeMillis() - Global_Value.startTime;
                if (type == CameraInfo.P2P_TYPE_LAN) {
                    Global_Value.p2pType = 2;
                    Global_Value.orbLanTime = took;
                } else {
                    Global_Value.p2pType = 3;
                    Global_Value.orbOidTime = took;
                }
                logIn("127.0.0.1:" + manager.getLocalPort(GATEWAY_PORT));
            } else if (type < 0) {
                Global_Value.P2PConnected = false;
                if (status.containsKey("KEY_ERROR_MSG") || error == -1 || error == 3100 || error == 3900) {
                    fail();
                }
            }
        }
    };

    public LoginTask(LoginCallback callback, String userName, String password, String uid) {
        this.callback = callback;
        this.userName = userName;
        this.password = password;
        this.uid = uid;
    }

    public void bind(Activity activity) {
        this.activity = activity;
    }

    /** MainActivity's link: the caller hears the address, with a status dialog while P2P links. */
    public void startConnect(Activity activity) {
        this.activity = activity;
        wantsToken = false;
        connect();
    }

    /** The login screen's link: the caller hears the session token. */
    public void start(Activity activity) {
        this.activity = activity;
        wantsToken = true;
        connect();
    }

    /** An IPv4 address with an optional port, as opposed to a gateway UID. */
    static boolean isAddress(String uid) {
        return uid.matches("\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?");
    }

    private void connect() {
        Global_Value.startTime = System.currentTimeMillis();
        handler.postDelayed(timeout, LINK_TIMEOUT_MS);
        if (isAddress(uid)) {
            Global_Value.IPmode = true;
            Global_Value.P2PConnected = false;
            logIn(uid);
            return;
        }
        Global_Value.IPmode = false;
        if (!wantsToken) {
            p2pStatusDialog = ProgressDialog.show(activity, "", activity.getString(R.string.string_message_p2p_connecting));
        }
        // The SDK looks the rendezvous server up by name, which must not run on the UI thread;
        // the manager needs a Looper thread.
        ExecutorHolder.executor.execute(new Runnable() {
            public void run() {
                M2MDeviceManager.initializeSDK();
                handler.post(new Runnable() {
                    public void run() {
                        openLink();
                    }
                });
            }
        });
    }

    private void openLink() {
        if (ended) {
            return;
        }
        Context app = activity.getApplicationContext();
        IntentFilter filter = new IntentFilter("BROADCAST_P2P_STATUS_CHANGE_ACTION");
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(statusReceiver, filter);
        }
        M2MDeviceManager.enableReconnect = true;
        manager = new M2MDeviceManager(app, new CameraInfo().setDeviceID(uid).setIDPassword(userName, password));
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        manager.onNetworkChange(network != null && network.isConnected() ? network.getType() : -1);
    }

    /** Logs in at address; the first success tells the caller, a later one (P2P re-link) is a retry. */
    private void logIn(final String address) {
        DeviceCommands.setGatewayIp(address);
        DeviceCommands.login(activity, userName, password, new ReqResultListener() {
            public void onReqComplete(Boolean ok, String reply) {
                if (ended) {
                    return;
                }
                if (!ok) {
                    fail();
                    return;
                }
                boolean again = loggedIn;
                loggedIn = true;
                handler.removeCallbacks(timeout);
                if (wantsToken) {
                    if (again) {
                        callback.onLoginRetry(DeviceCommands.token);
                    } else {
                        callback.onLoginSuccess(DeviceCommands.token);
                    }
                } else if (!again) {
                    if (Global_Value.IPmode) {
                        callback.onIpLoginSuccess(address);
                    } else {
                        callback.onLoginSuccess(address);
                    }
                }
            }
        });
    }

    private void fail() {
        if (ended) {
            return;
        }
        if (!Global_Value.IPmode) {
            Global_Value.orbOidFailed = true;
        }
        stop();
        callback.onLoginFailure();
        callback.onLoginFailed();
    }

    /** Ends the connecting phase (time limit, status dialog); the link stays. */
    public void disconnect() {
        handler.removeCallbacks(timeout);
        if (p2pStatusDialog != null) {
            p2pStatusDialog.dismiss();
        }
    }

    /** Ends the link: the P2P connection is closed in the background and nothing more is reported. */
    public void stop() {
        ended = true;
        disconnect();
        if (manager != null) {
            activity.getApplicationContext().unregisterReceiver(statusReceiver);
            manager.release();
            manager = null;
            Global_Value.P2PConnected = false;
            Global_Value.p2pStatus = false;
        }
    }

    public void cancel() {
        stop();
    }

    /** Reads the P2P link's state again into the link flags. */
    public void refresh() {
        if (manager != null) {
            Global_Value.P2PConnected = manager.getLocalPort(GATEWAY_PORT) > 0;
            Global_Value.p2pStatus = Global_Value.P2PConnected;
        }
    }
}
