/*
 * Stand-in for the MT device (a device, not rebuilt): a TCP server on this machine, on the port
 * given on its command line. Each line typed on its standard input goes to the app as one info
 * frame: the first word names the kind (prg, gps, io, ver, gprs) and the rest is the payload. It
 * prints each message it receives from the app.
 *
 *     java -cp target/classes standins.MtDevice 7001
 */
package standins;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MtDevice {
    private static final int INFO = 0x20;

    /**
     * The info frame's bytes after its type: the kind, then the payload (an io line's sub-kind
     * 0x01, a version's sub-kind 0x02 and five bytes before it).
     */
    static byte[] info(String kind, String payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (kind) {
            case "prg": out.write(0x00); break;
            case "gps": out.write(0x01); break;
            case "io": out.write(0x02); out.write(0x01); break;
            case "ver": out.write(0x02); out.write(0x02); out.write(new byte[5], 0, 5); break;
            case "gprs": out.write(0x03); break;
            default: return null;
        }
        byte[] text = payload.getBytes(StandardCharsets.ISO_8859_1);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        Frames.serve(Integer.parseInt(args[0]), message ->
                System.out.println("from app (type " + message[0] + "): "
                        + new String(message, 1, message.length - 1, StandardCharsets.ISO_8859_1)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 2);
            byte[] info = info(parts[0], parts.length > 1 ? parts[1] : "");
            if (info == null) {
                System.out.println("kinds: prg, gps, io, ver, gprs");
            } else if (!Frames.send(Frames.frame(INFO, info))) {
                System.out.println("no app connected");
            }
        }
    }
}
