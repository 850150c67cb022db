/*
 * Looks up, off the main thread, the postal address for a coordinate pair fixed at construction,
 * and hands the result to a ReverseGeocodingInterface callback. doInBackground asks the platform
 * Geocoder for matches and joins the lines of the first one. It then posts the outcome through a
 * Handler so that OnResult runs on the thread that built the task. The coordinates come from the
 * constructor, not from the arguments passed to execute.
 */
package it.ud.microtek.app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodingTask extends AsyncTask<Double, Void, Boolean> {

    private Context context;
    private double latitude;
    private double longitude;
    private int maxResult;
    /**
     * Written in doInBackground and read later by the posted Runnable, together with shortAddress
     * and fullAddress.
     */
    private boolean esito;
    private ReverseGeocodingInterface reverseInterface;
    private String shortAddress;
    private String fullAddress;
    private Handler handler;

    public ReverseGeocodingTask(ReverseGeocodingInterface reverseInterface, Context context, double lat, double lon, int maxResult)
    {
        super();
        this.context = context;
        latitude = lat;
        longitude = lon;
        this.maxResult = maxResult;
        this.reverseInterface = reverseInterface;
        // Handler() binds to the Looper of the constructing thread, so the task must be created on
        // a thread that has one, and OnResult is delivered on that thread.
        this.handler = new Handler();
    }

    @Override
    protected void onPostExecute(Boolean result) {

    }

    @Override
    protected Boolean doInBackground(Double... params) {
        esito = false;
        String addressText = "";
        shortAddress = "";
        fullAddress = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    maxResult);
            // The geocoder may answer null instead of an empty list when nothing matches.
            if(addresses != null && addresses.size() > 0) {
                // Joins the lines of the first match with newlines, while shortAddress keeps
                // everything before the last line: lines A, B, C give full "A\nB\nC" and short
                // "A\nB", and a single line leaves short empty.
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                    if(i > 0)
                    {
                        shortAddress = addressText;
                        addressText += "\n";
                    }
                    addressText += addresses.get(0).getAddressLine(i);
                }
            }
            fullAddress = addressText;
            // Success also covers the case with no match, which reports true with both strings
            // empty.
            esito = true;
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O failure both strings stay empty and the callback still runs, with false.
            esito = false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                reverseInterface.OnResult(esito, shortAddress, fullAddress);
            }
        });
        return esito;
    }
}
