/*
 * Holds a string key and an integer type read from JSON, defaulting to an empty string and 0 when
 * a key is absent or cannot be read.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class TargetType {
    public String key = "";
    public int type = 0;

    public TargetType() {
        key = "";
        type = 0;
    }

    public TargetType(JSONObject jsonObject) {
        key = "";
        type = 0;
        try {
            if (jsonObject.has("key")) {
                key = jsonObject.getString("key");
            }
            if (jsonObject.has("type")) {
                type = jsonObject.getInt("type");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
