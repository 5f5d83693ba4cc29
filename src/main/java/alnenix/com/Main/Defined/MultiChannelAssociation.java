/*
 * Parses a grouping count and a list of groups from JSON, each group built from its own JSON
 * object.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiChannelAssociation {

    public int supported_groupings = 0;
    public ArrayList<Group> groups = new ArrayList<>();

    public MultiChannelAssociation() {
    }

    public MultiChannelAssociation(JSONObject data) {

        // Any exception ends parsing where it occurs and is only printed, so groups keeps what was
        // read before it; supported_groupings is not checked against the list size.
        try {

            if (data.has("supported_groupings")) {
                supported_groupings = data.getInt("supported_groupings");
            }

            if (data.has("groups")) {
                JSONArray array = data.getJSONArray("groups");
                for (int i = 0; i < array.length(); i++) {
                    groups.add(new Group(array.getJSONObject(i)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
