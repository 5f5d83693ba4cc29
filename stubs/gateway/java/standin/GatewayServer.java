/*
 * Stand-in gateway: a plain replacement for the home-automation gateway (a device that commands
 * other machines), so the app's own code can run here. It lives in a test source root; the app
 * never links it. A small HTTP server on 127.0.0.1 holds one gateway's data, loaded from
 * stubs/gateway/seed.json (or the file named by the system property "gateway.seed"), and answers:
 * - POST /login {"username","password"} -> {"token","uid"}, 401 on wrong credentials;
 * - POST /cmd (header X-Session: <token>, or /cmd?session=<token> where no header can be set, as
 *   through HttpREQTask) {"CMD_ID","data","Keep-Alive"} -> the command's JSON
 *   reply, 401 without a valid token, 400 {"error"} for an unknown CMD_ID or bad data (the
 *   commands themselves are in GatewayState);
 * - the cloud session-id service under /api/v1/sessions/node/: GET quryNodeSID/<deviceID> gives
 *   {"status":1,"message":"<sid>"} for this gateway's UID and {"status":0,"message":..} for any
 *   other; POST register {"nodeid",..} gives the phone node a SID, POST getNodeSID looks it up;
 * - GET /network.cgi?<query> (Wi-Fi settings, see GatewayState.networkCgi) -> 200 text, 400 for an
 *   unknown query;
 * - GET / (any other path): the gateway's web page, behind HTTP basic auth with the login;
 * - the tunnel's rendezvous: GET /rdz/<sid> -> 200 {"status":1,"message":"<uid>"} for this
 *   gateway's SID, 404 otherwise;
 * - GET /media/... : the ONVIF cameras' pictures and the gateway's SD card (OnvifMedia), 404 for
 *   a file it doesn't hold;
 * - /tutk/<uid>/... : the stand-in TUTK cameras the TUTK SDK stand-in connects to (TutkCameras);
 * - the LAN search: a UDP datagram {"CMD_ID":"search",..} to the discovery port (on 127.0.0.1,
 *   the same port number as the HTTP server's when one is given) -> a datagram
 *   {"uid":"<uid>","ip":"127.0.0.1:<HTTP port>"}, the address the app logs in at.
 * State is kept in memory per instance. Start it alone with: GatewayServer <port> (0 = any free
 * port; getPort tells which).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayServer {

    private final HttpServer server;
    /** The LAN search's UDP socket. */
    private final DatagramSocket discovery;
    private final ExecutorService executor;
    private final GatewayState state;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Phone nodes registered with the cloud session-id service: nodeid -> SID. */
    private final Map<String, String> nodes = new ConcurrentHashMap<>();

    public GatewayServer(int port) throws IOException {
        this(port, System.getProperty("gateway.seed", "stubs/gateway/seed.json"));
    }

    public GatewayServer(int port, String seedPath) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        try {
            state = new GatewayState(new JSONObject(seed));
        } catch (JSONException e) {
            throw new IOException("bad seed " + seedPath + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "standin-gateway");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/login", this::login);
        server.createContext("/cmd", this::cmd);
        server.createContext("/api/v1/sessions/node/", this::sessionService);
        server.createContext("/rdz/", this::rendezvous);
        server.createContext("/network.cgi", this::networkCgi);
        server.createContext("/media/", this::media);
        server.createContext("/tutk/", this::tutk);
        server.createContext("/", this::webPage);
    }

    public GatewayServer start() {
        server.start();
        executor.execute(this::answerSearches);
        return this;
    }

    public void stop() {
        server.stop(0);
        discovery.close();
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The gateway's data and event log, for checks from outside the HTTP interface. */
    public GatewayState state() {
        return state;
    }

    private void login(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(readBody(exchange));
            if (!state.checkLogin(body.optString("username"), body.optString("password"))) {
                reply(exchange, 401, new JSONObject().put("error", "wrong username or password"));
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.add(token);
            reply(exchange, 200, new JSONObject().put("token", token).put("uid", state.uid()));
        } catch (JSONException e) {
            reply(exchange, 400, error(e.getMessage()));
        }
    }

    private void cmd(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-Session");
        String query = exchange.getRequestURI().getQuery();
        if (token == null && query != null && query.startsWith("session=")) {
            token = query.substring("session=".length());
        }
        if (token == null || !sessions.contains(token)) {
            reply(exchange, 401, error("no session"));
            return;
        }
        try {
            JSONObject body = new JSONObject(readBody(exchange));
            Object result = state.run(body.getString("CMD_ID"), body.opt("data"));
            reply(exchange, 200, result);
        } catch (JSONException | GatewayState.BadRequest e) {
            reply(exchange, 400, error(e.getMessage()));
        }
    }

    private void networkCgi(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        try {
            String text = query == null ? null : state.networkCgi(query);
            byte[] bytes = (text != null ? text : "unknown query " + query).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(text != null ? 200 : 400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            reply(exchange, 400, error(e.getMessage()));
        }
    }

    private void webPage(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] login = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        boolean in = login.length == 2 && state.checkLogin(login[0], login[1]);
        byte[] page;
        try {
            page = (in ? "<html><body><h1>Gateway " + state.uid() + "</h1><p>Firmware "
                    + state.getAll().getJSONObject("gateway").optString("version") + "</p></body></html>"
                    : "login needed").getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (!in) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"gateway\"");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(in ? 200 : 401, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void sessionService(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/sessions/node/".length());
        try {
            if (path.startsWith("quryNodeSID/")) {
                String deviceId = path.substring("quryNodeSID/".length());
                reply(exchange, 200, deviceId.equals(state.uid())
                        ? status(1, state.sid()) : status(0, "node not found"));
                return;
            }
            String nodeId = new JSONObject(readBody(exchange)).getString("nodeid");
            if (path.equals("register")) {
                nodes.putIfAbsent(nodeId, "SID-" + UUID.randomUUID());
                reply(exchange, 200, status(1, nodes.get(nodeId)));
            } else if (path.equals("getNodeSID")) {
                String sid = nodes.get(nodeId);
                reply(exchange, 200, sid != null ? status(1, sid) : status(0, "node not registered"));
            } else {
                reply(exchange, 404, status(0, "no such service"));
            }
        } catch (JSONException e) {
            reply(exchange, 400, status(0, e.getMessage()));
        }
    }

    private void rendezvous(HttpExchange exchange) throws IOException {
        String sid = exchange.getRequestURI().getPath().substring("/rdz/".length());
        if (sid.equals(state.sid())) {
            reply(exchange, 200, status(1, state.uid()));
        } else {
            reply(exchange, 404, status(0, "unknown sid"));
        }
    }

    private static JSONObject status(int status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", String.valueOf(message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gateway.port", 18080);
        GatewayServer server = new GatewayServer(port).start();
        System.out.println("Stand-in gateway on 127.0.0.1:" + server.getPort() + ", UID " + server.state().uid()
                + " (Ctrl-C stops it)");
    }

    /** The UDP port the LAN search is answered on. */
    public int getDiscoveryPort() {
        return discovery.getLocalPort();
    }

    /** Answers each "search" datagram with this gateway's UID and HTTP address, until stop. */
    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                discovery.receive(probe);
                String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
                if (!new JSONObject(text).optString("CMD_ID").equals("search")) {
                    continue;
                }
                byte[] answer = new JSONObject().put("uid", state.uid())
                        .put("ip", "127.0.0.1:" + getPort()).toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
            } catch (JSONException e) {
                // not a search: no answer
            } catch (IOException e) {
                return;
            }
        }
    }

    /** GET /media/<path>: a JPEG, or 404. */
    private void media(HttpExchange exchange) throws IOException {
        try {
            byte[] file = state.media(exchange.getRequestURI().getPath());
            if (file == null) {
                reply(exchange, 404, error("no such file"));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        } catch (JSONException e) {
            reply(exchange, 400, error(e.getMessage()));
        }
    }

    /** /tutk/<uid>/connect, /tutk/<uid>/ioctrl, /tutk/<uid>/av/<index>?max=N (see TutkCameras). */
    private void tutk(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/tutk/".length()).split("/");
        TutkCameras cameras = state.cameras();
        try {
            if (path.length == 2 && path[1].equals("connect")) {
                int sid = cameras.connect(path[0]);
                reply(exchange, sid > 0 ? 200 : 404, sid > 0 ? new JSONObject().put("sid", sid) : error("unknown device"));
            } else if (path.length == 2 && path[1].equals("ioctrl")) {
                JSONObject replies = cameras.ioctrl(path[0], new JSONObject(readBody(exchange)));
                reply(exchange, replies != null ? 200 : 404, replies != null ? replies : error("no session"));
            } else if (path.length == 3 && path[1].equals("av")) {
                String query = exchange.getRequestURI().getQuery();
                byte[] data = cameras.read(path[0], Integer.parseInt(path[2]),
                        query != null && query.startsWith("max=") ? Integer.parseInt(query.substring(4)) : 65536);
                exchange.sendResponseHeaders(data.length > 0 ? 200 : 204, data.length > 0 ? data.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            } else {
                reply(exchange, 404, error("no such point"));
            }
        } catch (JSONException | NumberFormatException e) {
            reply(exchange, 400, error(e.getMessage()));
        }
    }
}
