package testsupport;

import android.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.MainProgram.MainActivity;
import app.macro.DeviceFragment;
import app.sensor.detail.SensorDetailFragment;

/**
 * The app logged in to a fresh stand-in gateway (App) on its devices page; open taps a sensor's
 * tile there, as its user does, and gives the detail screen the tap shows. close() ends it.
 */
public final class DetailScreens {

    public final App app;
    public final MainActivity main;
    /** The devices page. */
    public DeviceFragment page;

    public DetailScreens() throws Exception {
        app = App.start();
        main = app.logIn(app.address(), "Home");
        OnScreen.tap(main.findViewById(R.id.bottom_device));
        OnScreen.settle(main.getWindow().getDecorView());
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof DeviceFragment) {
                page = (DeviceFragment) fragment;
            }
        }
    }

    /**
     * Taps the tile (ten a page) of the sensor whose channel is called name; the screen shown,
     * whose title, status and Back are checked to show at its top (header).
     */
    public SensorDetailFragment open(String name) {
        OnScreen.tap(tile(name).findViewById(R.id.device_icon));
        SensorDetailFragment screen = (SensorDetailFragment) main.getFragmentManager().findFragmentByTag("sensor");
        header(screen.getView());
        return screen;
    }

    /** The tile (ten a page) of the sensor whose channel is called name, its page shown. */
    public View tile(String name) {
        int index = 0;
        while (!Global_Value.sensors.get(index).getChannel().name.equals(name)) {
            index++;
        }
        GridView grid = Pagers.onPage(page.getView(), R.id.device_viewpager, R.id.device_grid, index / 10);
        return Pagers.child(grid, index % 10);
    }

    /** Fails unless the detail screen's title, status and Back show, whole, at its top. */
    public static void header(View screen) {
        for (int id : new int[] {R.id.sensor_title, R.id.status, R.id.bottom_previous}) {
            OnScreen.shown(screen.findViewById(id));
        }
    }

    public void close() {
        app.close();
    }
}
