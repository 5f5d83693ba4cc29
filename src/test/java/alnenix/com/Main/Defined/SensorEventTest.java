/*
 * Checks that one gateway event handed to the shared sensor observable reaches only the sensor
 * whose device uid and channel id match it. That sensor's channel basic value, its view's status
 * and the first line of its log all change. A second sensor on the same device but on channel 2
 * keeps value 0 and an empty log.
 */
package alnenix.com.Main.Defined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A gateway event reaches the matching sensor through SensorObservable. */
@RunWith(RobolectricTestRunner.class)
public class SensorEventTest {

    @Test
    public void doorOpenEventChangesTheMatchingSensorsValueStatusAndLog() {
        // Global state is cleared first so that no observers from other tests receive the event.
        // Version 2 matches sensors by home id, so the interface and the event both carry h1.
        Global_Value.Clear();
        Global_Value.GatewayVersionInt = 2;
        Activity activity = Robolectric.setupActivity(Activity.class);
        Interface zwave = new Interface("h1", 1, 1);
        Device device = new Device(7);
        device.home_id = "h1";
        Channel door = new Channel(13), other = new Channel(13);
        door.chid = 1;
        other.chid = 2;
        Sensor sensor = new Sensor(activity, zwave, door, device);
        Sensor otherSensor = new Sensor(activity, zwave, other, device);
        activity.setContentView(sensor.getSensorView());
        assertEquals("Closed", sensor.getSensorView().getStatus());

        // as EventProcessor builds it from the event poll: code 4102 (open), uid 7, channel 1
        Event event = new Event(1700000000L, 7, 1, 13, 255, 0, 4102, 12, 0, new Meter(), new SwitchColor(), 0, "h1", 0, 0, 0);
        // The observable picks the target among its observers by the event's uid 7 and channel 1,
        // so only door's sensor matches.
        Global_Value.sSensorObservable.showEventOnSensorFragmentAndWriteEventToLogger(activity, event);

        assertEquals(255, sensor.getChannel().basicvalue);
        assertEquals("Open", sensor.getSensorView().getStatus());
        // The log line is the event's time, formatted by the same Event.getDate call, followed by
        // the new status. Building the expected text this way keeps it independent of the clock
        // and time zone.
        assertEquals(Event.getDate(1700000000L) + " Changed to Open", sensor.getLogger().getLogs().getFirst());
        assertEquals(0, otherSensor.getChannel().basicvalue);
        assertTrue(otherSensor.getLogger().getLogs().isEmpty());
    }
}
