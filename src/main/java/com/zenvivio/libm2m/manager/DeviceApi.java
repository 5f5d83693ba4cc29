/*
 * Declares the operations a camera connection manager offers: mapping remote ports to local ones,
 * reading the RTSP point directly or through a callback, reacting to network changes, and closing,
 * restarting or releasing the connection.
 */
package com.zenvivio.libm2m.manager;

public interface DeviceApi {
    public interface RtspPointCallback {
        public void onRtspPointResult(boolean success, String rtsp);
    }

    public int getLocalPort(int port);
    public int getLocalPort(int port, int type);
    public String getRTSPPoint();
    public void getRTSPPoint(RtspPointCallback callback);
    public String getSID();
    public void onNetworkChange(int network);
    public void release();
    public void CloseConnect();
    public void RestartConnect();

    /**
     * get CameraInfo Object
     * @return CameraInfo Object
     */
    public Object getCameraInfo();
}
