package net.ralverex.trackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import games.moisoni.google_iab.BillingEventListener;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.PurchaseInfo;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (activity_splash) as the launcher opens it, and the paid status its billing connector
 * stores.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /**
     * Jobs 1, 16: on a Spanish device the first start stores lang "es" and loads the "es" lists,
     * clears cached prefs, stores lists, storm list and basin counts, opens the overview.
     */
    @Test
    @Config(qualifiers = "es-rES")
    public void startDownloadsCountsAndOpensOverview() {
        SharedPreferences sp = Screens.prefs();
        sp.edit().putString("savedZoom", "x").putString("selectedRegion", "ATL").putBoolean("isPaid", true).commit();

        Activity splash = Screens.start(activity_splash.class, LAUNCHER);

        assertEquals("Caribe, Golfo de México, Atlántico Tropical, Florida (EE. UU.), Puerto Rico (EE. UU.)", sp.getString("locationsATL", null));
        assertEquals("Pacífico Central, Hawái (EE. UU.), Pacífico Tropical", sp.getString("locationsCPAC", null));
        assertEquals("Pacífico Oriental, México, Centroamérica, California (EE. UU.)", sp.getString("locationsPAC", null));
        assertEquals("Hurricane Arlo, Tropical Storm Bina, Tropical Depression Three-E", sp.getString("currentSTORMS", null));
        assertEquals("2", sp.getString("splashATLcount", null));
        assertEquals("0", sp.getString("splashCPACcount", null));
        assertEquals("1", sp.getString("splashPACcount", null));
        assertEquals("false", sp.getString("netBroken", null));
        // Cached keys and the unpaid status are gone.
        assertEquals("es", sp.getString("lang", null));
        assertFalse(sp.contains("savedZoom") || sp.contains("selectedRegion") || sp.contains("isPaid") || sp.contains("isSub"));
        assertEquals("Ready!", ((TextView) splash.findViewById(R.id.txtSplashLoading)).getText().toString());
        assertNext(splash, activity_overview.class);
    }

    /** Job 1: offline the saved start screen opens at once, nothing is downloaded. */
    @Test
    public void offlineOpensSavedScreenAtOnce() {
        Screens.online(false);
        Screens.prefs().edit().putInt("SavedScreenNum", 3).commit();

        Activity splash = Screens.start(activity_splash.class, LAUNCHER);

        assertNext(splash, activity_overviewRegion.class);
        assertEquals("CPAC", Screens.prefs().getString("selectedRegion", null));
        assertFalse(Screens.prefs().contains("locationsATL") || Screens.prefs().contains("currentSTORMS"));
        assertEquals(null, ((WebView) splash.findViewById(R.id.webBackground)).getUrl());
    }

    /**
     * Jobs 1, 16: a manual language (here one without location lists) is applied to the splash; each
     * missing list is reloaded three times, then its "Not Found" page is stored and the start goes on.
     */
    @Test
    public void manualLanguageAndMissingListsRetriedThreeTimes() {
        Screens.prefs().edit().putString("manualLang", "true").putString("lang", "pt").commit();

        Activity splash = Screens.start(activity_splash.class, LAUNCHER);

        assertEquals(new Locale("pt", "PT"), splash.getResources().getConfiguration().locale);
        assertEquals("pt", Screens.prefs().getString("lang", null));
        List<String> retries = ShadowLog.getLogsForTag("Not Found").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(List.of("1", "2", "3", "1", "2", "3", "1", "2", "3"), retries);
        assertTrue(Screens.prefs().getString("locationsATL", "").contains("404 Not Found"));
        assertTrue(Screens.prefs().getString("locationsPAC", "").contains("404 Not Found"));
        assertEquals("1", Screens.prefs().getString("splashPACcount", null));
        assertNext(splash, activity_overview.class);
    }

    /** Job 1: a page without body sends the start to the overview; an empty storm list is stored as "No Storms". */
    @Test
    public void pageWithoutBodyAndEmptyStormList() {
        Screens.prefs().edit().putInt("SavedScreenNum", 1).commit();
        Activity splash = Robolectric.buildActivity(activity_splash.class, LAUNCHER).setup().get();
        answer(splash, null);
        assertEquals("true", Screens.prefs().getString("netBroken", null));
        assertFalse(Screens.prefs().contains("selectedRegion"));
        assertNext(splash, activity_overview.class);

        splash = Robolectric.buildActivity(activity_splash.class, LAUNCHER).setup().get();
        for (int list = 0; list < 3; list++) answer(splash, "Somewhere");
        assertTrue(answer(splash, "").contains("/stormlist"));
        assertEquals("No Storms", Screens.prefs().getString("currentSTORMS", null));
        // The basin counts follow.
        assertTrue(shadowOf((WebView) splash.findViewById(R.id.webBackground)).getLastLoadedUrl().contains("region=atl"));
    }

    /** Job 2: a remove-ads purchase reported to the splash's connector is stored and hides the ads on the next screens. */
    @Test
    public void purchaseHidesAdsOnNextScreens() {
        Activity splash = Screens.start(activity_splash.class, LAUNCHER);
        Object connector = ReflectionHelpers.getField(splash, "billingConnector");
        BillingEventListener listener = ReflectionHelpers.getField(connector, "billingEventListener");
        listener.onPurchasedProductsFetched(ProductType.INAPP, List.of(new PurchaseInfo("remove_ads", true)));

        assertTrue(Screens.prefs().getBoolean("isPaid", false));
        assertFalse(Screens.prefs().getBoolean("isSub", true));
        Activity overview = Screens.follow(splash);
        assertAds(overview, View.GONE);
        assertTrue(overview.findViewById(R.id.txtActionTitle).getWidth() > 0);
        overview.findViewById(R.id.layoutOverviewATL).performClick();
        assertAds(Screens.follow(overview), View.GONE);
    }

    /** Banner and no-ads icon visibility of a screen. */
    static void assertAds(Activity screen, int visibility) {
        assertEquals(visibility, screen.findViewById(R.id.adView).getVisibility());
        assertEquals(visibility, screen.findViewById(R.id.actionIconNoAds).getVisibility());
    }

    /** The screen started last is of the given type. */
    static void assertNext(Activity from, Class<?> type) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    /**
     * Plays the WebView for the splash's pending page: finishes it and answers the body script with
     * the body as a WebView writes it, or null for a page without body. Returns the page's URL.
     */
    private static String answer(Activity splash, String body) {
        WebView web = splash.findViewById(R.id.webBackground);
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageFinished(web, url);
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(
                body == null ? "null" : "\"\\u003Cbody>" + body + "\\u003C/body>\"");
        return url;
    }
}
