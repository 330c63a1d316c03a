/*
 * Builds region-switching entries and the Intents they lead to. initResources caches localized
 * labels in static fields. getRegions uses those labels to build a list of the other regions, and
 * getActivityIntent maps a chosen entry back to a region code stored in SharedPreferences, plus an
 * Intent for the section last recorded by setActivityType. goToActivity separately shows a
 * progress layout and returns an Intent for a fixed screen key. Because the fields are shared
 * statics, initResources and then setActivityType must run before getActivityIntent.
 */
package net.ralverex.trackit.includes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import net.ralverex.trackit.R;
import net.ralverex.trackit.activity_map;
import net.ralverex.trackit.activity_mapsCharts;
import net.ralverex.trackit.activity_marineForecasts;
import net.ralverex.trackit.activity_overview;
import net.ralverex.trackit.activity_overviewRegion;
import net.ralverex.trackit.activity_satelliteImages;
import net.ralverex.trackit.activity_splash;
import net.ralverex.trackit.activity_tropicalForecast;
import net.ralverex.trackit.activity_webviewZoom;

/**
 * Class used for getting intents
 */
public class getIntents extends Application {

    /**
     * Filled by initResources; until it runs each of these is null.
     */
    public static String spinnerGoTo;
    public static String spinnerOverview;
    /**
     * The region labels carry a trailing space, so region plus title reads as two words and
     * getActivityIntent can find the label with contains.
     */
    public static String regionAtlantic;
    public static String regionPacific;
    public static String regionCentralPacific;
    public static String activityTypeSats;
    /**
     * Holds the last value from setActivityType, with a leading space. getActivityIntent throws
     * NullPointerException if it was never set.
     */
    public static String activityType;
    /**
     * Read from the same resource as activityTypeRegionalOverview, so both hold the same text.
     */
    public static String sRegionalOverview;
    public static String activityTypeRegionalOverview;
    public static String activityTypeActiveStorms;
    public static String activityTypeMapsCharts;
    public static String activityMarine;
    public static String activityTypeTropical;


    /**
     * Must run before getRegions and getActivityIntent. Without it, getRegions adds null entries
     * and the text "null", and getActivityIntent throws when contains is given null.
     */
    public static void initResources(Context _context) {
        spinnerGoTo = _context.getResources().getString(R.string.spinnerGoTo);
        spinnerOverview = _context.getResources().getString(R.string.spinnerOverview);
        regionAtlantic = _context.getResources().getString(R.string.actionbarAtlantic) + " ";
        regionPacific = _context.getResources().getString(R.string.actionbarPacific) + " ";
        regionCentralPacific = _context.getResources().getString(R.string.actionbarCentralPacific) + " ";
        activityTypeSats = _context.getResources().getString(R.string.headerSatelliteImages);
        activityTypeRegionalOverview = _context.getResources().getString(R.string.headerRegionalOverview);
        activityTypeActiveStorms = _context.getResources().getString(R.string.headerActiveStormInfo);
        activityTypeMapsCharts = _context.getResources().getString(R.string.headerMapsCharts);
        activityMarine = _context.getResources().getString(R.string.headerMarineForecasts);
        activityTypeTropical = _context.getResources().getString(R.string.headerTropicalForecast);
        sRegionalOverview = _context.getResources().getString(R.string.headerRegionalOverview);
    }

    // ==============================================
    // START USEFUL METHODS
    // ==============================================
    public static String setActivityType(String _type) {
        // Example: setActivityType("Maps") stores and returns " Maps".
        activityType = " " + _type;
        return activityType;
    }

