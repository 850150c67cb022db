/*
 * Part of the stand-ins for the MT device and the RSX dispatch engine (a device and a server that
 * can't be had here): a TCP server on this machine that reads and writes the frames SocketClient
 * speaks, 0xFE, a type byte, the escaped payload, 0xFF.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

public class Frames {
    private static volatile OutputStream client;

    /**
     * One frame; a byte of 250 or more goes as 0xFA and the value less 250.
     */
    public static byte[] frame(int type, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFE);
        out.write(type);
        for (byte b : payload) {
            int value = b & 0xFF;
            if (value >= 250) {
                out.write(0xFA);
                value -= 250;
            }
            out.write(value);
        }
        out.write(0xFF);
        return out.toByteArray();
    }

    /**
     * The next frame's type and payload, unescaped; null at the end of the stream.
     */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream message = null;
        boolean escaped = false;
        for (int b; (b = in.read()) != -1; ) {
            if (b == 0xFE) {
                message = new ByteArrayOutputStream();
            } else if (b == 0xFF && message != null && message.size() > 0) {
                return message.toByteArray();
            } else if (b == 0xFA) {
                escaped = true;
            } else if (message != null) {
                message.write(escaped ? b + 250 : b);
                escaped = false;
            }
        }
        return null;
    }

    /**
     * Serves one app at a time on port, on this machine, handing each message to onMessage.
     */
    public static void serve(int port, Consumer<byte[]> onMessage) throws IOException {
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("app connected");
                    client = socket.getOutputStream();
                    InputStream in = socket.getInputStream();
                    for (byte[] message; (message = read(in)) != null; ) {
                        onMessage.accept(message);
                    }
                    System.out.println("app disconnected");
                } catch (IOException e) {
                    System.out.println("link: " + e);
                }
                client = null;
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Sends a frame to the app connected now; false when none is.
     */
    public static synchronized boolean send(byte[] frame) throws IOException {
        OutputStream out = client;
        if (out == null) return false;
        out.write(frame);
        out.flush();
        return true;
    }
}
