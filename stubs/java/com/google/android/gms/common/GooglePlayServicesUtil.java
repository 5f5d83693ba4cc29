/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (the push service can't be had here).
 * The stand-in push service (InstanceID) is part of the app, so it is always there:
 * isGooglePlayServicesAvailable gives 0, SUCCESS. isUserRecoverableError and getErrorDialog keep
 * the meaning of the other result codes.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /** The codes the user can mend by installing, updating or enabling. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == SERVICE_DISABLED || errorCode == SERVICE_INVALID;
    }

    /** A dialog telling of errorCode; requestCode is not used by the stand-in. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Push service unavailable (error " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
