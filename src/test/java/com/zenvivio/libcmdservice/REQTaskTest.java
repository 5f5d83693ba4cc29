package com.zenvivio.libcmdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Wait;

/** REQTask's reading of a reply on the local command port: framed or plain. */
@RunWith(RobolectricTestRunner.class)
public class REQTaskTest {

    @Test
    public void framedReplyIsJoinedAcrossReadsAndPlainReplyTakenWhole() throws Exception {
        byte[] header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(7).array();
        // the header arrives alone, the payload in a later read
        assertEquals("{\"a\":1}", exchange(header, "{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
        // no header: the first read is the reply, cut at the first NUL
        assertEquals("{\"bb\":22}", exchange("{\"bb\":22}\0pad".getBytes(StandardCharsets.UTF_8), null));
    }

    /** Serves one connection: reads the request, writes first, then (after a pause) second. */
    private static String exchange(byte[] first, byte[] second) throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    in.read(new byte[64]);
                    OutputStream out = socket.getOutputStream();
                    out.write(first);
                    out.flush();
                    if (second != null) {
                        Thread.sleep(300);
                        out.write(second);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            peer.start();
            AtomicReference<String> reply = new AtomicReference<>();
            REQPacket packet = new REQPacket();
            packet.port = server.getLocalPort();
            packet.mListener = (ok, json) -> reply.set(ok + " " + json);
            REQTask task = new REQTask(packet);
            task.setReqData(new CMDService().setJSONCMD(REQPacket.buildJSONCMD("getall")).getData());
            task.execute();
            Wait.until("the reply", 5000, () -> reply.get() != null);
            assertTrue(reply.get(), reply.get().startsWith("true "));
            return reply.get().substring(5);
        }
    }
}
