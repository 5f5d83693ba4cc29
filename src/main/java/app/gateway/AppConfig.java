package app.gateway;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide connection settings: the gateway's LAN address in IP mode, the prefix that keeps the
 * app's private file names apart, and the routes that point the fixed addresses the code names
 * (the wizard's 10.10.10.254, the cloud and rendezvous hosts) at another address. The routes come
 * from the system property "app.routes": "from=to" pairs separated by commas.
 */
public class AppConfig {

    public static String ip = "";

    public static String appPrefix = "automation2015";

    /**
     * Returns hostOrUrl with the first routed address in it replaced by its target, or unchanged
     * when no route names it.
     */
    public static String route(String hostOrUrl) {
        if (hostOrUrl == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : routes().entrySet()) {
            if (hostOrUrl.contains(entry.getKey())) {
                return hostOrUrl.replace(entry.getKey(), entry.getValue());
            }
        }
        return hostOrUrl;
    }

    private static Map<String, String> routes() {
        Map<String, String> routes = new HashMap<String, String>();
        String setting = System.getProperty("app.routes", "");
        for (String pair : setting.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                routes.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return routes;
    }
}
