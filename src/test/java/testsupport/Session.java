package testsupport;

import android.app.Activity;
import android.content.Intent;

import alnenix.com.Main.Defined.GatewayInfo;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.MainProgram.EventProcessor;
import app.gateway.DeviceCommands;

import java.util.List;

import org.robolectric.Robolectric;

import standin.GatewayServer;

/**
 * A session on a fresh stand-in gateway as MainActivity joins one: a plain Activity, the
 * gateway's address set, logged in as admin, the full update loaded into Global_Value and an
 * EventProcessor receiving the events. close() ends it.
 */
public final class Session {

    public final GatewayServer gateway;
    public final Activity activity;
    public final EventProcessor events;

    private Session(GatewayServer gateway, Activity activity, EventProcessor events) {
        this.gateway = gateway;
        this.activity = activity;
        this.events = events;
    }

    public static Session start() throws Exception {
        Global_Value.Clear();
        GatewayServer gateway = TestGateway.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Global_Value.gatewayInfo = new GatewayInfo(gateway.state().uid());
        EventProcessor events = new EventProcessor(activity);
        DeviceCommands.setGatewayIp("127.0.0.1:" + gateway.getPort());
        boolean[] loggedIn = new boolean[1];
        DeviceCommands.login(activity, "admin", "888888", (ok, reply) -> loggedIn[0] = ok);
        Wait.until("the login", 10000, () -> loggedIn[0]);
        List<Intent> main = Broadcasts.record(activity, "MainActivity");
        DeviceCommands.requestUpdate(activity);
        Wait.until("the full update", 10000, () -> Broadcasts.has(main, 252));
        return new Session(gateway, activity, events);
    }

    /** Reads the gateway's events newer than the app's, as the app's poll does, and waits for them. */
    public void poll() {
        int seq = Global_Value.currentSeq;
        List<Intent> mainFragment = Broadcasts.record(activity, "MainFragment");
        DeviceCommands.requestEvents(activity, seq + 1);
        Wait.until("the poll", 10000, () -> Broadcasts.has(mainFragment, 101) || Broadcasts.has(mainFragment, 102));
    }

    public void close() {
        events.unregisterReceiver(activity);
        gateway.stop();
    }
}
