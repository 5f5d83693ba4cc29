/*
 * Stand-in for the TUTK IOTC camera SDK (not served): the platform start-up and shut-down calls.
 * The stand-in keeps only whether the platform is up and on which UDP port it was asked to listen.
 */
package com.tutk.IOTC;

public class IOTCAPIs {

    /** IOTC_ER_NoERROR. */
    public static final int IOTC_ER_NoERROR = 0;

    private static int udpPort = -1;

    /** Starts the platform on udpPort; a second call while it is up changes nothing. */
    public static synchronized int IOTC_Initialize2(int udpPort) {
        if (IOTCAPIs.udpPort < 0) {
            IOTCAPIs.udpPort = udpPort;
        }
        return IOTC_ER_NoERROR;
    }

    public static synchronized int IOTC_DeInitialize() {
        udpPort = -1;
        return IOTC_ER_NoERROR;
    }
}
