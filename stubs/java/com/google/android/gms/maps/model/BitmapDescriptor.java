// Stand-in for the Google Maps SDK's BitmapDescriptor: a marker icon, here its hue.
package com.google.android.gms.maps.model;

/**
 * A marker icon, kept as the hue of the default marker.
 */
public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
