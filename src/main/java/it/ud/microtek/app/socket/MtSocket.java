/*
 * Handles the microcontroller channel. Outgoing text is wrapped unchanged under type 0x01.
 * Incoming frames tagged 0x20 are split by their second byte into program, location, I/O, version
 * and GPRS reports. Location sentences go to the MTLocationInterface after a per-kind time filter
 * kept in nmeas, and the other reports are wrapped as {"type", "msg"} JSON and sent as MT_INFO
 * events through HtmlApp. Connection status, byte counters and errors are forwarded to HtmlApp as
 * MT_-prefixed events.
 */
package it.ud.microtek.app.socket;

import android.util.Base64;
import android.util.Log;

import it.ud.microtek.app.gps.MTLocationInterface;
import it.ud.microtek.app.plugins.HtmlApp;

import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class MtSocket implements SocketInterface {

    private final byte TYPE = 0x01;
    private HtmlApp htmlApp;
    private MTLocationInterface mtLocation;
    /**
     * Maps each sentence kind, the text before its first comma, to the time in milliseconds at
     * which that kind was last forwarded.
     */
    private Hashtable<String, Long> nmeas;

    public MtSocket(HtmlApp html, MTLocationInterface mt)
    {
        htmlApp = html;
        mtLocation = mt;
        nmeas = new Hashtable<>();
    }


    @Override
    public PreparedData PrepareData(byte[] array, byte[] binary) {
        // Only the text bytes are packed, uncompressed; the binary argument plays no part here.
        return new PreparedData(TYPE, array, array.length);
    }

    @Override
    public void OnNewMessage(byte[] buffer, int size) {
        try {
            // Frames of three bytes or fewer are dropped without notice, longer ones are read only
            // when they start with 0x20, and any exception while parsing is just logged.
            if (size > 3) {
                switch (buffer[0]) {
                    case 0x20:
                        // info from micro controller
                        switch (buffer[1]) {
                            case 0x00:
                                // The payload is everything after the two tag bytes, decoded with
                                // the platform's default charset.
                                byte[] bufferPrg = new byte[size - 2];
                                System.arraycopy(buffer, 2, bufferPrg, 0, bufferPrg.length);
                                SendInfoBack("prg", new String(bufferPrg));
                                break;
                            case 0x01:
                                byte[] bufferString = new byte[size - 2];
                                System.arraycopy(buffer, 2, bufferString, 0, bufferString.length);
                                String loc = new String(bufferString);
                                Log.d("MtSocket", loc);
                                // The kind is the text before the first comma, so "K,1,2" is keyed
                                // as "K"; a sentence without a comma is never filtered and never
                                // recorded.
                                int position = loc.indexOf(",");
                                if(position != -1) {
                                    String key = loc.substring(0, position);
                                    Long currentMillis = Calendar.getInstance().getTimeInMillis();
                                    if (nmeas.containsKey(key)) {
                                        Long t = nmeas.get(key);
                                        // drop repeated sentences of the same kind within 2 seconds
                                        if (t != null && Math.abs(currentMillis - t) < 2000) {
                                            break;
                                        }
                                    }
                                    // The timestamp is refreshed only when a sentence passes: with
                                    // a kind seen at 1000 ms, one at 2500 ms is dropped and one at
                                    // 3100 ms is forwarded.
                                    nmeas.put(key, currentMillis);
                                }
                                mtLocation.OnNewMTLocation(loc);
                                break;
                            case 0x02:
                                // A third byte of 0x01 marks raw I/O bytes from offset 3, which
                                // are sent Base64-encoded as stm-io. A third byte of 0x02 marks a
                                // version string from offset 8, which needs size above 8, and
                                // bytes 3 to 7 are skipped.
                                if(buffer[2] == 0x01) {
                                    byte[] bufferCoded = new byte[size - 3];
                                    System.arraycopy(buffer, 3, bufferCoded, 0, bufferCoded.length);
                                    String coded = new String(Base64.encode(bufferCoded, Base64.DEFAULT));
                                    SendInfoBack("stm-io", coded);
                                }
                                else if(buffer[2] == 0x02 && size > 8) {
                                    byte[] bufferVersion = new byte[size - 8];
                                    System.arraycopy(buffer, 8, bufferVersion, 0, bufferVersion.length);
                                    SendInfoBack("stm-ver", new String(bufferVersion));
                                }
                                break;
                            case 0x03:
                                byte[] bufferGprs = new byte[size - 2];
                                System.arraycopy(buffer, 2, bufferGprs, 0, bufferGprs.length);
                                SendInfoBack("gprs", new String(bufferGprs));
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("MtSocket","Error parsing data " + e.toString());
        }
    }

    @Override
    public void OnDisconnect() {

    }

    @Override
    public void ConnectionStatus(boolean connected) {
        htmlApp.Send("MT_SOCKET_STATUS", String.valueOf(connected));
    }

    @Override
    public void OnTx(int bytes) {
        htmlApp.Send("MT_TX_BYTES", String.valueOf(bytes));
    }

    @Override
    public void OnRx(int bytes) {
        htmlApp.Send("MT_RX_BYTES", String.valueOf(bytes));
    }

    @Override
    public void OnError(String error) {
        htmlApp.Send("MT_ERROR_SOCKET", error);
    }

    /**
     * Wraps a report as {"type": type, "msg": msg} and sends it as a single MT_INFO event; on a
     * JSON failure the report is logged and dropped.
     */
    private void SendInfoBack(String type, String msg) {
        try {
            JSONObject info = new JSONObject();
            info.putOpt("type", type);
            info.putOpt("msg", msg);
            htmlApp.Send("MT_INFO", info.toString());
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error formatting data " + e.toString());
        }
    }
}
