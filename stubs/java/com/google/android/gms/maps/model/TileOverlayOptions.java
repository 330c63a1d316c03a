// Stand-in for the Google Maps SDK's TileOverlayOptions: names a tile overlay's source.
package com.google.android.gms.maps.model;

/**
 * Builder for a tile overlay; GoogleMap.addTileOverlay turns it into a TileOverlay.
 */
public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
