package app.macro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.DetailScreens;
import testsupport.Pagers;
import testsupport.Wait;

/** The room editor, from the devices page after a login. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastActionsTest {

    private DetailScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new DetailScreens();
    }

    @After
    public void tearDown() {
        screens.close();
    }

    /** The stand-in's rooms as "title icon". */
    private List<String> rooms() {
        List<String> rooms = new ArrayList<>();
        try {
            JSONArray stored = screens.app.gateway.state().getAll().getJSONArray("rooms");
            for (int i = 0; i < stored.length(); i++) {
                JSONObject room = stored.getJSONObject(i);
                rooms.add(room.getString("title") + " " + room.getString("icon_name"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return rooms;
    }

    @Test
    public void renamingARoomAndChangingItsIconInOneSaveLeavesOneRoom() {
        for (int i = 1; i <= 6; i++) {
            GridView strip = Pagers.onPage(screens.page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
            strip.getChildAt(1).findViewById(R.id.room_icon).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            BroadcastActions editor = (BroadcastActions) screens.main.getFragmentManager().findFragmentByTag("");
            ((EditText) editor.getView().findViewById(R.id.room_name_edit)).setText("Study " + i);
            ((GridView) editor.getView().findViewById(R.id.icon_grid)).performItemClick(null, i, i);
            editor.getView().findViewById(R.id.room_save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String saved = "Study " + i + " ic_room_" + (i + 1);
            Wait.until("the save", 10000, () -> rooms().contains(saved));
        }
        // a set that overtook its rename would have added a second room
        Wait.until("one room, renamed, with its new icon", 10000,
                () -> rooms().equals(List.of("Living room ic_room_33", "Study 6 ic_room_7")));
        assertEquals("Living room Study 6", strip());
    }

    /** The room names the strip shows. */
    private String strip() {
        GridView strip = Pagers.onPage(screens.page.getView(), R.id.room_viewpager, R.id.room_grid, 0);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView name = (TextView) strip.getChildAt(i).findViewById(R.id.room_name);
            if (name != null) {
                names.append(names.length() == 0 ? "" : " ").append(name.getText());
            }
        }
        return names.toString();
    }
}
