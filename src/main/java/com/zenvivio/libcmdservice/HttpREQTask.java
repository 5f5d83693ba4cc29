package com.zenvivio.libcmdservice;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HttpREQTask extends REQTask {

    private String TAG = HttpREQTask.class.getSimpleName();

    public HttpREQTask(REQPacket packet){
        super(packet);
    }

    @Override
    protected Boolean doInBackground(String... params) {

        Boolean result = false;
        HttpURLConnection urlConn = null;
        InputStream is = null;
        ByteArrayOutputStream out = null;
        DataOutputStream wr = null;
        mResultJson = null;

        try {

            String baseUrl = String.format(Locale.US, "http://127.0.0.1:%d/%s", reqPacket.port, reqPacket.point);
            if(params != null && params.length > 0) baseUrl += params[0];

            Log.d(TAG, "device http cmd baseUrl[" + baseUrl + "]");

            URL url = new URL(baseUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(10000); // 10 seconds
            urlConn.setReadTimeout(20000);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");
            urlConn.setInstanceFollowRedirects(true);

            urlConn.setRequestProperty("Content-Type","application/json");
            urlConn.connect();

            // A null or empty mData writes nothing, so the server receives a POST with no content.
            if(mData != null && mData.length > 0) {
                wr = new DataOutputStream(urlConn.getOutputStream());
                wr.write(mData);
                wr.close();
            }
            // getResponseCode completes the request and waits for the status, bounded by the 20 s
            // read timeout.
            if (urlConn.getResponseCode() == 200) { //post success
                is = urlConn.getInputStream();
                out = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int len = 0;
                // Reads in 1 KB chunks until end of stream, so the body may be of any length.
                while ((len = is.read(data)) != -1) {
                    out.write(data, 0, len);
                }
                out.close();
                is.close();
                byte[] result_data = out.toByteArray();
                // Decoded with the platform default charset.
                String result_string = new String(result_data);
                Log.d(TAG, "http Post success\uFF0Cresult--->" + result_string);
                mResultJson = result_string;
                result = true;
            }else {
                Log.e(TAG, "http Post failed "+ urlConn.getResponseCode());
                mResultJson = null;
            }

        } catch(Exception e){
            Log.e(TAG, "http reqAction error", e);
            mResultJson = null;
        } finally {
            if(wr != null){
                try {
                    wr.flush();
                    wr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (urlConn != null) {
                try {
                    // Releases the connection after the streams, whether or not the request
                    // succeeded.
                    urlConn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "urlConn.disconnect() error", e);
                }
            }
        }

        return result;
    }
}
