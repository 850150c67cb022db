/*
 * Callback contract that receives each forwarded location as text.
 */
package it.ud.microtek.app.gps;

public interface MTLocationInterface {
    void OnNewMTLocation(String location);
}
