package net.ralverex.trackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import net.ralverex.trackit.start.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Zoom viewer (job 9), opened by the hand-off of the region, satellite or charts screen, each of
 * those opened as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

    /** Taps the given view of a screen and follows to the zoom viewer it opens. */
    static activity_webviewZoom zoomFrom(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        return (activity_webviewZoom) Screens.follow(screen);
    }

    static void choose(Activity screen, Spinner spinner, int position) {
        spinner.setSelection(position);
        Browser.serveUntilIdle(screen, 3000);
    }

    static String loading(Activity screen, String name) {
        return screen.getString(R.string.progressLoading1) + name + screen.getString(R.string.progressLoading2);
    }

    /** Job 9: a NOAA image with its location and band spinners; a new band loads, back saves it and the satellite screen restores it. */
    @Test
    public void satelliteBandSwitchSavedForSatelliteScreen() {
        activity_satelliteImages sats = (activity_satelliteImages) Screens.open("ATL", R.id.imgNavSats);
        choose(sats, sats.spinnerNOAA, 3);
        sats.cbBandText2[3].performClick();
        Browser.serveUntilIdle(sats, 3000);
        activity_webviewZoom zoom = zoomFrom(sats, R.id.btnWeb);
        SharedPreferences sp = Screens.prefs();
        assertEquals(sp.getString("zoomImage", null), zoom.web.getUrl());
        assertTrue(zoom.web.getUrl().endsWith("type=noaa&region=atl&selection=Florida&band=13"));
        assertEquals(loading(zoom, "Band 13"), zoom.txtProgressLoading.getText().toString());
        assertEquals(View.VISIBLE, zoom.viewBackground.getVisibility());
        assertEquals("Florida (US)", zoom.spinnerNOAA.getSelectedItem());
        assertEquals(9, zoom.spinnerBands.getCount());
        assertEquals("Band 13", zoom.spinnerBands.getSelectedItem());
        assertFalse(zoom.spinnerCharts.isShown());

        choose(zoom, zoom.spinnerBands, 5);
        assertTrue(zoom.web.getUrl().endsWith("type=noaa&region=atl&selection=Florida&band=07"));
        assertEquals("Band 07", zoom.txtZoomInfoboxBand.getText().toString());
        assertTrue(zoom.webZoomInfoBox.getUrl().endsWith("sats/bandinfo.php?lang=en&band=07"));

        zoom.onBackPressed();
        assertFalse(zoom.isFinishing());
        assertEquals(View.INVISIBLE, zoom.imgClose.getVisibility());
        assertTrue(sp.getBoolean("savedZoom", false));
        assertEquals(0, sp.getInt("savedZoomType", -1));
        assertEquals(5, sp.getInt("savedBandsPosition", -1));
        assertEquals(3, sp.getInt("savedLocationPosition", -1));
        zoom.onBackPressed();
        assertTrue(zoom.isFinishing());
        activity_satelliteImages back = (activity_satelliteImages) Screens.follow(zoom);
        assertTrue(back.webSatImage.getUrl().endsWith("type=noaa&region=atl&selection=Florida&band=07"));
        assertTrue(back.cbBandText2[1].isChecked());
        assertEquals(3, back.spinnerNOAA.getSelectedItemPosition());
        assertFalse(sp.getBoolean("savedZoom", true));
    }

    /** Job 9: a chart with the chart spinner and cycle hint; a new chart loads, back saves it and the charts screen restores it. */
    @Test
    public void chartSwitchSavedForChartsScreen() {
        activity_mapsCharts charts = (activity_mapsCharts) Screens.open("ATL", R.id.imgNavMaps);
        choose(charts, charts.spinnerCharts, 1);
        activity_webviewZoom zoom = zoomFrom(charts, R.id.btnWebview);
        assertTrue(zoom.web.getUrl().endsWith("charts/chart.php?region=atl&name=Wind%20and%20Wave%20Forecasts"));
        assertEquals(7, zoom.spinnerCharts.getCount());
        assertEquals(1, zoom.spinnerCharts.getSelectedItemPosition());
        assertEquals(View.VISIBLE, zoom.spinnerCharts.getVisibility());
        assertEquals(View.VISIBLE, zoom.txtZoomCycle.getVisibility());
        assertEquals(zoom.getString(R.string.mapsTapToCycle), zoom.txtZoomCycle.getText().toString());
        assertTrue(zoom.webZoomInfoBox.getUrl().endsWith("region=atl&position=1"));

        choose(zoom, zoom.spinnerCharts, 6);
        assertTrue(zoom.web.getUrl().endsWith("name=Sea%20Surface%20Temperature"));
        assertTrue(zoom.webZoomInfoBox.getUrl().endsWith("position=6"));
        assertEquals(View.GONE, zoom.txtZoomCycle.getVisibility());

        zoom.onBackPressed();
        zoom.onBackPressed();
        assertEquals(3, Screens.prefs().getInt("savedZoomType", -1));
        assertEquals(6, Screens.prefs().getInt("savedChartsPosition", -1));
        activity_mapsCharts back = (activity_mapsCharts) Screens.follow(zoom);
        assertEquals(6, back.spinnerCharts.getSelectedItemPosition());
        assertTrue(back.webChart.getUrl().endsWith("name=Sea%20Surface%20Temperature"));
        assertEquals(View.VISIBLE, back.webSeaTempsInfo.getVisibility());
    }

    /** Job 9: the region screen's outlook opens full screen with the saved outlook track, no spinner bar, and back returns to the region screen. */
    @Test
    public void outlookFullScreen() {
        Screens.prefs().edit().putInt("SavedOutlookNum", 5).commit();
        activity_webviewZoom zoom = zoomFrom(Screens.open("PAC", 0), R.id.btnRegionOutlook);
        assertTrue(zoom.web.getUrl(), zoom.web.getUrl().contains("outlook/index.php?region=pac&track=5"));
        assertEquals(loading(zoom, "Outlook"), zoom.txtProgressLoading.getText().toString());
        assertEquals(View.GONE, zoom.viewBackground.getVisibility());
        assertEquals(View.GONE, zoom.imgMenu.getVisibility());
        assertEquals(zoom.getString(R.string.outlookTapToCycle), zoom.txtZoomCycle.getText().toString());
        assertEquals(View.VISIBLE, zoom.txtZoomCycle.getVisibility());
        zoom.onBackPressed();
        assertEquals(activity_overviewRegion.class.getName(), shadowOf(zoom).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, Screens.prefs().getInt("savedZoomType", -1));
    }

    /** Job 9, harmless mistake: opened when no image passed the satellite screen's check (CPAC's first image is missing), it shows the blank page and back returns. */
    @Test
    public void noImageChosenShowsBlankPage() {
        Activity sats = Screens.open("CPAC", R.id.imgNavSats);
        activity_webviewZoom zoom = zoomFrom(sats, R.id.imgZoom);
        assertTrue(zoom.web.getUrl().endsWith("misc_data/blank.php"));
        assertEquals(View.GONE, zoom.viewBackground.getVisibility());
        zoom.onBackPressed();
        assertEquals(activity_satelliteImages.class.getName(), shadowOf(zoom).getNextStartedActivity().getComponent().getClassName());
    }
}
