/*
 * Holds a string key and an icon name, either read from JSON or built from a Sensor.
 */
package alnenix.com.Main.Defined;

import alnenix.com.Main.Util.ViewUtil;

import org.json.JSONObject;

public class TargetData {
    public String key = "";
    public String icon_name = "";

    public TargetData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("key")) {
                key = jsonObject.getString("key");
            }
            if (jsonObject.has("icon_name")) {
                icon_name = jsonObject.getString("icon_name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the key from interface, device uid and channel chid through ViewUtil.buildKey. Below
     * gateway version 2 the interface part is its uid, otherwise its home_id, matching
     * isTheSameSensorComps. icon_name stays empty on this path.
     */
    public TargetData(Sensor sensor) {
        if (Global_Value.GatewayVersionInt < 2) {
            key = ViewUtil.buildKey(sensor.getInterface().uid,sensor.getDevice().uid,sensor.getChannel().chid);
        } else {
            key = ViewUtil.buildKey(sensor.getInterface().home_id,sensor.getDevice().uid,sensor.getChannel().chid);
        }
    }
}
