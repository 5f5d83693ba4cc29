package testsupport;

import app.home.core.gateway.LanSearcher;

import java.io.IOException;

import standin.GatewayServer;

/**
 * Starts a stand-in gateway (stubs/gateway) on a free port of 127.0.0.1 and points every fixed
 * address the app names at it: "app.routes" for the wizard's LAN address, the cloud session-id
 * service and the rendezvous/ping hosts, the LAN search's broadcast, and "tunnel.gateway" for the
 * P2P tunnel's far end, "tutk.gateway" for the TUTK cameras it keeps.
 * Stop it with stop() after the test.
 */
public final class TestGateway {

    private TestGateway() {
    }

    public static GatewayServer start() throws IOException {
        GatewayServer server = new GatewayServer(0).start();
        String self = "127.0.0.1:" + server.getPort();
        System.setProperty("app.routes", "10.10.10.254=" + self
                + ",https://203.0.113.10=http://" + self
                + ",rdz.service.example=" + self
                + ",rdz.service-cn.example=" + self
                + ",ping-host.example=127.0.0.1"
                + "," + LanSearcher.DISCOVERY_ADDRESS + "=127.0.0.1:" + server.getDiscoveryPort());
        System.setProperty("tunnel.gateway", self);
        System.setProperty("tutk.gateway", self);
        return server;
    }
}
