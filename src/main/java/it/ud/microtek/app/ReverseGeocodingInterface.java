package it.ud.microtek.app;

/**
 * Receives the outcome of a ReverseGeocodingTask.
 */
public interface ReverseGeocodingInterface {
    void OnResult(boolean success, String shortAddress, String fullAddress);
}
