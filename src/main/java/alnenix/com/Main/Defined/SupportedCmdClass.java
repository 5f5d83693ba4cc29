/*
 * Holds a command class number and its name read from JSON. A missing key keeps the default 0 or
 * empty string, and a value of the wrong type is caught and printed, leaving whatever was read
 * before it.
 */
package alnenix.com.Main.Defined;

import org.json.JSONObject;

public class SupportedCmdClass {
    public int cmd_class;
    public String cmd_class_name;

    public SupportedCmdClass() {
        cmd_class = 0;
        cmd_class_name = "";
    }
    public SupportedCmdClass(JSONObject jsonObject) {
        cmd_class = 0;
        cmd_class_name = "";
        // cmd_class is read first, so if it fails, cmd_class_name is never read and stays empty.
        try {
            if (jsonObject.has("cmd_class")) {
                cmd_class = jsonObject.getInt("cmd_class");
            }
            if (jsonObject.has("cmd_class_name")) {
                cmd_class_name = jsonObject.getString("cmd_class_name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
