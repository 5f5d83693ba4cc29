/*
 * Stand-in for the TUTK SDK's IO-control definitions (not served): the request payloads the app
 * sends and the Wi-Fi entry it reads, laid out as the SDK lays them out (little-endian, 4-byte
 * reserved fields). The SD-card download's requests (the device maker's own IO controls) are laid
 * out as the stand-in device reads them: a channel, a 64-byte file name and a type; a channel.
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

    /** Pan/tilt directions of SMsgAVIoctrlPtzCmd's control. */
    public static final int AVIOCTRL_PTZ_UP = 1;
    public static final int AVIOCTRL_PTZ_DOWN = 2;

    /** Pan/tilt command: control, speed, point, limit, aux, channel, two reserved bytes. */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            return new byte[] {control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    /** SD-card file download request: channel (4 bytes), file name (64 bytes, NUL-padded), type. */
    public static class SMsgAVIoctrlDownloadReq {
        public static byte[] parseContent(int channel, String fileName, byte type) {
            byte[] data = new byte[72];
            putInt(data, channel);
            byte[] name = fileName.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            System.arraycopy(name, 0, data, 4, Math.min(name.length, 63));
            data[68] = type;
            return data;
        }
    }

    /** Ready to receive on AV channel index: the index (4 bytes) and four reserved bytes. */
    public static class SMsgAVIoctrlSetClientRecvReadyReq {
        public static byte[] parseContent(int index) {
            byte[] data = new byte[8];
            putInt(data, index);
            return data;
        }
    }

    /** value little-endian into data's first four bytes. */
    private static void putInt(byte[] data, int value) {
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (value >>> (8 * i));
        }
    }
}
