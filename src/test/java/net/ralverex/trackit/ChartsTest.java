package net.ralverex.trackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import net.ralverex.trackit.start.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Maps and charts (job 6), opened from the region screen's nav bar with the preferences the splash
 * writes, its pages served by the data server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    /** The splash's basin choice, its region screen, then the nav bar's maps icon. */
    static activity_mapsCharts openCharts(String region) {
        return (activity_mapsCharts) Screens.open(region, R.id.imgNavMaps);
    }

    static void choose(activity_mapsCharts charts, int position) {
        charts.spinnerCharts.setSelection(position);
        Browser.serveUntilIdle(charts, 3000);
    }

    /** Job 6: the chart list read from the list page, chart choice, description and sea-temperature panels, and the zoom hand-off. */
    @Test
    public void chartListChoicePanelsAndZoomHandOff() {
        activity_mapsCharts charts = openCharts("ATL");
        SharedPreferences sp = Screens.prefs();
        assertEquals(7, charts.spinnerCharts.getCount());
        assertEquals("Surface Forecasts", charts.spinnerCharts.getSelectedItem());
        assertEquals("Sea Surface Temperature", charts.spinnerCharts.getItemAtPosition(6));
        assertTrue(sp.getString("currentCHARTS", "").startsWith("Surface Forecasts, Wind and Wave Forecasts, "));
        assertEquals(charts.getString(R.string.actionbarAtlanticBasin), charts.txtActionSubTitle.getText().toString());
        assertTrue(charts.webChart.getUrl().endsWith("charts/chart.php?region=atl&name=Surface%20Forecasts"));
        assertTrue(charts.webDescription.getUrl().endsWith("region=atl&position=0"));
        assertTrue(charts.webMisc.getUrl().contains("info/storms.php"));
        assertEquals(View.VISIBLE, charts.webChart.getVisibility());
        assertEquals(View.GONE, charts.layoutProgress.getVisibility());

        choose(charts, 6);
        assertTrue(charts.webChart.getUrl().endsWith("name=Sea%20Surface%20Temperature"));
        assertTrue(charts.webDescription.getUrl().endsWith("position=6"));
        assertEquals(View.VISIBLE, charts.webSeaTempsInfo.getVisibility());
        assertFalse(charts.imgInfo.isShown());

        choose(charts, 1);
        assertEquals(View.INVISIBLE, charts.webSeaTempsInfo.getVisibility());
        charts.imgInfo.performClick();
        assertEquals(View.VISIBLE, charts.webDescription.getVisibility());
        charts.imgInfo.performClick();
        assertEquals(View.INVISIBLE, charts.webDescription.getVisibility());

        String url = charts.webChart.getUrl();
        assertTrue(url.endsWith("name=Wind%20and%20Wave%20Forecasts"));
        charts.btnWebview.performClick();
        assertEquals(activity_webviewZoom.class.getName(), shadowOf(charts).getNextStartedActivity().getComponent().getClassName());
        assertEquals(url, sp.getString("zoomImage", null));
        assertEquals("Wind and Wave Forecasts", sp.getString("selectedChart", null));
        assertEquals("1", sp.getString("spinnerChartsPosition", null));
        assertTrue(charts.isFinishing());
    }

    /** Job 6, error marker: a chart whose page is missing shows the retry popup, locks the choice and is not handed to the zoom viewer. */
    @Test
    public void missingChartShowsRetryPopup() {
        activity_mapsCharts charts = openCharts("ATL");
        String shown = charts.webChart.getUrl();
        choose(charts, 5);
        assertTrue(charts.webChart.getUrl().endsWith("name=Rainfall%20Potential"));
        assertEquals(View.VISIBLE, charts.includeErrorPopup.getVisibility());
        assertFalse(charts.spinnerCharts.isEnabled());
        assertFalse(charts.webChart.isShown());
        assertEquals(shown, Screens.prefs().getString("zoomImage", null));
    }

    /** Job 6, offline: a nav tap shows the retry popup, locks the chart choice and opens nothing. */
    @Test
    public void offlineNavShowsRetryPopup() {
        activity_mapsCharts charts = openCharts("PAC");
        assertEquals(charts.getString(R.string.actionbarPacificBasin), charts.txtActionSubTitle.getText().toString());
        Screens.online(false);
        charts.navSats.performClick();
        assertEquals(View.VISIBLE, charts.includeErrorPopup.getVisibility());
        assertFalse(charts.spinnerCharts.isEnabled());
        assertNull(shadowOf(charts).peekNextStartedActivity());
        assertFalse(charts.isFinishing());

        // Back online, the next resume reloads the chart: the popup goes and the choice is free again.
        Screens.online(true);
        int reloads = shadowOf(charts.webChart).getReloadInvocations();
        Screens.pauseAndResume(charts);
        assertEquals(reloads + 1, shadowOf(charts.webChart).getReloadInvocations());
        // Robolectric's reload only counts; the browser's part is played by loading the page again.
        charts.webChart.loadUrl(charts.webChart.getUrl());
        Browser.serveUntilIdle(charts, 5000);
        assertEquals(View.GONE, charts.includeErrorPopup.getVisibility());
        assertTrue(charts.spinnerCharts.isEnabled());
    }
}
