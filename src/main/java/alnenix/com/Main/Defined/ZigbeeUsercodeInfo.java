/*
 * Holds one user slot and its code, read from the "user_id" and "usercode" keys. Missing keys keep
 * 0 and an empty string, and read errors are only printed.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class ZigbeeUsercodeInfo {
    public int user_id = 0;
    public String usercode = "";

    public ZigbeeUsercodeInfo() {
    }

    public ZigbeeUsercodeInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.has("user_id")) this.user_id = jsonObject.getInt("user_id");
            if (jsonObject.has("usercode")) this.usercode = jsonObject.getString("usercode");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
