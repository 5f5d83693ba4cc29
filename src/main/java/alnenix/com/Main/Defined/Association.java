/*
 * Parses a grouping count and a list of GroupList entries from JSON. Both constructors create the
 * list first, so it is not null even when parsing fails.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Association {
    public int supported_groupings;
    public ArrayList<GroupList> groupLists;

    Association()
    {
        supported_groupings = 0;
        groupLists = new ArrayList<>();
    }

    Association(JSONObject json)
    {
        supported_groupings = 0;
        groupLists = new ArrayList<>();
        try {
            if (json.has("supported_groupings"))
                supported_groupings = json.getInt("supported_groupings");
            if (json.has("group_list"))
            {
                JSONArray array = json.getJSONArray("group_list");
                // Each array element becomes one GroupList. If an element is not an object, the
                // exception ends the loop and keeps the entries already added.
                for (int i = 0; i < array.length(); i++) {
                    groupLists.add(new GroupList(array.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
