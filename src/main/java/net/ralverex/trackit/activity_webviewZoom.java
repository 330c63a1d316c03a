/*
 * Shows one zoomable web page, which is an outlook map, NOAA or CIMSS satellite imagery, or a
 * chart, with a spinner bar for switching images and a second web view for info text. onCreate
 * reads shared preferences and calls setupThings, which finds the views and calls setupSpinners
 * and then setupWebview. It then picks a URL by substring tests on the stored zoomImage value and
 * loads it. The WebViewClient callbacks open the matching spinner bar once, update the hint and
 * info box, and show the error layout on failure. Spinner changes rebuild the URL and reload it,
 * and the back button saves spinner positions to preferences before closing overlays or leaving.
 */
package net.ralverex.trackit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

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
 * Both listener interfaces are implemented, but only onItemSelected acts; onItemClick only logs.
 */
public class activity_webviewZoom extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    /**
     * urlZoomImage is tested by substring everywhere to decide the mode. The stringSpinner and URL
     * fields cache values rebuilt from spinner selections in onPageFinished and onItemSelected.
     */
    String langValue, currentLocations, currentBands, currentCIMSS, positionLocations, positionBands, selectedRegion, urlZoomImage, currentCharts, selectedSatImage, selectedChart,
            fromActivity, satsURL, stringSpinnerNOAA, stringSpinnerCIMSS, stringSpinnerBands, stringSpinnerCharts, chartsURL, goesURL, positionCharts;
    SharedPreferences sp;
    WebView web, webZoomInfoBox;
    ProgressBar progressBar2;
    Spinner spinnerNOAA, spinnerBands, spinnerCIMSS, spinnerCharts;
    /**
     * positionCIMSS is an int because its preference is stored as an int, while the other spinner
     * positions are read as strings and parsed. trackType is the outlook number passed to
     * getOutlookURL.
     */
    int positionCIMSS, trackType;
    ConstraintLayout viewBackground, layoutProgress;
    ImageView imgInfo, imgClose, imgMenu, imgDropdownNOAA, imgDropdownCIMSS, imgDropdownCharts, imgDropdownBands;
    TextView txtZoomInfoboxBand;
    RelativeLayout layoutZoomInfo, layoutError;
    Button btnErrorRestart;
    Handler handler;
    /**
     * paused is written by onPause and onResume and read only in setupThings. freshLoad limits the
     * progress fade to the first finished page. firstOpen limits the automatic bar opening to the
     * first page start, and it stops onItemSelected from reloading before then. noNet is set by
     * showErrorPopup.
     */
    boolean paused = false, freshLoad = true, firstOpen = true, noNet = false;
    TextView txtZoomCycle, txtProgressLoading;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The same preferences file holds the keys read below, written by the screen that opened
        // this one.
        sp = getSharedPreferences("saved_information", MODE_PRIVATE);
        // The lowercased language code is passed into every info-page URL builder.
        langValue = sp.getString("lang", "").toLowerCase();
        // Called before setContentView, so whatever misc.setLang changes is already in place when
        // the layout is inflated.
        misc.setLang(this);
        // FLAG_FULLSCREEN hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requireNonNull throws if the theme provides no action bar, so this screen needs an
        // action-bar theme.
        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.layout_webview_zoom);
        setupThings();
    }

    /**
     * The order matters here: setupSpinners runs before the URL choice, because the chart branch
     * reads spinnerCharts' selected position. setupWebview also runs before web.loadUrl, so the
     * clients are attached before the first page starts.
     */
    public void setupThings() {
        // Bound to the main looper, so the delayed runnables in onPageFinished and closeBar touch
        // views on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        imgDropdownNOAA = findViewById(R.id.imgDropdownNOAA);
        imgDropdownCIMSS = findViewById(R.id.imgDropdownCIMSS);
        imgDropdownCharts = findViewById(R.id.imgDropdownCharts);
        imgDropdownBands = findViewById(R.id.imgDropdownBands);
        imgDropdownNOAA.setVisibility(View.GONE);
        imgDropdownCIMSS.setVisibility(View.GONE);
        imgDropdownCharts.setVisibility(View.GONE);
        imgDropdownBands.setVisibility(View.GONE);
        selectedRegion = sp.getString("selectedRegion", "");
        selectedChart = sp.getString("selectedChart", "");
        // Newlines become spaces so the band name fits on the single-line loading and info labels.
        selectedSatImage = sp.getString("selectedSatImage", "").replaceAll("\n", " ");
        // onBackPressed passes this name to getIntents.goToActivity to return, falling back to
        // "overview" when none was stored.
        fromActivity = sp.getString("fromActivity", "overview");
        sp.edit().putBoolean("fromWebZoom", true).apply();
        trackType = sp.getInt("SavedOutlookNum", 2);
        txtZoomCycle = findViewById(R.id.txtZoomCycle);
        progressBar2 = findViewById(R.id.progressBar2);
        viewBackground = findViewById(R.id.barLayout);
        viewBackground.setVisibility(View.GONE);
        imgMenu = findViewById(R.id.imgMenu);
        imgMenu.setTag("ic_map");
        imgMenu.setOnClickListener(zoomListener);
        imgMenu.setVisibility(View.INVISIBLE);
        imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(zoomListener);
        imgInfo = findViewById(R.id.imgInfo);
        imgInfo.setOnClickListener(zoomListener);
        imgInfo.setVisibility(View.GONE);
        layoutZoomInfo = findViewById(R.id.layoutZoomInfo);
        layoutProgress = findViewById(R.id.includeProgress);
        // paused starts false and only changes in onPause or onResume, so on a normal first call
        // the progress layout is shown.
        if (!paused) {
            layoutProgress.setVisibility(View.VISIBLE);
        }
        spinnerNOAA = findViewById(R.id.spinnerNOAA);
        spinnerNOAA.setVisibility(View.GONE);
        spinnerBands = findViewById(R.id.spinnerBands);
        spinnerBands.setVisibility(View.GONE);
        spinnerCIMSS = findViewById(R.id.spinnerCIMSS);
        spinnerCharts = findViewById(R.id.spinnerCharts);
        spinnerCharts.setVisibility(View.GONE);
        txtProgressLoading = findViewById(R.id.txtProgressLoading);
        txtProgressLoading.setVisibility(View.INVISIBLE);
        txtZoomInfoboxBand = findViewById(R.id.txtZoomInfoboxBand);
        web = findViewById(R.id.basicwebView);
        webZoomInfoBox = findViewById(R.id.webZoomInfoBox);
        webZoomInfoBox.getSettings().setJavaScriptEnabled(true);
        // This value drives setupSpinners, the URL choice below, and every later branch in the
        // callbacks.
        urlZoomImage = sp.getString("zoomImage", "");
        setupSpinners();
        setupWebview();
        String zoomURL;
        String loadingName = null;
        // The branches are tested in order, so a value containing "outlook" always loads the
        // outlook URL even if it also contains another keyword. A "type=noaa" or "type=cimss"
        // value is loaded unchanged, and any other value containing "chart" is rebuilt from the
        // region and chart name.
        if (urlZoomImage.contains("outlook")) {
            zoomURL = getURLs.getOutlookURL("zoom", selectedRegion.toLowerCase(), trackType);
            loadingName = "Outlook";
        } else if (urlZoomImage.contains("type=cimss") || urlZoomImage.contains("type=noaa")) {
            zoomURL = urlZoomImage;
            loadingName = selectedSatImage.replaceAll("\n", " ");
        } else if (urlZoomImage.contains("chart")) {
            zoomURL = getURLs.getChartURL(selectedRegion.toLowerCase(), selectedChart);
            loadingName = selectedChart;
            // The chart's spinner position, already restored by setupSpinners, is sent as a string
            // index to pick the matching info page.
            String chartsInfoURL = getURLs.getChartsInfoURL(langValue, selectedRegion.toLowerCase(), String.valueOf(spinnerCharts.getSelectedItemPosition()));
            webZoomInfoBox.loadUrl(chartsInfoURL);
        } else {
            // The fallback page is loaded when no keyword matches; in that case loadingName is
            // never assigned here.
            zoomURL = "http://www.stormdata.example/storms/misc_data/blank.php";
        }
        web.loadUrl(zoomURL);
        // The loading text is built as prefix resource, then image name, then suffix resource.
        String progressLoading = getString(R.string.progressLoading1) + loadingName + getString(R.string.progressLoading2);
        misc.setLoadingText(txtProgressLoading, progressLoading);
        //Error layout
        layoutError = findViewById(R.id.includeError);
        btnErrorRestart = findViewById(R.id.btnErrorRestart);
        // Restarting sends the user to the splash screen, and finish() removes this screen from
        // the back stack.
        btnErrorRestart.setOnClickListener(v -> {
            // on below line we are creating a new intent.
            Intent i = getIntents.goToActivity(getApplicationContext(), "splash", layoutProgress);
            startActivity(i);
            finish();
        });
    }

    /**
     * Configures the main viewer for pinch zoom on fresh images, and attaches the clients that tie
     * page loads to the UI.
     */
    public void setupWebview() {
        // Clearing the cache and using LOAD_NO_CACHE makes every load fetch the image again
        // instead of showing a stored copy.
        web.clearCache(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        web.getSettings().setSupportMultipleWindows(false);
        // Wide viewport with overview mode fits the page to the screen width at first. The
        // built-in zoom controls then allow pinch zoom, with the scrollbars hidden.
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setSupportZoom(true);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                // The bar is opened only for the first page start, so later reloads from spinner
                // changes leave it as the user set it. A URL containing "noaa" is matched before
                // "cimss".
                if (firstOpen) {
                    if (Objects.requireNonNull(web.getUrl()).contains("noaa")) {
                        spinnerToggle("NOAA");
                    } else if (web.getUrl().contains("cimss")) {
                        spinnerToggle("CIMSS");
                    } else if (web.getUrl().contains("outlook")) {
                        spinnerToggle("Outlook");
                    } else if (web.getUrl().contains("charts")) {
                        spinnerToggle("Charts");
                    }
                    firstOpen = false;
                }
            }

            public void onPageFinished(WebView webView, String url) {
                utils.logIt("utl", url);
                // The fade waits 2000 ms after the first page finishes, and freshLoad stops later
                // page loads from fading it again.
                handler.postDelayed(() -> {
                    if (freshLoad) {
                        // fade out the view after the transition is done
                        getAnimations.fadeOutView(getApplicationContext(), layoutProgress);
                        freshLoad = false;
                    }
                }, 2000);
                // The hint is hidden first, then shown only for outlook pages or for the chart
                // names matched below. Map pages get the map text but stay hidden unless a chart
                // name matches.
                txtZoomCycle.setVisibility(View.GONE);
                if (Objects.requireNonNull(web.getUrl()).contains("outlook")) {
                    txtZoomCycle.setText(R.string.outlookTapToCycle);
                    txtZoomCycle.setVisibility(View.VISIBLE);
                } else {
                    txtZoomCycle.setText(R.string.mapsTapToCycle);
                }
                // The chart names are matched in URL-encoded form, where %20 is a space and %C3%A9
                // an accented letter. They are listed for each app language, because chart names
                // come from the localized spinner text.
                if (web.getUrl().contains("chart") && (
                        web.getUrl().contains("Wind%20and%20Wave%20Forecasts")                  // English
                        | web.getUrl().contains("Surface%20Forecasts")                          // English
                        | web.getUrl().contains("Peak%20Wave%20and%20Direction%20Forecasts")    // English
                        | web.getUrl().contains("North")                                        // English
                        | web.getUrl().contains("Pr%C3%A9visions")                              // French
                        | web.getUrl().contains("Direction%20de%20l'onde%20de%20Pointe")        // French
                        | web.getUrl().contains("Norte")                                        // Spanish
                        | web.getUrl().contains("Pron%C3%B3sticos")                             // Spanish
                        | web.getUrl().contains("Nord")                                         // German
                        | web.getUrl().contains("Previs%C3%B5es")                               // Portuguese
                        | web.getUrl().contains("Pico"))) {                                      // Portuguese
                    txtZoomCycle.setVisibility(View.VISIBLE);
                }
                if (web.getUrl().contains("noaa")) {
                    txtZoomInfoboxBand.setText(selectedSatImage);
                }
                // This branches on the starting mode (urlZoomImage) rather than the current URL.
                // For example, "Band 13" becomes "13", and a location "GOES East (US)" loses its
                // spaces to "GOESEast(US)" and then "(US)" to become "GOESEast", before both go
                // into getSatsURL.
                if (urlZoomImage.contains("noaa")) {
                    stringSpinnerBands = spinnerBands.getSelectedItem().toString().replaceAll("Band ", "").replaceAll(" ", "");
                    stringSpinnerNOAA = spinnerNOAA.getSelectedItem().toString().replaceAll(" ", "").replaceAll("\\(US\\)", "");
                    satsURL = getURLs.getSatsURL("noaa", selectedRegion.toLowerCase(), stringSpinnerNOAA, stringSpinnerBands);
                    selectedSatImage = spinnerBands.getSelectedItem().toString();
                    // Unlike the URL value, the info-page band keeps its inner spaces; only the
                    // "Band " prefix is removed.
                    String rawSpinnerBands = spinnerBands.getSelectedItem().toString().replaceAll("Band ", "");
                    String satsNoaaInfoURL = getURLs.getSatsNoaaInfoURL(langValue, rawSpinnerBands);
                    webZoomInfoBox.loadUrl(satsNoaaInfoURL);
                } else if (urlZoomImage.contains("charts")) {
                    stringSpinnerCharts = spinnerCharts.getSelectedItem().toString();
                    chartsURL = getURLs.getChartURL(selectedRegion.toLowerCase(), stringSpinnerCharts);
                    String chartsInfoURL = getURLs.getChartsInfoURL(langValue, selectedRegion.toLowerCase(), String.valueOf(spinnerCharts.getSelectedItemPosition()));
                    webZoomInfoBox.loadUrl(chartsInfoURL);
                } else if (urlZoomImage.contains("cimss")) {
                    // CIMSS imagery has one fixed info page, whatever entry is selected.
                    String satsNoaaInfoURL = "http://www.stormdata.example/storms/misc_data/noaa_info/CIMSS.html";
                    webZoomInfoBox.loadUrl(satsNoaaInfoURL);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int statusCode, String description, String failingUrl) {
                showErrorPopup();
            }
        });
        // The info box client only drives progressBar2: it is shown when an info page starts and
        // hidden when it finishes.
        webZoomInfoBox.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                progressBar2.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView webView, String url) {
                progressBar2.setVisibility(View.GONE);
                utils.logIt("webZoomInfoBox url", Objects.requireNonNull(webZoomInfoBox.getUrl()));
            }
        });
    }

    /**
     * Each spinner's entries come from preferences as one comma-separated string, split on a comma
     * plus optional spaces. For example, "A, B,C" becomes [A, B, C]. A missing key gives the
     * single entry "none".
     */
    public void setupSpinners() {
        if (urlZoomImage.contains("noaa")) {
            currentLocations = sp.getString("currentLOCATIONS", "none");
            positionLocations = sp.getString("spinnerLocationsPosition", "0");
            List<String> locationsList = Arrays.asList(currentLocations.split(", *"));
            // The fixed-size list from Arrays.asList is copied into a LinkedList before it is
            // handed to the adapter.
            LinkedList<String> locationsLinkedList = new LinkedList<>(locationsList);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_text, locationsLinkedList);
            //set the spinners adapter to the previously created one.
            arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
            spinnerNOAA.setAdapter(arrayAdapter);
            // Integer.parseInt throws NumberFormatException if the stored position is not a
            // number. Passing false selects the item without animation.
            spinnerNOAA.setSelection(Integer.parseInt(positionLocations), false);
            // Selections fired while firstOpen is still true are ignored by onItemSelected, so
            // restoring positions here does not trigger a reload.
            spinnerNOAA.setOnItemSelectedListener(this);

            currentBands = sp.getString("currentBANDS", "none");
            positionBands = sp.getString("spinnerBandsPosition", "0");
            List<String> bandsList = Arrays.asList(currentBands.split(", *"));
            LinkedList<String> bandsLinkedList = new LinkedList<>(bandsList);
            ArrayAdapter<String> arrayAdapter3 = new ArrayAdapter<>(this, R.layout.spinner_text, bandsLinkedList);
            //set the spinners adapter to the previously created one.
            arrayAdapter3.setDropDownViewResource(R.layout.simple_spinner_dropdown);
            spinnerBands.setAdapter(arrayAdapter3);
            spinnerBands.setSelection(Integer.parseInt(positionBands), false);
            spinnerBands.setOnItemSelectedListener(this);
        }
        if (urlZoomImage.contains("cimss")) {
            //we load the list from the previous activity and spinner position
            currentCIMSS = sp.getString("currentCIMSS", "none");
            positionCIMSS = sp.getInt("spinnerCIMSSPosition", 0);

            // "NEW" is replaced by a space before splitting. For example, "StormNEW, Other"
            // becomes the entries "Storm " and "Other".
            List<String> locationsList = Arrays.asList(currentCIMSS.replaceAll("NEW", " ").split(", *"));
            LinkedList<String> locationsLinkedList = new LinkedList<>(locationsList);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_text, locationsLinkedList);
            //set the spinners adapter to the previously created one.
            arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
            spinnerCIMSS.setAdapter(arrayAdapter);
            spinnerCIMSS.setSelection(positionCIMSS, false);
            spinnerCIMSS.setOnItemSelectedListener(this);
        }
        if (urlZoomImage.contains("charts")) {
            //we load the list from the previous activity
            currentCharts = sp.getString("currentCHARTS", "none");
            positionCharts = sp.getString("spinnerChartsPosition", "0");

            List<String> locationsList = Arrays.asList(currentCharts.split(", *"));
            LinkedList<String> locationsLinkedList = new LinkedList<>(locationsList);
            // Charts use the spinner_text_zoom item layout, unlike the other spinners.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_text_zoom, locationsLinkedList);
            //set the spinners adapter to the previously created one.
            arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
            spinnerCharts.setAdapter(arrayAdapter);
            spinnerCharts.setSelection(Integer.parseInt(positionCharts), false);
            spinnerCharts.setOnItemSelectedListener(this);
        }
    }

    /**
     * Saves the current mode and spinner positions on every back press, before deciding what back
     * does.
     */
    @Override
    public void onBackPressed() {
        sp.edit().putBoolean("savedZoom", true).apply();
        // savedZoomType is 0 for NOAA, 1 for CIMSS, and 3 for anything else, so outlook pages are
        // stored like charts along with the chart spinner position.
        if (Objects.requireNonNull(web.getUrl()).contains("noaa")) {
            sp.edit().putInt("savedZoomType", 0).apply();
            sp.edit().putInt("savedBandsPosition", spinnerBands.getSelectedItemPosition()).apply();
            sp.edit().putInt("savedLocationPosition", spinnerNOAA.getSelectedItemPosition()).apply();
        } else if (web.getUrl().contains("cimss")) {
            sp.edit().putInt("savedZoomType", 1).apply();
            sp.edit().putInt("savedCimssPosition", spinnerCIMSS.getSelectedItemPosition()).apply();
        } else {
            sp.edit().putInt("savedZoomType", 3).apply();
            sp.edit().putInt("savedChartsPosition", spinnerCharts.getSelectedItemPosition()).apply();
        }
        // Overlays are closed in this order: progress layout, info panel, then the open bar. A
        // visible close icon marks an open bar. Only when none of these is visible does back leave
        // the screen.
        if (misc.viewIsVis(layoutProgress)) {
            getAnimations.fadeOutView(this, layoutProgress);
        } else if (misc.viewIsVis(layoutZoomInfo)) {
            // Clicking imgInfo runs zoomListener, which hides the panel because it is visible.
            imgInfo.performClick();
        } else if (misc.viewIsVis(imgClose)) {
            // Clicking imgClose runs zoomListener, which calls closeBar because the info panel is
            // already hidden.
            imgClose.performClick();
        } else {
            // on below line we are creating a new intent.
            Intent i = getIntents.goToActivity(this, fromActivity, layoutProgress);
            // opening a new intent.
            startActivity(i);
            finish();
        }
    }

    // Zoom Listeners
    final View.OnClickListener zoomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.imgInfo) {
                if (layoutZoomInfo.getVisibility() == View.VISIBLE) {
                    showZoomInfo(false);
                } else {
                    showZoomInfo(true);
                }
            }
            if (id == R.id.imgMenu || id == R.id.imgClose) {
                if (misc.viewIsVis(layoutZoomInfo)) {
                    showZoomInfo(false);
                } else if (misc.viewIsVis(imgClose)) {
                    closeBar();
                } else {
                    if (Objects.requireNonNull(web.getUrl()).contains("noaa")) {
                        spinnerToggle("NOAA");
                    } else if (web.getUrl().contains("cimss")) {
                        spinnerToggle("CIMSS");
                    } else if (web.getUrl().contains("outlook")) {
                        spinnerToggle("Outlook");
                    } else if (web.getUrl().contains("charts")) {
                        spinnerToggle("Charts");
                    }
                }
            }
        }
    };

    /**
     * true slides the info panel down into view, and false slides it up out of view.
     */
    public void showZoomInfo(boolean showZoomInfo) {
        if (showZoomInfo) {
            getAnimations.slideDownShow(this, layoutZoomInfo);
        } else {
            getAnimations.slideUpHide(this, layoutZoomInfo);
        }
    }

    /**
     * paused only affects the progress layout in setupThings.
     */
    public void onPause() {
        super.onPause();
        paused = true;
        utils.logIt("Zoom onPause", langValue);
    }

    public void onResume() {
        super.onResume();
        paused = false;
        utils.logIt("Zoom onResume", langValue);
    }

    /**
     * Shared by every spinner. It rebuilds the URL from all current selections of the mode, not
     * only the spinner that changed, so a NOAA location change reuses the selected band.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The band label is hidden on every selection and shown again only in the NOAA branch.
        txtZoomInfoboxBand.setVisibility(View.GONE);
        if (!firstOpen) {
            String loadURL;
            if (urlZoomImage.contains("noaa")) {
                stringSpinnerBands = spinnerBands.getSelectedItem().toString().replaceAll("Band ", "").replaceAll(" ", "");
                stringSpinnerNOAA = spinnerNOAA.getSelectedItem().toString().replaceAll(" ", "").replaceAll("\\(US\\)", "");
                satsURL = getURLs.getSatsURL("noaa", selectedRegion.toLowerCase(), stringSpinnerNOAA, stringSpinnerBands);
                loadURL = satsURL;
                selectedSatImage = spinnerBands.getSelectedItem().toString();
                txtZoomInfoboxBand.setText(spinnerBands.getSelectedItem().toString());
                txtZoomInfoboxBand.setVisibility(View.VISIBLE);
                String rawSpinnerBands = spinnerBands.getSelectedItem().toString().replaceAll("Band ", "");
                String satsNoaaInfoURL = getURLs.getSatsNoaaInfoURL(langValue, rawSpinnerBands);
                webZoomInfoBox.loadUrl(satsNoaaInfoURL);
            } else if (urlZoomImage.contains("charts")) {
                stringSpinnerCharts = spinnerCharts.getSelectedItem().toString();
                chartsURL = getURLs.getChartURL(selectedRegion.toLowerCase(), stringSpinnerCharts);
                loadURL = chartsURL;
                String chartsInfoURL = getURLs.getChartsInfoURL(langValue, selectedRegion.toLowerCase(), String.valueOf(spinnerCharts.getSelectedItemPosition()));
                webZoomInfoBox.loadUrl(chartsInfoURL);
            } else if (urlZoomImage.contains("cimss")) {
                stringSpinnerCIMSS = spinnerCIMSS.getSelectedItem().toString();
                // CIMSS URLs take no band, so the literal string "null" is passed in the band
                // slot.
                goesURL = getURLs.getSatsURL("cimss", selectedRegion.toLowerCase(), stringSpinnerCIMSS, "null");
                loadURL = goesURL;
            } else {
                // In outlook mode no spinner is populated, so the fallback blank page is loaded
                // here.
                loadURL = "http://www.stormdata.example/storms/misc_data/blank.php";
            }
            web.loadUrl(loadURL);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        utils.logIt("onNothingSelected", "true");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        utils.logIt("onItemClick", "true");
    }

    /**
     * The menu icon stays visible in both cases, and only the close icon fades. The rest of the
     * class treats a visible close icon as meaning the spinner bar is open.
     */
    public void menuIcon(boolean isClose) {
        if (!isClose) {
            imgMenu.setVisibility(View.VISIBLE);
            getAnimations.fadeInView(this, imgClose);
        } else {
            imgMenu.setVisibility(View.VISIBLE);
            getAnimations.fadeOutView(this, imgClose);
        }
    }

    /**
     * Fades out the spinners for the current page type, where outlook and chart URLs both fall
     * into the chart case. After 400 ms it slides the bar away and hides the info icon.
     */
    public void closeBar() {
        menuIcon(true);
        String url = web.getUrl();
        if (url.contains("noaa")) {
            getAnimations.fadeOutView(this, spinnerBands);
            getAnimations.fadeOutView(this, imgDropdownBands);
            getAnimations.fadeOutView(this, spinnerNOAA);
            getAnimations.fadeOutView(this, imgDropdownNOAA);
        } else if (url.contains("cimss")) {
            getAnimations.fadeOutView(this, spinnerCIMSS);
            getAnimations.fadeOutView(this, imgDropdownCIMSS);
        } else {
            getAnimations.fadeOutView(this, spinnerCharts);
            getAnimations.fadeOutView(this, imgDropdownCharts);
        }
        handler.postDelayed(() -> {
            // slide out the view after the transition is done
            getAnimations.slideOutLeftHide(this, viewBackground);
            imgInfo.setVisibility(View.GONE);
        }, 400);
    }

    /**
     * The bar is slid in for every value, including unknown ones, before the switch picks which
     * controls appear.
     */
    public void spinnerToggle(String activeSpinner) {
        getAnimations.slideInLeftShow(this, viewBackground);
        switch (activeSpinner) {
            case "CIMSS":
                menuIcon(false);
                getAnimations.fadeInView(this, imgInfo);
                getAnimations.fadeInView(this, spinnerCIMSS);
                getAnimations.fadeInView(this, imgDropdownCIMSS);
                break;
            case "NOAA":
                menuIcon(false);
                getAnimations.fadeInView(this, imgInfo);
                getAnimations.fadeInView(this, spinnerNOAA);
                getAnimations.fadeInView(this, imgDropdownNOAA);
                getAnimations.fadeInView(this, spinnerBands);
                getAnimations.fadeInView(this, imgDropdownBands);
                break;
            // Outlook pages have no spinner, so the bar and all three icons are hidden again
            // straight after the slide-in call.
            case "Outlook":
                imgInfo.setVisibility(View.GONE);
                imgClose.setVisibility(View.GONE);
                imgMenu.setVisibility(View.GONE);
                viewBackground.setVisibility(View.GONE);
                break;
            case "Charts":
                menuIcon(false);
                getAnimations.fadeInView(this, imgInfo);
                getAnimations.fadeInView(this, spinnerCharts);
                getAnimations.fadeInView(this, imgDropdownCharts);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the tap-to-cycle hint so it does not show over the error layout.
     */
    public void showErrorPopup() {
        txtZoomCycle.setVisibility(View.GONE);
        layoutError.setVisibility(View.VISIBLE);
        noNet = true;
    }
}
