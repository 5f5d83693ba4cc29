/*
 * Posts one text body to a fixed HTTPS log endpoint on an AsyncTask and reports back the status
 * code and the reply. doInBackground takes the first parameter as the body. sendRequest opens the
 * connection with SslUtil's socket factory and hostname verifier, sets the headers, then
 * Base64-encodes and writes the body. readResponse collects the reply, which onPostExecute passes
 * to the callback on the main thread.
 */
package com.zenvivio.Log;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import app.gateway.AppConfig;

import com.zenvivio.liborbwebiot.request.SslUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class LogSession extends AsyncTask<String, Integer, Object>
{
	/**
	 * Passed through AppConfig.route before a connection is opened.
	 */
	private String strURL = "https://log.example/connect/app";
	private String requestBody = null;
	private LogSessionResponse callback = null;
	private int nResponseCode = 0;

	public LogSession(LogSessionResponse _response)
	{
		this.callback = _response;
	}

	private Object sendRequest()
	{
		HttpsURLConnection con = null;
		try
		{
			URL requestUrl = new URL(AppConfig.route(this.strURL));
			con = (HttpsURLConnection) requestUrl.openConnection();
			con.setSSLSocketFactory(SslUtil.getSocketFactory());
			con.setHostnameVerifier(new SslUtil.HostVerifier());
		}
		catch (MalformedURLException e)
		{
			Log.e("LogSession URL ", e.toString());
		}
		catch (IOException e)
		{
			Log.e("LogSession URL ", e.toString());
		}

		con.setConnectTimeout(15000); //连接超时 单位毫秒
		con.setReadTimeout(15000); //读取超时 单位毫秒

		// The headers mark the body as Base64-encoded JSON sent as raw bytes.
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setRequestProperty("X-VERSION", "v1");
		con.setRequestProperty("X-CONTENT-TYPE", "json-b64");

		try
		{
			con.setRequestMethod("POST");
		}
		catch (ProtocolException e)
		{
			Log.e("LogSession Method", e.toString());
		}

		con.setUseCaches(false);
		con.setDoInput(true);
		// With no body parameter nothing is written and the response is read directly.
		if(this.requestBody != null)
		{
			con.setDoOutput(true);
			String postBody = encodeBase64(this.requestBody);
			this.writeBody(con, postBody);
		}
		Object result = this.readResponse(con);
		con.disconnect();
		return result;
	}
	private String encodeBase64(final String text)
	{
		String str;
		try
		{
			byte[] data = text.getBytes();
			// URL_SAFE uses - and _ in place of + and /, and NO_WRAP omits line breaks; "{}"
			// becomes "e30=". On an exception the plain text is sent.
			str = Base64.encodeToString(data, Base64.URL_SAFE + Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			str = text;
		}
		return str;
	}
	protected Object readResponse(HttpsURLConnection urlConnection)
	{
		InputStream in;
		StringBuilder result = new StringBuilder();
		try
		{
			// Stays 0 if the status cannot be read, and the callback then gets 0.
			nResponseCode = urlConnection.getResponseCode();
		}
		catch (IOException e)
		{
			Log.e("LogSession get code", e.toString());
		}
		// For error statuses getInputStream throws and the error stream is read instead, so the
		// reply body still reaches the callback.
		try
		{
			in = urlConnection.getInputStream();
		}
		catch (IOException e)
		{
			in = urlConnection.getErrorStream();
		}
		if(in != null)
		{
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(is);
			try
			{
				String temp;
				// Lines are joined without separators; a read failure yields null, and no stream
				// at all yields an empty string.
				while ((temp = reader.readLine()) != null)
				{
					result.append(temp);
				}
			}
			catch (IOException e)
			{
				Log.e("LogSession read", e.toString());
				result = null;
			}
			try
			{ in.close(); }
			catch (IOException e)
			{ }
			try
			{ reader.close(); }
			catch (IOException e)
			{ }
		}
		return result != null ? result.toString() : null;
	}
	protected Object performRequest(String... params)
	{
		if(params.length > 0)
			this.requestBody = params[0];
		return this.sendRequest();
	}
	protected boolean writeBody(HttpsURLConnection urlConnection, String content)
	{
		// The encoded body is ASCII, so its byte count equals its length: "e30=" gives 4. Returns
		// false, after logging, if writing fails.
		urlConnection.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
		try
		{
			OutputStream os = urlConnection.getOutputStream();
			os.write(content.getBytes());
			os.flush();
			os.close();
			return true;
		}
		catch (SSLHandshakeException e)
		{
			Log.e("LogSession Out", e.toString());
		}
		catch (Exception e)
		{
			Log.e("LogSession Out", e.toString());
		}
		return false;
	}

	@Override
	protected Object doInBackground(String... params)
	{
		return this.performRequest((String[])params);
	}
	@Override
	protected void onPreExecute() { }
	@Override
	protected void onPostExecute(Object result)
	{
		if(this.callback != null)
			this.callback.onResponse(this.nResponseCode, result);
	}

	public interface LogSessionResponse
	{
		void onResponse(int responseCode, Object response);
	}
}
