// Stand-in for the Google Maps SDK's UiSettings: which map controls are shown.
package com.google.android.gms.maps;

/**
 * The map's on-screen controls; this stand-in draws none and keeps the choices.
 */
public final class UiSettings {
    boolean zoomControls = true, mapToolbar = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
