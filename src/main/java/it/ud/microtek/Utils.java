package it.ud.microtek;

public class Utils {

    /**
     * The byte's unsigned value, 0..255.
     */
    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }
}
