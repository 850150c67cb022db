/*
 * Stand-in for the RSX dispatch engine (a server that commands other machines, not rebuilt): a
 * TCP server on this machine, on the port given on its command line. It inflates each message the
 * app sends (type 0x01: deflated text; type 0x04: its length in two bytes, the deflated text, then
 * binary), prints it, and answers with the same text and binary, deflated and framed as the app
 * reads them (type 0x02 for text, 0x04 with binary).
 *
 *     java -cp target/classes standins.RsxEngine 7002
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class RsxEngine {

    public static String inflate(byte[] data, int offset, int length) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (!inflater.finished() && !inflater.needsInput()) {
            out.write(chunk, 0, inflater.inflate(chunk));
        }
        inflater.end();
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public static byte[] deflate(String text) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(text.getBytes(StandardCharsets.ISO_8859_1));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * The answer to one message from the app, framed; null for a message it can't read.
     */
    static byte[] answer(byte[] message) throws DataFormatException {
        if (message[0] == 0x01) {
            String text = inflate(message, 1, message.length - 1);
            System.out.println("from app: " + text);
            return Frames.frame(0x02, deflate(text));
        }
        if (message[0] == 0x04 && message.length >= 3) {
            int length = (message[1] & 0xFF) << 8 | (message[2] & 0xFF);
            String text = inflate(message, 3, length);
            byte[] binary = Arrays.copyOfRange(message, 3 + length, message.length);
            System.out.println("from app: " + text + " (+" + binary.length + " bytes)");
            byte[] deflated = deflate(text);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(deflated.length >> 8);
            out.write(deflated.length);
            out.write(deflated, 0, deflated.length);
            out.write(binary, 0, binary.length);
            return Frames.frame(0x04, out.toByteArray());
        }
        System.out.println("from app: a message of type " + message[0]);
        return null;
    }

    public static void main(String[] args) throws Exception {
        Frames.serve(Integer.parseInt(args[0]), message -> {
            try {
                byte[] answer = answer(message);
                if (answer != null) Frames.send(answer);
            } catch (DataFormatException | IOException e) {
                System.out.println("answer: " + e);
            }
        });
        Thread.currentThread().join();
    }
}
