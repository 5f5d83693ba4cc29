/*
 * Robolectric tests for the generic detail screen's rename and room move. setUp starts a Session,
 * adds the devices page, taps the icon of the third tile on the grid's first page, and takes the
 * fragment tagged "sensor" as the detail screen. Each test edits the title or the room, presses
 * back, and then checks the gateway's stored targetNames and room targets together with the
 * phone's Global_Value state. The helpers title and rooms scroll their widget into view before
 * returning it.
 */
package app.sensor.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Sensor;
import app.macro.DeviceFragment;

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

import testsupport.Broadcasts;
import testsupport.DetailScreens;
import testsupport.OnScreen;
import testsupport.Pagers;
import testsupport.Session;
import testsupport.Wait;

/** A sensor's detail screen, opened from its tile on the devices page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SensorDetailFragmentTest {

    private Session session;
    private DeviceFragment page;
    private Sensor door;
    private SensorDetailFragment detail;

    @Before
    public void setUp() throws Exception {
        session = Session.start();
        page = new DeviceFragment();
        // commit only queues the transaction; idle runs it, so that the page has a view to search.
        session.activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        idle();
        // The sensor at index 2, the one expected behind tile 2; the rename test checks this with
        // assertSame.
        door = Global_Value.sensors.get(2);
        GridView grid = Pagers.onPage(page.getView(), R.id.device_viewpager, R.id.device_grid, 0);
        OnScreen.tap(Pagers.child(grid, 2).findViewById(R.id.device_icon));
        // The tap opens the detail screen under the tag "sensor".
        detail = (SensorDetailFragment) session.activity.getFragmentManager().findFragmentByTag("sensor");
        DetailScreens.header(detail.getView());
    }

    @After
    public void tearDown() {
        session.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title, on screen to be typed into. */
    private EditText title() {
        EditText title = (EditText) detail.getView().findViewById(R.id.sensor_title);
        OnScreen.reach(title);
        return title;
    }

    /** The room chooser, scrolled to. */
    private Spinner rooms() {
        Spinner rooms = (Spinner) detail.getView().findViewById(R.id.spinner);
        OnScreen.reach(rooms);
        return rooms;
    }

    private void back() {
        OnScreen.tap(detail.getView().findViewById(R.id.bottom_previous));
    }

    private JSONObject stored() throws Exception {
        return session.gateway.state().getAll();
    }

    /** Whether the stored room title lists device dev. */
    private boolean inRoom(String title, int dev) {
        try {
            JSONArray rooms = stored().getJSONArray("rooms");
            for (int i = 0; i < rooms.length(); i++) {
                JSONArray targets = rooms.getJSONObject(i).getJSONArray("targets");
                // The title test sits in the loop condition, so rooms with another title are never
                // searched.
                for (int j = 0; rooms.getJSONObject(i).getString("title").equals(title) && j < targets.length(); j++) {
                    if (targets.getJSONObject(j).getInt("dev") == dev) {
                        return true;
                    }
                }
            }
            // No room with that title lists the device.
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void renameAndRoomMoveAreSavedOnBack() throws Exception {
        assertTrue(detail instanceof SensorDetailFragment2);
        assertSame(door, detail.getCurrentSensor());
        assertEquals("Front door", title().getText().toString());
        assertEquals("Bedroom", rooms().getSelectedItem());
        // Recording starts before back, so the devices page's update broadcast is caught.
        List<Intent> devicesPage = Broadcasts.record(session.activity, DeviceFragment.updateAction);

        title().setText("Porch door");
        // Index 1 is "Living room", the room checked below.
        rooms().setSelection(1);
        back();
        // With no lock set, back removes the screen.
        assertFalse(detail.isAdded());
        Wait.until("the new name", 10000, () -> "Porch door".equals(name("E1A2B3C4.4.1")));
        Wait.until("the room move", 10000, () -> inRoom("Living room", 4));
        assertFalse(inRoom("Bedroom", 4));
        assertEquals("Porch door", door.getSensorView().getTitle());
        // The first update broadcast carries 100 in its "update" extra.
        assertEquals(100, devicesPage.get(0).getIntExtra("update", 0));
    }

    private String name(String key) {
        try {
            // Falls back to null, so a name that has been taken away reads as null.
            return stored().getJSONObject("targetNames").optString(key, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void lockKeepsTheScreenAndTheDefaultNameAndNoRoomClearWhatWasSet() throws Exception {
        // With the lock on, back keeps the screen and shows a dialog instead.
        Global_Value.gEnableLock = 1;
        title().setText("Porch door");
        back();
        assertTrue(detail.isAdded());
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(locked);
        // Dismissed so the screen can be used again.
        locked.dismiss();

        // the kind's own name takes the custom one away; "None" takes the sensor out of its room
        Global_Value.gEnableLock = 0;
        title().setText(door.getNameResId(session.activity));
        rooms().setSelection(0);
        back();
        Wait.until("the name removed", 10000, () -> name("E1A2B3C4.4.1") == null);
        Wait.until("the room left", 10000, () -> !inRoom("Bedroom", 4));
        assertFalse(inRoom("Living room", 4));
        // The name is also gone from the phone's own map.
        assertFalse(Global_Value.targetNames.containsKey("E1A2B3C4.4.1"));
    }
}
