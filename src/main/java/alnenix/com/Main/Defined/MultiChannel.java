/*
 * Parses an endpoint count and a list of endpoint objects from JSON, each endpoint built by
 * MultiChannelEndpoints.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiChannel {

    public int num_of_endpoints = 0;
    public ArrayList<MultiChannelEndpoints> endpoints = new ArrayList<>();

    public MultiChannel() {
    }

    public MultiChannel(JSONObject data) {

        // Any exception ends parsing where it occurs and is only printed, so endpoints keeps the
        // entries read before it; num_of_endpoints is not checked against the list size.
        try {

            if (data.has("num_of_endpoints")) {
                num_of_endpoints = data.getInt("num_of_endpoints");
            }

            if (data.has("end_points")) {
                JSONArray ends = data.getJSONArray("end_points");
                for (int i = 0; i < ends.length(); i++) {
                    endpoints.add(new MultiChannelEndpoints(ends.getJSONObject(i)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
