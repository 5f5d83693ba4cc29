/*
 * Parses one endpoint's four integer fields and its list of supported command classes from JSON;
 * absent keys leave 0 or an empty list.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiChannelEndpoints {

    public int dynamic = 0;
    public int end_point = 0;
    public int generic = 0;
    public int specific = 0;
    public ArrayList<SupportedCmdClass> supportedCmdClasses = new ArrayList<>();

    public MultiChannelEndpoints() {
    }

    public MultiChannelEndpoints(JSONObject data) {

        // Keys are read in order and a single catch ends at the first failure: a non-numeric
        // "generic" leaves dynamic and end_point set but generic, specific and the class list at
        // their defaults.
        try {

            if (data.has("dynamic")) {
                dynamic = data.getInt("dynamic");
            }

            if (data.has("end_point")) {
                end_point = data.getInt("end_point");
            }

            if (data.has("generic")) {
                generic = data.getInt("generic");
            }

            if (data.has("specific")) {
                specific = data.getInt("specific");
            }

            if (data.has("supported_cmd_class")) {
                JSONArray array = data.getJSONArray("supported_cmd_class");
                for (int i = 0; i < array.length(); i++) {
                    supportedCmdClasses.add(new SupportedCmdClass(array.getJSONObject(i)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
