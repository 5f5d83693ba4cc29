/*
 * Builds a Channel from one gateway JSON object and checks that its id, name, function type, basic
 * value, heartbeat time and meter readings land in its fields.
 */
package alnenix.com.Main.Defined;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device channel as the gateway's JSON describes it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJsonTest {

    @Test
    public void channelReadsItsStateAndMeterFromTheGatewayJson() throws Exception {
        Channel ch = new Channel(new JSONObject("{\"chid\":2,\"name\":\"Lamp\",\"functype\":22,"
                + "\"basicvalue\":255,\"lastbeattime_utc\":1500,\"meter\":{\"watt\":12,\"kwh\":3}}"));
        assertEquals(2, ch.chid);
        assertEquals("Lamp", ch.name);
        // onvifName is expected to take the same value as name when the JSON gives only name.
        assertEquals("Lamp", ch.onvifName);
        assertEquals(22, ch.functype);
        assertEquals(255, ch.basicvalue);
        // The JSON's 1500 is expected back as 1500000, so the heartbeat time is held scaled by
        // 1000.
        assertEquals(1500000L, ch.lastbeattime_utc.longValue());
        assertEquals(12, ch.meter.watt);
        assertEquals(3, ch.meter.kwh);
    }
}
