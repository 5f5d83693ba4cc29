/*
 * Stand-in for the TUTK IOTC camera SDK (not served): the listener a Camera reports its session,
 * channel, frame and IO-control news to. The callbacks are the ones the app implements.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void receiveSessionInfo(Camera camera, int resultCode);

    void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

    void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length,
            int pFrmInfoBuf, byte[] pFrmInfoBufByte, boolean isIframe, int codecId);

    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
            int frameCount, int incompleteFrameCount);

    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
