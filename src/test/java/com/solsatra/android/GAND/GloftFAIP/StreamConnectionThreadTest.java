/*
 * Checks StreamConnectionThread's socket scheme against a loopback ServerSocket: every packet goes
 * out and comes in as a two-byte big-endian length followed by its bytes. connect does not report
 * its outcome, so tests poll the public failed, connected and error fields through waitWhile, and
 * poll takeReceived, which gives null while no packet is ready, through receive. The channel is
 * ended with disconnect or by the peer closing, and the last test checks the latter crashes none
 * of the channel's threads.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamConnectionThreadTest {

    /** The socket scheme through Connector.open: framed packets both ways with a loopback peer. */
    @Test
    public void framedPacketsTravelBothWays() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            StreamConnectionThread channel =
                    new StreamConnectionThread("socket://127.0.0.1:" + server.getLocalPort(), true);
            // Both sends happen before accept; the system's backlog holds the connection, and the
            // frames are read once peer takes it.
            channel.connect();
            channel.send(new byte[] {1, 2, 3});
            channel.send("second".getBytes("UTF-8"));
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                // readUnsignedShort reads each big-endian length: 3 for the bytes, 6 for "second".
                assertEquals(3, in.readUnsignedShort());
                byte[] first = new byte[3];
                in.readFully(first);
                assertArrayEquals(new byte[] {1, 2, 3}, first);
                assertEquals(6, in.readUnsignedShort());
                byte[] second = new byte[6];
                in.readFully(second);
                assertEquals("second", new String(second, "UTF-8"));

                // Two frames in one write, then one split across two writes.
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                // 0,2 hi and 0,1 ! are two whole frames; 0,4 announces four bytes but only ab
                // arrives, and the pause makes cd a separate write, so the channel must keep the
                // part frame until the rest comes.
                out.write(new byte[] {0, 2, 'h', 'i', 0, 1, '!', 0, 4, 'a', 'b'});
                out.flush();
                Thread.sleep(100);
                out.write(new byte[] {'c', 'd'});
                out.flush();
                assertEquals("hi", new String(receive(channel), "UTF-8"));
                assertEquals("!", new String(receive(channel), "UTF-8"));
                assertEquals("abcd", new String(receive(channel), "UTF-8"));
                assertFalse(channel.failed);
                channel.disconnect();
            }
        }
    }

    @Test
    public void refusedConnectionFailsWithItsError() throws Exception {
        // Binding and closing a server leaves a port nothing listens on, so the connection is
        // refused.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        StreamConnectionThread channel = new StreamConnectionThread("socket://127.0.0.1:" + port, true);
        channel.connect();
        waitWhile(() -> !channel.failed);
        assertTrue(channel.failed);
        assertFalse(channel.connected);
        // error keeps the exception the failed connect raised.
        assertTrue(channel.error instanceof ConnectException);
    }

    @Test
    public void peerClosingMidFrameEndsTheChannelWithoutACrash() throws Exception {
        // Only exceptions whose stack names this package's Stream classes are recorded; finally
        // restores the previous handler.
        Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (Arrays.toString(e.getStackTrace()).contains("GloftFAIP.Stream")) {
                uncaught[0] = e; // the channel's threads; those that other tests left are not this test's
            }
        });
        try (ServerSocket server = new ServerSocket(0)) {
            StreamConnectionThread channel =
                    new StreamConnectionThread("socket://127.0.0.1:" + server.getLocalPort(), true);
            channel.connect();
            try (Socket peer = server.accept()) {
                waitWhile(() -> !channel.connected);
                // Nine bytes are announced but one is sent before the peer closes, so the reader
                // meets the end of the stream mid-frame; the channel must end unconnected, hand
                // over no packet, and throw nothing uncaught.
                peer.getOutputStream().write(new byte[] {0, 9, 'x'});
            }
            waitWhile(() -> channel.connected);
            assertFalse(channel.connected);
            assertEquals(null, channel.takeReceived());
            assertEquals(null, uncaught[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    private static void waitWhile(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 600 checks at 50 ms, about 30 s; it returns quietly on timeout, so callers assert
        // the condition themselves.
        for (int i = 0; i < 600 && condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    private static byte[] receive(StreamConnectionThread channel) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            byte[] packet = channel.takeReceived();
            if (packet != null) {
                return packet;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no packet received");
    }
}
