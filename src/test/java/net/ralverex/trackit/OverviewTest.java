package net.ralverex.trackit;

import static net.ralverex.trackit.Screens.text;
import static net.ralverex.trackit.SplashTest.assertAds;
import static net.ralverex.trackit.SplashTest.assertNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The main screen (activity_overview) as the splash opens it: counts, basins, map, settings, the
 * no-ads icon and the language.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    /** Jobs 3, 2: shows the splash's counts and ads to unpaid users; a basin opens its region screen, the button the map. */
    @Test
    public void countsBasinAndMap() {
        Activity overview = Screens.follow(Screens.start(activity_splash.class));

        assertEquals("Currently monitoring 2 systems", text(overview, R.id.txtOverviewATLcount));
        assertEquals("Currently monitoring 1 system", text(overview, R.id.txtOverviewPACcount));
        assertEquals("Currently monitoring 0 systems", text(overview, R.id.txtOverviewCPACcount));
        assertAds(overview, View.VISIBLE);

        overview.findViewById(R.id.layoutOverviewPAC).performClick();
        assertEquals("PAC", Screens.prefs().getString("selectedRegion", null));
        assertEquals("main", shadowOf(overview).peekNextStartedActivity().getStringExtra("from"));
        Activity region = Screens.follow(overview);
        assertTrue(((WebView) region.findViewById(R.id.webActive)).getUrl().contains("region=pac"));
        assertAds(region, View.VISIBLE);

        overview = Screens.start(activity_overview.class);
        overview.findViewById(R.id.btnOverviewMap).performClick();
        assertNext(overview, activity_map.class);
    }

    /** Job 3: offline a basin tap shows the error popup and opens nothing. */
    @Test
    public void offlineTapShowsErrorPopup() {
        Activity overview = Screens.start(activity_overview.class);
        Screens.online(false);
        overview.findViewById(R.id.layoutOverviewCPAC).performClick();
        assertEquals(View.VISIBLE, overview.findViewById(R.id.includeErrorPopup).getVisibility());
        assertNull(shadowOf(overview).peekNextStartedActivity());
    }

    /** Job 2: the no-ads icon opens a new overview that starts the remove-ads purchase; the stand-in keeps the user unpaid. */
    @Test
    public void noAdsIconStartsPurchase() {
        Activity overview = Screens.start(activity_overview.class);
        overview.findViewById(R.id.actionIconNoAds).performClick();
        assertEquals("OK", Screens.prefs().getString("returnNoADS", null));

        Activity next = Screens.follow(overview);
        assertTrue(next instanceof activity_overview);
        assertFalse(Screens.prefs().contains("returnNoADS"));
        assertTrue(ShadowLog.getLogsForTag("BillingConnector").stream().anyMatch(log -> log.msg.equals("purchase remove_ads")));
        assertAds(next, View.VISIBLE);
    }

    /** Job 3: the start-screen and outlook settings change the next start: the splash opens the Pacific region screen with the 5-day track. */
    @Test
    public void startScreenAndOutlookSettings() {
        Activity overview = Screens.start(activity_overview.class);
        overview.findViewById(R.id.radioStartPAC).performClick();
        overview.findViewById(R.id.radioOutlook5).performClick();
        assertEquals("pac", Screens.prefs().getString("SavedScreenRegion", null));

        Activity splash = Screens.start(activity_splash.class);
        assertNext(splash, activity_overviewRegion.class);
        assertEquals("PAC", Screens.prefs().getString("selectedRegion", null));
        Activity region = Screens.follow(splash);
        assertTrue(((WebView) region.findViewById(R.id.webRegionOutlook)).getUrl().contains("region=pac&track=5"));
    }

    /**
     * Jobs 16, 3: a manual language is applied by the next screen (region, as a basin tap opens it);
     * choosing French applies it to the overview at once, Automatic leaves the language to the splash.
     */
    @Test
    public void languageSettings() {
        Screens.prefs().edit().putString("manualLang", "true").putString("lang", "pt").putString("selectedRegion", "ATL").commit();
        Activity region = Screens.start(activity_overviewRegion.class, new Intent().putExtra("from", "main"));
        assertEquals(new Locale("pt", "PT"), region.getResources().getConfiguration().locale);

        Activity overview = Screens.start(activity_overview.class);
        overview.findViewById(R.id.radioLangFr).performClick();
        assertEquals("true", Screens.prefs().getString("manualLang", null));
        assertEquals("fr", Screens.prefs().getString("lang", null));
        assertEquals(Locale.FRANCE, overview.getResources().getConfiguration().locale);
        overview.findViewById(R.id.radioLangAuto).performClick();
        assertEquals("false", Screens.prefs().getString("manualLang", null));
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals(Locale.US, Screens.start(activity_overview.class).getResources().getConfiguration().locale);
        Screens.start(activity_splash.class);
        assertEquals("en", Screens.prefs().getString("lang", null));
    }

}
