/*
 * Robolectric tests for the Z-Wave thermostat screen and the four air-con screens, each opened
 * through DetailScreens by its tile name. Taps, picker turns and dialog buttons go out as gateway
 * commands. The tests then poll the gateway's thermostat state as "mode/fan/setpoint" and its
 * configuration parameters. settle lets 1.5 s of real time pass between steps, because the
 * gateway's answer to one change reloads the screen. Two tests set GatewayVersionInt to 1 to check
 * how the screens work below version 2.
 */
package app.sensor.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import testsupport.DetailScreens;
import testsupport.OnScreen;
import testsupport.Wait;

/** The Z-Wave thermostat screen and the PAC03, PAR01, ZXT-120 and ZXT-600 air-con screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ThermostatFragmentTest {

    private DetailScreens screens;
    /**
     * Set by each test; view and tap(int) look ids up in its views.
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

    private void tap(View view) {
        OnScreen.tap(view);
    }

    private void tap(int id) {
        tap(view(id));
    }

    /** The stand-in's device dev of the Z-Wave interface. */
    private JSONObject device(int dev) {
        // Searches the devices of interface 0 by uid.
        try {
            JSONArray devices = screens.app.gateway.state().getAll().getJSONArray("interfaces").getJSONObject(0).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getInt("uid") == dev) {
                    return devices.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // No device has that uid.
        throw new AssertionError("no device " + dev);
    }

    /** The device's thermostat state "mode/fan/setpoint" on the stand-in. */
    private String thermostat(int dev) {
        JSONObject t = device(dev).optJSONObject("zwave_info").optJSONObject("thermostat");
        // For example, mode 2, fan 0 and setpoint 21 give "2/0/21".
        return t.optInt("mode") + "/" + t.optInt("fan_mode") + "/" + t.optInt("setpoint_value");
    }

    /** The value of configuration parameter of the stand-in's device dev, -1 when none. */
    private int parameter(int dev, int parameter) {
        // A device without a configuration list gives -1.
        JSONArray configuration = device(dev).optJSONObject("zwave_info").optJSONArray("configuration");
        for (int i = 0; configuration != null && i < configuration.length(); i++) {
            if (configuration.optJSONObject(i).optInt("parameter") == parameter) {
                return configuration.optJSONObject(i).optInt("value");
            }
        }
        return -1;
    }

    /** Lets the answers still on their way come in (a second and a half). */
    private static void settle() {
        // The end is real wall-clock time, and Wait.until gives up after 5 s, well beyond the 1.5
        // s.
        long end = System.currentTimeMillis() + 1500;
        Wait.until("the answers", 5000, () -> System.currentTimeMillis() > end);
    }

    /** Turns picker id to value as a user's swipe does (its listener hears the change). */
    private void pick(int id, int value) {
        OnScreen.reach(view(id));
        // setValue does not notify the picker's listener, so NumberPicker's private
        // setValueInternal is called with notify set to true.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, view(id), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void zwaveThermostatChangesModeFanAndSetpointAndShowsTheAnswer() {
        screen = screens.open("Thermostat mode");
        assertTrue(screen instanceof ThermostatFragment);
        assertEquals(1, ((NumberPicker) view(R.id.mode)).getValue());
        // The temperature picker's value is the setpoint minus 15: 21 shows as 6.
        assertEquals(21 - 15, ((NumberPicker) view(R.id.temperature)).getValue());
        // one picker at a time, as the user scrolls to each: the gateway's answer to one reloads them
        pick(R.id.mode, 2);
        // Only the mode changes; the fan stays 0 and the setpoint stays 21.
        Wait.until("the mode set", 10000, () -> thermostat(6).equals("2/0/21"));
        settle();
        pick(R.id.fan, 3);
        Wait.until("the fan set", 10000, () -> thermostat(6).equals("2/3/21"));
        settle();
        // A setpoint of 23 is picker value 8.
        pick(R.id.temperature, 23 - 15);
        Wait.until("the thermostat set", 10000, () -> thermostat(6).equals("2/3/23"));
        // Mode 2 shows as "Cool".
        Wait.until("the answer shown", 10000, () -> ((TextView) view(R.id.status)).getText().toString().equals("Cool"));
        // Channel index 2 stores 230 for a setpoint of 23.
        assertEquals(230, device(6).optJSONArray("channel").optJSONObject(2).optInt("sensorvalue"));
    }

    @Test
    public void zwaveThermostatLeftWithinASecondOfAChangeSendsItOnce() {
        screen = screens.open("Thermostat mode");
        pick(R.id.fan, 3);
        // Counts the control commands sent so far, before the screen is left.
        int sent = screens.app.gateway.state().runs("control");
        tap(R.id.bottom_previous);
        Wait.until("the fan set", 10000, () -> thermostat(6).equals("1/3/21"));
        settle();
        // Leaving the screen sends the pending fan change exactly once.
        assertEquals(sent + 1, screens.app.gateway.state().runs("control"));
    }

    @Test
    public void airConTilesAndScreenShowTheirModeAndSetPointFromTheLoad() {
        String[][] tiles = {{"PAC03 air-con", "Cool 24.0°C"}, {"PAR01 remote", "Cool 25.0°C"},
                {"ZXT-120 remote", "Heat 22.0°C"}, {"ZXT-600 remote", "Heat 22.0°C"}};
        for (String[] tile : tiles) {
            TextView status = (TextView) screens.tile(tile[0]).findViewById(R.id.device_status);
            OnScreen.shown(status);
            // The tile name is the message shown if the assertion fails.
            assertEquals(tile[0], tile[1], status.getText().toString());
        }
        screen = screens.open("PAC03 air-con");
        assertEquals("Cool 24.0°C", ((TextView) view(R.id.status)).getText().toString());
    }

    @Test
    public void pac03AndPar01SendTheirKeysThePac03ShowsTheAnswerAndThePar01LearnsAKey() {
        // The list is kept so that a reload shows up as a different object.
        List<Interface> loaded = Global_Value.interfaces;
        screen = screens.open("PAC03 air-con");
        assertTrue(screen instanceof ThermostatFragment2);
        // The temperature field uses the ℃ sign, while the status uses °C.
        assertEquals("24℃", ((TextView) view(R.id.text_temp)).getText().toString());
        // opened before the reload the phone's push registration causes a few seconds after login
        Wait.until("the reload", 10000, () -> Global_Value.interfaces != loaded);
        // one key at a time: the gateway's answers to one reload what the screen shows
        tap(R.id.btn_heat);
        // Heat sets mode 1 and fan 1, and keeps the setpoint at 24.
        Wait.until("the PAC03 heating", 10000, () -> thermostat(22).equals("1/1/24"));
        settle();
        // btn_up raises the setpoint by one, from 24 to 25.
        tap(R.id.btn_up);
        Wait.until("the PAC03 at 25", 10000, () -> thermostat(22).equals("1/1/25"));
        settle();
        // btn_plus raises the fan from 1 to 2.
        tap(R.id.btn_plus);
        Wait.until("the PAC03's fan", 10000, () -> thermostat(22).equals("1/2/25"));
        Wait.until("the gateway's state shown", 10000, () -> ((TextView) view(R.id.text_temp)).getText().toString().equals("25℃")
                && ((TextView) view(R.id.status)).getText().toString().equals("Heat 25.0°C"));
        tap(R.id.bottom_previous);

        screen = screens.open("PAR01 remote");
        assertTrue(screen instanceof ThermostatFragment3);
        tap(R.id.btn_heat);
        Wait.until("the PAR01 heating", 10000, () -> thermostat(23).startsWith("1/"));
        tap(R.id.layout_learn_1);
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.c20));
        // Learning the c20 key stores 20 − 17 + 2, that is 5, in parameter 25.
        Wait.until("the key learnt", 10000, () -> parameter(23, 25) == 20 - 17 + 2);
        // the TV panel: its keys go out as IR keys
        tap(R.id.btn_panel);
        OnScreen.settle(view(R.id.btn_panel));
        tap(R.id.chb_tv);
        // The TV panel sets parameter 27 to 0.
        Wait.until("the TV panel", 10000, () -> parameter(23, 27) == 0);
        tap(R.id.btn_main_control);
        OnScreen.settle(view(R.id.btn_main_control));
        ViewGroup keys = (ViewGroup) ((ViewGroup) view(R.id.main_control_detail)).getChildAt(0);
        // The first key of the first row sends ir_key 39, checked below.
        tap(((ViewGroup) keys.getChildAt(0)).getChildAt(0));
        Wait.until("the power key", 10000, () -> device(23).optJSONArray("channel").optJSONObject(0).optInt("ir_key") == 39);
    }

    @Test
    public void zxtRemotesLearnAKeyThenSendItsSetpointAndAFanSpeed() {
        screen = screens.open("ZXT-120 remote");
        assertTrue(screen instanceof ThermostatFragment4);
        tap(R.id.learn);
        tap(R.id.c22);
        // In learn mode, c22 stores 5 in parameter 25 and sends nothing else.
        Wait.until("the ZXT-120 key learnt", 10000, () -> parameter(24, 25) == 3 + 2);
        // The second tap of c22 sends cooling at 22.
        tap(R.id.c22);
        tap(R.id.fan_mode);
        // btn4 in the fan dialog sets fan 4.
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn4));
        Wait.until("the ZXT-120 cooling at 22, fan 4", 10000, () -> thermostat(24).equals("2/4/22"));
        // The fan dialog is closed before leaving the screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(R.id.bottom_previous);

        screen = screens.open("ZXT-600 remote");
        assertTrue(screen instanceof ThermostatFragment5);
        tap(R.id.learn);
        tap(R.id.h30);
        // Learning h30 stores 29 in parameter 25.
        Wait.until("the ZXT-600 key learnt", 10000, () -> parameter(25, 25) == 27 + 2);
        tap(R.id.h17);
        tap(R.id.fan_mode);
        // btn11 in the fan dialog sets fan 11, and together with h17 the state reaches "1/11/17".
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn11));
        Wait.until("the ZXT-600 heating at 17, fan 11", 10000, () -> thermostat(25).equals("1/11/17"));
    }

    @Test
    public void belowVersion2TheRemotesSendTheModeThenTheSetpointAndLearnByChannel() {
        Global_Value.GatewayVersionInt = 1;
        screen = screens.open("ZXT-120 remote");
        tap(R.id.c22);
        // Below version 2, c22 gives the state "2/1/22": mode 2 and setpoint 22, with fan 1.
        Wait.until("cooling, then 22", 10000, () -> thermostat(24).equals("2/1/22"));
        tap(R.id.learn);
        tap(R.id.h19);
        // Learning h19 below version 2 stores 12 in parameter 25.
        Wait.until("the key learnt", 10000, () -> parameter(24, 25) == 10 + 2);
        tap(R.id.bottom_previous);

        screen = screens.open("ZXT-600 remote");
        tap(R.id.c30);
        Wait.until("cooling, then 30", 10000, () -> thermostat(25).equals("2/1/30"));
    }

    @Test
    public void belowVersion2ThePac03TurnedOffStaysOffWhenItsSetpointChanges() {
        List<Interface> loaded = Global_Value.interfaces;
        // the reload the phone's push registration causes a few seconds after login reads the version again
        Wait.until("the reload", 10000, () -> Global_Value.interfaces != loaded);
        Global_Value.GatewayVersionInt = 1;
        screen = screens.open("PAC03 air-con");
        tap(R.id.btn_off);
        tap(R.id.btn_up);
        Wait.until("the PAC03 at 25", 10000, () -> thermostat(22).endsWith("/25"));
        settle();
        // The mode stays 0 after btn_off, while the setpoint still goes up to 25.
        assertEquals("0/1/25", thermostat(22));
    }
}
