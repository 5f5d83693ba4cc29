/*
 * Collects device details parsed from a JSON object: three pairs of manufacturer, product and
 * product-type IDs, plus sub-objects for association, all-switch, configuration, multi-channel,
 * thermostat, user-code and notification data. All fields except multiChannelAssociation start
 * with a default value and are overwritten only when their key is present, so a partial JSON
 * object gives a partly filled result. Notification and AccessControl are inner classes nested the
 * same way as the JSON, so notification.accessControl mirrors the "notification"/"access_control"
 * path.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZwaveInfo {

    public int manufacturer_id1 = 0;
    public int manufacturer_id2 = 0;

    public int product_id1 = 0;
    public int product_id2 = 0;
    public int product_type_id1 = 0;
    public int product_type_id2 = 0;
    public Association association = new Association();
    public AllSwitch allSwitch = new AllSwitch();
    public ArrayList<Configuration> configurations = new ArrayList<Configuration>();
    /**
     * Unlike its sibling fields, this one starts as null and stays null when the JSON has no
     * "multi_channel_association" key, so code reading it has to allow for null.
     */
    public MultiChannelAssociation multiChannelAssociation;
    public MultiChannel multiChannel = new MultiChannel();
    public ThermostatInfo thermostatInfo = new ThermostatInfo();
    public UsercodeInfo usercodeInfo = new UsercodeInfo();
    public Notification notification = new Notification();

    public ZwaveInfo() {
    }

    /**
     * Keys are read in a fixed order inside one try block. If any value has the wrong type, the
     * exception is printed and every key after it keeps its default, while the keys read before it
     * stay set. Example: a non-numeric "product_id2" leaves the configuration list, the
     * association and product_id1 filled, but the manufacturer IDs and all later fields at their
     * defaults.
     */
    public ZwaveInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.has("configuration")) {
                JSONArray configurationsArray = jsonObject.getJSONArray("configuration");
                for (int i = 0; i < configurationsArray.length(); i++) {
                    // Entries are appended to the initially empty list in array order.
                    configurations.add(new Configuration(configurationsArray.getJSONObject(i)));
                }
            }

            if (jsonObject.has("association")) {
                association = new Association(jsonObject.getJSONObject("association"));
            }

            if (jsonObject.has("product_id1")) {
                product_id1 = jsonObject.getInt("product_id1");
            }

            if (jsonObject.has("product_id2")) {
                product_id2 = jsonObject.getInt("product_id2");
            }

            if (jsonObject.has("manufacturer_id1")) {
                manufacturer_id1 = jsonObject.getInt("manufacturer_id1");
            }

            if (jsonObject.has("manufacturer_id2")) {
                manufacturer_id2 = jsonObject.getInt("manufacturer_id2");
            }

            if (jsonObject.has("product_type_id1")) {
                product_type_id1 = jsonObject.getInt("product_type_id1");
            }

            if (jsonObject.has("product_type_id2")) {
                product_type_id2 = jsonObject.getInt("product_type_id2");
            }

            if (jsonObject.has("thermostat")) {
                thermostatInfo = new ThermostatInfo(jsonObject.getJSONObject("thermostat"));
            }

            if (jsonObject.has("usercode")) {
                usercodeInfo = new UsercodeInfo(jsonObject.getJSONObject("usercode"));
            }

            if (jsonObject.has("notification")) {
                notification = new Notification(jsonObject.getJSONObject("notification"));
            }

            if (jsonObject.has("multi_channel_association")) {
                multiChannelAssociation = new MultiChannelAssociation(jsonObject.getJSONObject("multi_channel_association"));
            }

            if (jsonObject.has("multi_channel")) {
                multiChannel = new MultiChannel(jsonObject.getJSONObject("multi_channel"));
            }

            if (jsonObject.has("all_switch")) {
                allSwitch = new AllSwitch(jsonObject.getJSONObject("all_switch"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is an inner (non-static) class, so it can only be created through a ZwaveInfo instance.
     * Its constructor can build an AccessControl directly because both share that enclosing
     * instance.
     */
    public class Notification {
        public AccessControl accessControl = new AccessControl();

        public Notification() {

        }

        /**
         * A missing "access_control" key leaves the empty AccessControl created by the field
         * initializer.
         */
        public Notification(JSONObject jsonObject) {
            try {
                if (jsonObject.has("access_control")) {
                    accessControl = new AccessControl(jsonObject.getJSONObject("access_control"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class AccessControl {
        /**
         * The -1 default stays when the key is absent, which lets a caller tell an unreported
         * manual_lock apart from a reported 0.
         */
        public int manual_lock = -1;
        public int window_door = 0;

        public AccessControl() {

        }

        /**
         * A bad "manual_lock" value throws before "window_door" is read, so window_door then keeps
         * its default of 0.
         */
        public AccessControl(JSONObject jsonObject) {
            try {
                if (jsonObject.has("manual_lock")) {
                    manual_lock = jsonObject.getInt("manual_lock");
                }

                if (jsonObject.has("window_door")) {
                    window_door = jsonObject.getInt("window_door");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
