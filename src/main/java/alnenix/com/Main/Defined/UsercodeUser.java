/*
 * Holds one user's id, status and code, read field by field from a JSON object, with defaults of 0
 * and an empty string.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class UsercodeUser {
    // 使用者號碼
    public int user_id = 0;

    // 使用者狀態
    public int user_id_status = 0;

    // 密碼
    public String usercode = "";

    public UsercodeUser() {

    }

    /**
     * Missing keys keep their defaults. A value that can't be read as the expected type throws and
     * is printed, leaving it and later fields at their defaults.
     */
    public UsercodeUser(JSONObject jsonObject) {
        try {
            if (jsonObject.has("user_id")) {
                user_id = jsonObject.getInt("user_id");
            }
            if (jsonObject.has("user_id_status")) {
                user_id_status = jsonObject.getInt("user_id_status");
            }
            if (jsonObject.has("usercode")) {
                usercode = jsonObject.getString("usercode");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
