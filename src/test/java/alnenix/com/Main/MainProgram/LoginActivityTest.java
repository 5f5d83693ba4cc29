/*
 * Walks the login screen and the main screen the way a user meets them, against a gateway server
 * that the App harness starts in setUp and closes in tearDown. Most tests log in and then check
 * two sides: what the gateway records (registrations, command run counts, channel values) and what
 * the app shows (dialogs, toasts, pages, started activities). Robolectric's main looper runs only
 * when told to, so idle() and waitFast() advance it explicitly. Global_Value and the default
 * locale outlive a test, so tearDown puts back what some tests change.
 */
package alnenix.com.Main.MainProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;
import com.google.android.gms.iid.InstanceID;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Test.Drag.DragTestFragment;
import alnenix.com.Main.Util.AppPreferences;
import alnenix.com.Main.Wizard.WizardActivity;
import app.gateway.DeviceCommands;
import app.macro.DeviceFragment;
import app.macro.MacroFragment;
import app.macro.SceneListFragment;
import app.macro.SettingFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;
import testsupport.App;
import testsupport.OnScreen;
import testsupport.Pagers;
import testsupport.Wait;

/** The start, as the user meets it from LoginActivity, on the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LoginActivityTest {

    private App app;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        app = App.start();
        // login is the LoginActivity the harness starts. Tests that log out replace it with the
        // newly opened login screen.
        login = app.login.get();
    }

    @After
    public void tearDown() {
        // These statics persist between tests. The drawer flag, the speed-test flag and the German
        // locale set by some tests are reset here.
        Global_Value.loginMenu = false;
        Global_Value.connectSpeedTest = false;
        Locale.setDefault(Locale.US);
        app.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits with the looper's clock running fast (a second per 20 ms), for the once-a-second poll. */
    private static void waitFast(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper clock by a second and sleeps 20 ms of real time so
        // network threads can answer. After 20 s of real time the assertion fails and names the
        // awaited condition. For example, a condition met on the fifth round has moved the looper
        // clock 5 s in about 100 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(20);
        }
    }

    private static AlertDialog dialog() {
        // Robolectric keeps the most recently shown alert dialog, so tests call this right after
        // the action that should open one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Whether a shown TextView under view reads text. */
    private static boolean shows(View view, String text) {
        // Searches child views depth first and stops at the first shown TextView whose whole text
        // equals text. A matching view that is hidden does not count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private String field(int id) {
        return app.text(id).getText().toString();
    }

    private boolean registered(String token) {
        try {
            // Matches by substring over the serialized registeredDevices array, so the token
            // counts as registered if it appears anywhere in it.
            return app.gateway.state().getAll().getJSONArray("registeredDevices").toString().contains(token);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String phoneToken() throws Exception {
        // Uses the sender id constant from GcmRegistrationFragment, so the token is the one the
        // app registers with the gateway.
        return InstanceID.getInstance(login).getToken(GcmRegistrationFragment.GCM_ID, "GCM", null);
    }

    @Test
    public void loginScreenInThePreferencesLanguageRefusesAnEmptyField() {
        // The language and region saved in the home_mate preferences are read when a LoginActivity
        // is created, so the screen opened next runs in German.
        login.getSharedPreferences("home_mate", Context.MODE_PRIVATE).edit().putString("lang", "de").putString("region", "DE").commit();
        Activity german = app.open(LoginActivity.class, null).get();
        assertEquals(Locale.GERMANY, german.getResources().getConfiguration().locale);
        assertTrue(german.findViewById(R.id.login).isShown());

        // The gateway name is left empty. The click is refused with the cannot-be-empty toast, the
        // activity stays open and no main screen is started.
        app.fill(app.address(), "", "admin", "888888");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.string_message_cant_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(App.started(login, MainActivity.class.getName()));
    }

    @Test
    public void loginByAddressShowsTheFourPagesAndKeepsPolling() throws Exception {
        MainActivity main = app.logIn(app.address(), "Home");
        assertTrue(login.isFinishing());
        // with the full update in, the main screen reads the firmware status and the data again
        // (cmd 204) at once; the reloads the phone's registration causes come seconds later
        Wait.until("cmd 204's reads", 1500, () -> app.gateway.state().runs("getall") >= 3);
        // The pager opens on page 1. Tapping the four bottom tabs in order selects pages 0 to 3.
        ViewPager pager = (ViewPager) main.findViewById(R.id.page);
        assertEquals(1, pager.getCurrentItem());
        int[] tabs = {R.id.bottom_device, R.id.bottom_scene, R.id.bottom_macro, R.id.bottom_setting};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            idle();
            assertEquals(i, pager.getCurrentItem());
        }
        ArrayList<Class<?>> pages = new ArrayList<>();
        // The fragment classes are collected and checked with containsAll, which tests presence
        // but not order.
        for (android.app.Fragment page : main.getFragmentManager().getFragments()) {
            pages.add(page.getClass());
        }
        assertTrue(pages.toString(), pages.containsAll(Arrays.asList(DeviceFragment.class, SceneListFragment.class,
                MacroFragment.class, SettingFragment.class)));
        // the gateway's devices, scenes and macros
        View screen = main.getWindow().getDecorView();
        // Each text must be on a shown TextView, so the gateway's device, scene and macro all
        // appear on screen.
        assertTrue(shows(screen, "Hall light") && shows(screen, "Good night") && shows(screen, "Door alarm"));

        // a change at the gateway reaches the app by the event poll
        app.gateway.state().run("control", new JSONObject("{\"home_id\":\"E1A2B3C4\",\"dev\":2,\"ch\":1,\"type\":\"basicvalue\",\"value\":99}"));
        // The control command sets device 2's channel 1 to 99 at the gateway. The wait passes once
        // the app holds a sensor of device uid 2 with value 99.
        Wait.until("the event", 10000, () -> {
            for (alnenix.com.Main.Defined.Sensor sensor : Global_Value.sensors) {
                if (sensor.getDevice().uid == 2 && sensor.getChannel().basicvalue == 99) {
                    return true;
                }
            }
            return false;
        });

        // Back closes a camera view (the TUTK camera's, third devices page); on the pages it asks before leaving
        main.findViewById(R.id.bottom_device).performClick();
        // Finds the device grid on the third page of the device pager. Its third tile opens a
        // camera view, which hides the content fragment.
        GridView grid = Pagers.onPage(page(main, DeviceFragment.class).getView(), R.id.device_viewpager, R.id.device_grid, 2);
        Pagers.child(grid, 2).findViewById(R.id.device_icon).performClick();
        idle();
        assertTrue(MainActivity.contentFragment.isHidden());
        // The first Back closes the camera view and shows the content fragment again. The second
        // Back opens the information dialog, and its positive button finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(MainActivity.contentFragment.isVisible());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.string_builder_information), String.valueOf(shadowOf(dialog()).getTitle()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    /** The main screen's page of class type. */
    private static android.app.Fragment page(MainActivity main, Class<?> type) {
        for (android.app.Fragment page : main.getFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return page;
            }
        }
        // Fails with the missing class named, rather than returning null to the caller.
        throw new AssertionError("no " + type);
    }

    @Test
    public void loginByUidRegistersThePhoneAtTheGateway() throws Exception {
        // Logging in by the gateway's uid rather than its address connects peer to peer:
        // P2PConnected is set and IPmode is not. The main screen still has all four pages.
        MainActivity main = app.logIn(app.gateway.state().uid(), "Home");
        assertTrue(Global_Value.P2PConnected);
        assertFalse(Global_Value.IPmode);
        assertEquals(4, ((ViewPager) main.findViewById(R.id.page)).getAdapter().getCount());
        String token = phoneToken();
        Wait.until("the phone's registration", 10000, () -> registered(token));
        // The first registered device is this phone. It is stored with the gateway name it was
        // saved under and the platform android.
        JSONObject phone = app.gateway.state().getAll().getJSONArray("registeredDevices").getJSONObject(0);
        assertEquals("Home", phone.getString("gateway_name"));
        assertEquals("android", phone.getString("platform"));
    }

    @Test
    public void savedGatewaysListSearchPickAndDeleteAfterALogin() throws Exception {
        MainActivity main = app.logIn(app.address(), "Home");
        String token = phoneToken();
        Wait.until("the phone's registration", 10000, () -> registered(token));
        // A second gateway is added to the saved list directly through preferences, so the chooser
        // later holds two entries.
        JSONArray saved = new JSONArray(AppPreferences.getGatewayInfo(main));
        saved.put(new JSONObject().put("uid", "OFFICE0GATEWAY00002").put("gatewayName", "Office").put("userName", "admin").put("password", "1"));
        AppPreferences.setGatewayInfo(main, saved.toString());
        // log out: the settings page's button brings the login screen back
        main.findViewById(R.id.bottom_setting).performClick();
        main.findViewById(R.id.btn_logout).performClick();
        idle();
        App.leave(app.main);
        // The login screen started by the logout is opened through the harness so that it runs its
        // lifecycle, and login now points to it.
        login = app.open(LoginActivity.class, App.started(main, LoginActivity.class.getName())).get();

        // A long press on the logo opens the saved-gateway chooser.
        login.findViewById(R.id.logo).performLongClick();
        AlertDialog chooser = dialog();
        GridView grid = (GridView) chooser.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        // A long press on its title shows the search field. The lowercase text "off" still finds
        // Office, so the match ignores case.
        chooser.findViewById(R.id.text1).performLongClick();
        assertTrue(chooser.findViewById(R.id.search_layout).isShown());
        ((TextView) chooser.findViewById(R.id.search_edit)).setText("off");
        grid = (GridView) chooser.findViewById(R.id.grid);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Office", ((TextView) Pagers.item(grid, 0).findViewById(R.id.name)).getText().toString());
        ((TextView) chooser.findViewById(R.id.search_edit)).setText("");
        // Emptying the search restores the full list. Picking its first entry closes the chooser
        // and fills the UID and name fields with the Home gateway.
        grid = (GridView) chooser.findViewById(R.id.grid);
        Pagers.item(grid, 0).findViewById(R.id.background).performClick();
        assertFalse(chooser.isShowing());
        assertEquals(app.address(), ((TextView) login.findViewById(R.id.edit_uid)).getText().toString());
        assertEquals("Home", ((TextView) login.findViewById(R.id.edit_name)).getText().toString());

        // delete: the app logs in to the gateway, takes this phone off it (by the push service's
        // token, none stored as after an update), then forgets the gateway
        login.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the MainActivity preferences first removes any stored token, so the delete
        // below has to ask the push service for it.
        login.findViewById(R.id.logo).performLongClick();
        grid = (GridView) dialog().findViewById(R.id.grid);
        Pagers.item(grid, 0).findViewById(R.id.delete_img).performClick();
        // The delete runs asynchronously. It is done once the gateway no longer lists the token
        // and the saved list lacks Home, while Office stays saved.
        Wait.until("the delete", 10000, () -> !registered(token) && AppPreferences.getGatewayInfo(login).indexOf("Home") < 0);
        assertTrue(AppPreferences.getGatewayInfo(login).contains("Office"));
    }

    @Test
    public void lanSearchFindsTheGatewayAndAScannedUidFillsTheField() {
        // The LAN search answers with a dialog titled like its button. Its first item is the
        // gateway server's address, and picking it fills the UID field.
        login.findViewById(R.id.lan_search).performClick();
        String title = login.getString(R.string.string_button_lan_search);
        Wait.until("the search", 10000, () -> dialog() != null && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals(app.address(), shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(app.address(), field(R.id.edit_uid));

        // the QR button starts the barcode scanner; its result fills the UID and clears the rest
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        // A resolver entry is registered for the scan intent so that the QR button has an activity
        // to start under Robolectric.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(login.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        app.text(R.id.edit_account).setText("admin");
        login.findViewById(R.id.qr_scan).performClick();
        // App.started returns the intent that was started, and receiveResult needs it to route the
        // scan's result back to the login screen.
        Intent started = App.started(login, "com.google.zxing.client.android.SCAN");
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QRSCANNED0000000001"));
        idle();
        // A successful scan sets the UID to the scanned text and clears the account typed before
        // it.
        assertEquals("QRSCANNED0000000001", field(R.id.edit_uid));
        assertEquals("", field(R.id.edit_account));

        // a scan cancelled leaves the UID and what was typed since
        app.text(R.id.edit_name).setText("Office");
        app.text(R.id.edit_account).setText("admin");
        app.text(R.id.edit_password).setText("1");
        login.findViewById(R.id.qr_scan).performClick();
        started = App.started(login, "com.google.zxing.client.android.SCAN");
        shadowOf(login).receiveResult(started, Activity.RESULT_CANCELED, new Intent());
        idle();
        // A cancelled result leaves every field as it was, including the name, account and
        // password typed after the earlier scan.
        assertEquals("QRSCANNED0000000001", field(R.id.edit_uid));
        assertEquals("Office", field(R.id.edit_name));
        assertEquals("admin", field(R.id.edit_account));
        assertEquals("1", field(R.id.edit_password));
    }

    @Test
    public void guideOpensItsPageAndBackAsksBeforeLeaving() {
        // The guide button opens a dialog showing the guide text.
        login.findViewById(R.id.guide).performClick();
        assertEquals(login.getString(R.string.setting_guide_text), message(dialog()));
        dialog().dismiss();

        // Back does not finish the screen by itself. It shows the exit question, and only the
        // positive button finishes the activity.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.string_message_exit), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void drawerOpensTheWizardWhereTheBuildShowsIt() {
        // Without loginMenu the layout has no navigation drawer. With the flag set, a new
        // LoginActivity has one, and its setup item starts WizardActivity.
        assertNull(login.findViewById(R.id.nav_view));
        Global_Value.loginMenu = true;
        Activity withMenu = app.open(LoginActivity.class, null).get();
        NavigationView drawer = (NavigationView) withMenu.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.setup, 0);
        assertNotNull(App.started(withMenu, WizardActivity.class.getName()));
    }

    @Test
    public void losingTheGatewayShowsConnectionLostAndReconnectLogsInAgain() throws Exception {
        MainActivity main = app.logIn(app.address(), "Home");
        // The session token and port are kept so that a new server can take the same port, and a
        // fresh login can be recognised by a changed token.
        String session = DeviceCommands.token;
        int port = app.gateway.getPort();
        app.gateway.stop();
        // Polls against the stopped server fail, and the app reports this in a dialog with the
        // exit message.
        waitFast("the connection-lost dialog", () -> dialog() != null && dialog().isShowing()
                && main.getString(R.string.string_message_exit).equals(message(dialog())));
        GatewayServer again = new GatewayServer(port).start();
        AlertDialog lost = dialog();
        try {
            // The lost-connection dialog's negative button reconnects. The test then waits for a
            // new non-empty session token, data from the gateway and at least two polls answered
            // by the new server.
            lost.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFast("the new login", () -> !DeviceCommands.token.equals(session) && !DeviceCommands.token.isEmpty());
            Wait.until("the data", 10000, () -> Global_Value.sensors.size() > 0);
            waitFast("a poll answered", () -> again.state().runs("events") >= 2);
        } finally {
            again.stop();
        }
        // the link lost again is reported again
        waitFast("the second connection-lost dialog", () -> dialog() != lost && dialog().isShowing()
                && main.getString(R.string.string_message_exit).equals(message(dialog())));
    }

    @Test
    public void leavingTheMainScreenSoonAfterReturningKeepsTheEventPollStopped() throws Exception {
        app.logIn(app.address(), "Home");
        // back on the main screen and away again before its 2 s restart of the poll
        app.main.pause().resume().pause();
        // Three seconds of looper time pass the 2 s restart point. The count of event polls taken
        // afterwards must stay the same over three more seconds, and the real sleeps give network
        // threads time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        int polls = app.gateway.state().runs("events");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        assertEquals(polls, app.gateway.state().runs("events"));
        app.main.resume();
    }

    @Test
    public void mainScreenRecreatedWithoutALoginSendsTheUserToTheLoginScreen() {
        // the process was killed: the system recreates the main screen, no gateway logged in
        Global_Value.gatewayInfo = null;
        // With no gateway info, creating MainActivity finishes it at once and starts
        // LoginActivity. destroy then releases the controller.
        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(recreated.get().isFinishing());
        assertNotNull(App.started(recreated.get(), LoginActivity.class.getName()));
        recreated.destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundPictureFromTheLibraryAndFromTheCamera() throws Exception {
        MainActivity main = app.logIn(app.address(), "Home");
        // Camera permission is granted before the camera item is used below. The 7 by 5 PNG
        // written to the cache is the picture returned for the library pick.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        OnScreen.tap(main.findViewById(R.id.bottom_setting));
        OnScreen.settle(main.getWindow().getDecorView());
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the strip's last tile asks for a picture: from the library (item 0), then the camera (1)
        Intent pick = choosePicture(main, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        View background = main.findViewById(R.id.background);
        // The background bitmap's width tells which picture was applied: 7 for the library file, 9
        // for the camera's bitmap returned in the data extra.
        Wait.until("the picture", 10000, () -> width(background) == 7);

        Intent capture = choosePicture(main, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(9, 4, Bitmap.Config.ARGB_8888)));
        Wait.until("the camera's picture", 10000, () -> width(background) == 9);
    }

    /** Taps the settings' background strip's last tile and item of its dialog; the picker started. */
    private static Intent choosePicture(MainActivity main, int item) {
        // Taps the last child of the strip, picks the given item in the dialog it opens, and
        // returns the activity the pick started.
        LinearLayout strip = (LinearLayout) main.findViewById(R.id.scrollchild_layout);
        OnScreen.tap(strip.getChildAt(strip.getChildCount() - 1));
        shadowOf(dialog()).clickOnItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The width of view's background picture, 0 when it has none. */
    private static int width(View view) {
        // Any background that is not a BitmapDrawable, including none at all, gives 0.
        return view.getBackground() instanceof BitmapDrawable ? ((BitmapDrawable) view.getBackground()).getBitmap().getWidth() : 0;
    }

    @Test
    public void voiceControlRunsASceneByItsName() throws Exception {
        // With audio permission granted, logging in starts a speech recognizer. The test waits for
        // it to exist before anything is said.
        shadowOf((Application) login.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.logIn(app.address(), "王小明");
        Wait.until("listening", 10000, () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        say("林佳穎");
        // the wake word's tone plays first; listening starts again once it has ended
        assertSame(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // One second of looper time ends the tone, after which a new recognizer replaces the one
        // that heard the wake word.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // the scene's name heard first: the later alternative ("remove") does not run too
        say("Welcome home", "移除");
        // The scene's effect shows at the gateway when device 2, channel 1 of home E1A2B3C4
        // reaches 255.
        Wait.until("the scene", 10000, () -> {
            try {
                return app.gateway.state().channel("E1A2B3C4", 2, 1).getInt("basicvalue") == 255;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // voiceExcluding is false again once the heard scene has run.
        assertFalse(Global_Value.voiceExcluding);
    }

    /** Hands the listening recognizer its result: the alternatives heard, the likeliest first. */
    private static void say(String... words) {
        // The words are put in the list under RESULTS_RECOGNITION in the order given. The looper
        // then runs so the app handles the result.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(recognizer).triggerOnResults(results);
        idle();
    }

    @Test
    public void hiddenBackupRestoreAndDragTestOpenAfterTheirTaps() throws Exception {
        // The setup covers two saved gateways, write permission, mounted external storage and an
        // accelerometer, so the shake and backup steps below can run.
        String office = "{\"uid\":\"OFFICE0GATEWAY00002\",\"gatewayName\":\"Office\",\"userName\":\"admin\",\"password\":\"1\"}";
        AppPreferences.setGatewayInfo(login, "[{\"uid\":\"" + app.address() + "\",\"gatewayName\":\"Home\",\"userName\":\"admin\",\"password\":\"888888\"}," + office + "]");
        shadowOf((Application) login.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SensorManager sensors = (SensorManager) login.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // a tap on the UID label, then a shake while the saved gateways show, again after a delete: backup or restore
        login.findViewById(R.id.text_uid).performClick();
        login.findViewById(R.id.logo).performLongClick();
        AlertDialog chooser = dialog();
        // Deleting the first entry, Home, removes it from the saved list. The wait ends when a new
        // chooser is showing without it.
        Pagers.item((GridView) chooser.findViewById(R.id.grid), 0).findViewById(R.id.delete_img).performClick();
        Wait.until("the list again", 10000, () -> !AppPreferences.getGatewayInfo(login).contains(app.address())
                && dialog() != chooser && dialog().findViewById(R.id.grid) != null && dialog().isShowing());
        // This list, as it stands after the delete, is what the backup must hold and what the
        // restore must bring back.
        String list = AppPreferences.getGatewayInfo(login);
        shake(sensors);
        // The negative button of the backup dialog writes the backup file.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // the backup holds passwords: it is kept in the app's own folder, not in the shared Documents
        File backup = new File(login.getFilesDir(), "gatewaylist_backup.txt");
        assertEquals(list, new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "gatewaylist_backup.txt").exists());
        // The saved list is emptied so that the restore's effect can be seen. The positive button
        // then brings the backed-up list back.
        AppPreferences.setGatewayInfo(login, "[]");
        login.findViewById(R.id.logo).performLongClick();
        shake(sensors);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(list, AppPreferences.getGatewayInfo(login));
        // with no backup, Restore keeps the saved gateways
        assertTrue(backup.delete());
        // Once the file has been deleted, Restore finds no backup and the saved list stays
        // unchanged.
        login.findViewById(R.id.logo).performLongClick();
        shake(sensors);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(list, AppPreferences.getGatewayInfo(login));

        // ten taps on the name label and a long press: the drag test
        for (int i = 0; i < 10; i++) {
            // Ten taps on the name label and then a long press open DragTestFragment in the
            // activity's content area.
            login.findViewById(R.id.text_name).performClick();
        }
        login.findViewById(R.id.text_name).performLongClick();
        idle();
        assertTrue(login.getFragmentManager().findFragmentById(android.R.id.content) instanceof DragTestFragment);
    }

    /** Shakes the phone over the saved gateways; the backup dialog shows. */
    private void shake(SensorManager sensors) {
        // An acceleration of 20 on one axis is sent to every registered listener. The wait ends
        // when the dialog titled Backup Gateway List is showing.
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 0}).build());
        Wait.until("the backup dialog", 10000, () -> dialog() != null && dialog().isShowing()
                && "Backup Gateway List".equals(String.valueOf(shadowOf(dialog()).getTitle())));
    }

    @Test
    public void connectionTimingAndUidQrCodeAfterTheLabelTaps() {
        app.fill(app.address(), "Home", "admin", "888888");
        // Tapping the name, password and account labels in this order turns on connectSpeedTest.
        // It also shows a dialog whose QR view carries the UID as text.
        login.findViewById(R.id.text_name).performClick();
        login.findViewById(R.id.text_password).performClick();
        login.findViewById(R.id.text_account).performClick();
        assertTrue(Global_Value.connectSpeedTest);
        View qr = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(shows(qr, app.address()));

        app.logIn(app.address(), "Home");
        // After the login the connection-timing dialog is showing. Each of its twelve rows must
        // hold a time from 0 up to 60 s.
        assertTrue(dialog().isShowing());
        // each step's time (data, total, version .. event read), the data's and requests' above 0
        int[] rows = {R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8, R.id.text9, R.id.text10,
                R.id.text11, R.id.text12, R.id.text13, R.id.text14, R.id.text15};
        for (int row : rows) {
            assertTrue(seconds(row) >= 0 && seconds(row) < 60);
        }
        // The rows for the data, the requests and the event read must be above 0, so these steps
        // really took time.
        assertTrue(seconds(R.id.text4) > 0 && seconds(R.id.text12) > 0 && seconds(R.id.text14) > 0);
    }

    @Test
    public void speedTestReportsOnTheLoginScreenThenTheLoginOpensThePages() {
        // the password label tapped last enters the test mode and times the link: an empty UID fails
        app.fill("", "Home", "admin", "888888");
        for (int label : new int[]{R.id.text_name, R.id.text_account, R.id.text_password}) {
            // Tapped in this order, the password label comes last and starts the speed test. With
            // an empty UID the test fails after 31 s of looper time.
            OnScreen.tap(login.findViewById(label));
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Wait.until("the failed result", 10000, () -> !Global_Value.connectSpeedTest);
        // A failure clears connectSpeedTest and shows the failure toast formatted with an empty
        // string.
        assertEquals(login.getString(R.string.string_message_speed_failed, ""), ShadowToast.getTextOfLatestToast());

        String uid = app.gateway.state().uid();
        app.fill(uid, "Home", "admin", "888888");
        // One more tap on the password label tests the filled uid. The progress dialog names the
        // uid, and when the test ends the dialog is gone and the toast begins with the uid.
        OnScreen.tap(login.findViewById(R.id.text_password));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.string_message_speed_testing, uid), String.valueOf(shadowOf(progress).getMessage()));
        Wait.until("the result", 10000, () -> !Global_Value.connectSpeedTest);
        assertFalse(progress.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(uid));
        // A normal login afterwards still opens the main screen with its bottom bar.
        assertNotNull(app.logIn(uid, "Home").findViewById(R.id.bottom_device));
    }

    /** The connection-timing dialog's row, "<seconds>s", in seconds. */
    private static float seconds(int row) {
        String time = ((TextView) dialog().findViewById(row)).getText().toString();
        // Drops the trailing s before parsing, so a row reading 0.42s gives 0.42.
        return Float.parseFloat(time.substring(0, time.length() - 1));
    }
}
