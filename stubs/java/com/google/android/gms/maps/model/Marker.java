// Stand-in for the Google Maps SDK's Marker: a marker kept on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map; remove() takes it off the map's list.
 */
public final class Marker {
    private final List<Marker> onMap;
    private final MarkerOptions options;

    /**
     * Made by GoogleMap.addMarker, which passes its own marker list.
     */
    public Marker(List<Marker> onMap, MarkerOptions options) {
        this.onMap = onMap;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void remove() {
        onMap.remove(this);
    }
}
