/*
 * Holds a profile token and a URL read from a JSON object; a missing key leaves its field as the
 * empty string, and a JSONException is printed, not thrown.
 */
package alnenix.com.Main.Defined;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {

    public String profiletoken = "";
    public String url = "";

    public Media() {
    }

    public Media(JSONObject data) {
        try {
            if (data.has("profiletoken")) {
                profiletoken = data.getString("profiletoken");
            }

            if (data.has("url")) {
                url = data.getString("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
