/*
 * Shows marine forecast pages for the region stored in shared preferences. Up to three WebViews
 * each load one forecast product, and a picker button or image cycles between them by fading one
 * view out and the next in. onCreate reads preferences and inflates the layout, then addItems
 * binds views and listeners, loads the forecast URLs, sets the starting forecast and calls
 * setupWebViews and setupLogoSpinner before checkAds runs. The tag on imgMF ("GULF", "CARIB",
 * "HIGH", "NP" or "SP") is the state shared by the picker, the Set methods and webMarine1's finish
 * callback. While helpMode is on, most taps load a help page into webHelpInfo instead of acting.
 */
package net.ralverex.trackit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.ralverex.trackit.includes.getAnimations;
import net.ralverex.trackit.includes.getIntents;
import net.ralverex.trackit.includes.getURLs;
import net.ralverex.trackit.includes.misc;
import net.ralverex.trackit.includes.utils;

/**
 * Activity for the marine forecast screen; as a touch listener it leaves help mode on a touch and
 * returns false, so the touch still reaches the view.
 */
public class activity_marineForecasts extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Log label passed to utils.logIt.
     */
    final String TAG = "marine";
    Handler handler;
    WebView webMarine1, webMarine2, webMarine3;
    AdView adView;
    /**
     * delayTime starts at 2000 and is raised to 7000 when a non-English Atlantic page starts
     * loading; check counts spinner touches and is reset to 0 in addItems; errorCount counts
     * offline retry taps and picks the error stage.
     */
    int delayTime = 2000, check, errorCount;
    String currentRegion, currentActivity, selectedRegion, langValue, urlStormInfo;
    /**
     * paused is set in onPause and read by onResume and webMarine1's finish callback; freshLoad
     * stays true until the first webMarine1 page finishes; finishing is set by navLoad; zoomed
     * holds the last zoomIn argument.
     */
    boolean paused = false, finishing = false, freshLoad = true, helpMode = false, isPaid = false,
            noNet = false, zoomed;
    SharedPreferences sp;
    TextView txtHeaderCurrent, txtHeaderWeb, txtActionSubTitle, txtProgressLoading, txtWebErrorMessage,
            txtHelpSubHeading, txtDeactivate;
    ImageView actionIconLogo, actionIconNoAds, navMarine, navTropical, navSats, navMaps, navRegion,
            imgMF, imgZoom, imgInfo;
    Button btnMarineForecastPicker, btnWebRetry;
    RelativeLayout layoutHelp, includeWebView, layoutMarineImage, layoutWebMiscError;
    ConstraintLayout includeErrorPopup, layoutProgress;
    View btnWeb;
    WebView webMisc, webHelpInfo;
    Spinner spinnerActionRegion;
    ArrayAdapter<String> adapterRegionSpinner;
    ArrayList<String> arrayRegionSpinner;
    ProgressBar progressBarHelp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys read from this file in this class: lang, noNet, selectedRegion, isPaid and isSub.
        sp = getSharedPreferences("saved_information", MODE_PRIVATE);  // Instantiate SharedPreferences
        // Empty when no language is stored; lowercased so the later equals("en") checks match any
        // stored case.
        langValue = sp.getString("lang", "").toLowerCase();

        sp.edit().remove("webViewCount").apply();     // ensure the web view count is reset.
        misc.setLang(activity_marineForecasts.this);  // check and set language override, if set
        // Must come before addItems, which finds every view by id in this layout.
        setContentView(R.layout.layout_marine_forecasts);     // Call xml layout file.

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            getSupportActionBar().setBackgroundDrawable(getAnimations.getColorDrawable(this,"black"));
        }

        // addItems must run first: it reads isPaid, which checkAds passes on.
        addItems();
        checkAds();
    }

    /**
     * Fills the action bar spinner from getIntents.getRegions. Position 0 does nothing, so the
     * selection the spinner reports when its adapter is first set does not navigate. Position 1
     * opens the overview, and any higher position opens the activity named by that item's text.
     * Both branches finish this activity.
     */
    public void setupLogoSpinner() {
        // get the current menu context.
        getIntents.setActivityType(txtHeaderCurrent.getText().toString());
        // set and populate the Action Bar Spinner.
        spinnerActionRegion = findViewById(R.id.spinnerActionRegion);
        arrayRegionSpinner = getIntents.getRegions(selectedRegion, currentActivity);
        adapterRegionSpinner = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, arrayRegionSpinner);
        adapterRegionSpinner.setDropDownViewResource(R.layout.region_spinner_dropdown);
        spinnerActionRegion.setAdapter(adapterRegionSpinner); // Set the custom layout adapter to Spinner
        // Returns false so counting the touch does not stop the spinner from opening.
        spinnerActionRegion.setOnTouchListener((v, event) -> {
            check++;
            return false;
        });

        spinnerActionRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get select item
                Context ctx = getApplicationContext();
                // For example, picking the item at index 3 passes that item's text to
                // getActivityIntent.
                int sel = position;
                if (sel == 1) {
                    startActivity(getIntents.goToActivity(ctx, "overview", layoutProgress));
                    finish();
                } else if (sel > 1) {
                    startActivity(getIntents.getActivityIntent(ctx, parent.getSelectedItem().toString()));
                    finish();
                }
            }
            public void onNothingSelected(AdapterView<?> parentView) {    // Do nothing.
            }
        });
    }

    /**
     * Wires the help, forecast and storm info WebViews. It uses handler, progressBarHelp,
     * layoutProgress and the forecast views, so it is called only at the end of addItems, after
     * they are bound.
     */
    public void setupWebViews() {
        // setup the help webview
        webHelpInfo = findViewById(R.id.webHelpInfo);
        webHelpInfo.getSettings().setJavaScriptEnabled(true);
        webHelpInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The spinner is swapped in only while the help view is showing.
                if (misc.viewIsVis(webHelpInfo)) {
                    progressBarHelp.setVisibility(View.VISIBLE);
                    webHelpInfo.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The help page fades in 10 ms after it finishes for "en" and after 2000 ms for
                // other languages.
                int delay = langValue.equals("en") ? 10 : 2000;
                utils.logIt("webHelp URL", url);

                handler.postDelayed(() -> {
                    getAnimations.fadeOutView(getApplicationContext(), progressBarHelp);
                    getAnimations.fadeInView(getApplicationContext(), webHelpInfo);
                }, delay);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
        });
        // Loads the default help page at once, so it is ready when help mode opens.
        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));

        //setup the main marine webview
        webMarine1.clearCache(true);
        // No cache, so each load fetches the current forecast text.
        webMarine1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webMarine1.getSettings().setJavaScriptEnabled(true);
        webMarine1.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webMarine1.getSettings().setSupportMultipleWindows(false);
        webMarine1.getSettings().setBuiltInZoomControls(false);
        webMarine1.getSettings().setSupportZoom(false);
        webMarine1.setVerticalScrollBarEnabled(false);
        webMarine1.setHorizontalScrollBarEnabled(false);
        webMarine1.setHapticFeedbackEnabled(false);

        webMarine1.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Only for non-English Atlantic pages: after 1 second the loading text switches to
                // the progressLoading3 variant built around the current header.
                if (!langValue.equalsIgnoreCase("en") && selectedRegion.equalsIgnoreCase("atl")) {
                    delayTime = 7000;
                    handler.postDelayed(() -> {
                        String loadingText = getString(R.string.progressLoading3)
                                + currentActivity
                                + getString(R.string.progressLoading2);
                        misc.setLoadingText(txtProgressLoading, loadingText);
                    }, 1000);
                }
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error on any of the three forecast views shows the same error popup.
                doErrorPopup();
            }
            public void onPageFinished(WebView view, String url) {
                // check first time load.  If so, hide the loading image.
                if (freshLoad || paused) {
                    if (misc.viewIsVis(layoutProgress)) {
                        handler.postDelayed(() -> {
                            layoutProgress.setVisibility(View.GONE);
                            getAnimations.fadeInView(getApplicationContext(), btnMarineForecastPicker);
                            txtProgressLoading.setVisibility(View.INVISIBLE);
                        }, 400);
                    }
                    freshLoad = false;
                    paused = false;
                }
                utils.logIt("webMarine1", "DONE");
                // finally show the webViews.
                Handler handler = new Handler();
                // Runs on the WebView callback thread, so the no-argument Handler posts to that
                // same looper. The view appears at once for "en" and after 3500 ms otherwise, and
                // only while its forecast (GULF, NP or the single Pacific HIGH) is the one picked.
                int delay = langValue.equals("en") ? 0 : 3500;
                handler.postDelayed(() -> {
                    String tag = imgMF.getTag().toString();
                    if (tag.equals("GULF") || tag.equals("NP") || (tag.equals("HIGH") && !selectedRegion.equals("ATL"))) {
                        view.setVisibility(View.VISIBLE);
                    }
                }, delay);
            }
        });

        // webMarine2 and webMarine3 enable only JavaScript; their finish callbacks do nothing, so
        // slideWebview alone controls whether they show.
        webMarine2.getSettings().setJavaScriptEnabled(true);
        webMarine2.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                doErrorPopup();
            }
            public void onPageFinished(WebView view, String url) {
            }
        });

        webMarine3.getSettings().setJavaScriptEnabled(true);
        webMarine3.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                doErrorPopup();
            }
            public void onPageFinished(WebView view, String url) {
            }
        });

        includeWebView = findViewById(R.id.includeWebView);
        // Storm info URL for the current language, loaded into webMisc at the end of this method.
        urlStormInfo = getURLs.getStormInfoURL(langValue);
        webMisc = findViewById(R.id.webMisc);

        // setup webMisc WebView
        webMisc.clearCache(true);
        webMisc.getSettings().setDefaultTextEncodingName("UTF-8");
        webMisc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webMisc.getSettings().setJavaScriptEnabled(true);
        webMisc.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webMisc.getSettings().setSupportMultipleWindows(false);
        // Unlike webMarine1, this view allows built-in zoom.
        webMisc.getSettings().setBuiltInZoomControls(true);
        webMisc.getSettings().setSupportZoom(true);
        webMisc.setVerticalScrollBarEnabled(false);
        webMisc.setHorizontalScrollBarEnabled(false);
        webMisc.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each load hides both the error layout and the view, and an offline start shows
                // the popup. The view is shown again 1500 ms after the page finishes.
                layoutWebMiscError.setVisibility(View.GONE);
                webMisc.setVisibility(View.GONE);
                if (!utils.isInternetAvailable(getApplicationContext())) {
                    doErrorPopup();
                }
            }
            public void onPageFinished(WebView view, String url) {
                // finally show the webView.
                Handler handler = new Handler();
                handler.postDelayed(() -> webMisc.setVisibility(View.VISIBLE), 1500);
            }
            // Load errors are ignored here; the view is still shown by onPageFinished.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
        });
        webMisc.loadUrl(urlStormInfo);
    }

    /**
     * Shows the error popup, hides the picker and removes the progress layout; the popup's retry
     * button is handled by errorListener.
     */
    public void doErrorPopup() {
        includeErrorPopup.setVisibility(View.VISIBLE);
        btnMarineForecastPicker.setVisibility(View.INVISIBLE);
        layoutProgress.setVisibility(View.GONE);
    }

    /**
     * hide=true removes the image layout, which gives the forecast text more room, and switches
     * the icon to zoom-out; false restores both. The value is kept in zoomed for onBackPressed.
     */
    public void zoomIn(boolean hide) {
        if (hide) {
            imgZoom.setImageResource(R.drawable.ic_baseline_zoom_out_24);
            layoutMarineImage.setVisibility(View.GONE);
        } else {
            imgZoom.setImageResource(R.drawable.ic_baseline_zoom_in_24);
            layoutMarineImage.setVisibility(View.VISIBLE);
        }
        zoomed = hide;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 (help) and 2 (info) are the ones onOptionsItemSelected switches on.
        menu.add(Menu.NONE, 1, 1,
                misc.menuIconWithText(
                        getResources().getDrawable(R.drawable.action_help), getString(R.string.menuHelp)));
        menu.add(Menu.NONE, 2, 2,
                misc.menuIconWithText(
                        getResources().getDrawable(R.drawable.app_icon), getString(R.string.menuInfo)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When offline, either item only shows the error popup and falls through to super.
        if (utils.isInternetAvailable(getApplicationContext())) {
            switch (item.getItemId()) {
                case 1:
                    btnHelpMode();
                    return true;
                case 2:
                    // The info item is ignored while help mode is on.
                    if (!helpMode) {
                        // if the storm information view is visible, hide it, otherwise show it
                        if (misc.viewIsVis(includeWebView)) {
                            // Closing the storm info panel here slides it up. The picker fades
                            // back in 100 ms later.
                            getAnimations.slideUpHide(this, includeWebView);
                            handler.postDelayed(() -> getAnimations.fadeInView(this, btnMarineForecastPicker), 100);
                        } else {
                            showStormInformation();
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
     * Toggles the storm info panel. When showing it, the picker fades out first and the panel
     * slides in 300 ms later, so the two do not overlap.
     */
    public void showStormInformation() {
        if (misc.viewIsVis(includeWebView)) {
            getAnimations.slideDownHide(this, includeWebView);
            handler.postDelayed(() -> getAnimations.fadeInView(this, btnMarineForecastPicker), 100);
        } else {
            getAnimations.fadeOutView(this, btnMarineForecastPicker);
            handler.postDelayed(() -> getAnimations.slideDownShow(this, includeWebView), 300);
        }
    }

    // Slide web views.
    public void slideWebview(WebView viewHide, WebView viewShow) {
        // Fades viewHide out and fades viewShow in 600 ms later, leaving time for the fade-out
        // before the next view appears.
        getAnimations.fadeOutView(this, viewHide);
        handler.postDelayed(() -> getAnimations.fadeInView(this, viewShow), 600);
    }

    /**
     * Atlantic cycle: GULF shows webMarine1, CARIB webMarine2, HIGH webMarine3, then back to GULF.
     * A fade happens only when coming from HIGH, so the first call from addItems, made while the
     * tag is already "GULF", animates nothing.
     */
    public void SetGulf() {
        btnMarineForecastPicker.setText(R.string.actionbarAtlGulfofMexico);
        if (imgMF.getTag().equals("HIGH")) {
            slideWebview(webMarine3, webMarine1);
        }
        imgMF.setImageResource(R.drawable.marine_atl_3);
        imgMF.setTag("GULF");
    }

    /**
     * Always fades out webMarine1, because btnMarineForecastPicker calls this only from GULF.
     */
    public void SetCarib() {
        btnMarineForecastPicker.setText(R.string.actionbarAtlCaribbeanSea);
        slideWebview(webMarine1, webMarine2);
        imgMF.setImageResource(R.drawable.marine_atl_2);
        imgMF.setTag("CARIB");
    }

    /**
     * Reached only from CARIB, so webMarine2 is the view faded out.
     */
    public void SetHighSeas() {
        btnMarineForecastPicker.setText(R.string.actionbarAtlanticHighSeas);
        slideWebview(webMarine2, webMarine3);
        imgMF.setImageResource(R.drawable.marine_atl_1);
        imgMF.setTag("HIGH");
    }

    /**
     * Pacific single forecast: only webMarine1 was loaded, so only the text, image and tag change.
     */
    public void HighSeas() {
        btnMarineForecastPicker.setText(R.string.marineNorthEastPacificHighSeas);
        imgMF.setImageResource(R.drawable.marine_pac_1);
        imgMF.setTag("HIGH");
    }

    /**
     * Fades back to webMarine1 only when coming from SP; the first call from addItems finds the
     * "GULF" tag and skips the fade.
     */
    public void NorthPacific() {
        btnMarineForecastPicker.setText(R.string.marineNorthPacificHighSeas);
        if (imgMF.getTag().equals("SP")) { slideWebview(webMarine2, webMarine1); }
        imgMF.setImageResource(R.drawable.marine_cpac_1);
        imgMF.setTag("NP");
    }

    /**
     * Reached only from NP in the picker, so webMarine1 fades out and webMarine2 fades in.
     */
    public void SouthPacific() {
        btnMarineForecastPicker.setText(R.string.marineSouthPacificHighSeas);
        slideWebview(webMarine1, webMarine2);
        imgMF.setImageResource(R.drawable.marine_cpac_2);
        imgMF.setTag("SP");
    }

    /**
     * In help mode only the help heading changes. Otherwise zoom turns on when the image is
     * visible and off when it is hidden.
     */
    public void imgZoom() {
        utils.logIt(TAG, "Tapped imgZoom");
        if (helpMode) {
            txtHelpSubHeading.setText(getString(R.string.helpMarineForecastsZoomHeader));
        } else {
            zoomIn(misc.viewIsVis(layoutMarineImage));
        }
    }

    // Listener for errorPopup button.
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
                    btnWebRetry.setBackground(ContextCompat.getDrawable(
                            Objects.requireNonNull(getApplication()), R.drawable.bg_red_storm));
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
     * Binds views and listeners, reads the region and paid flags, loads the forecast URLs and sets
     * the starting forecast. It then calls setupWebViews and setupLogoSpinner, which depend on
     * everything bound before them.
     */
    public void addItems() {
        btnWebRetry = findViewById(R.id.btnWebRetry);       // errorPopup Retry button.
        btnWebRetry.setOnClickListener(errorListener);
        txtWebErrorMessage = findViewById(R.id.txtWebErrorMessage);
        includeErrorPopup = findViewById(R.id.includeErrorPopup);

        noNet = sp.getBoolean("noNet", false);
        selectedRegion = sp.getString("selectedRegion", "");
        isPaid = sp.getBoolean("isPaid", false);
        webHelpInfo = findViewById(R.id.webHelpInfo);       // Add the help info WebView.

        // Main-looper handler used for the delayed UI steps across the class.
        handler = new Handler(Looper.getMainLooper());
        imgInfo = findViewById(R.id.imgInfo);               // hide the main info button, not used here.
        imgInfo.setVisibility(View.INVISIBLE);
        
        progressBarHelp = findViewById(R.id.progressBarHelp);       // progress bar for help WebView.

        // set the nav buttons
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

        webMarine1 = findViewById(R.id.webMarine1);         // Add the main WebView.
        webMarine2 = findViewById(R.id.webMarine2);         // Add the secondary WebView.
        webMarine3 = findViewById(R.id.webMarine3);         // Add the third WebView.

        // The region decides how many views are loaded: three for Atlantic, two for Central
        // Pacific, and one for any other value, including empty. webMarine1 always gets the
        // product shown first.
        if (selectedRegion.equalsIgnoreCase("atl")) { // Atlantic forecasts.
            webMarine2.loadUrl(getURLs.getMarineForecastURL(langValue, "MIAOFFNT3"));
            webMarine1.loadUrl(getURLs.getMarineForecastURL(langValue, "MIAOFFNT4"));
            webMarine3.loadUrl(getURLs.getMarineForecastURL(langValue, "MIAHSFAT2"));
        } else if (selectedRegion.equalsIgnoreCase("cpac")) { // Central Pacific forecasts.
            webMarine1.loadUrl(getURLs.getMarineForecastURL(langValue, "HFOHSFNP"));
            webMarine2.loadUrl(getURLs.getMarineForecastURL(langValue, "HFOHSFSP"));
        } else {
            webMarine1.loadUrl(getURLs.getMarineForecastURL(langValue, "MIAHSFEP2"));
        }
        btnWeb = findViewById(R.id.viewMarineWebs);
        adView = findViewById(R.id.adView);                 // Set the admob banner

        actionIconLogo = findViewById(R.id.actionIconLogo);         // Set logo click listener for the region spinner.
        actionIconLogo.setOnClickListener(actionListener);
        actionIconNoAds = findViewById(R.id.actionIconNoAds);       // Set noADS click listener.
        actionIconNoAds.setOnClickListener(actionListener);

        // Help text
        txtActionSubTitle = findViewById(R.id.txtActionSubTitle);
        layoutHelp = findViewById(R.id.includeHelp);                // set the layoutHelp listener for help mode.
        layoutHelp.setOnClickListener(marineClickListener);
        imgMF = findViewById(R.id.imgMF);
        imgMF.setOnClickListener(marineClickListener);              // set the image click listener.
        // Starting tag, which SetGulf and NorthPacific read to decide whether to fade.
        imgMF.setTag("GULF");
        btnMarineForecastPicker = findViewById(R.id.btnMarineForecastPicker);
        btnMarineForecastPicker.setOnClickListener(marineClickListener);
        txtDeactivate = findViewById(R.id.txtDeactivate);
        txtDeactivate.setOnClickListener(marineClickListener);
        txtHelpSubHeading = findViewById(R.id.txtHelpSubHeading);
        imgZoom = findViewById(R.id.imgZoom);
        imgZoom.setVisibility(View.VISIBLE);
        imgZoom.setOnClickListener(marineClickListener);

        layoutProgress = findViewById(R.id.includeProgress);    // Progress layout
        // Show the progress layout unless the activity was paused.
        if (!paused) {
            layoutProgress.setVisibility(View.VISIBLE);
        }
        txtProgressLoading = findViewById(R.id.txtProgressLoading);
        txtProgressLoading.setVisibility(View.INVISIBLE);   // hide the progress text when the app loads.
        layoutMarineImage = findViewById(R.id.layoutMarineImage);
        layoutWebMiscError = findViewById(R.id.layoutWebMiscError);   // set the error layout
        layoutWebMiscError.setVisibility(View.GONE);

        // set nav buttons for this activity.
        navMarine = findViewById(R.id.imgNavMarine);
        navMarine.setImageResource(R.drawable.ic_nav_marine_on);
        navMarine.clearColorFilter();
        navMarine.setImageTintMode(null);
        navTropical = findViewById(R.id.imgNavTropical);        // set the nav-tropical

        // Change region specific text.
        if (selectedRegion.equals("ATL")) {
            imgMF.setImageResource(R.drawable.marine_atl_1);
            SetGulf();
        } else if (selectedRegion.equals("CPAC")) {
            imgMF.setImageResource(R.drawable.marine_cpac_1);
            NorthPacific();
        } else {
            imgMF.setImageResource(R.drawable.marine_pac_1);
            TextView txtMarineCycle = findViewById(R.id.txtMarineCycle);
            txtMarineCycle.setVisibility(View.INVISIBLE);
            HighSeas();
        }

        // currentRegion stays null for values other than these three. Central Pacific also dims
        // the tropical nav button and makes it unclickable, matching navListener, which ignores
        // tropical taps for that region.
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
        
        currentActivity = getString(R.string.headerMarineForecasts);
        txtHeaderCurrent = findViewById(R.id.txtHeaderCurrent);
        txtHeaderCurrent.setText(currentActivity);
        txtHeaderWeb = findViewById(R.id.txtHeaderWeb);
        txtHeaderWeb.setText(getString(R.string.headerStormInformation));
        // Loading text is the progressLoading1 prefix, the header and the progressLoading2 suffix.
        String loadingText = getString(R.string.progressLoading1) + currentActivity + getString(R.string.progressLoading2);
        txtActionSubTitle.setText(currentRegion);
        misc.setLoadingText(txtProgressLoading, loadingText);
        // Reset the spinner touch count.
        check = 0;
        // setupLogoSpinner comes after the header and currentActivity are set above.
        setupWebViews();
        setupLogoSpinner();
        txtHeaderWeb.setText(getString(R.string.headerStormInformation));
    }

    /**
     * When offline every nav tap shows the error popup. Otherwise each button id maps to a navLoad
     * key, and the tropical button does nothing for Central Pacific.
     */
    View.OnClickListener navListener = view -> {
        if (!utils.isInternetAvailable(this)) {
            doErrorPopup();
        } else {
            if (view.getId() == R.id.imgNavSats) {
                navLoad("sats");
            }
            if (view.getId() == R.id.imgNavMaps) {
                navLoad("charts");
            }
            if (view.getId() == R.id.imgNavRegion) {
                navLoad("region");
            }
            if (view.getId() == R.id.imgNavMarine) {
                navLoad("marine");
            }
            if (view.getId() == R.id.imgNavTropical) {
                if (!selectedRegion.equalsIgnoreCase("cpac")) {
                    navLoad("tropical");
                }
            }
        }
    };

    /**
     * In help mode the logo and no-ads icons load their help pages. Otherwise the logo opens the
     * region spinner and the no-ads icon leaves for the overview.
     */
    View.OnClickListener actionListener = view -> {
        int id  = view.getId();
        if (!utils.isInternetAvailable(this)) {
            doErrorPopup();
        } else {
            if (id == R.id.actionIconLogo) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuFastNav));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "nav_fast_nav"));
                } else {
                    spinnerActionRegion.performClick();
                }
            }
            if (id == R.id.actionIconNoAds) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuRemoveAds));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "remove_ads"));
                } else {
                    utils.logIt(TAG," iconNoAds");
                    // commit writes the flag synchronously, so it is stored before the overview
                    // starts and this activity finishes.
                    sp.edit().putString("returnNoADS", "OK").commit();
                    startActivity(getIntents.goToActivity(this, "overview", layoutProgress));
                    finish();
                }
            }
        }
    };

    // Listen for screen method clicks.
    View.OnClickListener marineClickListener = view -> {
        int id = view.getId();
        if (!utils.isInternetAvailable(this)) {
            doErrorPopup();
        } else {
            // cycle the marine forecast area.
            if (id == R.id.btnMarineForecastPicker || id == R.id.imgMF || id == R.id.viewMarinePickerHelp) {
                if (helpMode) {
                    if (id == R.id.imgMF) {
                        txtHelpSubHeading.setText(getString(R.string.tuHeaderMarineView));
                        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "marine_viewer"));
                    } else {
                        txtHelpSubHeading.setText(getString(R.string.tuHeaderForecastSelector));
                        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "marine_location_selector"));
                    }
                } else {
                    // Hides the storm info error layout before the next forecast is shown.
                    layoutWebMiscError.setVisibility(View.GONE);
                    btnMarineForecastPicker();
                }
            }
            // show or close zoomed vieW
            if (id == R.id.imgZoom) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderZoomIn));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "marine_zoom"));
                } else {
                    imgZoom();
                }
            }

            // These views react only in help mode; btnWeb has this listener only while help mode
            // is on.
            if (id == R.id.viewMarineWebs || id == R.id.webMarine1 || id == R.id.webMarine2 || id == R.id.webMarine3) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderMarineData));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "marine_main_info"));
                }
            }
            // turn help mode on/off.
            if (id == R.id.includeHelp || id == R.id.txtHelpSubHeading || id == R.id.txtDeactivate) {
                utils.logIt(TAG, " layoutHelp clicked");
                btnHelpMode();
            }
        }
    };

    /**
     * Atlantic cycles GULF, CARIB, HIGH and back. Central Pacific toggles NP and SP. Other regions
     * have a single forecast and do nothing.
     */
    public void btnMarineForecastPicker() {
        utils.logIt(TAG, "Tapped btnMarineForecastPicker");
        if (helpMode) {
            txtHelpSubHeading.setText(getString(R.string.helpMarineForecastsBtnRegionSelectorHeader));
        } else {
            if (selectedRegion.equals("ATL")) {
                if (imgMF.getTag().toString().equals("GULF")) {
                    SetCarib();
                } else if (imgMF.getTag().toString().equals("CARIB")) {
                    SetHighSeas();
                } else {
                    SetGulf();
                }
            } else if (selectedRegion.equals("CPAC")) {
                if (imgMF.getTag().toString().equals("NP")) {
                    SouthPacific();
                } else if (imgMF.getTag().toString().equals("SP")) {
                    NorthPacific();
                }
            }
        }
    }

    // Show/hide help.
    public void btnHelpMode() {
        // help overlay views toggled with help mode.
        List<Integer> viewList = new ArrayList<>(Arrays.asList(R.id.helpActionBarLogo, R.id.helpRegionOutlook,
                R.id.helpNavSatsHelp, R.id.helpNavMapsHelp, R.id.helpNavRegionHelp, R.id.helpNavMarineHelp,
                R.id.viewMarinePickerHelp, R.id.viewMarineImageHelp, R.id.viewMarineDataHelp));

        // 1 shows the help overlays, 0 hides them.
        int vis = 0;
        // Check if  the noADS button is visible and add id to the list
        if (misc.viewIsVis(actionIconNoAds)) {
            viewList.add(R.id.helpActionBarNoAds);
        }

        if (!selectedRegion.equalsIgnoreCase("cpac")) {
            viewList.add(R.id.helpNavTropicalHelp);
        }
        // Check if  the storm information view is visible and hide it
        if (misc.viewIsVis(includeWebView)) {
            includeWebViewSlide("down");
        }

        Drawable dr = null;
        // Entering help sets vis to 1, gives the zoom icon a help background, attaches btnWeb's
        // listener and slides the help panel up. Leaving detaches btnWeb, restores the region
        // subtitle and reloads the default help page, so the next visit starts there.
        if (!helpMode) {
            vis = 1;
            dr = ContextCompat.getDrawable(Objects.requireNonNull(getApplication()), R.drawable.bg_trans_help);
            btnWeb.setOnClickListener(marineClickListener);
            txtActionSubTitle.setText(getString(R.string.tuDefault));
            txtHelpSubHeading.setText(getString(R.string.tuDefault));
            getAnimations.slideUpShow(this, layoutHelp);
            helpMode = true;
        } else {
            btnWeb.setOnClickListener(null);
            txtActionSubTitle.setText(currentRegion);
            getAnimations.slideDownHide(this, layoutHelp);
            helpMode = false;
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));
        }


        // On leaving help dr is null, which removes the help background.
        imgZoom.setBackground(dr);
        for (Integer viewID: viewList) {
            View v = findViewById(viewID);
            // Overlay ids not found in this layout are skipped.
            if (v != null) {
                utils.viewVis(v, vis);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // openTropical is cleared on every back press, whatever happens next.
        sp.edit().putBoolean("openTropical", false).apply();
        // Back is ignored while loading. Otherwise it closes the topmost layer in this order:
        // help, storm info, zoom. With none open it closes the task when the error layout shows,
        // and goes to the region screen otherwise.
        if (!misc.viewIsVis(layoutProgress)) {
            if (misc.viewIsVis(layoutHelp)) {
                btnHelpMode();
            } else if (misc.viewIsVis(includeWebView)) {
                showStormInformation();
            } else if (zoomed) {
                imgZoom();
            } else {
                // Close the app immediately on error
                if (misc.viewIsVis(layoutWebMiscError)) {
                    // finishAffinity closes this task's activities below this one as well.
                    finishAffinity();
                    finish();
                } else {
                    navLoad("region");
                }
            }
        }
    }

    /**
     * Marks the pause so onResume reloads, leaves help mode and, unless navLoad is leaving the
     * screen, hides the picker 100 ms later.
     */
    public void onPause() {
        super.onPause();
        paused = true;  // set activity paused for this session
        if (!isPaid) {
            adView.pause();
        }

        if (helpMode) {
            btnHelpMode();
        }

        misc.doPause(layoutProgress, includeWebView, txtProgressLoading);
        if (!finishing) {
            handler.postDelayed(() -> btnMarineForecastPicker.setVisibility(View.INVISIBLE), 100);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after a pause: shows the updating text, resumes the ad and reloads webMarine1.
        // Because paused is true, its finish callback then removes the progress layout and fades
        // the picker in.
        if (paused) {
            String progressText = getString(R.string.progressUpdating) + currentActivity
                    + getString(R.string.progressLoading2);
            txtProgressLoading.setText(progressText);
            txtProgressLoading.setVisibility(View.VISIBLE);
            if (!isPaid) {
                adView.resume(); // resume the AdMob banner.
            }
            webMarine1.reload();
        }
    }    

    // Force a check for Ads.
    public void checkAds() {
        adView = findViewById(R.id.adView);                 // Set the admob banner
        actionIconNoAds = findViewById(R.id.actionIconNoAds);   // the remove Ads button.
        TextView txtActionTitle = findViewById(R.id.txtActionTitle);
        TextView txtSubTitle = findViewById(R.id.txtActionSubTitle);
        boolean isSub = sp.getBoolean("isSub", false);
        utils.checkAds(this, adView, actionIconNoAds, txtActionTitle, txtSubTitle, isPaid, isSub);
    }

    /**
     * "up" shows the storm info panel; any other string hides it.
     */
    public void includeWebViewSlide(String vis) {
        if (vis.equals("up")) {
            getAnimations.slideUpShow(this, includeWebView);
        } else {
            getAnimations.slideDownHide(this, includeWebView);
        }
    }

    // Select the desired activity.
    public void navLoad(String activity) {
        finishing = true;
        sp.edit().remove("savedZoom").apply();      // remove stored image size prefs.
        String newHeader = null;
        switch (activity) {
            case "sats" :
                newHeader = getString(R.string.helpRegionSatelliteImagesHeader);
                break;
            case "charts" :
                newHeader = getString(R.string.helpRegionMapsAndChartsHeader);
                break;
            case "region" :
                newHeader = getString(R.string.tuHeaderRegion);
                break;
            case "tropical" :
                newHeader = getString(R.string.helpTropicalForecastHeader);
                break;
            case "marine" :
                newHeader = getString(R.string.helpRegionMarineForecastsHeader);
                break;
        }
        
        if (helpMode) {
            txtHelpSubHeading.setText(newHeader);
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "nav_" + activity));
        } else {
            if (!"marine".equals(activity)) {
                startActivity(getIntents.goToActivity(this, activity, layoutProgress));
                finish();
            }
        }
    }

    @Override
    public boolean onTouch (View v, MotionEvent event) {
        // Any touch routed here closes help mode; returning false leaves the event unconsumed.
        if (helpMode) {
            btnHelpMode();
        }
        return false;
    }
}
