package net.ralverex.trackit.includes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Class used for building the storm data URLs. Callers tell pages apart by parts of these URLs
 * ("atl", "cpac", "outlook", "type=noaa", "type=cimss", "chart", "/chartlist-", "region.php",
 * "lang=en&region"), so no other part may contain them.
 */
public class getURLs {

    public static final String BASE_URL = "https://www.storm-data.example/storms/";

    /**
     * Percent-encodes a name as the callers match it: UTF-8, %20 for a space, apostrophes kept.
     */
    private static String encode(String _value) {
        try {
            return URLEncoder.encode(_value, "UTF-8").replace("+", "%20").replace("%27", "'");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8.
            throw new IllegalStateException(e);
        }
    }

    public static String getMapStormList() {
        return BASE_URL + "map/stormlist.php";
    }

    public static String getRegionActiveURL(String _lang, String _region) {
        return BASE_URL + "active/region.php?lang=" + _lang + "&region=" + _region;
    }

    public static String getOutlookURL(String _tag, String _region, int _trackType) {
        return BASE_URL + "outlook/index.php?region=" + _region + "&track=" + _trackType + "&from=" + _tag;
    }

    public static String getStormInfoURL(String _lang) {
        return BASE_URL + "info/storms.php?lang=" + _lang;
    }

    public static String getErrorCheckURL(String _region, String _tag) {
        return BASE_URL + "issues/check.php?region=" + _region + "&from=" + _tag;
    }

    public static String getErrorLogURL(String _lang, String _region, String _tag) {
        return BASE_URL + "issues/log.php?lang=" + _lang + "&region=" + _region + "&from=" + _tag;
    }

    /**
     * The key stays readable in the URL (e.g. "sats_source_switch"); unknown keys get the default page.
     */
    public static String getHelpURL(String _lang, String _key) {
        return BASE_URL + "help/index.php?lang=" + _lang + "&key=" + _key;
    }

    public static String getTropicalURL(String _lang, String _region) {
        return BASE_URL + "tropical/forecast.php?lang=" + _lang + "&region=" + _region.toLowerCase();
    }

    public static String getMarineForecastURL(String _lang, String _code) {
        return BASE_URL + "marine/forecast.php?lang=" + _lang + "&code=" + _code;
    }

    /**
     * _type is "noaa" or "cimss"; CIMSS images pass "null" as band.
     */
    public static String getSatsURL(String _type, String _region, String _selection, String _band) {
        return BASE_URL + "sats/image.php?type=" + _type + "&region=" + _region + "&selection=" + encode(_selection) + "&band=" + _band;
    }

    public static String getSatsNoaaInfoURL(String _lang, String _band) {
        return BASE_URL + "sats/bandinfo.php?lang=" + _lang + "&band=" + encode(_band);
    }

    public static String getChartsListURL(String _region, String _lang) {
        return BASE_URL + "charts/chartlist-" + _lang + ".php?region=" + _region;
    }

    public static String getChartURL(String _region, String _chartName) {
        return BASE_URL + "charts/chart.php?region=" + _region + "&name=" + encode(_chartName);
    }

    public static String getChartsInfoURL(String _lang, String _region, String _position) {
        return BASE_URL + "charts/info.php?lang=" + _lang + "&region=" + _region + "&position=" + _position;
    }

    // Widget images: configActivity appends "&redirect=1", answered with a redirect to the image.
    public static String getOutlookWidgetsURL(String _type, String _region, int _track) {
        return BASE_URL + "widgets/image.php?type=" + _type + "&region=" + _region + "&track=" + _track;
    }

    public static String getNOAAWidgetsURL(String _region, String _type, String _location, String _band) {
        return BASE_URL + "widgets/image.php?type=" + _type + "&region=" + _region + "&selection=" + encode(_location) + "&band=" + _band;
    }

    public static String getCIMSSWidgetsURL(String _region, String _type, String _product) {
        return BASE_URL + "widgets/CIMSS.php?region=" + _region + "&type=" + _type + "&selection=" + encode(_product);
    }
}
