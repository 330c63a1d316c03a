// Stand-in for the Google Maps SDK's Polyline: a line kept on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.Collections;
import java.util.List;

/**
 * A line on the map; visible until removed.
 */
public final class Polyline {
    private final List<Polyline> onMap;
    private final PolylineOptions options;

    /**
     * Made by GoogleMap.addPolyline, which passes its own line list.
     */
    public Polyline(List<Polyline> onMap, PolylineOptions options) {
        this.onMap = onMap;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(options.points);
    }

    public boolean isVisible() {
        return onMap.contains(this);
    }

    public void remove() {
        onMap.remove(this);
    }
}
