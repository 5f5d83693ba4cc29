/*
 * Robolectric tests that open each control screen by its tile name through DetailScreens and drive
 * its widgets through OnScreen. Each test then uses Wait.until to poll two things: the gateway's
 * JSON state, until the command has landed there, and the screen's views, until they show the
 * gateway's answer. The helpers view, click and slide all act on the screen field, which open
 * sets, so every test calls open first. The helpers stored, parameter, comp and channel10 read the
 * gateway state, and changedElsewhere runs a command on that state directly. Each test gets a
 * fresh DetailScreens from setUp, and tearDown closes it.
 */
package app.sensor.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Util.ColorConverter;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import testsupport.DetailScreens;
import testsupport.OnScreen;
import testsupport.Wait;

/**
 * The dimmer, colour dimmer, curtain, siren, PAN24 and IR remote screens, each opened from its
 * tile on the devices page, working the stand-in gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ControlScreensTest {

    /**
     * Made anew for each test and closed after it; through screens.app.gateway it also gives the
     * gateway state that the helpers below read.
     */
    private DetailScreens screens;
    /**
     * Set only by open. Until then, view, click and slide have no screen to look ids up in.
     */
    private SensorDetailFragment screen;

    @Before
    public void setUp() throws Exception {
        screens = new DetailScreens();
    }

    @After
    public void tearDown() {
        screens.close();
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due; the clock does not move, so
        // delayed work stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the tile of the sensor called name and returns the screen it opens, checking that the
     * screen's own control first shows on its first screen, before any scrolling.
     */
    private <T extends SensorDetailFragment> T open(String name, int first) {
        // Remembered in the field so that the later view lookups search this screen's views.
        screen = screens.open(name);
        OnScreen.shown(view(first));
        // Unchecked cast: if the screen is not a T, the caller's assignment throws
        // ClassCastException.
        return (T) screen;
    }

    private <T extends View> T view(int id) {
        return (T) screen.getView().findViewById(id);
    }

    private void click(int id) {
        OnScreen.tap(view(id));
    }

    /** Drags the bar to progress and lets go, as a finger does. */
    private void slide(int id, int progress) {
        SeekBar bar = view(id);
        OnScreen.reach(bar);
        // setProgress alone does not end a touch, so the screen's listener is taken from the
        // shadow and its stop-tracking callback is called by hand.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Runs what the listener posted before the test starts waiting on the gateway.
        idle();
    }

    private JSONObject channel(String homeId, int dev) throws Exception {
        // Channel 1 of device dev on the interface whose home id is homeId.
        return screens.app.gateway.state().channel(homeId, dev, 1);
    }

    private int stored(int dev, String key) {
        try {
            // optInt gives -1 when the key is missing, so a wait comparing against a real value
            // keeps polling instead of failing.
            return channel("E1A2B3C4", dev).optInt(key, -1);
        } catch (Exception e) {
            // Wrapping the checked exception lets the method declare none, so callers such as the
            // Wait.until lambdas need no try blocks.
            throw new AssertionError(e);
        }
    }

    /** Configuration parameter of device dev on the gateway (-1: none). */
    private int parameter(int dev, int parameter) {
        try {
            // Only the interface at index 0 is searched.
            JSONArray devices = screens.app.gateway.state().getAll().getJSONArray("interfaces").getJSONObject(0).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                // A device without zwave_info gets a null config, and the loop below then runs
                // zero times for it.
                JSONArray config = device.optJSONObject("zwave_info") == null ? null : device.getJSONObject("zwave_info").optJSONArray("configuration");
                // The uid test sits in the loop condition, so a device with another uid is skipped
                // without any lookup.
                for (int j = 0; device.getInt("uid") == dev && config != null && j < config.length(); j++) {
                    if (config.getJSONObject(j).getInt("parameter") == parameter) {
                        return config.getJSONObject(j).getInt("value");
                    }
                }
            }
            // The device or the parameter was not found.
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int resource(Drawable drawable) {
        // No drawable gives 0; otherwise the resource id the shadow recorded when the drawable was
        // created.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Sets a device of the Z-Wave interface as another phone or a scene would. */
    private void changedElsewhere(String cmd, JSONObject data) throws Exception {
        // put returns data itself, so the command runs with home_id added to the caller's object.
        screens.app.gateway.state().run(cmd, data.put("home_id", "E1A2B3C4"));
    }

    @Test
    public void dimmerSliderSetsTheLevelAndTheScreenFollowsTheGateway() throws Exception {
        DimmerSensorFragment dimmer = open("Sofa lamp", R.id.Bar);
        assertTrue(dimmer instanceof DimmerSensorFragment);
        // The bar and the level differ by one: progress 51 is stored as 50, and below, a gateway
        // value of 99 shows as progress 100 with the label "99 %".
        slide(R.id.Bar, 51);
        Wait.until("level 50", 10000, () -> stored(3, "basicvalue") == 50);
        // The status text comes from the gateway's event, not from the slider itself.
        Wait.until("the gateway's event", 10000, () -> text(R.id.status).equals("50 %"));

        changedElsewhere("control", new JSONObject().put("dev", 3).put("ch", 1).put("value", 99));
        Wait.until("the gateway's 99", 10000, () -> ((SeekBar) view(R.id.Bar)).getProgress() == 100);
        assertEquals("99 %", text(R.id.bar_value));
        assertEquals(R.drawable.g_lighting_dimmer03, resource(((ImageView) view(R.id.icon)).getDrawable()));
    }

    @Test
    public void zigbeeColourFromAPresetAndFromTheWheel() throws Exception {
        open("Colour lamp", R.id.color_btn3);
        // The Zigbee colour lamp hides the warm-white controls.
        assertEquals(View.GONE, view(R.id.warm_layout).getVisibility());
        click(R.id.color_btn3);
        // The expected value is encoded with ColorConverter, the same encoding the gateway state
        // holds.
        long blue = ColorConverter.rgbToEncoded(0, 0, 255);
        Wait.until("blue", 10000, () -> channel10().optLong("zigbee_switch_color") == blue);

        // a touch on the wheel's right edge picks red
        View wheel = ((ViewGroup) view(R.id.colorPickerView)).getChildAt(0);
        OnScreen.reach(wheel);
        // The centre plus half of the shorter side gives the wheel's right edge. For example, a
        // 300 by 200 wheel gives 150 + 100 = 250.
        int x = wheel.getWidth() / 2 + Math.min(wheel.getWidth(), wheel.getHeight()) / 2;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at mid height, whose down time and event time are both now, is the
        // whole touch.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, wheel.getHeight() / 2, 0));
        idle();
        long red = ColorConverter.rgbToEncoded(255, 0, 0);
        Wait.until("red", 10000, () -> channel10().optLong("zigbee_switch_color") == red);
        int[] rgb = ColorConverter.decodeToRgb(red);
        // The tint must equal the colour decoded back from the encoded red, so the round trip
        // through decodeToRgb has to be exact.
        Wait.until("the gateway's event", 10000, () -> centre() == Color.rgb(rgb[0], rgb[1], rgb[2]));
    }

    /** The colour the colour dimmer's centre icon is tinted with. */
    private int centre() {
        // Reads the tint colour from the filter, which is cast to PorterDuffColorFilter.
        return ((PorterDuffColorFilter) ((ImageView) view(R.id.icon_center)).getColorFilter()).getColor();
    }

    private JSONObject channel10() {
        try {
            // Device 10, on the interface whose home id is 00124B0001ABCDEF.
            return channel("00124B0001ABCDEF", 10);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Component comp of the Z-Wave colour dimmer's switch_color on the gateway. */
    private int comp(int comp) {
        try {
            // The comp_value list of the switch_color object, on channel 1 of device 14.
            JSONArray comps = channel("E1A2B3C4", 14).getJSONObject("switch_color").getJSONArray("comp_value");
            for (int i = 0; i < comps.length(); i++) {
                if (comps.getJSONObject(i).getInt("comp_id") == comp) {
                    return comps.getJSONObject(i).getInt("value");
                }
            }
            // No component with that comp_id was found.
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void zwaveColourWarmColdAndBrightness() throws Exception {
        open("RGBW strip", R.id.color_btn7);
        // The warm bar runs from 0 to 255, the same range as a colour component.
        assertEquals(255, ((SeekBar) view(R.id.warmBar)).getMax());
        click(R.id.color_btn7);
        // The yellow preset sets components 2 and 3 to 255 and component 4 to 0.
        Wait.until("yellow", 10000, () -> comp(2) == 255 && comp(3) == 255 && comp(4) == 0);
        Wait.until("the gateway's yellow", 10000, () -> centre() == Color.YELLOW);
        slide(R.id.warmBar, 128);
        Wait.until("warm 128", 10000, () -> comp(0) == 128);
        // After the warm-white change, the gateway's answer tints the centre white.
        Wait.until("the gateway's white", 10000, () -> centre() == Color.WHITE);
        slide(R.id.coldBar, 255);
        Wait.until("cold 255", 10000, () -> comp(1) == 255);
        slide(R.id.lightBar, 30);
        // Unlike the dimmer's bar, the brightness bar's value is stored as it is: 30 gives 30.
        Wait.until("brightness 30", 10000, () -> stored(14, "basicvalue") == 30);
        Wait.until("the gateway's answers", 10000, () -> text(R.id.light_text).equals("Brightness 30 %"));
        // A component of 128 out of 255 shows as 50 %, since 128 × 100 / 255 is about 50.2. Below,
        // 255 shows as 100 %.
        assertEquals("Warm white 50 %", text(R.id.warm_text));
        assertEquals("Cold white 100 %", text(R.id.cold_text));
    }

    @Test
    public void curtainOpensClosesStopsAndTakesItsTravelTimeAndLogic() throws Exception {
        CurtainSensorFragment curtain = open("Blind", R.id.Bar);
        // As with the dimmer, the progress is one above the level: 100 gives 99, 1 gives 0 and 41
        // gives 40.
        slide(R.id.Bar, 100);
        Wait.until("open", 10000, () -> stored(15, "basicvalue") == 99);
        Wait.until("the gateway's event", 10000, () -> text(R.id.status).equals("99 %"));
        slide(R.id.Bar, 1);
        Wait.until("closed", 10000, () -> stored(15, "basicvalue") == 0);
        slide(R.id.Bar, 41);
        Wait.until("at 40", 10000, () -> stored(15, "basicvalue") == 40);

        // The stop leaves the level at 40, so a new gateway event is the only sign that the stop
        // was sent.
        int events = eventCount();
        assertEquals(View.VISIBLE, view(R.id.btn_stop).getVisibility());
        click(R.id.btn_stop);
        Wait.until("the stop", 10000, () -> eventCount() > events);
        assertEquals(40, stored(15, "basicvalue"));

        click(R.id.btn_curtain_setting);
        OnScreen.settle(view(R.id.btn_curtain_setting));
        // The travel time starts at 30.
        assertEquals("30", text(R.id.distance_edit));
        OnScreen.reach(view(R.id.distance_edit));
        ((EditText) view(R.id.distance_edit)).setText("200");
        click(R.id.btn_confirm);
        // A typed 200 comes back as 120 once confirmed, so 120 is the highest travel time.
        assertEquals("120", text(R.id.distance_edit));
        // The travel time is kept in the channel's sensorvalue.
        Wait.until("travel time 120", 10000, () -> stored(15, "sensorvalue") == 120);

        click(R.id.chb_curtain_logic);
        Wait.until("curtain logic", 10000, () -> stored(15, "curtain_logic") == 1);
        // The screen is still attached after all of these actions.
        assertTrue(curtain.isAdded());
    }

    private int eventCount() {
        try {
            // Splits the text of every event since sequence 0 on "eventCode". The count is one
            // more than the number of events (two events give three pieces), but callers only
            // compare counts.
            return screens.app.gateway.state().run("events", new JSONObject().put("seq", 0)).toString().split("eventCode").length;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sirenSoundsAToneMutesAndFollowsTheGateway() throws Exception {
        open("Siren", R.id.siren3);
        click(R.id.siren3);
        // The red icon and "Alarm on" show right after the tap, before the gateway has stored tone
        // 3.
        assertEquals(R.drawable.ic_siren_3_red, resource(((ImageView) view(R.id.siren3)).getDrawable()));
        assertEquals("Alarm on", text(R.id.status));
        Wait.until("tone 3", 10000, () -> stored(7, "basicvalue") == 3);

        click(R.id.siren_mute);
        Wait.until("muted", 10000, () -> stored(7, "basicvalue") == 0);
        // the screen follows the gateway's answers, the tone's and then the mute's
        Wait.until("muted on the screen", 10000, () -> text(R.id.status).equals("Alarm off"));
        assertEquals(R.drawable.ic_siren_3_white, resource(((ImageView) view(R.id.siren3)).getDrawable()));
        // The mute icon turns white only once 200 ms have passed on the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(R.drawable.ic_siren_mute_white, resource(((ImageView) view(R.id.siren_mute)).getDrawable()));

        changedElsewhere("control", new JSONObject().put("dev", 7).put("ch", 1).put("value", 2));
        Wait.until("the gateway's tone", 10000, () -> text(R.id.status).equals("Alarm on"));
        // When the gateway reports tone 2, the icon shows an animation.
        assertTrue(((ImageView) view(R.id.icon)).getDrawable() instanceof AnimationDrawable);
    }

    private int level(int id) {
        // The resource id of the drawable shown by image view id, or 0 when it shows none.
        return resource(((ImageView) view(id)).getDrawable());
    }

    @Test
    public void pan24ShowsItsLevelsAndFollowsItsEvents() throws Exception {
        Pan24Fragment pan24 = open("Night light", R.id.btn_quick_90);
        assertTrue(pan24 instanceof Pan24Fragment);
        // The levels the screen starts from: blue 3 and green 5.
        assertEquals(R.drawable.pan24_b_3, level(R.id.pan24_blue));
        assertEquals(R.drawable.pan24_g_5, level(R.id.pan24_green));
        assertEquals(R.drawable.ic_pan24_on, resource(((ImageView) view(R.id.icon)).getDrawable()));

        // blue moves by green's step, not below 0; the level goes out a second after the last press
        click(R.id.btn_quick_90);
        assertEquals(R.drawable.pan24_b_7, level(R.id.pan24_blue));
        click(R.id.btn_quick_30);
        assertEquals(R.drawable.pan24_b_1, level(R.id.pan24_blue));
        // Moves the clock one second, so the send that follows the last press can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 1 << 4 | 3 is 16 + 3, which is 19.
        Wait.until("level 3", 10000, () -> stored(12, "sensorstate") == (1 << 4 | 3));
        // Configuration parameter 2 ends up holding 3.
        assertEquals(3, parameter(12, 2));

        // the levels set elsewhere come back as event 5009
        changedElsewhere("setconfig", new JSONObject().put("dev", 12).put("parameter", 2).put("value", 2));
        Wait.until("the gateway's levels", 10000, () -> level(R.id.pan24_green) == R.drawable.pan24_g_2);
        // A level of 0 leaves the blue image with no drawable, so resource gives 0.
        assertEquals(0, level(R.id.pan24_blue));

        click(R.id.btn_switch);
        Wait.until("off", 10000, () -> stored(12, "basicvalue") == 0);
        Wait.until("the gateway's event", 10000, () -> resource(((ImageView) view(R.id.icon)).getDrawable()) == R.drawable.ic_pan24_off);
        // Once the screen has switched off, the green level shows no drawable.
        assertEquals(0, level(R.id.pan24_green));
    }

    private int background(int id) {
        return resource(view(id).getBackground());
    }

    @Test
    public void irRemoteSendsKeysPicksItsPortAndLearnsAKey() throws Exception {
        open("TV remote", R.id.power);
        // Port 2 takes the learn background once the screen has read the port from the gateway.
        Wait.until("the port read", 10000, () -> background(R.id.port2) == R.drawable.remote_control_button_bg_learn);
        // Opening the remote sets parameter 38 to 1 on the gateway.
        Wait.until("the remote panel", 10000, () -> parameter(13, 38) == 1);
        click(R.id.port5);
        // The chosen port is stored as parameter 29.
        Wait.until("port 5", 10000, () -> parameter(13, 29) == 5);

        click(R.id.power);
        // The key sent is stored in the channel's ir_key: 39 for power, 13 for seven and 29 for
        // the hotkey list's second item.
        Wait.until("power", 10000, () -> stored(13, "ir_key") == 39);
        click(R.id.seven);
        Wait.until("7", 10000, () -> stored(13, "ir_key") == 13);
        click(R.id.hotkey);
        AlertDialog hotkeys = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 is the second entry in the hotkey dialog.
        shadowOf(hotkeys).clickOnItem(1);
        idle();
        Wait.until("menu", 10000, () -> stored(13, "ir_key") == 29);

        // learn, then a key: the gateway learns it, and the status poll ends the learning (the
        // key blinks till then: its frames run as the clock moves, not on every idle)
        ShadowChoreographer.setPaused(true);
        click(R.id.learn);
        click(R.id.HDMI1);
        // The learned key is stored as parameter 25.
        Wait.until("HDMI 1 learned", 10000, () -> parameter(13, 25) == 407);
        // Learning sends no key: ir_key still holds the menu key's 29.
        assertEquals(29, stored(13, "ir_key"));
        // Two seconds on the clock let the status poll run, and that poll ends the learning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Wait.until("the end of the learning", 10000, () -> background(R.id.HDMI1) == R.drawable.remote_control_button_bg_learn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds later the key is back to its plain background.
        assertEquals(R.drawable.remote_control_button_bg, background(R.id.HDMI1));
    }
}
