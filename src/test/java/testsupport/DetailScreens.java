package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import app.macro.DeviceFragment;
import app.sensor.detail.SensorDetailFragment;

/** Opens sensors' detail screens from their tiles on the devices page, as a tap does. */
public final class DetailScreens {

    private final Session session;
    private final DeviceFragment page = new DeviceFragment();

    /** Shows the devices page in session's activity. */
    public DetailScreens(Session session) {
        this.session = session;
        session.activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tile (ten a page) of the sensor whose channel is called name; the screen shown. */
    public SensorDetailFragment open(String name) {
        int index = 0;
        while (!Global_Value.sensors.get(index).getChannel().name.equals(name)) {
            index++;
        }
        GridView grid = Pagers.onPage(page.getView(), R.id.device_viewpager, R.id.device_grid, index / 10);
        Pagers.item(grid, index % 10).findViewById(R.id.device_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SensorDetailFragment) session.activity.getFragmentManager().findFragmentByTag("sensor");
    }
}
