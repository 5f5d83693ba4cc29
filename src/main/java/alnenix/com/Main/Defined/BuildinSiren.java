/*
 * Holds one siren type read from JSON, which stays zero when the key is missing.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class BuildinSiren implements Cloneable {
    public int siren_type;

    public BuildinSiren()
    {

    }
    public BuildinSiren(JSONObject json)
    {
        try {
            if (json.has("siren_type"))
                siren_type = json.getInt("siren_type");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A shallow copy is enough here because the only field is a primitive int.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return (BuildinSiren) super.clone();
    }
}
