// Stand-in for the Google Maps SDK's CameraUpdate: a camera move to apply to the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A new centre and, unless NaN, a new zoom.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
