/*
 * Maps a numeric user ID taken from a lock event string to a stored user name. A YaleUserIdMap
 * holds one id/name pair read from JSON. Each of the three static lookups follows the same steps:
 * it removes dashes from the input, parses the rest as an int, loads a JSON array of such pairs
 * from AppPreferences under the given index, and scans it for a matching id. They differ only in
 * which stored list they read: the card list, the fingerprint list or the general ID list. When a
 * non-empty name is found, the result is a dash followed by that name; otherwise the input comes
 * back unchanged.
 */
package alnenix.com.Main.Defined;

import android.content.Context;

import alnenix.com.Main.Util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YaleUserIdMap {

    public int id = 0;
    public String name = "";

    public YaleUserIdMap() {
    }

    /**
     * Missing keys leave the defaults of 0 and an empty name. Any read error is only printed, and
     * if "id" cannot be read as an int, "name" is not read at all.
     */
    public YaleUserIdMap(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) id = jsonObject.getInt("id");
            if (jsonObject.has("name")) name = jsonObject.getString("name");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Example: the pin "-0012" becomes "0012" and parses to 12; if the card list for the index
     * holds {"id":12,"name":"Guest"}, the result is "-Guest". Input that does not parse, including
     * an empty string or a number beyond int range, is returned as given.
     */
    public static String getCustomCardUserName(Context context, String pin, int index) {

        int idNum;
        String realUsername = "";

        String processPin = pin.replace("-", "");
        if (processPin.startsWith("0"))
            processPin.replace("0", "");

        try {
            idNum = Integer.parseInt(processPin);
        } catch (Exception e) {
            return pin;
        }

        String jsonString = AppPreferences.getYaleUserCardMap(context, String.valueOf(index));
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            // The loop keeps scanning after a match, so when several entries share the id, the
            // last one with a non-empty name wins.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                YaleUserIdMap userIdMap = new YaleUserIdMap(jsonObject);

                if (userIdMap.id == idNum) {
                    if (!userIdMap.name.isEmpty()) {
                        realUsername = userIdMap.name;
                    }
                }
            }
        } catch (JSONException e) {
            // If the stored list cannot be parsed, the lookup ends with no name; if a later
            // element is malformed, a name matched before it still counts.
            e.printStackTrace();
        }

        // The dash prefix is added only when a name was found, so callers otherwise get back their
        // raw input.
        if (!realUsername.isEmpty())
            pin = "-" + realUsername;

        return pin;
    }


    /**
     * Uses the same lookup as getCustomCardUserName, but reads the fingerprint list stored for the
     * index.
     */
    public static String getCustomFingerUserName(Context context, String finger, int index) {

        int idNum;
        String realUsername = "";

        String processFinger = finger.replace("-", "");
        if (processFinger.startsWith("0"))
            processFinger.replace("0", "");

        try {
            idNum = Integer.parseInt(processFinger);
        } catch (Exception e) {
            return finger;
        }

        String jsonString = AppPreferences.getYaleUserFingerMap(context, String.valueOf(index));
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                YaleUserIdMap userIdMap = new YaleUserIdMap(jsonObject);

                if (userIdMap.id == idNum) {
                    if (!userIdMap.name.isEmpty()) {
                        realUsername = userIdMap.name;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!realUsername.isEmpty())
            finger = "-" + realUsername;

        return finger;
    }


    /**
     * Uses the same lookup again, but reads the general user ID list for the index instead of the
     * card or fingerprint list.
     */
    public static String getCustomUserName(Context context, String pinOrFinger, int index) {

        int idNum;
        String realUsername = "";

        String processPinOrFinger = pinOrFinger.replace("-", "");
        if (processPinOrFinger.startsWith("0"))
            processPinOrFinger.replace("0", "");

        try {
            idNum = Integer.parseInt(processPinOrFinger);
        } catch (Exception e) {
            return pinOrFinger;
        }

        String jsonString = AppPreferences.getYaleUserIdMap(context, String.valueOf(index));
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                YaleUserIdMap userIdMap = new YaleUserIdMap(jsonObject);

                if (userIdMap.id == idNum) {
                    if (!userIdMap.name.isEmpty()) {
                        realUsername = userIdMap.name;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!realUsername.isEmpty())
            pinOrFinger = "-" + realUsername;

        return pinOrFinger;
    }
}
