/*
 * Stand-in for Google Play services' GoogleCloudMessaging (the push service can't be had here).
 * register gives this app install's token for the sender ids (joined by commas, as GCM does),
 * which InstanceID hands out.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The token for senderIds; call it off the UI thread. */
    public String register(String... senderIds) throws IOException {
        return InstanceID.getInstance(context).getToken(TextUtils.join(",", senderIds), "GCM", null);
    }
}