    /**
     * The result is the two fixed entries followed by every region except _region, each as region
     * label plus _ActionTitle. The match is case-insensitive, and any code other than ATL or CPAC
     * is treated as PAC. Example: "cpac" with title T gives [goTo, overview, "Atlantic T",
     * "Pacific T"]. "ATL" with a title containing the tropical header gives only [goTo, overview,
     * "Pacific T"].
     */
    public static ArrayList<String> getRegions(String _region, String _ActionTitle) {
        ArrayList<String> regions = new ArrayList<>();

        regions.add(spinnerGoTo);
        regions.add(spinnerOverview);

        switch (_region.toUpperCase()) {
            case "ATL":
                regions.add(regionPacific + _ActionTitle);

                if (!_ActionTitle.contains(activityTypeTropical)) {
                    regions.add(regionCentralPacific + _ActionTitle);
                }
                break;
            case "CPAC":
                regions.add(regionAtlantic + _ActionTitle);
                regions.add(regionPacific + _ActionTitle);
                break;
            default: // PAC
                regions.add(regionAtlantic + _ActionTitle);

                if (!_ActionTitle.contains(activityTypeTropical)) {
                    regions.add(regionCentralPacific + _ActionTitle);
                }
                break;
        }

        return regions;
    }

    public static Intent getActivityIntent(Context _context, String _region) {
        Intent intent = new Intent();
        SharedPreferences sharedPrefs = _context.getSharedPreferences("saved_information", Context.MODE_PRIVATE);

        // Atlantic is tested first and Central Pacific second; anything else, including a Pacific
        // entry, is stored as PAC. apply writes asynchronously but updates the in-memory value at
        // once.
        if (_region.contains(regionAtlantic)) {
            sharedPrefs.edit().putString("selectedRegion", "ATL").apply();
        } else if (_region.contains(regionCentralPacific)) {
            sharedPrefs.edit().putString("selectedRegion", "CPAC").apply();
        } else {
            sharedPrefs.edit().putString("selectedRegion", "PAC").apply();
        }

        // The checks are separate ifs, not else-if, so when activityType contains several headers
        // the last match wins, with tropical checked last. If none match, the empty Intent above
        // is returned with no target class.
        if (activityType.contains(activityTypeSats)) {
            intent = new Intent(_context.getApplicationContext(), activity_satelliteImages.class);
        }
        if (activityType.contains(activityTypeMapsCharts)) {
            intent = new Intent(_context.getApplicationContext(), activity_mapsCharts.class);
        }
        if (activityType.contains(activityTypeRegionalOverview) || activityType.contains(activityTypeActiveStorms)) {
            // Only the active-storms section sets openActiveStorms; both it and the regional
            // overview open the same screen.
            if (activityType.contains(activityTypeActiveStorms)) {
                sharedPrefs.edit().putBoolean("openActiveStorms", true).apply();
            }

            intent = new Intent(_context.getApplicationContext(), activity_overviewRegion.class);
        }
        if (activityType.contains(activityMarine)) {
            intent = new Intent(_context.getApplicationContext(), activity_marineForecasts.class);
        }
        if (activityType.contains(activityTypeTropical)) {
            intent = new Intent(_context.getApplicationContext(), activity_tropicalForecast.class);
        }
        return intent;
    }

    /**
     * _progress is shown with fadeInSlow before the target is chosen, and the Intent is returned
     * without being started. An unknown key returns null while the progress layout stays visible.
     * Only "region" adds an extra, from=main.
     */
    public static Intent goToActivity(Context _context, String _activity, ConstraintLayout _progress) {
        Intent intent = null;

        _progress.startAnimation(getAnimations.setAnimation(_context, "fadeInSlow"));
        _progress.setVisibility(View.VISIBLE);

        switch (_activity) {
            case "splash":
                intent = new Intent(_context, activity_splash.class);
                break;
            case "overview":
                intent = new Intent(_context, activity_overview.class);
                break;
            case "region":
                intent = new Intent(_context, activity_overviewRegion.class);
                intent.putExtra("from", "main");
                break;
            case "sats":
                intent = new Intent(_context, activity_satelliteImages.class);
                break;
            case "charts":
                intent = new Intent(_context, activity_mapsCharts.class);
                break;
            case "map":
                intent = new Intent(_context, activity_map.class);
                break;
            case "marine":
                intent = new Intent(_context, activity_marineForecasts.class);
                break;
            case "zoom":
                intent = new Intent(_context, activity_webviewZoom.class);
                break;
            case "tropical":
                intent = new Intent(_context, activity_tropicalForecast.class);
                break;
        }
        return intent;
    }


}
