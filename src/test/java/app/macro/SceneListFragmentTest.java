/*
 * Drives the scene grid page and its scene editor against a gateway server started for each test,
 * checking both what the grid shows and what the server stores. setUp clears the static
 * Global_Value state, starts the server, logs in and loads data into a bare Activity, then adds
 * SceneListFragment to the content frame and idles the main looper so the grid exists before any
 * test reads it. Tests tap views built by cell(), reach the editor through editor() and
 * editorView(), and read the server's stored scenes back through scene(), compValue() and
 * basicValue(). Server-side results are awaited with Wait.until, because saves and reloads land on
 * the grid and the server asynchronously.
 */
package app.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.CameraDevice;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Util.ViewUtil;

import app.gateway.DeviceCommands;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;
import testsupport.Broadcasts;
import testsupport.GatewaySession;
import testsupport.TestGateway;
import testsupport.Wait;

/**
 * The scenes page and the scene editor on the stand-in gateway's data, the page hosted as the
 * main screen's pager hosts it and the editor opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneListFragmentTest {

    /**
     * Started fresh in each setUp and stopped in tearDown; its state() is what the assertions
     * read.
     */
    private GatewayServer gateway;
    private Activity activity;
    private GridView scenes;

    @Before
    public void setUp() throws Exception {
        // Global_Value holds static app state, so it is cleared first to keep one test's scenes,
        // locks and flags out of the next.
        Global_Value.Clear();
        gateway = TestGateway.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GatewaySession.logInAndLoad(activity, gateway);
        // commitNow attaches the page at once, and the idle that follows runs its pending
        // main-thread work, so R.id.scene_grid can be found.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new SceneListFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        scenes = (GridView) activity.findViewById(R.id.scene_grid);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void listShowsTheGatewaysScenesAndRedrawsAfterAReload() throws Exception {
        // Two loaded scenes plus one trailing tile make the count 3; later tests open position 2
        // as the new-scene tile.
        assertEquals(3, scenes.getAdapter().getCount());
        assertEquals("Good night", name(0));
        assertEquals("Welcome home", name(1));
        ImageView icon = (ImageView) cell(scenes, 0).findViewById(R.id.scene_icon);
        assertEquals(R.drawable.ic_room_40, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Adds a scene on the server only; the page learns of it through the device-list refresh
        // that follows, which grows the grid to 4 with Party at position 2, ahead of the trailing
        // tile.
        gateway.state().run("set", new JSONObject("{\"scenes\":[{\"title\":\"Party\",\"icon_name\":\"ic_room_50\"}]}"));
        DeviceCommands.refreshDeviceList(activity);
        Wait.until("the redraw", 10000, () -> scenes.getAdapter().getCount() == 4);
        assertEquals("Party", name(2));
    }

    @Test
    public void tappingASceneSwitchesItsDevicesOnTheGateway() throws Exception {
        // Tapping the name at position 1 runs Welcome home; the test then waits for the server's
        // channel values of both its devices to reach 255.
        cell(scenes, 1).findViewById(R.id.scene_name).performClick();
        Wait.until("the scene's run", 10000, () -> basicValue("E1A2B3C4", 2) == 255);
        assertEquals(255, basicValue("00124B0001ABCDEF", 11));
    }

    @Test
    public void newSceneWithTitleIconAndTwoDevicesIsSavedAndListed() throws Exception {
        // Position 2 is the new-scene tile while two scenes are listed.
        cell(scenes, 2).performClick();
        View editor = editorView();
        typeTitle(editor, "Movie");
        editor.findViewById(com.zenvivio.libm2m.R.id.icon).performClick();
        GridView icons = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.icon_grid);
        // Icon-grid position 27, written as 60 - 33, is the tile this test expects to be saved as
        // ic_room_60.
        cell(icons, 60 - 33).findViewById(R.id.Image).performClick();
        GridView comps = (GridView) editor.findViewById(R.id.grid);
        // The first component cell is tapped before the add panel is used; after two devices are
        // added, the component grid counts 3, the two devices plus that first cell.
        cell(comps, 0).performClick();
        GridView add = (GridView) editor.findViewById(R.id.add_device_grid);
        addDevice(add, "Hall light");
        addDevice(add, "Desk plug");
        assertEquals(3, comps.getAdapter().getCount());
        // bottom_previous saves the scene; on the server the new scene gets ID 3 and keeps its two
        // targets in the order they were added.
        editor.findViewById(R.id.bottom_previous).performClick();

        Wait.until("the new scene", 10000, () -> scene("Movie") != null);
        JSONObject movie = scene("Movie");
        assertEquals("ic_room_60", movie.getString("icon_name"));
        assertEquals(3, movie.getInt("ID"));
        JSONArray saved = movie.getJSONArray("comps");
        assertEquals(2, saved.length());
        assertEquals(2, saved.getJSONObject(0).getJSONObject("target").getInt("dev"));
        assertEquals(11, saved.getJSONObject(1).getJSONObject("target").getInt("dev"));
        assertEquals("00124B0001ABCDEF", saved.getJSONObject(1).getJSONObject("target").getString("home_id"));
        assertEquals(4, scenes.getAdapter().getCount());
        assertEquals("Movie", name(2));
    }

    @Test
    public void editingAValueAndRenamingTheSceneAreSaved() throws Exception {
        // Tapping a scene's icon, not its name, opens the editor for that scene.
        cell(scenes, 1).findViewById(R.id.scene_icon).performClick();
        View editor = editorView();
        GridView comps = (GridView) editor.findViewById(R.id.grid);
        // switch1 on the first component flips its stored value: the saved comps show 0 for it and
        // 255 for the untouched second one.
        cell(comps, 0).findViewById(R.id.switch1).performClick();
        typeTitle(editor, "Arrival");
        editor.findViewById(R.id.bottom_previous).performClick();

        Wait.until("the rename", 10000, () -> scene("Arrival") != null);
        JSONArray saved = scene("Arrival").getJSONArray("comps");
        assertEquals(2, saved.length());
        assertEquals(0, saved.getJSONObject(0).getInt("value"));
        assertEquals(255, saved.getJSONObject(1).getInt("value"));
        // The rename replaces the scene rather than adding one, so the old title is gone from the
        // server.
        assertNull(scene("Welcome home"));
        Wait.until("the editor to close", 10000, () -> editor() == null);
        assertEquals("Arrival", name(1));
    }

    @Test
    public void deletingRemovesTheScene() throws Exception {
        cell(scenes, 0).findViewById(R.id.scene_icon).performClick();
        // Deleting Good night leaves two cells, Welcome home moved to position 0 and the add tile.
        editorView().findViewById(R.id.bottom_delete).performClick();

        Wait.until("the delete", 10000, () -> scene("Good night") == null);
        assertEquals(2, scenes.getAdapter().getCount());
        assertEquals("Welcome home", name(0));
        assertNull(editor());
    }

    @Test
    public void savingWithAnEmptyTitleIsRefused() throws Exception {
        cell(scenes, 2).performClick();
        // Saving the new scene without typing a title keeps the editor open and leaves the two
        // loaded scenes unchanged.
        editorView().findViewById(R.id.bottom_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        assertNotNull(editor());
        assertEquals(2, Global_Value.sceneInfos.size());
    }

    @Test
    public void savingAndDeletingAreRefusedWhereTheRulesSaySo() throws Exception {
        // a title another scene has: MainActivity is told (cmd 27) and nothing is saved
        List<Intent> main = Broadcasts.record(activity, "MainActivity");
        cell(scenes, 2).performClick();
        View editor = editorView();
        typeTitle(editor, "Good night");
        editor.findViewById(R.id.bottom_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal reaches MainActivity as a broadcast whose msg extra the recorder captured,
        // and sceneInfos still holds only the two loaded scenes.
        assertEquals("This name is already taken.", main.get(0).getStringExtra("msg"));
        assertEquals(2, Global_Value.sceneInfos.size());

        // a scene not yet saved cannot be deleted
        editor.findViewById(R.id.bottom_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refused delete leaves the editor open, so it is dismissed before the next case opens
        // another.
        assertNotNull(editor());
        editor().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // the locked gateway refuses a delete with its message
        Global_Value.gEnableLock = 1;
        cell(scenes, 0).findViewById(R.id.scene_icon).performClick();
        editorView().findViewById(R.id.bottom_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.string_message_locked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server still holds the scene after the locked refusal.
        assertNotNull(scene("Good night"));
        editor().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // protected scenes (pro_scene): no add tile, and the icon opens no editor
        Global_Value.checkBoxInfo.pro_scene = 1;
        // The broadcast on SceneListFragment.actionName makes the page redraw with the new flag;
        // the count drops from 3 to 2 because the add tile is gone.
        ViewUtil.broadcastResult(activity, 1, SceneListFragment.actionName);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, scenes.getAdapter().getCount());
        cell(scenes, 0).findViewById(R.id.scene_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor());
    }

    @Test
    public void aPickedValueIsSavedAndASceneEmptiedOfDevicesLosesThemOnTheGateway() throws Exception {
        // Good night's thermostat mode row: its picker stores the mode picked
        cell(scenes, 0).findViewById(R.id.scene_icon).performClick();
        View editor = editorView();
        // Row 2 of Good night's component grid is the thermostat mode; tapping its status opens a
        // list dialog, and pick(3) chooses the item the server then stores as value 3 for dev 6.
        cell((GridView) editor.findViewById(R.id.grid), 2).findViewById(R.id.status).performClick();
        pick(3);
        editor.findViewById(R.id.bottom_previous).performClick();
        Wait.until("the mode", 10000, () -> compValue("Good night", 6) == 3);

        // Welcome home with both devices deleted: only the removal of its targets is sent
        Wait.until("the editor to close", 10000, () -> editor() == null);
        cell(scenes, 1).findViewById(R.id.scene_icon).performClick();
        GridView comps = (GridView) editorView().findViewById(R.id.grid);
        // Each pass deletes whatever is now the first row and confirms the dialog, so two passes
        // empty a two-device scene.
        for (int i = 0; i < 2; i++) {
            cell(comps, 0).findViewById(R.id.delete_img_layout).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        editor().getView().findViewById(R.id.bottom_previous).performClick();
        Wait.until("the removal", 10000, () -> scene("Welcome home").optJSONArray("comps").length() == 0);
    }

    @Test
    public void cameraUpdatesShowPlayAndHideTheCameraPart() {
        // The camera list and showing flag are set in Global_Value before any broadcast; codes
        // 103, 104 and 102 on cameraActionName are then checked as showing the camera part, hiding
        // the tile's monitor and hiding the part.
        Global_Value.sCameraDevices.add(new CameraDevice(activity, "Door", "CAMERA0UID", "admin", "pw"));
        Global_Value.sceneCameraShowing = true;
        assertTrue(SceneListFragment.cameraReady);
        ViewUtil.broadcastResult(activity, 103, SceneListFragment.cameraActionName);
        shadowOf(Looper.getMainLooper()).idle();
        View part = activity.findViewById(R.id.camera_layout);
        assertEquals(View.VISIBLE, part.getVisibility());
        CameraDevice.CameraSensorView tile = (CameraDevice.CameraSensorView)
                ((ViewPager) activity.findViewById(R.id.camera_pager)).getChildAt(0);
        assertEquals(View.VISIBLE, tile.monitor.getVisibility());

        Global_Value.sceneCameraShowing = false;
        ViewUtil.broadcastResult(activity, 104, SceneListFragment.cameraActionName);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, tile.monitor.getVisibility());
        ViewUtil.broadcastResult(activity, 102, SceneListFragment.cameraActionName);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, part.getVisibility());
    }

    /**
     * Asks the adapter for a position's view and passes no view to reuse, so any position can be
     * tapped whether or not the grid has laid it out.
     */
    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private String name(int position) {
        return ((TextView) cell(scenes, position).findViewById(R.id.scene_name)).getText().toString();
    }

    /**
     * Returns null when the editor was never opened or has been dismissed; several tests wait on
     * that.
     */
    private SceneDetailFragment editor() {
        return (SceneDetailFragment) activity.getFragmentManager().findFragmentByTag(SceneDetailFragment.TAG);
    }

    /**
     * Idles first, so the editor fragment added by the preceding tap is attached before its view
     * is read.
     */
    private View editorView() {
        shadowOf(Looper.getMainLooper()).idle();
        return editor().getView();
    }

    /**
     * Tapping the title opens an input dialog; its text view is filled, OK is pressed, and the
     * looper is idled so the editor holds the new title.
     */
    private void typeTitle(View editor, String title) {
        editor.findViewById(com.zenvivio.libm2m.R.id.title).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks item in the latest dialog's list, using item as both the position and the id.
     */
    private void pick(int item) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps the add panel's tile of the device called name.
    private void addDevice(GridView add, String name) {
        for (int i = 0; i < add.getAdapter().getCount(); i++) {
            View tile = cell(add, i);
            if (name.equals(((TextView) tile.findViewById(R.id.title)).getText().toString())) {
                tile.findViewById(R.id.background).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test rather than doing nothing when no tile in the add panel has that title.
        throw new AssertionError("no " + name + " to add");
    }

    /**
     * Rereads the server's stored scenes on every call, so callers see saves as they land; returns
     * null when no title matches, which the delete and rename tests wait for.
     */
    private JSONObject scene(String title) {
        try {
            JSONArray all = gateway.state().getAll().getJSONArray("scenes");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("title").equals(title)) {
                    return all.getJSONObject(i);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns -1 when the scene has no component targeting dev, so a wait on a real value cannot
     * pass before the row is saved.
     */
    private int compValue(String title, int dev) {
        try {
            JSONArray comps = scene(title).getJSONArray("comps");
            for (int i = 0; i < comps.length(); i++) {
                if (comps.getJSONObject(i).getJSONObject("target").getInt("dev") == dev) {
                    return comps.getJSONObject(i).getInt("value");
                }
            }
            return -1;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads basicvalue of channel 1 of the device on the server; optInt gives 0 when the key is
     * absent.
     */
    private int basicValue(String homeId, int dev) {
        try {
            return gateway.state().channel(homeId, dev, 1).optInt("basicvalue");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
