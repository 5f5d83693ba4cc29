/*
 * Stand-in for the TUTK AV camera SDK (not served): the AV module start-up call. It returns the
 * number of AV channels granted, as the SDK does.
 */
package com.tutk.IOTC;

public class AVAPIs {

    private static int maxChannels;

    public static synchronized int avInitialize(int maxChannelNum) {
        maxChannels = Math.max(0, maxChannelNum);
        return maxChannels;
    }
}
