/*
 * Drives the gateway login screen. onCreateView only binds the form views; onActivityCreated then
 * sizes and lays them out, restores the saved credentials, may jump straight to MainActivity, and
 * wires every listener. The login button saves the four fields and starts MainActivity. Picking a
 * saved gateway from the chooser grid either copies it into the form or, through
 * GatewayConnectListener and connectGateway, runs a LoginTask whose failure offers to remove that
 * gateway. LAN search, QR scanning and a local broadcast receiver registered in onResume feed
 * results back into the form or the session, while label taps and a shake arm hidden tools: a link
 * speed test, a UID QR code, a drag test screen and a gateway list backup.
 */
package app.macro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.GatewayInfo;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.RegisterDevice;
import alnenix.com.Main.Defined.TutkDeviceModel;
import alnenix.com.Main.GCM.GcmNotificationService;
import alnenix.com.Main.MainProgram.MainActivity;
import alnenix.com.Main.Test.Drag.DragTestFragment;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.Wizard.WizardActivity;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.ScrollingImageView;

import app.gateway.DeviceCommands;
import app.home.core.gateway.LanSearcher;
import app.gateway.LoginTask;
import app.home.core.gateway.SpeedTester;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class LoginFragment extends Fragment {

    /**
     * Also serves as the intent action of the local broadcasts that gatewayReceiver listens for
     * once onResume registers it.
     */
    public static String tag = "LoginFragment";
    /**
     * Assigned only in connectGateway; clearSession and gatewayReceiver call methods on it, so
     * both expect a connect attempt to have happened first.
     */
    public LoginTask loginTask;
    /**
     * Holds the id fetched by getRegistrationId during connectGateway, which is then handed to
     * RegisterDevice.
     */
    public String registrationId;

    /**
     * Speed tester built by resetConnectState once all three label flags are set; it stays null
     * until then, and the password label starts it.
     */
    public SpeedTester loginCallback;
    /** Set true when the backup/restore dialog should open once storage permission is available. */
    private Boolean pendingBackupRestore = false;
    /** True when the last backupGatewayList call wrote the file. */
    private boolean lastBackupWritten = false;


    /**
     * Created in initLoginState; its callbacks are posted back to the UI thread with runOnUiThread
     * before touching any view.
     */
    public LanSearcher lanSearcher;

    /**
     * Non-null means shake detection was armed from the UID label; onResume sets it back to null
     * so a later tap can arm it again.
     */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Built by startShakeDetection and unregistered by resetConnectState and by onPause.
     */
    SensorEventListener shakeListener;

    private LinearLayout backgroundLayout, loginLayout;
    private ImageView logoImage, logoLandImage, guideImage, guideLandImage, lanSearchButton, eyeButton, qrScanButton;
    private LinearLayout textLayout;
    private RelativeLayout logoLandLayout, logoLayout;
    private LinearLayout emptyLayout;
    private ScrollingImageView scrollingImageView;
    private NavigationView navView;
    private DrawerLayout drawerLayout;
    private TextView uidText, nameText, accountText, passwordText, loginButton;
    private EditText uidEdit, nameEdit, accountEdit, passwordEdit;

    /**
     * @return Application's {@code versionCode}
     */
    private static int getAppVersionCode(Context context) {
        // A failed lookup of this app's own package is wrapped in an unchecked exception, so
        // callers do not have to handle a checked one.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Renders the current UID field as a 512 by 512 QR code into the given image. Each module is
     * copied into an RGB_565 bitmap with setPixel, black or white, which is 262,144 calls at this
     * size. On a WriterException the trace is printed and the image keeps whatever it showed
     * before.
     */
    private void generateQrCode(ImageView image) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(uidEdit.getText().toString(), BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            image.setImageBitmap(bmp);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string, never null, whenever no usable id exists: no live push token,
     * nothing stored, or an id stored for a different app version.
     */
    public String getRegistrationId() {
        // The push token LoginActivity fetched at start (registerGcm); the stored id until it came.
        if (GcmNotificationService.registrationToken != null) {
            return GcmNotificationService.registrationToken;
        }
        final SharedPreferences prefs = getPrefs();
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("", Integer.MIN_VALUE);
        // A missing stored version reads as Integer.MIN_VALUE, so the stored id is returned only
        // when the saved version matches this build's versionCode.
        int currentVersion = getAppVersionCode(getActivity());
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }



    /**
     * Only the MEDIA_MOUNTED state counts; a read-only or absent medium returns false.
     */
    public boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            return true;
        }
        return false;
    }
    /**
     * Writes content as the backup file and reports the outcome through lastBackupWritten and
     * toasts. The flag is cleared first so a caller reading it afterwards sees only this call's
     * result.
     */
    public void backupGatewayList(String content) {
        OutputStream bw = null;
        lastBackupWritten = false;

        if(isExternalStorageMounted()) {
            // the list holds the gateways' passwords, so it stays in the app's own folder
            File backupDir = getActivity().getFilesDir();
            //make sure previous backup get deleted
            File deleteFile = new File(backupDir, "gatewaylist_backup.txt");
            // The old file is removed because the stream below opens in append mode; without this
            // delete each backup would be added after the previous one.
            deleteFile.delete();

            File file = new File(backupDir, "gatewaylist_backup.txt");
            try {
                backupDir.mkdirs();
                bw = new FileOutputStream(file, true);
                bw.write(content.getBytes());
                bw.close();
                // Set only when the write and close both finished without an IOException; the
                // failure path leaves it false and shows its own toast.
                lastBackupWritten = true;
            } catch (IOException e) {
                Log.w("ExternalStorage", "Error writing " + file, e);
                Toast.makeText(getActivity(), "Backup failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "no Storage", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("WrongConstant")
    private void startMainActivity(String uid, String username, String password) {
        // Spaces are stripped from the UID only, for example "AB 12 CD" becomes "AB12CD"; username
        // and password pass through unchanged.
        uid = uid.replace(" ", "");

        WindowManager mWm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // The display rotation at the moment of login is kept in the shared Global_Value state.
        Global_Value.rotation = mWm.getDefaultDisplay().getRotation();

        Intent mainActivityIntent = new Intent(getActivity(), MainActivity.class);	//建立前往主程式的Intent
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putString("uid", uid);
        mainActivityBundle.putString("password", password);
        mainActivityBundle.putString("username", username);

        mainActivityIntent.putExtras(mainActivityBundle);
        startActivity(mainActivityIntent);

        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing the host activity takes the login screen off the back stack, so Back from
        // MainActivity does not return here.
        getActivity().finish();
    }

    /**
     * Resizes the login views for the screen. Each logo and guide image has its width and height
     * multiplied by ViewUtil.getScale, truncated to int and passed through scaleValue; scan
     * buttons and two layouts go through ViewUtil helpers. It reads the current sizes each time,
     * so running it a second time would scale everything again; it runs once from
     * onActivityCreated.
     */
    private void scaleLayouts() {
        ViewGroup.LayoutParams logoImageParams = logoImage.getLayoutParams();
        logoImageParams.width = ViewUtil.scaleValue(getActivity(), (int) (logoImageParams.width * ViewUtil.getScale(getActivity())));
        logoImageParams.height = ViewUtil.scaleValue(getActivity(), (int) (logoImageParams.height * ViewUtil.getScale(getActivity())));
        logoImage.setLayoutParams(logoImageParams);

        ViewGroup.LayoutParams logoLandImageParams = logoLandImage.getLayoutParams();
        logoLandImageParams.width = ViewUtil.scaleValue(getActivity(), (int) (logoLandImageParams.width * ViewUtil.getScale(getActivity())));
        logoLandImageParams.height = ViewUtil.scaleValue(getActivity(), (int) (logoLandImageParams.height * ViewUtil.getScale(getActivity())));
        logoLandImage.setLayoutParams(logoLandImageParams);

        ViewGroup.LayoutParams guideImageParams = guideImage.getLayoutParams();
        guideImageParams.width = ViewUtil.scaleValue(getActivity(), (int) (guideImageParams.width * ViewUtil.getScale(getActivity())));
        guideImageParams.height = ViewUtil.scaleValue(getActivity(), (int) (guideImageParams.height * ViewUtil.getScale(getActivity())));
        guideImage.setLayoutParams(guideImageParams);

        ViewGroup.LayoutParams guideLandImageParams = guideLandImage.getLayoutParams();
        guideLandImageParams.width = ViewUtil.scaleValue(getActivity(), (int) (guideLandImageParams.width * ViewUtil.getScale(getActivity())));
        guideLandImageParams.height = ViewUtil.scaleValue(getActivity(), (int) (guideLandImageParams.height * ViewUtil.getScale(getActivity())));
        guideLandImage.setLayoutParams(guideLandImageParams);

        ViewUtil.scaleImage(getActivity(), lanSearchButton);
        ViewUtil.scaleImage(getActivity(), qrScanButton);
        ViewUtil.scaleLayout(getActivity(), textLayout);
        ViewUtil.scaleLayout(getActivity(), loginLayout);

        // getTextSize returns pixels; each size is divided by getTextScale, truncated to int, and
        // scaled again with scaleValue before being set back.
        uidText.setTextSize(ViewUtil.scaleValue(getActivity(), (int) (uidText.getTextSize() / ViewUtil.getTextScale(getActivity()))));
        nameText.setTextSize(ViewUtil.scaleValue(getActivity(), (int) (nameText.getTextSize() / ViewUtil.getTextScale(getActivity()))));
        accountText.setTextSize(ViewUtil.scaleValue(getActivity(), (int) (accountText.getTextSize() / ViewUtil.getTextScale(getActivity()))));
        passwordText.setTextSize(ViewUtil.scaleValue(getActivity(), (int) (passwordText.getTextSize() / ViewUtil.getTextScale(getActivity()))));
        uidEdit.setTextSize(ViewUtil.scaleValue(getActivity(), (int) (uidEdit.getTextSize() / ViewUtil.getTextScale(getActivity()))));
        nameEdit.setTextSize(ViewUtil.scaleValue(getActivity(), (int) (nameEdit.getTextSize() / ViewUtil.getTextScale(getActivity()))));
        accountEdit.setTextSize(ViewUtil.scaleValue(getActivity(), (int) (accountEdit.getTextSize() / ViewUtil.getTextScale(getActivity()))));
        passwordEdit.setTextSize(ViewUtil.scaleValue(getActivity(), (int) (passwordEdit.getTextSize() / ViewUtil.getTextScale(getActivity()))));
        loginButton.setTextSize(ViewUtil.scaleValue(getActivity(), (int) (loginButton.getTextSize() / ViewUtil.getTextScale(getActivity()))));

        if (loginButton.getLayoutParams() != null) {
            ViewUtil.scaleView(getActivity(), loginButton);
        }

        // The cast requires the UID field's parent to be a LinearLayout.
        LinearLayout.LayoutParams uidEditParams = (LinearLayout.LayoutParams) uidEdit.getLayoutParams();
        uidEditParams.setMargins(ViewUtil.scaleValue(getActivity(), (int) (uidEditParams.leftMargin * ViewUtil.getScale(getActivity()))), ViewUtil.scaleValue(getActivity(), (int) (uidEditParams.topMargin * ViewUtil.getScale(getActivity()))), ViewUtil.scaleValue(getActivity(), (int) (uidEditParams.rightMargin * ViewUtil.getScale(getActivity()))), ViewUtil.scaleValue(getActivity(), (int) (uidEditParams.bottomMargin * ViewUtil.getScale(getActivity()))));

        // The one LayoutParams object carrying the UID field's scaled margins is given to all four
        // fields, so they share margins and size, and a later change to one field's params changes
        // all four.
        uidEdit.setLayoutParams(uidEditParams);
        nameEdit.setLayoutParams(uidEditParams);
        accountEdit.setLayoutParams(uidEditParams);
        passwordEdit.setLayoutParams(uidEditParams);

        ViewUtil.scaleIcon(getActivity(), eyeButton);
    }


    /**
     * For the forBluguard build only: hides both guide images and enlarges each logo once it has
     * been laid out. The portrait logo grows to three times its measured size and the landscape
     * logo to twice, both centered; a 100 by 40 portrait logo becomes 300 by 120.
     */
    private void setupLogoListeners() {

        if (!Global_Value.forBluguard) return;
        guideImage.setVisibility(View.GONE);
        guideLandImage.setVisibility(View.GONE);

        logoImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = logoImage.getHeight();
                int width = logoImage.getWidth();
                // The logo for the orientation not in use measures zero, so the other logo's size
                // is used instead.
                if(height == 0 || width ==0){
                    height = logoLandImage.getHeight();
                    width = logoLandImage.getWidth();
                }
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width * 3, height * 3);
                param.addRule(RelativeLayout.CENTER_IN_PARENT);
                logoImage.setLayoutParams(param);
                // Removing the listener limits this to one pass; setLayoutParams triggers another
                // layout, which would otherwise enlarge the logo again each time.
                logoImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        logoLandImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = logoLandImage.getHeight();
                int width = logoLandImage.getWidth();
                if(height == 0 || width ==0){
                    height = logoImage.getHeight();
                    width = logoImage.getWidth();
                }
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width * 2, height * 2);
                param.addRule(RelativeLayout.CENTER_IN_PARENT);
                logoLandImage.setLayoutParams(param);
                logoLandImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Called once from onActivityCreated before scaleLayouts. In landscape it sets both scan
     * buttons to 27 times the screen scale, shows the landscape logo and spacer, hides the
     * portrait logo and records landScapeMode; in portrait it changes nothing.
     */
    private void applyLandscapeLayout() {

        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            int newSize = (int) (27 * ViewUtil.getScale(getActivity()));
            lanSearchButton.getLayoutParams().height = newSize;
            lanSearchButton.getLayoutParams().width = newSize;
            qrScanButton.getLayoutParams().height = newSize;
            qrScanButton.getLayoutParams().width = newSize;
            logoLandLayout.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            Global_Value.landScapeMode = true;
        }
    }

    /**
     * Arms the hidden speed test: only when all three label flags are true and the test is not yet
     * on, it turns the test on, builds a SpeedTester from the current UID, account and password,
     * and shows the login text in blue for 100 ms. For example, tapping the name, account and
     * password labels in any order sets the last flag on the third tap, and that tap builds the
     * tester.
     */
    private void resetConnectState() {
        if (connectFlagUid && connectFlagAccount && connectFlagPassword && !Global_Value.connectSpeedTest) {
            Global_Value.connectSpeedTest = true;
            // the password label's tap then times the link to the gateway the form names
            loginCallback = new SpeedTester(getActivity(), uidEdit.getText().toString(),
                    accountEdit.getText().toString(), passwordEdit.getText().toString());

            loginButton.setTextColor(getActivity().getResources().getColor(R.color.colorBlue));
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    loginButton.setTextColor(Color.parseColor("#000000"));
                }
            };
            handler.postDelayed(r, 100);
        }
        // Runs on every call, even with flags still missing, so any label tap also stops a running
        // shake detection.
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
    }

    /**
     * Keeps the UID but empties name, account and password and moves focus to the name field; it
     * is posted to the UI thread because LAN search and scan results call it.
     */
    private void clearInputFields() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountEdit.setText("");
                nameEdit.setText("");
                passwordEdit.setText("");
                nameEdit.requestFocus();
            }
        });
    }

    /**
     * Cancels the search timer first so its onFinish cannot fire afterwards; nulling the field
     * makes later calls do nothing.
     */
    private void dismissLanDialog() {
        cancelLanTimer();
        if (lanProgressDialog != null && lanProgressDialog.isShowing()) {
            lanProgressDialog.dismiss();
            lanProgressDialog = null;
        }
    }

    /**
     * The null check and reset let several paths (failed login, delete confirm, removeGateway)
     * call this in turn; only the first call closes anything.
     */
    private void dismissConnectProgress() {
        if (connectProgressDialog != null && connectProgressDialog.isShowing()) {
            connectProgressDialog.dismiss();
            connectProgressDialog = null;
        }
    }

    /**
     * Every preference read here uses the file named after MainActivity's simple class name, in
     * private mode.
     */
    private SharedPreferences getPrefs() {
        return getActivity().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private int getOrientation() {
        Configuration config = getResources().getConfiguration();
        return config.orientation;
    }

    /**
     * Sets up LAN search, restores the form from saved values, and may start MainActivity at once.
     * It also chooses the background and the scan button tint from the build and animation
     * settings.
     */
    private void initLoginState() {
        lanSearcher = new LanSearcher(new LanSearcher.Callback() {
            @Override
            public void onSearchStarted() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLanSearching();
                    }
                });
            }

            @Override
            public void onDevicesFound(final ArrayList<String> devices) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLanDialog();
                        // An empty result only shows a toast; no device list is opened.
                        if (devices.size() == 0) {
                            Toast.makeText(getActivity(), R.string.string_message_research, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.string_button_lan_search);
                        // The -1 opens the device list with nothing preselected; a pick fills the
                        // UID field, clears the other fields and closes the list.
                        builder.setSingleChoiceItems(devices.toArray(new CharSequence[devices.size()]), (-1), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, final int i) {
                                final String item = devices.get(i);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uidEdit.setText(item);
                                        clearInputFields();
                                    }
                                });
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.string_button_cancel, null);

                        builder.create().show();
                    }
                });
            }

            @Override
            public void onTutkDevicesFound(ArrayList<TutkDeviceModel> devices) {}
        });

        ViewUtil.applyBackground(getActivity(), backgroundLayout, true);
        // The form starts from the values AppPreferences holds, which the login button writes on
        // each successful submit.
        uidEdit.setText(AppPreferences.getUid(getActivity()));
        nameEdit.setText(AppPreferences.getGatewayName(getActivity()));
        accountEdit.setText(AppPreferences.getAccount(getActivity()));
        passwordEdit.setText(AppPreferences.getPassword(getActivity()));

        // With userFunc set, the guide images and the LAN search button are hidden.
        if (Global_Value.userFunc) {
            guideImage.setVisibility(View.GONE);
            guideLandImage.setVisibility(View.GONE);
            lanSearchButton.setVisibility(View.GONE);
        }

        // Falls back to false if reading the direct login setting throws.
        boolean dirLogin = false;
        try {
            dirLogin = AppPreferences.getDirLogin(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Direct login or a return from the setup wizard skips the form: the restored fields
        // become the current gateway and MainActivity starts with the account as username,
        // finishing this activity.
        if (dirLogin || Global_Value.loginFromWizard) {
            GatewayInfo.setCurrentGatewayInfo(getActivity(), uidEdit.getText().toString(), nameEdit.getText().toString(), accountEdit.getText().toString(), passwordEdit.getText().toString());
            startMainActivity(uidEdit.getText().toString(),accountEdit.getText().toString(), passwordEdit.getText().toString());
        }

        // Only when gateways already holds at least one entry is its first entry used for an
        // immediate login.
        if(Global_Value.MultiLogin && AppPreferences.getDirLogin(getActivity()) && gateways.size()>0){
            GatewayInfo gatewayInfo = gateways.get(0);
            startMainActivity(gatewayInfo.uid, gatewayInfo.userName, gatewayInfo.password);
        }

        /**
         * 假如有開啟動畫功能，載入動畫
         */
        if(Global_Value.UseWeather){
            // UseWeather starts the scrolling background with the clear1 images; the animation
            // check below may clear them again.
            scrollingImageView.clearImages();
            scrollingImageView.loadImage(getActivity(), "clear1");
        }

        // With background animation switched off, the scrolling view is emptied and a static
        // background drawable is shown instead.
        if (!AppPreferences.isBackgroundAnimation(getActivity())) {
            scrollingImageView.clearImages();
            scrollingImageView.loadImage(getActivity(), "");
            backgroundLayout.setBackgroundResource(R.drawable.clear1_stop);
        }

        AppPreferences.getBackgroundName(getActivity());

        // Any background other than bg_pic_0 is applied again after the animation settings.
        if (!AppPreferences.getBackgroundName(getActivity()).equals("bg_pic_0")) {
            ViewUtil.applyBackground(getActivity(), backgroundLayout, true);
        }

        // Builds other than forBluguard tint both scan buttons black.
        if(!Global_Value.forBluguard) {
            qrScanButton.setColorFilter(getResources().getColor(R.color.colorBlack));
            lanSearchButton.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
    }

    /**
     * Wires every touch and click handler on the form; label taps double as hidden triggers for
     * the speed test, the UID QR code and the drag test screen.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {
        // A long press on either logo opens the saved gateway chooser; returning false leaves the
        // long press unconsumed.
        logoImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showGatewayChooser();
                return false;
            }
        });

        logoLandImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showGatewayChooser();
                return false;
            }
        });

        uidEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The UID cursor is hidden from onCreateView on; a tap shows it and the next text
                // change hides it again.
                uidEdit.setCursorVisible(true);
            }
        });
        uidEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                uidEdit.setCursorVisible(false);
            }
        });
        uidEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // NEXT or DONE on the keyboard moves focus down UID, name, account, password with
                // the cursor at the end of the text; returning false leaves the keyboard's default
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    nameEdit.requestFocus();
                    nameEdit.setSelection(nameEdit.getText().length());
                }
                return false;
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    accountEdit.requestFocus();
                    accountEdit.setSelection(accountEdit.getText().length());
                }
                return false;
            }
        });

        accountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordEdit.requestFocus();
                    passwordEdit.setSelection(passwordEdit.getText().length());
                }
                return false;
            }
        });

        qrScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan result is read back in onActivityResult through
                // IntentIntegrator.parseActivityResult.
                IntentIntegrator scanResultParser = new IntentIntegrator(getActivity());
                scanResultParser.initiateScan();
            }
        });

        eyeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While a finger is down the password shows as plain text; lifting it masks it
                // again. The cursor is put back at the end after every event, and returning true
                // consumes the touch.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        passwordEdit.setTransformationMethod(null);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                        break;
                    }
                }
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                return true;
            }
        });

        lanSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lanSearcher.search(true);
            }
        });

        uidText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arms shake detection only before the speed test is on and while no sensor
                // manager is held, so repeated taps do not register a second listener.
                if (!Global_Value.connectSpeedTest && sensorManager == null) {
                    startShakeDetection();
                }
            }
        });

        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name label sets the first of the three flags that resetConnectState checks.
                connectFlagUid = true;
                resetConnectState();
                // Counts every tap; from the tenth on, each tap installs a long press that
                // replaces the screen content with DragTestFragment, while taps one to nine add
                // nothing.
                if (++nameClickCount >= 10) {
                    nameText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            getFragmentManager().beginTransaction().replace(android.R.id.content, new DragTestFragment()).commit();
                            return true;
                        }
                    });
                }
            }
        });

        accountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectFlagAccount = true;
                resetConnectState();

                // Once the speed test is on, this label shows the UID as a QR code, but only when
                // the UID field is not empty.
                if (Global_Value.connectSpeedTest) {
                    if (!uidEdit.getText().toString().isEmpty()) {
                        showQrDialog();
                    }
                }
            }
        });

        passwordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectFlagPassword = true;
                resetConnectState();
                // On the tap that completes the three flags the tester was built just above, so it
                // starts at once.
                if (loginCallback != null) {
                    loginCallback.start();
                }
            }
        });

        guideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guide opens a help dialog chosen by build flag; forSiSolar wraps a PDF path
                // in an online document viewer address and shows it in an IconAdapter dialog under
                // the url argument.
                if (Global_Value.forAirLive) {
                    DialogHelper.showPartnerDialog(getActivity());
                }else if(Global_Value.forSiSolar){
                    String googleDocsUrl = "http://docs.google.com/gview?embedded=true&url=";
                    String filePath = "https://www.partner.example/iothome/PSC03_JP.pdf";
                    String fullUrl = googleDocsUrl + filePath;
                    Bundle bundle = new Bundle();
                    bundle.putString("url", fullUrl);
                    DialogFragment dialog = new IconAdapter();
                    dialog.setArguments(bundle);
                    dialog.show(getFragmentManager(), "web");
                }else if(Global_Value.forIBlink){
                    DialogHelper.showResellerDialog(getActivity());
                }else if(Global_Value.forBluguard){
                    DialogHelper.showOemDialog(getActivity());
                }else{
                    DialogHelper.showDefaultDialog(getActivity());
                }
            }
        });

        guideLandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the portrait guide except there is no forBluguard branch;
                // setupLogoListeners hides both guides in that build.
                if (Global_Value.forAirLive) {
                    DialogHelper.showPartnerDialog(getActivity());
                }else if(Global_Value.forSiSolar){
                    String googleDocsUrl = "http://docs.google.com/gview?embedded=true&url=";
                    String filePath = "https://www.partner.example/iothome/PSC03_JP.pdf";
                    String fullUrl = googleDocsUrl + filePath;
                    Bundle bundle = new Bundle();
                    bundle.putString("url", fullUrl);
                    DialogFragment dialog = new IconAdapter();
                    dialog.setArguments(bundle);
                    dialog.show(getFragmentManager(), "web");
                }else if(Global_Value.forIBlink){
                    DialogHelper.showResellerDialog(getActivity());
                }else{
                    DialogHelper.showDefaultDialog(getActivity());
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four fields are required; a single empty field only shows a toast and
                // nothing is saved.
                if (uidEdit.getText().toString().isEmpty() || nameEdit.getText().toString().isEmpty() || accountEdit.getText().toString().isEmpty() || passwordEdit.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), R.string.string_message_cant_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                String userName = accountEdit.getText().toString();

                if (userName.equals("admin6666")) {
                    Global_Value.userFunc = false;
                    userName = "admin";
                }

                // The typed account is what gets saved, while userName, possibly changed above, is
                // what the session and MainActivity receive.
                AppPreferences.setUid(getActivity(), uidEdit.getText().toString());
                AppPreferences.setGatewayName(getActivity(), nameEdit.getText().toString());
                AppPreferences.setAccount(getActivity(), accountEdit.getText().toString());
                AppPreferences.setPassword(getActivity(), passwordEdit.getText().toString());

                GatewayInfo.setCurrentGatewayInfo(getActivity(), uidEdit.getText().toString(), nameEdit.getText().toString(), userName, passwordEdit.getText().toString());
                startMainActivity(uidEdit.getText().toString(), userName, passwordEdit.getText().toString());
            }
        });
    }

    /**
     * Only for the menu layout, where onCreateView looked up navView and drawerLayout. Every
     * submenu item closes the drawer and consumes the click; the setup item also starts
     * WizardActivity and clears the pending UID and IP.
     */
    private void setupNavMenu() {

        if (!Global_Value.loginMenu) return;

        Menu menu = navView.getMenu();
        for (int j = 0; j < menu.size(); j++) {
            MenuItem mi = menu.getItem(j);

            SubMenu subMenu = mi.getSubMenu();
            // Reads each top-level item's submenu, so every top-level item is expected to have
            // one.
            for (int i = 0; i < subMenu.size(); i++) {
                MenuItem subMenuItem = subMenu.getItem(i);

                subMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.setup) {
                            Intent i = new Intent(getActivity(), WizardActivity.class);
                            getActivity().startActivity(i);
                            DeviceCommands.pendingIp = "";
                            DeviceCommands.pendingUid = "";
                        }
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Starts a login for a chooser entry: its credentials go into DeviceCommands and the current
     * gateway (with an empty name), a RegisterDevice is created with the push id, and a new
     * LoginTask runs. Success stores the token and hands over to DeviceCommands.onLoginSucceeded;
     * a retry first stops the task and then does the same; failure closes the progress dialog and
     * asks whether to delete the gateway.
     */
    public void connectGateway(GatewayInfo mGatewayinfo){
        DeviceCommands.savedUserName = mGatewayinfo.userName;
        DeviceCommands.savedPassword = mGatewayinfo.password;
        GatewayInfo.setCurrentGatewayInfo(getActivity(), mGatewayinfo.uid, "", mGatewayinfo.userName, mGatewayinfo.password);

        // When no id is available the empty string is still passed on to RegisterDevice.
        registrationId = getRegistrationId();
        Global_Value.mRegisteredDevice = new RegisterDevice(getActivity(), registrationId);

        LoginTask.LoginCallback loginCallback = new LoginTask.LoginCallback() {
            @Override
            public void onLoginSuccess(String token) {
                DeviceCommands.storeToken(token);
                DeviceCommands.onLoginSucceeded(getActivity());
            }

            @Override
            public void onLoginFailed() {
                showDeleteConfirm();
            }

            @Override
            public void onLoginRetry(String token) {
                loginTask.stop();
                DeviceCommands.storeToken(token);
                DeviceCommands.onLoginSucceeded(getActivity());
            }
        };

        // Replaces any earlier task in the field; clearSession and the broadcast receiver act on
        // whichever task was started last.
        loginTask = new LoginTask(loginCallback, mGatewayinfo.userName, mGatewayinfo.password, mGatewayinfo.uid);
        loginTask.start(getActivity());
    }
    /**
     * Removes the entry at selectedGatewayIndex, which must be a valid index into gateways, saves
     * the shortened list as JSON and ends the session. The chooser is then reopened; it reloads
     * from storage, so it already lacks the removed entry, and the connect progress dialog is
     * closed last.
     */
    private void removeGateway() {
        gateways.remove(selectedGatewayIndex);
        GatewayInfo.getwayInfosToJsonAndSave(getActivity(), gateways);
        clearSession();
        showGatewayChooser();
        dismissConnectProgress();
    }

    /**
     * Builds an accelerometer listener and registers it at UI rate if the device has an
     * accelerometer. A reading above 17 m/s² on any axis counts as a shake; gravity alone gives
     * about 9.8 on one axis, so a hard shake is needed.
     */
    private void startShakeDetection() {
        shakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];

                    if (Math.abs(x) > 17 || Math.abs(y) > 17 || Math.abs(z) > 17) {
                        // Each qualifying reading starts its own thread. With the chooser open,
                        // the shake closes it and asks for storage permission so the backup dialog
                        // can open; otherwise it sets all three flags and runs resetConnectState
                        // on the UI thread, which turns on the speed test and unregisters this
                        // listener.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                    //震動0.3秒
                                    vibrator.vibrate(300);

                                    if (lanDialogShowing) {
                                        if (lanDialog != null && lanDialog.isShowing()) {
                                            lanDialog.dismiss();
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pendingBackupRestore = true;
                                                requestStoragePermission();
                                            }
                                        });
                                    } else {
                                        connectFlagUid = true;
                                        connectFlagAccount = true;
                                        connectFlagPassword = true;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                resetConnectState();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // Any exception in the shake thread is only printed; the
                                    // listener stays registered.
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * Closes the connect progress first; OK removes the selected gateway, Cancel only ends the
     * session and keeps the entry.
     */
    private void showDeleteConfirm() {
        dismissConnectProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.string_message_error_connect_gateway_delete);
        builder.setPositiveButton(getActivity().getString(R.string.string_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeGateway();
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.string_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearSession();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Set by taps on the name, account and password labels, or all at once by a shake;
     * resetConnectState enables the speed test when all three are true.
     */
    private Boolean connectFlagUid = false;
    private Boolean connectFlagAccount = false;
    private Boolean connectFlagPassword = false;
    /**
     * True from opening the gateway chooser until it is dismissed; a shake while it is true leads
     * to the backup dialog instead of the speed test.
     */
    public Boolean lanDialogShowing = false;
    private AlertDialog lanDialog;

    /**
     * Saved gateways, reloaded from storage each time the chooser opens; removeGateway indexes it
     * with selectedGatewayIndex.
     */
    public ArrayList<GatewayInfo> gateways = new ArrayList<>();
    public EditText searchEdit;
    private ProgressDialog lanProgressDialog;
    /**
     * Shown by GatewayConnectListener before a connect and closed by a failed login, a removal or
     * dismissConnectProgress.
     */
    public ProgressDialog connectProgressDialog;
    public static ProgressDialog progressDialog;
    /**
     * Set by GatewayConnectListener to the tapped tile's position within the adapter's list.
     */
    public int selectedGatewayIndex = 0;
    public int nameClickCount = 0;
    private CountDownTimer lanTimer;
    private GatewayAdapter gatewayAdapter;
    private GridView gatewayGrid;

    /**
     * Opens the saved gateway chooser, closing any open one first. The list is reloaded and shown
     * in a grid, and a long press on the header swaps it for a search box that refilters the grid
     * on every keystroke.
     */
    private void showGatewayChooser() {
        if (lanDialog != null && lanDialog.isShowing()) {
            lanDialog.dismiss();
        }

        gateways = GatewayInfo.getGatewayInfos(getActivity());
        AlertDialog.Builder lanBuilder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.view_gateway_chose, null);
        final TextView gatewayText = (TextView) view.findViewById(R.id.text1);
        ImageView searchImage = (ImageView) view.findViewById(R.id.img_search);

        searchEdit = (EditText) view.findViewById(R.id.search_edit);
        final LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);

        ViewUtil.scaleText(getActivity(), gatewayText);
        ViewUtil.scaleText(getActivity(), searchEdit);
        ViewUtil.scaleImage(getActivity(), searchImage);
        gatewayGrid = (GridView) view.findViewById(R.id.grid);
        gatewayAdapter = new GatewayAdapter(gateways, "");
        gatewayGrid.setAdapter(gatewayAdapter);

        lanBuilder.setView(view);

        lanDialog = lanBuilder.create();
        lanDialog.show();
        lanDialogShowing = true;
        lanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // After a dismiss isShowing is false, so this clears lanDialogShowing.
                lanDialogShowing = lanDialog.isShowing();
            }
        });

        gatewayText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                gatewayText.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, 0);

                return true;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Upper-casing here and upper-casing each entry in GatewayAdapter makes the filter
                // ignore case; typing ab becomes AB and matches a UID xAb12 read as XAB12.
                String input = searchEdit.getText().toString().toUpperCase();

                // A fresh adapter per keystroke, always filtering the full gateways list rather
                // than the previous result.
                gatewayAdapter = new GatewayAdapter(gateways, input);
                gatewayGrid.setAdapter(gatewayAdapter);

            }
        });

    }

    /**
     * Grid adapter over saved gateways, optionally filtered by a search text; every position it
     * hands out refers to its own possibly filtered list.
     */
    class GatewayAdapter extends BaseAdapter{
        /**
         * Gives GatewayConnectListener, a separate class, a way back to this fragment.
         */
        final LoginFragment fragment = LoginFragment.this;
        private ArrayList<GatewayInfo> gatewayList;
        public GatewayAdapter (ArrayList<GatewayInfo> input, String search) {

            // An empty search uses the input list itself; any other search builds a new list of
            // the matching entries.
            if (!search.isEmpty()){
                ArrayList<GatewayInfo> searchList = new ArrayList<>();

                for (GatewayInfo gatewayInfo : input) {
                    String uid = gatewayInfo.uid;
                    String name = gatewayInfo.gatewayName;
                    //check uid or name contains the search text, ignoring case
                    if (uid.toUpperCase().contains(search) || name.toUpperCase().contains(search)){
                        searchList.add(gatewayInfo);
                    }
                }

                gatewayList = searchList;
            }else {
                gatewayList = input;
            }
        }
        @Override
        public int getCount() {
            return gatewayList.size();
        }

        @Override
        public Object getItem(int i) {
            // No item objects are exposed; getView reads gatewayList directly by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int listPosition, View view, ViewGroup parent) {

            final GatewayInfo gatewayInfo = gatewayList.get(listPosition);
            final String uid = gatewayInfo.uid;
            final String name = gatewayInfo.gatewayName;
            final String password = gatewayInfo.password;
            final String account = gatewayInfo.userName;

            // A new row view is inflated on every call; the recycled view passed in is not reused.
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_gateways, parent, false);
            LinearLayout backGround = (LinearLayout) view.findViewById(R.id.background);
            ImageView deleteImg = (ImageView) view.findViewById(R.id.delete_img);
            TextView uidText = (TextView) view.findViewById(R.id.uid);
            TextView nameText = (TextView) view.findViewById(R.id.name);

            ViewUtil.scaleView(getActivity(), backGround);
            ViewUtil.scaleImage(getActivity(), deleteImg);
            ViewUtil.scaleText(getActivity(), uidText);
            ViewUtil.scaleText(getActivity(), nameText);

            uidText.setText(uid);
            nameText.setText(name);


            // Tapping the tile's delete image shows progress and, after a short delay, tries to
            // connect with this entry; a failed login then offers to remove it.
            deleteImg.setOnClickListener(new GatewayConnectListener(this, listPosition, gatewayInfo));

            // Tapping the tile itself only copies the entry into the form, hides the search
            // keyboard if a search box exists and closes the chooser; it does not log in.
            backGround.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    uidEdit.setText(uid);
                    accountEdit.setText(account);
                    nameEdit.setText(name);
                    passwordEdit.setText(password);

                    if (searchEdit != null) {
                        //close keyboard
                        ViewUtil.hideKeyboard(getActivity(), searchEdit.getWindowToken());
                    }

                    if (lanDialog != null && lanDialog.isShowing()) {
                        lanDialog.dismiss();
                    }
                }
            });

            return view;
        }
    }

    /**
     * Restore replaces the stored gateway list string with the backup file's text, but only when
     * that text is non-empty. Backup writes the stored string to the file and shows Done only when
     * lastBackupWritten says the write succeeded.
     */
    private void showBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Backup Gateway List");
        builder.setPositiveButton("Restore", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String backupData = ViewUtil.readTextFile(getActivity(), "gatewaylist_backup.txt");
                if (!backupData.isEmpty()) {
                    AppPreferences.setGatewayInfo(getActivity(), backupData);
                    Toast.makeText(getActivity(), "Done", Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton("Backup", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String gatewayInfo = AppPreferences.getGatewayInfo(getActivity());
                backupGatewayList(gatewayInfo);

                if (lastBackupWritten) {
                    Toast.makeText(getActivity(), "Done", Toast.LENGTH_SHORT).show();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces any earlier spinner and timer, so at most one search spinner is shown and it closes
     * itself after 5 s.
     */
    private void showLanSearching() {
        dismissLanDialog();

        startLanTimer();
        lanProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_message_lan_searching));
    }

    /**
     * Shows the UID as a QR code above its text; OK only closes the dialog.
     */
    private void showQrDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setVerticalGravity(Gravity.CENTER);

        ImageView qrImage = new ImageView(getActivity());
        generateQrCode(qrImage);
        linearLayout.addView(qrImage);

        TextView uidText = new TextView(getActivity());
        uidText.setGravity(Gravity.CENTER);
        uidText.setText(uidEdit.getText().toString());
        linearLayout.addView(uidText);

        builder.setView(linearLayout);

        builder.setPositiveButton(R.string.string_button_ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startLanTimer() {
        cancelLanTimer();
        // 5000 ms in total with 1000 ms ticks; ticks do nothing, and onFinish closes the search
        // spinner if no result closed it first.
        lanTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                dismissLanDialog();
            }
        }.start();
    }

    /**
     * Cancels the running LoginTask and clears the shared Global_Value state; loginTask must
     * already be set, so this follows a connectGateway call.
     */
    private void clearSession() {
        loginTask.cancel();
        Global_Value.Clear();
    }

    /**
     * Handles local broadcasts with action tag; the int extra cmd picks the action, and a missing
     * cmd reads as 0 and falls to the default branch.
     */
    private BroadcastReceiver gatewayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            int cmd = extras.getInt("cmd");

            // cmd 230 stops the running login task, 78 reapplies the orientation layout, 229
            // removes the selected gateway, and 242 opens the backup dialog when a shake is
            // waiting for it.
            switch (cmd) {
                case 230:
                    loginTask.stop();
                    break;
                case 78:
                    updateLayoutForOrientation();
                    break;
                case 229:
                    removeGateway();
                    break;
                case 242:
                    // The flag is cleared before showing, so a repeated broadcast does not open a
                    // second backup dialog.
                    if (pendingBackupRestore) {
                        pendingBackupRestore = false;
                        showBackupDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void cancelLanTimer() {
        if (lanTimer != null) {
            lanTimer.cancel();
            lanTimer = null;
        }
    }

    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 100;

    /**
     * Without write permission it asks for it with request code 100; with it, the backup dialog
     * opens only if a shake asked for one. At startup pendingBackupRestore is false, so only the
     * request can happen.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            if (pendingBackupRestore) {
                showBackupDialog();
            }
        }
    }

    /**
     * Applies the layout for Global_Value.landScapeMode: scan buttons at 27 times the screen scale
     * in landscape or 35 times in portrait, then ViewUtil scaling, plus the matching logo layout;
     * at scale 2.0 the buttons get 54 or 70 before scaleImage.
     */
    public void updateLayoutForOrientation() {
        if (Global_Value.landScapeMode) {
            int newSize = (int) (27 * ViewUtil.getScale(getActivity()));
            lanSearchButton.getLayoutParams().height = newSize;
            lanSearchButton.getLayoutParams().width = newSize;
            qrScanButton.getLayoutParams().height = newSize;
            qrScanButton.getLayoutParams().width = newSize;
            ViewUtil.scaleImage(getActivity(), lanSearchButton);
            ViewUtil.scaleImage(getActivity(), qrScanButton);
            logoLandLayout.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            int newSize = (int) (35 * ViewUtil.getScale(getActivity()));
            lanSearchButton.getLayoutParams().height = newSize;
            lanSearchButton.getLayoutParams().width = newSize;
            qrScanButton.getLayoutParams().height = newSize;
            qrScanButton.getLayoutParams().width = newSize;
            ViewUtil.scaleImage(getActivity(), lanSearchButton);
            ViewUtil.scaleImage(getActivity(), qrScanButton);
            logoLandLayout.setVisibility(View.GONE);
            logoLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only inflates and binds views; all setup waits for onActivityCreated, when the host activity
     * exists.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The menu variant inflates a layout with a navigation drawer; only then are navView and
        // drawerLayout looked up.
        View view = inflater.inflate(Global_Value.loginMenu ? R.layout.layout_login_menu : R.layout.fragment_login_new, container, false);
        backgroundLayout = (LinearLayout) view.findViewById(R.id.background);
        LinearLayout scanLayout = (LinearLayout) view.findViewById(R.id.layout_scan);

        logoImage = (ImageView) view.findViewById(R.id.logo);
        logoLandImage = (ImageView) view.findViewById(R.id.logo_land);
        guideImage = (ImageView) view.findViewById(R.id.guide);
        guideLandImage = (ImageView) view.findViewById(R.id.guide_land);
        lanSearchButton = (ImageView) view.findViewById(R.id.lan_search);
        qrScanButton = (ImageView) view.findViewById(R.id.qr_scan);
        eyeButton = (ImageView) view.findViewById(R.id.btn_eye);
        textLayout = (LinearLayout) view.findViewById(R.id.text_layout);
        loginLayout = (LinearLayout) view.findViewById(R.id.login_layout);
        logoLandLayout = (RelativeLayout) view.findViewById(R.id.logo_layout_land);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        logoLayout = (RelativeLayout) view.findViewById(R.id.logo_layout);
        uidText = (TextView) view.findViewById(R.id.text_uid);
        nameText = (TextView) view.findViewById(R.id.text_name);
        accountText = (TextView) view.findViewById(R.id.text_account);
        passwordText = (TextView) view.findViewById(R.id.text_password);
        loginButton = (TextView) view.findViewById(R.id.login);
        uidEdit = (EditText) view.findViewById(R.id.edit_uid);
        nameEdit = (EditText) view.findViewById(R.id.edit_name);
        accountEdit = (EditText) view.findViewById(R.id.edit_account);
        passwordEdit = (EditText) view.findViewById(R.id.edit_password);
        uidEdit.setCursorVisible(false);
        scrollingImageView = (ScrollingImageView) view.findViewById(R.id.scrollingImageView);

        if (Global_Value.loginMenu) {

            navView = (NavigationView) view.findViewById(R.id.nav_view);
            drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        }

        return view;
    }
    
    @Override
    public void onDestroy() {
        // Recycles each bitmap held by the scrolling background and requests garbage collection
        // before the fragment is destroyed.
        for (Bitmap i : scrollingImageView.bitmaps) {
            i.recycle();
        }
        
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Undoes the receiver registration made in onResume and stops shake detection while
        // paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gatewayReceiver);
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter gatewayFilter = new IntentFilter(LoginFragment.tag);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, gatewayFilter);
        // Orientation is recomputed on every resume so the layout matches the current rotation.
        Global_Value.landScapeMode = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
        updateLayoutForOrientation();
        // Forgets the sensor manager so the UID label can arm shake detection again; onPause
        // already unregistered the listener.
        sensorManager = null;
        // 若有待連線的 UID 或 IP，自動填入登入欄位
        if (!DeviceCommands.pendingUid.isEmpty() || !DeviceCommands.pendingIp.isEmpty()) {
            // A pending UID wins over a pending IP; name, account and password get fixed defaults,
            // and both pending values are cleared so the fill happens once.
            uidEdit.setText(DeviceCommands.pendingUid.isEmpty() ? DeviceCommands.pendingIp : DeviceCommands.pendingUid);
            nameEdit.setText("PSC05");
            accountEdit.setText("admin");
            passwordEdit.setText("888888");
            DeviceCommands.pendingIp = "";
            DeviceCommands.pendingUid = "";
        }
    }

    /**
     * Runs setup in order once the activity exists: permission check, landscape tweak, scaling,
     * restoring state (which can already start MainActivity), listeners, drawer menu, logo sizing,
     * then DeviceCommands.initDevice. applyLandscapeLayout runs before scaleLayouts so the smaller
     * scan button sizes are scaled as well.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestStoragePermission();
        applyLandscapeLayout();
        scaleLayouts();
        initLoginState();
        setListeners();
        setupNavMenu();
        setupLogoListeners();
        DeviceCommands.initDevice(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A null result means the request was not a scan, and null contents mean the scan was
        // cancelled; a scanned code becomes the UID and the other fields are cleared.
        if (scanResult != null && scanResult.getContents() != null) {
            uidEdit.setText(scanResult.getContents());
            clearInputFields();
        }
    }
}
