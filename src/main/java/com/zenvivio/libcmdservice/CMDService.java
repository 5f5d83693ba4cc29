/*
 * Builds a byte payload for a command and hands out a copy through getData. The payload is either
 * framed as a little-endian int type, an int length and the data, or is the raw bytes alone. Each
 * setter replaces the previous payload and returns the same object for chaining.
 */
package com.zenvivio.libcmdservice;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CMDService {


    public static final int DEVICE_TYPE_JSON = 1;
    public static final int DEVICE_TYPE_AUDIO = 2;

    private ByteBuffer payloadBuffer;
    private boolean isReady = false;

    public CMDService() {
    }

    public static String getVersion(){
        return "libcmdservice 1.0.3";
    }

    /**
     * Copies the first length bytes of data; a JSON command "ab" yields 10 bytes: 1, 0, 0, 0, 2,
     * 0, 0, 0, then the two characters.
     */
    private void setBytesData(int type, byte[] data, int length){
        byte[] max_data = new byte[length];
        byte[] total_data = new byte[length + 8];

        System.arraycopy(data, 0, max_data, 0, length);
        payloadBuffer = ByteBuffer.wrap(total_data);
        payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);
        payloadBuffer.putInt(type);
        payloadBuffer.putInt(length);
        payloadBuffer.put(max_data, 0, max_data.length);
        isReady = true;
    }

    private void setBytesData(byte[] data){
        payloadBuffer = ByteBuffer.wrap(data);
        payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);
        payloadBuffer.put(data, 0, data.length);
        isReady = true;
    }


    /**
     * Returns null until a setter has run. The rewind makes the copy start at the header rather
     * than at the write position.
     */
    public byte[] getData(){
        if(!isReady) return null;
        payloadBuffer.rewind();

        byte[] result = new byte[payloadBuffer.remaining()];
        payloadBuffer.get(result);
        return result;
    }

    public CMDService setJSONCMD(String cmd){
        byte[] temp_cmd = null;
        try {
            temp_cmd = cmd.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // ISO-8859-1 maps each character to one byte, so the character count equals the byte
        // count.
        setBytesData(DEVICE_TYPE_JSON, temp_cmd, cmd.length());
        return this;
    }

    public CMDService setHttpCmd(String cmd){
        byte[] temp_cmd = null;
        try {
            temp_cmd = cmd.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // No type or length header is added here; the payload is the encoded string as it is.
        setBytesData(temp_cmd);
        return this;
    }

    public CMDService setAudioReq(byte[] temp_cmd, int size){
        setBytesData(DEVICE_TYPE_AUDIO, temp_cmd, size);
        return this;
    }
}
