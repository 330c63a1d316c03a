package net.ralverex.trackit;

import static net.ralverex.trackit.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import net.ralverex.trackit.includes.getAnimations;
import net.ralverex.trackit.start.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 4, the region screen, opened from the overview as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class RegionTest {

    @Before
    public void online() {
        Screens.online(true);
        Screens.prefs().edit().putString("lang", "en").apply();
    }

    /** Taps a basin on the overview (stores selectedRegion, intent from=main) and opens its region screen. */
    static activity_overviewRegion openRegion(int basinId) {
        activity_overview overview = Screens.start(activity_overview.class);
        overview.findViewById(basinId).performClick();
        return (activity_overviewRegion) Screens.follow(overview);
    }

    /** Clicks a view and lets the screen's pages and delays run. */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        Browser.serveUntilIdle(a, 2000);
    }

    /** Picks a region spinner entry as the dropdown does (Robolectric's one-argument setSelection would also report it at once). */
    static void pick(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.spinnerActionRegion)).setSelection(position, false);
        Browser.serveUntilIdle(a, 100);
    }


    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String url(Activity a, int id) {
        return ((WebView) a.findViewById(id)).getUrl();
    }

    /** The screen the given one started last (consumed), null for none. */
    static Class<?> started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    static void back(Activity a) {
        a.onBackPressed();
        Browser.serveUntilIdle(a, 1000);
    }

    static int drawable(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Outlook, live counts by type from the active page, the issue icon from the error check, storm info and error log panels. */
    @Test
    public void atlanticShowsOutlookLiveCountsIssueAndPanels() {
        Screens.prefs().edit().putString("splashATLcount", "5").apply();
        activity_overviewRegion a = openRegion(R.id.layoutOverviewATL);

        assertEquals("main", a.getIntent().getStringExtra("from"));
        assertEquals("Atlantic Basin", text(a, R.id.txtActionSubTitle));
        assertTrue(url(a, R.id.webRegionOutlook).contains("region=atl"));
        assertTrue(shown(a, R.id.webRegionOutlook));
        assertFalse(shown(a, R.id.includeProgress));
        assertEquals("1", text(a, R.id.txtRegionHurricaneCount));
        assertEquals("1", text(a, R.id.txtRegionTropicalStormCount));
        assertEquals("0", text(a, R.id.txtRegionDepressionCount));
        assertEquals("0", text(a, R.id.txtRegionPotentialCount));
        assertEquals(R.drawable.storm_hurricane_active, drawable(a, R.id.imgRegionHurricane));
        assertEquals(R.drawable.storm_storm_active, drawable(a, R.id.imgRegionTropicalStorm));
        assertEquals("Currently monitoring 2 systems", text(a, R.id.txtRegionMonitoring));
        assertTrue(shown(a, R.id.actionIconIssue));

        tap(a, R.id.layoutRegionStormsParent);
        assertTrue(shown(a, R.id.layoutRegionStormInfo));
        // The open panel, not the outlook button under it, gets a tap there (the panel takes it
        // as its page would on a device, where the WebView has a size).
        a.findViewById(R.id.layoutRegionStormInfo).setOnTouchListener((view, event) -> true);
        Screens.touch(a, a.findViewById(R.id.btnRegionOutlook));
        assertNull(started(a));
        shadowOf(a).clickMenuItem(Menu.FIRST + 1);
        Browser.serveUntilIdle(a, 3000);
        assertFalse(shown(a, R.id.layoutRegionStormInfo));
        assertTrue(shown(a, R.id.includeWebView));
        assertEquals("Storm Information", text(a, R.id.txtHeaderWeb));
        assertTrue(url(a, R.id.webMisc).contains("info/"));
        assertTrue(shown(a, R.id.webMisc));

        tap(a, R.id.actionIconIssue);
        assertFalse(shown(a, R.id.includeWebView));
        tap(a, R.id.actionIconIssue);
        assertTrue(shown(a, R.id.includeWebView));
        assertEquals("Known Issues", text(a, R.id.txtHeaderWeb));
        assertTrue(url(a, R.id.webMisc).contains("issues/log"));
        assertTrue(shown(a, R.id.webMisc));
        assertNull(started(a));
    }

    /** The shared slideDownGone hides a shown view (here the open storm panel). */
    @Test
    public void slideDownGoneHidesAShownView() {
        activity_overviewRegion a = openRegion(R.id.layoutOverviewATL);
        tap(a, R.id.layoutRegionStormsParent);
        assertTrue(shown(a, R.id.layoutRegionStormInfo));
        getAnimations.slideDownGone(a, a.findViewById(R.id.layoutRegionStormInfo));
        assertEquals(View.GONE, a.findViewById(R.id.layoutRegionStormInfo).getVisibility());
    }

    /** Region spinner: other basins (PAC one depression, CPAC an empty list, no issue), the overview entry, CPAC without tropical nav. */
    @Test
    public void spinnerOpensOtherBasinsWithTheirCounts() {
        activity_overviewRegion atl = openRegion(R.id.layoutOverviewATL);
        Spinner spinner = atl.findViewById(R.id.spinnerActionRegion);
        assertEquals("Pacific Regional Overview", spinner.getItemAtPosition(2));
        pick(atl, 2);
        activity_overviewRegion pac = (activity_overviewRegion) Screens.follow(atl);
        assertEquals("Eastern Pacific Basin", text(pac, R.id.txtActionSubTitle));
        // Stored as the other screens compare it (the marine and tropical screens match "PAC").
        assertEquals("PAC", Screens.prefs().getString("selectedRegion", ""));
        assertEquals("1", text(pac, R.id.txtRegionDepressionCount));
        assertEquals("0", text(pac, R.id.txtRegionHurricaneCount));
        assertEquals("Currently monitoring 1 system", text(pac, R.id.txtRegionMonitoring));
        assertFalse(shown(pac, R.id.actionIconIssue));

        assertEquals("Central Pacific Regional Overview", ((Spinner) pac.findViewById(R.id.spinnerActionRegion)).getItemAtPosition(3));
        pick(pac, 3);
        activity_overviewRegion cpac = (activity_overviewRegion) Screens.follow(pac);
        assertEquals("CPAC", Screens.prefs().getString("selectedRegion", ""));
        assertEquals("Currently monitoring 0 systems", text(cpac, R.id.txtRegionMonitoring));
        assertEquals(R.drawable.storm_depression, drawable(cpac, R.id.imgRegionDepression));
        tap(cpac, R.id.imgNavTropical);
        assertNull(started(cpac));

        pick(cpac, 1);
        assertEquals(activity_overview.class, started(cpac));
    }

    /** Help mode: markers appear, a nav tap loads that screen's help page instead of opening it, back leaves help. */
    @Test
    public void helpModeExplainsInsteadOfNavigating() {
        activity_overviewRegion a = openRegion(R.id.layoutOverviewATL);
        shadowOf(a).clickMenuItem(Menu.FIRST);
        Browser.serveUntilIdle(a, 1000);
        assertTrue(shown(a, R.id.includeHelp));
        assertEquals(a.getString(R.string.tuDefault), text(a, R.id.txtActionSubTitle));
        assertTrue(shown(a, R.id.helpRegionOutlook));
        assertTrue(shown(a, R.id.helpNavTropicalHelp));
        assertTrue(shown(a, R.id.helpActionBarIssue));

        tap(a, R.id.imgNavSats);
        assertNull(started(a));
        assertEquals("Satellite Images", text(a, R.id.txtHelpSubHeading));
        assertTrue(url(a, R.id.webHelpInfo).contains("nav_sats"));
        assertTrue(shown(a, R.id.webHelpInfo));

        back(a);
        assertFalse(shown(a, R.id.includeHelp));
        assertFalse(shown(a, R.id.helpRegionOutlook));
        assertNull(started(a));
    }

    /** Back order: open storm panel first, then the saved start screen (none: overview; other basin: its region screen; same basin: close). */
    @Test
    public void backClosesPanelThenFollowsSavedStartScreen() {
        activity_overviewRegion a = openRegion(R.id.layoutOverviewATL);
        tap(a, R.id.layoutRegionStormsParent);
        back(a);
        assertFalse(shown(a, R.id.layoutRegionStormInfo));
        assertNull(started(a));
        back(a);
        assertEquals(activity_overview.class, started(a));
        assertTrue(Screens.prefs().getBoolean("freshOpen", false));

        Screens.prefs().edit().putInt("SavedScreenNum", 2).putString("SavedScreenRegion", "pac").apply();
        a = openRegion(R.id.layoutOverviewATL);
        back(a);
        activity_overviewRegion pac = (activity_overviewRegion) Screens.follow(a);
        assertEquals("Eastern Pacific Basin", text(pac, R.id.txtActionSubTitle));
        // Stored as the other screens compare it (the marine and tropical screens match "PAC").
        assertEquals("PAC", Screens.prefs().getString("selectedRegion", ""));
        back(pac);
        assertNull(started(pac));
        assertTrue(pac.isFinishing());
    }

    /** Offline: taps show the error popup and retries escalate to a restart; an online retry reloads and a clean page resets the count. */
    @Test
    @Config(qualifiers = "h640dp")
    public void offlineRetriesEscalateToRestart() {
        activity_overviewRegion a = openRegion(R.id.layoutOverviewATL);
        Screens.online(false);
        tap(a, R.id.imgNavMarine);
        assertNull(started(a));
        assertTrue(shown(a, R.id.includeErrorPopup));
        Screens.touch(a, a.findViewById(R.id.btnWebRetry));
        assertNull(started(a));
        assertEquals(a.getString(R.string.webErrorText1), text(a, R.id.txtWebErrorMessage));
        tap(a, R.id.btnWebRetry);
        assertEquals(a.getString(R.string.webErrorText2), text(a, R.id.txtWebErrorMessage));
        assertEquals("Restart", text(a, R.id.btnWebRetry));

        Screens.online(true);
        tap(a, R.id.btnWebRetry);
        assertFalse(shown(a, R.id.includeErrorPopup));
        assertTrue(shown(a, R.id.webRegionOutlook));

        Screens.online(false);
        tap(a, R.id.imgNavMarine);
        tap(a, R.id.btnWebRetry);
        assertEquals(a.getString(R.string.webErrorText1), text(a, R.id.txtWebErrorMessage));
        tap(a, R.id.btnWebRetry);
        tap(a, R.id.btnWebRetry);
        assertEquals(activity_splash.class, started(a));
        assertTrue(a.isFinishing());
    }
}
