/*
 * Reads an account, a password and three string lists (rooms, scenes, macros) from JSON. Any field
 * whose key is absent stays null; none has a default. An empty JSON array gives a zero-length
 * array rather than null.
 */
package alnenix.com.Main.Defined;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetUser {
    public String account;
    public String password;
    public String rooms[];
    public String scenes[];
    public String macros[];

    public TargetUser(JSONObject jsonObject) {
        try {
            if (jsonObject.has("account")) {
                account = jsonObject.getString("account");
            }
            if (jsonObject.has("password")) {
                password = jsonObject.getString("password");
            }
            // Each array is sized before it is filled. If getString throws partway, the array
            // keeps nulls in its remaining slots, and the keys after it are not read.
            if (jsonObject.has("rooms")) {
                JSONArray jsonArray = jsonObject.getJSONArray("rooms");
                rooms = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    rooms[i] = jsonArray.getString(i);
                }
            }
            if (jsonObject.has("scenes")) {
                JSONArray jsonArray = jsonObject.getJSONArray("scenes");
                scenes = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    scenes[i] = jsonArray.getString(i);
                }
            }
            if (jsonObject.has("macros")) {
                JSONArray jsonArray = jsonObject.getJSONArray("macros");
                macros = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    macros[i] = jsonArray.getString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
