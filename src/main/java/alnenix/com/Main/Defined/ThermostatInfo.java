/*
 * Holds thermostat state read from JSON: six integer settings plus three lists of supported modes,
 * fan modes and setpoint types. The constructors are package-private, so instances are created
 * only within this package.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThermostatInfo {
    /**
     * The lists are created at declaration, so they are never null and stay empty when their key
     * is absent.
     */
    public ArrayList<Integer> supported_fan_mode = new ArrayList<>();
    public ArrayList<Integer> supported_mode = new ArrayList<>();
    public ArrayList<Integer> supported_setpoint_type = new ArrayList<>();

    /**
     * The scalar fields default to 0 when their keys are absent.
     */
    public int fan_mode;
    public int fan_operating_state;
    public int mode;

    public int setback_state;
    public int setback_type;
    public int setpoint_value;

    ThermostatInfo() {
    }

    /**
     * Scalars are read before the lists. An exception stops all later reads, leaving those fields
     * at 0 or those lists empty or partly filled.
     */
    ThermostatInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.has("fan_mode")) {
                fan_mode = jsonObject.getInt("fan_mode");
            }
            if (jsonObject.has("fan_operating_state")) {
                fan_operating_state = jsonObject.getInt("fan_operating_state");
            }
            if (jsonObject.has("mode")) {
                mode = jsonObject.getInt("mode");
            }
            if (jsonObject.has("setback_state")) {
                setback_state = jsonObject.getInt("setback_state");
            }
            if (jsonObject.has("setback_type")) {
                setback_type = jsonObject.getInt("setback_type");
            }
            if (jsonObject.has("setpoint_value")) {
                setpoint_value = jsonObject.getInt("setpoint_value");
            }
            if (jsonObject.has("supported_fan_mode")) {
                JSONArray jsonArray = jsonObject.getJSONArray("supported_fan_mode");
                // Elements are appended in array order, and duplicates are kept.
                for (int i = 0; i < jsonArray.length(); i++) {
                    supported_fan_mode.add(jsonArray.getInt(i));
                }
            }
            if (jsonObject.has("supported_mode")) {
                JSONArray jsonArray = jsonObject.getJSONArray("supported_mode");
                for (int i = 0; i < jsonArray.length(); i++) {
                    supported_mode.add(jsonArray.getInt(i));
                }
            }
            if (jsonObject.has("supported_setpoint_type")) {
                JSONArray jsonArray = jsonObject.getJSONArray("supported_setpoint_type");
                for (int i = 0; i < jsonArray.length(); i++) {
                    supported_setpoint_type.add(jsonArray.getInt(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
