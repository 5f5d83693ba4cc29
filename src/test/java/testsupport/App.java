package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.MainProgram.LoginActivity;
import alnenix.com.Main.MainProgram.MainActivity;
import alnenix.com.Main.Util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.GatewayServer;

/**
 * The app as its user starts it, on a fresh stand-in gateway: LoginActivity (the launcher); logIn
 * fills the login form and presses Login, then builds MainActivity from the intent the login
 * screen started, as the system does, and waits until the main screen shows its pages (the
 * gateway's data and first events are in). Screens that finish are taken down as the system
 * would (leave); close() takes down the rest (their receivers leave the shared local broadcasts)
 * and stops the gateway.
 */
public final class App {

    public final GatewayServer gateway;
    public final ActivityController<LoginActivity> login;
    public ActivityController<MainActivity> main;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private App(GatewayServer gateway) {
        this.gateway = gateway;
        this.login = open(LoginActivity.class, null);
    }

    public static App start() throws Exception {
        Global_Value.Clear();
        // the login preferences are kept in a static of AppPreferences; a new app starts without
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", null);
        return new App(TestGateway.start());
    }

    /** Starts screen (with intent, or none), as the system starts an activity. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** The gateway's address as the UID field takes it (IP mode). */
    public String address() {
        return "127.0.0.1:" + gateway.getPort();
    }

    /** Types into the login form's fields. */
    public void fill(String uid, String name, String account, String password) {
        text(R.id.edit_uid).setText(uid);
        text(R.id.edit_name).setText(name);
        text(R.id.edit_account).setText(account);
        text(R.id.edit_password).setText(password);
    }

    public EditText text(int id) {
        return (EditText) login.get().findViewById(id);
    }

    /** Fills the form for uid (an address or the gateway's UID), presses Login and waits for the pages. */
    public MainActivity logIn(String uid, String name) {
        fill(uid, name, "admin", "888888");
        login.get().findViewById(R.id.login).performClick();
        leave(login);
        main = open(MainActivity.class, started(login.get(), MainActivity.class.getName()));
        Wait.until("the main screen's pages", 20000, () -> Global_Value.IsInitialized
                && ((ViewPager) main.get().findViewById(R.id.page)).getAdapter() != null);
        return main.get();
    }

    /** The last intent activity started for the activity class or action name, null if none. */
    public static Intent started(Activity activity, String name) {
        Intent found = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (name.equals(next.getAction()) || next.getComponent() != null && next.getComponent().getClassName().equals(name)) {
                found = next;
            }
        }
        return found;
    }

    /** An activity that finished goes through its last steps, as the system takes it down. */
    public static void leave(ActivityController<?> screen) {
        if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    public void close() {
        for (ActivityController<?> screen : screens) {
            screen.get().finish();
            leave(screen);
        }
        gateway.stop();
    }
}
