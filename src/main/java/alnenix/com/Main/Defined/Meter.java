/*
 * Reads five integer power readings from JSON, each left at 0 when its key is absent, and formats
 * only the watt reading as text.
 */
package alnenix.com.Main.Defined;

import org.json.JSONException;
import org.json.JSONObject;

public class Meter {

    public int kwh = 0;
    public int current = 0;
    public int pf = 0;
    public int voltage = 0;
    public int watt = 0;

    public Meter() {
    }

    public Meter(JSONObject data) {

        try {
            if (data.has("kwh")) {
                kwh = data.getInt("kwh");
            }

            if (data.has("current")) {
                current = data.getInt("current");
            }

            if (data.has("pf")) {
                pf = data.getInt("pf");
            }

            if (data.has("voltage")) {
                voltage = data.getInt("voltage");
            }

            if (data.has("watt")) {
                watt = data.getInt("watt");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dividing by 10.0f keeps one decimal, so a raw 1234 gives "Watt: 123.4 w"; %.1f uses the
     * default locale's decimal mark.
     */
    public String getMeter() {

        String result = "";

        // watt is reported in tenths of a watt
        result = String.format("Watt: %.1f w", watt / 10.0f);


        return result;
    }


}
