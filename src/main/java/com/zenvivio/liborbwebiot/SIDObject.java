/*
 * Sends HTTPS requests to a session service on a fixed host, identifying this install by a UUID
 * persisted in shared preferences and by an MD5 hex of that UUID plus the package name. The main
 * constructor reads two tokens from the app's manifest meta-data: POSTs carry hostToken, and the
 * GET carries clientToken. getSessionID and onRegister POST a JSON description of the device,
 * while quryNodeSID GETs with the node id in the path. node_token and account are read when each
 * request is built, so setUserInfo affects only requests made after it. Each request runs as an
 * HttpRequestTask on RequestExecutor's executor and reports to the given listener.
 */
package com.zenvivio.liborbwebiot;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvivio.liborbwebiot.request.HttpRequestTask;
import com.zenvivio.liborbwebiot.request.RequestExecutor;
import com.zenvivio.liborbwebiot.request.SIDRequestListener;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIDObject {
	private String serverHost = "203.0.113.10";
	public String RDZ_POINT = "/api/v1/sessions/node";
	public String REG_CMD = "/register";
	public String GET_NODE_ID = "/getNodeSID";
	public String GET_CMD = "/quryNodeSID/";
	public String hostToken = "unknow";
	public String clientToken = "unknow";
	private Context context = null;
	public String node_token = null;
	public String account = null;

	public SIDObject(Context p_context)
	{
		this.context = p_context;
		loadAppTokens();
	}

	@Deprecated
	public SIDObject(Context p_context, String p_node_token, String p_account) {
		this.context = p_context;
		this.node_token = p_node_token;
		this.account = p_account;
	}

	/**
	 * Returns the 16-byte MD5 digest as 32 lowercase hex characters, or "" if the MD5 algorithm is
	 * unavailable.
	 */
	private String md5Hex(String str) {
		MessageDigest md;
		StringBuffer sb = new StringBuffer();
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] digest = md.digest();

			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into its unsigned value, so -1 becomes
				// 255 and prints as "ff" rather than a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		return sb.toString();
	}

	private void loadAppTokens()
	{
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;

			// If the application has no meta-data, bundle is null and this throws; the catch below
			// then logs it and both tokens keep their defaults. A missing key instead yields null.
			hostToken = bundle.getString("com.orbwebsys.m2m.ckt1");
			clientToken = bundle.getString("com.orbwebsys.m2m.ckt2");

		} catch (Exception e) {
			Log.i("Nodelink connect", "read ctk error " + e.getMessage());
		}
	}

	private void postRequest(String url, SIDRequestListener listener) {
		HttpRequestTask httpTask = new HttpRequestTask(listener);
		JSONObject body = new JSONObject();
		try {
			// These calls can create and store the UUID on first use.
			body.put("nodeid", getDeviceID());
			body.put("nodeuuid", getStoredUUID());
			body.put("packagename", getAppPackage());
			// The MAC string is the first two UUID groups joined, e.g. "1234abcd-ef01-..." gives
			// "1234abcdef01"; with fewer than two groups or a null stored UUID it stays empty.
			String storedUUID = getStoredUUID();
			String[] uuids = storedUUID != null ? storedUUID.split("-") : new String[0];
			String macString = "";
			if ( uuids.length > 1 ) {
				macString = uuids[0] + uuids[1];
			}
			
			JSONArray macArray = new JSONArray();
			macArray.put(macString);
			body.put("node_macaddr", macArray);
			body.put("node_token", httpTask.encodeToken(node_token));
			body.put("accountid", account);
			Log.i("NodelinkApi", "Nodelink api send...");
			Log.i("NodelinkApi", "user toekn : " + (node_token == null ? "null" : "***"));
			Log.i("NodelinkApi", "user id : " + account);
		} catch (Exception e) {
			e.printStackTrace();
		}
		httpTask.setAuthToken(hostToken);
		httpTask.setMethod("POST");
		httpTask.setUrl(url);
		httpTask.setBody(body.toString());
		httpTask.executeOnExecutor(RequestExecutor.getExecutor());
	}

	private String getStoredUUID() {
		String uuid;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The key is scoped by package name, so each app using this code keeps its own UUID.
		String key = getAppPackage() + ".UUID";
		uuid = preferences.getString(key, null);
		if (uuid == null) {
			uuid = generateDeviceUUID();

			// When generateDeviceUUID returns null, putString with null removes the key, so the
			// next call tries to generate a UUID again.
			preferences.edit().putString(key, uuid).apply();
		}
		return uuid;
	}

	private void getRequest(String url, SIDRequestListener listener)
	{
		HttpRequestTask httpTask = new HttpRequestTask(listener);
		// No body is sent here; the node token and account travel through the task's setters
		// instead.
		httpTask.setAuthToken(clientToken);
		httpTask.setNodeToken(node_token);
		httpTask.setAccount(account);
		httpTask.setMethod("GET");
		httpTask.setUrl(url);
		httpTask.executeOnExecutor(RequestExecutor.getExecutor());

	}

	private String getAppPackage() {
		return context.getApplicationContext().getPackageName();
	}

	private String generateDeviceUUID() {
		String uuid = "";
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// This ANDROID_ID is shared by many devices, so fall back to the device id
			if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
				// A name-based UUID is deterministic, so the same ANDROID_ID always gives the same
				// UUID.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
			} else {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					// Without READ_PHONE_STATE there is no fallback id, and the caller receives
					// null.
					return null;
				}
				String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString()
						: UUID.randomUUID().toString();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		return uuid;
	}

	public String getDeviceID() {
		// If the stored UUID is null, string concatenation hashes "null" followed by the package
		// name.
		return md5Hex(getStoredUUID() + getAppPackage());
	}

	public void getSessionID(SIDRequestListener listener) {
		StringBuilder urlStr = new StringBuilder();
		urlStr.append("https://");
		urlStr.append(serverHost);
		urlStr.append(RDZ_POINT);
		urlStr.append(GET_NODE_ID);
		Log.i("NodelinkApi", "Call get node id");
		postRequest(urlStr.toString(), listener);
	}

	public void onRegister(SIDRequestListener listener) {
		StringBuilder urlStr = new StringBuilder();
		urlStr.append("https://");
		urlStr.append(serverHost);
		urlStr.append(RDZ_POINT);
		urlStr.append(REG_CMD);
		Log.i("NodelinkApi", "Call register");
		postRequest(urlStr.toString(), listener);
	}

	public void quryNodeSID(String nodeid, SIDRequestListener listener)
	{
		StringBuilder urlStr = new StringBuilder();
		urlStr.append("https://");
		urlStr.append(serverHost);
		urlStr.append(RDZ_POINT);
		urlStr.append(GET_CMD);
		// nodeid is appended as-is after "/quryNodeSID/", with no URL encoding.
		urlStr.append(nodeid);
		Log.i("NodelinkApi", "Call qury node id");
		getRequest(urlStr.toString(), listener);
	}

	public void setUserInfo(String node_token, String account)
	{
		this.node_token = node_token;
		this.account = account;
	}
}
