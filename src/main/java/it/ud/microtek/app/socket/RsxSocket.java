/*
 * Frames engine traffic with zlib compression. PrepareData deflates outgoing text and, when binary
 * bytes are given, appends them after a two-byte length of the compressed text. OnNewMessage
 * inflates incoming frames and delivers the text, plus any binary part, as RECEIVE_SOCKET events
 * through HtmlApp. One Deflater, one Inflater and two byte buffers are kept and reused across
 * calls, so calls must not overlap. Connection, traffic and error notices are forwarded to HtmlApp
 * under fixed event names.
 */
package it.ud.microtek.app.socket;

import it.ud.microtek.Utils;
import it.ud.microtek.app.plugins.HtmlApp;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class RsxSocket implements SocketInterface {

    private HtmlApp htmlApp;
    private Deflater compresser;
    private Inflater decompresser;
    /**
     * Reused output buffer, grown only when it is too small; the returned PreparedData points into
     * it, so its contents are overwritten by the next PrepareData call.
     */
    private byte[] compressed = null;
    /**
     * Reused inflate target, replaced by one ten times the incoming buffer's length whenever it is
     * shorter than that buffer; inflated text beyond its capacity is cut off.
     */
    private byte[] unzippedBuffer = null;
    private final byte PLAIN_MSG_TYPE = 0x01;
    private final byte PLAIN_BINARY_MSG_TYPE = 0x04;

    public RsxSocket(HtmlApp html)
    {
        // The false argument keeps the zlib header and checksum, which matches the Inflater built
        // with the same setting.
        compresser = new Deflater(Deflater.BEST_COMPRESSION,false);
        decompresser = new Inflater(false);
        htmlApp = html;
    }

    @Override
    public PreparedData PrepareData(byte[] textBuffer, byte[] binaryBuffer)
    {
        // preparing structures to send to the engine
        byte prefix = PLAIN_MSG_TYPE;
        // The capacity is twice the text length plus 16 (zlib's overhead on short texts), plus the
        // binary and 2 length bytes. For example, 100 bytes of text with 50 binary bytes gives 268.
        int originSize = textBuffer.length * 2 + 16;
        if(binaryBuffer.length > 0) {
            prefix = PLAIN_BINARY_MSG_TYPE;
            originSize += binaryBuffer.length + 2;
        }
        if(compressed == null || compressed.length < originSize) {
            compressed = new byte[originSize];
        }
        int size = 0;
        if(prefix == PLAIN_BINARY_MSG_TYPE) {
            size = Compress(textBuffer, 0, textBuffer.length, compressed, 2, compressed.length - 2);
            // Big-endian length of the compressed text alone, excluding these two bytes: 300
            // compressed bytes are written as 0x01, 0x2C.
            compressed[0] = (byte)(size >> 8);
            compressed[1] = (byte)size;
            System.arraycopy(binaryBuffer, 0, compressed, size + 2, binaryBuffer.length);
            size+=2+binaryBuffer.length;
        }
        else
        {
            size = Compress(textBuffer, 0, textBuffer.length, compressed, 0, compressed.length);
        }
        // The type byte is returned beside the array and is not written into it.
        return new PreparedData(prefix, compressed, size);
    }

    @Override
    public void OnNewMessage(byte[] buffer, int size)
    {
        if (unzippedBuffer == null || unzippedBuffer.length < buffer.length) {
            unzippedBuffer = new byte[buffer.length * 10];
        }
        String reply = null;
        byte[] binary =null;
        if(buffer[0] == PLAIN_BINARY_MSG_TYPE)
        {
            // first byte is the prefix defining the plain type... next two bytes give the
            // length of the compressed text, the binary data follows it
            int refLen = Utils.unsignedToBytes(buffer[1]) << 8 | Utils.unsignedToBytes(buffer[2]);
            if(refLen < 3 || refLen + 3 > size)
            {
                // Reply stays null, so a rejected frame produces only the error event.
                OnError("Invalid msg");
            }
            else
            {
                // Compressed text is taken from bytes 3 to refLen-1 and binary from refLen+3 to
                // the end: with refLen 50 and size 80, 47 bytes are inflated and the last 27
                // become binary.
                int len = Decompress(buffer, 3, refLen - 3, unzippedBuffer, unzippedBuffer.length);
                reply = new String(unzippedBuffer, 0, len);
                binary = new byte[size - refLen - 3];
                System.arraycopy(buffer, refLen + 3, binary, 0, binary.length);
            }
        }
        else
        {
            // the lowest bit of the first byte selects the header length
            int offset = 0;
            // A type of 0x01 therefore skips two header bytes, and an even type such as 0x02 skips
            // one.
            if((buffer[0] & 0x0001) == 0x0001)
            {
                offset = 2;
            }
            else
            {
                offset = 1;
            }
            int bytes = Decompress(buffer, offset, size - offset, unzippedBuffer, unzippedBuffer.length);
            reply = new String(unzippedBuffer, 0, bytes);
        }
        if(reply != null) {
            htmlApp.Send("RECEIVE_SOCKET", reply, binary);
        }
    }

    @Override
    public void OnDisconnect() {
        htmlApp.Send("RSX_ENGINE_STOP", "true");
    }

    @Override
    public void OnTx(int bytes) {
        htmlApp.Send("TX_BYTES", String.valueOf(bytes));
    }

    @Override
    public void OnRx(int bytes) {
        htmlApp.Send("RX_BYTES", String.valueOf(bytes));
    }

    @Override
    public void OnError(String error) {
        htmlApp.Send("ERROR_SOCKET", error);
    }

    @Override
    public void ConnectionStatus(boolean connected) {
        htmlApp.Send("SOCKET_STATUS", String.valueOf(connected));
    }

    private int Compress(byte[] input, int offsetInput, int inputLen, byte[] output, int offsetOutput, int outputLen) {
        compresser.setInput(input, offsetInput, inputLen);
        compresser.finish();
        // Calling finish() before a single deflate call writes the whole input as one complete
        // stream when outputLen is large enough; reset() then readies the Deflater for the next
        // message.
        int size = compresser.deflate(output, offsetOutput, outputLen);
        compresser.reset();
        return size;
    }

    private int Decompress(byte[] input, int offsetInput, int inputLen, byte[] output, int outputLen) {
        decompresser.setInput(input, offsetInput, inputLen);
        int i = 0;
        // needsInput() is true when the given range holds no bytes, and then 0 is returned; a
        // corrupt stream is logged and also yields 0, which becomes an empty reply.
        if (!decompresser.needsInput()) {
            try {
                i = decompresser.inflate(output, 0, outputLen);
            } catch (DataFormatException e) {
                e.printStackTrace();
            }
        }
        decompresser.reset();
        return i;
    }
}
