/*
 * Holds the supported user count and the list of registered users read from a JSON object. Each
 * element of the "users" array is parsed by UsercodeUser's JSON constructor.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsercodeInfo {
    // 最大數量
    public int supported_users = 0;
    // 已註冊使用者的資訊
    public ArrayList<UsercodeUser> users = new ArrayList<>();

    public UsercodeInfo() {

    }

    /**
     * Missing keys keep their defaults. Any parse error is printed and stops reading, so users
     * already added stay and later entries are dropped.
     */
    public UsercodeInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.has("supported_users")) {
                supported_users = jsonObject.getInt("supported_users");
            }
            if (jsonObject.has("users")) {
                JSONArray usersJsonArray = jsonObject.getJSONArray("users");
                for (int j = 0; j < usersJsonArray.length(); j++) {
                    UsercodeUser usercodeUser = new UsercodeUser(usersJsonArray.getJSONObject(j));
                    users.add(usercodeUser);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
