/*
 * Exercises SettingFragment against a gateway server started for each test, inside a bare Activity
 * whose content view is rebuilt to carry the background, moving picture and lock views that the
 * page reaches through MainFragment's static fields. setUp clears Global_Value, starts the server
 * and records broadcasts addressed to MainActivity into main. Each test then calls open, which
 * optionally sets the firmware version, logs in and loads data, fills in the account and gateway
 * details and shows the page. Interaction goes through click, type and ok, which idle the main
 * looper; results are read back from the server with setting and stored and awaited with
 * Wait.until. tearDown takes the activity through pause, stop and destroy before stopping the
 * server.
 */
package app.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.webkit.WebView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.GatewayInfo;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.RegisterDevice;
import alnenix.com.Main.MainProgram.EventProcessor;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Util.GPSService;
import alnenix.com.Main.view.ScrollingImageView;
import app.gateway.DeviceCommands;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;
import testsupport.Broadcasts;
import testsupport.GatewaySession;
import testsupport.TestGateway;
import testsupport.Wait;

/**
 * The settings page against the stand-in gateway, hosted as the main screen hosts it: under the
 * main screen's background, lock icon and moving picture, with the gateway's data loaded and the
 * phone's registration and the gateway's credentials set as the login leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private GatewayServer gateway;
    /**
     * Kept so that tearDown can take the activity through the end of its lifecycle.
     */
    private ActivityController<Activity> host;
    private Activity activity;
    private SettingFragment page;
    /**
     * Intents broadcast to MainActivity; open clears the list after login, so tests see only the
     * broadcasts the page causes.
     */
    private List<Intent> main;

    @Before
    public void setUp() throws Exception {
        Global_Value.Clear();
        gateway = TestGateway.start();
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        // Recording starts before login, which is why open clears the list afterwards.
        main = Broadcasts.record(activity, "MainActivity");
    }

    /** The pages stop listening (LocalBroadcastManager outlives the test). */
    @After
    public void tearDown() {
        host.pause().stop().destroy();
        gateway.stop();
    }

    /** Logs in, loads the gateway's data (on firmware version, when given) and shows the page. */
    private void open(Double version) throws Exception {
        // Only a non-null version overwrites the server's firmware version; the 1.9 test uses this
        // to reach the controls tied to older firmware.
        if (version != null) {
            gateway.state().run("set", new JSONObject().put("gateway", new JSONObject().put("version", version)));
        }
        GatewaySession.logInAndLoad(activity, gateway);
        DeviceCommands.userName = "admin";
        DeviceCommands.password = "888888";
        // Set after logInAndLoad and before show, so the page finds them when it builds its view.
        Global_Value.gatewayInfo = new GatewayInfo(gateway.state().uid());
        Global_Value.gatewayInfo.gatewayName = "Home";
        Global_Value.mRegisteredDevice = new RegisterDevice(activity, "phone-1");
        Global_Value.mRegisteredDevice.username = "alice";
        Global_Value.mRegisteredDevice.email = "alice@home.example";
        main.clear();
        show();
    }

    /** Shows a new settings page, as the main screen's pager does. */
    private void show() {
        // Removing the previous page first leaves only one SettingFragment listening when a test
        // shows a fresh one.
        if (page != null) {
            activity.getFragmentManager().beginTransaction().remove(page).commitNow();
        }
        LinearLayout background = new LinearLayout(activity);
        background.setId(R.id.background);
        ScrollingImageView moving = new ScrollingImageView(activity, null);
        moving.setId(R.id.scrollingImageView);
        ImageView lock = new ImageView(activity);
        lock.setId(R.id.lock);
        FrameLayout content = new FrameLayout(activity);
        // A generated id keeps the container distinct from the three views that have fixed ids.
        content.setId(View.generateViewId());
        background.addView(moving);
        background.addView(lock);
        background.addView(content);
        activity.setContentView(background);
        // The page reaches these views through MainFragment's static fields, which are assigned
        // here before the page is added, so they point into the current layout.
        MainFragment.bgLayout = background;
        MainFragment.scrollingBackground = moving;
        MainFragment.lockIcon = lock;
        page = new SettingFragment();
        activity.getFragmentManager().beginTransaction().add(content.getId(), page).commitNow();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return page.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Uses getLatestDialog, so it returns whichever dialog opened last, cast to AlertDialog.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The gateway's stored collection name. */
    private JSONArray stored(String name) {
        try {
            return gateway.state().getAll().getJSONArray(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The gateway's setting key, as text. */
    private String setting(String key) {
        try {
            // String.valueOf turns a missing key into the text null, so a comparison with an
            // expected string fails instead of throwing.
            return String.valueOf(gateway.state().getAll().getJSONObject("gateway").opt(key));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pageShowsTheGatewaysSettings() throws Exception {
        open(null);
        assertEquals("Home", text(R.id.title));
        assertEquals("2.1 2019-05-28", text(R.id.editText3_1));
        assertEquals("standin-gateway", text(R.id.editText3_6));
        assertEquals(gateway.state().uid(), text(R.id.editText3_5));
        assertEquals("alice", text(R.id.editText1_1));
        assertEquals("alice@home.example", text(R.id.editText1_2));
        assertEquals("25.03, 121.56", text(R.id.editText3_4));
        // The time zone text is filled in after a reply from the server, so it is awaited before
        // being compared.
        Wait.until("the time zone", 10000, () -> !text(R.id.editText3_2).isEmpty());
        assertEquals("(GMT-06:00) Middle America", text(R.id.editText3_2));
        // opening the network section asks for the network the gateway joined
        click(R.id.btn3);
        Wait.until("the Wi-Fi network", 10000, () -> text(R.id.editText3_3).contains("HomeNet"));
        assertEquals("STA mode HomeNet", text(R.id.editText3_3));
    }

    @Test
    public void timeZoneAndTimeServerAreSavedAndReadBack() throws Exception {
        open(null);
        click(R.id.btn3_2);
        Wait.until("the time dialog", 10000, () -> dialog() != null && dialog().findViewById(R.id.ntp_timezone) != null);
        AlertDialog ntp = dialog();
        // With no firmware version set, the time dialog has no daylight-saving box; the version
        // 1.9 test finds one.
        assertEquals(null, ntp.findViewById(R.id.ntp_dst));
        ((Spinner) ntp.findViewById(R.id.ntp_timezone)).setSelection(30);
        ((Spinner) ntp.findViewById(R.id.ntp_server)).setSelection(0);
        ((NumberPicker) ntp.findViewById(R.id.ntp_sync)).setValue(12);
        // Spinner position 30 is expected on the server as timezone 31 and on the page as
        // GMT+08:00, server position 0 as the first NTP host, and picker value 12 as ntpsynctime.
        ntp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until("the new time zone", 10000, () -> text(R.id.editText3_2).equals("(GMT+08:00) Taipei"));
        assertEquals("31", setting("timezone"));
        assertEquals("de.pool.ntp.org", setting("ntpserver"));
        assertEquals("12", setting("ntpsynctime"));
    }

    @Test
    public void belowVersion2SunriseDoSceneAndDaylightSavingAreSavedAndReadBack() throws Exception {
        open(1.9);
        // Recording starts here, so the single redraw broadcast it expects comes from the settings
        // change; its update extra is 100.
        List<Intent> devices = Broadcasts.record(activity, "DeviceFragment");
        click(R.id.chb_sun);
        click(R.id.chb_do_scene);
        Wait.until("both settings", 10000, () -> setting("enableastclock").equals("1") && setting("doscenemode").equals("1"));
        Wait.until("the device page's redraw", 10000, () -> devices.size() == 1);
        assertEquals(100, devices.get(0).getIntExtra("update", -1));

        // a new page that knows neither asks the gateway
        Global_Value.sunrisesunsetEnable = -1;
        Global_Value.gDoSceneMode = -1;
        show();
        Wait.until("the boxes", 10000, () -> ((CheckBox) view(R.id.chb_sun)).isChecked() && ((CheckBox) view(R.id.chb_do_scene)).isChecked());

        click(R.id.btn3_2);
        Wait.until("the time dialog", 10000, () -> dialog() != null && dialog().findViewById(R.id.ntp_dst) != null);
        ((CheckBox) dialog().findViewById(R.id.ntp_dst)).setChecked(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until("daylight saving", 10000, () -> setting("daylightsaving_enable").equals("1"));
        // Turning daylight saving on also stores a savingtime array of six numbers, which the test
        // compares as text.
        assertEquals("[3,31,2,10,27,3]", setting("savingtime"));
    }

    /**
     * Types into the latest dialog, not into the page.
     */
    private void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Waits for the dialog whose message mentions logging in again and confirms it; the network
     * tests then expect a 61 broadcast to MainActivity.
     */
    private void logInAgain() {
        Wait.until("the log-in note", 10000, () -> String.valueOf(shadowOf(dialog()).getMessage()).contains("log in again"));
        ok();
    }

    /** Picks item which of the Wi-Fi mode list. */
    private void wifiMode(int which) {
        // Opens the mode list from btn3_3 and clicks position which; in these tests 0 leads to the
        // AP form, 1 to a scan list, and 2 turns Wi-Fi off.
        click(R.id.btn3_3);
        shadowOf(dialog()).clickOnItem(which);
        idle();
    }

    @Test
    public void wifiApStaFromTheScanAndOffAreSetOnTheGateway() throws Exception {
        open(null);
        wifiMode(0);
        type(R.id.password, "gateway#pass-2");
        ok();
        // With the SSID left empty, the form is refused by a toast and nothing is saved, so the
        // mode list is opened again.
        assertEquals("Please enter the network name (SSID)", ShadowToast.getTextOfLatestToast());
        wifiMode(0);
        type(R.id.ssid, "My Gateway");
        type(R.id.password, "gateway#pass-2");
        ok();
        Wait.until("AP mode", 10000, () -> setting("wifimode").equals("AP"));
        assertEquals("My Gateway", setting("apssid"));
        assertEquals("gateway#pass-2", setting("appwd"));
        // the PSC05 gateway's network changed: log in again
        logInAgain();
        assertTrue(Broadcasts.has(main, 61));

        wifiMode(1);
        // The scan list is filled from a reply, so the wait is for its four items; item 1 then
        // puts its SSID into the login field.
        Wait.until("the scanned networks", 10000, () -> shadowOf(dialog()).getItems() != null && shadowOf(dialog()).getItems().length == 4);
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals("Office 5G", ((EditText) dialog().findViewById(R.id.editText_login)).getText().toString());
        // Clearing the prefilled SSID checks that STA mode refuses an empty name the same way AP
        // mode does.
        type(R.id.editText_login, "");
        ok();
        assertEquals("Please enter the network name (SSID)", ShadowToast.getTextOfLatestToast());
        type(R.id.editText_login, "Office 5G");
        type(R.id.editText_password, "office#pass");
        type(R.id.editText_pwd_confirm, "office#pass");
        ok();
        Wait.until("STA mode on Office 5G", 10000, () -> setting("wifimode").equals("STA") && setting("stassid").equals("Office 5G"));
        assertEquals("office#pass", setting("stapwd"));
        logInAgain();

        wifiMode(2);
        Wait.until("Wi-Fi off", 10000, () -> setting("wifimode").equals("OFF"));
        // The page text is the mode, a space and the network name, as in STA mode HomeNet; with
        // Wi-Fi off the name is empty, leaving the trailing space.
        Wait.until("the page", 10000, () -> text(R.id.editText3_3).equals("OFF mode "));
    }

    @Test
    public void locationTypedOrFromGpsIsSavedAndALatitudePast90IsRefused() throws Exception {
        open(null);
        click(R.id.btn3_4);
        type(R.id.latitude, "95");
        type(R.id.longitude, "2.35");
        // The dialog is kept because the refusal clears its latitude field, and 95 never reaches
        // the server, which still holds 25.03.
        AlertDialog refused = dialog();
        ok();
        assertEquals("", ((EditText) refused.findViewById(R.id.latitude)).getText().toString());
        assertEquals("25.03", setting("astclock_lat"));

        // a lone minus sign, the start of a southern latitude, is not a number: nothing is saved
        click(R.id.btn3_4);
        type(R.id.latitude, "-");
        type(R.id.longitude, "2.35");
        ok();
        assertEquals("25.03", setting("astclock_lat"));
        assertEquals("121.56", setting("astclock_lon"));

        click(R.id.btn3_4);
        type(R.id.latitude, "48.85");
        type(R.id.longitude, "2.35");
        ok();
        Wait.until("the location read back", 10000, () -> text(R.id.editText3_4).equals("48.85, 2.35"));
        assertEquals("48.85", setting("astclock_lat"));
        assertEquals("2.35", setting("astclock_lon"));

        // GPS: with the permission, the button starts GPSService, whose fix fills the dialog
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.btn3_4);
        AlertDialog place = dialog();
        place.findViewById(R.id.btn_gps).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GPSService.class.getName(), started.getComponent().getClassName());
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service is created and started by hand with the intent the button produced; in
        // startCommand, 0 is the flags and 1 the start id.
        Robolectric.buildService(GPSService.class, started).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.868820);
        fix.setLongitude(151.209296);
        // in a language that writes decimals with a comma, the fix fills the dialog the same
        Locale language = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            shadowOf(locations).simulateLocation(fix);
            idle();
        } finally {
            Locale.setDefault(language);
        }
        // The fix is shown rounded to four decimals, -33.868820 as -33.8688 and 151.209296 as
        // 151.2093, with a dot even though the default locale used a comma.
        assertEquals("-33.8688", ((EditText) place.findViewById(R.id.latitude)).getText().toString());
        assertEquals("151.2093", ((EditText) place.findViewById(R.id.longitude)).getText().toString());
        place.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until("the fix saved", 10000, () -> setting("astclock_lat").equals("-33.8688"));
        assertEquals("151.2093", setting("astclock_lon"));
    }

    /** Two event polls, as MainActivity runs them: the protection bits come back with them. */
    private void pollTwice() {
        // The EventProcessor is unregistered after the two polls, so its receiver does not outlive
        // this helper.
        EventProcessor events = new EventProcessor(activity);
        for (int i = 0; i < 2; i++) {
            // Each poll asks for the events after the current sequence number and waits for a
            // batch to reach EventReceiver, then idles so the batch is handled before the next
            // pass reads currentSeq.
            int seq = Global_Value.currentSeq;
            List<Intent> batches = Broadcasts.record(activity, "EventReceiver");
            DeviceCommands.requestEvents(activity, seq + 1);
            Wait.until("a poll", 10000, () -> !batches.isEmpty());
            idle();
        }
        events.unregisterReceiver(activity);
    }

    @Test
    public void hostNameLockProtectionsAndAccountAreSavedAndReadBack() throws Exception {
        open(null);
        click(R.id.btn3_6);
        assertEquals("standin-gateway", ((EditText) dialog().findViewById(R.id.editText)).getText().toString());
        type(R.id.editText, "attic");
        ok();
        // The host name is awaited in Global_Value, then checked on the server and on the page.
        Wait.until("the host name read back", 10000, () -> "attic".equals(Global_Value.currentHostName));
        assertEquals("attic", setting("hostname"));
        assertEquals("attic", text(R.id.editText3_6));

        // the gateway's lock: the main screen's lock icon shows and the account can't be saved
        click(R.id.chb_gateway);
        Wait.until("the lock", 10000, () -> setting("enablelock").equals("1"));
        // This is the lock icon that show() placed in the activity's layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock).getVisibility());
        ((EditText) view(R.id.editText1_1)).setText("bob");
        // The typed account is refused while the gateway is locked; after unlocking, the same tap
        // stores it as the only registered device.
        click(R.id.editText1_4);
        assertEquals("The gateway is locked.", String.valueOf(shadowOf(dialog()).getMessage()));
        click(R.id.chb_gateway);
        Wait.until("the unlock", 10000, () -> setting("enablelock").equals("0"));
        click(R.id.editText1_4);
        Wait.until("the account saved", 10000, () -> stored("registeredDevices").length() == 1);
        assertEquals("bob", stored("registeredDevices").getJSONObject(0).getString("username"));

        // rooms and scenes protected, then the settings locked behind a new super password
        click(R.id.chb_room);
        click(R.id.chb_scene);
        click(R.id.chb_setting);
        type(R.id.super_password, "4321");
        type(R.id.super_password_confirm, "4321");
        ok();
        // The checkbox setting is compared as one number for the three boxes; the two polls then
        // bring the bits back into checkBoxInfo.
        Wait.until("the bits and the super password", 10000, () -> setting("checkbox").equals("152") && setting("SUpwd").equals("4321"));
        pollTwice();
        assertEquals(1, Global_Value.checkBoxInfo.pro_room);
        assertEquals(1, Global_Value.checkBoxInfo.user_lock);

        // the locked security section opens with the super password only
        click(R.id.btn4);
        // A wrong password shows a toast and leaves layout4_2 hidden; the super password set above
        // opens it.
        type(R.id.password, "1234");
        ok();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.layout4_2).getVisibility());
        click(R.id.btn4);
        type(R.id.password, "4321");
        ok();
        assertEquals(View.VISIBLE, view(R.id.layout4_2).getVisibility());
    }

    @Test
    public void backupRestoreRebootAndFirmwareUpdate() throws Exception {
        open(null);
        click(R.id.btn4_3);
        ok();
        Wait.until("the backup", 10000, () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting a room on the server after the backup gives the restore something to bring
        // back, so the rooms go from 1 to 2.
        gateway.state().run("delete", new JSONObject().put("rooms", new JSONArray().put(new JSONObject().put("title", "Living room"))));
        assertEquals(1, stored("rooms").length());

        ShadowToast.reset();
        List<Intent> devices = Broadcasts.record(activity, "DeviceFragment");
        click(R.id.btn4_4);
        // The restore is confirmed through two dialogs, and the data read again is checked in
        // roomInfos.
        ok();
        ok();
        Wait.until("the restore", 10000, () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, stored("rooms").length());
        Wait.until("the data read again", 10000, () -> !devices.isEmpty());
        assertEquals(2, Global_Value.roomInfos.size());

        click(R.id.btn4_2);
        ok();
        Wait.until("the reboot note", 10000, () -> String.valueOf(shadowOf(dialog()).getMessage()).contains("rebooting"));
        // The server counts reboot requests, and exactly one follows the confirm.
        assertEquals(1, gateway.state().reboots());
        ok();
        assertTrue(Broadcasts.has(main, 61));

        // Clicked without idling, so the progress dialog is still showing when it is checked; the
        // wait then covers the update until it closes and the version reads 2.2.
        view(R.id.btn3_1).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Wait.until("the update", 10000, () -> !progress.isShowing());
        assertEquals("2.2", setting("version"));
    }

    @Test
    public void cloudConnectAuthCodeAndDisconnect() throws Exception {
        open(null);
        // btn4_12 turning INVISIBLE marks that the socket settings have been read with no cloud
        // connection.
        Wait.until("the socket read", 10000, () -> view(R.id.btn4_12).getVisibility() == View.INVISIBLE);
        click(R.id.btn4_11);
        // Confirming with the checkbox unticked leaves socketaddr empty; with it ticked the server
        // gets an address and port, and the auth-code row shows.
        ok();
        assertEquals("", setting("socketaddr"));
        click(R.id.btn4_11);
        ((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
        ok();
        Wait.until("the auth code row", 10000, () -> view(R.id.btn4_12).getVisibility() == View.VISIBLE);
        assertEquals("shed.vendor.example", setting("socketaddr"));
        assertEquals("9088", setting("socketport"));

        click(R.id.btn4_12);
        Wait.until("the auth code", 10000, () -> dialog().findViewById(R.id.countdown_text) != null);
        // The auth-code dialog holds a six-digit code and, in editText2, the colon-separated value
        // the test expects from the server.
        assertTrue(((EditText) dialog().findViewById(R.id.editText)).getText().toString().matches("[0-9]{6}"));
        assertEquals("02:00:00:00:00:01", ((EditText) dialog().findViewById(R.id.editText2)).getText().toString());

        click(R.id.btn4_13);
        ok();
        // The disconnect is checked in steps: a 260 broadcast at once, the auth-code row hidden,
        // then a 207 broadcast once the server has cleared socketaddr.
        assertTrue(Broadcasts.has(main, 260));
        assertEquals(View.INVISIBLE, view(R.id.btn4_12).getVisibility());
        Wait.until("the end of the disconnect", 10000, () -> Broadcasts.has(main, 207));
        assertEquals("", setting("socketaddr"));
    }

    /** The PAN27's Modbus settings on the gateway. */
    private JSONObject pan27() {
        // The settings sit on the first device of interface 2; optJSONObject yields null instead
        // of throwing when a level is missing.
        return stored("interfaces").optJSONObject(2).optJSONArray("devices").optJSONObject(0).optJSONObject("pan27_info");
    }

    @Test
    public void pan27ModbusModeAddressAndSlaveRange() throws Exception {
        open(null);
        assertEquals(View.VISIBLE, view(R.id.layout7).getVisibility());
        assertEquals("5", text(R.id.edit_address));
        click(R.id.edit_address);
        // Item 6 of the address list is expected to become address 7, one more than its position.
        shadowOf(dialog()).clickOnItem(6);
        click(R.id.btn_pan27_commit);
        Wait.until("slave address 7 read back", 10000, () -> Global_Value.interfaces.get(2).devices.get(0).pan27Info.modbus_addr == 7);
        assertEquals(7, pan27().getInt("modbus_addr"));

        click(R.id.text_master);
        click(R.id.slave_address);
        ((NumberPicker) dialog().findViewById(R.id.range_from)).setValue(9);
        ((NumberPicker) dialog().findViewById(R.id.range_to)).setValue(19);
        // The pickers were set to 9 and 19, and the page shows 10 to 20, one above each picker
        // value; the server gets slave_min 10 and slave_max 20.
        ok();
        assertEquals("10 to 20", text(R.id.slave_address));
        click(R.id.btn_pan27_commit);
        Wait.until("master with its range", 10000, () -> pan27().optInt("slave_max") == 20 && pan27().optInt("modbus_is_slave") == 0);
        assertEquals(10, pan27().getInt("slave_min"));

        click(R.id.btn_reboot_usb);
        Wait.until("the dongle's reboot", 10000, () -> gateway.state().usbReboots() == 1);
    }

    @Test
    public void languageLogoutBackgroundWebPageAndDebugTools() throws Exception {
        open(null);
        click(R.id.btn2_1);
        // Item 7 of the language list is stored as de and shown as Deutsch, and the change sends
        // MainActivity a 61.
        shadowOf(dialog()).clickOnItem(7);
        idle();
        assertEquals("de", activity.getSharedPreferences("home_mate", Context.MODE_PRIVATE).getString("lang", ""));
        assertEquals("Deutsch", text(R.id.editText2_1));
        assertTrue(Broadcasts.has(main, 61));
        Locale.setDefault(Locale.US);
        main.clear();
        click(R.id.btn_logout);
        assertTrue(Broadcasts.has(main, 61));

        // the background strip: a picture becomes the main screen's background, the last tile asks for a photo
        LinearLayout strip = (LinearLayout) view(R.id.scrollchild_layout);
        // Tile 2 of the strip is saved as bg_pic_3 and painted onto the background view that
        // show() created.
        strip.getChildAt(2).performClick();
        idle();
        assertEquals("bg_pic_3", AppPreferences.getBackgroundName(activity));
        assertTrue(activity.findViewById(R.id.background).getBackground() != null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With camera permission granted, the strip's last tile sends MainActivity a 65 instead of
        // choosing a picture.
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        idle();
        assertTrue(Broadcasts.has(main, 65));

        click(R.id.btn4_5);
        IconAdapter web = (IconAdapter) activity.getFragmentManager().findFragmentByTag("web");
        // The web page is an IconAdapter fragment tagged web, whose WebView loads the gateway
        // server's local address and port, with the account name in its arguments.
        assertEquals("http://127.0.0.1:" + gateway.getPort(), shadowOf((WebView) web.getView()).getLastLoadedUrl());
        assertEquals("admin", web.getArguments().getString("account"));
        web.dismiss();
        idle();

        // ten taps on the title and a long press show the debug tools
        for (int i = 0; i < 10; i++) {
            click(R.id.title);
        }
        view(R.id.title).performLongClick();
        idle();
        assertTrue(Global_Value.DebugMode);
        assertEquals(View.VISIBLE, view(R.id.bg12).getVisibility());
        // bg12 and bg13 each send MainActivity a broadcast: 27 after the diagnostics reply
        // arrives, 94 at once.
        click(R.id.bg12);
        Wait.until("the diagnostics", 10000, () -> Broadcasts.has(main, 27));
        click(R.id.bg13);
        assertTrue(Broadcasts.has(main, 94));
    }
}
