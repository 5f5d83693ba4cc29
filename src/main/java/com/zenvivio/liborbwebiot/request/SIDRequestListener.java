package com.zenvivio.liborbwebiot.request;

/**
 * Receives the reply of one HttpRequestTask on the UI thread. tag is the URL asked, response the
 * reply body as a String (never null), and responseCode the HTTP status, or -1 when no status
 * arrived (no connection, time-out).
 */
public interface SIDRequestListener {
	void onRequestResponse(Object tag, Object response, int responseCode);
}
