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
 * A session on a fresh stand-in gateway as MainActivity joins one: a plain Activity, logged in
 * and loaded (GatewaySession) with an EventProcessor receiving the events; poll() reads the
 * newer ones. close() ends it.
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
        GatewaySession.logInAndLoad(activity, gateway);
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
