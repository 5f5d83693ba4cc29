/*
 * Stand-in for the TUTK IOTC camera SDK's Monitor (not served): the view a camera's live frames
 * are drawn on. attachCamera() listens to one channel of a camera and draws each frame it sends,
 * scaled to the view; deattachCamera() stops listening.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws each frame the attached camera sends on the attached channel, stretched to the view's full
 * size, onto its surface; frames from another camera or channel, null frames and frames that
 * arrive without a valid surface are skipped.
 */
public class Monitor extends SurfaceView implements IRegisterIOTCListener {

    private Camera camera;
    private int avChannel = -1;
    private float maxZoom = 1.0F;

    public Monitor(Context context) {
        super(context);
    }

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void attachCamera(Camera camera, int avChannel) {
        this.camera = camera;
        this.avChannel = avChannel;
        camera.registerIOTCListener(this);
    }

    public void deattachCamera() {
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
        camera = null;
        avChannel = -1;
    }

    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        if (camera != this.camera || avChannel != this.avChannel || bmp == null) {
            return;
        }
        SurfaceHolder holder = getHolder();
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(bmp, null, new Rect(0, 0, getWidth(), getHeight()), null);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length,
            int pFrmInfoBuf, byte[] pFrmInfoBufByte, boolean isIframe, int codecId) {
    }

    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
            int frameCount, int incompleteFrameCount) {
    }

    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }
}
