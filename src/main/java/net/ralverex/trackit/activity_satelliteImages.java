/*
 * Shows satellite imagery for the saved region in a WebView and lets the user switch between two
 * sources: NOAA bands chosen with buttons plus a location spinner, and CIMSS products chosen with
 * buttons alone. Startup runs onCreate, checkAds, addItems, then setupWebViews, setupLogoSpinner,
 * enableSwitch and webBackground. webBackground fetches a chain of pages in a hidden WebView,
 * stores each page body in SharedPreferences, and after the last one calls setupSpinners, which
 * calls getLists; getLists builds the button rows and then loads a first image through noaaON or
 * cimssON. The fields modeSats (0 NOAA, 1 CIMSS) and helpMode are shared across handlers, and
 * helpMode sends most clicks to help pages instead of their normal action. Preference keys such as
 * savedZoom carry a selection back from the zoom screen, and doErrorPopup locks the controls
 * whenever a handler finds no connection.
 */
package net.ralverex.trackit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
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
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.ralverex.trackit.includes.RecursiveRadioGroup;
import net.ralverex.trackit.includes.getAnimations;
import net.ralverex.trackit.includes.getIntents;
import net.ralverex.trackit.includes.getURLs;
import net.ralverex.trackit.includes.misc;
import net.ralverex.trackit.includes.utils;

