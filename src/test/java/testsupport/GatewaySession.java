package testsupport;

import android.app.Activity;
import android.content.Intent;

import app.gateway.DeviceCommands;

import java.util.List;

import standin.GatewayServer;

/**
 * Logs in to a stand-in gateway by its address and reads its full data into Global_Value with the
 * app's own loader (DeviceCommands.requestJsonUpdate), waiting for both.
 */
public final class GatewaySession {

    private GatewaySession() {
    }

    public static void logInAndLoad(Activity activity, GatewayServer gateway) {
        DeviceCommands.setGatewayIp("127.0.0.1:" + gateway.getPort());
        boolean[] done = new boolean[1];
        DeviceCommands.login(activity, "admin", "888888", (ok, reply) -> done[0] = ok);
        Wait.until("the login", 10000, () -> done[0]);
        List<Intent> main = Broadcasts.record(activity, "MainActivity");
        DeviceCommands.requestJsonUpdate(activity);
        Wait.until("the full update", 10000, () -> Broadcasts.has(main, 252));
    }
}
