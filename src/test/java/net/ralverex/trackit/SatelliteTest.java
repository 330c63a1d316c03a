/*
 * Drives the satellite-images screen under Robolectric, reaching it the way a user does: a basin
 * is stored, the region screen opens, and its nav icon starts this screen. The helpers click and
 * then serve pages until idle, so assertions see loaded WebView URLs and settled visibility. Each
 * test reads what the screen shows and what it writes to the shared "saved_information"
 * preferences (zoom URL, list positions, selected image). Some tests seed those preferences first
 * to steer the screen, or use Screens.online to take the network away.
 */
package net.ralverex.trackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import net.ralverex.trackit.start.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Satellite images (job 5), opened from the region screen's nav bar with the preferences the
 * splash writes, its pages served by the data server.
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteTest {

    /** The splash's basin choice, its region screen, then the nav bar's satellite icon. */
    static activity_satelliteImages openSats(String region) {
        // Screens.open commits lang "en" and the region before starting the region screen, and the
        // cast holds only if the satellite icon starts activity_satelliteImages.
        return (activity_satelliteImages) Screens.open(region, R.id.imgNavSats);
    }

    static void tap(Activity screen, View view) {
        view.performClick();
        // The 3000 ms budget lets the screen's page loads and delayed steps finish before a test
        // reads URLs, checked states or visibility.
        Browser.serveUntilIdle(screen, 3000);
    }

    /** The button labels of the given rows, joined with "|". */
    static String labels(View... rows) {
        StringBuilder out = new StringBuilder();
        for (View row : rows) collect(row, out);
        // collect writes "|" before every text, so substring(1) drops only the first one. At least
        // one TextView must be found, or the empty builder makes substring(1) throw.
        return out.substring(1);
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons and checkboxes are TextViews, so their labels are gathered depth-first in child
        // order. Two buttons "A" and "B" give "|A|B", which labels returns as "A|B".
        if (view instanceof TextView) out.append('|').append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static String next(Activity screen) {
        // getNextStartedActivity consumes the intent, so a second call returns the screen started
        // before it. The screen must have started one.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /** Job 5: the downloaded rows and lists, the first NOAA image, bands x locations, and the hand-off to the zoom viewer. */
    @Test
    public void bandsAndLocationsThenZoomHandOff() {
        activity_satelliteImages sats = openSats("ATL");
        SharedPreferences sp = Screens.prefs();
        // The screen stores these lists comma-joined after fetching them. bands_row2 is the same
        // list that labels shows for layoutBottomBands below.
        assertEquals("Band 02,Band 07,Band 08,Band 13,Band 14", sp.getString("bands_row2", null));
        assertEquals("Water Vapor,Water Vapor (Color)", sp.getString("cimss_row3", null));
        assertEquals("Central Pacific, Hawaii (US), Tropical Pacific", sp.getString("locationsCPAC", null));
        assertEquals("Eastern Pacific, Mexico, Central America, California (US)", sp.getString("locationsPAC", null));
        assertEquals(5, sats.spinnerNOAA.getCount());
        assertEquals("Caribbean", sats.spinnerNOAA.getSelectedItem());
        assertEquals("GeoColor|GeoColor GLM|AirMass RGB|Sandwich RGB", labels(sats.layoutTopBands));
        assertEquals("Band 02|Band 07|Band 08|Band 13|Band 14", labels(sats.layoutBottomBands));
        assertEquals(sats.getString(R.string.actionbarAtlanticBasin), sats.txtActionSubTitle.getText().toString());
        assertEquals(View.VISIBLE, sats.layoutSource.getVisibility());
        assertEquals(View.INVISIBLE, sats.imgSatsWarning.getVisibility());
        assertEquals(View.VISIBLE, sats.webSatImage.getVisibility());
        assertTrue(sats.webSatImage.getUrl().endsWith("type=noaa&region=atl&selection=Caribbean&band=GeoColor"));

        // Index 3 of the bottom band row is "Band 13", which appears in the URL as band=13.
        tap(sats, sats.cbBandText2[3]);
        // The one-argument setSelection reports the choice at once, so location index 3
        // ("Florida") reaches the screen before the pages are served.
        sats.spinnerNOAA.setSelection(3);
        Browser.serveUntilIdle(sats, 3000);
        String url = sats.webSatImage.getUrl();
        assertTrue(url, url.endsWith("type=noaa&region=atl&selection=Florida&band=13"));
        // zoomImage follows the current image URL, and the zoom button later passes the same value
        // on as zoomURL.
        assertEquals(url, sp.getString("zoomImage", null));

        sats.findViewById(R.id.btnWeb).performClick();
        assertEquals(activity_webviewZoom.class.getName(), next(sats));
        assertEquals(url, sp.getString("zoomURL", null));
        // These positions are stored as strings. The band position 7 equals the four top-row bands
        // plus index 3 in the bottom row.
        assertEquals("3", sp.getString("spinnerLocationsPosition", null));
        assertEquals("7", sp.getString("spinnerBandsPosition", null));
        assertEquals("Band 13", sp.getString("selectedSatImage", null));
        // The hand-off finishes this screen, so returning from the zoom viewer builds a new one.
        assertTrue(sats.isFinishing());
    }

    /** Job 5: the source switch between NOAA and CIMSS, a CIMSS product, and its restore on return from the zoom viewer. */
    @Test
    public void cimssProductsAndSavedZoomRestore() {
        activity_satelliteImages sats = openSats("ATL");
        tap(sats, sats.txtCIMSS);
        assertTrue(sats.switchSatSource.isChecked());
        assertEquals(View.GONE, sats.layoutTopBands.getVisibility());
        assertEquals(View.VISIBLE, sats.layoutBottomCIMSS.getVisibility());
        assertEquals("Infrared|Infrared (Color)|Infrared Enhanced (NHC)|Infrared Enhanced (BD)|Water Vapor|Water Vapor (Color)",
                labels(sats.layoutTopCIMSS, sats.layoutMiddleCIMSS, sats.layoutBottomCIMSS));
        // CIMSS products have no band, so the URL carries band=null, and the first product,
        // Infrared, is selected on switching.
        assertTrue(sats.webSatImage.getUrl().endsWith("type=cimss&region=atl&selection=Infrared&band=null"));

        tap(sats, sats.txtNOAA);
        assertFalse(sats.switchSatSource.isChecked());
        assertEquals(View.GONE, sats.layoutTopCIMSS.getVisibility());
        assertTrue(sats.webSatImage.getUrl().endsWith("type=noaa&region=atl&selection=Caribbean&band=GeoColor"));

        tap(sats, sats.txtCIMSS);
        // Index 1 of the third CIMSS row is "Water Vapor (Color)", the sixth label, hence
        // spinnerCIMSSPosition 5. Its spaces and parentheses are percent-encoded in the URL.
        tap(sats, sats.cbCIMSSText3[1]);
        String url = sats.webSatImage.getUrl();
        assertTrue(url, url.endsWith("type=cimss&region=atl&selection=Water%20Vapor%20%28Color%29&band=null"));
        assertEquals(5, Screens.prefs().getInt("spinnerCIMSSPosition", 0));

        sats.findViewById(R.id.btnWeb).performClick();
        activity_webviewZoom zoom = (activity_webviewZoom) Screens.follow(sats);
        zoom.onBackPressed();
        // The zoom viewer needs two back presses before it starts the satellite screen again,
        // which follow then opens.
        zoom.onBackPressed();
        activity_satelliteImages back = (activity_satelliteImages) Screens.follow(zoom);
        assertEquals(url, back.webSatImage.getUrl());
        assertTrue(back.cbCIMSSText3[1].isChecked());
        assertTrue(back.switchSatSource.isChecked());
        assertEquals(View.VISIBLE, back.layoutTopCIMSS.getVisibility());
        // The restored screen writes savedZoom false, so the default of true in this read would
        // fail the test if the key were still unset.
        assertFalse(Screens.prefs().getBoolean("savedZoom", true));

        // The button pages arrive after the 3000 ms restore: the restore waits for the buttons.
        Screens.prefs().edit().putBoolean("savedZoom", true).commit();
        // Built directly, not through Screens.start, so no page is served during setup.
        activity_satelliteImages late = Robolectric.buildActivity(activity_satelliteImages.class).setup().get();
        // Advancing 3000 ms first lets the restore timer fire before any button page exists. The
        // served pages that follow must still end with the CIMSS choice applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Browser.serveUntilIdle(late, 5000);
        assertEquals(url, late.webSatImage.getUrl());
        assertTrue(late.cbCIMSSText3[1].isChecked());
        assertEquals(View.VISIBLE, late.layoutTopCIMSS.getVisibility());
    }

    /** Job 5, opened from a widget: the widget's region, not the one stored last, is this screen's region. */
    @Test
    public void widgetRegionReplacesStoredRegion() {
        Screens.prefs().edit().putString("lang", "en").putString("selectedRegion", "ATL").commit();
        // The widget intent names PAC while the stored region is ATL. The assertions show that the
        // extra decides the basin.
        activity_satelliteImages sats = Screens.start(activity_satelliteImages.class,
                new Intent().putExtra("from", "widget").putExtra("satRegion", "PAC"));
        assertEquals(sats.getString(R.string.actionbarPacificBasin), sats.txtActionSubTitle.getText().toString());
        assertEquals("Eastern Pacific", sats.spinnerNOAA.getSelectedItem());
        assertTrue(sats.webSatImage.getUrl(), sats.webSatImage.getUrl().contains("type=noaa&region=pac&"));
    }

    /** Job 5, error marker: CPAC's first image page is missing, so the retry popup shows, the controls lock and nothing goes to the zoom viewer. */
    @Test
    public void missingImageShowsRetryPopup() {
        activity_satelliteImages sats = openSats("CPAC");
        // CPAC offers 3 locations, against the 5 that ATL offers.
        assertEquals(3, sats.spinnerNOAA.getCount());
        assertEquals(sats.getString(R.string.actionbarCentralPacificBasin), sats.txtActionSubTitle.getText().toString());
        assertEquals(View.VISIBLE, sats.imgSatsWarning.getVisibility());
        assertFalse(sats.navTropical.isClickable());
        assertTrue(sats.webSatImage.getUrl().endsWith("region=cpac&selection=CentralPacific&band=GeoColor"));
        // With the popup up, the image view is hidden and the controls are disabled. zoomImage is
        // never written, since no image loaded.
        assertEquals(View.VISIBLE, sats.includeErrorPopup.getVisibility());
        assertFalse(sats.webSatImage.isShown());
        assertFalse(sats.switchSatSource.isEnabled());
        assertFalse(sats.spinnerNOAA.isEnabled());
        assertFalse(Screens.prefs().contains("zoomImage"));
    }

    /** Job 5, offline: the source switch is refused and set back, and retries escalate to a restart through the splash. */
    @Test
    public void offlineSwitchAndRetryEscalation() {
        activity_satelliteImages sats = openSats("ATL");
        Screens.online(false);
        // Offline, the click is undone: the switch ends unchecked and disabled, and the error
        // popup shows.
        sats.switchSatSource.performClick();
        assertFalse(sats.switchSatSource.isChecked());
        assertFalse(sats.switchSatSource.isEnabled());
        assertEquals(View.VISIBLE, sats.includeErrorPopup.getVisibility());

        // The retries escalate: the first shows webErrorText1, the second webErrorText2 with a
        // Restart label, and no screen starts until the third.
        sats.btnWebRetry.performClick();
        assertEquals(sats.getString(R.string.webErrorText1), sats.txtWebErrorMessage.getText().toString());
        sats.btnWebRetry.performClick();
        assertEquals(sats.getString(R.string.webErrorText2), sats.txtWebErrorMessage.getText().toString());
        assertEquals(sats.getString(R.string.webErrorRestart), sats.btnWebRetry.getText().toString());
        assertNull(shadowOf(sats).peekNextStartedActivity());
        // This third press starts the splash and finishes the satellite screen.
        sats.btnWebRetry.performClick();
        assertEquals(activity_splash.class.getName(), next(sats));
        assertTrue(sats.isFinishing());
    }
}
