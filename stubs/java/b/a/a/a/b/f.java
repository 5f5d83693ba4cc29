/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, under the obfuscated name the code
 * imports (b.a.a.a.b.f; the push service can't be had here). The stand-in push service
 * (InstanceID) is part of the app, so it is always there: b(Context) (isGooglePlayServicesAvailable)
 * gives 0, SUCCESS. b(int) (isUserRecoverableError) and a(int, Activity, int) (getErrorDialog)
 * keep the meaning of the other result codes.
 */
package b.a.a.a.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class f {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    /** isGooglePlayServicesAvailable. */
    public static int b(Context context) {
        return SUCCESS;
    }

    /** isUserRecoverableError: the codes the user can mend by installing, updating or enabling. */
    public static boolean b(int errorCode) {
        return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == SERVICE_DISABLED || errorCode == SERVICE_INVALID;
    }

    /** getErrorDialog: a dialog telling of errorCode; requestCode is not used by the stand-in. */
    public static Dialog a(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Push service unavailable (error " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
