/*
 * Holds the fields of a device registration record and fills them in one of two ways: from the
 * running app with a token passed in, or by reading matching keys out of a JSONObject. All fields
 * are public and mutable, so callers read and change them directly.
 */
package alnenix.com.Main.Defined;

import android.content.Context;

import alnenix.com.Main.Util.AppPreferences;

import java.util.Date;

import org.json.JSONObject;

public class RegisterDevice {

    public String app_id = "default";
    public int disable_notifications = 55688;
    public String email = "";
    public String gateway_name;
    public String password = "";
    public String platform = "default";
    public String token = "default";
    public long update_ts = 55688;
    public String username = "";
    public String ver;

    /**
     * Reads the static Global_Value.gatewayInfo.gatewayName, so that must be set before this runs;
     * update_ts is whole seconds since the epoch, e.g. 1234567 ms gives 1234.
     */
    public RegisterDevice(Context context,String token)
    {
        this.app_id = "com.example.newAlneNix";
        this.disable_notifications = 0;
        this.email = "";
        this.gateway_name = Global_Value.gatewayInfo.gatewayName;
        this.password = "";
        this.platform = "android";
        this.token = token;
        this.update_ts = new Date().getTime() / 1000 ;
        this.username = "";
        this.ver = AppPreferences.getAppVersion( context);
    }

    /**
     * Copies a key only when it is present, so an absent key leaves the field initializer in
     * place, and gateway_name stays null. If a getter throws on a wrongly typed value, the catch
     * ends the copying and every later key is skipped.
     */
    public RegisterDevice(JSONObject object)
    {
        this.ver = "default";
        try {
            if(object.has("app_id")) {
                this.app_id = object.getString("app_id");
            }
            if(object.has("disable_notifications")) {
                this.disable_notifications = object.getInt("disable_notifications");
            }
            if(object.has("email")) {
                this.email = object.getString("email");
            }
            if(object.has("gateway_name")) {
                this.gateway_name = object.getString("gateway_name");
            }
            if(object.has("password")) {
                this.password = object.getString("password");
            }
            if(object.has("platform")) {
                this.platform = object.getString("platform");
            }
            if(object.has("token")) {
                this.token = object.getString("token");
            }
            if(object.has("update_ts")) {
                this.update_ts = object.getLong("update_ts");
            }
            if(object.has("username")) {
                this.username = object.getString("username");
            }
            if(object.has("ver")) {
                this.ver = object.getString("ver");
            }
        }catch (Exception e){e.printStackTrace();}
    }
}
