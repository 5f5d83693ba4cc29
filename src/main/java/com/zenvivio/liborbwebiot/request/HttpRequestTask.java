package com.zenvivio.liborbwebiot.request;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import app.gateway.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * One request to the cloud session-id service, run on RequestExecutor. The URL goes through
 * AppConfig.route first, so a setting can point the service's fixed address elsewhere. The
 * headers carry the app token (Authorization), the user's node token (X-Node-Token, encoded as
 * in the body) and account (X-Account) when set. The reply body, or the error text when the
 * request failed, goes to the listener on the UI thread with the HTTP status (-1 for none).
 */
public class HttpRequestTask extends AsyncTask<Void, Void, Object> {
	private SIDRequestListener listener;
	private String authToken = null;
	private String nodeToken = null;
	private String account = null;
	private String method = "GET";
	private String url = null;
	private String body = null;
	private int responseCode = -1;

	public HttpRequestTask(SIDRequestListener listener) {
		this.listener = listener;
	}

	/**
	 * Base64 (URL-safe, one line) of the token's UTF-8 bytes; "" for no token.
	 */
	public String encodeToken(String token) {
		if ( token == null )
			return "";
		try {
			return Base64.encodeToString(token.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		}
	}

	public void setAuthToken(String authToken) { this.authToken = authToken; }

	public void setNodeToken(String nodeToken) { this.nodeToken = nodeToken; }

	public void setAccount(String account) { this.account = account; }

	public void setMethod(String method) { this.method = method; }

	public void setUrl(String url) { this.url = url; }

	public void setBody(String body) { this.body = body; }

	@Override
	protected Object doInBackground(Void... params) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(AppConfig.route(url)).openConnection();
			if ( con instanceof HttpsURLConnection ) {
				((HttpsURLConnection) con).setSSLSocketFactory(SslUtil.getSocketFactory());
				((HttpsURLConnection) con).setHostnameVerifier(new SslUtil.HostVerifier());
			}
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.setRequestMethod(method);
			con.setUseCaches(false);
			if ( authToken != null ) con.setRequestProperty("Authorization", authToken);
			if ( nodeToken != null ) con.setRequestProperty("X-Node-Token", encodeToken(nodeToken));
			if ( account != null ) con.setRequestProperty("X-Account", account);
			if ( body != null ) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream os = con.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			responseCode = con.getResponseCode();
			InputStream in = responseCode < 400 ? con.getInputStream() : con.getErrorStream();
			return in == null ? "" : readAll(in);
		} catch (IOException e) {
			Log.i("NodelinkApi", "request failed " + e);
			return String.valueOf(e.getMessage());
		} finally {
			if ( con != null ) con.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ( (n = in.read(buffer)) > 0 ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(Object response) {
		if ( listener != null )
			listener.onRequestResponse(url, response, responseCode);
	}
}
