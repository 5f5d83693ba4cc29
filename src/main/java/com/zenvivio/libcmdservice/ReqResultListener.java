package com.zenvivio.libcmdservice;

/**
 * Gets the outcome of one request: whether it succeeded and the reply's text (the error's text
 * when it failed). Called on the UI thread.
 */
public interface ReqResultListener {
    void onReqComplete(Boolean result, String json);
}
