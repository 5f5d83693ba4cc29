/*
 * Runs the login screen. It applies the saved language and region, shows one of three login
 * fragments chosen by Global_Value flags, starts the push token request, and resets the IOTC and
 * AV libraries. While it is registered, it listens for the close-system-dialogs broadcast and ends
 * the whole process when one arrives. A storage permission grant and configuration changes are
 * passed on as local broadcasts with action LoginFragment.tag and a "cmd" code, and activity
 * results are forwarded to whichever fragment fills the content view. On resume, it starts
 * MainActivity once Global_Value.IsInitialized is set.
 */
package alnenix.com.Main.MainProgram;

import android.support.v4.content.LocalBroadcastManager;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import app.gateway.ExecutorHolder;
import app.macro.LoginFragment;
import app.macro.core.login.MultiLoginFragment;

import com.IN.me.home.automation2015.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.GCM.GcmNotificationService;
import alnenix.com.Main.Test.Drag.DragTestFragment;
import alnenix.com.Main.view.DialogHelper;

import java.util.Locale;
import java.util.concurrent.Executors;

public class LoginActivity extends Activity {

    // Ends the process when system dialogs are closed
    public BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calling killProcess on its own pid ends the app at once, so onPause, onDestroy and
            // the receiver's unregistering do not run.
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };

    /**
     * Reads "lang" and "region" from the "home_mate" preferences; the value "default-lang", which
     * is also returned when nothing is stored, selects English. Example: lang "de" with region
     * "AT" gives de_AT, and with nothing stored the result is language "en" with an empty country.
     */
    private void applyLocale() {

        SharedPreferences sharedPref = getSharedPreferences("home_mate", Context.MODE_PRIVATE);

        String currentLang = sharedPref.getString("lang", "default-lang");

        Locale locale;
        if (currentLang.equals("default-lang")) {
            locale = new java.util.Locale("en", sharedPref.getString("region", ""));
        } else {
            locale = new java.util.Locale(currentLang, sharedPref.getString("region", ""));
        }

        Configuration config = new Configuration();
        // Setting the JVM default as well as the resource configuration makes Locale-dependent
        // formatting follow the same choice as the string resources.
        java.util.Locale.setDefault(locale);
        config.locale = locale;

        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and unregistered in onDestroy. The two calls must stay
        // paired, or the receiver leaks or unregisterReceiver throws.
        registerReceiver(systemDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // The locale is applied before any fragment is added, so the fragment's resources resolve
        // in the chosen locale.
        applyLocale();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);


        // DragTest takes priority over MultiLogin, and LoginFragment is shown only when both are
        // false. replace() swaps out any fragment already in the content view, such as one
        // restored after recreation.
        if (Global_Value.DragTest) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new DragTestFragment())
                    .commit();
        } else if (Global_Value.MultiLogin) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new MultiLoginFragment())
                    .commit();
        } else {
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new LoginFragment())
                    .commit();
        }
        // This call returns at once; the token arrives later in
        // GcmNotificationService.registrationToken.
        GcmNotificationService.registerGcm(this);

        // IOTC is deinitialized first so that the IOTC_Initialize2 call below starts from a reset
        // state, even if the library was already initialized earlier in this process.
        IOTCAPIs.IOTC_DeInitialize();
        AVAPIs.avInitialize(64);

        long currentTime = System.currentTimeMillis();
        // The argument is derived from the clock and always lies between 10000 and 19999. Example:
        // a millisecond count ending in 4321 gives 4321 + 10000 = 14321.
        IOTCAPIs.IOTC_Initialize2((int) (currentTime % 10000 + 10000));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(systemDialogReceiver);
        super.onDestroy();
    }

    /**
     * Back opens an exit confirmation tagged "login-back". The method returns false for every key
     * and never calls super.onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogHelper.showConfirmDialog(this, R.string.string_message_exit, "login-back", R.string.string_builder_information, R.string.string_button_ok, R.string.string_button_cancel);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override//forward result to the current fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This relies on the fragment added in onCreate occupying android.R.id.content.
        getFragmentManager().findFragmentById(android.R.id.content).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Request code 100 is the only one handled; any other code passes through the switch
            // with no effect.
            case 100: {

                // permissions and grantResults are parallel arrays, so index i pairs each
                // permission with its result. Only a granted WRITE_EXTERNAL_STORAGE produces the
                // broadcast; a denial sends nothing.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {

                            // This callback already runs on the main thread, so runOnUiThread
                            // executes the runnable immediately instead of posting it.
                            this.runOnUiThread(new Runnable() {
                                                   public void run() {

                                                       Intent intent = new Intent(LoginFragment.tag);
                                                       Bundle bundle = new Bundle();
                                                       // Listeners on LoginFragment.tag receive command
                                                       // code 242 for this grant.
                                                       bundle.putInt("cmd", 242);
                                                       intent.putExtras(bundle);

                                                       LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
                                                   }
                                               }
                            );
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientations other than landscape and portrait leave landScapeMode as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Global_Value.landScapeMode = true;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Global_Value.landScapeMode = false;
        }

        // Every configuration change, not only an orientation flip, sends command 78, and it is
        // sent only after landScapeMode has been updated.
        Intent intent = new Intent(LoginFragment.tag);
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", 78);

        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new cached pool replaces ExecutorHolder.executor on every resume, so work submitted
        // afterwards goes to the new pool.
        ExecutorHolder.executor = Executors.newCachedThreadPool();

        // The locale is applied again here, so a language changed while the activity was in the
        // background takes effect when it returns.
        applyLocale();

        // finish() is never called, so LoginActivity stays on the back stack beneath MainActivity.
        if (Global_Value.IsInitialized) {
            Intent intentMain = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intentMain);

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

        // forUrmet overrides the unspecified orientation set in onCreate and sets landscape mode
        // directly instead of waiting for onConfigurationChanged.
        if (Global_Value.forUrmet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            Global_Value.landScapeMode = true;
        }
    }
}
