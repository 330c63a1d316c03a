// Stand-in for the Google Maps SDK's TileOverlay: a tile layer kept on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A tile layer on the map; visible until removed.
 */
public final class TileOverlay {
    private final List<TileOverlay> onMap;
    private final TileOverlayOptions options;

    /**
     * Made by GoogleMap.addTileOverlay, which passes its own overlay list.
     */
    public TileOverlay(List<TileOverlay> onMap, TileOverlayOptions options) {
        this.onMap = onMap;
        this.options = options;
    }

    public TileProvider getTileProvider() {
        return options.tileProvider;
    }

    public boolean isVisible() {
        return onMap.contains(this);
    }

    public void remove() {
        onMap.remove(this);
    }
}
