/*
 * Builds a colour-dimmer component for a light sensor, lays its view into a real activity, then
 * packs its colour and level into one scene value and unpacks both again.
 */
package alnenix.com.Main.Defined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A scene's colour-dimmer component packs its colour and level as SensorComps does. */
@RunWith(RobolectricTestRunner.class)
public class SensorCompsColorTest {

    @Test
    public void colourAndLevelPackIntoTheSceneValueAndUnpack() {
        Global_Value.Clear();
        Activity activity = Robolectric.setupActivity(Activity.class);
        Channel channel = new Channel(41);
        channel.chid = 3;
        Sensor light = new Sensor(activity, new Interface("h1", 3, 2), channel, new Device(9));
        SensorComps comps = new SensorComps(activity, light, 50, 0xFF8000L);
        activity.setContentView(comps.createSensorCompsView(activity));
        // The component hands back a sensor object other than the one passed in.
        assertNotSame(light, comps.getSensor());

        long packed = SensorComps.calculateZigBeeColorDimmerValue(comps);
        // Colour 0xFF8000 shifted left eight bits gives 0xFF800000, and level 50 is 0x32 in the
        // low byte, so the sum is 0xFF800032.
        assertEquals(0x00FF800032L, packed);
        assertEquals(0xFF8000L, SensorComps.getColorValueFromSceneCompsVal(packed));
        assertEquals(50, SensorComps.getDimValueFromSceneCompsVal(packed));
        // a white that fills all 32 bits still unpacks, and level 0 keeps its two digits
        comps.setZigbee_switch_color(0xFFFFFFFFL);
        comps.setValue(activity, 0);
        // Shifted up eight bits, this colour needs 40 bits, so the packed value depends on the
        // long going past 32 bits.
        packed = SensorComps.calculateZigBeeColorDimmerValue(comps);
        assertEquals(0xFFFFFFFFL, SensorComps.getColorValueFromSceneCompsVal(packed));
        assertEquals(0, SensorComps.getDimValueFromSceneCompsVal(packed));
    }
}
