/*
 * Holds four integer alarm settings parsed from JSON. A field is set only when its key is present
 * and otherwise stays zero.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class AlarmInfo {
    public int enabled;
    public int siren_type;
    public int trigger_duration;
    public int duration;

    public AlarmInfo()
    {

    }
    /**
     * A value that getInt cannot convert throws. The catch prints it and leaves that field, and
     * the ones read after it, unchanged.
     */
    public AlarmInfo(JSONObject param)
    {
        try {
            if (param.has("enabled"))
            {
                enabled = param.getInt("enabled");
            }
            if (param.has("siren_type"))
            {
                siren_type = param.getInt("siren_type");
            }
            if (param.has("trigger_duration"))
            {
                trigger_duration = param.getInt("trigger_duration");
            }
            if (param.has("duration"))
            {
                duration = param.getInt("duration");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
