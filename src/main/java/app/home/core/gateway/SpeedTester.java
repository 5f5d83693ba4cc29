package app.home.core.gateway;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import app.gateway.LoginTask;

/**
 * The hidden connection-timing test for the gateway in the login form: start() makes the link the
 * way the main screen does (LoginTask: IP mode for an address, the P2P tunnel for a UID) and
 * times it up to the gateway's log-in. LoginTask stamps Global_Value.startTime and the P2P link's
 * time (orbLanTime or orbOidTime); this stamps endTime, then ends the link. It reports on the
 * login screen it was started from, as MainActivity's cmds 265, 27 and 266 do there: a progress
 * dialog while it runs; at the end a long toast with the result, the dialog closed and the test
 * mode (connectSpeedTest) ended.
 */
public class SpeedTester implements LoginTask.LoginCallback {

    private final Activity activity;
    private final String uid;
    private final String userName;
    private final String password;
    private LoginTask task;
    private ProgressDialog dialog;

    public SpeedTester(Activity activity, String uid, String userName, String password) {
        this.activity = activity;
        this.uid = uid;
        this.userName = userName;
        this.password = password;
    }

    public void start() {
        Global_Value.connectSpeedTest = true;
        dialog = ProgressDialog.show(activity, "", activity.getString(R.string.string_message_speed_testing, uid));
        task = new LoginTask(this, userName, password, uid);
        task.start(activity);
    }

    @Override
    public void onLoginSuccess(String token) {
        Global_Value.endTime = System.currentTimeMillis();
        task.stop();
        finish(activity.getString(R.string.string_message_speed_result, uid,
                (Global_Value.endTime - Global_Value.startTime) / 1000f));
    }

    @Override
    public void onLoginFailed() {
        finish(activity.getString(R.string.string_message_speed_failed, uid));
    }

    /** The link's answers come off the UI thread. */
    private void finish(final String result) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                dialog.dismiss();
                Global_Value.connectSpeedTest = false;
            }
        });
    }
}