@SuppressWarnings("deprecation")
public class activity_satelliteImages extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    /**
     * band is the current NOAA band label and goes the current CIMSS product label; the click
     * handlers overwrite them, and they feed both the image URLs and the saved "selectedBand"
     * preference.
     */
    String band, selectedBand, goes, stringSpinnerNOAA, currentRegion, selectedRegion, currentActivity, urlStormInfo, lang, langValue;
    /**
     * Built in addItems from the lower-case region code; urlErrorCheck is the first page webMisc
     * loads, and urlErrorLog is shown when the issue icon is tapped.
     */
    String urlErrorCheck, urlErrorLog;

    final String TAG = "sats";

    ImageView navMaps, navRegion, navMarine, navTropical, imgSatsWarning, imgInfo, actionIconNoAds, imgZoom, actionIconIssue, navSats, actionIconLogo;

    WebView webSatImage, webMisc, webHelpInfo, webSatsWarning, webInfoBox;

    RelativeLayout includeWebView, layoutHelp, layoutSatsWarning, layoutSatImage, layoutWebMiscError;
    ConstraintLayout includeErrorPopup, layoutSatsInfo, layoutSource, layoutProgress, layoutSatsParent;

    LinearLayout layoutTopBands, layoutBottomBands, layoutTopCIMSS, layoutMiddleCIMSS, layoutBottomCIMSS;

    /**
     * The band and product buttons are placed inside these groups, but the single-choice behaviour
     * comes from onBandClick and onCIMSSClick, which uncheck every other button by tag.
     */
    RecursiveRadioGroup reBandsGroup1, reBandsGroup2, reCIMSSGroup1, reCIMSSGroup2, reCIMSSGroup3;
    CheckedTextView checkTextBands, checkTextCIMSS;
    /**
     * Filled by createBandButtons and createCIMSSButtons and null until then; isProcessingBlocked
     * relies on cbBandText1 being null to block noaaON and cimssON.
     */
    CheckedTextView[] cbBandText1, cbBandText2, cbCIMSSText1, cbCIMSSText2, cbCIMSSText3;

    TextView txtCIMSS, txtNOAA, txtActionSubTitle, txtProgressLoading, txtDeactivate, txtSatsInfoboxBand, txtHeaderCurrent, txtHeaderWeb, txtHelpSubHeading, txtWebErrorMessage;

    Button btnWeb, btnWebRetry;

    ProgressBar progressBarHelp;

    SharedPreferences sp;

    ArrayAdapter<String> adapterRegionSpinner;
    ArrayList<String> arrayRegionSpinner;
    Spinner spinnerActionRegion, spinnerNOAA;

    /**
     * bandList1 has 4 labels (tags 0 to 3) and bandList2 has 5 (tags 4 to 8); each CIMSS list has
     * 2 labels, giving tags 0-1, 2-3 and 4-5.
     */
    List<String> cimssList1, cimssList2, cimssList3, bandList1, bandList2, listFullCIMSS, listFullBand;
    /**
     * Extras read only when the screen is opened with "from" equal to "widget".
     */
    String satBand, satType, satSelection, activityFrom, satRegion;

    SwitchCompat switchSatSource;

    AdView adView;

    Group groupSatImagesSpinner;

    /**
     * Page addresses for the background fetch chain in webBackground; the CIMSS and location pages
     * are chosen by the lang code.
     */
    String urlNOAA1, urlNOAA2, urlCIMSS1, urlCIMSS2, urlCIMSS3, urlLocationsATL, urlLocationsCPAC, urlLocationsPAC;

    /**
     * Bound to the main looper in addItems, so every delayed step posted through it runs on the UI
     * thread.
     */
    Handler handler;
    /**
     * modeSats is 0 for the NOAA view and 1 for CIMSS, and noaaON and cimssON redraw their rows
     * only when it matches. bandPosition is the tag of the last band clicked (0 to 8). errorCount
     * counts retry presses made without a connection.
     */
    int modeSats, check, bandPosition, errorCount;

    View viewNavSatsHelp, viewNavMapsHelp, viewNavRegionHelp, viewNavMarineHelp, viewNavTropicalHelp, viewSwitchHelp, viewFeedsHelp, viewLocationHelp;

    /**
     * paused is set in onPause and cleared on resume or when an image finishes. firstOpen makes
     * onItemSelected skip the spinner's first callback. helpMode turns most taps into help-page
     * loads.
     */
    boolean paused, isPaid, firstOpen, noNet, helpMode;

    /**
     * The default band "GeoColor" is the first entry of bandList1, so it matches the button noaaON
     * clicks when there is no saved selection.
     */
    public activity_satelliteImages() {

        helpMode = false;

        band = "GeoColor";
        goes = "Infrared";
        check = 0;
        bandPosition = 0;

        paused = false;
        isPaid = false;
        firstOpen = true;
        noNet = false;
        modeSats = 0;

        errorCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every key this screen reads or writes lives in the "saved_information" preferences file;
        // lang defaults to "en" and selectedRegion to empty.
        sp = getSharedPreferences("saved_information", MODE_PRIVATE);
        lang = sp.getString("lang", "en");
        selectedRegion = sp.getString("selectedRegion", "");

        Bundle b = getIntent().getExtras();
        if (b != null) {

            activityFrom = b.getString("from");
            // A widget launch overwrites the saved region, so addItems, the URL builders and
            // setupSpinners all work with the widget's region.
            if (activityFrom.equals("widget")) {

                satRegion = b.getString("satRegion");
                satType = b.getString("satType");
                satSelection = b.getString("satSelection");
                satBand = b.getString("satBand");
                sp.edit().putString("selectedRegion", satRegion).apply();
                selectedRegion = satRegion;

                utils.logIt("Intent Data", " \nFrom: " + activityFrom + "\nType: " + satType + "\nRegion: " + satRegion + "\nSelection: " + satSelection + "\nselectedRegion: " + selectedRegion + "\nBand: " + satBand);
            }
        }

        // Records this screen as the last one opened under "fromActivity".
        sp.edit().putString("fromActivity", "sats").apply();
        isPaid = sp.getBoolean("isPaid", false);
        noNet = sp.getBoolean("noNet", false);
        // langValue is the lower-cased language code that goes into help, info and storm-info
        // URLs. lang keeps its stored case and picks the CIMSS labels and the background page
        // folders.
        langValue = sp.getString("lang", "").toLowerCase();

        // Runs before setContentView, so the layout is inflated after the language has been
        // applied.
        misc.setLang(this);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            getSupportActionBar().setBackgroundDrawable(getAnimations.getColorDrawable(this, "black"));
        }

        setContentView(R.layout.layout_sat_images);

        // Must come before addItems: checkAds finds actionIconNoAds, which addItems gives a
        // listener without looking it up again, and adView, whose visibility createBandButtons
        // reads later.
        checkAds();

        addItems();
    }

    /**
     * The listener turns a user toggle into modeSats plus noaaON or cimssON. noaaON and cimssON
     * detach it and call this method again after changing the switch themselves, so a change made
     * in code never runs this path a second time.
     */
    public void enableSwitch() {
        //SWITCH
        switchSatSource.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // In help mode the toggle only opens the source-switch help page; the switch itself is
            // disabled while help is shown.
            if (helpMode) {

                txtHelpSubHeading.setText(getString(R.string.tuHeaderSourceSwitch));
                webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "sats_source_switch"));
            }
            else {

                if (utils.isInternetAvailable(getApplicationContext())) {

                    // The info panel is closed before the source changes because its content
                    // belongs to the NOAA band that was shown.
                    if (misc.viewIsVis(layoutSatsInfo)) {

                        getAnimations.fadeOutView(this, layoutSatsInfo);
                    }

                    if (isChecked) {

                        modeSats = 1;
                        cimssON();
                    } else {

                        modeSats = 0;
                        noaaON();
                    }
                }
                else {

                    // Without a connection the controls are locked and the switch is flipped back
                    // to its previous state.
                    doErrorPopup();
                    switchSatSource.setChecked(!isChecked);
                }
            }
        });
    }

    /**
     * Finds the views and attaches their listeners, sets up the header and starts the loading
     * chain. handler and urlErrorCheck are assigned before setupWebViews runs because that method
     * uses both.
     */
    public void addItems() {

        btnWebRetry = findViewById(R.id.btnWebRetry);
        btnWebRetry.setOnClickListener(errorListener);

        txtWebErrorMessage = findViewById(R.id.txtWebErrorMessage);

        includeErrorPopup = findViewById(R.id.includeErrorPopup);

        viewNavSatsHelp = findViewById(R.id.helpNavSatsHelp);
        viewNavMapsHelp = findViewById(R.id.helpNavMapsHelp);
        viewNavRegionHelp = findViewById(R.id.helpNavRegionHelp);
        viewNavMarineHelp = findViewById(R.id.helpNavMarineHelp);
        viewNavTropicalHelp = findViewById(R.id.helpNavTropicalHelp);

        viewSwitchHelp = findViewById(R.id.viewSourceSwitchHelp);
        viewSwitchHelp.setOnClickListener(satsListener);

        viewFeedsHelp = findViewById(R.id.viewFeedsHelp);

        progressBarHelp = findViewById(R.id.progressBarHelp);

        webSatsWarning = findViewById(R.id.webSatsWarning);

        imgSatsWarning = findViewById(R.id.imgSatsWarning);
        // The warning icon stays hidden until updateUIForNOAA shows it for regions whose code
        // contains "pac".
        imgSatsWarning.setVisibility(View.INVISIBLE);

        imgInfo = findViewById(R.id.imgInfo);
        txtNOAA = findViewById(R.id.txtNOAA);
        txtCIMSS = findViewById(R.id.txtCIMSS);
        btnWeb = findViewById(R.id.btnWeb);
        imgZoom = findViewById(R.id.imgZoom);
        layoutHelp = findViewById(R.id.includeHelp);

        viewLocationHelp = findViewById(R.id.viewLocationHelp);
        viewLocationHelp.setOnClickListener(satsListener);

        webSatsWarning.setOnClickListener(satsListener);
        imgSatsWarning.setOnClickListener(satsListener);
        imgInfo.setOnClickListener(satsListener);
        txtNOAA.setOnClickListener(satsListener);
        txtCIMSS.setOnClickListener(satsListener);
        btnWeb.setOnClickListener(satsListener);
        imgZoom.setOnClickListener(satsListener);
        layoutHelp.setOnClickListener(satsListener);
        viewFeedsHelp.setOnClickListener(satsListener);

        //NAV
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

        //ACTION
        actionIconNoAds.setOnClickListener(actionListener);

        actionIconIssue = findViewById(R.id.actionIconIssue);
        actionIconIssue.setVisibility(View.INVISIBLE);
        actionIconIssue.setOnClickListener(actionListener);

        actionIconLogo = findViewById(R.id.actionIconLogo);
        actionIconLogo.setOnClickListener(actionListener);

        handler = new Handler(Looper.getMainLooper());
        arrayRegionSpinner = new ArrayList<>();

        urlErrorCheck = getURLs.getErrorCheckURL(selectedRegion.toLowerCase(), "sats");
        urlErrorLog = getURLs.getErrorLogURL(langValue, selectedRegion.toLowerCase(), "sats");

        layoutProgress = findViewById(R.id.includeProgress);
        // The progress overlay covers the screen until webSatImage starts a load, which fades it
        // out 2 s later.
        layoutProgress.setVisibility(View.VISIBLE);

        layoutSatsWarning = findViewById(R.id.layoutSatsWarning);

        layoutTopBands = findViewById(R.id.layoutTopBands);
        // The band rows, spinner group and source bar start invisible; updateUIForNOAA or
        // updateUIForCIMSS shows the set that belongs to the active source.
        layoutTopBands.setVisibility(View.INVISIBLE);
        layoutBottomBands = findViewById(R.id.layoutBottomBands);
        layoutBottomBands.setVisibility(View.INVISIBLE);

        layoutTopCIMSS = findViewById(R.id.layoutTopCIMSS);
        layoutMiddleCIMSS = findViewById(R.id.layoutMiddleCIMSS);
        layoutBottomCIMSS = findViewById(R.id.layoutBottomCIMSS);

        layoutSatsParent = findViewById(R.id.layoutSatsParent);

        btnWeb = findViewById(R.id.btnWeb);

        layoutSatsInfo = findViewById(R.id.layoutSatsInfo);
        layoutSatsInfo.setVisibility(View.GONE);

        spinnerNOAA = findViewById(R.id.spinnerNOAA);
        spinnerNOAA.setOnItemSelectedListener(this);

        groupSatImagesSpinner = findViewById(R.id.groupSatImagesSpinner);
        groupSatImagesSpinner.setVisibility(View.INVISIBLE);

        layoutSource = findViewById(R.id.layoutSource);
        layoutSource.setVisibility(View.INVISIBLE);
        layoutSatImage = findViewById(R.id.layoutSatImage);
        layoutSatImage.setVisibility(View.GONE);

        switchSatSource = findViewById(R.id.switchSatSource);

        txtCIMSS = findViewById(R.id.txtCIMSS);

        txtDeactivate = findViewById(R.id.txtDeactivate);
        txtDeactivate.setOnClickListener(satsListener);

        txtHelpSubHeading = findViewById(R.id.txtHelpSubHeading);
        txtActionSubTitle = findViewById(R.id.txtActionSubTitle);
        txtNOAA = findViewById(R.id.txtNOAA);

        txtSatsInfoboxBand = findViewById(R.id.txtSatsInfoboxBand);
        txtSatsInfoboxBand.setText(band);

        txtProgressLoading = findViewById(R.id.txtProgressLoading);
        txtProgressLoading.setVisibility(View.INVISIBLE);

        webInfoBox = findViewById(R.id.webInfoBox);
        webSatImage = findViewById(R.id.webSatImage);

        layoutWebMiscError = findViewById(R.id.layoutWebMiscError);

        navSats.setImageResource(R.drawable.ic_nav_sats_on);

        navSats.clearColorFilter();
        navSats.setImageTintMode(null);

        // Maps the region code to the action-bar subtitle. CPAC also dims and disables the
        // tropical nav icon, and navListener and btnHelpMode check for CPAC too. Any other code
        // leaves currentRegion null.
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

            default:
                break;
        }

        currentActivity = getString(R.string.headerSatelliteImages);

        txtHeaderCurrent = findViewById(R.id.txtHeaderCurrent);
        txtHeaderCurrent.setText(currentActivity);

        txtActionSubTitle.setText(currentRegion);
        txtHeaderWeb = findViewById(R.id.txtHeaderWeb);

        String text1 = getString(R.string.progressLoading1);
        String text3 = getString(R.string.progressLoading2);
        // The loading message is prefix + screen header + suffix, all from string resources.
        String combinedText = text1 + currentActivity + text3;

        misc.setLoadingText(txtProgressLoading, combinedText);

        check = 0;

        // The satellite WebViews are configured before webBackground starts the fetch chain that
        // ends in the first image load.
        setupWebViews();
        setupLogoSpinner();
        enableSwitch();
        webBackground();
    }

    /**
     * Configures the warning, help, info-box, image and webMisc WebViews and starts their first
     * loads. The webSatImage client decides from the page body whether to show the image or the
     * error popup.
     */
    public void setupWebViews() {

        webSatsWarning.getSettings().setJavaScriptEnabled(true);
        // The warning page is loaded once here; later taps on the warning icon only slide its
        // panel in and out.
        webSatsWarning.loadUrl("https://www.weather-feeds.example/storms/misc_data/sat_error_info.php?lang=" + langValue);

        webHelpInfo = findViewById(R.id.webHelpInfo);
        webHelpInfo.getSettings().setJavaScriptEnabled(true);

        webHelpInfo.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

                // While a help page loads, the WebView is hidden behind progressBarHelp, but only
                // if it was visible, so the fade does not run twice.
                if (misc.viewIsVis(webHelpInfo)) {

                    webHelpInfo.setVisibility(View.INVISIBLE);
                    getAnimations.fadeInView(getApplicationContext(), progressBarHelp);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Non-English help pages wait 1500 ms before showing instead of 500 ms, so a page
                // opened from "es" waits three times as long as one opened from "en".
                int delayTime = (!langValue.equals("en")) ? 1500 : 500;

                utils.logIt("webHelp URL", url);

                handler.postDelayed(() -> {

                    getAnimations.fadeOutView(getApplicationContext(), progressBarHelp);
                    getAnimations.fadeInView(getApplicationContext(), webHelpInfo);

                }, delayTime);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));

        //webInfoBox
        webInfoBox.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);     //Set cache mode as default (looks at cache expiration & modified headers)
        // In help mode a touch on the info box only changes the help heading. Returning false lets
        // the WebView still scroll.
        webInfoBox.setOnTouchListener((v, event) -> {

            if (helpMode) txtHelpSubHeading.setText(getString(R.string.helpSatImagesInfoHeader));
            return false;
        });

        // Consuming long presses and turning off haptic feedback stops the long-press menu and
        // vibration on the info box.
        webInfoBox.setOnLongClickListener(v -> true);

        webInfoBox.setHapticFeedbackEnabled(false);
        webInfoBox.getSettings().setJavaScriptEnabled(true);

        webInfoBox.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String urlString, Bitmap bit) {

                super.onPageStarted(view, urlString, bit);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String url) {

                // Any load error in the info box locks the screen through doErrorPopup.
                doErrorPopup();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // The band click handlers hide the box and its band label. Both come back 1 s
                // after the new description finishes.
                handler.postDelayed(() -> {

                    webInfoBox.setVisibility(View.VISIBLE);
                    txtSatsInfoboxBand.setVisibility(View.VISIBLE);

                }, 1000);

                utils.logIt("webInfoBox", Objects.requireNonNull(webInfoBox.getUrl()));
            }
        });

        //webSatImage
        WebSettings webSettings = webSatImage.getSettings();

        // LOAD_NO_CACHE makes every load fetch the image page again instead of reusing an older
        // copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);    //do not use cache
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(false);
        // Overview mode together with a wide viewport scales the page to the view's width. Zoom
        // and scroll bars are off because zooming happens on the separate zoom screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSatImage.setVerticalScrollBarEnabled(false);
        webSatImage.setHorizontalScrollBarEnabled(false);

        webSatImage.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap picture) {

                super.onPageStarted(view, url, picture);

                // The image stays hidden from the start of a load until onPageFinished checks the
                // body for error text.
                webSatImage.setVisibility(View.INVISIBLE);

                if (!utils.isInternetAvailable(getApplicationContext())) {

                    doErrorPopup();

                } else {

                    // A NOAA page (its URL lacks "cimss") also reloads the info box with the band
                    // number: "Band 13" becomes "13", while "GeoColor" passes through unchanged.
                    if (!Objects.requireNonNull(webSatImage.getUrl()).contains("cimss")) {

                        webInfoBox.loadUrl(getURLs.getSatsNoaaInfoURL(langValue, band.replace("Band ", "")));
                    }

                    // btnWeb stays unclickable until onPageFinished finds no error text, so the
                    // zoom screen cannot open on a failed or half-loaded image.
                    btnWeb.setClickable(false);
                    layoutSatImage.setVisibility(View.VISIBLE);

                    utils.logIt("webSatImage url", webSatImage.getUrl());

                    // The progress overlay fades 2 s after the load starts, and its text is hidden
                    // 2 s after that, 4 s from the start.
                    handler.postDelayed(() -> {

                        if (misc.viewIsVis(layoutProgress)) {

                            getAnimations.fadeOutView(getApplicationContext(), layoutProgress);
                            handler.postDelayed(() -> txtProgressLoading.setVisibility(View.INVISIBLE), 2000);
                        }
                    }, 2000);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // evaluateJavascript hands back the body as a JavaScript-serialised string. The
                // same check appears in onPageFinished: htmlError3 must equal the whole body,
                // while the other three markers only need to appear in it.
                view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {

                    html = utils.removeUTFCharacters(html).toString();

                    if (html.contains(getString(R.string.htmlError1)) || html.contains(getString(R.string.htmlError2)) ||
                            html.equals(getString(R.string.htmlError3)) || html.contains(getString(R.string.htmlError4))) {

                        doErrorPopup();

                    } else {

                        // When none of the error markers is found, the error is treated as
                        // harmless: the popup is closed, the image is shown and the retry counter
                        // is reset.
                        includeErrorPopup.setVisibility(View.GONE);
                        if (!misc.viewIsVis(webSatImage)) webSatImage.setVisibility(View.VISIBLE);

                        errorCount = 0;
                        sp.edit().putString("netBroken", "false").apply();
                    }
                });

                // Runs straight away, before the asynchronous body check above returns.
                layoutProgress.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String urlString) {

                view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {

                    html = utils.removeUTFCharacters(html).toString();

                    if (html.contains(getString(R.string.htmlError1)) || html.contains(getString(R.string.htmlError2)) ||
                            html.equals(getString(R.string.htmlError3)) || html.contains(getString(R.string.htmlError4))) {

                        doErrorPopup();

                    } else {

                        includeErrorPopup.setVisibility(View.GONE);

                        errorCount = 0;

                        btnWeb.setClickable(true);

                        // The successfully loaded address is kept under "zoomImage" for the zoom
                        // screen, next to the "zoomURL" that btnWeb saves.
                        sp.edit().putString("zoomImage", webSatImage.getUrl()).apply();

                        handler.postDelayed(() -> {

                            // Shown 500 ms after the error check passes. paused is cleared because
                            // a fresh image has replaced the one shown before pausing.
                            layoutSatImage.setVisibility(View.VISIBLE);
                            webSatImage.setVisibility(View.VISIBLE);

                        }, 500);

                        paused = false;
                    }
                });
            }
        });

        //includeWebView
        includeWebView = findViewById(R.id.includeWebView);

        //STORM INFO URL
        urlStormInfo = getURLs.getStormInfoURL(langValue);

        //WEBMISC
        webMisc = findViewById(R.id.webMisc);
        // webMisc clears its cache and never caches, so the known-issue flag and storm info are
        // fetched fresh each time.
        webMisc.clearCache(true); //clear cache

        webMisc.getSettings().setDefaultTextEncodingName("UTF-8");
        webMisc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);    //do not use cache
        webMisc.getSettings().setJavaScriptEnabled(true);
        webMisc.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webMisc.getSettings().setSupportMultipleWindows(false);
        webMisc.getSettings().setBuiltInZoomControls(true);
        webMisc.getSettings().setSupportZoom(true);
        webMisc.setVerticalScrollBarEnabled(false);
        webMisc.setHorizontalScrollBarEnabled(false);

        // webMisc runs a two-step chain: the error-check page finishes, its body decides whether
        // the issue icon shows, and then the storm-info page loads. Each page is hidden when it
        // starts and shown 1.5 s after it finishes.
        webMisc.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bit) {

                webMisc.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (Objects.equals(webMisc.getUrl(), urlErrorCheck)) {

                    webMisc.evaluateJavascript("(function(){return window.document.body.outerHTML})();", s -> {

                        // Any body containing "true" turns the issue icon on; any other body turns
                        // it off.
                        if (utils.removeUTFCharacters(s).toString().contains("true")) {

                            actionIconIssue.setVisibility(View.VISIBLE);

                        } else {

                            actionIconIssue.setVisibility(View.INVISIBLE);
                        }
                    });

                    webMisc.loadUrl(urlStormInfo);
                }

                new Handler().postDelayed(() -> webMisc.setVisibility(View.VISIBLE), 1500);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String url) {

                // This error view also changes onBackPressed, which then closes the whole task
                // instead of returning to the region screen.
                layoutWebMiscError.setVisibility(View.VISIBLE);
            }
        });

        webMisc.loadUrl(urlErrorCheck);
    }

    /**
     * Locks the image controls and shows the error popup. The spinner also loses its selection
     * listener. This method restores none of it; the retry button recreates the activity once a
     * connection is back, and leaving help mode re-enables the switch and spinner.
     */
    public void doErrorPopup() {

        spinnerNOAA.setEnabled(false);
        layoutProgress.setVisibility(View.INVISIBLE);
        includeErrorPopup.setVisibility(View.VISIBLE);
        webSatImage.setVisibility(View.INVISIBLE);

        spinnerNOAA.setOnItemSelectedListener(null);

        switchSatSource.setEnabled(false);
    }

    /**
     * Fills the action-bar region spinner for this screen. Position 0 does nothing, which also
     * absorbs the callback fired when the adapter is set; position 1 opens the overview, and
     * higher positions open the screen named by the selected text.
     */
    public void setupLogoSpinner() {

        getIntents.setActivityType(currentActivity);
        spinnerActionRegion = findViewById(R.id.spinnerActionRegion);
        arrayRegionSpinner = getIntents.getRegions(selectedRegion, currentActivity);
        adapterRegionSpinner = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrayRegionSpinner);
        adapterRegionSpinner.setDropDownViewResource(R.layout.region_spinner_dropdown);
        spinnerActionRegion.setAdapter(adapterRegionSpinner);

        // Each touch increments check. Returning false keeps the spinner's normal touch handling.
        spinnerActionRegion.setOnTouchListener((v, event) -> {

            check++;
            return false;
        });

        spinnerActionRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("ConstantConditions")
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                final Context c = getApplicationContext();

                if (position == 1) {

                    startActivity(getIntents.goToActivity(c, "overview", layoutProgress));
                    finish();

                } else if (position > 1) {

                    startActivity(getIntents.getActivityIntent(c, parent.getSelectedItem().toString()));
                    finish();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Saves the location position, band tag and current image URL for the zoom screen before
     * opening it. In help mode these values are still saved, but only the help heading changes.
     */
    public void btnWeb() {

        //save fullscreen pos
        sp.edit().putString("spinnerLocationsPosition", String.valueOf(spinnerNOAA.getSelectedItemPosition())).apply();
        sp.edit().putString("spinnerBandsPosition", String.valueOf(bandPosition)).apply();
        sp.edit().putString("zoomURL", webSatImage.getUrl()).apply();

        if (helpMode) {

            txtHelpSubHeading.setText(getString(R.string.helpSatImagesPreviewHeader));
        } else {

            startActivity(getIntents.goToActivity(this, "zoom", layoutProgress));
            finish();
        }
    }

    /**
     * Toggles help mode. Open panels slide away, the help sheet slides in or out, and 400 ms later
     * the overlay views in the list are switched on (1) or off (0) through utils.viewVis.
     */
    public void btnHelpMode() {

        List<Integer> list = new ArrayList<>(Arrays.asList(R.id.helpActionBarLogo, R.id.helpRegionOutlook, R.id.helpNavSatsHelp,
                R.id.helpNavMapsHelp, R.id.helpNavRegionHelp, R.id.helpNavMarineHelp, R.id.viewFeedsHelp,
                R.id.viewSourceSwitchHelp, R.id.viewFeedsHelp, R.id.viewLocationHelp, R.id.helpSatsMainImage));

        Drawable help;

        boolean set = false;

        //flag handed to utils.viewVis for the help overlays: 1 entering help mode, 0 leaving it
        int visible = 1;

        if (misc.viewIsVis(layoutSatsWarning)) {

            getAnimations.slideDownHide(this, layoutSatsWarning);
        }

        if (misc.viewIsVis(layoutSatsInfo)) {

            getAnimations.slideDownHide(this, layoutSatsInfo);
        }

        if (misc.viewIsVis(includeWebView)) {

            getAnimations.slideDownHide(this, includeWebView);
        }

        // Overlays for the no-ads and issue icons are added only when those icons are visible, and
        // the tropical overlay only outside CPAC, where that icon is disabled.
        if (misc.viewIsVis(actionIconNoAds)) {

            list.add(R.id.helpActionBarNoAds);
        }

        if (misc.viewIsVis(actionIconIssue)) {

            list.add(R.id.helpActionBarIssue);
        }

        if (!selectedRegion.equalsIgnoreCase("cpac")) list.add(R.id.helpNavTropicalHelp);

        if (!helpMode) {

            helpMode = true;

            // Entering help gives imgInfo and imgZoom a highlighted border. Leaving sets the
            // background back to null and reloads the default help page, so the next session
            // starts from the default page.
            help = ContextCompat.getDrawable(Objects.requireNonNull(getApplication()), R.drawable.bg_blue_yellow_border_rounded_shadowed);
            txtActionSubTitle.setText(getString(R.string.tuDefault));
            txtHelpSubHeading.setText(getString(R.string.tuDefault));
            getAnimations.slideDownShow(this, layoutHelp);

        } else {

            help = null;
            helpMode = false;

            txtActionSubTitle.setText(getString(R.string.actionbarSatImages));
            getAnimations.slideUpHide(this, layoutHelp);

            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));

            visible = 0;
            set = true;
        }

        // set is false when entering help and true when leaving, so the switch and location
        // spinner are disabled for as long as help is shown.
        switchSatSource.setEnabled(set);
        spinnerNOAA.setEnabled(set);

        imgInfo.setBackground(help);
        imgZoom.setBackground(help);

        int finalVisible = visible;

        // The 400 ms delay lets the slide animations start before the overlays change. Ids with no
        // view in this layout return null and are skipped.
        handler.postDelayed(() -> {

            for (Integer i : list) {

                View helpView = findViewById(i);

                if (helpView != null) {

                    utils.viewVis(helpView, finalVisible);
                }
            }

        }, 400);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        String help = getString(R.string.menuHelp);
        // Item ids 1 (help) and 2 (storm info) are the values onOptionsItemSelected switches on.
        menu.add(Menu.NONE, 1, 1, misc.menuIconWithText(getResources().getDrawable(R.drawable.action_help), help));

        String info = getString(R.string.menuInfo);
        menu.add(Menu.NONE, 2, 2, misc.menuIconWithText(getResources().getDrawable(R.drawable.app_icon), info));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Without a connection neither item does anything except show the error popup, and the
        // call falls through to the superclass.
        if (utils.isInternetAvailable(getApplicationContext())) {

            switch (item.getItemId()) {

                case 1:

                    btnHelpMode();
                    return true;

                case 2:

                    if (!helpMode) {

                        if (misc.viewIsVis(includeWebView)) {

                            getAnimations.slideUpHide(this, includeWebView);

                        } else {

                            // The storm-info page is reloaded only if webMisc is showing something
                            // else, such as the error log or the blank page.
                            if (!Objects.equals(webMisc.getUrl(), urlStormInfo)) {

                                webMisc.loadUrl(urlStormInfo);
                            }

                            txtHeaderWeb.setText(getString(R.string.headerStormInformation));
                            getAnimations.slideDownShow(this, includeWebView);
                        }
                    }

                    return true;
            }

        } else {

            doErrorPopup();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes through these cases in order. With the loading overlay up it goes to the region
     * screen. In help mode it leaves help. If webMisc failed it closes the task. Otherwise it
     * closes the topmost panel (web, then warning, then info), and with none open it goes to the
     * region screen.
     */
    @Override
    public void onBackPressed() {

        sp.edit().putBoolean("openTropical", false).apply();

        if (layoutProgress.getVisibility() == View.VISIBLE) {

            navLoad("region");
            utils.logIt("onBack", "6");

        } else {

            if (helpMode) {

                btnHelpMode();

            } else {

                if (misc.viewIsVis(layoutWebMiscError)) {

                    // finishAffinity closes this activity and those below it in the task.
                    finishAffinity();
                    finish();

                    utils.logIt("onBack", "1");

                } else if (misc.viewIsVis(includeWebView)) {

                    getAnimations.slideDownHide(this, includeWebView);

                    utils.logIt("onBack", "2");

                } else if (misc.viewIsVis(layoutSatsWarning)) {

                    getAnimations.slideDownHide(this, layoutSatsWarning);

                    utils.logIt("onBack", "3");

                } else if (misc.viewIsVis(layoutSatsInfo)) {

                    getAnimations.fadeOutView(this, layoutSatsInfo);

                    utils.logIt("onBack", "4");

                } else {

                    navLoad("region");

                    utils.logIt("onBack", "5");
                }
            }
        }
    }

    /**
     * Marks the screen paused and 500 ms later puts "updating" text in the progress overlay. Help
     * mode is closed so the screen comes back out of help.
     */
    @Override
    public void onPause() {

        super.onPause();

        paused = true;

        handler.postDelayed(() -> {

            String newText = getString(R.string.progressUpdating) + currentActivity + getString(R.string.progressLoading2);

            txtProgressLoading.setText(newText);
            txtProgressLoading.setVisibility(View.VISIBLE);

        }, 500);

        // adView is paused only when isPaid is false, matching the resume call in onResume.
        if (!isPaid) adView.pause();

        if (helpMode) btnHelpMode();

        misc.doPause(layoutProgress, includeWebView, txtProgressLoading);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Without a connection resume only shows the error popup, so a saved zoom selection is not
        // restored.
        if (utils.isInternetAvailable(this)) {

            if (paused) {

                handler.postDelayed(() -> {

                    // Hides the text onPause set up and clears paused 500 ms after resuming.
                    txtProgressLoading.setVisibility(View.GONE);
                    paused = false;

                }, 500);

                if (!isPaid) adView.resume();
            }

            // Restores a saved zoom selection 3000 ms after resume, if getLists has not restored it
            // by then. Type 0 reselects a NOAA band and location, and type 1 a CIMSS product.
            // noaaON or cimssON clears the flag afterwards, and returns at once while the buttons
            // are not built yet.
            if (sp.getBoolean("savedZoom", false)) {

                handler.postDelayed(() -> {

                    if (!sp.getBoolean("savedZoom", false)) return;

                    int type = sp.getInt("savedZoomType", 0);

                    if (type == 0) {

                        noaaON();

                    } else if (type == 1) {

                        utils.logIt("LINE", "1025");
                        modeSats = 1;
                        cimssON();
                    }

                }, 3000);
            }

        } else {

            doErrorPopup();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Reads the location list that webBackground saved under "locations" plus the region code, so
     * the code must be in the same case as those keys ("ATL", "PAC", "CPAC"). Splitting on a comma
     * followed by optional spaces turns "A, B,C" into A, B and C.
     */
    public void setupSpinners() {

        String l = sp.getString("locations" + selectedRegion, "");

        List<String> splitLocations = Arrays.asList(Objects.requireNonNull(l).split(", *"));
        // The copy into a LinkedList gives the adapter a list that can grow or shrink; the list
        // from Arrays.asList has a fixed size.
        List<String> itemsLocations = new LinkedList<>(splitLocations);

        // Only the copy stored under "currentLOCATIONS" gets this character substitution; the
        // spinner entries keep the text as fetched.
        sp.edit().putString("currentLOCATIONS", l.replaceAll("Hawa\u010f", "Hawa\u00ef")).apply();

        ArrayAdapter<String> spinnerAdapterLocations = new ArrayAdapter<>(this, R.layout.spinner_text, itemsLocations);
        spinnerAdapterLocations.setDropDownViewResource(R.layout.simple_spinner_dropdown);

        // Opens the dropdown 100 px below the spinner.
        spinnerNOAA.setDropDownVerticalOffset(100);
        spinnerNOAA.setAdapter(spinnerAdapterLocations);

        // getLists builds the buttons and loads the first image, so a location list must be on the
        // spinner before a NOAA URL reads its selected item.
        getLists();
    }

    /**
     * Builds the band and CIMSS label lists, saves comma-joined copies, creates the button rows
     * and then loads the first image.
     */
    public void getLists() {

        //BAND A
        String bandA = "GeoColor,GeoColor GLM,AirMass RGB,Sandwich RGB";

        bandList1 = Arrays.asList(bandA.split(", *"));

        //BAND B
        String bandB = "Band 02,Band 07,Band 08,Band 13,Band 14";

        bandList2 = Arrays.asList(bandB.split(", *"));

        // The literals contain no line breaks, so these cleaned lists hold the same entries as
        // bandList1 and bandList2.
        List<String> listBandA = Arrays.asList(bandA.replaceAll("\n", "").replaceAll("\r", "").trim().split(", *"));
        List<String> listBandB = Arrays.asList(bandB.replaceAll("\n", "").replaceAll("\r", "").trim().split(", *"));

        //list full bands
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            utils.logIt("N+ VERSION", "RAN");

            listFullBand = Stream.of(listBandA, listBandB)
                    .flatMap(List::stream)
                    .collect(Collectors.toList());

        } else {

            utils.logIt("NOT N", "RAN");

            listFullBand = new ArrayList<>();
            listFullBand.addAll(listBandA);
            listFullBand.addAll(listBandB);
        }

        // String.valueOf on a list gives "[GeoColor, GeoColor GLM, ...]". Removing the brackets
        // leaves "GeoColor, GeoColor GLM, ..." for "currentBANDS".
        String currentBands = String.valueOf(listFullBand).replaceAll("\\[", "").replaceAll("\\]", "").trim();
        sp.edit().putString("currentBANDS", currentBands).apply();

        //CIMSS
        String cimssA;
        String cimssB;
        String cimssC;

        // The CIMSS labels follow lang. The English enhanced labels contain "NEW", which
        // createCIMSSButtons turns into a space, giving "Infrared Enhanced (NHC)".
        if (lang.equalsIgnoreCase("es")) {

            cimssA = "Infrarrojos,Infrarrojos (Color)";
            cimssB = "Infrarrojos Mejorados (NHC),Infrarrojos Mejorados (BD)";
            cimssC = "Vapor de Agua,Vapor de Agua (Color)";

        } else if (lang.equalsIgnoreCase("pt")) {

            cimssA = "Infravermelho,Infravermelho (Cor)";
            cimssB = "Infravermelho Aprimorado (NHC),Infravermelho Aprimorado (BD)";
            cimssC = "Vapor de Água,Vapor de Água (Cor)";

        } else if (lang.equalsIgnoreCase("fr")) {

            cimssA = "Infrarouge,Infrarouge (Couleur)";
            cimssB = "Infrarouge Amélioré (NHC),Infrarouge Amélioré (BD)";
            cimssC = "Vapeur d'eau,Vapeur d'eau (Couleur)";

        } else {

            cimssA = "Infrared,Infrared (Color)";
            cimssB = "Infrared EnhancedNEW(NHC),Infrared EnhancedNEW(BD)";
            cimssC = "Water Vapor,Water Vapor (Color)";
        }

        cimssList1 = Arrays.asList(cimssA.split(", *"));
        cimssList2 = Arrays.asList(cimssB.split(", *"));
        cimssList3 = Arrays.asList(cimssC.split(", *"));

        List<String> listCIMSSA = Arrays.asList(cimssA.replaceAll("\n", "").replaceAll("\r", "").trim().split(", *"));
        List<String> listCIMSSB = Arrays.asList(cimssB.replaceAll("\n", "").replaceAll("\r", "").trim().split(", *"));
        List<String> listCIMSSC = Arrays.asList(cimssC.replaceAll("\n", "").replaceAll("\r", "").trim().split(", *"));

        //list full cimss
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            listFullCIMSS = Stream.of(listCIMSSA, listCIMSSB, listCIMSSC)
                    .flatMap(List::stream)
                    .collect(Collectors.toList());

        } else {

            listFullCIMSS = new ArrayList<>();
            listFullCIMSS.addAll(listCIMSSA);
            listFullCIMSS.addAll(listCIMSSB);
            listFullCIMSS.addAll(listCIMSSC);
        }

        // Stored as "Infrared, Infrared (Color), ..." with the same bracket stripping as the band
        // list.
        String currentCIMSS = String.valueOf(listFullCIMSS).replaceAll("\\[", "").replaceAll("\\]", "").trim();
        sp.edit().putString("currentCIMSS", currentCIMSS).apply();

        // The band buttons must exist before noaaON runs, because noaaON clicks one of them.
        createBandButtons();
        createCIMSSButtons();

        cbCIMSSText1[0].setOnClickListener(new onCIMSSClick());

        // When a zoom selection is saved, it is restored here, once the buttons exist, instead of
        // the default NOAA load: type 0 through noaaON, type 1 through cimssON.
        if (!sp.getBoolean("savedZoom", false) || sp.getInt("savedZoomType", 0) == 0) {

            noaaON();

        } else if (sp.getInt("savedZoomType", 0) == 1) {

            modeSats = 1;
            cimssON();
        }
    }

    /**
     * Creates the two band rows. The rows are emptied first, so a second call replaces the buttons
     * instead of adding more. Tags run on across both rows so onBandClick can treat all nine
     * buttons as one choice.
     */
    private void createBandButtons() {

        if (layoutTopBands != null) {

            layoutTopBands.removeAllViews();
            layoutBottomBands.removeAllViews();
        }

        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();

        try {

            // getRealSize measures the whole display. Where that method is missing, getSize is
            // used instead.
            display.getRealSize(size);

        } catch (NoSuchMethodError err) {

            display.getSize(size);
        }

        int screenWidth = size.x;

        cbBandText1 = new CheckedTextView[bandList1.size()];

        reBandsGroup1 = new RecursiveRadioGroup(this);
        reBandsGroup1.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < bandList1.size(); i++) {

            cbBandText1[i] = new CheckedTextView(this);

            // When no ad is visible, spaces become line breaks ("GeoColor GLM" shows as two
            // lines). onBandClick turns the breaks back into spaces before using the label.
            if (adView.getVisibility() != View.VISIBLE) {

                cbBandText1[i].setText(bandList1.get(i).replaceAll(" ", "\n"));
            }
            else {

                cbBandText1[i].setText(bandList1.get(i));
            }

            cbBandText1[i].setTextSize(10);
            cbBandText1[i].setTextColor(ContextCompat.getColor(this, R.color.headerTextColor));
            cbBandText1[i].setTag(i);
            cbBandText1[i].setGravity(Gravity.CENTER);
            cbBandText1[i].setCompoundDrawablePadding(15);

            // Every button asks for the full screen width with weight 1, and the row's
            // LinearLayout then gives each an equal share of the width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            cbBandText1[i].setLayoutParams(lp);

            Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.sats_selector, null);
            cbBandText1[i].setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);

            reBandsGroup1.addView(cbBandText1[i]);

            cbBandText1[i].setOnClickListener(new onBandClick());
        }

        layoutTopBands.addView(reBandsGroup1);

        cbBandText2 = new CheckedTextView[bandList2.size()];

        reBandsGroup2 = new RecursiveRadioGroup(this);
        reBandsGroup2.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < bandList2.size(); i++) {

            cbBandText2[i] = new CheckedTextView(this);
            cbBandText2[i].setText(bandList2.get(i));
            cbBandText2[i].setTextSize(10);
            cbBandText2[i].setTextColor(ContextCompat.getColor(this, R.color.headerTextColor));
            // Row two continues the tags after row one: with 4 buttons above, "Band 02" gets tag 4
            // and "Band 14" tag 8, which matches the posB - 4 lookup in noaaON.
            cbBandText2[i].setTag(reBandsGroup1.getChildCount() + i);
            cbBandText2[i].setGravity(Gravity.CENTER);
            cbBandText2[i].setCompoundDrawablePadding(15);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            cbBandText2[i].setLayoutParams(lp);

            Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.sats_selector, null);
            cbBandText2[i].setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);

            reBandsGroup2.addView(cbBandText2[i]);

            cbBandText2[i].setOnClickListener(new onBandClick());
        }

        layoutBottomBands.addView(reBandsGroup2);
    }

    /**
     * Creates the three CIMSS rows with tags 0-1, 2-3 and 4-5. The cimssON restore and the saved
     * "spinnerCIMSSPosition" use these numbers.
     */
    private void createCIMSSButtons() {

        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();

        try {

            display.getRealSize(size);

        } catch (NoSuchMethodError err) {

            display.getSize(size);
        }

        int screenWidth = size.x;

        cbCIMSSText1 = new CheckedTextView[cimssList1.size()];

        reCIMSSGroup1 = new RecursiveRadioGroup(this);
        reCIMSSGroup1.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < cimssList1.size(); i++) {

            cbCIMSSText1[i] = new CheckedTextView(this);
            // The label shown on the button is the one onCIMSSClick later reads back and places in
            // the image URL.
            cbCIMSSText1[i].setText(cimssList1.get(i).replaceAll("NEW", " "));
            cbCIMSSText1[i].setTextSize(10);
            cbCIMSSText1[i].setTextColor(ContextCompat.getColor(this, R.color.headerTextColor));
            cbCIMSSText1[i].setTag(i);
            cbCIMSSText1[i].setGravity(Gravity.CENTER);
            cbCIMSSText1[i].setCompoundDrawablePadding(15);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            cbCIMSSText1[i].setLayoutParams(lp);

            Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.sats_selector, null);
            cbCIMSSText1[i].setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);

            reCIMSSGroup1.addView(cbCIMSSText1[i]);

            cbCIMSSText1[i].setOnClickListener(new onCIMSSClick());
        }

        layoutTopCIMSS.addView(reCIMSSGroup1);

        cbCIMSSText2 = new CheckedTextView[cimssList2.size()];

        reCIMSSGroup2 = new RecursiveRadioGroup(this);
        reCIMSSGroup2.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < cimssList2.size(); i++) {

            cbCIMSSText2[i] = new CheckedTextView(this);
            cbCIMSSText2[i].setText(cimssList2.get(i).replaceAll("NEW", " "));
            cbCIMSSText2[i].setTextSize(10);
            cbCIMSSText2[i].setTextColor(ContextCompat.getColor(this, R.color.headerTextColor));
            cbCIMSSText2[i].setTag(reCIMSSGroup1.getChildCount() + i);
            cbCIMSSText2[i].setGravity(Gravity.CENTER);
            cbCIMSSText2[i].setCompoundDrawablePadding(15);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            cbCIMSSText2[i].setLayoutParams(lp);

            Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.sats_selector, null);
            cbCIMSSText2[i].setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);

            reCIMSSGroup2.addView(cbCIMSSText2[i]);

            cbCIMSSText2[i].setOnClickListener(new onCIMSSClick());
        }

        layoutMiddleCIMSS.addView(reCIMSSGroup2);

        cbCIMSSText3 = new CheckedTextView[cimssList3.size()];

        reCIMSSGroup3 = new RecursiveRadioGroup(this);
        reCIMSSGroup3.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < cimssList3.size(); i++) {

            cbCIMSSText3[i] = new CheckedTextView(this);
            cbCIMSSText3[i].setText(cimssList3.get(i).replaceAll("NEW", " "));
            cbCIMSSText3[i].setTextSize(10);
            cbCIMSSText3[i].setTextColor(ContextCompat.getColor(this, R.color.headerTextColor));
            // Row three's tags start after both earlier rows: 2 + 2 + i gives 4 and 5.
            cbCIMSSText3[i].setTag(reCIMSSGroup1.getChildCount() + reCIMSSGroup2.getChildCount() + i);
            cbCIMSSText3[i].setGravity(Gravity.CENTER);
            cbCIMSSText3[i].setCompoundDrawablePadding(15);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Both buttons in this row have the same weight, so they still share the row equally.
            lp.weight = 3;
            cbCIMSSText3[i].setLayoutParams(lp);

            Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.sats_selector, null);
            cbCIMSSText3[i].setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);

            reCIMSSGroup3.addView(cbCIMSSText3[i]);

            cbCIMSSText3[i].setOnClickListener(new onCIMSSClick());
        }

        layoutBottomCIMSS.addView(reCIMSSGroup3);

        // Marks the first product as selected, which differs from the checked state the click
        // handler uses.
        cbCIMSSText1[0].setSelected(true);
    }

    /**
     * Makes the six CIMSS buttons act as one single choice by tag. It then loads the product image
     * and saves the choice.
     */
    private class onCIMSSClick implements View.OnClickListener {

        public onCIMSSClick() {

            utils.logIt("onCIMSSClick", "clicked");
        }

        public void onClick(View v) {

            // The tag is an Integer, so tag is boxed for equals and compared by value.
            int tag = Integer.parseInt(String.valueOf(v.getTag()));

            for (int i = 0; i < reCIMSSGroup1.getChildCount(); i++) {

                // Each button's listener is detached while it may be unchecked and then set to
                // this instance, so all buttons end up sharing the last clicked listener.
                cbCIMSSText1[i].setOnClickListener(null);

                if (!cbCIMSSText1[i].getTag().equals(tag)) {

                    cbCIMSSText1[i].setChecked(false);
                }

                cbCIMSSText1[i].setOnClickListener(this);
            }

            for (int i = 0; i < reCIMSSGroup2.getChildCount(); i++) {

                cbCIMSSText2[i].setOnClickListener(null);

                if (!cbCIMSSText2[i].getTag().equals(tag)) {

                    cbCIMSSText2[i].setChecked(false);
                }

                cbCIMSSText2[i].setOnClickListener(this);
            }

            for (int i = 0; i < reCIMSSGroup3.getChildCount(); i++) {

                cbCIMSSText3[i].setOnClickListener(null);

                if (!cbCIMSSText3[i].getTag().equals(tag)) {

                    cbCIMSSText3[i].setChecked(false);
                }

                cbCIMSSText3[i].setOnClickListener(this);
            }

            CheckedTextView cb2 = (CheckedTextView) v;

            // Clicking the checked button again leaves it checked, so one product always stays
            // selected.
            if (!cb2.isChecked()) cb2.setChecked(!cb2.isChecked());

            if (helpMode) {

                // In help mode the click only opens the band-selector help through viewFeedsHelp.
                viewFeedsHelp.performClick();

            } else {

                // findViewWithTag on v matches v itself, so this is the clicked button.
                checkTextCIMSS = v.findViewWithTag(v.getTag());

                webInfoBox.setVisibility(View.INVISIBLE);
                txtSatsInfoboxBand.setVisibility(View.INVISIBLE);

                // Adds a space before "(", turns line breaks into spaces and collapses double
                // spaces. "Infrared Enhanced (NHC)" becomes "Infrared Enhanced  (NHC)" and then
                // "Infrared Enhanced (NHC)" again; "Infrared(Color)" would become "Infrared
                // (Color)".
                goes = checkTextCIMSS.getText().toString().replaceAll("\\(", " (").replaceAll("\\n", " ").replaceAll(" {2}", " ");

                // CIMSS URLs take the product label in the third slot and the literal "null" in
                // place of a band.
                webSatImage.loadUrl(getURLs.getSatsURL("cimss", selectedRegion.toLowerCase(), goes, "null"));

                sp.edit().putString("selectedBand", goes).apply();
                // The tag is saved under two keys that other screens may read.
                sp.edit().putInt("spinnerCIMSSPosition", tag).apply();
                sp.edit().putInt("selectedSpinnerCIMSSPosition", tag).apply();
                sp.edit().putString("selectedSatImage", goes).apply();

                utils.logIt("onCIMSSClick", "TAG = " + tag);
            }
        }
    }

    /**
     * Single-choice handling across both band rows. The clicked tag also becomes bandPosition,
     * which btnWeb saves for the zoom screen.
     */
    private class onBandClick implements View.OnClickListener {

        public void onClick(View v) {

            // Same tag comparison as onCIMSSClick, across the two band rows only.
            int tag = Integer.parseInt(String.valueOf(v.getTag()));

            utils.logIt("TAG BOX", String.valueOf(tag));

            for (int i = 0; i < reBandsGroup1.getChildCount(); i++) {

                cbBandText1[i].setOnClickListener(null);

                if (!cbBandText1[i].getTag().equals(tag)) {

                    cbBandText1[i].setChecked(false);
                }

                cbBandText1[i].setOnClickListener(this);
            }

            for (int i = 0; i < reBandsGroup2.getChildCount(); i++) {

                cbBandText2[i].setOnClickListener(null);

                if (!cbBandText2[i].getTag().equals(tag)) {

                    cbBandText2[i].setChecked(false);
                }

                cbBandText2[i].setOnClickListener(this);
            }

            CheckedTextView cb2 = (CheckedTextView) v;

            if (!cb2.isChecked()) cb2.setChecked(!cb2.isChecked());

            if (helpMode) {

                viewFeedsHelp.performClick();

            } else {

                // As in onCIMSSClick, findViewWithTag returns the clicked button itself.
                checkTextBands = v.findViewWithTag(v.getTag());

                bandPosition = tag;

                webInfoBox.setVisibility(View.INVISIBLE);
                txtSatsInfoboxBand.setVisibility(View.INVISIBLE);

                // Line breaks from the no-ad layout are undone: "GeoColor\nGLM" is read back as
                // "GeoColor GLM".
                band = checkTextBands.getText().toString().replaceAll("\n", " ").trim();
                // The location name loses its spaces and any "(US)": "Some Place (US)" becomes
                // "SomePlace".
                stringSpinnerNOAA = spinnerNOAA.getSelectedItem().toString().replaceAll(" ", "").replaceAll("\\(US\\)", "");

                txtSatsInfoboxBand.setText(checkTextBands.getText().toString().replaceAll("\n", " ").trim());

                sp.edit().putString("selectedBand", band).apply();
                sp.edit().putString("selectedSatImage", band).apply();

                // The band part drops "Band " and spaces: "Band 13" becomes "13", and "AirMass
                // RGB" becomes "AirMassRGB".
                webSatImage.loadUrl(getURLs.getSatsURL("noaa", selectedRegion.toLowerCase(), stringSpinnerNOAA, band.replaceAll("Band ", "").replaceAll(" ", "")));

                utils.logIt("onBandClick", "TAG = " + tag);
            }
        }
    }

    /**
     * True when there is no connection or the button arrays are not built yet, which happens only
     * once webBackground has finished. noaaON and cimssON then return before touching them.
     */
    private boolean isProcessingBlocked() {
        return !utils.isInternetAvailable(this) || cbBandText1 == null;
    }

    /**
     * Slides the panel out to the left, swaps the CIMSS rows for the band rows, location spinner
     * and info icon, highlights the NOAA label and slides the panel back in from the right.
     */
    private void updateUIForNOAA() {

        getAnimations.slideOutLeftHide(this, layoutSatsParent);

        utils.viewGone(layoutTopCIMSS);
        utils.viewGone(layoutMiddleCIMSS);
        utils.viewGone(layoutBottomCIMSS);

        txtNOAA.setBackgroundResource(R.drawable.bg_trans_green_border_rounded);
        txtCIMSS.setBackground(null);

        // The warning icon shows for any region code containing "pac", so both PAC and CPAC get
        // it.
        if (selectedRegion.toLowerCase().contains("pac")) {

            imgSatsWarning.setVisibility(View.VISIBLE);

        } else {

            imgSatsWarning.setVisibility(View.INVISIBLE);
        }

        utils.viewVis(layoutTopBands);
        utils.viewVis(layoutBottomBands);
        utils.viewVis(groupSatImagesSpinner);
        utils.viewVis(layoutSource);
        utils.viewVis(imgInfo);

        getAnimations.slideInRightShow(this, layoutSatsParent);
    }

    /**
     * The mirror of updateUIForNOAA. It slides in the other direction and hides the warning and
     * info icons, which belong only to NOAA.
     */
    private void updateUIForCIMSS() {

        getAnimations.slideOutRightHide(this, layoutSatsParent);

        utils.viewGone(layoutTopBands);
        utils.viewGone(layoutBottomBands);
        utils.viewGone(imgSatsWarning);
        utils.viewInvis(imgInfo);
        utils.viewGone(groupSatImagesSpinner);

        txtCIMSS.setBackgroundResource(R.drawable.bg_trans_green_border_rounded);
        txtNOAA.setBackground(null);

        utils.viewVis(layoutTopCIMSS);
        utils.viewVis(layoutMiddleCIMSS);
        utils.viewVis(layoutBottomCIMSS);
        utils.viewVis(layoutSource);

        getAnimations.slideInLeftShow(this, layoutSatsParent);
    }

    /**
     * Switches to NOAA and loads a band. The layout changes only when modeSats is 0. The switch is
     * synced 700 ms later with its listener detached, so this call does not trigger it again.
     */
    public void noaaON() {

        utils.logIt("noaaON", "yup");

        //no internet then return
        if (isProcessingBlocked()) return;

        if (modeSats == 0) updateUIForNOAA();

        handler.postDelayed(() -> {

            if (switchSatSource.isChecked()) {

                switchSatSource.setOnCheckedChangeListener(null);
                switchSatSource.setChecked(false);
                enableSwitch();
            }

        }, 700);

        selectedBand = band;

        // Without a saved zoom selection, the first band (GeoColor) is clicked. performClick runs
        // onBandClick, which checks it and loads the image.
        if (!sp.getBoolean("savedZoom", false)) {

            cbBandText1[0].setChecked(false);
            cbBandText1[0].performClick();

        } else {

            int type = sp.getInt("savedZoomType", 0);
            int posB = sp.getInt("savedBandsPosition", 0);
            int posL = sp.getInt("savedLocationPosition", 0);

            if (type == 0) {

                // The saved location is selected before the band click, so onBandClick builds the
                // URL with that location.
                spinnerNOAA.setSelection(posL);

                // Tags 0 to 3 are in row one and 4 to 8 in row two. A saved posB of 6 clicks
                // cbBandText2[2], "Band 08".
                if (posB <= 3) {

                    cbBandText1[posB].setChecked(false);
                    cbBandText1[posB].performClick();

                } else {

                    cbBandText2[posB - 4].setChecked(false);
                    cbBandText2[posB - 4].performClick();
                }
            }

            // The flag is cleared even when the saved type was 1, so later calls fall back to the
            // default first button.
            sp.edit().putBoolean("savedZoom", false).apply();
        }
    }

    /**
     * The CIMSS counterpart of noaaON. It redraws only when modeSats is 1, syncs the switch to
     * checked 700 ms later, and clicks either the first product or the saved one.
     */
    public void cimssON() {

        utils.logIt("cimssON", "yup");

        //no internet then return
        if (isProcessingBlocked()) return;

        if (modeSats == 1) updateUIForCIMSS();

        handler.postDelayed(() -> {

            if (!switchSatSource.isChecked()) {

                switchSatSource.setOnCheckedChangeListener(null);
                switchSatSource.setChecked(true);
                enableSwitch();
            }

        }, 700);

        if (!sp.getBoolean("savedZoom", false)) {

            cbCIMSSText1[0].setChecked(false);
            cbCIMSSText1[0].performClick();

        } else {

            int type = sp.getInt("savedZoomType", 0);
            int posC = sp.getInt("savedCimssPosition", 0);

            if (type == 1) {

                // Saved positions 0-1 are row one, 2-3 row two, and anything else row three at
                // posC - 4, so 5 clicks cbCIMSSText3[1].
                if (posC == 0 || posC == 1 ) {

                    cbCIMSSText1[posC].setChecked(false);
                    cbCIMSSText1[posC].performClick();

                } else if (posC == 2 || posC == 3) {

                    cbCIMSSText2[posC - 2].setChecked(false);
                    cbCIMSSText2[posC - 2].performClick();

                } else {

                    cbCIMSSText3[posC - 4].setChecked(false);
                    cbCIMSSText3[posC - 4].performClick();
                }
            }

            sp.edit().putBoolean("savedZoom", false).apply();
        }
    }

    /**
     * Finds adView and the no-ads icon and passes them, with the paid and old-subscription flags,
     * to utils.checkAds. createBandButtons later reads adView's visibility to pick its label
     * layout.
     */
    public void checkAds() {

        adView = findViewById(R.id.adView);
        actionIconNoAds = findViewById(R.id.actionIconNoAds);

        TextView actionTitle = findViewById(R.id.txtActionTitle);
        TextView actionSubTitle = findViewById(R.id.txtActionSubTitle);

        boolean proOld = sp.getBoolean("isSub", false);

        utils.checkAds(this, adView, actionIconNoAds, actionTitle, actionSubTitle, isPaid, proOld);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {

        // Setting the adapter fires one selection callback on its own; firstOpen swallows it so
        // only user choices reload the image.
        if (!firstOpen) {

            if (utils.isInternetAvailable(getApplicationContext())) {

                // This lower-cases selectedRegion for the rest of the activity's life. The other
                // uses call toLowerCase or equalsIgnoreCase, except the "locations" key in
                // setupSpinners, which has already been read by then.
                selectedRegion = selectedRegion.toLowerCase();

                selectedBand = band;

                String location = spinnerNOAA.getSelectedItem().toString().replaceAll(" ", "").replaceAll("\\(US\\)", "");

                // Uses the same location and band cleanup as onBandClick, so changing the location
                // keeps the current band.
                webSatImage.loadUrl(getURLs.getSatsURL("noaa", selectedRegion, location, selectedBand.replaceAll("Band ", "").replaceAll(" ", "")));

                sp.edit().putInt("selectedSpinner", spinnerNOAA.getSelectedItemPosition()).apply();

            } else {

                doErrorPopup();
            }

        } else {

            firstOpen = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * With a connection the retry button recreates the activity, which rebuilds everything.
     * Without one, the first press changes the message, the second turns the button red with
     * restart text, and the third or any later press opens the splash screen.
     */
    final View.OnClickListener errorListener = new View.OnClickListener() {

        public void onClick(View v) {

            if (utils.isInternetAvailable(getApplicationContext())) {

                recreate();

            } else {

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

    /**
     * type chooses the slide animation for includeWebView; any other value skips the animation but
     * still loads. A null url loads the blank page. webMisc's client shows the page again 1.5 s
     * after it finishes.
     */
    public void includeWebViewSlide(String type, String url) {

        switch (type) {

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

        if (url == null) url = "https://www.weather-feeds.example/storms/misc_data/blank.php";

        webMisc.setVisibility(View.GONE);
        webMisc.loadUrl(url);
    }

    /**
     * Clears savedZoom so the selection is not restored after leaving. In help mode it only shows
     * the help page for that nav target. Otherwise it opens the target screen, except "sats",
     * which is this screen and does nothing.
     */
    public void navLoad(String type) {

        sp.edit().remove("savedZoom").apply();

        String header;

        switch (type) {

            case "charts":

                header = getString(R.string.helpRegionMapsAndChartsHeader);
                break;

            case "marine":

                header = getString(R.string.helpRegionMarineForecastsHeader);
                break;

            case "region":

                header = getString(R.string.tuHeaderRegion);
                break;

            case "sats":

                header = getString(R.string.helpRegionSatelliteImagesHeader);
                break;

            case "tropical":

                header = getString(R.string.helpTropicalForecastHeader);
                break;

            default:

                // An unknown type leaves the heading null; outside help mode it is still passed to
                // goToActivity.
                header = null;
                break;
        }

        if (helpMode) {

            txtHelpSubHeading.setText(header);
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "nav_" + type));

        } else if (!"sats".equals(type)) {

            startActivity(getIntents.goToActivity(this, type, layoutProgress));
            finish();
        }
    }

    /**
     * All nav icons need a connection. The tropical icon does nothing for CPAC, matching the
     * disabled icon set in addItems.
     */
    View.OnClickListener navListener = view -> {

        int id = view.getId();

        if (utils.isInternetAvailable(this)) {

            if (id == R.id.imgNavSats) navLoad("sats");
            if (id == R.id.imgNavMaps) navLoad("charts");
            if (id == R.id.imgNavRegion) navLoad("region");
            if (id == R.id.imgNavMarine) navLoad("marine");

            if (id == R.id.imgNavTropical) {
                if (!selectedRegion.equalsIgnoreCase("cpac")) {
                    navLoad("tropical");
                }
            }
        } else {

            doErrorPopup();
        }
    };

    View.OnClickListener actionListener = view -> {

        // Every action-bar tap clears the saved zoom selection, even offline.
        sp.edit().putBoolean("savedZoom", false).apply();

        int id = view.getId();

        if (utils.isInternetAvailable(this)) {

            if (id == R.id.actionIconLogo) {

                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuFastNav));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "nav_fast_nav"));
                }
                else {

                    // The logo opens the region spinner, whose selection handler in
                    // setupLogoSpinner does the navigation.
                    spinnerActionRegion.performClick();
                }
            }

            if (id == R.id.actionIconNoAds) {

                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuRemoveAds));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "remove_ads"));
                }
                else {

                    utils.logIt(TAG, " iconNoAds");

                    // commit writes the flag synchronously, unlike apply, before the overview
                    // screen starts.
                    sp.edit().putString("returnNoADS", "OK").commit();

                    startActivity(getIntents.goToActivity(activity_satelliteImages.this, "overview", layoutProgress));
                    activity_satelliteImages.this.finish();
                }
            }

            if (id == R.id.actionIconIssue) {

                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderKnownIssues));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "known_issue"));
                }
                else {

                    // The issue icon toggles the error-log panel; closing it loads the blank page
                    // into webMisc.
                    if (misc.viewIsVis(includeWebView)) {

                        includeWebViewSlide("upOut", "https://www.weather-feeds.example/storms/misc_data/blank.php");
                        includeWebView.setVisibility(View.GONE);

                    } else {
                        txtHeaderWeb.setText(getString(R.string.errorHeader));
                        includeWebViewSlide("down", urlErrorLog);
                    }
                }
            }

        } else {

            doErrorPopup();
        }
    };

    /**
     * Handles the screen's own controls. In help mode each one loads its help page instead. The
     * warning and info panels close each other, and the source labels toggle the switch.
     */
    View.OnClickListener satsListener = v -> {

        int id = v.getId();

        if (utils.isInternetAvailable(this)) {

            if (id == R.id.imgSatsWarning) {

                if (misc.viewIsVis(layoutSatsInfo)) {

                    getAnimations.fadeOutView(this, layoutSatsInfo);
                }

                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderSatsWarning));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "sats_sats_goes17"));
                }
                else {

                    if (!misc.viewIsVis(layoutSatsWarning)) {

                        getAnimations.slideUpShow(this, layoutSatsWarning);

                    } else {

                        getAnimations.slideDownHide(this, layoutSatsWarning);
                    }
                }
            }

            if (id == R.id.imgInfo) {

                if (misc.viewIsVis(layoutSatsWarning)) {

                    getAnimations.slideDownHide(this, layoutSatsWarning);
                }

                if (helpMode) {

                    txtHelpSubHeading.setText(getString(R.string.tuHeaderMoreInfo));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "sats_more_info"));
                }
                else {

                    if (misc.viewIsVis(layoutSatsInfo)) {

                        getAnimations.fadeOutView(this, layoutSatsInfo);

                    } else {

                        getAnimations.fadeInView(this, layoutSatsInfo);
                    }
                }
            }

            if (id == R.id.txtNOAA || id == R.id.txtCIMSS || id == R.id.viewSourceSwitchHelp) {

                if (helpMode) {

                    // The help page is reloaded only if a different help topic is showing.
                    if (!Objects.requireNonNull(webHelpInfo.getUrl()).contains("sats_source_switch")) {

                        txtHelpSubHeading.setText(getString(R.string.tuHeaderSourceSwitch));
                        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "sats_source_switch"));
                    }
                }
                else {

                    switchSatSource.performClick();
                }
            }

            if (id == R.id.btnWeb || id == R.id.imgZoom) {

                if (helpMode) {

                    if (id == R.id.btnWeb) {
                        txtHelpSubHeading.setText(getString(R.string.tuHeaderSatView));
                        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "sats_viewer"));
                    }
                    else {
                        txtHelpSubHeading.setText(getString(R.string.tuHeaderZoomIn));
                        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "zoom_in"));
                    }
                }
                else {

                    btnWeb();
                }
            }

            // The help sheet, its heading and the deactivate text all leave help mode the same
            // way.
            if (id == R.id.includeHelp || id == R.id.txtHelpSubHeading || id == R.id.txtDeactivate) {

                utils.logIt(TAG, " layoutHelp clicked");
                btnHelpMode();
            }

            // The feeds and location overlays respond only in help mode; the band click handlers
            // also route here in help mode.
            if (id == R.id.viewFeedsHelp) {

                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderBandSelector));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "sats_band_selector"));

                }
            }

            if (id == R.id.viewLocationHelp) {

                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderLocationSelector));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "sats_location_selector"));
                }
            }

        } else {

            doErrorPopup();
        }
    };

    /**
     * Any touch sent here leaves help mode. Returning false lets the view still handle the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (helpMode) btnHelpMode();
        return false;
    }

    /**
     * Fetches setup pages one after another in a hidden WebView: NOAA rows 1 and 2, CIMSS rows 1
     * to 3, then ATL, CPAC and PAC locations. Each finished page loads the next, and the last one
     * calls setupSpinners. Offline nothing is fetched, so the buttons are never built and
     * isProcessingBlocked keeps noaaON and cimssON from running.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void webBackground() {

        if (utils.isInternetAvailable(this)) {

            WebView webViewBackground = findViewById(R.id.webBackground);

            //Splash Background
            urlNOAA1 = "https://www.weather-feeds.example/storms/splash_data/sats/noaa_items/noaa_row1.html";
            urlNOAA2 = "https://www.weather-feeds.example/storms/splash_data/sats/noaa_items/noaa_row2.html";
            // The CIMSS and location pages sit in a folder and file named by lang, so each
            // language gets its own lists.
            urlCIMSS1 = "https://www.weather-feeds.example/storms/splash_data/sats/cimss_locations/" + lang + "/cimss_row1-" + lang + ".html";
            urlCIMSS2 = "https://www.weather-feeds.example/storms/splash_data/sats/cimss_locations/" + lang + "/cimss_row2-" + lang + ".html";
            urlCIMSS3 = "https://www.weather-feeds.example/storms/splash_data/sats/cimss_locations/" + lang + "/cimss_row3-" + lang + ".html";

            urlLocationsATL = "https://www.weather-feeds.example/storms/splash_data/sats/noaa_locations/" + lang + "/atl-locations-" + lang + ".html";
            urlLocationsPAC = "https://www.weather-feeds.example/storms/splash_data/sats/noaa_locations/" + lang + "/pac-locations-" + lang + ".html";
            urlLocationsCPAC = "https://www.weather-feeds.example/storms/splash_data/sats/noaa_locations/" + lang + "/cpac-locations-" + lang + ".html";

            webViewBackground.getSettings().setJavaScriptEnabled(true);
            // The client set just below is in place before this asynchronous load can finish.
            webViewBackground.loadUrl(urlNOAA1);

            webViewBackground.setWebViewClient(new WebViewClient() {

                public void onPageFinished(final WebView view, String url) {

                    utils.logIt("url", url);

                    utils.logIt("Splash. web finished", Objects.requireNonNull(view.getUrl()));

                    //Get the HTML Source Code
                    view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html -> {

                        html = utils.removeUTFCharacters(html).toString();

                        // The body wrapper and every double quote are removed, which also drops
                        // the quotes around the serialised string, leaving the raw list text to
                        // store.
                        html = html.replaceAll("</body>", "");
                        html = html.replaceAll("<body>", "");
                        html = html.replaceAll("\"", "");

                        // NOAA pages are matched by exact URL and the rest by substring. The CPAC
                        // test comes before "/pac-locations", and the slash keeps "cpac-locations"
                        // from matching the PAC case.
                        if (url.equals(urlNOAA1)) {

                            sp.edit().putString("bands_row1", html).apply();
                            view.loadUrl(urlNOAA2);

                        } else if (url.equals(urlNOAA2)) {

                            sp.edit().putString("bands_row2", html).apply();
                            view.loadUrl(urlCIMSS1);
                        }
                        else if (url.contains(urlCIMSS1)) {

                            sp.edit().putString("cimss_row1", html).apply();
                            view.loadUrl(urlCIMSS2);

                        }
                        else if (url.contains(urlCIMSS2)) {

                            sp.edit().putString("cimss_row2", html).apply();
                            view.loadUrl(urlCIMSS3);

                        }
                        else if (url.contains(urlCIMSS3)) {

                            sp.edit().putString("cimss_row3", html).apply();
                            view.loadUrl(urlLocationsATL);
                        }
                        else if (url.contains("atl-locations")) {

                            // The stored keys "locationsATL", "locationsCPAC" and "locationsPAC"
                            // are the ones setupSpinners reads with the region code appended.
                            sp.edit().putString("locationsATL", html).apply();
                            view.loadUrl(urlLocationsCPAC);
                        }
                        else if (url.contains("cpac-locations")) {

                            sp.edit().putString("locationsCPAC", html).apply();
                            view.loadUrl(urlLocationsPAC);
                        }
                        else if (url.contains("/pac-locations")) {

                            sp.edit().putString("locationsPAC", html).apply();
                            // This is the only call to setupSpinners, so the image screen fills in
                            // only after all eight pages have loaded.
                            setupSpinners();
                        }
                    });
                }
            });
        }
    }
}
