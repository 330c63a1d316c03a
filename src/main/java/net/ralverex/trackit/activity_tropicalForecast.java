/*
 * Shows a tropical forecast web page for the region saved in the shared preferences, with a storm
 * information page that slides down, a help overlay, a region spinner and nav icons that lead to
 * other screens. onCreate reads preferences and inflates the layout, and addItems then wires the
 * views and calls setupWebViews and setupLogoSpinner; the forecast page itself is loaded in
 * onResume. Each time that page finishes, doWebActiveReload reads its HTML and reloads it if it
 * matches known error text, counting attempts in the "webViewCount" preference. The helpMode flag
 * makes taps load help pages into webHelpInfo instead of navigating, and lost connections raise an
 * error popup whose retry button escalates on repeated presses.
 */
package net.ralverex.trackit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import static net.ralverex.trackit.includes.getIntents.getActivityIntent;
import static net.ralverex.trackit.includes.getIntents.goToActivity;
import static net.ralverex.trackit.includes.misc.setLang;
import static net.ralverex.trackit.includes.misc.viewIsVis;
import static net.ralverex.trackit.includes.utils.isInternetAvailable;
import static net.ralverex.trackit.includes.utils.logIt;
import static net.ralverex.trackit.includes.utils.viewInvis;
import static net.ralverex.trackit.includes.utils.viewVis;

