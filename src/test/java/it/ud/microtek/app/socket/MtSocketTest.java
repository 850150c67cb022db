package it.ud.microtek.app.socket;

import static org.junit.Assert.assertEquals;

import it.ud.microtek.app.plugins.HtmlApp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MtSocketTest {
    private final List<String> sent = new ArrayList<>();
    private final List<String> locations = new ArrayList<>();
    private final MtSocket socket = new MtSocket(new HtmlApp() {
        @Override
        public void Send(String evtName, String message) {
            sent.add(evtName + " " + message);
        }

        @Override
        public void Send(String evtName, String message, byte[] binary) {
            Send(evtName, message);
        }
    }, locations::add);

    private void receive(String frame) {
        byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
        socket.OnNewMessage(bytes, bytes.length);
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
}
