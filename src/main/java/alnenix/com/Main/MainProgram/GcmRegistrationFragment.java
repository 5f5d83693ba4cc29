package alnenix.com.Main.MainProgram;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import app.gateway.DeviceCommands;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.RegisterDevice;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtains a GCM registration id, reports this device in the gateway's registered-device list, and
 * caches the id together with the app version code.
 */
public class GcmRegistrationFragment extends FragmentActivity
{
    /**
     * Sender ID used to register with GCM.
     */
    public static final String GCM_ID="YOUR_GCM_SENDER_ID";

    private final static String PROPERTY_REG_ID = "registration_id";
    private final static String PROPERTY_APP_VERSION = "";

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private GoogleCloudMessaging gcmInstance;

    public static String registrationId;

    public GcmRegistrationFragment() {
        new AtomicInteger();
    }

    // register and obtain device registration id

    protected void register() {
        if (checkPlayServices()) {
            gcmInstance = GoogleCloudMessaging.getInstance(this);
            registrationId = getRegistrationId();
            registerInBackground();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog when the error is recoverable, otherwise
     * finish the activity.
     */
    private boolean checkPlayServices()
    {
        // Only a result of 0 lets registration go ahead. Otherwise a dialog is shown or finish()
        // is called, and false is returned either way.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else
            {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */

    public String getRegistrationId() {
        // The static field wins when set, so preferences are read only when nothing is cached in
        // this process. The local variable below shadows that field.
        if (registrationId != null) return registrationId;
        String registrationId;

        final SharedPreferences prefs = getGcmPreferences(this);
        registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // A stored ID is only used for the app version it was saved with.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(this);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new RegisterTask(this).execute();
    }

    /**
     * Static nested class, so the task's only reference to the fragment is owner, held until the
     * task ends.
     */
    private static class RegisterTask extends AsyncTask<String, Void, String> {
        private GcmRegistrationFragment owner;

        private RegisterTask(GcmRegistrationFragment owner) {
            this.owner = owner;
        }

        @Override
        protected String doInBackground(String... params) {
            String message;
            try {
                // Steps run in order: fetch the token, report the device, then store the id. If
                // anything before storeRegistrationId throws, the id stays in the static field but
                // is not written to preferences.
                registrationId = owner.gcmInstance.register(GCM_ID);
                message = "Device registered, registration ID="
                        + registrationId;
                owner.sendRegistrationIdToBackend();
                owner.storeRegistrationId(owner,registrationId);
            } catch (Exception ex) {
                ex.printStackTrace();
                message = "Error :" + ex.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String msg) {
        }
    }

    /**
     * Adds this device to the registered devices if its token is unknown, updates
     * its gateway name and sends the device record when the gateway name changed.
     */
    private void sendRegistrationIdToBackend() {
        // Devices are matched by token. Every match gets the current gateway name, and the last
        // match becomes mRegisteredDevice. When no token matches, a new record is added and
        // gatewayNameSame stays false, so a new device is always sent.
        boolean existed = false;

        RegisterDevice tempRegDevice = new RegisterDevice(this,registrationId);
        boolean gatewayNameSame = false;

        //check if device is registered
        for (int i=0;i<Global_Value.registerDevices.size();i++)
        {
            if (Global_Value.registerDevices.get(i).token.equals(registrationId)){
                Global_Value.mRegisteredDevice = Global_Value.registerDevices.get(i);
                if (!Global_Value.mRegisteredDevice.gateway_name.equals(Global_Value.gatewayInfo.gatewayName)) {
                    Global_Value.mRegisteredDevice.gateway_name = Global_Value.gatewayInfo.gatewayName;
                } else {
                    gatewayNameSame = true;
                }

                existed = true;
            }
        }

        if (!existed)
        {
            Global_Value.registerDevices.add(tempRegDevice);
            Global_Value.mRegisteredDevice = tempRegDevice;
        }

        // Only the current device is sent, wrapped as {"registeredDevices":[device]}.
        if (!gatewayNameSame) {
            try {
                JSONObject regDevice = new JSONObject();
                regDevice.put("app_id", Global_Value.mRegisteredDevice.app_id);
                regDevice.put("password", Global_Value.mRegisteredDevice.password);
                regDevice.put("gateway_name", Global_Value.mRegisteredDevice.gateway_name);
                regDevice.put("platform", Global_Value.mRegisteredDevice.platform);
                regDevice.put("ver", Global_Value.mRegisteredDevice.ver);
                regDevice.put("username", Global_Value.mRegisteredDevice.username);
                regDevice.put("email", Global_Value.mRegisteredDevice.email);
                regDevice.put("token", Global_Value.mRegisteredDevice.token);
                regDevice.put("update_ts", Global_Value.mRegisteredDevice.update_ts);
                regDevice.put("disable_notifications", Global_Value.mRegisteredDevice.disable_notifications);

                JSONArray registeredDevicesArray = new JSONArray();
                registeredDevicesArray.put(regDevice);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("registeredDevices", registeredDevicesArray);

                DeviceCommands.sendRegisteredDevices(this, jsonRequest);

            } catch (Exception e) {
                Log.e("sendRegistrationIdTo", "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the
     * application's {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * Gets the application version.
     *
     * @param context application's context.
     * @return application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this throw only satisfies the checked
            // exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // The file is named after MainActivity's simple class name. Renaming that class switches
        // to a new, empty file, and the cached id would no longer be found.
        return getSharedPreferences(
                MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

}
