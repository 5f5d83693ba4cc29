/*
 * Measures round-trip time to one host by opening ten TCP connections to port 443 and timing a
 * one-byte write followed by a single read, then publishes the integer average to mAvg and
 * LogPackage.ping_time. StartPing first resolves a fixed name on a worker thread, while
 * StartPingWithAddress uses the given address directly. A synchronized busy flag lets only one run
 * go at a time. The sample counters are shared fields that each run resets before its loop.
 */
package com.zenvivio.Log;

import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.DNSLookupThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class PingTool {
    private long lastSendTime;
    private long lastRecvTime;
    private static PingTool instance;

    private int sampleCount = 0;
    /**
     * Sum in milliseconds of the accepted samples; it stays -1 until the first run resets it.
     */
    private int totalRtt = -1;
    /**
     * Average RTT in ms of the last finished run, or -1 when no sample succeeded or every sample
     * measured 0 ms.
     */
    public  int mAvg = -1;

    private byte[] probeBytes = new byte[1];
    private volatile boolean pingInProgress = false;
    private PingTool() {
        probeBytes[0] = 1;
    }

    /**
     * Atomic check-and-set of the busy flag: it returns false while a run is already going, so the
     * caller starts nothing. Each run clears the flag itself when it ends.
     */
    private synchronized boolean tryBeginPing() {
        if (pingInProgress) return false;
        pingInProgress = true;
        return true;
    }

    private void pingDefaultHost(){
        if(!tryBeginPing()) return;
        sampleCount = 0;
        totalRtt = 0;
        DNSLookupThread dns = new DNSLookupThread("ping-host.example");
        dns.start();
        try {
            // Waits at most 10 s for the lookup; if it is still running, getIP is read anyway and
            // a null result skips the run.
            dns.join(10*1000);
        } catch (InterruptedException e) {
            if(ZenvivioP2PManager.DEBUG)
                e.printStackTrace();
        }
        String ip = dns.getIP();
        if(ip != null) {
            Log.i("ping","start " + ip);
            sampleCount = 0;
            totalRtt = 0;
            mAvg = -1;
            for (int i = 0; i < 10; i++) {
                pingHost(ip);
            }

            if (totalRtt != 0 && sampleCount != 0)
                mAvg = totalRtt / sampleCount;
            Log.i("ping", "end finish");
            LogPackage.ping_time = mAvg;
        }
        pingInProgress = false;
    }


    /**
     * Blocks until one read returns up to 256 bytes or the 3 s socket timeout fires. Only a thrown
     * error clears lastSendTime, which discards the sample; any return from read, whatever its
     * byte count, ends the wait.
     */
    private  void readReply(InputStream input) {
        if (input != null){
            byte[] readBuffer = new byte[256];
            try {
                input.read(readBuffer);
            } catch (Exception e) {
                e.printStackTrace();
                lastSendTime = -1;
            }
        }
    }

    private void sendProbe(OutputStream output){
        if (output == null) return;
        try {
            output.write(probeBytes, 0, probeBytes.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void pingHost(String add){

        Socket mSocket = null;
        // Both stamps start at -1, so any step that fails leaves a sentinel and the probe is not
        // counted.
        lastSendTime = -1;
        lastRecvTime = -1;

        // Make a connection
        try {
            mSocket = new Socket(add, 443);
            mSocket.setSoTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSocket !=null ){
            // Stamped after connect returns, so connection setup time is not part of the measured
            // RTT.
            lastSendTime = System.currentTimeMillis();
            try {
                OutputStream tcp_out = mSocket.getOutputStream();
                sendProbe(tcp_out);
            } catch (Exception e) {
                e.printStackTrace();
                lastSendTime = -1;
            }

            try {
                InputStream input =  mSocket.getInputStream();
                // readReply catches its own read errors and clears lastSendTime, so a 3 s read
                // timeout yields no sample.
                readReply(input);
                lastRecvTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                lastRecvTime = -1;
            }

            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(lastSendTime == -1 ) return;
        if(lastRecvTime == -1)  return;

        sampleCount++;
        // For example, a probe sent at 1000 ms and answered at 1042 ms adds 42 to the total.
        totalRtt += ((int)(lastRecvTime - lastSendTime));
    }



    public static PingTool getInstance(){
        if(instance == null)
            instance = new PingTool();
        return instance;
    }


    /**
     * The busy check runs inside pingDefaultHost on the new thread, so overlapping calls each
     * spawn a thread that returns at once.
     */
    public void StartPing(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                pingDefaultHost();
            }
        }).start();
    }

    public void StartPingWithAddress(final String address){
        if(address == null) return;
        // Checked on the caller's thread before spawning, so a second call during a run returns
        // without creating a thread.
        if(!tryBeginPing()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("ping","start "+address);
                sampleCount = 0;
                totalRtt = 0;
                mAvg = -1;
                for(int i = 0; i < 10; i++) {
                    pingHost(address);
                }

                if(totalRtt != 0 && sampleCount !=0)
                    mAvg = totalRtt / sampleCount;
                Log.i("ping","end finish");
                LogPackage.ping_time = mAvg;
                pingInProgress = false;
            }
        }).start();
    }
}
