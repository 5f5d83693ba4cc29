/*
 * Robolectric tests for the meter, valve and door lock screens and for the configuration and
 * association panels they share. Each test opens a screen by its tile name through DetailScreens,
 * works its fields and buttons through OnScreen, then uses Wait.until until the gateway's JSON
 * state and the screen's text agree. The device helper finds a device by uid on the interface at a
 * given index; the helpers basicValue, parameter and group read from it, and the last two read
 * device 5 on interface 0. The screen field is set by each test and replaced whenever another
 * screen is opened, and every view lookup goes through it.
 */
package app.sensor.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Util.AppPreferences;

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
import org.robolectric.shadows.ShadowToast;

import testsupport.DetailScreens;
import testsupport.OnScreen;
import testsupport.Wait;

/** The switch/meter/valve and door lock screens, and the settings and associations they share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MeterSensorFragmentTest {

    private DetailScreens screens;
    /**
     * Each test sets this, and view, tap, type and status all search its views, so a test must
     * open a screen first.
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

    private <T extends View> T view(int id) {
        return (T) screen.getView().findViewById(id);
    }

    private void tap(int id) {
        OnScreen.tap(view(id));
    }

    /** Types text into the field id, on screen. */
    private void type(int id, String text) {
        // The field is scrolled to first so that it is on screen before the text is set.
        OnScreen.reach(view(id));
        ((EditText) view(id)).setText(text);
    }

    /** Taps the toggle id and waits for its panel to open. */
    private void open(int id) {
        tap(id);
        OnScreen.settle(view(id));
    }

    private String status() {
        return ((TextView) view(R.id.status)).getText().toString();
    }

    /** The stand-in's device dev of the interface at index iface. */
    private JSONObject device(int iface, int dev) throws Exception {
        // The devices list of the interface at index iface.
        JSONArray devices = screens.app.gateway.state().getAll().getJSONArray("interfaces").getJSONObject(iface).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getInt("uid") == dev) {
                return devices.getJSONObject(i);
            }
        }
        // A missing device fails the test instead of giving null.
        throw new AssertionError("no device " + dev);
    }

    private int basicValue(int iface, int dev) {
        try {
            // The basicvalue of the device's first channel.
            return device(iface, dev).getJSONArray("channel").getJSONObject(0).getInt("basicvalue");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String log() {
        // The adapter can be null before any line is logged; the loop then runs zero times and the
        // log is empty.
        ListAdapter lines = ((android.widget.ListView) view(R.id.listView)).getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; lines != null && i < lines.getCount(); i++) {
            // Each entry's toString, one per line, so a single contains check can find a reading
            // anywhere in the log.
            text.append(lines.getItem(i)).append('\n');
        }
        return text.toString();
    }

    @Test
    public void meterShowsPowerEnergyAndItsLogAndAValveToggles() {
        screen = screens.open("Heater plug");
        assertTrue(screen instanceof MeterSensorFragment);
        // the meter's readings came with the first events: power, then energy
        assertEquals("6.0 W", status());
        assertTrue(log(), log().contains("6.0 W") && log().contains("0.12KWH"));
        // Goes back to the devices page before the next tile is opened.
        tap(R.id.bottom_previous);

        screen = screens.open("Garden valve");
        tap(R.id.btn2);
        // btn2 switches the valve on, so basicvalue becomes 255 and the status "On"; btn1 switches
        // it off, giving 0 and "Off".
        Wait.until("the valve on", 10000, () -> basicValue(0, 21) == 255 && status().equals("On"));
        tap(R.id.btn1);
        Wait.until("the valve off", 10000, () -> basicValue(0, 21) == 0 && status().equals("Off"));
        assertTrue(log().contains("Off"));
    }

    @Test
    public void doorLockLocksUnlocksAndAddsAndNamesAUserCodeOfTheRightLength() throws Exception {
        screen = screens.open("Front lock");
        assertTrue(screen instanceof DoorLockSensorFragment);
        assertEquals("Locked", status());
        tap(R.id.btn1);
        // On the lock, btn1 unlocks (0, "Unlocked") and btn2 locks (255, "Locked").
        Wait.until("the unlock", 10000, () -> basicValue(1, 12) == 0 && status().equals("Unlocked"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap(R.id.btn2);
        Wait.until("the lock", 10000, () -> basicValue(1, 12) == 255 && status().equals("Locked"));

        // a code of 3 digits is refused (slot 3), one of 5 is set (slot 2; the lock answers "done"),
        // then read back
        open(R.id.btn_usercode);
        Spinner slots = view(R.id.spinner_id);
        OnScreen.reach(slots);
        // Spinner index 2 is slot 3, and index 1 below is slot 2.
        slots.setSelection(2);
        EditText code = view(R.id.editText_code);
        OnScreen.reach(code);
        // Three digits, the length the screen refuses.
        code.setText("123");
        tap(R.id.text_set);
        slots.setSelection(1);
        code.setText("13579");
        tap(R.id.text_set);
        // The lock's "done" comes back as a toast reading "Done".
        Wait.until("the code set", 10000, () -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray codes = device(1, 12).getJSONObject("zigbee_info").getJSONArray("usercode");
        // The second of the two stored codes is the new five-digit one, with user id 2.
        assertEquals(2, codes.length());
        assertEquals("13579", codes.getJSONObject(1).getString("usercode"));
        assertEquals(2, codes.getJSONObject(1).getInt("user_id"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The field is emptied, so the 13579 it shows afterwards can only come from the read.
        code.setText("");
        tap(R.id.text_get);
        Wait.until("the code read", 10000, () -> code.getText().toString().equals("13579"));

        // the user code's name is kept on the phone
        open(R.id.btn_username);
        tap(R.id.text_usercode2);
        AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
        // Row 1 of the dialog's layout holds the name field for user 2.
        EditText name = ((android.widget.LinearLayout) names.findViewById(R.id.layout)).getChildAt(1).findViewById(R.id.edit_name);
        OnScreen.reach(name);
        name.setText("Alice");
        OnScreen.tap(names.getButton(AlertDialog.BUTTON_POSITIVE));
        // The name is saved in the phone's preferences under "12" as an entry with id 2, not sent
        // to the gateway.
        assertTrue(AppPreferences.loadUsercodeUserNames(screens.main, "12").contains("{\"id\":2,\"name\":\"Alice\"}"));
    }

    @Test
    public void configurationParametersAndAssociationsReadAndWrite() throws Exception {
        screen = screens.open("Heater plug");
        type(R.id.editText_param, "3");
        type(R.id.editText_size, "1");
        EditText value = view(R.id.editText_value);
        type(R.id.editText_value, "7");
        tap(R.id.text_write);
        // Comparing the whole entry as text checks the parameter, size and value in one go.
        Wait.until("the parameter written", 10000, () -> parameter(3).equals("{\"parameter\":3,\"size\":1,\"value\":7}"));
        // The value is changed on the gateway directly, so the read below must fetch 9 from it.
        screens.app.gateway.state().run("setconfig", new JSONObject("{\"home_id\":\"E1A2B3C4\",\"dev\":5,\"parameter\":3,\"value\":9}"));
        // Emptying the field first means a shown 9 can only have come from the read.
        value.setText("");
        tap(R.id.text_read);
        Wait.until("the parameter read", 10000, () -> value.getText().toString().equals("9"));

        open(R.id.btn_associate);
        tap(R.id.layout_add_gateway);
        // Adding the gateway puts node 1 into association group 1.
        Wait.until("the gateway in group 1", 10000, () -> group(1).equals("[1]"));
        // opened again, the screen reads the group from the gateway: the gateway's own entry
        tap(R.id.bottom_previous);
        screen = screens.open("Heater plug");
        open(R.id.btn_associate);
        GridView members = view(R.id.device_grid);
        // The screen opened again must list exactly one member, titled "Gateway".
        Wait.until("the group read again", 10000, () -> members.getAdapter().getCount() == 1
                && ((Sensor.SensorView) members.getAdapter().getItem(0)).getTitle().equals("Gateway"));
    }

    @Test
    public void configurationFieldsClampNumbersTooLongForAnInt() {
        screen = screens.open("Heater plug");
        type(R.id.editText_param, "12345678901");
        // The parameter number is clamped to 255.
        assertEquals("255", ((EditText) view(R.id.editText_param)).getText().toString());
        type(R.id.editText_size, "12345678901");
        // The size is clamped to 4.
        assertEquals("4", ((EditText) view(R.id.editText_size)).getText().toString());
        type(R.id.editText_value, "99999999999");
        // The value is clamped to Integer.MAX_VALUE.
        assertEquals("2147483647", ((EditText) view(R.id.editText_value)).getText().toString());
    }

    /**
     * Returns the JSON text of device 5's entry for the given parameter, or "" when the device has
     * no such entry.
     */
    private String parameter(int parameter) {
        try {
            JSONObject zwave = device(0, 5).optJSONObject("zwave_info");
            JSONArray configuration = zwave == null ? null : zwave.optJSONArray("configuration");
            for (int i = 0; configuration != null && i < configuration.length(); i++) {
                if (configuration.getJSONObject(i).getInt("parameter") == parameter) {
                    return configuration.getJSONObject(i).toString();
                }
            }
            return "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String group(int group) {
        try {
            JSONObject zwave = device(0, 5).optJSONObject("zwave_info");
            JSONObject association = zwave == null ? null : zwave.optJSONObject("association");
            // Without an association object, an empty list is searched and the method returns "".
            JSONArray groups = association == null ? new JSONArray() : association.getJSONArray("group_list");
            for (int i = 0; i < groups.length(); i++) {
                if (groups.getJSONObject(i).getInt("group_id") == group) {
                    // The group's associated node ids, as JSON text such as "[1]".
                    return groups.getJSONObject(i).getJSONArray("associated_node_id").toString();
                }
            }
            return "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
