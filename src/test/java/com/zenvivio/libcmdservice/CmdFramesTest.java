/*
 * Checks the byte layout of the frames sent to the gateway. A JSON command gets an eight-byte
 * little-endian header, the type and then the payload length, before its text. An HTTP command
 * goes out as its bare bytes. PushTalk writes an audio frame of the same shape to a socket on the
 * port it is given.
 */
package com.zenvivio.libcmdservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway frames CMDService builds, and PushTalk's audio frames on a local socket. */
@RunWith(RobolectricTestRunner.class)
public class CmdFramesTest {

    @Test
    public void jsonFrameHasLittleEndianTypeAndLengthHeader() {
        // The seven-byte payload makes a fifteen-byte frame: type at bytes 0 to 3, length 7 at
        // bytes 4 to 7, and the text at bytes 8 to 14.
        byte[] frame = new CMDService().setJSONCMD("{\"a\":1}").getData();
        ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(CMDService.DEVICE_TYPE_JSON, b.getInt());
        assertEquals(7, b.getInt());
        assertEquals("{\"a\":1}", new String(frame, 8, 7));
        // raw mode has no header
        assertArrayEquals("GET /".getBytes(), new CMDService().setHttpCmd("GET /").getData());
    }

    @Test
    public void pushTalkSendsAudioFramesToTheLocalPort() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(5000);
            PushTalk talk = new PushTalk(server.getLocalPort());
            try (Socket peer = server.accept()) {
                talk.SendAudio(new byte[] {1, 2, 3});
                DataInputStream in = new DataInputStream(peer.getInputStream());
                // Eight header bytes plus three audio bytes make eleven, so frame[10] is the last
                // audio byte, 3.
                byte[] frame = new byte[11];
                in.readFully(frame);
                ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                assertEquals(CMDService.DEVICE_TYPE_AUDIO, b.getInt());
                assertEquals(3, b.getInt());
                assertEquals(3, frame[10]);
            }
            talk.closeSpeaker();
        }
    }
}
