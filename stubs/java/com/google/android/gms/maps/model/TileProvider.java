// Stand-in for the Google Maps SDK's TileProvider: a source of map tiles (none are drawn here).
package com.google.android.gms.maps.model;

/**
 * Supplies the tiles of a tile overlay.
 */
public interface TileProvider {
}
