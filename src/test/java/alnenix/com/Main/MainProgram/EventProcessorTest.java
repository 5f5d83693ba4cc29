/*
 * Drives EventProcessor against a gateway server through DeviceCommands. Setup logs in as admin
 * and waits for the full update broadcast to MainActivity; the test then polls for events and
 * sends a channel command. Results land in shared Global_Value fields: currentSeq advances with
 * each event read, and the sensor list and room list get the new values. The processor is
 * registered in setUp and unregistered in tearDown before the server stops.
 */
package alnenix.com.Main.MainProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import alnenix.com.Main.Defined.GatewayInfo;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Sensor;
import app.gateway.DeviceCommands;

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

/**
 * The gateway's events as MainActivity joins them: EventProcessor registered on "EventReceiver",
 * the poll and the channel commands sent through DeviceCommands.
 */
@RunWith(RobolectricTestRunner.class)
public class EventProcessorTest {

    private GatewayServer gateway;
    private Activity activity;
    private EventProcessor processor;

    @Before
    public void setUp() throws Exception {
        Global_Value.Clear();
        gateway = TestGateway.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Global_Value.gatewayInfo = new GatewayInfo(gateway.state().uid());
        processor = new EventProcessor(activity);
        DeviceCommands.setGatewayIp("127.0.0.1:" + gateway.getPort());
        boolean[] loggedIn = new boolean[1];
        // The login reply arrives on another thread. The one-element array lets the lambda set a
        // flag that the wait can read.
        DeviceCommands.login(activity, "admin", "888888", (ok, reply) -> loggedIn[0] = ok);
        Wait.until("the login", 10000, () -> loggedIn[0]);
        // Recording starts before the update request, so the broadcast it triggers cannot be
        // missed.
        List<Intent> main = Broadcasts.record(activity, "MainActivity");
        DeviceCommands.requestUpdate(activity);
        Wait.until("the full update", 10000, () -> Broadcasts.has(main, 252));
    }

    @After
    public void tearDown() {
        processor.unregisterReceiver(activity);
        gateway.stop();
    }

    @Test
    public void pollAdvancesTheSequenceAndAChannelCommandComesBackAsItsEvent() {
        List<Intent> mainFragment = Broadcasts.record(activity, "MainFragment");
        // Polling from currentSeq + 1 asks for the events after the last one seen. The first batch
        // brings the sequence to 3 and sends a broadcast with code 10 to MainFragment.
        DeviceCommands.requestEvents(activity, Global_Value.currentSeq + 1);
        Wait.until("the first batch", 10000, () -> Global_Value.IsInitialized);
        assertEquals(3, Global_Value.currentSeq);
        assertTrue(Broadcasts.has(mainFragment, 10));

        Sensor hall = Global_Value.sensors.get(0);
        assertEquals("Hall light", hall.getChannel().name);
        assertEquals(0, hall.getChannel().basicvalue);
        // Sets the hall light channel to 255 at the gateway. The change comes back as event 4, and
        // both the sensor list's entry and the first room's first sensor then show 255.
        DeviceCommands.sendChannelCommand(activity, hall.getDevice(), hall.getChannel(), 255, hall.getDevice().home_id);
        Wait.until("the switch's event", 10000, () -> Global_Value.currentSeq == 4);
        assertEquals(255, hall.getChannel().basicvalue);
        assertEquals(255, Global_Value.roomInfos.get(0).sensors.get(0).getChannel().basicvalue);

        // the next poll has nothing newer
        mainFragment.clear();
        // A poll with nothing newer leaves currentSeq at 4 and is seen as a MainFragment broadcast
        // with code 101.
        DeviceCommands.requestEvents(activity, Global_Value.currentSeq + 1);
        Wait.until("a quiet poll", 10000, () -> Broadcasts.has(mainFragment, 101));
        assertEquals(4, Global_Value.currentSeq);
    }
}
