/*
 * Stand-in for the TUTK AV camera SDK (not served): the AV module start-up call and the AV client
 * that reads what a device sends on one of its AV channels of an open session (Camera). The
 * channel's data comes from the stand-in device in the stand-in gateway
 * (GET /tutk/<uid>/av/<channel>?max=<bytes>: the next bytes, or nothing yet).
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AVAPIs {

    /** The SDK's error codes the stand-in gives. */
    private static final int AV_ER_INVALID_SID = -20010;
    private static final int AV_ER_DATA_NOREADY = -20012;
    private static final int AV_ER_INVALID_ARG = -20000;

    private static int maxChannels;
    /** Open AV clients: handle -> {device UID, channel}. */
    private static final Map<Integer, String[]> clients = new ConcurrentHashMap<Integer, String[]>();
    private static final AtomicInteger nextClient = new AtomicInteger(1);

    public static synchronized int avInitialize(int maxChannelNum) {
        maxChannels = Math.max(0, maxChannelNum);
        return maxChannels;
    }

    /**
     * Opens an AV client on channel channelIndex of session sid; the stand-in takes any account.
     * Returns the client's handle (> 0), or AV_ER_INVALID_SID when no such session is open.
     */
    public static int avClientStart2(int sid, String viewAccount, String viewPassword, int timeoutSec,
            int[] servType, int channelIndex, int[] resendCount) {
        Camera camera = Camera.sessions.get(sid);
        if (camera == null || !camera.isSessionConnected()) {
            return AV_ER_INVALID_SID;
        }
        int handle = nextClient.getAndIncrement();
        clients.put(handle, new String[] {camera.deviceUid(), String.valueOf(channelIndex)});
        if (resendCount != null && resendCount.length > 0) {
            resendCount[0] = 0;
        }
        return handle;
    }

    public static void avClientStop(int avIndex) {
        clients.remove(avIndex);
    }

    /**
     * Reads the next data the device sent on the client's channel into buf (at most bufMaxSize
     * bytes) and returns its size; AV_ER_DATA_NOREADY when nothing came yet, AV_ER_INVALID_ARG for
     * an unknown handle.
     */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMaxSize, int[] outBufSize, int[] outFrmSize,
            byte[] pFrmInfoBuf, int frmInfoBufSize, int[] outFrmInfoSize, int[] pFrmNo) {
        String[] client = clients.get(avIndex);
        if (client == null) {
            return AV_ER_INVALID_ARG;
        }
        byte[] data;
        try {
            data = Camera.request("GET", client[0] + "/av/" + client[1] + "?max=" + Math.min(bufMaxSize, buf.length), null);
        } catch (IOException e) {
            return AV_ER_DATA_NOREADY;
        }
        if (data.length == 0) {
            return AV_ER_DATA_NOREADY;
        }
        System.arraycopy(data, 0, buf, 0, data.length);
        outBufSize[0] = data.length;
        outFrmSize[0] = data.length;
        outFrmInfoSize[0] = 0;
        return data.length;
    }
}
