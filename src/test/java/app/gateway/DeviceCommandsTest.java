/*
 * Exercises DeviceCommands, the static gateway client, against a local gateway server whose port
 * becomes the gateway address before each test. Global_Value is cleared first, because the client
 * writes parsed gateway data and connection flags into its static fields, which would otherwise
 * carry over between tests. Results are observed through broadcasts recorded per receiver name and
 * polled with Wait.until, since requests complete on other threads. Tests that need a token log in
 * first; the wizard test instead sets the credentials and address directly.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayServer;
import testsupport.Broadcasts;
import testsupport.TestGateway;
import testsupport.Wait;

/** The gateway client against the stand-in gateway, logged in by address. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    private GatewayServer gateway;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Global_Value.Clear();
        gateway = TestGateway.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The gateway address includes the server's port, so every request the client builds
        // reaches the local server.
        DeviceCommands.setGatewayIp("127.0.0.1:" + gateway.getPort());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private void logIn() {
        // A one-element array lets the lambda set a flag the method reads, since a captured local
        // must be effectively final; done takes the value of ok, so a failed login leaves it false
        // and the wait fails after 10 seconds.
        boolean[] done = new boolean[1];
        DeviceCommands.login(activity, "admin", "888888", (ok, reply) -> done[0] = ok);
        Wait.until("the login", 10000, () -> done[0]);
    }

    @Test
    public void firstFullUpdateFillsGlobalValueThenStartsThePoll() {
        logIn();
        // Recording starts before the request, so the reply broadcast cannot arrive before anyone
        // listens for it.
        List<Intent> main = Broadcasts.record(activity, "MainActivity");
        DeviceCommands.requestJsonUpdate(activity);
        // Everything below is read only after the 252 broadcast reaches MainActivity.
        Wait.until("cmd 252", 10000, () -> Broadcasts.has(main, 252));

        // The counts and names here come from the gateway's sample data, so changing that data
        // means changing these numbers; version 2.1 is also expected as the integer 2.
        assertEquals(2.1, Global_Value.gGatewayVersion, 0);
        assertEquals(2, Global_Value.GatewayVersionInt);
        assertEquals("PSC05", Global_Value.gPlatform);
        assertEquals(4, Global_Value.interfaces.size());
        assertEquals(16, Global_Value.interfaces.get(0).devices.size());
        assertEquals(3, Global_Value.interfaces.get(1).devices.size());
        assertEquals(22, Global_Value.sensors.size());
        Sensor meter = Global_Value.sensors.get(3);
        // The sensor's key is also the key of targetNames, which links sensor 3 to the name shown
        // for it.
        assertEquals("E1A2B3C4.5.1", meter.getTargetData().key);
        assertEquals("g_meter_1", meter.getTargetData().icon_name);
        assertEquals("Heater plug", Global_Value.targetNames.get("E1A2B3C4.5.1"));

        assertEquals(2, Global_Value.roomInfos.size());
        // The two rooms hold 7 and 4 sensors, 11 of the 22 in all.
        assertEquals(7, Global_Value.roomInfos.get(0).sensors.size());
        assertEquals(4, Global_Value.roomInfos.get(1).sensors.size());

        SceneInfo scene = Global_Value.sceneInfos.get(0);
        assertEquals("Good night", scene.title);
        assertEquals(6, scene.sensorComps.size());
        SensorComps colour = scene.sensorComps.get(4);
        // Component 4 of the scene keeps a value of 30 and, separately, a colour field; component
        // 5 has functype 1.
        assertEquals(41, colour.getSensor().getChannel().functype);
        assertEquals(30, colour.getValue());
        assertEquals(1713797908L, colour.getZigbee_switch_color());
        assertEquals(1, scene.sensorComps.get(5).getSensor().getChannel().functype);

        MacroInfo macro = Global_Value.macroInfos.get(0);
        assertEquals("Door alarm", macro.title);
        // The macro's trigger resolves to device uid 4 with threshold 255, its own scene has 2
        // components, and the first schedule points back to the same macro and starts at hour 22.
        assertEquals(4, macro.triggers.get(0).getSensor().getDevice().uid);
        assertEquals(255, macro.triggers.get(0).threshold);
        assertEquals(2, macro.sceneInfo.sensorComps.size());
        assertEquals("Door alarm", Global_Value.scheduleInfos.get(0).macroInfo.title);
        assertEquals(22, Global_Value.scheduleInfos.get(0).start_hour);
    }

    @Test
    public void overTheTunnelTheTokenGoesInTheQuery() {
        logIn();
        // With P2PConnected set alone, tunnelPort gives the server's port; setting IPmode makes it
        // -1, and so does clearing both flags.
        Global_Value.P2PConnected = true;
        assertEquals(gateway.getPort(), DeviceCommands.tunnelPort());
        // HttpREQTask sets no header: only the token in the query lets the poll through
        List<Intent> events = Broadcasts.record(activity, "EventReceiver");
        // The event poll succeeds here only because the token travels in the query; its reply
        // reaches EventReceiver as 12.
        DeviceCommands.requestEvents(activity, 1);
        Wait.until("the poll reply", 10000, () -> Broadcasts.has(events, 12));

        Global_Value.IPmode = true;
        assertEquals(-1, DeviceCommands.tunnelPort());
        Global_Value.P2PConnected = false;
        Global_Value.IPmode = false;
        assertEquals(-1, DeviceCommands.tunnelPort());

        // a refused request tells MainActivity (cmd 49) with its kind
        List<Intent> main = Broadcasts.record(activity, "MainActivity");
        // A stale token makes the gateway refuse the poll; the client then broadcasts 49 to
        // MainActivity with the kind of the refused request in the "type" extra, 12 for this poll.
        DeviceCommands.storeToken("stale");
        DeviceCommands.requestEvents(activity, 1);
        Wait.until("cmd 49", 10000, () -> Broadcasts.has(main, 49));
        // get(0) is the first broadcast MainActivity received after recording started, so no other
        // broadcast may reach it first.
        assertEquals(12, main.get(0).getIntExtra("type", -1));
    }

    @Test
    public void wizardConnectsListsNetworksAndSetsWifi() throws Exception {
        // No login here: the wizard path sets the credentials and the address directly, and
        // connect uses them.
        DeviceCommands.userName = "admin";
        DeviceCommands.password = "888888";
        DeviceCommands.setIpAddress("10.10.10.254");
        List<Intent> wizard = Broadcasts.record(activity, "Wizard");
        DeviceCommands.connect(activity);
        Wait.until("cmd 254", 10000, () -> Broadcasts.has(wizard, 254));
        assertEquals(gateway.state().uid(), DeviceCommands.pendingUid);

        DeviceCommands.scanSsids(activity);
        Wait.until("cmd 64", 10000, () -> Broadcasts.has(wizard, 64));
        // Index 1 is the broadcast after the one for 254; the network names arrive joined by
        // "<br>" and followed by a done line.
        assertEquals("HomeNet<br>Office 5G<br>Guest<br>getssidlist done", wizard.get(1).getStringExtra("response"));

        // as the wizard's AsyncTask: settings in order on a worker thread, the commit after them
        String cgi = "http://" + DeviceCommands.ipAddress + "/network.cgi?";
        // Both settings are sent in order on one worker thread, and join waits for them, so the
        // commit below can only be sent after both.
        Thread settings = new Thread(() -> {
            DeviceCommands.sendCommand(activity, cgi + "setstassid=Office%205G", 100, -1);
            DeviceCommands.sendCommand(activity, cgi + "setwifimode=AP", 100, -1);
        });
        settings.start();
        settings.join();
        // The commit is what applies the settings, so the mode is polled until it reads AP before
        // the stored SSID is checked.
        DeviceCommands.sendCommand(activity, cgi + "wificommit", 100, -1);
        Wait.until("the commit", 10000, () -> "AP".equals(wifiMode()));
        assertEquals("Office 5G", gateway.state().networkSetting("stassid"));
    }

    private String wifiMode() {
        try {
            return gateway.state().getAll().getJSONObject("gateway").getString("wifimode");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
