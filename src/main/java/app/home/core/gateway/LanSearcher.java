package app.home.core.gateway;

import alnenix.com.Main.Defined.TutkDeviceModel;
import app.gateway.AppConfig;
import app.gateway.ExecutorHolder;

import com.zenvivio.libcmdservice.REQPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen's search for gateways on the local network: a UDP broadcast of the command
 * "search" (a REQPacket, like the gateway's other commands) to the gateways' discovery port,
 * DISCOVERY_ADDRESS passed through AppConfig.route. Each gateway that hears it answers
 * {"uid":..,"ip":"host[:port]"}, the address the app logs in at. Answers are gathered for
 * SEARCH_MS on ExecutorHolder.executor; then, on that thread, the callback hears the addresses
 * (for the UID field, where an address means IP mode) and the gateways with their UIDs. A search
 * that can't be sent finds none.
 */
public class LanSearcher {

    public interface Callback {
        void onSearchStarted();

        void onDevicesFound(ArrayList<String> devices);

        void onTutkDevicesFound(ArrayList<TutkDeviceModel> devices);
    }

    /** The broadcast address and discovery port the gateways listen on. */
    public static final String DISCOVERY_ADDRESS = "255.255.255.255:9002";
    static final int SEARCH_MS = 2000;

    private final Callback callback;

    public LanSearcher(Callback callback) {
        this.callback = callback;
    }

    /** Starts a search; with notifyStart the callback hears onSearchStarted first. */
    public void search(boolean notifyStart) {
        if (notifyStart) {
            callback.onSearchStarted();
        }
        ExecutorHolder.executor.execute(new Runnable() {
            public void run() {
                ArrayList<String> addresses = new ArrayList<String>();
                ArrayList<TutkDeviceModel> gateways = new ArrayList<TutkDeviceModel>();
                try {
                    find(addresses, gateways);
                } catch (IOException e) {
                    // nothing sent or heard: none found
                }
                callback.onDevicesFound(addresses);
                callback.onTutkDevicesFound(gateways);
            }
        });
    }

    /** Sends the probe and gathers the answers, each address once, until SEARCH_MS has passed. */
    private void find(ArrayList<String> addresses, ArrayList<TutkDeviceModel> gateways) throws IOException {
        String target = AppConfig.route(DISCOVERY_ADDRESS);
        int colon = target.lastIndexOf(':');
        byte[] probe = REQPacket.buildJSONCMD("search").getBytes(StandardCharsets.UTF_8);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1))));
            long deadline = System.currentTimeMillis() + SEARCH_MS;
            byte[] buffer = new byte[2048];
            for (long left = SEARCH_MS; left > 0; left = deadline - System.currentTimeMillis()) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(answer);
                    JSONObject gateway = new JSONObject(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
                    String ip = gateway.getString("ip");
                    if (!addresses.contains(ip)) {
                        addresses.add(ip);
                        gateways.add(new TutkDeviceModel(gateway.optString("uid"), ip));
                    }
                } catch (SocketTimeoutException e) {
                    break;
                } catch (JSONException e) {
                    // not a gateway's answer
                }
            }
        } finally {
            socket.close();
        }
    }
}
