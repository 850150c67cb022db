/*
 * Stand-in for the HERE SDK's MapImageFactory (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

public class MapImageFactory {

    public static MapImage fromResource(Resources resources, int resourceId) {
        return new MapImage(BitmapFactory.decodeResource(resources, resourceId));
    }
}
