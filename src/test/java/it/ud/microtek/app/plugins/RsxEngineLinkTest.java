/*
 * Drives the app's engine link end to end against a local server socket that plays the engine.
 * `send` pushes a SEND_SOCKET request through the app and reads the one frame it writes, and
 * `answer` writes a frame back. The `app` connection is accepted on the first `send` and reused by
 * later calls in the same test. Replies are checked as events in `results`, waiting with `await`
 * where they arrive on another thread.
 */
package it.ud.microtek.app.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import it.ud.microtek.app.AppHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standins.Frames;
import standins.RsxEngine;

@RunWith(RobolectricTestRunner.class)
public class RsxEngineLinkTest extends AppHarness {
    /**
     * A fresh listener per test, on loopback, so only the app under test connects.
     */
    private ServerSocket engine;
    /**
     * Stays null until the first `send` accepts the app's connection.
     */
    private Socket app;

    @Before
    public void startEngine() throws Exception {
        // Port 0 takes any free port, which `send` writes into the request; a backlog of 1 is
        // enough for the single connection.
        engine = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A test fails after five seconds instead of hanging if the app never connects.
        engine.setSoTimeout(5000);
    }

    @After
    public void stopEngine() throws Exception {
        engine.close();
    }

    private byte[] send(String data, String file) throws Exception {
        // `file` must be empty or start with a comma, since it is appended right after the data
        // field.
        String json = "{\"ip\":\"127.0.0.1\",\"port\":" + engine.getLocalPort() + ",\"timeout\":1000,\"data\":\"" + data + "\"" + file + "}";
        genericMsg("SEND_SOCKET", json);
        // Only the first call accepts, so later calls in a test expect the app to reuse its open
        // connection.
        if (app == null) {
            app = engine.accept();
            app.setSoTimeout(5000);
        }
        // Reads exactly one frame, so each `send` matches one message from the app.
        return Frames.read(app.getInputStream());
    }

    private void answer(int type, byte[] payload) throws Exception {
        OutputStream out = app.getOutputStream();
        out.write(Frames.frame(type, payload));
        out.flush();
    }

    /**
     * Type 0x04: the deflated text's length in two bytes, the deflated text, then the binary.
     */
    private static byte[] withBinary(String text, byte[] binary) {
        // The length goes big-endian in two bytes, and `write(int)` keeps only the low eight bits;
        // for example, 300 is written as 0x01 and 0x2C. The deflated text must therefore stay
        // under 65536 bytes.
        byte[] deflated = RsxEngine.deflate(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(deflated.length >> 8);
        out.write(deflated.length);
        out.write(deflated, 0, deflated.length);
        out.write(binary, 0, binary.length);
        return out.toByteArray();
    }

    @Test
    public void textGoesDeflatedAndTheAnswerComesBack() throws Exception {
        byte[] message = send("ORDER 12", "");
        // Byte 0 is the message type; type 1 carries only deflated text after it.
        assertEquals(1, message[0]);
        assertEquals("ORDER 12", RsxEngine.inflate(message, 1, message.length - 1));
        answer(0x02, RsxEngine.deflate("ACK 12"));
        await("MicrotekPlugin OK RECEIVE_SOCKET ACK 12 ");
        genericMsg("SOCKET_STATUS", "");
        genericMsg("CLOSE_SOCKET", "");
        assertTrue(results.contains("MicrotekPlugin OK SOCKET_STATUS true "));
        // Closing the socket is reported as the engine stopping.
        assertTrue(results.contains("MicrotekPlugin OK RSX_ENGINE_STOP true "));
        assertTrue(results.stream().anyMatch(r -> r.startsWith("MicrotekPlugin OK TX_BYTES ")));
        assertTrue(results.stream().anyMatch(r -> r.startsWith("MicrotekPlugin OK RX_BYTES ")));
    }

    @Test
    public void aRecordedAudioFileGoesAsBinaryWithItsHeader() throws Exception {
        File voice = new File(activity.getFilesDir(), "voice.m4a");
        byte[] audio = { 10, 20, (byte) 0xFE, 40 };
        Files.write(voice.toPath(), audio);
        // The shadow retriever answers this duration for the file, since Robolectric cannot read a
        // real recording.
        ShadowMediaMetadataRetriever.addMetadata(voice.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");

        byte[] message = send("VOICE", ",\"file\":{\"filename\":\"" + voice.getPath() + "\",\"type\":\"audio\"}");
        assertEquals(4, message[0]);
        // Bytes 1 and 2 give the deflated text's length, mirroring `withBinary`.
        int length = (message[1] & 0xFF) << 8 | (message[2] & 0xFF);
        assertEquals("VOICE", RsxEngine.inflate(message, 3, length));
        byte[] binary = Arrays.copyOfRange(message, 3 + length, message.length);
        // The last four bytes are the file's contents, unchanged, after the header the app adds.
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 4, 1, (byte) 164, 10, 20, (byte) 0xFE, 40 }, binary);
    }

    @Test
    public void receivedAudioIsSavedAndRotated() throws Exception {
        File dir = activity.getFilesDir();
        for (int i = 0; i < 12; i++) {
            File old = new File(dir, "audio_rx_mtk_" + i + ".m4a");
            Files.write(old.toPath(), new byte[] { 1 });
            // Modification times grow with `i`, so file 0 is the oldest and file 11 the newest.
            old.setLastModified(1_000_000L * (i + 1));
        }
        send("HELLO", "");
        answer(0x04, withBinary("VOICE FROM ENGINE", new byte[] { 1, 0, 0, 0, 0, 2, 0, 9, 77, 88 }));
        String event = await("MicrotekPlugin OK RECEIVE_SOCKET VOICE FROM ENGINE audio_rx_mtk_");
        // The saved file's name is the event's last word.
        String name = event.substring(event.lastIndexOf(' ') + 1);
        assertArrayEquals(new byte[] { 77, 88 }, Files.readAllBytes(new File(dir, name).toPath()));
        // Saving one more file removes the two oldest, while file 2 stays.
        assertFalse(new File(dir, "audio_rx_mtk_0.m4a").exists());
        assertFalse(new File(dir, "audio_rx_mtk_1.m4a").exists());
        assertTrue(new File(dir, "audio_rx_mtk_2.m4a").exists());

        answer(0x04, withBinary("APPELLO", new byte[] { 2, 7, 0, 0, 0, 4, 5, 6, 7, 8 }));
        // A binary whose header starts with 2 is saved under this fixed name and not rotated by
        // this check.
        await("MicrotekPlugin OK RECEIVE_SOCKET APPELLO audio_appello_mtk_7_4.m4a");
        assertArrayEquals(new byte[] { 5, 6, 7, 8 }, Files.readAllBytes(new File(dir, "audio_appello_mtk_7_4.m4a").toPath()));
    }

    @Test
    public void pausingKeepsTheLinkUntilQuit() throws Exception {
        send("HELLO", "");
        // A pause on its own must leave the link open.
        controller.pause();
        genericMsg("VISIBILITY", "");
        assertFalse(results.contains("MicrotekPlugin OK RSX_ENGINE_STOP true "));
        controller.resume();
        genericMsg("QUIT", "");
        // After QUIT, the next pause stops the engine and reports the app as not visible.
        controller.pause();
        assertTrue(results.contains("MicrotekPlugin OK VISIBILITY false "));
        assertTrue(results.contains("MicrotekPlugin OK RSX_ENGINE_STOP true "));
    }
}
