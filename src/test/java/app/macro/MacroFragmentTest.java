/*
 * Tests the macros list and the macro editor against a gateway server loaded through the app's own
 * login and loader. setUp clears Global_Value, starts the server, logs in, loads the data and adds
 * MacroFragment to a plain activity; tearDown stops the server. List rows and editor cells are
 * built fresh from their adapters and clicked, so the adapters' listeners are exercised. Each save
 * is checked in the gateway's stored macros and schedules, looked up by title, and each macro may
 * have two schedules titled "!@_mix_" and "!@_date_" plus its name. Writes reach the gateway
 * asynchronously, so checks on them poll with Wait.until.
 */
package app.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.ScheduleInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;
import testsupport.Broadcasts;
import testsupport.GatewaySession;
import testsupport.TestGateway;
import testsupport.Wait;

/**
 * The macros page and the macro editor on the stand-in gateway's data, read by the real loader:
 * the page hosted as MainFragment's pager hosts it, the editor opened from its tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class MacroFragmentTest {

    private GatewayServer gateway;
    private Activity activity;
    private MacroFragment page;

    @Before
    public void setUp() throws Exception {
        // Clears the static app state first so data from an earlier test cannot leak into this
        // login.
        Global_Value.Clear();
        gateway = TestGateway.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GatewaySession.logInAndLoad(activity, gateway);
        page = new MacroFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        // Runs the commit and the page's first load so its grid exists before any test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private GridView list() {
        return (GridView) page.getView().findViewById(R.id.grid);
    }

    private String listed(int position) {
        // Builds the row from the adapter rather than from the grid's children, so it works for
        // positions the grid has not laid out.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(com.zenvivio.libm2m.R.id.title)).getText().toString();
    }

    /** Taps the list's tile at position and returns the editor it opened. */
    private MacroDetailFragment open(int position) {
        // Clicks a freshly built row, so its click listener comes from the adapter. Returns null
        // when the tap opened no editor.
        list().getAdapter().getView(position, null, list()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (MacroDetailFragment) activity.getFragmentManager().findFragmentByTag(MacroDetailFragment.TAG);
    }

    /** The editor's pager page (0 IF, 1 THEN, 2 OPTION) that holds a view with id. */
    private View page(MacroDetailFragment editor, int id) {
        // Searches only the pages the pager currently holds as children, and throws when none of
        // them contains the view.
        ViewGroup pager = (ViewPager) editor.getView().findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(id) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with " + id);
    }

    /** The grid's cell at position, as the grid gets it from its adapter. */
    private static View cell(View page, int gridId, int position) {
        GridView grid = (GridView) page.findViewById(gridId);
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Taps the cell of gridId whose title (libm2m title) is title. */
    private static void tapNamed(View page, int gridId, String title) {
        GridView grid = (GridView) page.findViewById(gridId);
        // Builds every cell and clicks the background of the first one whose title matches, then
        // idles so the click's effects run.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            TextView name = (TextView) cell.findViewById(com.zenvivio.libm2m.R.id.title);
            if (name != null && name.getText().toString().equals(title)) {
                cell.findViewById(R.id.background).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /**
     * Returns null when no item has the title; an item without a title makes getString throw.
     */
    private JSONObject stored(String collection, String title) throws Exception {
        JSONArray items = gateway.state().getAll().getJSONArray(collection);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("title").equals(title)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject waitFor(String collection, String title) throws Exception {
        // A one-element array lets the lambda pass the found item out, since captured locals must
        // be effectively final.
        JSONObject[] found = new JSONObject[1];
        Wait.until(title, 10000, () -> {
            try {
                return (found[0] = stored(collection, title)) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return found[0];
    }

    /**
     * The click opens a TimePickerDialog; the time is set on it and confirmed with OK, then the
     * looper is drained.
     */
    private static void setTime(View dateDetail, int id, int hour, int minute) {
        dateDetail.findViewById(id).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheGatewaysMacros() {
        // Two gateway macros plus a last tile that opens an empty editor, as open(2) does below.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Door alarm", listed(0));
        assertEquals("Home Security", listed(1));
        // With macros protected, tapping a tile opens no editor.
        Global_Value.checkBoxInfo.pro_macro = 1;
        assertNull(open(0));
    }

    @Test
    public void newMacroWithTriggerActionsNotificationAndTimeWindowIsSavedWithItsSchedules() throws Exception {
        MacroDetailFragment editor = open(2);
        ((EditText) editor.getView().findViewById(com.zenvivio.libm2m.R.id.title)).setText("Night door");

        View ifPage = page(editor, R.id.grid1);
        // On an empty macro the trigger grid's first cell is the add row, which opens the list;
        // cell 0 of that list is the Date row.
        cell(ifPage, R.id.grid, 0).performClick();
        cell(ifPage, R.id.grid1, 0).findViewById(R.id.background).performClick();
        // Picks Front door as the trigger; it is saved with dev 4.
        tapNamed(ifPage, R.id.grid1, "Front door");
        View window = ifPage.findViewById(R.id.layout_date_detail);
        // Sets the window from 21:30 to 23:00; the saved start and end match these values.
        setTime(window, R.id.text_start_time, 21, 30);
        setTime(window, R.id.text_end_time, 23, 0);
        window.findViewById(R.id.text_sunday).performClick();

        View thenPage = page(editor, R.id.add_then_viewpager);
        // Opens the action list; the device grid sits on the first page of the nested pager.
        cell(thenPage, R.id.grid, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View devices = page(editor, R.id.add_then_viewpager).findViewById(R.id.add_then_viewpager);
        // Hall light and Siren become the scene's two comps, saved with dev 2 and dev 7 in the
        // order tapped.
        tapNamed(((ViewGroup) devices).getChildAt(0), R.id.grid, "Hall light");
        tapNamed(((ViewGroup) devices).getChildAt(0), R.id.grid, "Siren");
        thenPage.findViewById(R.id.text_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turns on the notification switch on the OPTION page; it is saved as "pns".
        page(editor, R.id.switch3).findViewById(R.id.switch1).performClick();

        // bottom_previous acts as the save button.
        editor.getView().findViewById(R.id.bottom_previous).performClick();
        JSONObject mix = waitFor("schedules", "!@_mix_Night door");
        JSONObject date = waitFor("schedules", "!@_date_Night door");
        JSONObject macro = stored("macros", "Night door");
        assertEquals(4, macro.getJSONArray("triggers").getJSONObject(0).getJSONObject("target").getInt("dev"));
        JSONArray comps = macro.getJSONObject("scene").getJSONArray("comps");
        assertEquals(2, comps.length());
        assertEquals(2, comps.getJSONObject(0).getJSONObject("target").getInt("dev"));
        assertEquals(7, comps.getJSONObject(1).getJSONObject("target").getInt("dev"));
        assertEquals("pns", macro.getJSONArray("enabled_notifications").getString(0));
        // With a time window, the macro itself is stored disabled while the mix schedule is stored
        // enabled.
        assertEquals(0, macro.getInt("enabled"));
        assertEquals("Night door", mix.getString("macro"));
        assertEquals(21, mix.getInt("start_hour"));
        assertEquals(30, mix.getInt("start_minute"));
        assertEquals(23, mix.getInt("end_hour"));
        assertEquals(126, mix.getInt("weekdays"));
        assertEquals(1, mix.getInt("enabled"));
        assertEquals(0, date.getInt("enabled"));
        // The date schedule holds its own copy of the macro, with the same two comps.
        assertEquals(2, date.getJSONObject("macro").getJSONObject("scene").getJSONArray("comps").length());
        Wait.until("the editor to close", 5000,
                () -> activity.getFragmentManager().findFragmentByTag(MacroDetailFragment.TAG) == null);
        // The new macro takes position 2, ahead of the new-macro tile.
        assertEquals("Night door", listed(2));
    }

    /**
     * Depth-first search that returns the first NumberPicker found under the view, or null.
     */
    private static NumberPicker picker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void editingTheTriggerAndRenamingAreSavedWithTheSchedulesRenamed() throws Exception {
        MacroDetailFragment editor = open(0);
        // The status view of the first trigger cell opens the condition dialog.
        cell(page(editor, R.id.grid1), R.id.grid, 0).findViewById(R.id.status).performClick();
        AlertDialog condition = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picker value 0 is saved as op "!=" with threshold 0, as asserted below.
        picker(condition.getWindow().getDecorView()).setValue(0);
        condition.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) editor.getView().findViewById(com.zenvivio.libm2m.R.id.title)).setText("Door watch");
        editor.getView().findViewById(R.id.bottom_previous).performClick();

        waitFor("schedules", "!@_date_Door watch");
        // The rename must rename the mix schedule and also point its macro field at the new name.
        Wait.until("the mix schedule renamed and pointed at the macro", 10000, () -> {
            try {
                JSONObject mix = stored("schedules", "!@_mix_Door watch");
                return mix != null && mix.getString("macro").equals("Door watch");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONArray triggers = stored("macros", "Door watch").getJSONArray("triggers");
        assertEquals(1, triggers.length());
        assertEquals("!=", triggers.getJSONObject(0).getString("op"));
        assertEquals(0, triggers.getJSONObject(0).getInt("threshold"));
        // The old name leaves no macro and no schedules behind.
        assertNull(stored("macros", "Door alarm"));
        assertNull(stored("schedules", "!@_mix_Door alarm"));
        assertNull(stored("schedules", "!@_date_Door alarm"));
        assertEquals("Door watch", listed(0));
        // The app's in-memory schedule list is renamed as well.
        assertTrue(ScheduleInfo.isScheduleExisted(Global_Value.scheduleInfos, "!@_mix_Door watch"));
        assertTrue(ScheduleInfo.isScheduleExisted(Global_Value.scheduleInfos, "!@_date_Door watch"));
    }

    @Test
    public void deletingRemovesTheMacroAndItsSchedules() throws Exception {
        // Delete needs no confirmation and removes the macro together with both schedules.
        open(0).getView().findViewById(R.id.bottom_delete).performClick();
        Wait.until("the macro and its schedules gone", 10000, () -> {
            try {
                return stored("macros", "Door alarm") == null && stored("schedules", "!@_mix_Door alarm") == null
                        && stored("schedules", "!@_date_Door alarm") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Drains the looper so the list refresh runs before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Home Security", listed(0));
    }

    @Test
    public void homeSecurityOpensReadOnly() throws Exception {
        MacroDetailFragment editor = open(1);
        View root = editor.getView();
        // Home Security hides the title bar, so it cannot be renamed.
        assertEquals(View.GONE, root.findViewById(R.id.title_bar_layout).getVisibility());
        assertEquals("Trigger 5S/Tone 2/Duration 30S", ((TextView) root.findViewById(R.id.alarm_status)).getText().toString());
        cell(page(editor, R.id.grid1), R.id.grid, 0).findViewById(R.id.status).performClick();
        // The latest dialog is still the editor itself, so the status tap opened no condition
        // dialog.
        assertEquals(editor.getDialog(), ShadowDialog.getLatestDialog());
        root.findViewById(R.id.bottom_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete leaves the editor open and the macro stored.
        assertTrue(editor.isAdded());
        assertNotNull(stored("macros", "Home Security"));
    }

    @Test
    public void saveIsRefusedWithoutTitleWithAnotherMacrosTitleOrOnALockedGateway() throws Exception {
        MacroDetailFragment editor = open(2);
        EditText title = (EditText) editor.getView().findViewById(com.zenvivio.libm2m.R.id.title);
        View save = editor.getView().findViewById(R.id.bottom_previous);
        save.performClick();
        assertEquals(activity.getString(R.string.string_message_title_empty), ShadowToast.getTextOfLatestToast());

        // Starts recording intents sent to MainActivity; the duplicate-name message reaches the
        // user through that broadcast, not a toast.
        List<Intent> main = Broadcasts.record(activity, "MainActivity");
        title.setText("Home Security");
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // told by MainActivity's cmd 27; the scene and macro editors share the message, which names neither
        assertEquals("This name is already taken.", main.get(0).getStringExtra("msg"));

        // With the gateway lock on, the save shows the locked alert and writes nothing, so the
        // gateway still holds two macros.
        Global_Value.gEnableLock = 1;
        title.setText("Porch");
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.string_message_locked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(editor.isAdded());
        assertEquals(2, gateway.state().getAll().getJSONArray("macros").length());
    }

    @Test
    public void onOffSwitchesTheScheduleThatRunsAMacroElseTheMacro() throws Exception {
        // Door alarm has a time window, so its switch turns off its mix schedule; Home Security
        // has none, so its switch turns off the macro itself.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.switch1).performClick();
        list().getAdapter().getView(1, null, list()).findViewById(R.id.switch1).performClick();
        Wait.until("both switched off", 10000, () -> {
            try {
                return stored("schedules", "!@_mix_Door alarm").getInt("enabled") == 0
                        && stored("macros", "Home Security").getInt("enabled") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Door alarm's own enabled flag stays 1, because only its schedule was switched.
        assertEquals(1, stored("macros", "Door alarm").getInt("enabled"));
    }

    @Test
    public void removingTheTimeWindowDeletesTheSchedulesOnSave() throws Exception {
        MacroDetailFragment editor = open(0);
        // Removing the time window asks for confirmation; only the save that follows deletes both
        // schedules.
        page(editor, R.id.grid1).findViewById(R.id.delete_img_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.getView().findViewById(R.id.bottom_previous).performClick();
        Wait.until("the schedules gone", 10000, () -> {
            try {
                return stored("schedules", "!@_mix_Door alarm") == null && stored("schedules", "!@_date_Door alarm") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The macro itself survives the removal of its window.
        assertNotNull(stored("macros", "Door alarm"));
    }

    @Test
    public void theDateRowTappedAfterTheTimeWindowIsRemovedShowsOneTimeWindow() throws Exception {
        MacroDetailFragment editor = open(0);
        View ifPage = page(editor, R.id.grid1);
        ifPage.findViewById(R.id.delete_img_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the add row opens the list, whose first cell is the date row again
        GridView triggers = (GridView) ifPage.findViewById(R.id.grid);
        // The last trigger cell is the add row.
        cell(ifPage, R.id.grid, triggers.getAdapter().getCount() - 1).performClick();
        View date = cell(ifPage, R.id.grid1, 0);
        assertEquals("Date", ((TextView) date.findViewById(R.id.device_name)).getText().toString());
        date.findViewById(R.id.background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one time window after re-adding the Date row, not a second one beside leftovers
        // from the removed window.
        assertEquals(1, ((ViewGroup) ifPage.findViewById(R.id.layout_date_detail)).getChildCount());
    }
}
