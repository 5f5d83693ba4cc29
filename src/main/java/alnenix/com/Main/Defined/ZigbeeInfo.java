/*
 * Holds the user codes parsed from a JSON object's "usercode" array, one ZigbeeUsercodeInfo per
 * element, in array order. A missing key leaves the list empty. A non-array value or a non-object
 * element stops parsing, but elements already added are kept.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZigbeeInfo {
    public ArrayList<ZigbeeUsercodeInfo> usercodeInfos = new ArrayList<>();

    public ZigbeeInfo() {
    }

    public ZigbeeInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.has("usercode")) {
                JSONArray usercode = jsonObject.getJSONArray("usercode");
                for (int i = 0; i < usercode.length(); i++) {
                    usercodeInfos.add(new ZigbeeUsercodeInfo(usercode.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
