/*
 * Checks the marine forecast screen for three basins, reached from the Atlantic region screen's
 * nav bar and then the region spinner. area asserts the picker label, area map and that just one
 * of the three forecast pages is shown, so each tap of the picker or area map is checked as a step
 * in a fixed cycle. Before each test the device is online with English chosen; offline is switched
 * on only inside a test and switched back before the final navigation.
 */
package net.ralverex.trackit;

import static net.ralverex.trackit.RegionTest.back;
import static net.ralverex.trackit.RegionTest.drawable;
import static net.ralverex.trackit.RegionTest.pick;
import static net.ralverex.trackit.RegionTest.shown;
import static net.ralverex.trackit.RegionTest.started;
import static net.ralverex.trackit.RegionTest.tap;
import static net.ralverex.trackit.Screens.text;
import static net.ralverex.trackit.RegionTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import net.ralverex.trackit.start.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7, marine forecasts, opened from the region screen's nav bar and region spinner. */
@RunWith(RobolectricTestRunner.class)
public class MarineTest {

    @Before
    public void online() {
        Screens.online(true);
        // The language is fixed so the expected English labels and titles hold.
        Screens.prefs().edit().putString("lang", "en").apply();
    }

    private static activity_marineForecasts atlantic() {
        activity_overviewRegion region = RegionTest.openRegion(R.id.layoutOverviewATL);
        tap(region, R.id.imgNavMarine);
        // Follows the intent the nav tap started into the marine screen.
        return (activity_marineForecasts) Screens.follow(region);
    }

    /** Checks the picker label, area map and the one forecast page shown. */
    private static void area(activity_marineForecasts m, String label, int map, int web) {
        assertEquals(label, text(m, R.id.btnMarineForecastPicker));
        assertEquals(map, drawable(m, R.id.imgMF));
        // Exactly the page matching web is shown; the other two must be hidden.
        for (int id : new int[]{R.id.webMarine1, R.id.webMarine2, R.id.webMarine3}) assertEquals(id == web, shown(m, id));
    }

    /** Atlantic: three forecast pages, the picker cycles Gulf, Caribbean, High Seas and back. */
    @Test
    public void atlanticPickerCyclesThreeAreas() {
        activity_marineForecasts m = atlantic();
        assertEquals("Atlantic Basin", text(m, R.id.txtActionSubTitle));
        // Pages 1 to 3 load the Gulf, Caribbean and High Seas forecasts, the order the picker
        // cycles.
        assertTrue(url(m, R.id.webMarine1).contains("MIAOFFNT4"));
        assertTrue(url(m, R.id.webMarine2).contains("MIAOFFNT3"));
        assertTrue(url(m, R.id.webMarine3).contains("MIAHSFAT2"));
        assertFalse(shown(m, R.id.includeProgress));
        area(m, "Gulf of Mexico", R.drawable.marine_atl_3, R.id.webMarine1);
        tap(m, R.id.btnMarineForecastPicker);
        area(m, "Caribbean Sea", R.drawable.marine_atl_2, R.id.webMarine2);
        // A pause and resume reloads the first page (its finish played here); the pick stays shown alone.
        Screens.pauseAndResume(m);
        WebView web1 = m.findViewById(R.id.webMarine1);
        // The resume reloads only the first page, counted once.
        assertEquals(1, shadowOf(web1).getReloadInvocations());
        shadowOf(web1).getWebViewClient().onPageFinished(web1, web1.getUrl());
        Browser.serveUntilIdle(m, 2000);
        area(m, "Caribbean Sea", R.drawable.marine_atl_2, R.id.webMarine2);
        // Tapping the area map advances the cycle just as the picker does.
        tap(m, R.id.imgMF);
        area(m, "Atlantic High Seas", R.drawable.marine_atl_1, R.id.webMarine3);
        tap(m, R.id.btnMarineForecastPicker);
        area(m, "Gulf of Mexico", R.drawable.marine_atl_3, R.id.webMarine1);
    }

    /** Spinner to Central Pacific (two areas toggled), then Pacific (one page, nothing to cycle); no tropical screen for CPAC. */
    @Test
    public void centralPacificTogglesTwoAreasAndPacificHasOne() {
        activity_marineForecasts atl = atlantic();
        // Spinner position 3 leads from the Atlantic to the Central Pacific here, and from the
        // Central Pacific to the Eastern Pacific below.
        pick(atl, 3);
        activity_marineForecasts cpac = (activity_marineForecasts) Screens.follow(atl);
        assertEquals("Central Pacific Basin", text(cpac, R.id.txtActionSubTitle));
        assertTrue(url(cpac, R.id.webMarine1).contains("HFOHSFNP"));
        assertTrue(url(cpac, R.id.webMarine2).contains("HFOHSFSP"));
        area(cpac, "North Pacific High Seas", R.drawable.marine_cpac_1, R.id.webMarine1);
        tap(cpac, R.id.btnMarineForecastPicker);
        area(cpac, "South Pacific High Seas", R.drawable.marine_cpac_2, R.id.webMarine2);
        tap(cpac, R.id.btnMarineForecastPicker);
        area(cpac, "North Pacific High Seas", R.drawable.marine_cpac_1, R.id.webMarine1);
        tap(cpac, R.id.imgNavTropical);
        // The Central Pacific has no tropical screen, so the nav tap starts nothing.
        assertNull(started(cpac));

        pick(cpac, 3);
        activity_marineForecasts pac = (activity_marineForecasts) Screens.follow(cpac);
        assertEquals("Eastern Pacific Basin", text(pac, R.id.txtActionSubTitle));
        assertTrue(url(pac, R.id.webMarine1).contains("MIAHSFEP2"));
        // The Eastern Pacific loads a single page; the second stays without a URL.
        assertNull(url(pac, R.id.webMarine2));
        // With one area the picker tap leaves the same area shown and no cycle hint.
        tap(pac, R.id.btnMarineForecastPicker);
        area(pac, "Northeast Pacific High Seas", R.drawable.marine_pac_1, R.id.webMarine1);
        assertFalse(shown(pac, R.id.txtMarineCycle));
    }

    /** Zoom toggle hides and restores the area map; back undoes the zoom before returning to the region screen; offline taps show the error popup. */
    @Test
    public void zoomTogglesAreaMapAndBackUndoesIt() {
        activity_marineForecasts m = atlantic();
        tap(m, R.id.imgZoom);
        assertFalse(shown(m, R.id.layoutMarineImage));
        assertEquals(R.drawable.ic_baseline_zoom_out_24, drawable(m, R.id.imgZoom));
        tap(m, R.id.imgZoom);
        assertTrue(shown(m, R.id.layoutMarineImage));
        assertEquals(R.drawable.ic_baseline_zoom_in_24, drawable(m, R.id.imgZoom));

        // Back while zoomed undoes the zoom and stays on this screen.
        tap(m, R.id.imgZoom);
        back(m);
        assertTrue(shown(m, R.id.layoutMarineImage));
        assertNull(started(m));

        Screens.online(false);
        tap(m, R.id.btnMarineForecastPicker);
        assertTrue(shown(m, R.id.includeErrorPopup));
        // Offline, the picker keeps its current area while the error popup shows.
        assertEquals("Gulf of Mexico", text(m, R.id.btnMarineForecastPicker));
        Screens.online(true);
        back(m);
        // Once online and unzoomed, back returns to the region screen.
        assertEquals(activity_overviewRegion.class, started(m));
    }
}
