/*
 * Stand-in for the TUTK SDK's IO-control definitions (not served): the request payloads the app
 * sends and the Wi-Fi entry it reads, laid out as the SDK lays them out (little-endian, 4-byte
 * reserved fields).
 */
package com.tutk.avioctrldefine;

public class AVIOCTRLDEFs {

    /** Device information request: four reserved bytes. */
    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** Supported-stream request: four reserved bytes. */
    public static class SMsgAVIoctrlGetSupportStreamReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** One Wi-Fi access point as the camera lists it: 32 bytes of SSID, then four one-byte fields. */
    public static class SWifiAp {
        public byte[] ssid = new byte[32];
        public byte mode;
        public byte enctype;
        public byte signal;
        public byte status;
    }
}
