/*
 * Runs the P2P link against a gateway served in-process. Each test starts the gateway, records
 * every P2P status broadcast and initialises the SDK. It then builds a manager for a UID and waits
 * for either a mapped local port or an error status. tearDown uninitialises the SDK and stops the
 * gateway, so the next test starts afresh.
 */
package com.zenvivio.libm2m.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;


import com.zenvivio.libm2m.common.CameraInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GatewayServer;
import testsupport.TestGateway;
import testsupport.Wait;

/**
 * The P2P link as the login drives it: a CameraInfo with the gateway's UID and credentials, the
 * SDK initialised off the UI thread, the manager built on the UI thread, then a network report.
 */
@RunWith(RobolectricTestRunner.class)
public class M2MDeviceManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as broadcasts arrive and read by the waiting tests, which take the
     * last entry as the current state.
     */
    private final List<Bundle> statuses = new CopyOnWriteArrayList<>();
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = TestGateway.start();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                statuses.add(intent.getBundleExtra("P2P_STATUS_CHANGE"));
            }
        }, new IntentFilter("BROADCAST_P2P_STATUS_CHANGE_ACTION"), Context.RECEIVER_NOT_EXPORTED);
        Thread init = new Thread(M2MDeviceManager::initializeSDK);
        init.start();
        // The join waits at most ten seconds, and the test then goes on whether or not
        // initialisation has finished.
        init.join(10000);
    }

    @After
    public void tearDown() {
        M2MDeviceManager.uninitializeSDK();
        // enableReconnect is a static, so it is set back to true here for whatever test runs next.
        M2MDeviceManager.enableReconnect = true;
        gateway.stop();
    }

    private M2MDeviceManager connect(String uid) {
        CameraInfo info = new CameraInfo().setDeviceID(uid).setIDPassword("admin", "888888");
        M2MDeviceManager manager = new M2MDeviceManager(context, info);
        manager.onNetworkChange(1);
        return manager;
    }

    @Test
    public void uidLinksThroughTheTunnelToTheGateway() throws Exception {
        M2MDeviceManager manager = connect(gateway.state().uid());
        // getLocalPort answers -1 while 9001 has no local mapping, so a positive value means the
        // tunnel is up.
        Wait.until("the mapped port", 20000, () -> manager.getLocalPort(9001) > 0);
        int port = manager.getLocalPort(9001);
        Bundle last = statuses.get(statuses.size() - 1);
        assertEquals(CameraInfo.P2P_TYPE_LAN, last.getInt("KEY_TYPE"));
        assertEquals(0, last.getInt("KEY_ERROR_CODE"));

        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/login").openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write("{\"username\":\"admin\",\"password\":\"888888\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token.
        String reply = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(reply, reply.contains(gateway.state().uid()));

        // getLocalPort reports -1 as soon as CloseConnect returns, but the listening socket is
        // polled until connections to it are refused.
        manager.CloseConnect();
        assertEquals(-1, manager.getLocalPort(9001));
        Wait.until("the mapped port to close", 5000, () -> !connects(port));
    }

    @Test
    public void unknownUidEndsInTheErrorStatus() {
        M2MDeviceManager manager = connect("NOSUCHGATEWAY0000000");
        // Other status bundles may arrive before the error one, so the wait checks only the most
        // recent bundle for KEY_ERROR_MSG.
        Wait.until("an error status", 10000, () -> !statuses.isEmpty()
                && statuses.get(statuses.size() - 1).containsKey("KEY_ERROR_MSG"));
        Bundle last = statuses.get(statuses.size() - 1);
        assertEquals(CameraInfo.P2P_TYPE_OFFLINE, last.getInt("KEY_TYPE"));
        assertEquals(-1, last.getInt("KEY_ERROR_CODE"));
        assertEquals("node not found", last.getString("KEY_ERROR_MSG"));
        assertEquals(-1, manager.getLocalPort(9001));
    }

    private static boolean connects(int port) {
        // A refused or failed connection raises IOException, which is read as the port being
        // closed.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
