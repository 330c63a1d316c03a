/*
 * Drives the storm map under Robolectric: each test stores a storm list under currentSTORMS, opens
 * the overview, taps its map button and follows to activity_map, then reaches the GoogleMap
 * through the fragment's getMapAsync. Results that arrive after a tap or selection are awaited
 * with Screens.waitFor rather than checked at once. Preferences written by one openMap call stay
 * for the next within a test, which the location test uses to see saved toggles restored. idle
 * advances the main looper's clock so delayed main-thread work runs.
 */
package net.ralverex.trackit;

import static net.ralverex.trackit.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;

import net.ralverex.trackit.start.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 10: the storm map, opened from the overview with the storm list the splash stored. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Spinner positions follow this order: 0 Arlo, 1 Bina, 3 Cole, 4 Dara.
     */
    static final String STORMS = "Hurricane Arlo, Tropical Storm Bina, Tropical Depression Three-E, Tropical Storm Cole, Tropical Storm Dara";

    /** Job 10: the stored list fills the spinner, the selected storm's KML track and popup follow the selection; a storm without a readable track shows the alert. */
    @Test
    public void stormListDrawsSelectedTrackAndPopup() {
        activity_map a = openMap(STORMS);
        GoogleMap map = map(a);
        // The count 5 matches the five comma-separated names in STORMS.
        assertEquals("Active storms: 5", text(a, R.id.txtMapStormCount));
        assertTrue(a.findViewById(R.id.layoutMapsSelectStorm).isShown());
        Spinner storms = a.findViewById(R.id.spinnerStorms);
        // A width above 0 shows the selected item was laid out, not merely created.
        assertTrue(storms.getSelectedView().getWidth() > 0 && storms.getSelectedView().isShown());
        Screens.touch(a, storms);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Arlo, selected first, has a three-point track starting at 25.0, -75.0.
        Screens.waitFor(() -> map.getPolylines().size() == 1);
        assertPoint(25.0, -75.0, map.getPolylines().get(0).getPoints().get(0));
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertTrue(a.findViewById(R.id.layoutMapPopup).isShown());
        // Back closes the popup; a tap on the storm's marker fills it again from the marker title.
        a.onBackPressed();
        assertFalse(a.findViewById(R.id.layoutMapPopup).isShown());
        map.clickMarker(map.getMarkers().get(0));
        assertTrue(a.findViewById(R.id.layoutMapPopup).isShown());
        assertEquals("Hurricane Arlo", text(a, R.id.txtStormName));
        // The category is split over two lines, CAT above the number.
        assertEquals("CAT\n2", text(a, R.id.txtCatNum));
        assertEquals("Advisory 12", text(a, R.id.txtAdvisory));
        assertEquals("25.0", Screens.prefs().getString("StormLocationLat", ""));
        assertPoint(25.0, -75.0, map.getCameraPosition().target);

        // (position, animate): Robolectric's setSelection(position) also calls the listener itself.
        ((Spinner) a.findViewById(R.id.spinnerStorms)).setSelection(1, false);
        // The popup name changing to Bina marks that the new selection has been handled.
        Screens.waitFor(() -> "Tropical Storm Bina".equals(text(a, R.id.txtStormName)));
        assertEquals(1, map.getPolylines().size());
        assertPoint(15.2, -45.1, map.getPolylines().get(0).getPoints().get(0));
        // A tropical storm has no category, so the label is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.txtCatNum).getVisibility());

        // Cole has no track file: the alert shows, and nothing of Bina comes back.
        storms.setSelection(3, false);
        Screens.waitFor(() -> a.findViewById(R.id.txtMapAlerts).isShown());
        assertFalse(a.findViewById(R.id.layoutMapPopup).isShown());
        assertTrue(map.getPolylines().isEmpty());

        // Dara's track has <tessellate> before its coordinates, so no first point parses: the
        // alert shows all the same and the progress bar goes.
        // The selection hides Cole's alert before Dara's fetch logs its address.
        storms.setSelection(4, false);
        // Without waiting for Dara's fetch to be logged under kmlURL, Cole's still-showing alert
        // could satisfy the next wait.
        Screens.waitFor(() -> ShadowLog.getLogsForTag("kmlURL").stream().anyMatch(log -> log.msg.endsWith("Dara.kml")));
        Screens.waitFor(() -> a.findViewById(R.id.txtMapAlerts).isShown());
        // The bar must be GONE, not merely hidden, once the failed parse is handled.
        assertEquals(View.GONE, a.findViewById(R.id.progressBarMap).getVisibility());
        assertTrue(map.getPolylines().isEmpty());
    }

    /** Job 10: popup type and category follow the wind bands at every edge; an empty list and offline taps are handled. */
    @Test
    public void windBandsNoStormsAndOffline() {
        // A list of "No Storms" shows the alert and hides the storm selector.
        activity_map a = openMap("No Storms");
        assertTrue(a.findViewById(R.id.txtMapAlerts).isShown());
        assertFalse(a.findViewById(R.id.layoutMapsSelectStorm).isShown());
        assertTrue(map(a).getPolylines().isEmpty());
        // {mph, category}
        int[][] edges = {{38, 0}, {39, 0}, {73, 0}, {74, 1}, {95, 1}, {96, 2}, {110, 2},
                {111, 3}, {129, 3}, {130, 4}, {156, 4}, {157, 5}};
        // Each pair sits on one side of a band edge: 38/39 depression or storm, 73/74 storm or
        // category 1, then 95/96, 110/111, 129/130 and 156/157.
        for (int[] e : edges) {
            // The name's given type and "(AL09)" are replaced: at 74 mph the popup reads
            // "Hurricane Test" with "CAT\n1"; at 38 mph "Tropical Depression Test" with the
            // category hidden.
            a.doStormInfoPopup("\"Storm_Name\":\"Tropical Storm Test (AL09)\",\"Advisory\":\"1\",\"Valid\":\"now\","
                    + "\"Location\":\"here\",\"Maximum_Wind\":\"" + e[0] + " mph\",\"Wind_Gusts\":\"more\",");
            String type = e[1] > 0 ? "Hurricane" : e[0] < 39 ? "Tropical Depression" : "Tropical Storm";
            assertEquals(e[0] + " mph", type + " Test", text(a, R.id.txtStormName));
            // The mph message names the failing edge in the assertion output.
            assertEquals(e[0] + " mph", e[1] > 0, a.findViewById(R.id.txtCatNum).getVisibility() == View.VISIBLE);
            if (e[1] > 0) assertEquals("CAT\n" + e[1], text(a, R.id.txtCatNum));
        }
        // Offline, the legend tap shows the error popup instead of the legend, and retry starts
        // the splash.
        Screens.online(false);
        a.findViewById(R.id.imgMapLegend).performClick();
        assertTrue(a.findViewById(R.id.includeErrorPopup).isShown());
        assertFalse(a.findViewById(R.id.layoutMapLegend).isShown());
        a.findViewById(R.id.btnWebRetry).performClick();
        assertEquals(activity_splash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 10: my location, distance to the tapped storm, dark style, rain tiles and models; saved toggles come back; a failed models fetch and a tap before any fix are handled. */
    @Test
    public void locationDistanceStyleTilesAndModels() {
        // The permission and a last-known GPS fix let the location button place a marker without a
        // live provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(25.77);
        me.setLongitude(-80.19);
        shadowOf((LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, me);
        activity_map a = openMap("Hurricane Arlo");
        GoogleMap map = map(a);
        // With a single storm the spinner is disabled.
        assertFalse(a.findViewById(R.id.spinnerStorms).isEnabled());
        Screens.waitFor(() -> map.getPolylines().size() == 1);
        Marker storm = map.getMarkers().get(0);

        a.findViewById(R.id.btnMapBarDown).performClick();
        // Lets the delayed main-thread work started by the bar button run before the location tap.
        idle(800);
        a.findViewById(R.id.imgMapLocation).performClick();
        idle(0);
        Marker mine = marker(map, "Your Location");
        assertPoint(25.77, -80.19, mine.getPosition());
        assertTrue(Screens.prefs().getBoolean("savedLocation", false));
        // Distance mode with no storm tapped shows only the prompt.
        a.findViewById(R.id.imgMapDistanceTo).performClick();
        assertEquals("Tap a storm to see how far away it is", text(a, R.id.txtDistanceAwayData));
        map.clickMarker(storm);
        // About 5.19 degrees of longitude near 25.4 degrees latitude (roughly 324 miles) and 0.77
        // degrees of latitude (roughly 53 miles) combine to about 328 miles.
        assertEquals("328 miles away", text(a, R.id.txtDistanceAwayData));
        assertTrue(a.findViewById(R.id.groupDistance).getVisibility() == View.VISIBLE);
        // The distance line is the second polyline, after the track, running from the fix to the
        // storm.
        Polyline line = map.getPolylines().get(1);
        assertPoint(25.77, -80.19, line.getPoints().get(0));
        assertPoint(25.0, -75.0, line.getPoints().get(1));

        a.findViewById(R.id.imgMapMode).performClick();
        assertEquals(style(R.raw.map_dark), map.getMapStyle().getJson());
        assertTrue(Screens.prefs().getBoolean("mapDarkMode", false));
        // Switching style keeps both the track and the distance line.
        assertEquals(2, map.getPolylines().size());

        a.findViewById(R.id.imgMapWeather).performClick();
        // getTileUrl takes x, y, zoom, so (1, 2, 3) fills the path as zoom 3, x 1, y 2.
        assertEquals("https://tile.openweathermap.org/map/rain/3/1/2.png?appid=YOUR_OPENWEATHERMAP_APP_ID",
                ((UrlTileProvider) map.getTileOverlays().get(0).getTileProvider()).getTileUrl(1, 2, 3).toString());
        a.findViewById(R.id.imgMapWeather).performClick();
        assertTrue(map.getTileOverlays().isEmpty());

        a.findViewById(R.id.imgMapSettings).performClick();
        a.findViewById(R.id.checkModels).performClick();
        // Each poll also serves page loads so the models file can arrive; the models add a third
        // polyline and replace the storm marker.
        Screens.waitFor(() -> {
            Browser.serveUntilIdle(a, 1000);
            return map.getPolylines().size() == 3;
        });
        assertFalse(map.getMarkers().contains(storm));

        // A fresh map reads the saved dark mode, location and distance toggle from preferences.
        activity_map again = openMap("Hurricane Arlo");
        GoogleMap map2 = map(again);
        assertEquals(style(R.raw.map_dark), map2.getMapStyle().getJson());
        assertPoint(25.77, -80.19, marker(map2, "Your Location").getPosition());
        assertEquals("on", again.findViewById(R.id.imgMapDistanceTo).getTag());

        // The models file cannot be fetched: nothing is added and the progress bar goes.
        Screens.waitFor(() -> map2.getPolylines().size() == 1);
        ProxySelector direct = ProxySelector.getDefault();
        // Port 1 on the loopback refuses connections, so fetches that consult the default
        // ProxySelector fail; finally restores it for later tests.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        try {
            again.findViewById(R.id.imgMapSettings).performClick();
            again.findViewById(R.id.checkModels).performClick();
            Screens.waitFor(() -> {
                // Each poll advances the looper so the failure handling on the main thread can
                // run.
                idle(600);
                return again.findViewById(R.id.progressBarMap).getVisibility() == View.GONE;
            });
        } finally {
            ProxySelector.setDefault(direct);
        }

        // No fix yet: a tap on the storm shows its popup and no distance.
        shadowOf((LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Clearing the last-known fix makes this map open with no location.
        activity_map noFix = openMap("Hurricane Arlo");
        GoogleMap map3 = map(noFix);
        Screens.waitFor(() -> map3.getPolylines().size() == 1);
        map3.clickMarker(map3.getMarkers().get(0));
        assertTrue(noFix.findViewById(R.id.layoutMapPopup).isShown());
        assertEquals(View.GONE, noFix.findViewById(R.id.groupDistance).getVisibility());
    }

    /** Job 10: help mode and its topics, info panel, legend; back closes them in order, then opens the overview. */
    @Test
    public void helpLegendInfoAndBackOrder() {
        activity_map a = openMap(STORMS);
        GoogleMap map = map(a);
        Screens.waitFor(() -> map.getPolylines().size() == 1);
        View help = a.findViewById(R.id.includeHelp), nav = a.findViewById(R.id.includeMapNav),
                legend = a.findViewById(R.id.layoutMapLegend), popup = a.findViewById(R.id.layoutMapPopup),
                info = a.findViewById(R.id.layoutWebMisc);

        // In help mode nav items become topics: tapping the legend shows its help instead of the
        // legend.
        a.findViewById(R.id.imgMapHelp).performClick();
        assertTrue(help.isShown() && nav.isShown());
        assertEquals("Tap a highlighted item to learn about it", text(a, R.id.txtHelpSubHeading));
        a.findViewById(R.id.imgMapLegend).performClick();
        assertEquals("Map Legend", text(a, R.id.txtHelpSubHeading));
        WebView webHelp = a.findViewById(R.id.webHelpInfo);
        assertTrue(webHelp.getUrl().contains("map_legend"));
        assertFalse(legend.isShown());
        // Back leaves help mode and resets the help page to its default key.
        a.onBackPressed();
        assertFalse(help.isShown());
        assertTrue(webHelp.getUrl().contains("key=default"));

        idle(800);
        a.findViewById(R.id.imgMapInfo).performClick();
        assertTrue(info.isShown());
        assertFalse(nav.isShown());
        a.onBackPressed();
        assertFalse(info.isShown());

        a.findViewById(R.id.btnMapBarDown).performClick();
        a.findViewById(R.id.imgMapLegend).performClick();
        // Outside help mode the legend opens over the popup and nav bar.
        assertTrue(legend.isShown() && popup.isShown() && nav.isShown());
        // Each back closes one layer: legend, popup, nav bar; only the fourth leaves for the
        // overview.
        a.onBackPressed();
        assertFalse(legend.isShown());
        a.onBackPressed();
        assertFalse(popup.isShown());
        assertTrue(a.findViewById(R.id.layoutMapsSelectStorm).isShown());
        a.onBackPressed();
        assertFalse(nav.isShown());
        assertTrue(shadowOf(a).getNextStartedActivity() == null && !a.isFinishing());
        a.onBackPressed();
        assertEquals(activity_overview.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Stores the list as the splash does, then opens the map from the overview's map button. */
    private static activity_map openMap(String storms) {
        // commit writes synchronously, so the overview sees the list when it starts.
        Screens.prefs().edit().putString("currentSTORMS", storms).commit();
        activity_overview overview = Screens.start(activity_overview.class);
        overview.findViewById(R.id.btnOverviewMap).performClick();
        return (activity_map) Screens.follow(overview);
    }

    private static GoogleMap map(activity_map a) {
        // A one-slot array lets the callback, which cannot assign a local, hand the map back.
        GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.containerMap))
                .getMapAsync(m -> found[0] = m);
        // Runs the queued map callback; without it found[0] would still be null.
        idle(0);
        return found[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        Marker found = map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null);
        // The title in the message names the marker that was not found.
        assertNotNull(title, found);
        return found;
    }

    private static String style(int raw) {
        return MapStyleOptions.loadRawResourceStyle(Screens.app(), raw).getJson();
    }


    private static void assertPoint(double lat, double lng, LatLng point) {
        // 1e-9 tolerates only rounding, so coordinates must match as given.
        assertEquals(lat, point.latitude, 1e-9);
        assertEquals(lng, point.longitude, 1e-9);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
