package app.home.core.gateway;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Command;
import alnenix.com.Main.Defined.Global_Value;
import app.gateway.LoginTask;

/**
 * The hidden connection-timing test for the gateway in the login form: start() makes the link the
 * way the main screen does (LoginTask: IP mode for an address, the P2P tunnel for a UID) and
 * times it up to the gateway's log-in. LoginTask stamps Global_Value.startTime and the P2P link's
 * time (orbLanTime or orbOidTime); this stamps endTime, then ends the link. It reports to
 * MainActivity's speed-test dialog: "MainActivity" cmd 265 (SHOW_SPEED_DIALOG) with "msg" while
 * it runs; at the end cmd 27 (MAKE_TOAST) with the result and cmd 266 (DISMISS_SPEED_DIALOG),
 * which closes the dialog and ends the test mode (connectSpeedTest).
 */
public class SpeedTester implements LoginTask.LoginCallback {

    private final Activity activity;
    private final String uid;
    private final String userName;
    private final String password;
    private LoginTask task;

    public SpeedTester(Activity activity, String uid, String userName, String password) {
        this.activity = activity;
        this.uid = uid;
        this.userName = userName;
        this.password = password;
    }

    public void start() {
        Global_Value.connectSpeedTest = true;
        send(command(Command.SHOW_SPEED_DIALOG).putExtra("msg", activity.getString(R.string.string_message_speed_testing, uid)));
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

    private void finish(String result) {
        send(command(Command.MAKE_TOAST).putExtra("msg", result).putExtra("length", 1));
        send(command(Command.DISMISS_SPEED_DIALOG));
    }

    private static Intent command(int cmd) {
        return new Intent("MainActivity").putExtra("cmd", cmd);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
