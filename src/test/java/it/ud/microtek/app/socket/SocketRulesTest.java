package it.ud.microtek.app.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import it.ud.microtek.app.plugins.HtmlApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.Frames;
import standins.RsxEngine;

@RunWith(RobolectricTestRunner.class)
public class SocketRulesTest {
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final HtmlApp html = new HtmlApp() {
        @Override
        public void Send(String evtName, String message) {
            sent.add(evtName + " " + message);
        }

        @Override
        public void Send(String evtName, String message, byte[] binary) {
            Send(evtName, message);
        }
    };

    private final List<String> locations = new ArrayList<>();
    private final MtSocket mtSocket = new MtSocket(html, locations::add);

    private void receive(String frame) {
        byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
        mtSocket.OnNewMessage(bytes, bytes.length);
    }

    @Test
    public void gpsLinesOfOneKindPassOnceEveryTwoSeconds() throws InterruptedException {
        receive(" \u0001$GPGGA,1");
        receive(" \u0001$GPGGA,2");
        receive(" \u0001$GPRMC,1");
        receive(" \u0001NOKEY");
        receive(" \u0001NOKEY");
        Thread.sleep(2100);
        receive(" \u0001$GPGGA,3");
        assertEquals(List.of("$GPGGA,1", "$GPRMC,1", "NOKEY", "NOKEY", "$GPGGA,3"), locations);
    }

    @Test
    public void shortFramesAreIgnored() {
        receive(" \u0000a");
        receive(" \u0003ab");
        receive(" \u0002\u0002\0\0\0\0\0");
        receive(" \u0002\u0002\0\0\0\0\0x");
        receive("!\u0003abc");
        assertEquals(List.of("MT_INFO {\"type\":\"gprs\",\"msg\":\"ab\"}", "MT_INFO {\"type\":\"stm-ver\",\"msg\":\"x\"}"), sent);
    }

    private String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String event : sent) {
                if (event.startsWith(prefix)) return event;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " in " + sent);
    }

    @Test
    public void bytesAreEscapedBothWaysAndFramesMayComeInPieces() throws Exception {
        SocketClient client = new SocketClient(new MtSocket(html, location -> { }), 1000, 300L);
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(5000);
            client.SetConnectionParameter("127.0.0.1", device.getLocalPort(), 1000);
            client.Send("a\u00fa\u00fb\u00ffb");
            try (Socket app = device.accept()) {
                InputStream in = app.getInputStream();
                byte[] wire = new byte[10];
                int n = 0;
                while (n < wire.length) n += in.read(wire, n, wire.length - n);
                assertArrayEquals(new byte[] { (byte) 0xFE, 1, 'a', (byte) 0xFA, 0, (byte) 0xFA, 1, (byte) 0xFA, 5, 'b' }, wire);

                OutputStream out = app.getOutputStream();
                // raw bytes FE, AAA (0xFB repeat), FA (0xFA then 10), for stm-io's Base64
                out.write(new byte[] { (byte) 0xFE, 0x20, 2, 1, (byte) 0xFA, 4, (byte) 0xFB, 3, 'A', (byte) 0xFA, 10, (byte) 0xFF });
                // an empty frame, then one split across two reads, its x repeated 200 times
                out.write(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFE, 0x20, 3, (byte) 0xFB, (byte) 200, 'x' });
                out.flush();
                Thread.sleep(200);
                out.write(new byte[] { 'y', 'z', (byte) 0xFF });
                out.flush();
                await("MT_INFO {\"type\":\"gprs\"");
            }
        } finally {
            client.Disconnect();
        }
        String io = Base64.encodeToString(new byte[] { (byte) 0xFE, 'A', 'A', 'A', (byte) 0xFA }, Base64.DEFAULT);
        assertEquals("MT_INFO {\"type\":\"stm-io\",\"msg\":\"" + io.replace("/", "\\/").replace("\n", "\\n") + "\"}", await("MT_INFO {\"type\":\"stm-io\""));
        assertEquals("MT_INFO {\"type\":\"gprs\",\"msg\":\"" + "x".repeat(200) + "yz\"}", await("MT_INFO {\"type\":\"gprs\""));
    }

    @Test
    public void aLinkStoppedWhileWaitingToReconnectStaysStopped() throws Exception {
        SocketClient client = new SocketClient(new MtSocket(html, location -> { }), 1000, 300L);
        try (ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(2000);
            client.SetConnectionParameter("127.0.0.1", device.getLocalPort(), 1000);
            device.accept().close();
            Thread.sleep(100);
            client.Disconnect();
            client.SetConnectionParameter("127.0.0.1", device.getLocalPort(), 1000);
            Socket link = device.accept();
            device.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, device::accept);
            link.close();
        } finally {
            client.Disconnect();
        }
    }

    @Test
    public void theEngineHeaderDependsOnTheTypeAndBadLengthsAreRejected() {
        RsxSocket socket = new RsxSocket(html);
        byte[] text = RsxEngine.deflate("TWO BYTE HEADER");
        byte[] frame = new byte[text.length + 2];
        frame[0] = 0x03;
        System.arraycopy(text, 0, frame, 2, text.length);
        socket.OnNewMessage(frame, frame.length);
        frame = new byte[text.length + 1];
        frame[0] = 0x02;
        System.arraycopy(RsxEngine.deflate("TWO BYTE HEADER"), 0, frame, 1, text.length);
        socket.OnNewMessage(frame, frame.length);
        socket.OnNewMessage(new byte[] { 0x04, 0, 2, 1, 1, 1 }, 6);
        socket.OnNewMessage(new byte[] { 0x04, 0, 4, 1, 1, 1 }, 6);
        assertEquals(List.of("RECEIVE_SOCKET TWO BYTE HEADER", "RECEIVE_SOCKET TWO BYTE HEADER",
                "ERROR_SOCKET Invalid msg", "ERROR_SOCKET Invalid msg"), sent);
    }

    @Test
    public void reconnectingDropsMessagesOlderThanTheRetryTime() throws Exception {
        int port;
        try (ServerSocket reserved = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = reserved.getLocalPort();
        }
        SocketClient client = new SocketClient(new MtSocket(html, location -> { }), 1000, 300L);
        try {
            client.SetConnectionParameter("127.0.0.1", port, 1000);
            client.Send("OLD");
            Thread.sleep(1000);
            try (ServerSocket device = new ServerSocket()) {
                device.setReuseAddress(true);
                device.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                device.setSoTimeout(5000);
                try (Socket app = device.accept()) {
                    client.Send("NEW");
                    byte[] message = Frames.read(app.getInputStream());
                    assertEquals("NEW", new String(message, 1, message.length - 1));
                }
            }
        } finally {
            client.Disconnect();
        }
    }
}
