/*
 * Tests the devices page in two hosts. start() adds DeviceFragment alone to a Session activity,
 * and DetailScreens runs it inside the full app. The tests cover ten-tile paging, room filtering,
 * switch commands, the two-step move mode, the add-tile dialogs and the room editor. Views are
 * read back through Pagers and OnScreen, app state through the static Global_Value, and gateway
 * state through stored(). Saves reach the gateway asynchronously, so checks on stored data poll
 * with Wait.until. Exactly one of `session` and `screens` is set per test, and tearDown closes
 * whichever one was used.
 */
package app.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;
import alnenix.com.Main.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.DetailScreens;
import testsupport.OnScreen;
import testsupport.Pagers;
import testsupport.Session;
import testsupport.Wait;

/**
 * The devices page hosted as the main screen's pager hosts it, on the stand-in gateway's data;
 * its add tile in the app started from LoginActivity (DetailScreens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DeviceFragmentTest {

    /**
     * Set by start(); null in tests hosted by DetailScreens.
     */
    private Session session;
    /**
     * Set only by tests that need the full app; in those tests `page` is taken from it.
     */
    private DetailScreens screens;
    private DeviceFragment page;

    /** The page alone in a plain Activity on a session (Session). */
    private void start() throws Exception {
        session = Session.start();
        page = new DeviceFragment();
        session.activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        // Runs the fragment commit and any queued main-looper work so the page's views exist
        // before the test reads them.
        idle();
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.close();
        }
        if (screens != null) {
            screens.close();
        }
    }

    /**
     * Robolectric's main looper is paused, so posted work, including fragment transactions and
     * refresh broadcasts, runs only when this drains it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the device grid on the device pager's page `index`.
     */
    private GridView deviceGrid(int index) {
        return Pagers.onPage(page.getView(), R.id.device_viewpager, R.id.device_grid, index);
    }

    private String title(GridView grid, int position) {
        return ((Sensor.SensorView) Pagers.item(grid, position)).getTitle();
    }

    /** The room names the strip shows, page by page. */
    private List<String> roomNames() {
        List<String> names = new ArrayList<>();
        MyViewPager strip = (MyViewPager) page.getView().findViewById(R.id.room_viewpager);
        // Walks every page of the room strip; the add tile has no room_name view, so the null
        // check leaves it out of the names.
        for (int p = 0; p < strip.getAdapter().getCount(); p++) {
            GridView grid = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, p);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                TextView name = (TextView) Pagers.item(grid, i).findViewById(R.id.room_name);
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }

    private JSONObject stored() throws Exception {
        // Prefers the session's gateway and falls back to the full app's gateway, so helpers work
        // under either host.
        return (session != null ? session.gateway : screens.app.gateway).state().getAll();
    }

    @Test
    public void gridShowsTheSensorsTenAPageAndByRoom() throws Exception {
        start();
        MyViewPager pager = (MyViewPager) page.getView().findViewById(R.id.device_viewpager);
        // Three pages: two full pages of ten, then a last page with the remaining tiles and the
        // add tile.
        assertEquals(3, pager.getAdapter().getCount());
        GridView first = deviceGrid(0);
        assertEquals(10, first.getAdapter().getCount());
        assertEquals("Hall light", title(first, 0));
        assertEquals("Colour lamp", title(first, 9));
        GridView second = deviceGrid(1);
        // ten a page; the last ends with the camera, the RTSP camera and the add tile
        assertEquals(10, second.getAdapter().getCount());
        assertEquals("Desk plug", title(second, 0));
        GridView last = deviceGrid(2);
        // The add tile is the only tile with a `plus` view, and it is always last.
        assertTrue(Pagers.item(last, last.getAdapter().getCount() - 1).findViewById(R.id.plus) != null);

        // a room's name shows only its sensors, with no add tile; a second tap shows all again
        GridView rooms = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
        TextView living = (TextView) rooms.getChildAt(0).findViewById(R.id.room_name);
        assertEquals("Living room", living.getText().toString());
        // Tapping a room's name filters the grid; tapping its icon (see
        // roomEditorAddsARoomThenRenamesIt) opens the editor instead.
        OnScreen.tap(living);
        assertEquals(1, pager.getAdapter().getCount());
        GridView room = deviceGrid(0);
        // The Living room holds 7 sensors, so the filtered grid fits on one page with no add tile.
        assertEquals(7, room.getAdapter().getCount());
        assertEquals("Sofa lamp", title(room, 1));
        // Looked up again rather than reused before the second tap.
        rooms = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
        OnScreen.tap(rooms.getChildAt(0).findViewById(R.id.room_name));
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void aRoomOfTwentySensorsFillsTwoPages() throws Exception {
        start();
        session.poll();
        // the gateway's Living room (7 sensors) gets 13 more, from another phone
        JSONArray targets = new JSONArray();
        for (int dev : new int[] {4, 5, 7, 12, 13, 14, 15, 21, 22, 23, 24, 25}) {
            targets.put(new JSONObject().put("home_id", "E1A2B3C4").put("dev", dev).put("ch", 1));
        }
        targets.put(new JSONObject().put("home_id", "00124B0001ABCDEF").put("dev", 12).put("ch", 1));
        session.gateway.state().run("set", new JSONObject().put("rooms",
                new JSONArray().put(new JSONObject().put("title", "Living room").put("targets", targets))));
        reload();
        GridView rooms = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
        OnScreen.tap(rooms.getChildAt(0).findViewById(R.id.room_name));
        MyViewPager pager = (MyViewPager) page.getView().findViewById(R.id.device_viewpager);
        // 20 sensors at ten a page give two pages, the second also full with 10.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(10, deviceGrid(1).getAdapter().getCount());
    }

    /** Reads the gateway's data-changed event and waits for the app to reload its data. */
    private void reload() {
        // Holds the old list reference; the wait ends when the loader assigns a new list object,
        // so a loader that only mutated the list in place would never satisfy it.
        List<Interface> before = Global_Value.interfaces;
        session.poll();
        Wait.until("the reload", 10000, () -> Global_Value.interfaces != before);
    }

    @Test
    public void tappingASwitchSendsTheCommandAndTheTileFollowsTheGatewaysEvent() throws Exception {
        start();
        // The first sensor is Hall light, whose tile is first on page 0.
        Sensor hall = Global_Value.sensors.get(0);
        assertEquals("Off", hall.getSensorView().getStatus());
        OnScreen.tap(Pagers.child(deviceGrid(0), 0).findViewById(R.id.background));
        // The tile changes only after the gateway's event sets basicvalue to 255, not on the tap
        // itself.
        Wait.until("the switch's event", 10000, () -> hall.getChannel().basicvalue == 255);
        assertEquals(255, session.gateway.state().channel("E1A2B3C4", 2, 1).getInt("basicvalue"));
        assertEquals("On", hall.getSensorView().getStatus());
        // The room's copy of the sensor is checked too, because the room strip reads its sensors
        // from roomInfos rather than from Global_Value.sensors.
        assertEquals(255, Global_Value.roomInfos.get(0).sensors.get(0).getChannel().basicvalue);
    }

    @Test
    public void moveModePutsThePickedSensorsAtTheTargetAndSavesTheOrder() throws Exception {
        start();
        session.poll();
        // Captures the sensor keys in their pre-move order; the expected order is derived from
        // this list.
        List<String> keys = new ArrayList<>();
        for (Sensor sensor : Global_Value.sensors) {
            keys.add(sensor.getTargetData().key);
        }
        GridView grid = deviceGrid(0);
        View first = Pagers.child(grid, 0).findViewById(R.id.background);
        // Scrolls the tile into reach before the long click, which enters move mode 1.
        OnScreen.reach(first);
        first.performLongClick();
        idle();
        // The test walks the mode through its steps: 1 picks sensors, 2 waits for a target, and 0
        // means the move is done.
        assertEquals(1, Global_Value.DeviceMovingMode);
        View ok = page.getView().findViewById(R.id.move_device_ok);
        OnScreen.tap(ok);
        // nothing picked yet: OK keeps picking
        assertEquals(1, Global_Value.DeviceMovingMode);
        grid = deviceGrid(0);
        // Picks position 2 (C) before position 0 (A); the pick order decides their order at the
        // target.
        OnScreen.tap(Pagers.child(grid, 2).findViewById(R.id.background));
        OnScreen.tap(Pagers.child(deviceGrid(0), 0).findViewById(R.id.background));
        OnScreen.tap(ok);
        assertEquals(2, Global_Value.DeviceMovingMode);
        // no target yet: OK waits for one
        OnScreen.tap(ok);
        assertEquals(2, Global_Value.DeviceMovingMode);
        // Position 5 is F, the target; the picked sensors are placed before it.
        OnScreen.tap(Pagers.child(deviceGrid(0), 5).findViewById(R.id.background));
        OnScreen.tap(ok);
        assertEquals(0, Global_Value.DeviceMovingMode);

        // A B C D E F ..., C then A picked, target F: B D E C A F ...
        List<String> expected = new ArrayList<>(keys);
        expected.remove(keys.get(2));
        expected.remove(keys.get(0));
        expected.addAll(3, List.of(keys.get(2), keys.get(0)));
        // The in-memory list is reordered at once, while the gateway copy is polled below because
        // the save is asynchronous.
        assertEquals(expected.get(3), Global_Value.sensors.get(3).getTargetData().key);
        Wait.until("the saved order", 10000, () -> expected.equals(savedOrder()));
        // Checks a field other than key on the entry now saved at index 1, so the save writes
        // whole entries and not just their keys.
        assertEquals("g_meter_1_", stored().getJSONArray("targetData").getJSONObject(1).getString("icon_name"));

        // the gateway's data-changed event reloads the data, in the saved order
        reload();
        assertEquals(expected.get(0), Global_Value.sensors.get(0).getTargetData().key);
        assertEquals(expected.get(4), Global_Value.sensors.get(4).getTargetData().key);
        // B is Sofa lamp, so after the reload it is the first tile.
        assertEquals("Sofa lamp", title(deviceGrid(0), 0));
    }

    @Test
    public void moveModeCountsTheTargetAmongTheShownSensorsOnly() throws Exception {
        start();
        session.poll();
        // the gateway turns Front door (third) into a scene status, which the grid hides while
        // the gateway's scene mode is off
        session.gateway.state().run("setfunctype",
                new JSONObject().put("home_id", "E1A2B3C4").put("dev", 4).put("ch", 1).put("functype", 44));
        reload();
        List<String> keys = new ArrayList<>();
        for (Sensor sensor : Global_Value.sensors) {
            keys.add(sensor.getTargetData().key);
        }
        // Heater plug is keys[3] but sits at grid position 2 because the hidden sensor is skipped.
        assertEquals("Heater plug", title(deviceGrid(0), 2));
        View first = Pagers.child(deviceGrid(0), 0).findViewById(R.id.background);
        OnScreen.reach(first);
        first.performLongClick();
        idle();
        View ok = page.getView().findViewById(R.id.move_device_ok);
        // The first tap after the long click picks Hall light.
        OnScreen.tap(Pagers.child(deviceGrid(0), 0).findViewById(R.id.background));
        OnScreen.tap(ok);
        // the fourth tile, Thermostat fan, fifth in the gateway's order
        OnScreen.tap(Pagers.child(deviceGrid(0), 3).findViewById(R.id.background));
        OnScreen.tap(ok);
        assertEquals(0, Global_Value.DeviceMovingMode);

        // Hall light, Sofa lamp, Front door, Heater plug, Thermostat fan ...: Hall light goes
        // before Thermostat fan
        List<String> expected = new ArrayList<>(keys);
        expected.remove(keys.get(0));
        expected.add(3, keys.get(0));
        Wait.until("the saved order", 10000, () -> expected.equals(savedOrder()));
    }

    /**
     * Reads the gateway's saved targetData keys in order. A JSON failure becomes an
     * AssertionError, which fails the test at once instead of passing silently.
     */
    private List<String> savedOrder() {
        List<String> order = new ArrayList<>();
        try {
            JSONArray data = stored().getJSONArray("targetData");
            for (int i = 0; i < data.length(); i++) {
                order.add(data.getJSONObject(i).getString("key"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return order;
    }

    @Test
    public void theAddTileIncludesADeviceAndAddsCameras() throws Exception {
        // These tests need the full app's dialogs, so the page comes from DetailScreens instead of
        // start().
        screens = new DetailScreens();
        page = screens.page;
        AlertDialog list = tapAddTile();
        ListAdapter items = list.getListView().getAdapter();
        // With Global_Value.rtsp off the list has two items; the RTSP item appears only while it
        // is on (see below).
        assertEquals(2, items.getCount());
        assertEquals("Include a device", items.getItem(0));
        assertEquals("Add a camera", items.getItem(1));

        // the controller waits for a device; the device's button press (made here in its place) joins it
        shadowOf(list).clickOnItem(0);
        idle();
        assertEquals("Press the button on the new device to add it…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The gateway's controller_mode changes to "include" once the app has sent its request;
        // optString gives "" before that, so the comparison never sees null.
        Wait.until("include mode", 10000, () -> "include".equals(gatewaySetting("controller_mode")));
        // Makes the gateway report a newly joined device with one named channel, as a real button
        // press would.
        screens.app.gateway.state().run("join", new JSONObject("{\"channel\":[{\"chid\":1,\"name\":\"Porch light\",\"functype\":23,\"basicvalue\":0}]}"));
        Wait.until("the new device's tile", 10000, () -> "Porch light".equals(shownName("Porch light")));
        // The waiting dialog is gone once the new device's tile shows.
        assertEquals(null, DialogHelper.dialog);
        Wait.until("the include's end", 10000, () -> "Device included".equals(ShadowToast.getTextOfLatestToast()));

        // Fills the form's first three fields in order with the name, UID and the third value.
        addCamera(1, "Front door", "TUTKCAMERA0000000002", "123456");
        Wait.until("the camera's tile", 10000, () -> "Front door".equals(shownName("Front door")));
        // Index 1 because the gateway's data already holds one camera, and the new one is appended
        // after it.
        assertEquals("TUTKCAMERA0000000002", stored().getJSONArray("cameras").getJSONObject(1).getString("uid"));
        // with the RTSP switch on, the third item adds an RTSP camera
        Global_Value.rtsp = true;
        try {
            addCamera(2, "Shed camera", "rtsp://127.0.0.1:8554/shed");
        } finally {
            Global_Value.rtsp = false;
        }
        Wait.until("the RTSP camera's tile", 10000, () -> "Shed camera".equals(shownName("Shed camera")));
        // Index 1: the new RTSP camera follows the one already loaded.
        assertEquals("rtsp://127.0.0.1:8554/shed", Global_Value.sRTSPCameraDevices.get(1).url);
    }

    /** Taps the add tile (the last tile, scrolled to on the last page); the list it shows. */
    private AlertDialog tapAddTile() {
        // Last page index is page count minus one; its last tile is the add tile.
        int last = ((MyViewPager) page.getView().findViewById(R.id.device_viewpager)).getAdapter().getCount() - 1;
        OnScreen.tap(tile(last, deviceGrid(last).getAdapter().getCount() - 1));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks item of the add list and fills the camera dialog it opens with values; OK. */
    private void addCamera(int item, String... values) {
        shadowOf(tapAddTile()).clickOnItem(item);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        // Assumes the dialog's view has at least values.length children, each an EditText, in
        // field order.
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.getChildAt(i)).setText(values[i]);
        }
        OnScreen.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The tile at position of the page as the grid shows it, scrolled to. */
    private View tile(int pageIndex, int position) {
        return Pagers.child(deviceGrid(pageIndex), position);
    }

    /**
     * The name on the shown tile of the sensor, camera or RTSP camera called name (tiles in that
     * order), null while the app has none.
     */
    private String shownName(String name) {
        // Rebuilds the grid's tile order: sensors, then cameras, then RTSP cameras. This matches
        // the grid only when no room filter is on and no sensor is hidden.
        List<String> names = new ArrayList<>();
        Global_Value.sensors.forEach(sensor -> names.add(sensor.getChannel().name));
        Global_Value.sCameraDevices.forEach(camera -> names.add(camera.name));
        Global_Value.sRTSPCameraDevices.forEach(camera -> names.add(camera.name));
        if (!names.contains(name)) {
            return null;
        }
        // Index to page and position at ten a page: for example, index 23 is page 2, position 3.
        View tile = tile(names.indexOf(name) / 10, names.indexOf(name) % 10);
        // Sensor tiles are SensorViews with their own title; camera tiles carry a device_name
        // TextView.
        return tile instanceof Sensor.SensorView ? ((Sensor.SensorView) tile).getTitle()
                : ((TextView) tile.findViewById(R.id.device_name)).getText().toString();
    }

    private String gatewaySetting(String name) {
        try {
            // optString returns "" for a missing setting, so callers can compare with equals
            // without a null check.
            return stored().getJSONObject("gateway").optString(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void roomEditorAddsARoomThenRenamesIt() throws Exception {
        start();
        GridView rooms = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
        // Living room, Bedroom, then the add tile
        addRoom(rooms);
        BroadcastActions editor = (BroadcastActions) session.activity.getFragmentManager().findFragmentByTag("");
        EditText title = (EditText) editor.getView().findViewById(R.id.room_name_edit);
        OnScreen.reach(title);
        title.setText("Garage");
        GridView icons = (GridView) editor.getView().findViewById(R.id.icon_grid);
        OnScreen.reach(Pagers.child(icons, 2));
        // Icon position 2 is saved as ic_room_3; the loop in the next test relies on the same
        // position-plus-one rule.
        icons.performItemClick(null, 2, 2);
        OnScreen.tap(editor.getView().findViewById(R.id.room_save));
        // The strip shows the new room at once; the gateway copy is then polled.
        assertEquals(List.of("Living room", "Bedroom", "Garage"), roomNames());
        Wait.until("the new room", 10000, () -> room("Garage") != null);
        assertEquals("ic_room_3", room("Garage").getString("icon_name"));
        // A newly added room starts with no targets.
        assertEquals(0, room("Garage").getJSONArray("targets").length());

        rooms = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
        // Tapping an existing room's icon opens the editor filled with that room.
        OnScreen.tap(rooms.getChildAt(2).findViewById(R.id.room_icon));
        editor = (BroadcastActions) session.activity.getFragmentManager().findFragmentByTag("");
        EditText name = (EditText) editor.getView().findViewById(R.id.room_name_edit);
        assertEquals("Garage", name.getText().toString());
        name.setText("Workshop");
        OnScreen.tap(editor.getView().findViewById(R.id.room_save));
        assertEquals(List.of("Living room", "Bedroom", "Workshop"), roomNames());
        Wait.until("the rename", 10000, () -> room("Workshop") != null);
        // The rename replaces the stored room rather than adding a second one.
        assertEquals(null, room("Garage"));
        assertEquals("ic_room_3", room("Workshop").getString("icon_name"));
    }

    /** Taps the room strip's add tile (after Living room and Bedroom) where its + shows. */
    private static void addRoom(GridView rooms) {
        // Child 2 is the add tile only while exactly two rooms exist.
        View add = rooms.getChildAt(2);
        OnScreen.reach(add.findViewById(R.id.plus));
        add.performClick();
        idle();
    }

    private JSONObject room(String title) {
        try {
            JSONArray rooms = stored().getJSONArray("rooms");
            for (int i = 0; i < rooms.length(); i++) {
                if (rooms.getJSONObject(i).getString("title").equals(title)) {
                    return rooms.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's rooms as "title icon". */
    private List<String> roomsStored() {
        List<String> rooms = new ArrayList<>();
        try {
            JSONArray stored = stored().getJSONArray("rooms");
            for (int i = 0; i < stored.length(); i++) {
                rooms.add(stored.getJSONObject(i).getString("title") + " " + stored.getJSONObject(i).getString("icon_name"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return rooms;
    }

    @Test
    public void renamingARoomAndChangingItsIconInOneSaveLeavesOneRoom() throws Exception {
        screens = new DetailScreens();
        page = screens.page;
        // Six rounds of renaming the second room and picking icon i, each waiting for its own save
        // before the next begins; round 6 ends as Study 6 with ic_room_7.
        for (int i = 1; i <= 6; i++) {
            GridView strip = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
            // The strip is looked up again each round, and child 1 is the room being renamed.
            OnScreen.tap(strip.getChildAt(1).findViewById(R.id.room_icon));
            BroadcastActions editor = (BroadcastActions) screens.main.getFragmentManager().findFragmentByTag("");
            EditText name = (EditText) editor.getView().findViewById(R.id.room_name_edit);
            OnScreen.reach(name);
            name.setText("Study " + i);
            GridView icons = (GridView) editor.getView().findViewById(R.id.icon_grid);
            OnScreen.reach(Pagers.child(icons, i));
            icons.performItemClick(null, i, i);
            OnScreen.tap(editor.getView().findViewById(R.id.room_save));
            String saved = "Study " + i + " ic_room_" + (i + 1);
            Wait.until("the save", 10000, () -> roomsStored().contains(saved));
        }
        // a set that overtook its rename would have added a second room
        Wait.until("one room, renamed, with its new icon", 10000,
                () -> roomsStored().equals(List.of("Living room ic_room_33", "Study 6 ic_room_7")));
        assertEquals(List.of("Living room", "Study 6"), roomNames());
    }

    @Test
    public void roomEditorRefusesAnEmptyOrTakenNameDeletesARoomAndProtectedRoomsStay() throws Exception {
        start();
        GridView rooms = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
        addRoom(rooms);
        BroadcastActions editor = (BroadcastActions) session.activity.getFragmentManager().findFragmentByTag("");
        EditText name = (EditText) editor.getView().findViewById(R.id.room_name_edit);
        OnScreen.reach(name);
        // A blank name and an existing room's name are each refused: the editor stays added and
        // shows an alert, which is dismissed before the next try.
        for (String refused : new String[] {" ", "Bedroom"}) {
            name.setText(refused);
            OnScreen.tap(editor.getView().findViewById(R.id.room_save));
            assertTrue(editor.isAdded());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Closes the editor without saving, so the room list is unchanged.
        editor.dismiss();
        idle();

        rooms = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
        OnScreen.tap(rooms.getChildAt(1).findViewById(R.id.room_icon));
        editor = (BroadcastActions) session.activity.getFragmentManager().findFragmentByTag("");
        // Delete asks for confirmation; the positive button confirms, and the strip drops Bedroom
        // at once.
        OnScreen.tap(editor.getView().findViewById(R.id.room_delete));
        OnScreen.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(List.of("Living room"), roomNames());
        Wait.until("the room deleted", 10000, () -> room("Bedroom") == null);

        // with rooms protected the strip has no add tile and a room's icon opens nothing
        Global_Value.checkBoxInfo.pro_room = 1;
        ViewUtil.sendRefresh(session.activity, 100, DeviceFragment.updateAction);
        idle();
        rooms = Pagers.onPage(page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
        // One tile only: Living room, with no add tile.
        assertEquals(1, rooms.getAdapter().getCount());
        OnScreen.tap(rooms.getChildAt(0).findViewById(R.id.room_icon));
        // Tapping the icon of a protected room adds no editor.
        assertEquals(null, session.activity.getFragmentManager().findFragmentByTag(""));
    }
}
