/*
 * Shows the regional overview screen for the selected storm basin: an outlook page, counts of
 * active storms by type read from a second page's HTML, an issue flag fetched by a third page, and
 * a help panel. onCreate reads the shared preferences and intent extras. addItems then binds the
 * views, builds the region's URLs and calls setupWebViews, which loads every WebView. Each WebView
 * client scans finished pages for error markers and raises the retry popup, and doWebActiveReload
 * rechecks and reloads pages on webActive. While helpMode is set, taps load help pages instead of
 * navigating, and navLoad leaves for other screens and finishes this one.
 */
package net.ralverex.trackit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.models.ProductInfo;
import games.moisoni.google_iab.models.PurchaseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.ralverex.trackit.includes.getAnimations;
import net.ralverex.trackit.includes.getIntents;
import net.ralverex.trackit.includes.getURLs;
import net.ralverex.trackit.includes.misc;
import net.ralverex.trackit.includes.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the spinner and touch listener interfaces itself, but its own onItemSelected does
 * nothing; the action-bar spinner gets a separate listener in setupLogoSpinner.
 */
@SuppressWarnings("NullableProblems")
public class activity_overviewRegion extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
    private BillingConnector billingConnector;
    boolean booSub, booPaid;
    ImageView actionIconIssue, actionIconLogo, actionIconNoAds, imgZoom, imgInfo;
    ImageView navMaps, navMarine, navRegion, navSats, navTropical;
    RelativeLayout includeWebView, layoutHelp, layoutRegionStormInfo;
    ConstraintLayout includeErrorPopup;
    ConstraintLayout layoutProgress;
    ConstraintLayout layoutRegionStormsParent;
    ImageView imgPotential, imgDepression, imgStorm, imgHurricanes;
    RelativeLayout layoutNavBarParent, layoutOverview, layoutWebMiscError;
    /**
     * helpMode flips only in btnHelpMode. paused is set in onPause and cleared by doLoadingScreen,
     * so onResume can tell a return from a first start. goBack lets navLoad reopen this same
     * screen for another region, and fromWidget makes back close the whole task.
     */
    boolean helpMode = false, isPaid, isSub, paused = false, noNet = false, goBack = false, fromWidget = false;
    Spinner spinnerActionRegion;
    Button btnWeb, btnWebRetry;
    String activeRegion, lang, langValue, urlActive, urlOutlook, urlStormInfo, urlLocationsPAC, urlLocationsATL, urlLocationsCPAC,
            urlCIMSS1, urlCIMSS2, urlCIMSS3, urlNOAA1, urlNOAA2, urlErrorCheck, urlErrorLog, viewSubtitle;
    ArrayList<String> arrayRegionSpinner;
    ArrayAdapter<String> adapterRegionSpinner;
    TextView txtActionSubTitle, txtDepressionCount, txtHeaderCurrent, txtHeaderWeb, txtHurricaneCount, txtPotentialCount, txtHelpSubHeading,
            txtCurrentlyMonitoring, txtProgressLoading, txtStormCount, txtDeactivate;
    TextView txtWebErrorMessage;
    AdView adView;
    WebView webActive, webHelpInfo, webMisc, webOverview;
    int trackType;
    SharedPreferences sp;
    /**
     * Doubles as this screen's destination name: navLoad compares it with its argument, and it is
     * also passed to the URL builders and log calls.
     */
    final String TAG = "region";
    Handler handler;
    /**
     * errorCount counts failed retries from the error popup and is reset to 0 by any clean outlook
     * or help page; webViewCount mirrors the "webViewCount" preference used by doWebActiveReload.
     */
    int check = 0, errorCount = 0, webViewCount = 0;
    int runningBilling = 0;
    List<PurchaseInfo> purchasedInfoList = new ArrayList<>();
    List<ProductInfo> fetchedProductInfoList = new ArrayList<>();
    ProgressBar progressBarHelp;
    /**
     * Bottom navigation taps. The tropical screen is skipped for the central Pacific region,
     * matching the dimmed icon set in doLoadingScreen. Without a connection every tap only shows
     * the error popup.
     */
    View.OnClickListener navListener = view -> {
        int vId = view.getId();

        if (utils.isInternetAvailable(this)) {
            if (vId == R.id.imgNavSats) navLoad("sats");
            if (vId == R.id.imgNavMaps) navLoad("charts");
            if (vId == R.id.imgNavRegion) navLoad("region");
            if (vId == R.id.imgNavMarine) navLoad("marine");
            if (vId == R.id.imgNavTropical && !activeRegion.equalsIgnoreCase("cpac")) navLoad("tropical");
        } else {
            doErrorPopup();
        }
    };
    /**
     * Body taps: the outlook button opens zoom and the storm-count strip opens the storm panel.
     * The help panel, its subheading or the deactivate text each toggle help mode.
     */
    View.OnClickListener regionListener = view -> {
        int vId = view.getId();

        if (utils.isInternetAvailable(this)) {
            if (vId == R.id.btnRegionOutlook) btnOutlook();
            if (vId == R.id.layoutRegionStormsParent) btnActiveStorms();
            if (vId == R.id.includeHelp || vId == R.id.txtHelpSubHeading || vId == R.id.txtDeactivate) btnHelpMode();
        } else {
            doErrorPopup();
        }
    };
    /**
     * Action bar icons. In help mode each icon loads its own help page into webHelpInfo instead of
     * acting.
     */
    View.OnClickListener actionListener = view -> {
        int vId = view.getId();

        if (utils.isInternetAvailable(this)) {
            if (vId == R.id.actionIconLogo) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuFastNav));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "nav_fast_nav"));
                } else {
                    // Outside help mode the logo opens the region spinner built in
                    // setupLogoSpinner.
                    spinnerActionRegion.performClick();
                }
            }
            if (vId == R.id.actionIconNoAds) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuRemoveAds));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "remove_ads"));
                } else {
                    utils.logIt(TAG, " iconNoAds");
                    // commit() writes synchronously, so the flag is stored before the overview
                    // screen starts and this one finishes.
                    sp.edit().putString("returnNoADS", "OK").commit();
                    startActivity(getIntents.goToActivity(this, "overview", layoutProgress));
                    finish();
                }
            }
            if (vId == R.id.actionIconIssue) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.errorHeader));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "known_issue"));
                } else if (misc.viewIsVis(includeWebView)) {
                    includeWebViewSlide("upOut", "http://www.tracker-host.example/storms/misc_data/blank.php");
                    includeWebView.setVisibility(View.GONE);
                } else {
                    txtHeaderWeb.setText(getString(R.string.errorHeader));
                    includeWebViewSlide("down", urlErrorLog);
                }
            }
        } else {
            doErrorPopup();
        }
    };
    final View.OnClickListener errorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Check for Network
            if (utils.isInternetAvailable(getApplicationContext())) {
                utils.logIt("Network?", String.valueOf(utils.isInternetAvailable(getApplicationContext())));
                layoutProgress.setVisibility(View.VISIBLE);
                includeErrorPopup.setVisibility(View.GONE);
                // Retries by reloading each view's current URL; Objects.requireNonNull throws if a
                // view has no URL yet.
                webOverview.loadUrl(Objects.requireNonNull(webOverview.getUrl()));
                webActive.loadUrl(Objects.requireNonNull(webActive.getUrl()));
                webHelpInfo.loadUrl(Objects.requireNonNull(webHelpInfo.getUrl()));
            } else {
                // Escalation with no network: the first tap sets errorCount to 1 and shows the
                // first message. The second shows the second message and turns the button into a
                // red restart. The third restarts from the splash screen. A clean page load sets
                // the count back to 0.
                errorCount++;
                utils.logIt("errorCount", String.valueOf(errorCount));

                if (errorCount == 1) {
                    txtWebErrorMessage.setText(getString(R.string.webErrorText1));
                } else if (errorCount == 2) {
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


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("saved_information", MODE_PRIVATE);
        lang = sp.getString("lang", "en");
        isPaid = sp.getBoolean("isPaid", false);
        langValue = sp.getString("lang", "").toLowerCase();
        // Starts this screen with a fresh reload budget for doWebActiveReload.
        sp.edit().remove("webViewCount").apply();

        Bundle extras = getIntent().getExtras();
        // A widget launch sets fromWidget so that back closes the task. A region extra is stored
        // upper-case and overrides the saved region.
        if (extras != null) {
            if ("widget".equals(extras.getString("from"))) fromWidget = true;

            if (extras.getString("region") != null)
                sp.edit().putString("selectedRegion", Objects.requireNonNull(extras.getString("region")).toUpperCase()).apply();
        }
        // Read back lower-case so that the switch cases, the cpac checks and the back-navigation
        // comparison all match.
        activeRegion = sp.getString("selectedRegion", "atl").toLowerCase();

        int splashAtlCount, splashPacCount, splashCpacCount;
        int activeCount = 0;

        misc.setLang(this);

        getIntents.initResources(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            getSupportActionBar().setBackgroundDrawable(getAnimations.getColorDrawable(this, "black"));
        }

        setContentView(R.layout.layout_overview_region);
        // addItems needs sp and activeRegion set above, because it reads preferences and builds
        // the region URLs from them.
        addItems();

        // Counts saved as strings under the splash keys; they fill the monitoring line until
        // webActive finishes and replaces it with a live count.
        splashAtlCount = Integer.parseInt(sp.getString("splashATLcount", "0"));
        splashPacCount = Integer.parseInt(sp.getString("splashPACcount", "0"));
        splashCpacCount = Integer.parseInt(sp.getString("splashCPACcount", "0"));

        // activeRegion is stored lower-case
        switch (activeRegion) {
            case "atl": {
                activeCount = splashAtlCount;
                break;
            }
            case "pac": {
                activeCount = splashPacCount;
                break;
            }
            case "cpac": {
                activeCount = splashCpacCount;
                break;
            }
        }
        // Example: two Atlantic storms give regionCurrently1 + "2" + regionCurrently2, and a count
        // of exactly 1 takes regionCurrently3 instead. A region outside the three cases leaves the
        // count at 0.
        String oneStorm;
        if (activeCount == 1) {
            oneStorm = getString(R.string.regionCurrently3);
        } else {
            oneStorm = getString(R.string.regionCurrently2);
        }
        String activeRegionText = getString(R.string.regionCurrently1) + activeCount + oneStorm;
        txtCurrentlyMonitoring.setText(activeRegionText);
    }

    /**
     * Binds every view and listener, reads the outlook type and network flag, builds the URLs for
     * activeRegion and langValue, then starts the WebViews. The order matters: setupWebViews loads
     * the URLs built here, and checkAds assigns adView, which onPause and onResume use when the
     * user has not paid.
     */
    public void addItems() {
        btnWebRetry = findViewById(R.id.btnWebRetry);
        btnWebRetry.setOnClickListener(errorListener);
        txtWebErrorMessage = findViewById(R.id.txtWebErrorMessage);
        includeErrorPopup = findViewById(R.id.includeErrorPopup);
        langValue = sp.getString("lang", "").toLowerCase();
        handler = new Handler(Looper.getMainLooper());
        arrayRegionSpinner = new ArrayList<>();
        sp.edit().putString("fromActivity", "region").apply();
        // Outlook type passed to the outlook URL builder; it is 2 when none was saved.
        trackType = sp.getInt("SavedOutlookNum", 2);
        noNet = sp.getBoolean("noNet", false);
        progressBarHelp = findViewById(R.id.progressBarHelp);
        imgZoom = findViewById(R.id.imgZoom);
        imgInfo = findViewById(R.id.imgInfo);
        imgZoom.setVisibility(View.INVISIBLE);
        imgInfo.setVisibility(View.INVISIBLE);
        layoutRegionStormInfo = findViewById(R.id.layoutRegionStormInfo);
        layoutOverview = findViewById(R.id.layoutRegionOutlook);
        actionIconLogo = findViewById(R.id.actionIconLogo);
        actionIconNoAds = findViewById(R.id.actionIconNoAds);
        actionIconIssue = findViewById(R.id.actionIconIssue);
        actionIconLogo.setOnClickListener(actionListener);
        actionIconNoAds.setOnClickListener(actionListener);
        actionIconIssue.setOnClickListener(actionListener);
        txtActionSubTitle = findViewById(R.id.txtActionSubTitle);
        txtHeaderCurrent = findViewById(R.id.txtHeaderCurrent);
        txtHeaderCurrent.setText(getString(R.string.headerRegionalOverview));
        txtHeaderWeb = findViewById(R.id.txtHeaderWeb);
        btnWeb = findViewById(R.id.btnRegionOutlook);
        imgDepression = findViewById(R.id.imgRegionDepression);
        imgHurricanes = findViewById(R.id.imgRegionHurricane);
        navRegion = findViewById(R.id.imgNavRegion);
        navRegion.setImageResource(R.drawable.ic_nav_region_on);
        navRegion.clearColorFilter();
        navRegion.setImageTintMode(null);
        navTropical = findViewById(R.id.imgNavTropical);
        imgPotential = findViewById(R.id.imgRegionPotential);
        imgStorm = findViewById(R.id.imgRegionTropicalStorm);
        includeWebView = findViewById(R.id.includeWebView);
        layoutRegionStormsParent = findViewById(R.id.layoutRegionStormsParent);
        layoutHelp = findViewById(R.id.includeHelp);
        layoutHelp.setVisibility(View.GONE);
        layoutProgress = findViewById(R.id.includeProgress);
        layoutNavBarParent = findViewById(R.id.includeNavBar);
        layoutWebMiscError = findViewById(R.id.layoutWebMiscError);
        txtCurrentlyMonitoring = findViewById(R.id.txtRegionMonitoring);
        txtDepressionCount = findViewById(R.id.txtRegionDepressionCount);
        txtDeactivate = findViewById(R.id.txtDeactivate);
        txtDeactivate.setOnClickListener(regionListener);
        txtHelpSubHeading = findViewById(R.id.txtHelpSubHeading);
        txtHurricaneCount = findViewById(R.id.txtRegionHurricaneCount);
        txtPotentialCount = findViewById(R.id.txtRegionPotentialCount);
        txtProgressLoading = findViewById(R.id.txtProgressLoading);
        txtProgressLoading.setVisibility(View.INVISIBLE);
        txtStormCount = findViewById(R.id.txtRegionTropicalStormCount);
        webActive = findViewById(R.id.webActive);
        webMisc = findViewById(R.id.webMisc);
        webOverview = findViewById(R.id.webRegionOutlook);
        // Every URL depends on activeRegion and langValue, so both must already be set. The
        // error-check URL is later compared with finished page URLs in the webActive and webMisc
        // clients.
        urlActive = getURLs.getRegionActiveURL(langValue, activeRegion);
        urlOutlook = getURLs.getOutlookURL(TAG, activeRegion, trackType);
        urlStormInfo = getURLs.getStormInfoURL(langValue);
        urlErrorCheck = getURLs.getErrorCheckURL(activeRegion, TAG);
        urlErrorLog = getURLs.getErrorLogURL(langValue, activeRegion, TAG);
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
        btnWeb.setOnClickListener(regionListener);
        layoutRegionStormsParent.setOnClickListener(regionListener);
        layoutHelp.setOnClickListener(regionListener);
        navRegion.clearColorFilter();
        navRegion.setImageResource(R.drawable.ic_nav_region_on);
        navRegion.setImageTintMode(null);
        includeWebView.setVisibility(View.GONE);
        txtHeaderCurrent.setText(getString(R.string.headerRegionalOverview));
        setupWebViews();
        check = 0;

        // setupLogoSpinner reads txtHeaderCurrent's text, so it runs after that header is set
        // above.
        setupLogoSpinner();
        checkAds();
    }


    /**
     * Fills the action-bar spinner from getIntents.getRegions and switches screens on a choice.
     * Position 0 is ignored, which also absorbs the call a Spinner makes for its initial
     * selection. Position 1 opens the overview, and any later position is mapped to an intent by
     * its item text; each switch finishes this activity.
     */
    public void setupLogoSpinner() {
        String actionBarText = txtHeaderCurrent.getText().toString();
        getIntents.setActivityType(actionBarText);
        actionBarText = getString(R.string.headerRegionalOverview);
        spinnerActionRegion = findViewById(R.id.spinnerActionRegion);
        arrayRegionSpinner = getIntents.getRegions(activeRegion, actionBarText);
        adapterRegionSpinner = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrayRegionSpinner);
        adapterRegionSpinner.setDropDownViewResource(R.layout.region_spinner_dropdown);
        spinnerActionRegion.setAdapter(adapterRegionSpinner);
        spinnerActionRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Context context = getApplicationContext();
                if (position == 1) {
                    startActivity(getIntents.goToActivity(context, "overview", layoutProgress));
                    finish();
                } else if (position > 1) {
                    String activityCaller = parentView.getSelectedItem().toString();
                    Intent intent = getIntents.getActivityIntent(context, activityCaller);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * Configures and loads four WebViews: help, outlook, active storms and misc. Their clients
     * share one pattern: hide the view when a page starts, read the body's outerHTML when it
     * finishes, and call doErrorPopup when an error marker is present.
     */
    public void setupWebViews() {
        webHelpInfo = findViewById(R.id.webHelpInfo);
        webHelpInfo.getSettings().setJavaScriptEnabled(true);
        webHelpInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (misc.viewIsVis(webHelpInfo)) {
                    getAnimations.fadeInView(getApplicationContext(), progressBarHelp);
                    webHelpInfo.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Non-English help pages get 1.5 s instead of 0.5 s before the progress bar fades
                // out and the page fades in.
                int delay = 500;
                if (!langValue.equals("en")) delay = 1500;
                utils.logIt("webHelp URL", url);
                handler.postDelayed(() -> {
                    getAnimations.fadeOutView(getApplicationContext(), progressBarHelp);
                    getAnimations.fadeInView(getApplicationContext(), webHelpInfo);
                }, delay);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));

        // This client handles webHelpInfo's later page events. It hides the view when a page
        // starts and shows it again only once the body passes the marker check, which also resets
        // errorCount.
        webHelpInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webHelpInfo.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // evaluateJavascript hands back the result JSON-encoded as a quoted string. The
                // third marker must equal the whole result; the others are matched as substrings.
                view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {
                    String result = utils.removeUTFCharacters(html).toString();
                    // Check for Missed DOM Injection
                    if (result.contains(getString(R.string.htmlError1)) ||
                            result.contains(getString(R.string.htmlError2)) ||
                            result.equals(getString(R.string.htmlError3)) ||
                            result.contains(getString(R.string.htmlError4))) {
                        doErrorPopup();
                    } else {

                        if (!misc.viewIsVis(webHelpInfo)) {
                            webHelpInfo.setVisibility(View.VISIBLE);
                        }
                        errorCount = 0;
                    }
                });
            }
        });

        // The outlook page is scaled to the view width with zoom and scrollbars off; it is
        // enlarged through btnOutlook on the zoom screen instead.
        webOverview.getSettings().setJavaScriptEnabled(true);
        webOverview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webOverview.getSettings().setSupportMultipleWindows(false);
        webOverview.getSettings().setSupportZoom(false);
        webOverview.getSettings().setLoadWithOverviewMode(true);
        webOverview.getSettings().setUseWideViewPort(true);
        webOverview.setVerticalScrollBarEnabled(false);
        webOverview.setHorizontalScrollBarEnabled(false);
        webOverview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webOverview.setVisibility(View.INVISIBLE);
                // A page start without a connection raises the popup at once rather than waiting
                // for the load to fail.
                if (!utils.isInternetAvailable(getApplicationContext())) {
                    doErrorPopup();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                doErrorPopup();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This check adds a fifth marker that the other clients do not test.
                view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {
                    String result = utils.removeUTFCharacters(html).toString();
                    // Check for Missed DOM Injection
                    if (result.contains(getString(R.string.htmlError1)) ||
                            result.contains(getString(R.string.htmlError2)) ||
                            result.equals(getString(R.string.htmlError3)) ||
                            result.contains(getString(R.string.htmlError4)) ||
                            result.contains(getString(R.string.htmlError5))) {
                        doErrorPopup();
                    } else {
                        includeErrorPopup.setVisibility(View.GONE);
                        webOverview.setVisibility(View.VISIBLE);
                        errorCount = 0;
                    }
                });
                // Runs right after the script is queued, not in its callback, so the progress
                // overlay fades whether or not the page then fails the check.
                if (misc.viewIsVis(layoutProgress)) {
                    getAnimations.fadeOutView(getApplicationContext(), layoutProgress);
                }
            }
        });
        webOverview.loadUrl(urlOutlook);

        // Caching is off so that each load and reload fetches current storm data.
        webActive.clearCache(true);
        webActive.getSettings().setDefaultTextEncodingName("UTF-8");
        webActive.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webActive.getSettings().setJavaScriptEnabled(true);
        webActive.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webActive.getSettings().setSupportMultipleWindows(false);
        webActive.getSettings().setBuiltInZoomControls(true);
        webActive.getSettings().setSupportZoom(true);
        webActive.setVerticalScrollBarEnabled(false);
        webActive.setHorizontalScrollBarEnabled(false);
        webActive.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webActive.setVisibility(View.INVISIBLE);
                if (!utils.isInternetAvailable(getApplicationContext())) {
                    doErrorPopup();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                doErrorPopup();

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                utils.logIt("webActive url", url);
                webViewCount = sp.getInt("webViewCount", 0);
                // Counting runs only when the view holds the active-storms URL, not the
                // error-check page; requireNonNull throws if getUrl returns null.
                if (Objects.requireNonNull(webActive.getUrl()).equals(urlActive)) {
                    webActive.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {
                        // Count the active storms by type

                        String result = utils.removeUTFCharacters(html).toString();
                        // Each storm of a type is one tag occurrence. Example: a body with one
                        // <potential> and two <hurricane> tags shows 1, 0, 0 and 2, for a total of
                        // 3.
                        int countDepression = StringUtils.countMatches(result, "<depression>");
                        int countTropicalStorms = StringUtils.countMatches(result, "<tropicalstorm>");
                        int countHurricanes = StringUtils.countMatches(result, "<hurricane>");
                        int countPotentials = StringUtils.countMatches(result, "<potential>");
                        int countAll;

                        txtPotentialCount.setText(String.valueOf(countPotentials));
                        txtDepressionCount.setText(String.valueOf(countDepression));
                        txtStormCount.setText(String.valueOf(countTropicalStorms));
                        txtHurricaneCount.setText(String.valueOf(countHurricanes));

                        // Icons and text colours switch to the active style only for nonzero
                        // counts; a count of 0 leaves the current style as it is.
                        if (countPotentials != 0) {
                            imgPotential.setImageResource(R.drawable.storm_potential_active);
                            txtPotentialCount.setTextColor(getResources().getColor(R.color.regionStormCountTextColorActive));
                        }
                        if (countDepression != 0) {
                            imgDepression.setImageResource(R.drawable.storm_depression_active);
                            txtDepressionCount.setTextColor(getResources().getColor(R.color.regionStormCountTextColorActive));
                        }
                        if (countTropicalStorms != 0) {
                            imgStorm.setImageResource(R.drawable.storm_storm_active);
                            txtStormCount.setTextColor(getResources().getColor(R.color.regionStormCountTextColorActive));
                        }
                        if (countHurricanes != 0) {
                            imgHurricanes.setImageResource(R.drawable.storm_hurricane_active);
                            txtHurricaneCount.setTextColor(getResources().getColor(R.color.regionStormCountTextColorActive));
                        }
                        countAll = countPotentials + countDepression + countTropicalStorms + countHurricanes;
                        String oneStorm;
                        if (countAll == 1) {
                            oneStorm = getString(R.string.regionCurrently3);
                        } else {
                            oneStorm = getString(R.string.regionCurrently2);
                        }
                        String activeStorms = getString(R.string.regionCurrently1) + countAll + oneStorm;
                        txtCurrentlyMonitoring.setText(activeStorms);

                    });
                }

                // Every finished page on webActive, whatever its URL, gets the delayed marker
                // check and a possible reload.
                doWebActiveReload(view);

                // When this view holds the error-check page, a body containing "true" shows the
                // issue icon and any other body hides it.
                if (url.equals(urlErrorCheck)) {
                    webActive.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {
                        String result = utils.removeUTFCharacters(html).toString();

                        if (result.contains("true")) {
                            actionIconIssue.setVisibility(View.VISIBLE);
                        } else {
                            actionIconIssue.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });
        sp.edit().putBoolean("noReload", true).apply();
        webActive.loadUrl(urlActive);

        // webMisc first loads the error-check page. When that page finishes, the client sets the
        // issue icon and then loads the storm-info page; other pages are revealed 1.5 s after they
        // finish.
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
        webMisc.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webMisc.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                doErrorPopup();

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                utils.logIt("webMisc url", url);

                view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {
                    String result = utils.removeUTFCharacters(html).toString();
                    // Check for Missed DOM Injection

                    result = misc.html2text(result);
                    // Unlike the other clients, the markers here are matched against the page text
                    // produced by html2text, not against the markup.
                    if (result.contains(getString(R.string.htmlError1)) ||
                            result.contains(getString(R.string.htmlError2)) ||
                            result.equals(getString(R.string.htmlError3)) ||
                            result.contains(getString(R.string.htmlError4))) {
                        doErrorPopup();
                    }
                });
                if (url.equals(urlErrorCheck)) {
                    webMisc.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {
                        String result = utils.removeUTFCharacters(html).toString();
                        if (result.contains("true")) {
                            actionIconIssue.setVisibility(View.VISIBLE);
                        } else {
                            actionIconIssue.setVisibility(View.INVISIBLE);
                        }
                    });
                    webMisc.loadUrl(urlStormInfo);
                } else {
                    // Uses a new Handler rather than the shared field, so
                    // handler.removeCallbacksAndMessages does not cancel this reveal.
                    new Handler().postDelayed(() -> {
                        webMisc.setVisibility(View.VISIBLE);
                    }, 1500);
                }


            }
        });
        webMisc.loadUrl(urlErrorCheck);


    }

    /**
     * Shows the retry popup over a hidden outlook and removes the progress overlay. It is called
     * on client failures and on taps made without a connection, and the popup's button runs
     * errorListener.
     */
    public void doErrorPopup() {
        includeErrorPopup.setVisibility(View.VISIBLE);
        webOverview.setVisibility(View.INVISIBLE);
        layoutProgress.setVisibility(View.GONE);

    }

    /**
     * Two items: Menu.FIRST opens help and Menu.FIRST + 1 opens the storm information;
     * onOptionsItemSelected dispatches on these ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, 1, misc.menuIconWithText(getResources().getDrawable(R.drawable.action_help), getString(R.string.menuHelp)));
        menu.add(Menu.NONE, Menu.FIRST + 1, 2, misc.menuIconWithText(getResources().getDrawable(R.drawable.app_icon), getString(R.string.menuInfo)));
        return true;
    }

    /**
     * Without a connection any item shows the error popup and falls through to the default
     * handling. In help mode the information item does nothing but is still reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (utils.isInternetAvailable(getApplicationContext())) {
            switch (item.getItemId()) {
                // Help window
                case Menu.FIRST:
                    btnHelpMode();
                    return true;
                // View Information Url
                case Menu.FIRST + 1:
                    if (!helpMode) {
                        // If the storm panel is open it slides away first, and 300 ms later
                        // webMisc loads the storm info while the web panel slides in. Otherwise
                        // the web panel toggles.
                        if (misc.viewIsVis(layoutRegionStormInfo)) {
                            getAnimations.slideDownHide(this, layoutRegionStormInfo);
                            handler.postDelayed(() -> {
                                webMisc.loadUrl(urlStormInfo);
                                txtHeaderWeb.setText(getString(R.string.headerStormInformation));
                                getAnimations.slideDownShow(this, includeWebView);
                            }, 300);

                        } else if (misc.viewIsVis(includeWebView)) {
                            getAnimations.slideUpHide(this, includeWebView);
                        } else {
                            getAnimations.slideDownShow(this, includeWebView);
                        }
                    }
                    return true;
                default:
                    break;
            }
        } else {
            doErrorPopup();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Toggles help mode. The storm and web panels close first. The overlay list then takes the
     * fixed ids, plus the no-ads and issue icons when they are visible and the tropical nav
     * outside cpac. After 400 ms utils.viewVis gives each overlay that exists mode 1 on entry or 0
     * on exit.
     */
    public void btnHelpMode() {
        List<Integer> views = Arrays.asList(R.id.helpActionBarLogo,
                R.id.helpRegionOutlook,
                R.id.helpNavSatsHelp,
                R.id.helpNavMapsHelp,
                R.id.helpNavRegionHelp,
                R.id.helpNavMarineHelp,
                R.id.helpRegionStormCountHelp
        );
        List<Integer> helpViews = new ArrayList<>(views);
        int mode;
        if (misc.viewIsVis(layoutRegionStormInfo)) {
            getAnimations.slideDownHide(this, layoutRegionStormInfo);
        }
        if (misc.viewIsVis(includeWebView)) {
            getAnimations.slideDownHide(this, includeWebView);
        }

        // Check for "No Ads" and issue buttons
        if (misc.viewIsVis(actionIconNoAds)) {
            helpViews.add(R.id.helpActionBarNoAds);
        }
        if (misc.viewIsVis(actionIconIssue)) {
            helpViews.add(R.id.helpActionBarIssue);
        }
        if (!activeRegion.equalsIgnoreCase("cpac")) {
            helpViews.add(R.id.helpNavTropicalHelp);
        }


        // The default help page loads on both entry and exit, so the next entry starts from it.
        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));
        if (helpMode == false) {
            txtActionSubTitle.setText(getString(R.string.tuDefault));
            txtHelpSubHeading.setText(getString(R.string.tuDefault));
            getAnimations.slideDownShow(this, layoutHelp);
            mode = 1;
            helpMode = true;
        } else {
            txtActionSubTitle.setText(getString(R.string.actionbarOverview));
            getAnimations.slideUpHide(this, layoutHelp);
            txtActionSubTitle.setText(getString(R.string.actionbarOverview));
            mode = 0;
            helpMode = false;
        }

        // The delayed lambda needs an effectively final copy of mode.
        int finalMode = mode;

        handler.postDelayed(() -> {
            for (Integer viewId : helpViews) {
                View view = findViewById(viewId);
                if (view != null) {
                    utils.viewVis(view, finalMode);
                }
            }
        }, 400);
    }

    /**
     * In normal mode the outlook's current URL is saved under "zoomImage", the zoom screen opens
     * and this one finishes.
     */
    public void btnOutlook() {
        utils.logIt(TAG, " webBtn Tapped");
        if (helpMode) {
            txtHelpSubHeading.setText(getString(R.string.helpOverviewOutlookHeader));
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "region_two"));
        } else {
            sp.edit().putString("zoomImage", webOverview.getUrl()).apply();
            startActivity(getIntents.goToActivity(this, "zoom", layoutProgress));
            finish();
        }
    }

    /**
     * Reloads the active-storms page so the counts are refreshed while the storm panel slides up.
     */
    public void btnActiveStorms() {
        utils.logIt(TAG, " btnActiveStorms Tapped");
        if (helpMode) {
            txtHelpSubHeading.setText(getString(R.string.helpRegionActiveStormsHeader));
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "region_storm_count"));
        } else {
            webActive.loadUrl(Objects.requireNonNull(webActive.getUrl()));
            getAnimations.slideUpShow(this, layoutRegionStormInfo);
            check = 0;
        }
    }

    /**
     * Interface callbacks left empty; the spinner uses its own listener from setupLogoSpinner.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * adView is paused only when unpaid, matching onResume, where it is resumed under the same
     * condition. Help mode is left and the storm panel hidden, so the screen resumes without them.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (!isPaid) {
            adView.pause();
        }
        if (helpMode) {
            btnHelpMode();
        }
        misc.doPause(layoutProgress, includeWebView, txtProgressLoading);

        if (misc.viewIsVis(layoutRegionStormInfo)) {
            layoutRegionStormInfo.setVisibility(View.GONE);
        }
        sp.edit().putBoolean("noReload", true).apply();
    }

    /**
     * paused tells a return from a first start. On a return the loading text says updating, ads
     * resume and the outlook and active views reload; on a first start only the loading text is
     * shown. doLoadingScreen clears paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        sp.edit().putBoolean("noReload", true).apply();
        if (paused) {
            doLoadingScreen(1);
            if (!isPaid) {
                adView.resume();
            }
            // The reloads start with a fresh retry budget.
            sp.edit().remove("webViewCount").apply();
            webOverview.reload();
            webActive.reload();
        } else {
            doLoadingScreen(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sp.edit().putBoolean("noReload", true).apply();
        // Pending checks and reloads end with the screen, and its web views are released.
        handler.removeCallbacksAndMessages(null);
        // The handler is cleared first, so no queued check or reload reaches a destroyed view.
        webActive.destroy();
        webOverview.destroy();
        webMisc.destroy();
        webHelpInfo.destroy();

    }

    /**
     * Sets the action-bar subtitle for the region and fills the progress text. Mode 0 builds
     * progressLoading1 + region text + progressOverview + progressLoading2; any other mode starts
     * with progressUpdating instead. For atl the region text is progressAtlantic. The overlay is
     * shown only when not returning from a pause. One second later the nav bar slides up once if
     * freshOpen was set.
     */
    public void doLoadingScreen(int ghettoMode) {
        String viewText = null;

        switch (activeRegion) {
            case "atl": {
                viewText = getString(R.string.progressAtlantic);
                viewSubtitle = getString(R.string.actionbarAtlanticBasin);
                break;
            }
            case "pac": {
                viewText = getString(R.string.progressPacific);
                viewSubtitle = getString(R.string.actionbarPacificBasin);
                break;
            }
            case "cpac": {
                viewText = getString(R.string.progressCPacific);
                viewSubtitle = getString(R.string.actionbarCentralPacificBasin);
                // The central Pacific has no tropical screen, so its nav icon is dimmed and made
                // unclickable.
                navTropical.setAlpha(.25f);
                navTropical.setClickable(false);
                break;
            }
        }
        txtActionSubTitle.setText(viewSubtitle);

        // viewSubtitle is reused for the progress text once the action bar has taken its region
        // value.
        viewSubtitle = getString(R.string.progressOverview);
        viewText = ghettoMode == 0 ? getString(R.string.progressLoading1) + viewText + viewSubtitle + getString(R.string.progressLoading2) : getString(R.string.progressUpdating) + viewText + viewSubtitle + getString(R.string.progressLoading2);

        misc.setLoadingText(txtProgressLoading, viewText);

        if (!paused) {
            layoutProgress.setVisibility(View.VISIBLE);
        }
        paused = false;
        handler.postDelayed(() -> {
            if (sp.getBoolean("freshOpen", false)) {
                getAnimations.slideUpShow(this, layoutNavBarParent);
                sp.edit().putBoolean("freshOpen", false).apply();
            }
        }, 1000);
    }

    /**
     * Back closes the innermost layer first. While the progress overlay shows, default back runs.
     * The misc error view or a widget launch closes the whole task. Then the web panel, storm
     * panel and help mode are closed, in that order. Otherwise SavedScreenNum 0 opens the
     * overview, a saved region equal to the current one just finishes, and a different region
     * reopens this screen for it.
     */
    @Override
    public void onBackPressed() {
        if (layoutProgress.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            if (misc.viewIsVis(layoutWebMiscError) || fromWidget) {
                finishAffinity();
                finish();

            } else if (misc.viewIsVis(includeWebView)) {
                handler.removeCallbacksAndMessages(null);
                getAnimations.slideDownHide(this, includeWebView);
            } else if (misc.viewIsVis(layoutRegionStormInfo)) {
                getAnimations.slideDownHide(this, layoutRegionStormInfo);
            } else if (misc.viewIsVis(layoutHelp)) {
                btnHelpMode();
            } else {
                int savedScreenNum = sp.getInt("SavedScreenNum", 0);
                String savedScreenRegion = sp.getString("SavedScreenRegion", "over").toLowerCase();

                if (savedScreenNum == 0) {
                    navLoad("overview");
                } else {
                    if (savedScreenRegion.equals(activeRegion)) {
                        finish();
                    } else {
                        // goBack is needed because navLoad skips "region" when it matches TAG. The
                        // saved region is stored upper-case, as onCreate stores it.
                        goBack = true;
                        sp.edit().putString("selectedRegion", savedScreenRegion.toUpperCase()).apply();
                        navLoad("region");
                    }
                }
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * A long back press jumps to the overview, but only when SavedScreenNum is nonzero.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (sp.getInt("SavedScreenNum", 0) != 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                navLoad("overview");
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * utils.checkAds sets the ad and no-ads icon state from the paid and subscribed flags. adView
     * must be assigned here before onPause or onResume use it.
     */
    public void checkAds() {
        adView = findViewById(R.id.adView);
        actionIconNoAds = findViewById(R.id.actionIconNoAds);
        TextView actionTitle = findViewById(R.id.txtActionTitle);
        TextView actionSubTitle = findViewById(R.id.txtActionSubTitle);
        boolean isSubscribed = sp.getBoolean("isSub", false);
        utils.checkAds(this, adView, actionIconNoAds, actionTitle, actionSubTitle, isPaid, isSubscribed);
    }

    /**
     * Slides the web panel by action name; an unknown name skips the animation. It then loads the
     * url into webMisc, hidden first, and a null url loads the blank page. The webMisc client
     * reveals the page 1.5 s after it finishes unless it is the error-check page.
     */
    public void includeWebViewSlide(String action, String url) {
        switch (action) {
            case "up":
                getAnimations.slideUpShow(getApplicationContext(), includeWebView);
                break;
            case "down":
                getAnimations.slideDownShow(getApplicationContext(), includeWebView);
                break;
            case "upOut":
                getAnimations.slideUpHide(getApplicationContext(), includeWebView);
                break;
            case "downOut":
                getAnimations.slideDownHide(getApplicationContext(), includeWebView);
                break;

        }
        if (url == null) {
            url = "http://www.tracker-host.example/storms/misc_data/blank.php";
        }
        webMisc.setVisibility(View.GONE);
        webMisc.loadUrl(url);
    }

    /**
     * Clears the saved zoom and the reload budget, then picks a help heading for the destination.
     * In help mode it loads the help page "nav_" + destination, for example "nav_sats", instead of
     * leaving. Otherwise it opens the destination and finishes, except for "region" without
     * goBack, which is this screen. The overview case also slides the nav bar down and sets
     * freshOpen in either mode.
     */
    public void navLoad(String destActivity) {
        sp.edit().remove("savedZoom").apply();
        sp.edit().remove("webViewCount").apply();
        sp.edit().putBoolean("noReload", true).apply();
        String helpText = null;
        switch (destActivity) {
            case "region": {
                helpText = getString(R.string.tuHeaderRegion);
                break;
            }
            case "tropical": {
                helpText = getString(R.string.helpTropicalForecastHeader);
                break;
            }
            case "marine": {
                helpText = getString(R.string.helpRegionMarineForecastsHeader);
                break;
            }
            case "charts": {
                helpText = getString(R.string.helpRegionMapsAndChartsHeader);
                break;
            }
            case "sats": {
                helpText = getString(R.string.helpRegionSatelliteImagesHeader);
                break;
            }
            case "overview": {
                getAnimations.slideDownHide(getApplicationContext(), layoutNavBarParent);
                sp.edit().putBoolean("freshOpen", true).apply();
                break;
            }
        }
        if (helpMode) {
            txtHelpSubHeading.setText(helpText);
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "nav_" + destActivity));
        } else {
            if (!TAG.equals(destActivity) || goBack) {
                startActivity(getIntents.goToActivity(this, destActivity, layoutProgress));
                finish();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any touch leaves help mode
        if (helpMode) {
            btnHelpMode();
        }
        // Returning false leaves the touch to the view's normal handling.
        return false;
    }

    /**
     * Checks a finished page again after 2 s and reloads it while it still shows an error marker.
     * The attempt count lives in the "webViewCount" preference; onCreate, navLoad and a resume
     * clear it, and so does a clean page.
     */
    public void doWebActiveReload(WebView webView) {

        utils.logIt("webView Reloaded", webView.getUrl());
        webViewCount = sp.getInt("webViewCount", 0);
        utils.logIt("webViewCount", String.valueOf(webViewCount));

        // The 2 s wait lets the page settle before its markup is read. The count is read again
        // inside because another check may have changed it meanwhile.
        handler.postDelayed(() -> {
            webView.evaluateJavascript("document.documentElement.outerHTML", html -> {
                webViewCount = sp.getInt("webViewCount", 0);

                // Quotes are stripped from the JSON-encoded result here; the clients use
                // removeUTFCharacters instead.
                String result = html.replaceAll("\"", "");
                if (result.contains(getString(R.string.htmlError1)) ||
                        result.contains(getString(R.string.htmlError2)) ||
                        result.equals(getString(R.string.htmlError3)) ||
                        result.contains(getString(R.string.htmlError4))) {

                    // The failing view slides away, the count goes up and is saved, and the same
                    // URL reloads; that load's finish calls this method again.
                    getAnimations.slideDownHide(this, webView);
                    webViewCount++;
                    webView.loadUrl(Objects.requireNonNull(webView.getUrl()));
                    sp.edit().putInt("webViewCount", webViewCount).apply();
                } else {
                    int delay = 0;
                    // Non-English pages wait 3.5 s before being shown, and a clean page clears the
                    // count preference.
                    if (!langValue.equals("en")) delay = 3500;

                    new Handler().postDelayed(() -> webView.setVisibility(View.VISIBLE), delay);
                    sp.edit().remove("webViewCount").apply();
                }
            });
        }, 2000);

        // Example: after the fifth failed check saves 5, the reload's finish calls here again and
        // reads 5. This removes the check just posted, along with every other pending task on
        // handler such as help-overlay toggles, so reloading stops.
        if (webViewCount >= 5) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
