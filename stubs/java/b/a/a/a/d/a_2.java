/*
 * Stand-in for Google Play services' GoogleCloudMessaging, under the obfuscated name the code
 * uses (b.a.a.a.d.a_2; the push service can't be had here). a(Context) is getInstance;
 * a(String...) is register: it gives this app install's token for the sender ids (joined by
 * commas, as GCM does), which InstanceID hands out.
 */
package b.a.a.a.d;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class a_2 {

    private final Context context;

    private a_2(Context context) {
        this.context = context.getApplicationContext();
    }

    /** getInstance. */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** register: the token for senderIds; call it off the UI thread. */
    public String a(String... senderIds) throws IOException {
        return InstanceID.getInstance(context).getToken(TextUtils.join(",", senderIds), "GCM", null);
    }
}
