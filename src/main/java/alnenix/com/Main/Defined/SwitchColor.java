/*
 * Holds two integer masks and a list of CompValue entries read from JSON. The list is created
 * first, so it is never null, even when parsing fails. SensorComps reads the comp_id and value of
 * these entries to work out an icon colour.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchColor {
    public int comp_mask1;
    public int comp_mask2;
    public ArrayList<CompValue> comp_values;

    public SwitchColor() {
        comp_values = new ArrayList<>();
        comp_mask1 = 0;
        comp_mask2 = 0;
    }

    public SwitchColor(JSONObject jsonObject) {
        comp_values = new ArrayList<>();
        try {
            if (jsonObject.has("comp_mask1")) {
                comp_mask1 = jsonObject.getInt("comp_mask1");
            }
            if (jsonObject.has("comp_mask2")) {
                comp_mask2 = jsonObject.getInt("comp_mask2");
            }
            // The JSON key is the singular "comp_value". If an element fails to parse, the entries
            // added before it remain in the list.
            if (jsonObject.has("comp_value")) {
                JSONArray jsonArray = jsonObject.getJSONArray("comp_value");
                for (int i = 0; i < jsonArray.length(); i++) {
                    comp_values.add(new CompValue(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
