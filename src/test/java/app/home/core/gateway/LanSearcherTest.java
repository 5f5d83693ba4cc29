/*
 * Runs LanSearcher against a locally started gateway server from a Robolectric activity and
 * records each callback as a line of text in `heard`. The started and found callbacks post their
 * lines through runOnUiThread, while the gateway callback adds one line per device directly. The
 * test waits for the three lines one answering gateway produces, then passes the found address to
 * LoginTask to check that logging in with it sets IP mode. Finally it stops the server and expects
 * the next search to report an empty list. Global_Value is cleared before the server starts so
 * state from earlier tests cannot leak in.
 */
package app.home.core.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.TutkDeviceModel;
import app.gateway.LoginTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayServer;
import testsupport.TestGateway;
import testsupport.Wait;

/** The login screen's LAN search, called and answered on the UI thread as LoginFragment does. */
@RunWith(RobolectricTestRunner.class)
public class LanSearcherTest {

    /**
     * A copy-on-write list because lines arrive from runOnUiThread posts and from
     * onTutkDevicesFound on whatever thread calls it, while Wait polls the same list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Builds a fresh searcher per search; every instance writes into the shared `heard` list.
     */
    private LanSearcher searcher(final Activity activity) {
        return new LanSearcher(new LanSearcher.Callback() {
            public void onSearchStarted() {
                activity.runOnUiThread(() -> heard.add("started"));
            }

            public void onDevicesFound(final ArrayList<String> devices) {
                activity.runOnUiThread(() -> heard.add("found " + devices));
            }

            // Adds straight to the list without posting, so these lines can land before or after
            // the posted ones; the test only checks that "started" comes first.
            public void onTutkDevicesFound(ArrayList<TutkDeviceModel> devices) {
                for (TutkDeviceModel device : devices) {
                    heard.add("gateway " + device.uid + " " + device.ip);
                }
            }
        });
    }

    @Test
    public void searchFindsTheGatewayWhoseAddressLogsIn() throws Exception {
        Global_Value.Clear();
        GatewayServer gateway = TestGateway.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String address = "127.0.0.1:" + gateway.getPort();

        searcher(activity).search(true);
        // Three lines means "started", one "found" line and one "gateway" line, so this wait holds
        // only while exactly one gateway answers.
        Wait.until("the search", 10000, () -> heard.size() == 3);
        assertEquals("started", heard.get(0));
        assertTrue(heard.toString(), heard.contains("found [" + address + "]"));
        assertTrue(heard.toString(), heard.contains("gateway " + gateway.state().uid() + " " + address));

        // The address found goes into the UID field: logging in there is IP mode.
        List<String> login = new CopyOnWriteArrayList<>();
        new LoginTask(new LoginTask.LoginCallback() {
            public void onLoginSuccess(String token) {
                login.add(token);
            }
        }, "admin", "888888", address).start(activity);
        Wait.until("the login", 10000, () -> !login.isEmpty());
        assertTrue(Global_Value.IPmode);

        // With no gateway on the network the search ends with an empty list.
        gateway.stop();
        // Empties the list so the earlier search's lines cannot satisfy the next wait.
        heard.clear();
        searcher(activity).search(false);
        Wait.until("the empty search", 10000, () -> heard.contains("found []"));
    }
}
