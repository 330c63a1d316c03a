// Stand-in for the Google Maps SDK's UrlTileProvider: names each tile's image URL.
package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * A tile source whose subclass gives the URL of the tile at x, y and zoom.
 */
public abstract class UrlTileProvider implements TileProvider {

    /**
     * Tile width and height in pixels; this stand-in draws no tiles, so they are not kept.
     */
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
