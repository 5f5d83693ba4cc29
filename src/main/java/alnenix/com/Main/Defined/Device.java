/*
 * Builds a device record from a JSON object, filling identifiers, battery, security, channels and
 * the per-protocol info objects, then derives model flags from the manufacturer, product and
 * product-type numbers. The JSON constructor reads keys in a fixed order, so later keys override
 * earlier ones, and ends by calling CustomizeDeviceCheck. The other two constructors only create
 * empty sub-objects and leave every flag false unless a caller sets the IDs and calls
 * CustomizeDeviceCheck itself. Parse errors are printed rather than thrown, so a partly filled
 * device can result.
 */
package alnenix.com.Main.Defined;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Device {

    /**
     * Set by every constructor, so it is empty rather than null when no channel key is present.
     */
    public LinkedList<Channel> channels;
    public String home_id = "";
    public int battery;
    public int uid;
    public int security = 0;
    public String code = "";
    public String version = "";
    /**
     * Model flags start false and are only set to true by CustomizeDeviceCheck, never cleared, and
     * several can be true at once.
     */
    public Boolean isPan26 = false;
    public Boolean isZXT120 = false;
    public Boolean isZXT600 = false;
    public Boolean isPar01 = false;
    public Boolean isPac01 = false;
    public Boolean isPac03 = false;
    public Boolean isPac01_lock = false;
    public Boolean isPan24 = false;
    public Boolean isPsk01 = false;
    public Boolean isPst07 = false;
    public Boolean isPan04Docomo = false;
    public Boolean isPab04 = false;
    public int Subversion = 0;
    public int Version = 0;
    public String url = "";
    public String ip = "";
    public int Manufacture_ID;
    public int Product_ID;
    public int Product_type;

    /**
     * Stays null when the JSON has no lasttampertime key, unlike the string fields initialised to
     * empty text.
     */
    public String lasttampertime;

    public ZwaveInfo zwaveInfo;
    public Pan27Info pan27Info;
    // Zigbee
    public ZigbeeInfo zigbeeInfo;

    private Onvif_Info onvif_info;

    public Device() {
        channels = new LinkedList<>();
        zwaveInfo = new ZwaveInfo();
        pan27Info = new Pan27Info();
        zigbeeInfo = new ZigbeeInfo();
        onvif_info = new Onvif_Info();
    }

    public Device(int uid) {
        channels = new LinkedList<>();
        zwaveInfo = new ZwaveInfo();
        pan27Info = new Pan27Info();
        zigbeeInfo = new ZigbeeInfo();
        onvif_info = new Onvif_Info();
        this.uid = uid;
    }

    public Device(JSONObject json) {
        try {
            // Sub-objects are created before any key is read, so the getters return non-null
            // objects even when parsing stops at an exception.
            channels = new LinkedList<>();
            zwaveInfo = new ZwaveInfo();
            pan27Info = new Pan27Info();
            zigbeeInfo = new ZigbeeInfo();
            onvif_info = new Onvif_Info();
            // Global_Value.GatewayVersionInt is read at construction time, so it must be set
            // before devices are parsed; below 2, home_id stays empty.
            if (json.has("home_id") && Global_Value.GatewayVersionInt >= 2) {
                home_id = json.getString("home_id");
            }
            if (json.has("battery"))
                battery = json.getInt("battery");
            if (json.has("uid"))
                uid = json.getInt("uid");
            if (json.has("zwave_info")) {
                JSONObject zwaveJson = json.getJSONObject("zwave_info");
                zwaveInfo = new ZwaveInfo(zwaveJson);
                // Each ID joins a high and a low byte: manufacturer_id1 1 and manufacturer_id2 60
                // give 1 * 256 + 60 = 316.
                Manufacture_ID = zwaveInfo.manufacturer_id1 * 256
                        + zwaveInfo.manufacturer_id2;
                Product_ID = zwaveInfo.product_id1 * 256 + zwaveInfo.product_id2;
                Product_type = zwaveInfo.product_type_id1 * 256
                        + zwaveInfo.product_type_id2;
            }
            if (json.has("zigbee_info")) {
                JSONObject zigbeeJson = json.getJSONObject("zigbee_info");
                zigbeeInfo = new ZigbeeInfo(zigbeeJson);
            }
            if (json.has("pan27_info")) {
                JSONObject pan27Json = json.getJSONObject("pan27_info");
                pan27Info = new Pan27Info(pan27Json);
            }
            if (json.has("lasttampertime"))
                lasttampertime = json.getString("lasttampertime");
            if (json.has("channel")) {
                JSONArray jsonArray = json.getJSONArray("channel");
                // A failing element aborts the whole constructor through the outer catch, skipping
                // the remaining keys and CustomizeDeviceCheck.
                for (int i = 0; i < jsonArray.length(); i++) {
                    channels.add(new Channel(jsonArray.getJSONObject(i)));
                }
            }
            if (json.has("code"))
                code = json.getString("code");
            if (json.has("security"))
                security = json.getInt("security");

            // These direct keys are read after zwave_info, so when both are present the direct
            // values replace the ones computed from the byte pairs.
            if (json.has("Manufacture ID"))
                Manufacture_ID = json.getInt("Manufacture ID");
            if (json.has("Product ID"))
                Product_ID = json.getInt("Product ID");
            if (json.has("Product type"))
                Product_type = json.getInt("Product type");
            if (json.has("version"))
                version = json.getString("version");
            if (json.has("Application_Subversion"))
                Subversion = json.getInt("Application_Subversion");
            if (json.has("Application_Version"))
                Version = json.getInt("Application_Version");

            if (json.has("url")) {
                url = json.getString("url");
                // Reduce the ONVIF service URL to its host part
                ip = url.replace("/onvif/device_service", "").replace("http://",
                        "");
                try {
                    // If the reduced text is only colons, split returns an empty array, and the
                    // inner catch leaves ip unsplit without stopping the outer parse.
                    ip = ip.split(":")[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (json.has("onvif_info")) {
                onvif_info = new Onvif_Info(json.getJSONObject("onvif_info"));
            }

            // Runs after every key is read, so the flags see the final IDs, including direct
            // values that replaced the zwave_info ones.
            CustomizeDeviceCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each test compares whole decimal IDs. With Manufacture_ID 21076 and Product_ID 33936, both
     * isZXT600 and isPar01 become true, since neither test checks Product_type.
     */
    public void CustomizeDeviceCheck() {
        if ((Manufacture_ID == 316 || Manufacture_ID == 1032) && (Product_ID == 103 || Product_ID == 104 || Product_ID == 115) && Product_type == 1)
            isPan26 = true;
        if (Manufacture_ID == 21076 && Product_ID == 33655)
            isZXT120 = true;
        if (Manufacture_ID == 21076 && Product_ID == 33936)
            isZXT600 = true;
        if ((Manufacture_ID == 21076 || Manufacture_ID == 316)
                && (Product_ID == 33424 || Product_ID == 33936))
            isPar01 = true;
        if (Manufacture_ID == 316 && Product_ID == 89 && Product_type == 1)
            isPac03 = true;
        if (Manufacture_ID == 316 && Product_ID == 88 && Product_type == 11)
            isPac01 = true;
        if ((Manufacture_ID == 316 || Manufacture_ID == 1032)
                && Product_ID == 77 && Product_type == 1)
            isPan24 = true;
        if (Manufacture_ID == 316 && Product_ID == 111 && Product_type == 10)
            isPsk01 = true;
        if (Manufacture_ID == 316 && Product_ID == 112 && Product_type == 2)
            isPst07 = true;
        if (Manufacture_ID == 316 && Product_ID == 114 && Product_type == 1)
            isPan04Docomo = true;
        if (Manufacture_ID == 316 && Product_ID == 118 && Product_type == 1)
            isPab04 = true;
    }

    public LinkedList<Channel> getChannels() {
        return channels;
    }

    public Onvif_Info getOnvif_info() {
        return onvif_info;
    }

    public ZigbeeInfo getZigbeeInfo() {
        return zigbeeInfo;
    }

    public ZwaveInfo getZwaveInfo() {
        return zwaveInfo;
    }
}
