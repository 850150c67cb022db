package it.ud.microtek.app.socket;

public interface SocketInterface {

    // Reports connection status
    void ConnectionStatus(boolean succ);

    // Called on error (with an empty string once connected)
    void OnError(String error);

    // Called on disconnection
    void OnDisconnect();

    // Called with each decoded received message
    void OnNewMessage(byte[] array, int len);

    // Received some bytes from counter
    void OnRx(int len);

    // Sent some bytes to counter
    void OnTx(int len);

    /**
     * Returned by PrepareData. type goes unescaped into the frame's second byte; only the first
     * length bytes of msg are escaped and sent.
     */
    class PreparedData {

        PreparedData(byte t, byte []m, int l) {
            type = t;
            msg = m;
            length = l;
        }

        public byte type;
        public byte[] msg;
        public int length;
    }

    // Override this for set up data to send
    PreparedData PrepareData(byte[] array, byte[] binary);
}
