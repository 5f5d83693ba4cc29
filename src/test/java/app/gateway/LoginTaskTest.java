/*
 * Tests LoginTask's two routes to the gateway. An identifier that parses as an address, with an
 * optional port, logs in directly and sets IP mode; any other text is taken as a uid and linked
 * through a tunnel to a local port. The shared callback appends one entry per call to a list, so
 * each test compares the whole sequence heard. tearDown uninitializes the M2M SDK and stops the
 * server, so no tunnel or gateway is left for the next test.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import alnenix.com.Main.Defined.Global_Value;

import com.zenvivio.libm2m.manager.M2MDeviceManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayServer;
import testsupport.Broadcasts;
import testsupport.TestGateway;
import testsupport.Wait;

/** The link as MainActivity (bind, startConnect) and the login screen (start) make it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {

    /**
     * A copy-on-write list, because callbacks arrive on the task's threads while the test thread
     * reads the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final LoginTask.LoginCallback callback = new LoginTask.LoginCallback() {
        public void onLoginSuccess(String addressOrToken) {
            heard.add("success " + addressOrToken);
        }

        public void onIpLoginSuccess(String address) {
            heard.add("ip " + address);
        }

        public void onLoginFailure() {
            heard.add("failure");
        }

        public void onLoginFailed() {
            heard.add("failed");
        }
    };
    private GatewayServer gateway;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Global_Value.Clear();
        gateway = TestGateway.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        M2MDeviceManager.uninitializeSDK();
        gateway.stop();
    }

    private LoginTask connect(String uid, String password) {
        // The constructor takes the callback, user name, password and then the identifier last.
        LoginTask task = new LoginTask(callback, "admin", password, uid);
        // bind before startConnect, the order MainActivity uses.
        task.bind(activity);
        task.startConnect(activity);
        // Returns at the first callback heard, so a later callback appears in the list only if it
        // has arrived by then.
        Wait.until("the login to end", 20000, () -> !heard.isEmpty());
        return task;
    }

    @Test
    public void addressLogsInInIpMode() {
        String address = "127.0.0.1:" + gateway.getPort();
        connect(address, "888888");
        // Exactly one callback, onIpLoginSuccess, carrying the same address.
        assertEquals("[ip " + address + "]", heard.toString());
        assertTrue(Global_Value.IPmode);
        assertEquals(address, DeviceCommands.gatewayHost);
        assertFalse(DeviceCommands.token.isEmpty());
    }

    @Test
    public void uidLinksThroughTheTunnelAndStopEndsIt() throws Exception {
        LoginTask task = connect(gateway.state().uid(), "888888");
        // The uid route reports a loopback address whose port differs from the server's, meaning
        // the task mapped a local port for the tunnel.
        String address = heard.get(0).substring("success ".length());
        int port = Integer.parseInt(address.substring("127.0.0.1:".length()));
        assertNotEquals(gateway.getPort(), port);
        assertTrue(Global_Value.P2PConnected && !Global_Value.IPmode);
        assertEquals(address, DeviceCommands.gatewayHost);

        // as after every event batch: the link stays and the poll goes on through it
        task.disconnect();
        List<Intent> events = Broadcasts.record(activity, "EventReceiver");
        DeviceCommands.requestEvents(activity, 1);
        Wait.until("the event poll over the tunnel", 10000, () -> Broadcasts.has(events, 12));

        // stop clears P2PConnected at once, but the mapped port may close a little later, hence
        // the wait.
        task.stop();
        assertFalse(Global_Value.P2PConnected);
        Wait.until("the mapped port to close", 5000, () -> !connects(port));
    }

    @Test
    public void wrongPasswordUnreachableGatewayAndUnknownUidFail() throws Exception {
        // A wrong password over the direct route calls onLoginFailure and then onLoginFailed.
        connect("127.0.0.1:" + gateway.getPort(), "000000");
        assertEquals("[failure, failed]", heard.toString());

        heard.clear();
        int closed;
        // Binding port 0 takes a free port, and closing the socket leaves that port with nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        connect("127.0.0.1:" + closed, "888888");
        assertEquals("[failure, failed]", heard.toString());

        heard.clear();
        // An unknown uid also sets orbOidFailed.
        connect("NOSUCHGATEWAY0000000", "888888");
        assertEquals("[failure, failed]", heard.toString());
        assertTrue(Global_Value.orbOidFailed);

        heard.clear();
        // A known uid with a wrong password fails the same way and leaves P2PConnected false.
        connect(gateway.state().uid(), "000000");
        assertEquals("[failure, failed]", heard.toString());
        assertFalse(Global_Value.P2PConnected);
    }

    @Test
    public void anAddressMeansIpModeAndAnythingElseAUid() {
        assertTrue(LoginTask.isAddress("192.168.1.20"));
        assertTrue(LoginTask.isAddress("10.10.10.254:8080"));
        assertFalse(LoginTask.isAddress("STANDIN0GATEWAY00001"));
        // Three dotted parts are not an address, and neither is a trailing colon with no port.
        assertFalse(LoginTask.isAddress("1.2.3"));
        assertFalse(LoginTask.isAddress("192.168.1.20:"));
    }

    private static boolean connects(int port) {
        // A refused connection throws IOException and counts as closed; try-with-resources closes
        // a probe that did connect.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
