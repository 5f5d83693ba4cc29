/*
 * Stand-in for the TUTK SDK's log helper (not served): writes to the Android log.
 */
package com.tutk.log;

public class Log {

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}
