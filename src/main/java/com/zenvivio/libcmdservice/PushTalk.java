/*
 * Streams audio to a local TCP port on a dedicated sender thread. Callers put byte or 16-bit
 * sample arrays on an unbounded queue; the thread takes each one, optionally wraps it with the
 * CMDService audio header, and writes it to the socket. Audio can also be copied into a file
 * chosen with setAudioPath. When the loop ends for any reason, isStop is set and the queue
 * cleared, so later SendAudio calls are dropped; closeSpeaker forces that end from outside.
 */
package com.zenvivio.libcmdservice;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushTalk {

    private volatile boolean isStop = false;
    private Thread sendThread = null;
    private Socket mSocket =null;
    private OutputStream tcp_out = null;
    /**
     * Read by the sender thread for each chunk. When true, every chunk is framed with type 2 and
     * its length before writing.
     */
    public boolean usedJsonMode = true;
    private RandomAccessFile audiofile = null;
    /**
     * Bytes written to the file since the last setAudioPath call.
     */
    private int totalSize = 0;

    /**
     * Shared between callers, which put, and the sender thread, which takes. It is unbounded, so
     * put does not wait for space.
     */
    BlockingQueue<byte[]> writeBuffer = new LinkedBlockingQueue<>();

    public PushTalk(final int tcp_port) {
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                isStop = false;
                openSocket(tcp_port);
            }
        });
        sendThread.start();
    }

    /**
     * Each sample becomes two bytes in the device's native order; 0x0102 on a little-endian CPU
     * gives 0x02, 0x01.
     */
    private byte[] Shorts2Bytes(short[] source){
        byte[] result =  new byte[source.length * 2];
        for (int i = 0; i < source.length; i++) {
            byte[] temp = getBytes(source[i]);
            for (int x =0; x < 2; x++){
                result[2*i+x] = temp[x];
            }
        }
        return result;
    }

    private void closeSocket(){
        // Drops unsent audio and stops the send loop, including one blocked in take.
        isStop = true;
        if (sendThread != null) sendThread.interrupt();
        writeBuffer.clear();
        if(audiofile != null){
            try {
                Log.i("AudioRecord", "close");
                audiofile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            audiofile = null;
        }


        try {
            if ( tcp_out != null) {
                tcp_out.flush();
                tcp_out.close();
            }
            tcp_out = null;
        }catch (Exception e){
            e.printStackTrace();
        }


        try {
            if(mSocket != null)
                mSocket.close();
            mSocket = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private byte[] getBytes(short data){
        return getBytes(data, testCPU());
    }

    private byte[] getBytes(short data, boolean is_big_endian) {
        byte[] bytes = new byte[2];
        short i = data;
        if(is_big_endian) {
            // Fills from the last index so the high byte lands first.
            for (int j = bytes.length - 1; j >= 0; j--) {
                bytes[j] = (byte) (i & 0xff);
                i >>= 8;
            }
        }else { //little_endian
            for(int j = 0; j < bytes.length; j++){
                bytes[j] = (byte) (i & 0xff);
                i >>= 8;
            }
        }
        return bytes;
    }

    private byte[] getWriteBuffer() throws InterruptedException {
        return writeBuffer.take();
    }
    /**
     * Runs on the sender thread for its whole life. If the connection or stream fails, tcp_out
     * stays null and the loop below never starts.
     */
    private void openSocket(int tcp_port) {
        try {
            mSocket = new Socket("127.0.0.1", tcp_port);
            mSocket.setSoTimeout(10000); //10sec
            Log.i("AudioRecord", "tcp buffer : " + String.valueOf(mSocket.getSendBufferSize()));
        } catch (IOException e) {
            mSocket = null;
            e.printStackTrace();
        }

        try {
            tcp_out = mSocket.getOutputStream();
        }catch (Exception e){
            tcp_out = null;
            e.printStackTrace();
        }

        // Stops on interrupt, on isStop, or when the socket is gone; a write error breaks out
        // directly.
        while (!Thread.currentThread().isInterrupted() && !isStop && mSocket != null && !mSocket.isClosed() && tcp_out != null){


            byte[] temp;
            try {
                temp = getWriteBuffer();

                if(temp == null) continue;
                if(usedJsonMode) {
                    CMDService service = new CMDService()
                            .setAudioReq(temp, temp.length);
                    temp = service.getData();
                }
            }catch (InterruptedException e){
                // An interrupt from closeSocket while waiting in take ends the loop here.
                break;
            }

            try {
                tcp_out.write(temp);
                Log.i("Audio", "Write socket : " + String.valueOf(temp.length));
            }catch (Exception e){
                e.printStackTrace();

                try {
                    tcp_out.close();
                }catch (Exception e1){

                    e1.printStackTrace();
                }
                tcp_out = null;
                break;
            }
        }
        // Marks the sender as finished so setWriteBuffer stops queueing chunks that would never be
        // sent.
        isStop = true;
        writeBuffer.clear();



    }

    private boolean testCPU() {
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }

    public void SendAudio(byte[] data){
        try {
            // An interrupt while queueing drops the chunk without notice.
            setWriteBuffer(data);
        }catch (InterruptedException e) {
        }

    }

    public void SendAudio(short[] data){
        byte[] temp = Shorts2Bytes(data);
        SendAudio(temp);
    }

    public void closeSpeaker(){
        closeSocket();
    }

    /**
     * Resets the byte count and replaces any open file. Mode rw creates a missing file and writes
     * from its start.
     */
    public void setAudioPath(String path, int size){

        totalSize = 0;
        try {
            if (audiofile != null) {
                audiofile.close();
            }
            audiofile = new RandomAccessFile(path, "rw");
        } catch (Exception e) {
            Log.e("AudioRecord", e.toString());
            e.printStackTrace();
        }
    }

    public void setWriteBuffer(byte[] buff) throws InterruptedException {
        // Chunks offered after the sender has stopped are discarded.
        if (isStop) return;
        writeBuffer.put(buff);
    }

    /**
     * Writes to the file only, not the socket, and only once setAudioPath has opened one. Write
     * errors are logged and the chunk is skipped.
     */
    public void writeBuffer(byte[] buff){
        if(audiofile != null){
            try {
                Log.i("AudioRecord", "Audio write -- " + buff.length);
                audiofile.write(buff);
                totalSize += buff.length;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public void writeBuffer(short[] buff){
        byte[] temp = Shorts2Bytes(buff);
        writeBuffer(temp);
    }
}
