/*
 * Carries one connection event in instance fields and device-wide details in static fields, and
 * turns them into the two JSON objects LogObject uploads. LogObject.init fills most of the
 * statics; Manufacturer and OSVersion come from Build at class load, falling back to "UNKNOWN".
 */
package com.zenvivio.Log;

import android.os.Build;

import org.json.JSONObject;

public class LogPackage
{
	public String app_id = "";
	public String cid = "";
	public long connect_time = 0;
	public int error_code = 0;
	public int p2pType = -1;
	public int p2pMode = 0;
	public int spend_time = 0;
	public long timestamp = 0;

	public static String Manufacturer = (Build.MANUFACTURER != null) ? Build.MANUFACTURER : "UNKNOWN";
	public static String OSVersion = (Build.VERSION.RELEASE != null) ? Build.VERSION.RELEASE : "UNKNOWN";
	public static String OS = "Android";
	public static String M2MVersion = "";
	public static String ZenvivioVersion = "";
	public static String BLE_Version = "";
	public static boolean EnableBLE = false;
	public static String Carrier = "";
	public static boolean HasNFC = false;
	public static boolean HasTelephone = false;
	public static boolean HasWifi = false;
	/**
	 * One value for all packages: LogDB reads overwrite it, and every getM2MJSON call reports it.
	 */
	public static int ping_time = 0;

	public static Object getDeviceJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("Bluetooth Enabled", EnableBLE);
			json.put("Bluetooth Version", BLE_Version);
			json.put("Carrier", Carrier);
			json.put("Has NFC", HasNFC);
			json.put("Has Telephone", HasTelephone);
			json.put("Manufacturer", Manufacturer);
			json.put("OS Version", OSVersion);
			json.put("Operating System", OS);
			json.put("Wifi", HasWifi);
		}
		catch (Exception e)
		{ e.printStackTrace(); }
		return json;
	}
	public Object getM2MJSON()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("app_id", this.app_id);
			json.put("cid", this.cid);
			json.put("error_code", this.error_code);
			json.put("p2pType", this.p2pType);
			json.put("p2pMode", this.p2pMode);
			// connect_time and timestamp go out as decimal strings, the other numbers as JSON
			// numbers.
			json.put("connect_time", String.valueOf(this.connect_time));
			json.put("ping_time", LogPackage.ping_time);
			// Joined by one space, so an empty M2MVersion leaves a trailing space.
			json.put("m2m_ver", LogPackage.ZenvivioVersion + " " + LogPackage.M2MVersion);
			json.put("spend_time", this.spend_time);
			json.put("timestamp", String.valueOf(this.timestamp));
		}
		catch (Exception e)
		{ e.printStackTrace(); }
		return json;
	}
}
