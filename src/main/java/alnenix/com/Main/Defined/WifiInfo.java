/*
 * Holds a network's SSID, secret and signal value, defaulting to empty strings and zero.
 */
package alnenix.com.Main.Defined;

public class WifiInfo {
    public String ssid = "";
    public String secret = "";
    public int signal = 0;

    public WifiInfo() {

    }

    public WifiInfo(String ssid, String secret, int signal) {
        this.ssid = ssid;
        this.secret = secret;
        this.signal = signal;
    }

    /**
     * Lists all three fields, quoting ssid and secret.
     */
    @Override
    public String toString() {
        return "WifiInfo{" +
                "ssid='" + ssid + '\'' +
                ", secret='" + secret + '\'' +
                ", signal=" + signal +
                '}';
    }
}
