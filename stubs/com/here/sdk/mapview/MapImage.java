/*
 * Stand-in for the HERE SDK's MapImage: a marker's bitmap (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import android.graphics.Bitmap;

public class MapImage {
    public final Bitmap bitmap;

    MapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
