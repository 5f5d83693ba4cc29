/*
 * Wraps a single mode value read from JSON, where -1 means the mode key was absent or its value
 * could not be read.
 */
package alnenix.com.Main.Defined;

import org.json.JSONException;
import org.json.JSONObject;

public class AllSwitch {
    public int mode = -1;
    public AllSwitch()
    {

    }
    public AllSwitch(JSONObject json)
    {
        try {
            if (json.has("mode"))
                mode = json.getInt("mode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
