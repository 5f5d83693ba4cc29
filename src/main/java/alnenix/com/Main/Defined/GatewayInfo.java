/*
 * Manages the saved list of gateway logins, kept as one JSON array string in preferences through
 * AppPreferences. getGatewayInfos reads the list and getwayInfosToJsonAndSave writes it back.
 * setCurrentGatewayInfo builds the shared Global_Value.gatewayInfo, and updateGatewayInfos merges
 * that current entry into the saved list by uid. Setting the current gateway changes nothing in
 * storage until updateGatewayInfos runs.
 */
package alnenix.com.Main.Defined;

import android.content.Context;
import android.util.Log;

import alnenix.com.Main.Util.AppPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayInfo {
	public String uid = "";
	public String gatewayName = "";
	public String userName = "";
	public String password = "";
	public int connectType = 0;
	
	public GatewayInfo() {
		
	}
	
	public GatewayInfo(String u) {
		uid = u;
	}
	
	/**
	 * Each key is optional; a read that throws ends parsing, and later fields keep their defaults.
	 */
	public GatewayInfo(JSONObject gatewayInfoObj) {
		try {
			if (gatewayInfoObj.has("uid"))
				uid = gatewayInfoObj.getString("uid");
			
			if (gatewayInfoObj.has("gatewayName"))
				gatewayName = gatewayInfoObj.getString("gatewayName");
			
			if (gatewayInfoObj.has("userName"))
				userName = gatewayInfoObj.getString("userName");
			
			if (gatewayInfoObj.has("password"))
				password = gatewayInfoObj.getString("password");
			
			if (gatewayInfoObj.has("connectType"))
				connectType = gatewayInfoObj.getInt("connectType");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the stored string is not a JSON array, the JSONException is caught and an empty list is
	 * returned; a bad element partway through leaves only the entries before it.
	 */
	public static ArrayList<GatewayInfo> getGatewayInfos(Context ctx) {
		String tempString = "";
		
		ArrayList<GatewayInfo> gatewayInfos = new ArrayList<GatewayInfo>();
		
		try {
			tempString = AppPreferences.getGatewayInfo(ctx);
			JSONArray gatewayInfos_JSONArray = new JSONArray(tempString);
			for(int i = 0; i < gatewayInfos_JSONArray.length(); i ++){
				GatewayInfo gatewayInfo = new GatewayInfo(gatewayInfos_JSONArray.getJSONObject(i));
				gatewayInfos.add(gatewayInfo);
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
		
		return gatewayInfos;
	}
	
	/**
	 * connectType is written with the other fields. If building the array throws, an
	 * empty string is saved, replacing the stored list.
	 */
	public static void getwayInfosToJsonAndSave(Context ctx, ArrayList<GatewayInfo> gateways ){
		String gatewayInfoString = "";
		try{
			JSONArray gatewayInfos_JSONArray = new JSONArray();
			for( int i = 0; i < gateways.size(); i ++){
				GatewayInfo gatewayInfo = gateways.get(i);
				
				JSONObject gatewayInfo_JSONObject = new JSONObject();  
				gatewayInfo_JSONObject.put("uid", gatewayInfo.uid);
				gatewayInfo_JSONObject.put("gatewayName", gatewayInfo.gatewayName);
				gatewayInfo_JSONObject.put("userName", gatewayInfo.userName);
				gatewayInfo_JSONObject.put("password", gatewayInfo.password);
				gatewayInfo_JSONObject.put("connectType", gatewayInfo.connectType);
				
				gatewayInfos_JSONArray.put(gatewayInfo_JSONObject);
			}
			gatewayInfoString = gatewayInfos_JSONArray.toString();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		AppPreferences.setGatewayInfo(ctx, gatewayInfoString);
	}
	
	/**
	 * connectType is not put into the object, so the new current gateway keeps the default 0 and
	 * updateGatewayInfos saves 0 for it.
	 */
	public static void setCurrentGatewayInfo(Context ctx, String u, String gn, String un, String pw){
		try{
			JSONObject gatewayInfo_JSONObject = new JSONObject();  
			gatewayInfo_JSONObject.put("uid", u);
			gatewayInfo_JSONObject.put("gatewayName", gn);
			gatewayInfo_JSONObject.put("userName", un);
			gatewayInfo_JSONObject.put("password", pw);
			
			// Replaces the shared object outright; values held only in the previous one are lost
			// unless they were saved first.
			Global_Value.gatewayInfo = new GatewayInfo(gatewayInfo_JSONObject);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stored entries are matched by uid string, and every match is replaced by the same current
	 * object; if none matches, current goes last. Stored [A, B] with current uid B saves [A,
	 * current], and current uid C saves [A, B, C]. When the stored string does not parse, the save
	 * still overwrites it with whatever was collected plus current.
	 */
	public static void updateGatewayInfos(Context ctx) {
		Log.e("devlog", "updateGatewayInfos");
		GatewayInfo currentGW = Global_Value.gatewayInfo;
		boolean isFound = false;
		
		ArrayList<GatewayInfo> updatedGWs = new ArrayList<GatewayInfo>();
		
		try {

			String tempString = AppPreferences.getGatewayInfo(ctx);

			JSONArray gatewayInfos_JSONArray = new JSONArray(tempString);

			for (int i = 0; i < gatewayInfos_JSONArray.length(); i++) {
				GatewayInfo gatewayInfo = new GatewayInfo(gatewayInfos_JSONArray.getJSONObject(i));
				if (gatewayInfo.uid.equals(currentGW.uid)) {
					isFound = true;
					updatedGWs.add(currentGW);
				} else {
					updatedGWs.add(gatewayInfo);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (!isFound) {
			updatedGWs.add(currentGW);
		}
		
		getwayInfosToJsonAndSave(ctx, updatedGWs);
	}
}