public class activity_tropicalForecast extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Item ids for the two action bar menu entries added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_HELP = 1;
    private static final int MENU_INFO = 2;

    final String TAG = "tropical";
    String currentActivity;
    Spinner spinnerActionRegion;
    WebView web;
    WebView webTropical;
    WebView webMisc;
    WebView webHelpInfo;
    String urlTropical;
    String currentRegion;
    /**
     * Set by onPause; onResume uses it to show the "updating" text, and the forecast
     * onPageFinished clears it after scheduling the progress fade-out.
     */
    boolean paused = false;
    /**
     * True while the help overlay is shown; nav icons, action icons and touches then load help
     * pages instead of acting.
     */
    boolean helpMode = false;
    boolean isPaid = false;
    boolean noNet = false;
    AdView adView;
    ImageView actionIconLogo;
    ImageView actionIconNoAds;
    TextView txtHeaderCurrent;
    TextView txtHeaderWeb;
    TextView txtActionSubTitle;
    SharedPreferences sp;
    ImageView navSats;
    ImageView navMaps;
    ImageView navRegion;
    ImageView navMarine;
    ImageView navTropical;
    TextView txtDeactivate;
    TextView txtProgressLoading;
    TextView txtHelpSubHeading;
    RelativeLayout layoutHelp;
    RelativeLayout layoutWebMiscError;
    ConstraintLayout layoutProgress;
    RelativeLayout includeWebView;
    String selectedRegion;
    String urlStormInfo;
    String langValue;
    ArrayList<String> arrayRegionSpinner;
    ArrayAdapter<String> adapterRegionSpinner;
    Button btnWebRetry;
    /**
     * In-memory copy of the "webViewCount" preference, which counts reloads of a forecast page
     * that came back as an error page.
     */
    int webViewCount = 0;
    int check = 0;
    /**
     * Counts retry presses made while offline; a new instance after recreate() starts again at
     * zero.
     */
    int errorCount = 0;
    ImageView imgInfo;
    ImageView imgZoom;
    ProgressBar progressBarHelp;
    Handler handler;
    ConstraintLayout includeErrorPopup;
    TextView txtWebErrorMessage;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "saved_information" preferences are shared with the other screens.
        sp = getSharedPreferences("saved_information", MODE_PRIVATE);
        // An unset language gives an empty string, which is not "en", so every delay below that
        // depends on the language takes its longer value.
        langValue = sp.getString("lang", "").toLowerCase();
        // Clears any reload count left from an earlier screen so the retry limit in
        // doWebActiveReload starts from zero.
        sp.edit().remove("webViewCount").apply();
        setLang(this);
        setContentView(R.layout.include_tropical_forecast);
        // The custom action bar is set before addItems runs, so the findViewById calls there can
        // resolve the views it looks up.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            getSupportActionBar().setBackgroundDrawable(getAnimations.getColorDrawable(this, "black"));
        }
        // addItems reads isPaid from preferences, so it must run before checkAds, which passes
        // that flag on.
        addItems();
        checkAds();
    }

    public void addItems() {
        btnWebRetry = findViewById(R.id.btnWebRetry);
        btnWebRetry.setOnClickListener(errorListener);
        txtWebErrorMessage = findViewById(R.id.txtWebErrorMessage);
        includeErrorPopup = findViewById(R.id.includeErrorPopup);
        selectedRegion = sp.getString("selectedRegion","");
        isPaid = sp.getBoolean("isPaid", false);
        noNet = sp.getBoolean("noNet", false);

        progressBarHelp = findViewById(R.id.progressBarHelp);
        handler = new Handler(Looper.getMainLooper());

        imgInfo = findViewById(R.id.imgInfo);
        imgInfo.setVisibility(View.INVISIBLE);
        imgZoom = findViewById(R.id.imgZoom);
        imgZoom.setVisibility(View.INVISIBLE);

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
        web = findViewById(R.id.webBackground);
        adView = findViewById(R.id.adView);
        actionIconLogo = findViewById(R.id.actionIconLogo);
        actionIconLogo.setOnClickListener(actionListener);
        actionIconNoAds = findViewById(R.id.actionIconNoAds);
        actionIconNoAds.setOnClickListener(actionListener);
        txtActionSubTitle = findViewById(R.id.txtActionSubTitle);
        layoutHelp = findViewById(R.id.includeHelp);
        txtDeactivate = findViewById(R.id.txtDeactivate);
        txtDeactivate.setOnClickListener(actionListener);
        txtHelpSubHeading = findViewById(R.id.txtHelpSubHeading);

        layoutProgress = findViewById(R.id.includeProgress);
        // On a fresh instance paused is still false, so the progress overlay is shown until the
        // first forecast page finishes.
        if (!paused) {
            layoutProgress.setVisibility(View.VISIBLE);
        }
        txtProgressLoading = findViewById(R.id.txtProgressLoading);
        // The loading text stays hidden on first load; onResume only shows it, with "updating"
        // wording, after a pause.
        txtProgressLoading.setVisibility(View.INVISIBLE);
        layoutWebMiscError = findViewById(R.id.layoutWebMiscError);
        layoutWebMiscError.setVisibility(View.GONE);

        navTropical = findViewById(R.id.imgNavTropical);
        navTropical.setImageResource(R.drawable.ic_nav_tropical_on);
        navTropical.clearColorFilter();
        navTropical.setImageTintMode(null);

        // "ATL" and "PAC" only set the subtitle; "CPAC" also dims the tropical icon to 25% and
        // makes it unclickable, matching the cpac checks in btnHelpMode and navListener. Any other
        // value, including the empty default, leaves currentRegion null.
        switch (selectedRegion) {
            case "ATL":
                currentRegion = getString(R.string.actionbarAtlanticBasin);
                break;
            case "PAC":
                currentRegion = getString(R.string.actionbarPacificBasin);
                break;
            case "CPAC" :
                currentRegion = getString(R.string.actionbarCentralPacificBasin);
                navTropical.setAlpha(0.25f);
                navTropical.setClickable(false);
                break;
        }
        currentActivity = getString(R.string.headerTropicalForecast);
        txtHeaderCurrent = findViewById(R.id.txtHeaderCurrent);
        txtHeaderCurrent.setText(currentActivity);
        txtHeaderWeb = findViewById(R.id.txtHeaderWeb);
        txtHeaderWeb.setText(getString(R.string.headerStormInformation));
        txtActionSubTitle.setText(currentRegion);

        // The loading text is built as progressLoading1 + header + progressLoading2.
        String loadingText = getString(R.string.progressLoading1) + currentActivity + getString(R.string.progressLoading2);
        misc.setLoadingText(txtProgressLoading, loadingText);

        check = 0;
        // The URL is only stored here; the page is loaded in onResume, which runs after onCreate
        // and after each pause.
        urlTropical = getURLs.getTropicalURL(langValue, selectedRegion);
        webTropical = findViewById(R.id.webTropical);
        // webTropical must be assigned before setupWebViews, which configures it.
        setupWebViews();
        setupLogoSpinner();
    }

    public void setupLogoSpinner() {
        // Pull Data for LOGO Spinner
        getIntents.setActivityType(txtHeaderCurrent.getText().toString());
        spinnerActionRegion = findViewById(R.id.spinnerActionRegion);
        arrayRegionSpinner = getIntents.getRegions(selectedRegion, currentActivity);
        // create an adapter to describe how the items are displayed, adapters are used in several places in android. There are multiple variations of this, but this is the basic variant.
        adapterRegionSpinner = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrayRegionSpinner);
        // set the spinners adapter to the previously created one.
        adapterRegionSpinner.setDropDownViewResource(R.layout.region_spinner_dropdown);
        spinnerActionRegion.setAdapter(adapterRegionSpinner);
        // Returns false so the spinner still handles the touch and opens its dropdown.
        spinnerActionRegion.setOnTouchListener((view, motionEvent) -> {
            check++;
            return false;
        });
        spinnerActionRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapter, View view, int position,long arg3) {
                Context context = getApplicationContext();

                // Position 0 is left without action, so the selection the spinner reports when the
                // adapter is first set does not navigate away. Position 1 opens the overview
                // screen, and any later position opens the activity named by the item text; both
                // close this screen.
                if (position == 1) {
                    startActivity(goToActivity(context, "overview", layoutProgress));
                    finish();
                } else if (position > 1) {
                    startActivity(getActivityIntent(context, adapter.getSelectedItem().toString()));
                    finish();
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing here.
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebViews(){
        webHelpInfo = findViewById(R.id.webHelpInfo);
        webHelpInfo.getSettings().setJavaScriptEnabled(true);
        webHelpInfo.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar is only faded in and the view hidden when the help view is
                // visible, so a load started while it is already hidden does not repeat the swap.
                if (webHelpInfo.getVisibility() == View.VISIBLE) {
                    getAnimations.fadeInView(getApplicationContext(), progressBarHelp);
                    webHelpInfo.setVisibility(View.INVISIBLE);
                }
            }
            public void onPageFinished(WebView view, String url) {
                // The swap back from progress bar to help page waits 500 ms for "en" and 1500 ms
                // for any other language.
                int timeDelay = langValue.equals("en") ? 500 : 1500;
                logIt("webHelp URL", url);
                handler.postDelayed(() -> {
                    getAnimations.fadeOutView(getApplicationContext(), progressBarHelp);
                    getAnimations.fadeInView(getApplicationContext(), webHelpInfo);
                }, timeDelay);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            }
        });
        // The default help page is loaded up front so it is ready when help mode is first opened.
        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));

        // Cache is cleared and disabled so every load of the forecast page fetches it fresh from
        // the network.
        webTropical.clearCache(true);
        webTropical.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webTropical.getSettings().setJavaScriptEnabled(true);
        webTropical.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webTropical.getSettings().setSupportMultipleWindows(false);
        webTropical.getSettings().setBuiltInZoomControls(false);
        webTropical.getSettings().setSupportZoom(false);
        webTropical.setVerticalScrollBarEnabled(false);
        webTropical.setHorizontalScrollBarEnabled(false);
        webTropical.setHapticFeedbackEnabled(false);
        webTropical.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The forecast view stays hidden from page start until doWebActiveReload finds the
                // content is not an error page and reveals it.
                viewInvis(view);
                if (!isInternetAvailable(getApplicationContext())){
                    doErrorPopup();
                } else {
                    viewVis(layoutProgress);
                }
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                logIt("web url", Objects.requireNonNull(view.getUrl()));
                doErrorPopup();
            }
            public void onPageFinished(WebView view, String url) {
                logIt("webTropicalURL", Objects.requireNonNull(view.getUrl()));
               // Runs the error-page check on every finished load, including the reloads it starts
               // itself.
               doWebActiveReload(view);
                int timeDelay = langValue.equals("en") ? 300 : 1500;
                // The progress overlay is faded out 300 ms ("en") or 1500 ms later, only when
                // returning from a pause or when the overlay is still showing; paused is cleared
                // so later reloads skip this.
                if (paused || viewIsVis(layoutProgress)) {
                    handler.postDelayed(() -> getAnimations.fadeOutView(getApplicationContext(), layoutProgress), timeDelay);
                    paused = false;
                }
            }
        });
        // Both views route touches to onTouch, which only acts in help mode.
        webTropical.setOnTouchListener(this);
        webHelpInfo.setOnTouchListener(this);

        includeWebView = findViewById(R.id.includeWebView);

        urlStormInfo = getURLs.getStormInfoURL(langValue);
        webMisc = findViewById(R.id.webMisc);
        webMisc.clearCache(true);
        // Unlike the forecast view, the storm information view allows zoom and sets UTF-8 as its
        // default text encoding.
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
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hidden while loading and shown 500 ms after the page finishes.
                webMisc.setVisibility(View.GONE);
            }

            public void onPageFinished(WebView view, String url) {
                logIt("Tropical URL", url);
                handler.postDelayed(() -> webMisc.setVisibility(View.VISIBLE), 500);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                doErrorPopup();
            }
        });
        // The storm information page loads once during setup, unlike the forecast page, which is
        // reloaded on every resume.
        webMisc.loadUrl(urlStormInfo);
    }

    public void doErrorPopup(){
        // Also hides the progress overlay so it does not cover the popup.
        includeErrorPopup.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
    }

    // Buttons used in Actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Help is ordered first and Info second in the menu.
        menu.add(Menu.NONE, MENU_HELP,1, misc.menuIconWithText(getResources().getDrawable(R.drawable.action_help), getString(R.string.menuHelp)));
        menu.add(Menu.NONE, MENU_INFO,2, misc.menuIconWithText(getResources().getDrawable(R.drawable.app_icon),getString(R.string.menuInfo)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a connection no menu action runs; the error popup is shown and the call falls
        // through to the superclass.
        if (isInternetAvailable(this)) {
            final int id = item.getItemId();
            if (id == MENU_HELP) {
                btnHelpMode();
                return true;
            } else if (id == MENU_INFO) {
                // In help mode the Info item does nothing but still reports the click as handled.
                // Otherwise it hides a visible storm page by sliding it up, or shows it.
                if (!helpMode) {
                    if (viewIsVis(includeWebView)) {
                        getAnimations.slideUpHide(this, includeWebView);
                    } else showStormInformation();
                }
                return true;
            }
        } else {
            doErrorPopup();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the storm information panel using slide-down animations for both hide and show.
     */
    public void showStormInformation() {
        if (viewIsVis(includeWebView)) {
            getAnimations.slideDownHide(this, includeWebView);
        } else
            getAnimations.slideDownShow(this, includeWebView);
    }

    public void btnHelpMode() {
        // 1 shows the help markers and 0 hides them; the value is passed to viewVis for each id in
        // listHelp.
        int setHelp = 1;
        List<Integer> listHelp = new ArrayList<>(Arrays.asList(
                R.id.helpActionBarLogo, R.id.helpRegionOutlook,
                R.id.helpNavSatsHelp, R.id.helpNavMapsHelp, R.id.helpNavRegionHelp, R.id.helpNavMarineHelp,
                R.id.viewTropicalWebviewHelp2));
        // The no-ads marker is only added when that icon is visible, and the tropical marker only
        // when the region is not cpac (in any letter case), where the icon is disabled.
        if (viewIsVis(actionIconNoAds)) {
            listHelp.add(R.id.helpActionBarNoAds);
        }
        if (!selectedRegion.equalsIgnoreCase("cpac")) {
            listHelp.add(R.id.helpNavTropicalHelp);
        }
        // The storm panel is closed first so it does not sit over the help overlay.
        if (viewIsVis(includeWebView)) {
            getAnimations.slideDownHide(this, includeWebView);
        }
        if (!helpMode){
            txtActionSubTitle.setText(getString(R.string.tuDefault));
            txtHelpSubHeading.setText(getString(R.string.tuDefault));
            getAnimations.slideDownShow(this, layoutHelp);
            helpMode = true;
        } else {
            setHelp = 0;
            txtActionSubTitle.setText(currentRegion);
            getAnimations.slideUpHide(this, layoutHelp);
            // Leaving help mode reloads the default help page so the next opening starts there,
            // not on the last topic viewed.
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));
            helpMode = false;
        }
        for (int i : listHelp) {
            View helpImg = findViewById(i);
            // Ids not found in the current layout are skipped.
            if (helpImg != null) {
                viewVis(helpImg, setHelp);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the top layer in order: help overlay, then storm panel. With the misc error
        // layout visible it closes the whole task; otherwise it goes to the region screen.
        if (viewIsVis(layoutHelp)) {
            btnHelpMode();
        } else if (viewIsVis(includeWebView)) {
            showStormInformation();
        } else if (viewIsVis(layoutWebMiscError)) {
            finishAffinity();
            finish();
        } else {
            navLoad("region");
        }
    }

    // when Paused!
    public void onPause(){
        super.onPause();
        paused = true;
        if (!isPaid) adView.pause();
        // Help mode is left on pause so the screen does not come back with the overlay open.
        if (helpMode) btnHelpMode();
        // Hands the progress layout, storm panel and loading text to misc.doPause.
        misc.doPause(layoutProgress, includeWebView, txtProgressLoading);
    }

    // when resumed!
    public void onResume(){
        super.onResume();
        // Only after a pause is the progress text switched to the "updating" wording, made visible
        // and the ad resumed.
        if (paused) {
            String updatingText = getString(R.string.progressUpdating) + currentActivity + getString(R.string.progressLoading2);
            txtProgressLoading.setText(updatingText);
            txtProgressLoading.setVisibility(View.VISIBLE);
            if (!isPaid) adView.resume();
        }
        // onResume also runs right after onCreate, so this is the first load of the forecast page
        // as well as the refresh after a pause. Each of these loads starts with a fresh retry budget.
        sp.edit().remove("webViewCount").apply();
        webTropical.loadUrl(urlTropical);
    }

    public void checkAds() {
        adView = findViewById(R.id.adView);
        actionIconNoAds = findViewById(R.id.actionIconNoAds);
        TextView txtTitle = findViewById(R.id.txtActionTitle);
        TextView txtSubTitle = findViewById(R.id.txtActionSubTitle);
        // The subscription flag is read from preferences here, while isPaid comes from addItems.
        boolean isSub = sp.getBoolean("isSub", false);
        utils.checkAds(this, adView, actionIconNoAds, txtTitle, txtSubTitle, isPaid, isSub);
    }

    public void navLoad(String destActivity){
        String helpSubTitle = null;
        // The saved zoom preference is removed on every nav action, in or out of help mode.
        sp.edit().remove("savedZoom").apply();
        // Picks the help subtitle for the target; an unknown target leaves it null. Example:
        // "charts" in help mode sets the maps and charts header and loads the "nav_charts" help
        // page.
        switch (destActivity) {
            case "sats":
                helpSubTitle = getString(R.string.helpRegionSatelliteImagesHeader);
                break;
            case "charts":
                helpSubTitle = getString(R.string.helpRegionMapsAndChartsHeader);
                break;
            case "region":
                helpSubTitle = getString(R.string.tuHeaderRegion);
                break;
            case "marine":
                helpSubTitle = getString(R.string.helpRegionMarineForecastsHeader);
                break;
            case "tropical":
                helpSubTitle = getString(R.string.helpTropicalForecastHeader);
                break;
        }
        if (helpMode){
            txtHelpSubHeading.setText(helpSubTitle);
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "nav_" + destActivity));
        } else if (!"tropical".equals(destActivity)) {
            startActivity(goToActivity(this, destActivity, layoutProgress));
            finish();
        }
    }

    // Touch listener
    public boolean onTouch(View view, MotionEvent event) {
        // In help mode a touch on the help page closes help, and a touch on the forecast page
        // loads the tropical data help topic. It returns false so the web view still gets the
        // touch.
        if (helpMode && view.getId() == R.id.webHelpInfo) {
            btnHelpMode();
        } else if (helpMode) {
            txtHelpSubHeading.setText(getString(R.string.tuHeaderTropicalData));
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "tropical_main_info"));
        }
        return false;
    }

    View.OnClickListener navListener = view -> {
        // Each id is tested on its own, and without a connection the error popup is shown instead.
        // The cpac check keeps the tropical icon from acting even if it receives a click.
        if (isInternetAvailable(this)) {
            int id = view.getId();
            if (id == R.id.imgNavSats) navLoad("sats");
            if (id == R.id.imgNavMaps) navLoad("charts");
            if (id == R.id.imgNavRegion) navLoad("region");
            if (id == R.id.imgNavMarine) navLoad("marine");
            if (id == R.id.imgNavTropical) {
                if (!selectedRegion.equalsIgnoreCase("cpac")) navLoad("tropical");
            }
        } else {
            doErrorPopup();
        }
    };

    View.OnClickListener actionListener = view -> {
        if (isInternetAvailable(this)) {
            int id = view.getId();
            // The logo opens the region spinner's dropdown, or in help mode shows the fast nav
            // help topic.
            if (id == R.id.actionIconLogo) {
                if (helpMode){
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
                    logIt("tropical", " iconNoAds");
                    // commit writes the flag synchronously, so it is stored before the overview
                    // activity is started.
                    sp.edit().putString("returnNoADS", "OK").commit();
                    startActivity(goToActivity(this, "overview", layoutProgress));
                    finish();
                }
            }
            // The deactivate text toggles help mode like the Help menu item.
            if (id == R.id.txtHelpSubHeading || id == R.id.txtDeactivate) {
                btnHelpMode();
            }
        } else {
            doErrorPopup();
        }
    };

    final View.OnClickListener errorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With a connection back, recreate() rebuilds the screen as a fresh instance, which
            // resets errorCount and reloads everything.
            if (isInternetAvailable(getApplicationContext())){
                recreate();
            } else {
                // Offline presses escalate: the first changes the message, the second turns the
                // button red with restart wording, and the third and later ones open the splash
                // screen and close this one.
                errorCount = (errorCount + 1);
                logIt("errorCount", String.valueOf(errorCount));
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
     * Checks a finished forecast page for known error text and reloads it if found. The reload
     * triggers onPageFinished and this method again, so the loop repeats until the page is good or
     * the limit below stops it.
     */
    public void doWebActiveReload(WebView view) {
        logIt("webView Reloaded", view.getUrl());
        webViewCount = sp.getInt("webViewCount",0);
        logIt("webViewCount", String.valueOf(webViewCount));
        // After 10 ms the full page HTML is read by script; the result comes back as a JSON
        // string, so quotes are stripped before matching.
        handler.postDelayed(() -> view.evaluateJavascript("document.documentElement.outerHTML", html -> {
                    webViewCount = sp.getInt("webViewCount",0);
                    String result = html.replaceAll("\"", "");
                    // Three error strings are matched anywhere in the page, but htmlError3 must
                    // match the whole stripped result.
                    if (result.contains(getString(R.string.htmlError1))
                            || result.contains(getString(R.string.htmlError2))
                            || result.equals(getString(R.string.htmlError3))
                            || result.contains(getString(R.string.htmlError4))){
                        getAnimations.slideDownHide(activity_tropicalForecast.this, view);
                        // The view is hidden, the count raised and stored, and the same URL loaded
                        // again.
                        webViewCount ++;
                        view.loadUrl(Objects.requireNonNull(view.getUrl()));
                        sp.edit().putInt("webViewCount",webViewCount).apply();
                    } else {
                        // A good page is revealed after 1 ms for "en" or 3500 ms otherwise, and
                        // the count is cleared so a later error starts a new budget.
                        int timeDelay = langValue.equals("en") ? 1 : 3500;
                        new Handler().postDelayed(() -> view.setVisibility(View.VISIBLE), timeDelay);
                        sp.edit().remove("webViewCount").apply();
                    }
                }), 10);

        // Uses the count read before the check was posted. Example: after five error reloads the
        // stored count is 5, so on the next finish every pending task on the shared handler is
        // removed, including the check just posted, and no further reload comes from this path.
        if (webViewCount >= 5) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
