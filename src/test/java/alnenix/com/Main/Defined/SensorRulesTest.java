/*
 * Exercises the Sensor rules that need no gateway: when two sensors count as the same, how a
 * cloned sensor is separated from its source, which constructors leave observers in the global
 * list, and how an event's value and unit are formatted per function type. Each test starts from
 * Global_Value.Clear() with the application as context. The sensor helper builds a sensor from an
 * interface uid, home id, device uid, channel id and function type.
 */
package alnenix.com.Main.Defined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules sensors rest on: identity, copies, observing, values and units. */
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {
    private Context ctx;

    @Before
    public void setUp() {
        // Building a Sensor can add it to Global_Value.observers, which the clone test counts, so
        // the list must start empty for each test.
        Global_Value.Clear();
        ctx = RuntimeEnvironment.getApplication();
    }

    private Sensor sensor(int ifUid, String homeId, int dev, int chid, int functype) {
        Channel channel = new Channel(functype);
        channel.chid = chid;
        return new Sensor(ctx, new Interface(homeId, 1, ifUid), channel, new Device(dev));
    }

    @Test
    public void sameSensorByInterfaceUidBeforeVersion2AndByHomeIdFrom2() throws Exception {
        Sensor a = sensor(1, "h1", 5, 1, 23);
        // Before version 2 the interface uid decides and the home id is ignored. From version 2
        // the home id decides and the interface uid is ignored. Device uid and channel id must
        // match in both cases.
        Global_Value.GatewayVersionInt = 1;
        assertTrue(a.isTheSameSensor(sensor(1, "other", 5, 1, 23)));
        assertFalse(a.isTheSameSensor(sensor(2, "h1", 5, 1, 23)));
        Global_Value.GatewayVersionInt = 2;
        assertTrue(a.isTheSameSensor(sensor(2, "h1", 5, 1, 23)));
        assertFalse(a.isTheSameSensor(sensor(1, "other", 5, 1, 23)));
        assertFalse(a.isTheSameSensor(sensor(1, "h1", 5, 2, 23)));
        assertFalse(a.isTheSameSensor(sensor(1, "h1", 6, 1, 23)));
    }

    @Test
    public void aCloneOwnsItsChannelAndInterfaceAndOnlyGatewaySensorsStayObservers() throws Exception {
        Sensor a = sensor(1, "h1", 5, 1, 46);
        // The clone goes through the copying constructor with false. The edits below show that the
        // copy's channel and interface are separate objects while the device is shared.
        Sensor copy = new Sensor(ctx, (Sensor) a.clone(), false);
        copy.getChannel().chid = 4;
        copy.getInterface().uid = 9;
        assertEquals(1, a.getChannel().chid);
        assertEquals(1, a.getInterface().uid);
        assertSame(a.getDevice(), copy.getDevice());
        // The target key joins interface uid, device uid and channel id with dots, so 9, 5 and 4
        // give 9.5.4.
        assertEquals("9.5.4", copy.getTargetData().key);

        Sensor row = new Sensor(ctx, a);
        // By this point three sensors have been built (a, copy and row), and the list holds three
        // observers. row shares a's channel object rather than copying it.
        assertEquals(3, Global_Value.observers.size());
        assertSame(a.getChannel(), row.getChannel());
        // reFreshObserver prunes the list down to a alone. The sensors built afterwards, from an
        // int and from a channel of functype -2, add none.
        Global_Value.sSensorObservable.reFreshObserver();
        assertEquals(1, Global_Value.observers.size());
        assertSame(a, Global_Value.observers.get(0));
        new Sensor(ctx, 0);
        new Sensor(ctx, new Channel(-2));
        assertEquals(1, Global_Value.observers.size());
    }

    @Test
    public void valuesAndUnitsByFunctype() {
        // The sixth argument, 235, becomes 23.5 for functype 11. Unit scale 1 appends °F, and
        // scale 0 gives °C.
        Event hot = new Event(0, 1, 1, 11, 0, 235, 4801, 1, 1, new Meter(), new SwitchColor(), 0, "", 0, 0, 0);
        assertEquals("23.5°F", Sensor.getValue(ctx, sensor(1, "", 1, 1, 11), hot) + Sensor.getUnit(11, 1));
        assertEquals("°C", Sensor.getUnit(11, 0));
        // The second argument picks the unit only for some functypes: 29 with 9 gives KWH, 22 with
        // 0 gives W, and 12 with 1 gives lx.
        assertEquals(" KWH", Sensor.getUnit(29, 9));
        assertEquals(" W", Sensor.getUnit(22, 0));
        assertEquals(" lx", Sensor.getUnit(12, 1));
        // The same event with basic value 255 reads On, Locked or Triggered, depending only on the
        // sensor's functype (23, 31 or 14).
        Event on = new Event(0, 1, 1, 23, 255, 0, 5002, 1, 0, new Meter(), new SwitchColor(), 0, "", 0, 0, 0);
        assertEquals("On", Sensor.getValue(ctx, sensor(1, "", 1, 1, 23), on));
        assertEquals("Locked", Sensor.getValue(ctx, sensor(1, "", 1, 1, 31), on));
        assertEquals("Triggered", Sensor.getValue(ctx, sensor(1, "", 1, 1, 14), on));
        // For functype 44 the value resolves to a name from Global_Value.sceneInfos. Here the only
        // scene added is Night, which is then followed by Done.
        Global_Value.sceneInfos.add(new SceneInfo("Night", "", "ic_room_57"));
        Event done = new Event(0, 1, 1, 44, 12, 0, 5002, 1, 0, new Meter(), new SwitchColor(), 0, "", 0, 0, 0);
        assertEquals("Night Done", Sensor.getValue(ctx, sensor(1, "", 1, 1, 44), done));
        // For functype 27 the sixth argument, 3, becomes the button number.
        Event pressed = new Event(0, 1, 1, 27, 0, 3, 4403, 1, 0, new Meter(), new SwitchColor(), 0, "", 0, 0, 0);
        assertEquals("Button 3", Sensor.getValue(ctx, sensor(1, "", 1, 1, 27), pressed));
    }
}
