/*
 * Backs a React polyline element with a HERE MapPolyline that HereMapView adds to and removes from
 * the map scene. The constructor creates a placeholder two-point line at (0,0) with width 0. Each
 * setter then updates that same MapPolyline, so styling and geometry can arrive in any order.
 */
package it.garrivan.reactnative.heremaps.view;

import android.content.Context;

import com.facebook.react.ReactRootView;
import com.here.sdk.core.Color;
import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.GeoPolyline;
import com.here.sdk.core.errors.InstantiationErrorException;
import com.here.sdk.mapview.MapPolyline;

import java.util.Arrays;
import java.util.List;

public class PolylineView extends ReactRootView {

    private MapPolyline mapPolyline = null;

    public PolylineView(Context context) {
        super(context);

        try {
            // A GeoPolyline needs at least two points, hence the duplicated (0,0).
            GeoPolyline polyline = new GeoPolyline(Arrays.asList(new GeoCoordinates(0,0), new GeoCoordinates(0,0)));
            this.mapPolyline = new MapPolyline(polyline, 0, Color.valueOf(0,0,0,1));
        } catch (InstantiationErrorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses an RRGGBB hex string with an optional leading '#'. For example, '#FF8000' gives r
     * 1.0, g 128/255 ≈ 0.50 and b 0. A null string gives black, and alpha is always 1.
     */
    public void setLineColor(String hex) {
        int tintColor = 0;

        if (hex != null) {
            String sanitised = hex.startsWith("#") ? hex.substring(1) : hex;
            tintColor = Integer.parseInt(sanitised, 16);
        }

        float r =  ((tintColor & 0x00ff0000) >> 16) / 255.0f;
        float g =  ((tintColor & 0x0000ff00) >> 8)  / 255.0f;
        float b =  ((tintColor & 0x000000ff))       / 255.0f;
        float a =  1;

        Color color = Color.valueOf(r,g,b,a);
        this.mapPolyline.setLineColor(color);
    }

    public void setLineWidth(double width){
        double defaultWidth = 4f;
        // Zero or negative widths fall back to 4.
        double lineWidth = (width > 0) ?  width : defaultWidth;
        this.mapPolyline.setLineWidth(lineWidth);
    }

    public void setOutlineColor(String hex) {
        int tintColor = 0;

        if (hex != null) {
            String sanitised = hex.startsWith("#") ? hex.substring(1) : hex;
            tintColor = Integer.parseInt(sanitised, 16);
        }

        float r =  ((tintColor & 0x00ff0000) >> 16) / 255.0f;
        float g =  ((tintColor & 0x0000ff00) >> 8)  / 255.0f;
        float b =  ((tintColor & 0x000000ff))       / 255.0f;
        float a =  1;

        this.mapPolyline.setOutlineColor(Color.valueOf(r,g,b,a));
    }

    public void setOutlineWidth(double width) {
        // Negative widths are clamped to 0.
        this.mapPolyline.setOutlineWidth(Math.max(width, 0));
    }

    public void setGeocoordinates(List<GeoCoordinates> coordinates){

        // Fewer than two points are ignored, and the previous geometry stays.
        if(coordinates.size() < 2) return;

        try {
            this.mapPolyline.setGeometry(new GeoPolyline(coordinates));
        } catch (InstantiationErrorException e) {
            e.printStackTrace();
        }
    }

    public MapPolyline getMapPolyline() {
        return this.mapPolyline;
    }

}
