/*
 * Pairs a queued frame with the time it was built, so IsOld can tell whether more than a given
 * number of milliseconds have passed.
 */
package it.ud.microtek.app.socket;

public class SocketMessage {

    private byte[] message;
    private long time;

    public SocketMessage(byte[] msg) {
        message = msg;
        time = System.currentTimeMillis();
    }

    public boolean IsOld(long timeout) {
        return (System.currentTimeMillis() - time) > timeout;
    }

    public byte[] Get() {
        return message;
    }
}
