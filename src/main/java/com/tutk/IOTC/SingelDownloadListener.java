package com.tutk.IOTC;

/**
 * Hears the data SingleDownloadManager reads from the camera: each call hands on one chunk of the
 * file, of which the first length bytes of data are valid.
 */
public interface SingelDownloadListener {
	void getDownload(byte[] data, int length);
}
