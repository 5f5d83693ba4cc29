package com.zenvivio.libcmdservice;

/**
 * Receives the outcome of one REQTask or HttpREQTask on the UI thread: ok is false when the
 * request failed, and json then holds whatever was read, possibly null.
 */
public interface ReqResultListener {
    void onReqComplete(Boolean ok, String json);
}
