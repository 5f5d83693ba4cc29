/*
 * The stand-in gateway's data and event log (see GatewayServer), and the commands POST /cmd
 * dispatches by CMD_ID. A command gets the request's "data" and returns the reply JSON; later
 * CMD_IDs are added to the table in the constructor ("gateway" gives the gateway's settings,
 * "weather" the seed's weather name). Stored data changes bump "send.dat_ts" and
 * log a data-changed event (5003); channel changes log the channel's event as the app's
 * EventProcessor and SensorObservable read it (5102 for a basic value, 4901/4902/4903 for a
 * thermostat's fan/mode/setpoint); a channel command answers with that event ("eventLog"), as the
 * gateway pushes it. networkCgi answers GET /network.cgi: the Wi-Fi networks the gateway sees
 * ("ssids" in the seed) and its Wi-Fi and cloud socket settings, which wificommit and
 * socketcommit apply. "set" of a stored item
 * updates it in place, a macro's triggers and comps by target; "delete" of an item that names
 * parts of itself (a scene's or macro's comps, a macro's triggers) removes just those parts.
 * The settings page's commands: a cloud auth code, the PAN27's Modbus settings, reboots
 * (counted), a backup of the data and its restore, the firmware update (to the seed's
 * "firmware"), a device's return routes, removing devices, and a diagnostics summary.
 * Rooms are "rooms" items keyed by title: a set naming "targets" for a stored room adds those
 * targets to it, a delete naming "targets" takes just those out; a map's keys are deleted also
 * when sent as a map. The devices page's commands: "siren", "userdata" (the whole user data:
 * targetData in the device order, scene order, types, users), "getdevice",
 * "getconfig"/"setconfig", "association"/"getassociation", "switchall", "removedevice",
 * "clearroute", "suntrigger", "setnotify"; "join" lets a device join while the controller is
 * including (a test or a try calls it in the device's place). The meter, door lock and thermostat screens':
 * "setfunctype", "pan27keytype", "usercode" (a lock's user codes), "irkey" (an IR key sent).
 * A seed event may give its "dataUnit" (9: a meter's energy reading).
 * The dimmer, colour dimmer, curtain, siren, PAN24 and IR remote screens' commands: "color" (a
 * colour dimmer's colour), "curtainsec" (a PAN27 curtain's travel time); a curtain's basic value
 * above 99 stops it or sets its travel time, and a PAN24's configuration parameter 2 sets its
 * levels (event 5009).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayState {

    /** One CMD_ID's work: data is the request's "data" (null when absent). */
    public interface Command {
        Object run(Object data) throws JSONException;
    }

    /** Answered with 400 and the message. */
    public static class BadRequest extends RuntimeException {
        public BadRequest(String message) {
            super(message);
        }
    }

    public static final int EVENT_STATUS = 5102;
    public static final int EVENT_DATA_CHANGED = 5003;

    /** The key that names an item, per collection; every other collection uses "title". */
    private static final Map<String, String> ID_KEYS = new HashMap<>();
    static {
        ID_KEYS.put("targetTypes", "key");
        ID_KEYS.put("targetData", "key");
        ID_KEYS.put("targetUsers", "account");
        ID_KEYS.put("registeredDevices", "token");
        ID_KEYS.put("cameras", "uid");
        ID_KEYS.put("rtspCameras", "name");
    }

    /**
     * Thermostat control types: event code and zwave_info.thermostat field. A setpoint's value is
     * in tenths of a degree, as the channel keeps it; setpoint_value keeps whole degrees.
     */
    private static final Map<String, Object[]> THERMOSTAT = new HashMap<>();
    static {
        THERMOSTAT.put("thermostatfan", new Object[] {4901, "fan_mode"});
        THERMOSTAT.put("thermostatmode", new Object[] {4902, "mode"});
        THERMOSTAT.put("thermostattemp", new Object[] {4903, "setpoint_value"});
    }

    private final Map<String, Command> commands = new HashMap<>();
    /** How many times each CMD_ID was run (the app's requests and a test's own). */
    private final Map<String, Integer> runs = new HashMap<>();
    private final String uid;
    private final String sid;
    private final JSONObject login;
    private final JSONObject data;
    private final List<JSONObject> events = new ArrayList<>();
    /** Wi-Fi settings set through network.cgi and not yet committed: stassid, stapwd, wifimode. */
    private final JSONObject network = new JSONObject();
    private final JSONArray ssids;
    private final String weather;
    private long dataVersion;
    private int nextSequence = 1;
    /** The firmware the gateway would update to ({"version","version_date","swversion"}). */
    private final JSONObject firmware;
    /** The copy of data the last backup kept, null before any. */
    private JSONObject backup;
    private int reboots;
    private int usbReboots;
    private final Random random = new Random();

    public GatewayState(JSONObject seed) throws JSONException {
        uid = seed.getString("uid");
        sid = seed.getString("sid");
        login = seed.getJSONObject("login");
        data = seed.getJSONObject("data");
        dataVersion = seed.getLong("send.dat_ts");
        ssids = seed.optJSONArray("ssids") != null ? seed.getJSONArray("ssids") : new JSONArray();
        weather = seed.optString("weather", "clear1");
        firmware = seed.optJSONObject("firmware") != null ? seed.getJSONObject("firmware") : new JSONObject();
        JSONArray seedEvents = seed.optJSONArray("events");
        for (int i = 0; seedEvents != null && i < seedEvents.length(); i++) {
            JSONObject e = seedEvents.getJSONObject(i);
            JSONObject event = channelEvent(e.getInt("eventCode"), locate(e));
            addEvent(e.has("dataUnit") ? event.put("dataUnit", e.getInt("dataUnit")) : event);
        }

        commands.put("getall", d -> getAll());
        commands.put("gateway", d -> new JSONObject(data.getJSONObject("gateway").toString()));
        commands.put("weather", d -> new JSONObject().put("weather", weather));
        commands.put("events", this::events);
        commands.put("control", this::control);
        commands.put("set", this::set);
        commands.put("delete", this::delete);
        commands.put("rename", this::rename);
        commands.put("runscene", this::runScene);
        commands.put("authcode", d -> new JSONObject().put("code", String.format("%06d", random.nextInt(1000000))).put("time", 180));
        commands.put("pan27", this::pan27);
        commands.put("reboot", d -> new JSONObject().put("status", 1).put("reboots", ++reboots));
        commands.put("rebootusb", d -> new JSONObject().put("status", 1).put("reboots", ++usbReboots));
        commands.put("backup", d -> {
            backup = new JSONObject(data.toString());
            return new JSONObject().put("status", 1);
        });
        commands.put("restore", this::restore);
        commands.put("updatefirmware", this::updateFirmware);
        commands.put("deletereturnroute", d -> new JSONObject().put("status", 1).put("dev", device(object(d)).getInt("uid")));
        commands.put("cleardevices", this::clearDevices);
        commands.put("diagnostics", this::diagnostics);
        commands.put("siren", this::siren);
        commands.put("userdata", this::userData);
        commands.put("getdevice", d -> new JSONObject().put("device", new JSONObject(locateDevice(object(d))[1].toString())));
        commands.put("getconfig", this::getConfig);
        commands.put("setconfig", this::setConfig);
        commands.put("association", this::association);
        commands.put("getassociation", this::getAssociation);
        commands.put("switchall", this::switchAll);
        commands.put("removedevice", this::removeDevice);
        commands.put("clearroute", d -> new JSONObject().put("status", 1).put("dev", locateDevice(object(d))[1].getInt("uid")));
        commands.put("suntrigger", this::sunTrigger);
        commands.put("setnotify", this::setNotify);
        cameraCommands(seed);
        commands.put("include", d -> controllerMode("include", d));
        commands.put("exclude", d -> controllerMode("exclude", d));
        commands.put("abort", d -> controllerMode("idle", d));
        commands.put("join", this::join);
        commands.put("setfunctype", this::setFunctype);
        commands.put("pan27keytype", this::pan27KeyType);
        commands.put("usercode", this::usercode);
        commands.put("irkey", this::irKey);
        commands.put("color", this::color);
        commands.put("curtainsec", this::curtainSeconds);
    }

    public String uid() {
        return uid;
    }

    public String sid() {
        return sid;
    }

    public boolean checkLogin(String username, String password) {
        return login.optString("username").equals(username) && login.optString("password").equals(password);
    }

    public synchronized Object run(String cmdId, Object requestData) throws JSONException {
        runs.merge(cmdId, 1, Integer::sum);
        Command command = commands.get(cmdId);
        if (command == null) {
            throw new BadRequest("unknown CMD_ID " + cmdId);
        }
        return command.run(requestData);
    }

    /** How many times cmdId was run. */
    public synchronized int runs(String cmdId) {
        return runs.getOrDefault(cmdId, 0);
    }

    /** The full data, as `getall` answers it. */
    public synchronized JSONObject getAll() throws JSONException {
        return new JSONObject(data.toString());
    }

    /** A copy of one channel, found by its interface's home id, device uid and chid. */
    public synchronized JSONObject channel(String homeId, int dev, int ch) throws JSONException {
        JSONObject target = new JSONObject().put("home_id", homeId).put("dev", dev).put("ch", ch);
        return new JSONObject(locate(target)[2].toString());
    }

    /**
     * A network.cgi query: "getssidlist" gives the SSIDs separated by "<br>" and ending
     * "getssidlist done"; "set<name>=<value>" keeps a setting (stassid, stapwd, wifimode,
     * socketaddr, ...); "wificommit" and "socketcommit" make the kept settings the gateway's;
     * "disconnect_icloud" clears the cloud socket; "get<name>" gives the gateway's setting (""
     * when it has none); any other query is null (400).
     */
    public synchronized String networkCgi(String query) throws JSONException {
        if (query.equals("getssidlist")) {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < ssids.length(); i++) {
                list.append(ssids.getString(i)).append("<br>");
            }
            return list.append("getssidlist done").toString();
        }
        JSONObject gateway = data.getJSONObject("gateway");
        if (query.equals("wificommit") || query.equals("socketcommit")) {
            for (Iterator<String> it = network.keys(); it.hasNext(); ) {
                String key = it.next();
                gateway.put(key, network.get(key));
            }
            dataChanged();
            return query + " done";
        }
        if (query.equals("disconnect_icloud")) {
            gateway.put("socketaddr", "").put("socketport", 0).put("socketsec", 0);
            dataChanged();
            return query + " done";
        }
        if (query.equals("enabledeviceevent")) {
            gateway.put("deviceevent", 1);
            return query + " done";
        }
        if (query.startsWith("get") && query.indexOf('=') < 0) {
            return gateway.optString(query.substring(3));
        }
        int eq = query.indexOf('=');
        if (query.startsWith("set") && eq > 3) {
            network.put(query.substring(3, eq), query.substring(eq + 1));
            return query.substring(0, eq) + " done";
        }
        return null;
    }

    /** A network.cgi setting kept and not yet committed, "" when none. */
    public synchronized String networkSetting(String name) {
        return network.optString(name);
    }

    /** {"seq":N}: every event with sequence >= N, the data version, the time and the checkbox bits. */
    private Object events(Object requestData) throws JSONException {
        int from = requestData instanceof JSONObject ? ((JSONObject) requestData).optInt("seq") : 0;
        JSONArray log = new JSONArray();
        for (JSONObject e : events) {
            if (e.getInt("sequence") >= from) {
                log.put(e);
            }
        }
        return new JSONObject().put("eventLog", log).put("send.dat_ts", dataVersion)
                .put("Now_timeStamp", now()).put("checkbox", data.getJSONObject("gateway").optInt("checkbox"));
    }

    /** {"home_id"|"if","dev","ch","type","value"}: sets the channel and logs its event. */
    private Object control(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject e = apply(locate(request), request.optString("type", "basicvalue"), request.getLong("value"));
        return new JSONObject().put("status", 1).put("sequence", e.getInt("sequence")).put("eventLog", e);
    }

    private JSONObject apply(JSONObject[] at, String type, long value) throws JSONException {
        JSONObject channel = at[2];
        if (type.equals("basicvalue") && channel.optInt("functype") == 26 && value > 99) {
            return curtain(at, (int) value);
        }
        if (type.equals("basicvalue")) {
            channel.put("basicvalue", (int) value);
            return addEvent(channelEvent(EVENT_STATUS, at));
        }
        Object[] thermostat = THERMOSTAT.get(type);
        if (thermostat == null) {
            throw new BadRequest("unknown control type " + type);
        }
        channel.put("sensorvalue", (int) value);
        JSONObject zwave = at[1].optJSONObject("zwave_info");
        if (zwave == null) {
            at[1].put("zwave_info", zwave = new JSONObject());
        }
        JSONObject info = zwave.optJSONObject("thermostat");
        if (info == null) {
            zwave.put("thermostat", info = new JSONObject());
        }
        info.put((String) thermostat[1], type.equals("thermostattemp") ? (int) value / 10 : (int) value);
        return addEvent(channelEvent((Integer) thermostat[0], at));
    }

    /**
     * {"title"}: applies each of the scene's comps to the channel it names, as the app sends
     * them: thermostat fan/mode/setpoint (functype 32/33/34) by value, a colour dimmer (41) with
     * value = colour << 8 | dim level, any other channel's basic value.
     */
    private Object runScene(Object requestData) throws JSONException {
        String title = object(requestData).getString("title");
        JSONObject scene = find(data.getJSONArray("scenes"), "title", title);
        if (scene == null) {
            throw new BadRequest("no scene " + title);
        }
        JSONArray comps = scene.optJSONArray("comps");
        int last = 0;
        for (int i = 0; comps != null && i < comps.length(); i++) {
            JSONObject comp = comps.getJSONObject(i);
            JSONObject[] at = locate(comp.getJSONObject("target"));
            long value = comp.getLong("value");
            int functype = at[2].optInt("functype");
            JSONObject e;
            if (functype >= 32 && functype <= 34) {
                e = apply(at, functype == 32 ? "thermostatfan" : functype == 33 ? "thermostatmode" : "thermostattemp", value);
            } else if (functype == 41) {
                at[2].put("zigbee_switch_color", value >>> 8);
                e = apply(at, "basicvalue", value & 0xFF);
            } else {
                e = apply(at, "basicvalue", value);
            }
            last = e.getInt("sequence");
        }
        return new JSONObject().put("status", 1).put("sequence", last);
    }

    /**
     * {"<collection>":[items]} upserts items by their key (an update goes into the stored item as
     * update() says; a new schedule is enabled unless it says otherwise); {"<collection>":{map}}
     * merges the map.
     */
    private Object set(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        for (Iterator<String> it = request.keys(); it.hasNext(); ) {
            String name = it.next();
            Object value = request.get(name);
            Object stored = collection(name, value instanceof JSONArray ? new JSONArray() : new JSONObject());
            if (value instanceof JSONArray && stored instanceof JSONArray) {
                JSONArray items = (JSONArray) value;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String key = idKey(name);
                    if (!item.has(key)) {
                        throw new BadRequest(name + " item without " + key);
                    }
                    JSONObject old = find((JSONArray) stored, key, item.opt(key));
                    if (old == null) {
                        ((JSONArray) stored).put(name.equals("schedules") && !item.has("enabled") ? item.put("enabled", 1) : item);
                    } else if (name.equals("rooms") && item.has("targets")) {
                        addTargets(old, item);
                    } else {
                        update(old, item);
                    }
                }
            } else if (value instanceof JSONObject && stored instanceof JSONObject) {
                merge((JSONObject) stored, (JSONObject) value);
            } else {
                throw new BadRequest(name + " has another shape");
            }
        }
        return dataChanged();
    }

    /**
     * {"<collection>":[{"<key>":..}|"<key>"..]} removes those items (or map keys, also sent as
     * {"<collection>":{key:..}}); an item sent with more than its key loses just those parts (see
     * removeParts; a room sent with "targets" loses just those targets).
     */
    private Object delete(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        for (Iterator<String> it = request.keys(); it.hasNext(); ) {
            String name = it.next();
            Object stored = collection(name, null);
            JSONObject map = request.optJSONObject(name);
            JSONArray names = map == null ? request.getJSONArray(name) : map.names() == null ? new JSONArray() : map.names();
            for (int i = 0; i < names.length(); i++) {
                Object id = names.get(i) instanceof JSONObject
                        ? names.getJSONObject(i).opt(idKey(name)) : names.get(i);
                if (stored instanceof JSONObject) {
                    ((JSONObject) stored).remove(String.valueOf(id));
                } else if (name.equals("rooms") && names.getJSONObject(i).has("targets")) {
                    removeTargets(find((JSONArray) stored, "title", id), names.getJSONObject(i));
                } else if (stored instanceof JSONArray && names.get(i) instanceof JSONObject
                        && names.getJSONObject(i).length() > 1) {
                    JSONObject item = find((JSONArray) stored, idKey(name), id);
                    if (item == null) {
                        throw new BadRequest("no " + id + " in " + name);
                    }
                    removeParts(item, names.getJSONObject(i));
                } else if (stored instanceof JSONArray) {
                    JSONArray items = (JSONArray) stored;
                    for (int j = items.length() - 1; j >= 0; j--) {
                        if (sameId(items.getJSONObject(j).opt(idKey(name)), id)) {
                            items.remove(j);
                        }
                    }
                }
            }
        }
        return dataChanged();
    }

    private static boolean contains(JSONObject whole, JSONObject fields) {
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String field = it.next();
            if (!sameId(whole.opt(field), fields.opt(field))) {
                return false;
            }
        }
        return true;
    }

    /** ["<collection>","old","new"] renames an item (or moves a map key). */
    private Object rename(Object requestData) throws JSONException {
        if (!(requestData instanceof JSONArray) || ((JSONArray) requestData).length() != 3) {
            throw new BadRequest("rename takes [collection, old, new]");
        }
        JSONArray request = (JSONArray) requestData;
        String name = request.getString(0);
        String from = request.getString(1);
        String to = request.getString(2);
        Object stored = collection(name, null);
        if (stored instanceof JSONObject && ((JSONObject) stored).has(from)) {
            ((JSONObject) stored).put(to, ((JSONObject) stored).remove(from));
        } else if (stored instanceof JSONArray && find((JSONArray) stored, idKey(name), from) != null) {
            find((JSONArray) stored, idKey(name), from).put(idKey(name), to);
        } else {
            throw new BadRequest("no " + from + " in " + name);
        }
        return dataChanged();
    }

    private JSONObject dataChanged() throws JSONException {
        dataVersion = Math.max(dataVersion + 1, now());
        JSONObject e = new JSONObject().put("eventCode", EVENT_DATA_CHANGED).put("funcType", 0).put("uid", 0)
                .put("channelID", 0).put("basicValue", 0).put("sensorValue", 0).put("dataUnit", 0).put("home_id", "");
        addEvent(e);
        return new JSONObject().put("status", 1).put("send.dat_ts", dataVersion);
    }

    /** The event of a channel's current state, with the keys EventProcessor.parseEvent reads. */
    private JSONObject channelEvent(int code, JSONObject[] at) throws JSONException {
        JSONObject device = at[1];
        JSONObject channel = at[2];
        JSONObject e = new JSONObject().put("eventCode", code).put("funcType", channel.optInt("functype"))
                .put("uid", device.getInt("uid")).put("channelID", channel.optInt("chid"))
                .put("basicValue", channel.optInt("basicvalue")).put("sensorValue", channel.optInt("sensorvalue"))
                .put("dataUnit", channel.optInt("sensorunit")).put("Dim_ON_Value", channel.optInt("Dim_ON_Value", 99))
                .put("home_id", device.optString("home_id", at[0].optString("home_id")));
        if (device.has("battery")) {
            e.put("battery", device.getInt("battery"));
        }
        if (code == 4804) {
            e.put("meter", channel.getJSONObject("meter"));
        }
        if (channel.optInt("functype") == 41) {
            if (channel.has("switch_color")) {
                e.put("switch_color", channel.getJSONObject("switch_color"));
            }
            e.put("zigbee_switch_color", channel.optLong("zigbee_switch_color"));
        }
        return e;
    }

    private JSONObject addEvent(JSONObject e) throws JSONException {
        e.put("sequence", nextSequence++).put("timeStamp", now());
        events.add(e);
        return e;
    }

    /**
     * {interface, device, channel} named by {"home_id" or "if", "dev", "ch"}; an interface is
     * matched by home id when given, else by uid.
     */
    private JSONObject[] locate(JSONObject target) throws JSONException {
        JSONArray interfaces = data.getJSONArray("interfaces");
        for (int i = 0; i < interfaces.length(); i++) {
            JSONObject iface = interfaces.getJSONObject(i);
            if (target.has("home_id") ? !iface.optString("home_id").equals(target.getString("home_id"))
                    : iface.optInt("uid") != target.optInt("if")) {
                continue;
            }
            JSONObject device = find(iface.getJSONArray("devices"), "uid", target.getInt("dev"));
            JSONObject channel = device == null ? null : find(device.getJSONArray("channel"), "chid", target.getInt("ch"));
            if (channel != null) {
                return new JSONObject[] {iface, device, channel};
            }
        }
        throw new BadRequest("no channel " + target);
    }

    /** A stored top-level collection; created with the given shape when absent (none: 400). */
    private Object collection(String name, Object shape) throws JSONException {
        if (name.equals("interfaces")) {
            throw new BadRequest("interfaces change only through their devices");
        }
        if (!data.has(name)) {
            if (shape == null) {
                throw new BadRequest("no " + name);
            }
            data.put(name, shape);
        }
        return data.get(name);
    }

    private static String idKey(String collection) {
        return ID_KEYS.containsKey(collection) ? ID_KEYS.get(collection) : "title";
    }

    private static JSONObject find(JSONArray items, String key, Object id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && sameId(item.opt(key), id)) {
                return item;
            }
        }
        return null;
    }

    private static boolean sameId(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            into.put(key, from.get(key));
        }
    }

    private static JSONObject object(Object requestData) {
        if (!(requestData instanceof JSONObject)) {
            throw new BadRequest("data must be an object");
        }
        return (JSONObject) requestData;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Puts from's fields into into: an object into the object there, a list of targeted entries
     * (a macro's triggers, a scene's comps) entry by entry, replacing the one with the same target;
     * anything else replaces what was there.
     */
    private static void update(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = from.get(key);
            Object have = into.opt(key);
            if (value instanceof JSONObject && have instanceof JSONObject) {
                update((JSONObject) have, (JSONObject) value);
            } else if (value instanceof JSONArray && have instanceof JSONArray && targeted((JSONArray) value)) {
                JSONArray entries = (JSONArray) value;
                for (int i = 0; i < entries.length(); i++) {
                    int at = indexOfTarget((JSONArray) have, entries.getJSONObject(i).getJSONObject("target"));
                    ((JSONArray) have).put(at < 0 ? ((JSONArray) have).length() : at, entries.get(i));
                }
            } else {
                into.put(key, value);
            }
        }
    }

    /**
     * Removes from item the parts named: entries of a list by their target, the parts inside a
     * named object (a macro's scene, a schedule's macro), an object of plain values (a scene's
     * buildinSiren) whole. Plain values (the titles) name the item and stay.
     */
    private static void removeParts(JSONObject item, JSONObject parts) throws JSONException {
        for (Iterator<String> it = parts.keys(); it.hasNext(); ) {
            String key = it.next();
            Object part = parts.get(key);
            Object have = item.opt(key);
            if (part instanceof JSONArray && have instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) part).length(); i++) {
                    JSONObject target = ((JSONArray) part).getJSONObject(i).optJSONObject("target");
                    for (int at; target != null && (at = indexOfTarget((JSONArray) have, target)) >= 0; ) {
                        ((JSONArray) have).remove(at);
                    }
                }
            } else if (part instanceof JSONObject && have instanceof JSONObject) {
                if (holdsParts((JSONObject) part)) {
                    removeParts((JSONObject) have, (JSONObject) part);
                } else {
                    item.remove(key);
                }
            }
        }
    }

    private static boolean holdsParts(JSONObject object) {
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            Object value = object.opt(it.next());
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return true;
            }
        }
        return false;
    }

    private static boolean targeted(JSONArray entries) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.optJSONObject(i) == null || entries.getJSONObject(i).optJSONObject("target") == null) {
                return false;
            }
        }
        return entries.length() > 0;
    }

    /** The first entry whose target has every key of target with the same value, else -1. */
    private static int indexOfTarget(JSONArray entries, JSONObject target) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject have = entries.optJSONObject(i) == null ? null : entries.optJSONObject(i).optJSONObject("target");
            if (have != null && contains(have, target)) {
                return i;
            }
        }
        return -1;
    }

    /* The settings page's commands. */

    /** How many times the gateway, and the PAN27's USB dongle, were rebooted. */
    public synchronized int reboots() {
        return reboots;
    }

    public synchronized int usbReboots() {
        return usbReboots;
    }

    /** The device {"home_id","dev"} names. */
    private JSONObject device(JSONObject request) throws JSONException {
        JSONArray interfaces = data.getJSONArray("interfaces");
        for (int i = 0; i < interfaces.length(); i++) {
            if (interfaces.getJSONObject(i).optString("home_id").equals(request.optString("home_id"))) {
                JSONObject device = find(interfaces.getJSONObject(i).getJSONArray("devices"), "uid", request.opt("dev"));
                if (device != null) {
                    return device;
                }
            }
        }
        throw new BadRequest("no device " + request);
    }

    /**
     * {"home_id","dev", settings..}: the PAN27 device's Modbus settings (modbus_is_slave,
     * modbus_addr, slave_min, slave_max) go into its pan27_info; the answer is the device.
     */
    private Object pan27(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject device = device(request);
        JSONObject info = device.optJSONObject("pan27_info");
        if (info == null) {
            device.put("pan27_info", info = new JSONObject());
        }
        for (String key : new String[] {"modbus_is_slave", "modbus_addr", "slave_min", "slave_max"}) {
            if (request.has(key)) {
                info.put(key, request.getInt(key));
            }
        }
        dataChanged();
        return new JSONObject(device.toString());
    }

    /** Puts back the data the last backup kept. */
    private Object restore(Object requestData) throws JSONException {
        if (backup == null) {
            throw new BadRequest("no backup");
        }
        for (String key : new ArrayList<>(keys(data))) {
            data.remove(key);
        }
        for (String key : keys(backup)) {
            data.put(key, new JSONObject(backup.toString()).get(key));
        }
        return dataChanged();
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    /** Installs the seed's "firmware" when it is newer than the gateway's; status 0 when it is not. */
    private Object updateFirmware(Object requestData) throws JSONException {
        JSONObject gateway = data.getJSONObject("gateway");
        if (firmware.optDouble("version", 0) <= gateway.optDouble("version")) {
            return new JSONObject().put("status", 0).put("version", gateway.optDouble("version"));
        }
        for (String key : keys(firmware)) {
            gateway.put(key, firmware.get(key));
        }
        dataChanged();
        return new JSONObject().put("status", 1).put("version", gateway.getDouble("version"));
    }

    /** {"home_id"} or {"if"} removes that interface's devices, {} every interface's. */
    private Object clearDevices(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONArray interfaces = data.getJSONArray("interfaces");
        for (int i = 0; i < interfaces.length(); i++) {
            JSONObject iface = interfaces.getJSONObject(i);
            if (request.has("home_id") ? iface.optString("home_id").equals(request.getString("home_id"))
                    : !request.has("if") || iface.optInt("uid") == request.getInt("if")) {
                iface.put("devices", new JSONArray());
            }
        }
        return dataChanged();
    }

    /** The gateway's account of itself: UID, version, interfaces, devices, events, data version. */
    private Object diagnostics(Object requestData) throws JSONException {
        JSONArray interfaces = data.getJSONArray("interfaces");
        int devices = 0;
        for (int i = 0; i < interfaces.length(); i++) {
            devices += interfaces.getJSONObject(i).getJSONArray("devices").length();
        }
        return new JSONObject().put("uid", uid).put("version", data.getJSONObject("gateway").optDouble("version"))
                .put("interfaces", interfaces.length()).put("devices", devices).put("events", events.size())
                .put("send.dat_ts", dataVersion);
    }

    // The devices page and the sensor detail screens.

    /** {"value"}: sounds (not 0) or stops the gateway's own siren, logged as event 5005/5006. */
    private Object siren(Object requestData) throws JSONException {
        JSONObject e = addEvent(new JSONObject().put("eventCode", object(requestData).getInt("value") != 0 ? 5005 : 5006)
                .put("funcType", 1).put("uid", 0).put("channelID", 0).put("basicValue", object(requestData).getInt("value"))
                .put("sensorValue", 0).put("dataUnit", 0).put("home_id", ""));
        return new JSONObject().put("status", 1).put("sequence", e.getInt("sequence"));
    }

    /**
     * The whole user data as the app saves it: "targetDatas" (every device's key and icon, in
     * the device order) becomes targetData, "targetTypes" and "targetUsers" replace theirs, and
     * the scenes take the order "targetScenes" names.
     */
    private Object userData(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        if (request.has("targetDatas")) {
            data.put("targetData", request.getJSONArray("targetDatas"));
        }
        for (String name : new String[] {"targetTypes", "targetUsers"}) {
            if (request.has(name)) {
                data.put(name, request.getJSONArray(name));
            }
        }
        JSONArray order = request.optJSONArray("targetScenes");
        if (order != null) {
            JSONArray scenes = data.getJSONArray("scenes");
            JSONArray sorted = new JSONArray();
            for (int i = 0; i < order.length(); i++) {
                JSONObject scene = find(scenes, "title", order.getJSONObject(i).opt("title"));
                if (scene != null) {
                    sorted.put(scene);
                }
            }
            for (int i = 0; i < scenes.length(); i++) {
                if (find(sorted, "title", scenes.getJSONObject(i).opt("title")) == null) {
                    sorted.put(scenes.get(i));
                }
            }
            data.put("scenes", sorted);
        }
        return dataChanged();
    }

    /** Adds the sent room's targets that the stored room lacks; its other keys replace. */
    private static void addTargets(JSONObject room, JSONObject sent) throws JSONException {
        JSONArray targets = room.optJSONArray("targets");
        if (targets == null) {
            room.put("targets", targets = new JSONArray());
        }
        JSONArray added = sent.getJSONArray("targets");
        for (int i = 0; i < added.length(); i++) {
            if (indexOf(targets, added.getJSONObject(i)) < 0) {
                targets.put(added.getJSONObject(i));
            }
        }
        for (Iterator<String> it = sent.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("targets")) {
                room.put(key, sent.get(key));
            }
        }
    }

    /** Takes the sent targets out of room. */
    private static void removeTargets(JSONObject room, JSONObject sent) throws JSONException {
        if (room == null) {
            throw new BadRequest("no room " + sent.opt("title"));
        }
        JSONArray targets = room.optJSONArray("targets");
        JSONArray removed = sent.getJSONArray("targets");
        for (int i = 0; targets != null && i < removed.length(); i++) {
            int at = indexOf(targets, removed.getJSONObject(i));
            if (at >= 0) {
                targets.remove(at);
            }
        }
    }

    /** The index of the stored target naming the same channel as target (dev, ch, home_id/if). */
    private static int indexOf(JSONArray targets, JSONObject target) throws JSONException {
        for (int i = 0; i < targets.length(); i++) {
            JSONObject t = targets.getJSONObject(i);
            if (sameId(t.opt("dev"), target.opt("dev")) && sameId(t.opt("ch"), target.opt("ch"))
                    && String.valueOf(t.opt("home_id")).equals(String.valueOf(target.opt("home_id")))
                    && String.valueOf(t.opt("if")).equals(String.valueOf(target.opt("if")))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * {interface, device} named by {"home_id" or "if" (neither: any interface), "dev"}; with "ch"
     * also {.., channel}.
     */
    private JSONObject[] locateDevice(JSONObject target) throws JSONException {
        JSONArray interfaces = data.getJSONArray("interfaces");
        for (int i = 0; i < interfaces.length(); i++) {
            JSONObject iface = interfaces.getJSONObject(i);
            if (target.has("home_id") ? !iface.optString("home_id").equals(target.getString("home_id"))
                    : target.has("if") && iface.optInt("uid") != target.optInt("if")) {
                continue;
            }
            JSONObject device = find(iface.getJSONArray("devices"), "uid", target.getInt("dev"));
            if (device == null) {
                continue;
            }
            if (!target.has("ch")) {
                return new JSONObject[] {iface, device};
            }
            JSONObject channel = find(device.getJSONArray("channel"), "chid", target.getInt("ch"));
            if (channel != null) {
                return new JSONObject[] {iface, device, channel};
            }
        }
        throw new BadRequest("no device " + target);
    }

    /** The device's zwave_info part name, made when absent (shape: an object, or an array when list). */
    private static Object zwave(JSONObject device, String name, boolean list) throws JSONException {
        JSONObject info = device.optJSONObject("zwave_info");
        if (info == null) {
            device.put("zwave_info", info = new JSONObject());
        }
        if (!info.has(name)) {
            info.put(name, list ? new JSONArray() : new JSONObject());
        }
        return info.get(name);
    }

    /** {device, "parameter"}: that configuration parameter {"parameter","size","value"}. */
    private Object getConfig(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject stored = find((JSONArray) zwave(locateDevice(request)[1], "configuration", true), "parameter", request.getInt("parameter"));
        if (stored == null) {
            throw new BadRequest("no parameter " + request.getInt("parameter"));
        }
        return new JSONObject(stored.toString());
    }

    /** {device, "parameter", "size" (-1: as stored), "value"}: writes the parameter. */
    private Object setConfig(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONArray configuration = (JSONArray) zwave(locateDevice(request)[1], "configuration", true);
        JSONObject stored = find(configuration, "parameter", request.getInt("parameter"));
        if (stored == null) {
            configuration.put(stored = new JSONObject().put("parameter", request.getInt("parameter")).put("size", 1));
        }
        if (request.optInt("size", -1) != -1) {
            stored.put("size", request.getInt("size"));
        }
        stored.put("value", request.getInt("value"));
        pan24Level(locateDevice(request), request.getInt("parameter"), request.getInt("value"));
        return new JSONObject().put("status", 1);
    }

    /**
     * {device, "op":"add"|"remove", "group", "node", "endpoint" (-1: none)}: the node joins or
     * leaves the group: association.group_list[].associated_node_id, or with an endpoint
     * multi_channel_association.groups[].endpoints.
     */
    private Object association(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject device = locateDevice(request)[1];
        boolean multi = request.optInt("endpoint", -1) != -1;
        JSONObject association = (JSONObject) zwave(device, multi ? "multi_channel_association" : "association", false);
        String listName = multi ? "groups" : "group_list";
        if (!association.has(listName)) {
            association.put(listName, new JSONArray());
        }
        JSONObject group = find(association.getJSONArray(listName), "group_id", request.getInt("group"));
        if (group == null) {
            association.getJSONArray(listName).put(group = new JSONObject().put("group_id", request.getInt("group")));
        }
        String membersName = multi ? "endpoints" : "associated_node_id";
        JSONArray members = group.optJSONArray(membersName);
        if (members == null) {
            group.put(membersName, members = new JSONArray());
        }
        Object member = multi ? new JSONObject().put("node_id", request.getInt("node")).put("endpoint", request.getInt("endpoint"))
                : request.getInt("node");
        for (int i = members.length() - 1; i >= 0; i--) {
            if (String.valueOf(members.get(i)).equals(String.valueOf(member))) {
                members.remove(i);
            }
        }
        if (request.getString("op").equals("add")) {
            members.put(member);
        }
        return new JSONObject().put("status", 1);
    }

    /**
     * {device}: {"supported_groupings"}; {device, "group", "multi"}: the group's members as
     * {"nodes":[{"uid","chid"}], "max"}.
     */
    private Object getAssociation(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject device = locateDevice(request)[1];
        boolean multi = request.optBoolean("multi");
        JSONObject association = (JSONObject) zwave(device, multi ? "multi_channel_association" : "association", false);
        if (!request.has("group")) {
            return new JSONObject().put("supported_groupings", association.optInt("supported_groupings"));
        }
        JSONArray groups = association.optJSONArray(multi ? "groups" : "group_list");
        JSONObject group = groups == null ? null : find(groups, "group_id", request.getInt("group"));
        JSONArray nodes = new JSONArray();
        JSONArray members = group == null ? null : group.optJSONArray(multi ? "endpoints" : "associated_node_id");
        for (int i = 0; members != null && i < members.length(); i++) {
            nodes.put(multi ? new JSONObject().put("uid", members.getJSONObject(i).getInt("node_id")).put("chid", members.getJSONObject(i).getInt("endpoint"))
                    : new JSONObject().put("uid", members.getInt(i)).put("chid", 0));
        }
        return new JSONObject().put("nodes", nodes)
                .put("max", group == null ? 0 : group.optInt(multi ? "max_nodes_supported" : "max_supported_nodes"));
    }

    /** {device, "mode"}: the device's Switch-All mode (zwave_info.all_switch.mode). */
    private Object switchAll(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        ((JSONObject) zwave(locateDevice(request)[1], "all_switch", false)).put("mode", request.getInt("mode"));
        return new JSONObject().put("status", 1);
    }

    /** {device, "failed"?}: removes the device (a failed node's removal ends with event 1003). */
    private Object removeDevice(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject[] at = locateDevice(request);
        JSONArray devices = at[0].getJSONArray("devices");
        for (int i = devices.length() - 1; i >= 0; i--) {
            if (devices.getJSONObject(i) == at[1]) {
                devices.remove(i);
            }
        }
        if (request.optBoolean("failed")) {
            addEvent(new JSONObject().put("eventCode", 1003).put("funcType", 0).put("uid", at[1].getInt("uid"))
                    .put("channelID", 0).put("basicValue", 0).put("sensorValue", 0).put("dataUnit", 0)
                    .put("home_id", at[0].optString("home_id")));
        }
        return dataChanged();
    }

    /**
     * {"type":420|430, "ch"}: the offset in seconds of that sunrise/sunset channel ({"val"});
     * with "val" it sets it. Kept in the gateway's "sunrise_offsets"/"sunset_offsets" (8 each).
     */
    private Object sunTrigger(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        String name = request.getInt("type") == 420 ? "sunrise_offsets" : "sunset_offsets";
        JSONObject gateway = data.getJSONObject("gateway");
        if (!gateway.has(name)) {
            gateway.put(name, new JSONArray("[0,0,0,0,0,0,0,0]"));
        }
        int ch = request.getInt("ch");
        if (ch < 1 || ch > 8) {
            throw new BadRequest("channel " + ch);
        }
        if (request.has("val")) {
            gateway.getJSONArray(name).put(ch - 1, request.getInt("val"));
        }
        return new JSONObject().put("val", gateway.getJSONArray(name).getInt(ch - 1));
    }

    /** {channel, "field", "value"}: one of a channel's notify flags, or its curtain_logic. */
    private Object setNotify(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        locateDevice(request)[2].put(request.getString("field"), request.getInt("value"));
        return new JSONObject().put("status", 1);
    }

    // Cameras: the ONVIF pictures and the SD card (OnvifMedia), the TUTK cameras
    // (TutkCameras), an ONVIF camera's settings and Wi-Fi.

    private OnvifMedia media;
    private TutkCameras cameras;

    /**
     * "snapshot" {"uid","save"}: a new picture of ONVIF device uid (saved to the SD card with
     * save); "checksdcard" -> {"sdcard"}; "mediafiles" {"uid"} -> {"files":[names on the SD
     * card]}; "camerainfo" {"ip"} -> {"info"} of the ONVIF camera at that address; "camerawifi"
     * {"ip"} -> {"ssids"} it sees (the gateway's), {"ip","ssid","password"} joins it to one.
     */
    private void cameraCommands(JSONObject seed) throws JSONException {
        media = new OnvifMedia(this, seed.optJSONObject("media"));
        cameras = new TutkCameras(this, seed.optJSONObject("tutk"));
        commands.put("snapshot", d -> media.snapshot(object(d).getInt("uid"), object(d).optBoolean("save")));
        commands.put("checksdcard", d -> new JSONObject().put("sdcard", media.hasSdCard()));
        commands.put("mediafiles", d -> new JSONObject().put("files", new JSONArray(media.files(object(d).getInt("uid")))));
        commands.put("camerainfo", d -> {
            JSONObject[] camera = onvifCamera(object(d).getString("ip"));
            return new JSONObject().put("info", camera[1].getString("name") + ", firmware " + camera[0].optString("version"));
        });
        commands.put("camerawifi", d -> {
            JSONObject request = object(d);
            JSONObject camera = onvifCamera(request.getString("ip"))[0];
            if (!request.has("ssid")) {
                return new JSONObject().put("ssids", ssids);
            }
            camera.put("wifi", new JSONObject().put("ssid", request.getString("ssid")).put("password", request.optString("password")));
            return new JSONObject().put("status", 1);
        });
    }

    /** A picture or SD card file below /media (OnvifMedia), null when there is none. */
    public synchronized byte[] media(String path) throws java.io.IOException, JSONException {
        return media.file(path);
    }

    public TutkCameras cameras() {
        return cameras;
    }

    /** The ONVIF camera (device and its functype-47 channel) whose address (url) holds ip. */
    private JSONObject[] onvifCamera(String ip) throws JSONException {
        JSONArray interfaces = data.getJSONArray("interfaces");
        for (int i = 0; i < interfaces.length(); i++) {
            JSONArray devices = interfaces.getJSONObject(i).getJSONArray("devices");
            for (int j = 0; j < devices.length(); j++) {
                JSONObject device = devices.getJSONObject(j);
                JSONObject channel = find(device.getJSONArray("channel"), "functype", 47);
                if (channel != null && device.optString("url").contains("//" + ip)) {
                    return new JSONObject[] {device, channel};
                }
            }
        }
        throw new BadRequest("no ONVIF camera at " + ip);
    }

    /**
     * The login's voice control pairs and removes devices: {"home_id"} puts that interface's
     * controller in mode ("include": it takes the next device that asks to join, "exclude": the
     * next that leaves); "abort" ends the step. Kept as the gateway's "controller_mode" and
     * "controller_home_id".
     */
    private Object controllerMode(String mode, Object requestData) throws JSONException {
        JSONObject request = requestData == null ? new JSONObject() : object(requestData);
        JSONObject gateway = data.getJSONObject("gateway");
        gateway.put("controller_mode", mode);
        gateway.put("controller_home_id", request.optString("home_id", gateway.optString("controller_home_id")));
        return new JSONObject().put("status", 1).put("mode", mode);
    }

    /**
     * "join" {"channel":[..], ..}: a device asks to join, as its button press does; a test or a
     * try makes the call in the device's place. Only a controller in include mode takes it (else
     * 400): the device joins the interface of controller_home_id with the next free uid, the
     * gateway logs 1001 (a device found) and 1002 (it is in, with its uid and home id), and the
     * controller goes back to idle. The answer is {"status","uid"}.
     */
    private Object join(Object requestData) throws JSONException {
        JSONObject gateway = data.getJSONObject("gateway");
        if (!gateway.optString("controller_mode").equals("include")) {
            throw new BadRequest("the controller is not including");
        }
        JSONObject iface = find(data.getJSONArray("interfaces"), "home_id", gateway.optString("controller_home_id"));
        if (iface == null) {
            throw new BadRequest("no interface " + gateway.optString("controller_home_id"));
        }
        JSONArray devices = iface.getJSONArray("devices");
        int uid = 1;
        for (int i = 0; i < devices.length(); i++) {
            uid = Math.max(uid, devices.getJSONObject(i).getInt("uid") + 1);
        }
        JSONObject device = new JSONObject(object(requestData).toString()).put("uid", uid).put("home_id", iface.getString("home_id"));
        JSONObject[] at = {iface, device, device.getJSONArray("channel").getJSONObject(0)};
        devices.put(device);
        gateway.put("controller_mode", "idle");
        dataVersion = Math.max(dataVersion + 1, now());
        addEvent(channelEvent(1001, at));
        addEvent(channelEvent(1002, at));
        return new JSONObject().put("status", 1).put("uid", uid);
    }

    // The meter, door lock and thermostat screens.

    /** {channel, "functype"}: the channel's functype (SiSolar's socket or lock choice). */
    private Object setFunctype(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        locateDevice(request)[2].put("functype", request.getInt("functype"));
        return dataChanged();
    }

    /** {channel of a PAN27 device, "key_type"}: its pan27_info.key_type[ch - 1]; the answer is the device. */
    private Object pan27KeyType(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject device = locateDevice(request)[1];
        JSONObject info = device.optJSONObject("pan27_info");
        if (info == null) {
            device.put("pan27_info", info = new JSONObject());
        }
        JSONArray types = info.optJSONArray("key_type");
        if (types == null) {
            info.put("key_type", types = new JSONArray());
        }
        int ch = request.getInt("ch");
        while (types.length() < ch) {
            types.put(0);
        }
        types.put(ch - 1, request.getInt("key_type"));
        return new JSONObject(device.toString());
    }

    /**
     * {device, "user_id", "code" ("" removes; with user_id 0 every code), "zigbee"}: a lock's user
     * code {"user_id","usercode"}, in zigbee_info.usercode or zwave_info.usercode.users. A Zigbee
     * lock answers with its result event on its first channel, as a channel command does: 4034
     * set, 4036 removed, 4038 all removed.
     */
    private Object usercode(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject[] at = locateDevice(request);
        boolean zigbee = request.optBoolean("zigbee");
        JSONObject holder = zigbee ? at[1].optJSONObject("zigbee_info") : (JSONObject) zwave(at[1], "usercode", false);
        if (holder == null) {
            at[1].put("zigbee_info", holder = new JSONObject());
        }
        String listName = zigbee ? "usercode" : "users";
        if (!holder.has(listName)) {
            holder.put(listName, new JSONArray());
        }
        JSONArray users = holder.getJSONArray(listName);
        int user = request.getInt("user_id");
        String code = request.getString("code");
        for (int i = users.length() - 1; i >= 0; i--) {
            if (user == 0 || users.getJSONObject(i).getInt("user_id") == user) {
                users.remove(i);
            }
        }
        if (!code.isEmpty()) {
            users.put(new JSONObject().put("user_id", user).put("usercode", code));
        }
        JSONObject reply = new JSONObject().put("status", 1);
        if (zigbee) {
            JSONObject[] channel = {at[0], at[1], at[1].getJSONArray("channel").getJSONObject(0)};
            JSONObject e = addEvent(channelEvent(user == 0 ? 4038 : code.isEmpty() ? 4036 : 4034, channel));
            reply.put("sequence", e.getInt("sequence")).put("eventLog", e);
        }
        return reply;
    }

    /** {channel, "key"}: the IR key (a remote key code) sent through the channel, kept as its "ir_key". */
    private Object irKey(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        locateDevice(request)[2].put("ir_key", request.getInt("key"));
        return new JSONObject().put("status", 1);
    }

    // The dimmer, colour dimmer, curtain, siren, PAN24 and IR remote screens.

    /**
     * {"home_id","dev","ch", "switch_color":[{"comp_id","value"}..] | "zigbee_switch_color":N}:
     * sets a colour dimmer's components (0 warm, 1 cold, 2 red, 3 green, 4 blue; the others
     * stay) or its Zigbee colour, and logs the channel's event, as control does.
     */
    private Object color(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject[] at = locate(request);
        if (request.has("zigbee_switch_color")) {
            at[2].put("zigbee_switch_color", request.getLong("zigbee_switch_color"));
        } else {
            if (!at[2].has("switch_color")) {
                at[2].put("switch_color", new JSONObject().put("comp_mask1", 0).put("comp_mask2", 0).put("comp_value", new JSONArray()));
            }
            JSONArray stored = at[2].getJSONObject("switch_color").getJSONArray("comp_value");
            JSONArray sent = request.getJSONArray("switch_color");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject comp = find(stored, "comp_id", sent.getJSONObject(i).getInt("comp_id"));
                if (comp == null) {
                    stored.put(comp = new JSONObject().put("comp_id", sent.getJSONObject(i).getInt("comp_id")));
                }
                comp.put("value", sent.getJSONObject(i).getInt("value"));
            }
        }
        JSONObject e = addEvent(channelEvent(EVENT_STATUS, at));
        return new JSONObject().put("status", 1).put("sequence", e.getInt("sequence")).put("eventLog", e);
    }

    /**
     * A curtain's basic value above 99: 103 or 255 stops it where it is (this curtain moves at
     * once, so it stays), 131..250 sets its travel time to value - 130 seconds (sensorvalue);
     * either logs the channel's event.
     */
    private JSONObject curtain(JSONObject[] at, int value) throws JSONException {
        if (value > 130 && value <= 250) {
            at[2].put("sensorvalue", value - 130);
        } else if (value != 103 && value != 255) {
            throw new BadRequest("curtain value " + value);
        }
        return addEvent(channelEvent(EVENT_STATUS, at));
    }

    /**
     * A PAN24's configuration parameter 2 is its green level (0..11): the blue level moves by as
     * much (not below 0); the levels, blue in the high nibble, are its channel's sensorstate,
     * logged as event 5009.
     */
    private void pan24Level(JSONObject[] at, int parameter, int green) throws JSONException {
        JSONArray channels = at[1].getJSONArray("channel");
        for (int i = 0; parameter == 2 && i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (channel.optInt("functype") == -4) {
                int state = channel.optInt("sensorstate");
                int blue = Math.max(0, (state >> 4) + green - (state & 0xF));
                channel.put("sensorstate", blue << 4 | green);
                JSONObject[] where = {at[0], at[1], channel};
                addEvent(channelEvent(5009, where).put("sensorValue", blue << 4 | green));
            }
        }
    }

    /**
     * {channel, "sec"}: a PAN27 curtain's travel time in seconds, its channel's entry (chid - 1) of
     * the device's pan27_info.curtain_sec; the answer is the device.
     */
    private Object curtainSeconds(Object requestData) throws JSONException {
        JSONObject request = object(requestData);
        JSONObject[] at = locateDevice(request);
        JSONObject info = at[1].optJSONObject("pan27_info");
        if (info == null) {
            at[1].put("pan27_info", info = new JSONObject());
        }
        if (!info.has("curtain_sec")) {
            info.put("curtain_sec", new JSONArray());
        }
        JSONArray seconds = info.getJSONArray("curtain_sec");
        for (int i = seconds.length(); i < at[2].getInt("chid"); i++) {
            seconds.put(i, 0);
        }
        seconds.put(at[2].getInt("chid") - 1, request.getInt("sec"));
        dataChanged();
        return new JSONObject(at[1].toString());
    }
}
