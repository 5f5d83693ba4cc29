/*
 * Pairs a device uid with an IP address, both set by the constructor.
 */
package alnenix.com.Main.Defined;

public class TutkDeviceModel {
    public String uid = "";
    public String ip = "";

    public TutkDeviceModel(String uid, String ip) {
        this.uid = uid;
        this.ip = ip;
    }
}
