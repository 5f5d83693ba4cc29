/*
 * Stand-in for Google Play services' InstanceID (the GCM push service can't be had here): hands
 * out this app install's push token. A token is made once per sender and scope and kept in the
 * app's private preferences, so it stays the same for the install until the app's data is cleared.
 * deliver() is the push service's sending side (GCM's servers aren't here either), which tests and
 * tries call: it hands a message to the install holding a token, as GCM does.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES = "com.google.android.gms.iid";

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The token for authorizedEntity (the sender id) and scope ("GCM"); extras are not used. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = preferences.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                if (!preferences.edit().putString(key, token).commit()) {
                    throw new IOException("could not store the token");
                }
            }
            return token;
        }
    }

    /**
     * Sends message to the app install that holds token, as GCM delivers it: the broadcast
     * com.google.android.c2dm.intent.RECEIVE to the app's receiver, the text in the "message"
     * extra. False, and nothing sent, when no token of this install is token.
     */
    public static boolean deliver(Context context, String token, String message) {
        if (!new InstanceID(context).preferences.getAll().containsValue(token)) {
            return false;
        }
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName()).putExtra("message", message));
        return true;
    }
}
