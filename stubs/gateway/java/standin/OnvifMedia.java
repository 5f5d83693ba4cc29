/*
 * The stand-in gateway's ONVIF camera pictures and its SD card (see GatewayState, GatewayServer):
 * each ONVIF device (a device with a functype-47 channel) has a current picture, GET
 * /media/snapshot_<uid>.jpg, which a snapshot request replaces with a new one; a saved snapshot
 * also goes to the SD card as /media/mmcblk0p1/DICM/<uid>/<epoch seconds>.jpg and as that
 * folder's snapshot.jpg (the latest). The seed's "media" gives whether the gateway has an SD card
 * ("sdcard") and the pictures already on it per device ("history": {"<uid>": [names]}).
 * Pictures are generated JPEGs: a plain colour per device and picture. GatewayState calls it
 * while holding its own lock.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnvifMedia {

    public static final String SD_FOLDER = "/media/mmcblk0p1/DICM/";

    private final GatewayState state;
    private final boolean sdcard;
    /** Per device: its current picture's number, and the SD card's pictures (name -> number). */
    private final Map<Integer, Integer> current = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> saved = new HashMap<>();
    private int nextPicture = 1;
    private long lastSaved;

    OnvifMedia(GatewayState state, JSONObject seed) throws JSONException {
        this.state = state;
        seed = seed != null ? seed : new JSONObject();
        sdcard = seed.optBoolean("sdcard");
        JSONObject history = seed.optJSONObject("history") != null ? seed.getJSONObject("history") : new JSONObject();
        for (Iterator<String> it = history.keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONArray names = history.getJSONArray(uid);
            for (int i = 0; i < names.length(); i++) {
                pictures(Integer.parseInt(uid)).put(names.getString(i), nextPicture++);
            }
        }
    }

    public boolean hasSdCard() {
        return sdcard;
    }

    /**
     * Takes a new picture with ONVIF device uid; save also puts it on the SD card. Returns the
     * reply {"status":1,"file":<SD card name or "">}.
     */
    public JSONObject snapshot(int uid, boolean save) throws JSONException {
        checkOnvif(uid);
        if (save && !sdcard) {
            throw new GatewayState.BadRequest("no SD card");
        }
        current.put(uid, nextPicture++);
        String name = "";
        if (save) {
            lastSaved = Math.max(lastSaved + 1, System.currentTimeMillis() / 1000);
            name = lastSaved + ".jpg";
            pictures(uid).put(name, current.get(uid));
        }
        return new JSONObject().put("status", 1).put("file", name);
    }

    /** The names of device uid's pictures on the SD card, oldest first. */
    public List<String> files(int uid) throws JSONException {
        checkOnvif(uid);
        if (!sdcard) {
            throw new GatewayState.BadRequest("no SD card");
        }
        return new ArrayList<>(pictures(uid).keySet());
    }

    /** The JPEG at path (below /media), or null when there is none. */
    public byte[] file(String path) throws IOException, JSONException {
        if (path.startsWith("/media/snapshot_") && path.endsWith(".jpg")) {
            Integer uid = number(path.substring("/media/snapshot_".length(), path.length() - 4));
            return uid != null && isOnvif(uid) ? jpeg(uid, current.containsKey(uid) ? current.get(uid) : 0) : null;
        }
        if (!sdcard || !path.startsWith(SD_FOLDER)) {
            return null;
        }
        String[] parts = path.substring(SD_FOLDER.length()).split("/");
        Integer uid = parts.length == 2 ? number(parts[0]) : null;
        if (uid == null || !saved.containsKey(uid)) {
            return null;
        }
        Map<String, Integer> pictures = saved.get(uid);
        Integer picture = null;
        for (Map.Entry<String, Integer> entry : pictures.entrySet()) {
            if (entry.getKey().equals(parts[1]) || parts[1].equals("snapshot.jpg")) {
                picture = entry.getValue();
            }
        }
        return picture != null ? jpeg(uid, picture) : null;
    }

    private Map<String, Integer> pictures(int uid) {
        if (!saved.containsKey(uid)) {
            saved.put(uid, new LinkedHashMap<String, Integer>());
        }
        return saved.get(uid);
    }

    private static Integer number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void checkOnvif(int uid) throws JSONException {
        if (!isOnvif(uid)) {
            throw new GatewayState.BadRequest("no ONVIF device " + uid);
        }
    }

    /** Whether the gateway has a device uid with a functype-47 (ONVIF camera) channel. */
    private boolean isOnvif(int uid) throws JSONException {
        JSONArray interfaces = state.getAll().getJSONArray("interfaces");
        for (int i = 0; i < interfaces.length(); i++) {
            JSONArray devices = interfaces.getJSONObject(i).optJSONArray("devices");
            for (int j = 0; devices != null && j < devices.length(); j++) {
                JSONObject device = devices.getJSONObject(j);
                JSONArray channels = device.optJSONArray("channel");
                for (int k = 0; channels != null && device.optInt("uid") == uid && k < channels.length(); k++) {
                    if (channels.getJSONObject(k).optInt("functype") == 47) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Picture number picture of device uid: 320x240, a colour of its own, a lighter band. */
    public static byte[] jpeg(int uid, int picture) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color colour = Color.getHSBColor(((uid * 37 + picture * 53) % 360) / 360f, 0.6f, 0.8f);
        g.setColor(colour);
        g.fillRect(0, 0, 320, 240);
        g.setColor(colour.brighter());
        g.fillRect(0, 100 + (picture % 10) * 10, 320, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
