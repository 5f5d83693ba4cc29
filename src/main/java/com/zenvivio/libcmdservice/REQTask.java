/*
 * Sends one request to a command service on the loopback address and reads back a reply string off
 * the UI thread. The caller builds the task from a REQPacket, which gives the port and listener,
 * sets the request bytes with setReqData and then executes it. doInBackground writes the bytes and
 * parses one of two reply formats into mResultJson. onPostExecute passes the success flag and that
 * string to the listener unless the listener has been cleared.
 */
package com.zenvivio.libcmdservice;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class REQTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = "REQTask";

    protected String mResultJson;
    protected ReqResultListener mReqResultListener = null;
    /**
     * Set this through setReqData before execute; if it is null the write throws and the catch
     * turns that into a false result.
     */
    protected byte[] mData = null;
    protected REQPacket reqPacket;

    public REQTask(REQPacket req) {
        reqPacket = req;
        mReqResultListener = req.mListener;
    }

    private void nlog(String tag, String msb) {
    }

    public void CancelTask() {
        cancel(true);
        // With the listener cleared, no result is delivered even if the background work finishes.
        mReqResultListener = null;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Socket socket = null;
        OutputStream out = null;
        DataInputStream in = null;
        boolean ok = true;

        nlog(TAG, "Connect to " + reqPacket.port);
        try {
            socket = new Socket("127.0.0.1", reqPacket.port);
            // Each blocking read waits at most 10 seconds, and a timeout throws, so the task
            // reports false.
            socket.setSoTimeout(10 * 1000);
            out = socket.getOutputStream();
            in = new DataInputStream(socket.getInputStream());

            int cnt;
            byte[] bin = mData;

            out.write(bin, 0, bin.length);
            out.flush();
            byte[] buffer = new byte[2048];

            int size;
            String tmp;
            // The first read must return the 8 header bytes; a shorter first chunk fails the
            // request even if more data would follow.
            if ((cnt = in.read(buffer)) < 8) {
                Log.v(TAG, "Invalid response length " + cnt);
                return false;
            }
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            // Header ints are little-endian, so magic 1 arrives as the bytes 01 00 00 00.
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int magic = bb.getInt();
            // magic 1: header is followed by the total payload size, the rest is read until the stream ends
            if (magic == 1) {
                size = bb.getInt();
                nlog(TAG, "recv: " + cnt + "/" + size);
                int remain = size;
                mResultJson = "";
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (cnt > 8) {
                    byte[] ss = new byte[cnt - 8];
                    bb.get(ss);
                    tmp = new String(ss);
                    String[] segs = tmp.split("\0");
                    mResultJson = segs[0];
                    // remain counts every byte after the header, including any after a NUL. With
                    // size 30 and a first read of 20 bytes, 12 payload bytes remain and remain is
                    // 18, so the loop below keeps reading.
                    remain = size - ss.length;
                    int head = 0;
                    while (head < ss.length && ss[head] != 0) {
                        head++;
                    }
                    body.write(ss, 0, head);
                }
                if (remain > 0) {
                    nlog(TAG, "reminding:  " + remain + ": " + size + "\n" + mResultJson);
                    // Reads until the peer closes the stream rather than until size bytes have
                    // arrived.
                    while ((cnt = in.read(buffer)) > 0) {
                        body.write(buffer, 0, cnt);
                    }
                    mResultJson = new String(body.toByteArray());
                }
                nlog(TAG, "Rep:  " + magic + ": " + size + "\n" + mResultJson);
            } else {
                // Without the magic header, the whole first chunk, header bytes included, is taken
                // as text and cut at the first NUL. Nothing beyond those first 2048 bytes is read.
                byte[] ss = new byte[cnt];
                bb.rewind();
                bb.get(ss);
                tmp = new String(ss);
                String[] segs = tmp.split("\0");
                mResultJson = segs[0];
                nlog(TAG, "receive buffer " + mResultJson);
            }

            // An empty reply, for example one that starts with a NUL, counts as a failure.
            if (mResultJson.length() <= 0) {
                Log.v(TAG, "Invalid json length");
                return false;
            }
            ok = true;

        } catch (Exception e) {
            Log.i(TAG, "Exception: " + e.toString());
            ok = false;

        } finally {
            // Runs on every exit, including the early returns inside the try.
            if (socket != null) {
                try {
                    Log.i(TAG, "closing the socket");
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ok;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel.
        mReqResultListener = null;
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mReqResultListener != null) {
            mReqResultListener.onReqComplete(result, mResultJson);
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void setReqData(byte[] data) {
        mData = data;
    }
}
