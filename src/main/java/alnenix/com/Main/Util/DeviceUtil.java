package alnenix.com.Main.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * The gateway's security keys (MainActivity's cmd 79, GET_S_KEY): each key kept under the
 * password it goes with.
 */
public class DeviceUtil {

    private static final Map<String, String> keys = new HashMap<String, String>();

    public static void applySkey(String password, String skey) {
        keys.put(password, skey);
    }
}
