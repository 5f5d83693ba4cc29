/*
 * The stand-in TUTK cameras (plain stand-ins for the camera devices the app watches through the
 * TUTK SDK stand-in, stubs/java/com/tutk), kept by the stand-in gateway and served under /tutk/:
 * - POST /tutk/<uid>/connect -> {"sid":N}: opens a session to a camera the gateway lists
 *   ("cameras" in its data, by uid); 404 for any other UID;
 * - POST /tutk/<uid>/ioctrl {"channel","type","data":<base64>} -> {"replies":[{"type","data"}]}:
 *   the camera takes an IO control. It keeps every one it gets (received). A pan/tilt command
 *   (0x1001) moves it one step (control 1 up, 2 down, 3 left, 4 right); an SD-card download
 *   request (0x7F000004: channel, 64-byte file name, type) queues the file on its download
 *   channel (index 1) and answers 0x7F000005 (channel, index, result 2; result 0 for a file
 *   it doesn't hold); "ready to receive" (0x7F000002: index) lets that channel's data flow;
 * - GET /tutk/<uid>/av/<index>?max=N -> the next at most N bytes sent on the channel, or 204
 *   when nothing is ready.
 * Each camera's SD card is "tutk"."<uid>"."sdcard" in the seed: file name -> text content.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutkCameras {

    public static final int IOTYPE_PTZ_COMMAND = 0x1001;
    public static final int IOTYPE_RECV_READY = 0x7F000002;
    public static final int IOTYPE_DOWNLOAD_REQ = 0x7F000004;
    public static final int IOTYPE_DOWNLOAD_RESP = 0x7F000005;
    private static final int DOWNLOAD_CHANNEL = 1;

    /** One camera device. */
    public static class Device {
        /** The IO controls it got, in order: {type, data}. */
        public final List<Object[]> received = new CopyOnWriteArrayList<>();
        public int pan;
        public int tilt;
        /** What was sent on the download channel and not read yet; it flows once ready. */
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        boolean ready;
    }

    private final GatewayState state;
    private final JSONObject seed;
    private final Map<String, Device> devices = new HashMap<>();
    private int nextSid = 1;

    TutkCameras(GatewayState state, JSONObject seed) {
        this.state = state;
        this.seed = seed != null ? seed : new JSONObject();
    }

    /** The camera with uid, once a session was opened to it; null before. */
    public synchronized Device device(String uid) {
        return devices.get(uid);
    }

    /** A file on the camera's SD card, as the seed gives it (null when it has none). */
    public byte[] sdFile(String uid, String name) throws JSONException {
        JSONObject card = seed.optJSONObject(uid) != null ? seed.getJSONObject(uid).optJSONObject("sdcard") : null;
        return card != null && card.has(name) ? card.getString(name).getBytes(StandardCharsets.UTF_8) : null;
    }

    /** Opens a session to camera uid: its session id, or -1 when the gateway lists no such camera. */
    public synchronized int connect(String uid) throws JSONException {
        JSONArray cameras = state.getAll().optJSONArray("cameras");
        for (int i = 0; cameras != null && i < cameras.length(); i++) {
            if (cameras.getJSONObject(i).optString("uid").equals(uid)) {
                devices.putIfAbsent(uid, new Device());
                return nextSid++;
            }
        }
        return -1;
    }

    /** Camera uid takes an IO control; returns its replies (null: no session was opened). */
    public synchronized JSONObject ioctrl(String uid, JSONObject request) throws JSONException {
        Device device = devices.get(uid);
        if (device == null) {
            return null;
        }
        int type = request.getInt("type");
        byte[] data = Base64.getDecoder().decode(request.getString("data"));
        device.received.add(new Object[] {type, data});
        JSONArray replies = new JSONArray();
        if (type == IOTYPE_PTZ_COMMAND && data.length > 0) {
            device.tilt += data[0] == 1 ? 1 : data[0] == 2 ? -1 : 0;
            device.pan += data[0] == 4 ? 1 : data[0] == 3 ? -1 : 0;
        } else if (type == IOTYPE_DOWNLOAD_REQ && data.length >= 68) {
            String name = new String(data, 4, 64, StandardCharsets.UTF_8).replace("\0", "");
            byte[] file = sdFile(uid, name);
            if (file != null) {
                device.pending.write(file, 0, file.length);
                device.ready = false;
            }
            byte[] resp = new byte[12];
            System.arraycopy(data, 0, resp, 0, 4);
            resp[4] = DOWNLOAD_CHANNEL;
            resp[8] = (byte) (file != null ? 2 : 0);
            replies.put(new JSONObject().put("type", IOTYPE_DOWNLOAD_RESP).put("data", Base64.getEncoder().encodeToString(resp)));
        } else if (type == IOTYPE_RECV_READY && data.length >= 4 && data[0] == DOWNLOAD_CHANNEL) {
            device.ready = true;
        }
        return new JSONObject().put("replies", replies);
    }

    /** The next at most max bytes on camera uid's AV channel index (empty when none are ready). */
    public synchronized byte[] read(String uid, int index, int max) {
        Device device = devices.get(uid);
        if (device == null || index != DOWNLOAD_CHANNEL || !device.ready) {
            return new byte[0];
        }
        byte[] all = device.pending.toByteArray();
        int n = Math.min(max, all.length);
        device.pending.reset();
        device.pending.write(all, n, all.length - n);
        byte[] out = new byte[n];
        System.arraycopy(all, 0, out, 0, n);
        return out;
    }
}
