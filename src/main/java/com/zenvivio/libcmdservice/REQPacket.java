/*
 * Builds command strings for a local command service in two forms: one-line JSON objects with a
 * CMD_ID, at most one extra field and a fixed "Keep-Alive":true flag, and URL query strings
 * starting with CMD_ID or built from a map. The builders are static and keep no state, while the
 * instance fields hold the port and listener that REQTask reads.
 */
package com.zenvivio.libcmdservice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class REQPacket {

    public String point;
    public int port;

    /**
     * REQTask's constructor copies this listener, so set it before the task is created.
     */
    public ReqResultListener mListener;

    public static String buildJSONCMD(String cmdID, String extraKey, String extraValue) {
        String cmd = String.format(Locale.US, "{\"CMD_ID\":\"%s\",\"%s\":\"%s\",\"Keep-Alive\":true}", cmdID, extraKey, extraValue);
        return cmd;
    }

    public static String buildJSONCMD(String cmdID, String extraKey, int extraValue) {
        // The int is written inside quotes, so buildJSONCMD("X", "n", 7) gives "n":"7", a JSON
        // string rather than a number.
        String cmd = String.format(Locale.US, "{\"CMD_ID\":\"%s\",\"%s\":\"%d\",\"Keep-Alive\":true}", cmdID, extraKey, extraValue);
        return cmd;
    }

    public static String buildJSONCMDWithJSON(String cmdID, String extraKey, String extraValue_json) {
        // extraValue_json goes in without quotes, so it must already be valid JSON: passing
        // {"a":1} gives "K":{"a":1}.
        String cmd = String.format(Locale.US, "{\"CMD_ID\":\"%s\",\"%s\":%s,\"Keep-Alive\":true}", cmdID, extraKey, extraValue_json);
        return cmd;
    }

    public static String buildJSONCMD(String CMDID) {
        String cmd = String.format(Locale.US, "{\"CMD_ID\":\"%s\",\"Keep-Alive\":true}", CMDID);
        return cmd;
    }

    public static String buildHttpCMD(String CMDID) {
        String cmd = String.format(Locale.US, "CMD_ID=%s", CMDID);
        return cmd;
    }

    public static String buildHttpCMD(String CMDID, String extraKey, String extraValue) {
        String cmd = String.format(Locale.US, "CMD_ID=%s&%s=%s", CMDID, extraKey, extraValue);
        return cmd;
    }

    public static String buildHttpCMD(String CMDID, String extraKey, int extraValue) {
        String cmd = String.format(Locale.US, "CMD_ID=%s&%s=%d", CMDID, extraKey, extraValue);
        return cmd;
    }

    /**
     * Joins entries with '&' in the map's iteration order, which for a HashMap is not insertion
     * order, and an empty map gives "". Keys must be Strings or the cast throws
     * ClassCastException. For {"name":"a b", "n":3} one result is "name=a+b&n=3".
     */
    public static String buildHttpCMD(HashMap<Object, Object> extras) {
        StringBuffer buf = new StringBuffer();
        Set<Map.Entry<Object, Object>> e = extras.entrySet();
        for (Map.Entry<Object, Object> ex : e) {
            if (buf.length() > 0)
                buf.append("&");
            String key = (String) ex.getKey();
            Object o = ex.getValue();
            if (o instanceof String) {
                String v = (String) o;
                try {
                    v = URLEncoder.encode(v, "utf-8");
                    String ss = String.format("%s=%s", key, v);
                    buf.append(ss);
                } catch (UnsupportedEncodingException ee) {
                    String ss = String.format("%s=%s", key, v);
                    buf.append(ss);
                }
            } else if (o instanceof Integer) {
                int v = (Integer) o;
                String ss = String.format("%s=%d", key, v);
                buf.append(ss);
            } else {
                // Any other value, null included, is appended through its string form, so a
                // Boolean gives "flag=true".
                buf.append(key).append("=").append(o);
            }
        }
        return buf.toString();
    }
}
