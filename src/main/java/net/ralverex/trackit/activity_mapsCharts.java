/*
 * Shows weather charts for a stored region. A chart-list page loads into a hidden WebView, its
 * text becomes the chart spinner's entries, and the first or saved entry sets the chart and
 * description pages to load. Picking another entry reloads both pages, and the zoom controls pass
 * the chart URL to a zoom screen through shared preferences. A help mode shows overlays and loads
 * a help page for each tapped control instead of acting on it. Loss of network at any step shows
 * an error popup whose retry button counts failures before restarting at the splash screen.
 */
package net.ralverex.trackit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import net.ralverex.trackit.includes.getAnimations;
import net.ralverex.trackit.includes.getIntents;
import net.ralverex.trackit.includes.getURLs;
import net.ralverex.trackit.includes.misc;
import net.ralverex.trackit.includes.utils;

/**
 * Serves as the chart spinner's selection listener and as a touch listener that leaves help mode
 * on any touch it receives.
 */
public class activity_mapsCharts extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
    Spinner spinnerActionRegion, spinnerCharts;
    ImageView actionIconLogo, actionIconNoAds, actionIconIssue, imgZoom, imgInfo, imgSpinnerDropdown, navSats, navMaps, navRegion, navMarine, navTropical;
    View viewMapsSpinnerHelp;
    WebView webChart, webDescription, webMisc, webSeaTempsInfo, webHelpInfo;
    ArrayAdapter<String> adapterRegionSpinner;
    RelativeLayout includeWebView, layoutWebMiscError, layoutHelp;
    /**
     * selectedRegion holds the stored region code, matched upper-case as "ATL", "PAC" or "CPAC" in
     * addItems and lower-cased when building URLs. chartURL and descriptionURL track the pages
     * currently requested for the chart and description views.
     */
    String selectedRegion, langValue, currentActivity, currentRegion, chartURL, selectedChart, descriptionURL, urlStormInfo, urlCharts;
    ArrayList<String> arrayRegionSpinner;
    ProgressBar progressBarHelp;
    Button btnWebview, btnWebRetry;
    final String TAG = "charts";
    TextView txtHeaderCurrent, txtHeaderWeb, txtProgressLoading, txtActionSubTitle, txtDeactivate, txtHelpSubHeading, txtMapsSpinner, txtWebErrorMessage;
    ConstraintLayout layoutProgress, includeErrorPopup;
    AdView adView;
    SharedPreferences sp;
    /**
     * paused is set in onPause and cleared by a good chart load, so onResume can show "updating"
     * text. firstLoad swallows the spinner's first selection callback.
     */
    boolean paused = false, helpMode = false, isPaid = false, firstLoad = true, noNet = false;
    /**
     * check counts touches on the region spinner and is reset in addItems. errorCount counts
     * offline retry taps and is reset to 0 only by a chart page that passes the content check.
     */
    int check = 0, errorCount = 0;
    Handler handler;
    /**
     * Maps each bottom-bar icon to a screen key for navLoad. When offline, the error popup is
     * shown and nothing navigates.
     */
    final View.OnClickListener navListener = view -> {
        int id = view.getId();
        if (utils.isInternetAvailable(this)) {
            if (id == R.id.imgNavSats) navLoad("sats");
            if (id == R.id.imgNavMaps) navLoad("charts");
            if (id == R.id.imgNavRegion) navLoad("region");
            if (id == R.id.imgNavMarine) navLoad("marine");
            // The tropical icon is ignored for the central Pacific region, where addItems also
            // dims it. equalsIgnoreCase lets the stored "CPAC" match.
            if (id == R.id.imgNavTropical && !selectedRegion.equalsIgnoreCase("cpac")) navLoad("tropical");
        } else doErrorPopup();

    };
    /**
     * Clears savedZoom first, so the next load of this screen starts at the first chart instead of
     * restoring a saved spinner position.
     */
    final View.OnClickListener actionListener = view -> {
        sp.edit().putBoolean("savedZoom", false).apply();
        int id = view.getId();
        if (utils.isInternetAvailable(this)) {
            if (id == R.id.actionIconLogo) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuFastNav));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "nav_fast_nav"));
                } else spinnerActionRegion.performClick();
            }
            if (id == R.id.actionIconNoAds) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuRemoveAds));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "remove_ads"));
                } else {
                    utils.logIt(TAG, " iconNoAds");
                    // commit writes synchronously, so the flag is stored before the overview
                    // screen starts and this one finishes.
                    sp.edit().putString("returnNoADS", "OK").commit();
                    startActivity(getIntents.goToActivity(this, "overview", layoutProgress));
                    finish();
                }
            }
        } else doErrorPopup();
    };
    /**
     * Outside help mode, the chart button and the zoom icon both open the zoom screen, and the
     * info icon toggles the description. The spinner-help overlay only acts in help mode. The help
     * subheading and the deactivate text both leave help mode.
     */
    final View.OnClickListener mapClickListener = view -> {
        int id = view.getId();
        if (utils.isInternetAvailable(this)) {
            // The else binds to the inner helpMode test, so btnWebview runs only for these two ids
            // and only outside help mode.
            if (id == R.id.btnWebview || id == R.id.imgZoom) if (helpMode) {
                if (id == R.id.btnWebview) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderMapChartView));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "charts_viewer"));
                } else {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderZoomIn));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "zoom_in"));
                }
            } else btnWebview();
            if (id == R.id.imgInfo) toggleMapsInfo();
            if (id == R.id.viewMapsSpinnerHelp) if (helpMode) {
                txtHelpSubHeading.setText(getString(R.string.tuHeaderMapChartSelector));
                webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "charts_mapchart_selector"));
            }
            if (id == R.id.txtHelpSubHeading || id == R.id.txtDeactivate) btnHelpMode();
        } else doErrorPopup();

    };
    /**
     * Retry escalates while offline. The first tap changes the message. The second turns the
     * button red and relabels it to restart. The third and later taps open the splash screen. Once
     * the network is back, any tap recreates this screen and restarts every load.
     */
    final View.OnClickListener errorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (utils.isInternetAvailable(getApplicationContext())) {
                recreate();
            } else {
                errorCount++;
                utils.logIt("errorCount", String.valueOf(errorCount));
                if (errorCount == 1)
                    txtWebErrorMessage.setText(getString(R.string.webErrorText1));
                else if (errorCount == 2) {
                    btnWebRetry.setBackground(ContextCompat.getDrawable(Objects.requireNonNull(getApplication()), R.drawable.bg_red_storm));
                    txtWebErrorMessage.setText(getString(R.string.webErrorText2));
                    btnWebRetry.setText(getString(R.string.webErrorRestart));
                } else {
                    startActivity(getIntents.goToActivity(getApplicationContext(), "splash", layoutProgress));
                    finish();
                }
            }

        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All persisted state for this screen, including region, language, zoom restore and
        // purchase flags, lives in this one preferences file.
        sp = getSharedPreferences("saved_information", Context.MODE_PRIVATE);
        // Lower-cased so that setupWebViews can compare it with "en". An unset language is treated
        // as not "en", which gives the longer help delay.
        langValue = sp.getString("lang", "").toLowerCase();
        misc.setLang(this);
        getIntents.initResources(this);
        if (this.getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            getSupportActionBar().setBackgroundDrawable(getAnimations.getColorDrawable(this, "black"));
        }
        // An empty or unknown region matches no case in addItems' switch, which leaves
        // currentRegion null in the subtitle.
        selectedRegion = sp.getString("selectedRegion", "");
        isPaid = sp.getBoolean("isPaid", false);
        sp.edit().putString("fromActivity", TAG).apply();
        noNet = sp.getBoolean("noNet", false);
        // The layout must be set before addItems, because every findViewById there depends on it.
        setContentView(R.layout.layout_maps_charts);
        addItems();
        checkAds();
    }

    /**
     * Finds views and wires listeners, sets the region title, then builds the region spinner and
     * the web views. setupWebViews relies on webChart, webMisc and the other views already found
     * here.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public void addItems() {
        btnWebRetry = findViewById(R.id.btnWebRetry);
        btnWebRetry.setOnClickListener(errorListener);
        txtWebErrorMessage = findViewById(R.id.txtWebErrorMessage);
        includeErrorPopup = findViewById(R.id.includeErrorPopup);
        // Bound to the main looper so that delayed visibility changes from WebView callbacks run
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        progressBarHelp = findViewById(R.id.progressBarHelp);
        navSats = findViewById(R.id.imgNavSats);
        navMaps = findViewById(R.id.imgNavMaps);
        navRegion = findViewById(R.id.imgNavRegion);
        navMarine = findViewById(R.id.imgNavMarine);
        navTropical = findViewById(R.id.imgNavTropical);
        navSats.setOnClickListener(navListener);
        navMaps.setOnClickListener(navListener);
        navRegion.setOnClickListener(navListener);
        navMarine.setOnClickListener(navListener);
        navTropical.setOnClickListener(navListener);
        adView = findViewById(R.id.adView);
        actionIconLogo = findViewById(R.id.actionIconLogo);
        actionIconLogo.setOnClickListener(actionListener);
        actionIconNoAds = findViewById(R.id.actionIconNoAds);
        actionIconNoAds.setOnClickListener(actionListener);
        actionIconIssue = findViewById(R.id.actionIconIssue);
        txtActionSubTitle = findViewById(R.id.txtActionSubTitle);
        btnWebview = findViewById(R.id.btnWebview);
        imgZoom = findViewById(R.id.imgZoom);
        imgInfo = findViewById(R.id.imgInfo);
        viewMapsSpinnerHelp = findViewById(R.id.viewMapsSpinnerHelp);
        btnWebview.setOnClickListener(mapClickListener);
        imgZoom.setOnClickListener(mapClickListener);
        imgInfo.setOnClickListener(mapClickListener);
        viewMapsSpinnerHelp.setOnClickListener(mapClickListener);
        webChart = findViewById(R.id.webChart);
        webDescription = findViewById(R.id.webDescription);
        webMisc = findViewById(R.id.webMisc);
        webSeaTempsInfo = findViewById(R.id.webSeaTempsInfo);
        txtDeactivate = findViewById(R.id.txtDeactivate);
        txtDeactivate.setOnClickListener(mapClickListener);
        txtHelpSubHeading = findViewById(R.id.txtHelpSubHeading);
        layoutHelp = findViewById(R.id.includeHelp);
        txtHelpSubHeading = findViewById(R.id.txtHelpSubHeading);
        spinnerCharts = findViewById(R.id.spinnerCharts);
        spinnerCharts.setOnItemSelectedListener(this);
        imgSpinnerDropdown = findViewById(R.id.imgSpinnerDropdown);
        txtMapsSpinner = findViewById(R.id.txtMapsSpinner);

        layoutProgress = findViewById(R.id.includeProgress);
        // The progress overlay starts visible. It is hidden either by a finished chart load or by
        // doErrorPopup.
        if (layoutProgress.getVisibility() != View.VISIBLE)
            layoutProgress.setVisibility(View.VISIBLE);
        txtProgressLoading = findViewById(R.id.txtProgressLoading);
        txtProgressLoading.setVisibility(View.INVISIBLE);
        layoutWebMiscError = findViewById(R.id.layoutWebMiscError);
        layoutWebMiscError.setVisibility(View.GONE);

        navMaps = findViewById(R.id.imgNavMaps);
        // Marks the maps icon as the current screen, removing any tint so the "on" image shows as
        // drawn.
        navMaps.setImageResource(R.drawable.ic_nav_map_on);
        navMaps.clearColorFilter();
        navMaps.setImageTintMode(null);

        navTropical = findViewById(R.id.imgNavTropical);

        // Turns the region code into its title. Only CPAC also dims and disables the tropical
        // icon.
        switch (selectedRegion) {
            case "ATL":
                currentRegion = getString(R.string.actionbarAtlanticBasin);
                break;
            case "PAC":
                currentRegion = getString(R.string.actionbarPacificBasin);
                break;
            case "CPAC":
                currentRegion = getString(R.string.actionbarCentralPacificBasin);
                navTropical.setAlpha(0.25f);
                navTropical.setClickable(false);
                break;
        }
        currentActivity = getString(R.string.headerMapsCharts);
        txtHeaderCurrent = findViewById(R.id.txtHeaderCurrent);
        txtHeaderCurrent.setText(currentActivity);
        txtActionSubTitle.setText(currentRegion);
        // Builds the loading text from two fixed fragments around the screen header.
        String loadingText = getString(R.string.progressLoading1) + currentActivity + getString(R.string.progressLoading2);
        misc.setLoadingText(txtProgressLoading, loadingText);
        txtHeaderWeb = findViewById(R.id.txtHeaderWeb);
        check = 0;
        setupLogoSpinner();
        setupWebViews();
        txtHeaderWeb.setText(getString(R.string.headerStormInformation));
    }

    /**
     * setActivityType takes the header text, so this must run after txtHeaderCurrent is set. The
     * region list comes from getIntents for this region and screen.
     */
    public void setupLogoSpinner() {
        getIntents.setActivityType(txtHeaderCurrent.getText().toString());
        spinnerActionRegion = findViewById(R.id.spinnerActionRegion);
        arrayRegionSpinner = getIntents.getRegions(selectedRegion, currentActivity);
        adapterRegionSpinner = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrayRegionSpinner);
        adapterRegionSpinner.setDropDownViewResource(R.layout.region_spinner_dropdown);
        spinnerActionRegion.setAdapter(adapterRegionSpinner);
        // Counts touches and returns false, so the spinner still handles the touch and opens
        // normally.
        spinnerActionRegion.setOnTouchListener((v, event) -> {
            check++;
            return false;
        });
        spinnerActionRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Context context = getApplicationContext();
                // Position 0 does nothing. This absorbs the callback that follows setting the
                // adapter. Position 1 opens the overview. Higher positions open the screen named
                // by the item's text.
                if (i == 1) {
                    startActivity(getIntents.goToActivity(context, "overview", layoutProgress));
                    finish();
                } else if (i > 1) {
                    startActivity(getIntents.getActivityIntent(context, adapterView.getSelectedItem().toString()));
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Configures four WebViews and starts a load chain. webMisc loads the chart list; its finish
     * handler fills the spinner, loads the chart and description, then loads storm info into the
     * same webMisc.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public void setupWebViews() {
        webHelpInfo = findViewById(R.id.webHelpInfo);
        webHelpInfo.getSettings().setJavaScriptEnabled(true);
        webHelpInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The help progress spinner appears only while the help page is on screen, and the
                // page is hidden during the load.
                if (misc.viewIsVis(webHelpInfo)) {
                    progressBarHelp.setVisibility(View.VISIBLE);
                    webHelpInfo.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Waits 500 ms for English and 1500 ms for any other language before showing the
                // loaded help page.
                int timeToWait = 500;
                if (!langValue.equals("en")) timeToWait = 1500;
                utils.logIt("webHelp URL", url);
                handler.postDelayed(() -> {
                    progressBarHelp.setVisibility(View.INVISIBLE);
                    webHelpInfo.setVisibility(View.VISIBLE);
                }, timeToWait);

            }

            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        // The default help page is preloaded so help mode opens with content ready.
        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));

        // Turning off the cache makes every chart load, including the reload in onResume, fetch
        // fresh content.
        webChart.clearCache(true);
        webChart.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webChart.getSettings().setJavaScriptEnabled(true);
        webChart.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webChart.getSettings().setSupportMultipleWindows(false);
        webChart.getSettings().setSupportZoom(false);
        webChart.setVerticalScrollBarEnabled(false);
        webChart.setHorizontalScrollBarEnabled(false);
        webChart.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The chart stays hidden until onPageFinished confirms its content.
                webChart.setVisibility(View.INVISIBLE);
                if (!utils.isInternetAvailable(getApplicationContext()))
                    doErrorPopup();
            }

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                doErrorPopup();
                layoutProgress.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                utils.logIt("webChart loaded", url);
                // evaluateJavascript returns the body HTML as a JSON-encoded string. The check
                // then looks for four error markers; the third must equal the whole string instead
                // of being contained in it.
                webChart.evaluateJavascript("(function(){return window.document.body.outerHTML})();", s -> {
                    s = utils.removeUTFCharacters(s).toString();
                    if (s.contains(getString(R.string.htmlError1)) || s.contains(getString(R.string.htmlError2)) || s.equals(getString(R.string.htmlError3)) || s.contains(getString(R.string.htmlError4))) {
                        doErrorPopup();
                    } else {
                        // A good load frees the chart choice, clears the retry counter, records the
                        // URL for the zoom view and reveals the chart after 2 s. The chart stays
                        // hidden from onPageStarted until then.
                        includeErrorPopup.setVisibility(View.GONE);
                        spinnerCharts.setEnabled(true);
                        errorCount = 0;
                        sp.edit().putString("zoomImage", webChart.getUrl()).apply();
                        handler.postDelayed(()->webChart.setVisibility(View.VISIBLE), 2000);
                        paused = false;
                    }
                });
                // Runs whatever the content check decides. The overlay hides 2 s after the page
                // finishes, and the loading text hides 2 s after that, 4 s in all.
                if (misc.viewIsVis(layoutProgress)) {
                    handler.postDelayed(() -> {
                        layoutProgress.setVisibility(View.GONE);
                        handler.postDelayed(() -> txtProgressLoading.setVisibility(View.INVISIBLE), 2000);
                    }, 2000);
                }
            }
        });

        // The description view gets the same no-cache, no-zoom, no-popup settings as the chart
        // view.
        webDescription.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webDescription.clearCache(true);
        webDescription.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webDescription.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webDescription.getSettings().setJavaScriptEnabled(true);
        webDescription.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webDescription.getSettings().setSupportMultipleWindows(false);
        webDescription.getSettings().setSupportZoom(false);
        webDescription.setVerticalScrollBarEnabled(false);
        webDescription.setHorizontalScrollBarEnabled(false);
        webDescription.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                layoutWebMiscError.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                utils.logIt("descriptionURL", url);
            }

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        // The sea-temperature info page loads once here and is shown only through showSeaSurfInfo.
        webSeaTempsInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                layoutWebMiscError.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                utils.logIt("webSeaTempsInfo", url);
            }

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        webSeaTempsInfo.loadUrl("http://www.chart-host.example/storms/misc_data/chart_info/Sea Surface Temperature small.html");

        // The storm-info URL is computed now, but it is loaded only after the chart list has been
        // parsed.
        includeWebView = findViewById(R.id.includeWebView);
        urlStormInfo = getURLs.getStormInfoURL(langValue);
        webMisc.clearCache(true);
        webMisc.getSettings().setDefaultTextEncodingName("UTF-8");
        webMisc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webMisc.getSettings().setJavaScriptEnabled(true);
        webMisc.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webMisc.getSettings().setSupportMultipleWindows(false);
        webMisc.getSettings().setBuiltInZoomControls(true);
        webMisc.getSettings().setSupportZoom(true);
        webMisc.setVerticalScrollBarEnabled(false);
        webMisc.setHorizontalScrollBarEnabled(false);
        // webMisc serves two pages in turn, and onPageFinished tells them apart by URL.
        webMisc.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webMisc.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                utils.logIt("webMisc", "Finished Loading: " + url);
                // Only the chart-list page is parsed. Any other page, such as the storm info
                // loaded at the end of the chain, is revealed 1.5 s after it finishes.
                if (url.contains("/chartlist-")) {
                    webMisc.evaluateJavascript("(function(){return window.document.body.outerHTML})();", s -> {
                        s = utils.removeUTFCharacters(s).toString();
                        Spanned spanned = Html.fromHtml(s);
                        // fromHtml drops the tags, and removing backslashes and quotes strips the
                        // JSON escaping. For example, text "Cone, Winds,Rain" becomes Cone,
                        // Winds,Rain, which splits on a comma plus optional spaces into three
                        // entries.
                        String mapChartsString = String.valueOf(spanned).replaceAll("\\\\", "").replaceAll("\"", "");
                        List<String> mapChartsList = Arrays.asList(mapChartsString.split(", *"));
                        sp.edit().putString("currentCHARTS", mapChartsString).apply();
                        // Copying into a LinkedList gives the adapter a resizable list. The list
                        // from Arrays.asList has a fixed size.
                        List<String> chartNames = new LinkedList<>(mapChartsList);
                        ArrayAdapter<String> chartAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_text, chartNames);
                        chartAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
                        spinnerCharts.setDropDownVerticalOffset(100);
                        // Setting the adapter triggers a selection callback that firstLoad
                        // absorbs. That is why the first chart is loaded explicitly below.
                        spinnerCharts.setAdapter(chartAdapter);

                        getAnimations.fadeInView(getApplicationContext(), spinnerCharts);
                        getAnimations.fadeInView(getApplicationContext(), imgSpinnerDropdown);
                        getAnimations.fadeInView(getApplicationContext(), txtMapsSpinner);
                        boolean savedZoom = sp.getBoolean("savedZoom", false);
                        int savedPosition = sp.getInt("savedChartsPosition", 0);
                        // When returning from zoom, the saved spinner position is restored.
                        // Position 6 also shows the sea-temperature panel.
                        if (savedZoom) {
                            spinnerCharts.setSelection(savedPosition);
                            selectedChart = spinnerCharts.getItemAtPosition(savedPosition).toString();
                            if (savedPosition == 6)
                                showSeaSurfInfo(true);
                        } else {
                            selectedChart = spinnerCharts.getItemAtPosition(0).toString();
                        }

                        // The description URL is keyed by the spinner position as text. The chart
                        // URL is keyed by the chart's name.
                        descriptionURL = getURLs.getChartsInfoURL(langValue, selectedRegion.toLowerCase(), String.valueOf(spinnerCharts.getSelectedItemPosition()));
                        chartURL = getURLs.getChartURL(selectedRegion.toLowerCase(), selectedChart);
                        webChart.loadUrl(chartURL);
                        webDescription.loadUrl(descriptionURL);
                        // Reusing webMisc for storm info replaces the list page. When storm info
                        // finishes without "/chartlist-" in its URL, the else branch reveals it.
                        webMisc.loadUrl(urlStormInfo);
                    });
                } else {
                    new Handler().postDelayed(() -> webMisc.setVisibility(View.VISIBLE), 1500);
                }
            }

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                doErrorPopup();
            }
        });
        // The list URL depends on the lower-cased region and the language. Loading it starts the
        // whole chain.
        urlCharts = getURLs.getChartsListURL(selectedRegion.toLowerCase(), langValue);
        webMisc.loadUrl(urlCharts);
    }

    /**
     * Disabling the chart spinner blocks new chart loads until a good chart load enables it again.
     * The progress overlay is hidden so the popup is reachable.
     */
    public void doErrorPopup() {
        spinnerCharts.setEnabled(false);
        includeErrorPopup.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
    }

    /**
     * true swaps the description for the sea-temperature panel and hides the info icon. false
     * hides the panel and brings the icon back but does not show the description again.
     */
    public void showSeaSurfInfo(boolean show) {
        if (show) {
            getAnimations.fadeOutView(this, webDescription);
            getAnimations.fadeInView(this, webSeaTempsInfo);
            getAnimations.fadeOutView(this, imgInfo);

        } else {
            getAnimations.fadeOutView(this, webSeaTempsInfo);
            getAnimations.fadeInView(this, imgInfo);
        }
    }

    //---Functions---//

    public void toggleMapsInfo() {
        // In help mode this only loads the info help page. Otherwise a visible description fades
        // out. For position 6 the sea panel appears only while the chart is visible. Any other
        // position swaps the panel out for the description.
        if (helpMode) {
            txtHelpSubHeading.setText(getString(R.string.tuHeaderMoreInfo));
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "charts_more_info"));
        } else {
            if (misc.viewIsVis(webDescription)) getAnimations.fadeOutView(this, webDescription);
            else if(spinnerCharts.getSelectedItemPosition() == 6){
                if(misc.viewIsVis(webChart))showSeaSurfInfo(true);

            }
            else {
                showSeaSurfInfo(false);
                getAnimations.fadeInView(this, webDescription);
            }
        }
    }

    /**
     * Stores the spinner position, chart name and current chart URL for the zoom screen, then
     * finishes this one. In help mode it only changes the help heading.
     */
    public void btnWebview() {
        Log.i(TAG, " btnWebview Tapped");
        sp.edit().putString("spinnerChartsPosition", String.valueOf(spinnerCharts.getSelectedItemPosition())).apply();
        if (helpMode) {
            txtHelpSubHeading.setText(getString(R.string.helpMapsAndChartsChartHeader));
        } else {
            sp.edit().putString("selectedChart", spinnerCharts.getSelectedItem().toString()).apply();
            sp.edit().putString("spinnerChartsPosition", String.valueOf(spinnerCharts.getSelectedItemPosition())).apply();
            sp.edit().putString("zoomImage", webChart.getUrl()).apply();
            utils.logIt("spinnerValue", spinnerCharts.getSelectedItem().toString());
            startActivity(getIntents.goToActivity(this, "zoom", layoutProgress));
            finish();
        }
    }

    /**
     * Toggles help mode. The overlay ids for the actionbar icons are added only when those icons
     * are visible, and the tropical overlay is added only outside CPAC. Entering sets the
     * highlight background on the info and zoom icons, and leaving sets it to null. Ids missing
     * from the layout are skipped by the null check.
     */
    public void btnHelpMode() {
        Integer[] hiddenIDs = {R.id.helpActionBarLogo, R.id.helpRegionOutlook, R.id.helpNavSatsHelp, R.id.helpNavMapsHelp, R.id.helpNavRegionHelp, R.id.helpNavMarineHelp, R.id.viewMapsSpinnerHelp, R.id.viewMapsMapHelp};
        List<Integer> hIDs = new ArrayList<>(Arrays.asList(hiddenIDs));
        if (misc.viewIsVis(actionIconNoAds)) hIDs.add(R.id.helpActionBarNoAds);
        if (misc.viewIsVis(actionIconIssue)) hIDs.add(R.id.helpActionBarIssue);
        if (!selectedRegion.equalsIgnoreCase("cpac")) hIDs.add(R.id.helpNavTropicalHelp);

        Drawable helpDraw = null;

        // The storm-info panel is slid away in both directions so it never covers the help
        // overlays.
        if (misc.viewIsVis(includeWebView)) getAnimations.slideDownHide(this, includeWebView);
        // 1 shows the help overlays, 0 hides them
        int visibility = 0;
        if (!helpMode) {
            helpDraw = ContextCompat.getDrawable(Objects.requireNonNull(this.getApplication()), R.drawable.bg_blue_yellow_border_rounded_shadowed);
            txtActionSubTitle.setText(getString(R.string.tuDefault));
            txtHelpSubHeading.setText(getString(R.string.tuDefault));
            getAnimations.slideDownShow(this, layoutHelp);
            helpMode = true;
            visibility = 1;
        } else {
            txtActionSubTitle.setText(getString(R.string.actionbarMapsandCharts));
            getAnimations.slideUpHide(this, layoutHelp);
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));
            helpMode = false;
        }
        imgInfo.setBackground(helpDraw);
        imgZoom.setBackground(helpDraw);
        for (Integer id : hIDs) {
            View vizView = findViewById(id);
            if (vizView != null) utils.viewVis(vizView, visibility);
        }
    }

    //---Menu Items---//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the ids that onOptionsItemSelected tests for.
        menu.add(Menu.NONE, 1, 1, misc.menuIconWithText(getResources().getDrawable(R.drawable.action_help), getString(R.string.menuHelp)));
        menu.add(Menu.NONE, 2, 2, misc.menuIconWithText(getResources().getDrawable(R.drawable.app_icon), getString(R.string.menuInfo)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // A visible description is faded out before either menu item is handled.
        if (utils.isInternetAvailable(this)) {
            if (misc.viewIsVis(webDescription)) getAnimations.fadeOutView(this, webDescription);
            int id = item.getItemId();
            if (id == 1) {
                btnHelpMode();
                return true;
            }
            if (id == 2) {
                // The info item does nothing in help mode but is still reported as handled.
                if(!helpMode) {
                    if (misc.viewIsVis(includeWebView)) {
                        getAnimations.slideUpHide(this, includeWebView);
                    } else {
                        showStormInformation();
                    }
                }
                return true;

            }
        } else doErrorPopup();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignored while the progress overlay is visible. Otherwise the first match wins: the
     * storm-list error leaves the task, an open storm panel closes, help mode ends, the
     * description toggles through imgInfo, and the default goes to the region screen.
     */
    @Override
    public void onBackPressed() {
        // openTropical is cleared on every back press, whichever branch runs.
        sp.edit().putBoolean("openTropical", false).apply();
        if (!misc.viewIsVis(layoutProgress)) {
            if (misc.viewIsVis(layoutWebMiscError)) {
                finishAffinity();
                finish();
                utils.logIt("line", "621");
            } else if (misc.viewIsVis(includeWebView)) {
                showStormInformation();
            } else if (misc.viewIsVis(layoutHelp)) {
                btnHelpMode();
            } else if (misc.viewIsVis(webDescription)) {
                imgInfo.performClick();
            } else {
                navLoad("region");
            }
        }
    }

    /**
     * Marks the screen as paused for onResume and leaves help mode so it does not persist across
     * pauses. Ads are paused only when not paid.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (!isPaid) adView.pause();
        if (helpMode) btnHelpMode();
        misc.doPause(layoutProgress, includeWebView, txtProgressLoading);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (utils.isInternetAvailable(this)) {
            if (paused) {
                String loadingText = getString(R.string.progressUpdating) + currentActivity + getString(R.string.progressLoading2);
                txtProgressLoading.setText(loadingText);
                txtProgressLoading.setVisibility(View.VISIBLE);
                if (!isPaid) adView.resume();
            }
            if (!sp.getBoolean("savedZoom", false)) {
                webChart.reload();
            } else {
                utils.logIt("Saved Zoom", " \n\n------------------------------"
                        + "\n|  savedZoom = true"
                        + "\n|  savedZoomType = " + sp.getInt("savedZoomType", 0)
                        + "\n|  savedBandsPosition (0) = " + sp.getInt("savedBandsPosition", 0)
                        + "\n|  savedLocationPosition (0) = " + sp.getInt("savedLocationPosition", 0)
                        + "\n|  savedCimssPosition (1) = " + sp.getInt("savedCimssPosition", 0)
                        + "\n|  savedChartsPosition (2) = " + sp.getInt("savedChartsPosition", 0)
                        + "\n------------------------------\n\n");
            }
        } else doErrorPopup();

    }

    //---Misc---//

    public void checkAds() {
        // Looks up the actionbar views again and lets utils.checkAds decide ad and title
        // presentation from the paid and subscription flags.
        adView = findViewById(R.id.adView);
        actionIconNoAds = findViewById(R.id.actionIconNoAds);
        TextView txtActionTitle = findViewById(R.id.txtActionTitle);
        TextView txtActionSubtitle = findViewById(R.id.txtActionSubTitle);
        boolean isSub = sp.getBoolean("isSub", false);
        utils.checkAds(this, adView, actionIconNoAds, txtActionTitle, txtActionSubtitle, isPaid, isSub);
    }

    /**
     * Slides the storm-info panel up or down according to its current visibility.
     */
    public void showStormInformation() {
        if (misc.viewIsVis(includeWebView)) getAnimations.slideDownHide(this, includeWebView);
        else getAnimations.slideDownShow(this, includeWebView);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (!firstLoad) {
            sp.edit().putString("selectedChart", selectedChart).apply();
            selectedChart = spinnerCharts.getSelectedItem().toString();
            chartURL = getURLs.getChartURL(selectedRegion.toLowerCase(), selectedChart);
            webChart.loadUrl(chartURL);
            descriptionURL = getURLs.getChartsInfoURL(langValue, selectedRegion.toLowerCase(), String.valueOf(spinnerCharts.getSelectedItemPosition()));
            webDescription.loadUrl(descriptionURL);
            boolean showInfo = false;
            // The test runs on the encoded URL text, so a space must appear as %20 for these to
            // match. The chart WebView may still report the previous page until the new one starts.
            if(chartURL.contains("Sea%20Surface%20Temperature") || chartURL.contains("%20Mar") || chartURL.contains("%20Mer") || chartURL.contains("%20Mar")){
                showInfo = true;
            }
            showSeaSurfInfo(showInfo);
        } else firstLoad = false;
    }

    /**
     * Removing savedZoom means the next screen starts fresh. In help mode, the nav help page and
     * its header load instead. Otherwise the target screen opens, except for "charts", which
     * equals TAG and so stays here.
     */
    public void navLoad(String activity) {
        sp.edit().remove("savedZoom").apply();
        String navText = null;
        switch (activity) {
            case "sats":
                navText = getString(R.string.helpRegionSatelliteImagesHeader);
                break;
            case "charts":
                navText = getString(R.string.helpRegionMapsAndChartsHeader);
                break;
            case "region":
                navText = getString(R.string.tuHeaderRegion);
                break;
            case "marine":
                navText = getString(R.string.helpRegionMarineForecastsHeader);
                break;
            case "tropical":
                navText = getString(R.string.helpTropicalForecastHeader);
                break;
        }
        if (helpMode) {
            txtHelpSubHeading.setText(navText);
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "nav_" + activity));
        } else if (!TAG.equals(activity)) {
            startActivity(getIntents.goToActivity(this, activity, layoutProgress));
            finish();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (helpMode) btnHelpMode();
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

}
