package net.ralverex.trackit;

import static net.ralverex.trackit.RegionTest.back;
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

import android.widget.Spinner;

import net.ralverex.trackit.includes.getURLs;
import net.ralverex.trackit.start.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8, the tropical forecast, opened from the region screen's nav bar. */
@RunWith(RobolectricTestRunner.class)
public class TropicalTest {

    @Before
    public void online() {
        Screens.online(true);
    }

    private static activity_tropicalForecast atlantic(String lang) {
        Screens.prefs().edit().putString("lang", lang).apply();
        activity_overviewRegion region = RegionTest.openRegion(R.id.layoutOverviewATL);
        tap(region, R.id.imgNavTropical);
        return (activity_tropicalForecast) Screens.follow(region);
    }

    /** Forecast page shown for the basin; the spinner offers Pacific but never Central Pacific; back returns to the region screen. */
    @Test
    public void forecastShownAndSpinnerOffersPacificOnly() {
        activity_tropicalForecast t = atlantic("en");
        assertEquals("Tropical Forecast", text(t, R.id.txtHeaderCurrent));
        assertEquals("Atlantic Basin", text(t, R.id.txtActionSubTitle));
        assertTrue(url(t, R.id.webTropical).contains("region=atl"));
        assertTrue(shown(t, R.id.webTropical));
        assertFalse(shown(t, R.id.includeProgress));
        assertFalse(Screens.prefs().contains("webViewCount"));

        Spinner spinner = t.findViewById(R.id.spinnerActionRegion);
        assertEquals(3, spinner.getCount());
        assertEquals("Pacific Tropical Forecast", spinner.getItemAtPosition(2));
        pick(t, 2);
        activity_tropicalForecast pac = (activity_tropicalForecast) Screens.follow(t);
        assertEquals("Eastern Pacific Basin", text(pac, R.id.txtActionSubTitle));
        assertTrue(url(pac, R.id.webTropical).contains("region=pac"));
        assertTrue(shown(pac, R.id.webTropical));
        back(pac);
        assertEquals(activity_overviewRegion.class, started(pac));
    }

    /**
     * A page with an error marker (no Spanish forecast: 404 page) is reloaded, and the reloads stop after five;
     * once the page answers (its English form stands in), a pause and resume loads, checks and shows it.
     */
    @Test
    public void errorMarkerReloadsStopAfterFive() {
        activity_tropicalForecast t = atlantic("es");
        Browser.serveUntilIdle(t, 20000);
        assertEquals(5, Screens.prefs().getInt("webViewCount", 0));
        assertFalse(shown(t, R.id.webTropical));
        assertNull(started(t));

        t.urlTropical = getURLs.getTropicalURL("en", "ATL");
        Screens.pauseAndResume(t);
        Browser.serveUntilIdle(t, 5000);
        assertTrue(shown(t, R.id.webTropical));
    }
}
