/*
 * Shows a map of active storms, loads the selected storm's track as KML over the network, and
 * fills an info popup from the track's description. It also offers toggles for dark styling, the
 * user's location, distance to a tapped marker, a rain tile overlay and model tracks. onCreate
 * inflates the layout, and addViews binds the views, restores saved toggles from the shared
 * preferences, then calls setupStorms, setupMap and legendTint; onMapReady later loads the first
 * storm layer and, if saved, the user's location. Toggle state is kept in step across the
 * CheckBoxes, the "on"/"off" tags on the nav icons, and preference keys such as savedLocation,
 * distanceToPoint and mapDarkMode. Network reads run on background threads and post their map
 * changes back through runOnUiThread.
 */
package net.ralverex.trackit;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.data.kml.KmlLayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;

import static net.ralverex.trackit.includes.getAnimations.fadeInView;
import static net.ralverex.trackit.includes.getAnimations.fadeOutView;
import static net.ralverex.trackit.includes.getAnimations.slideDownHide;
import static net.ralverex.trackit.includes.getAnimations.slideDownShow;
import static net.ralverex.trackit.includes.getAnimations.slideUpHide;
import static net.ralverex.trackit.includes.getAnimations.slideUpShow;

import net.ralverex.trackit.includes.getURLs;
import net.ralverex.trackit.includes.misc;
import net.ralverex.trackit.includes.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own listener for map readiness, camera moves and idle, marker taps, CheckBox
 * changes, spinner selection and touches on the help page, so each of those callbacks receives
 * events for several views and dispatches on the view id.
 */
public class activity_map extends AppCompatActivity
        implements OnMapReadyCallback, CompoundButton.OnCheckedChangeListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, AdapterView.OnItemSelectedListener,
        View.OnTouchListener {
    FusedLocationProviderClient fusedLocationProviderClient;
    final int PERMISSION_ID = 10101;  //Used for permission request of my location
    final String TAG = "map";
    Group groupDistance;
    Handler handler;
    /**
     * Geodesic line from the user's location to the last tapped storm marker; it is replaced
     * rather than edited when redrawn, and removed when distance mode is switched off or another
     * storm is chosen.
     */
    Polyline lineDistanceTo;
    /**
     * Red marker added by fetchLocation; each successful fetch adds a new one, and only the most
     * recent is held here for removal.
     */
    Marker markerMyLocation;
    SharedPreferences sp;
    Spinner spinnerStorms;
    /**
     * Holds the JSON text built by doStormInfoPopup while it is parsed; it is reset to null once
     * the popup has been filled.
     */
    String stringMarker;
    ArrayAdapter<String> adapterLocations;
    Button btnWebRetry, btnMapSpinner;
    /**
     * Last known location from fetchLocation; it stays null until a location arrives, and distance
     * drawing in onMarkerClick checks it before use.
     */
    Location currentLocation;
    TextView txtAdvisory, txtForecast, txtStormName, txtCatNum, txtLocationData, txtMaxWindData, txtWindGustsData,
            txtMotionHeader, txtMotionData, txtMinPressureHeader, txtMinPressureData,
            txtDistanceAwayHeader, txtDistanceAwayData, txtValid, txtHelpSubHeading, txtDeactivate,
            txtWebErrorMessage, txtMapStormCount;
    WebView webBackground, webHelpInfo, webMisc;
    ProgressBar progressBarHelp;
    RelativeLayout layoutOptions, layoutSpinner,
            layoutMapBarParent, layoutMapLegend, layoutHelp;
    ImageView imgMapMode, imgMapLocation, imgMapDistanceTo, imgMapWeather,
            imgMapSettings, imgMapHistory, imgMapPopupStorm, imgMapLayers,
            imgDropdownNOAA, imgMapLegend, imgMapInfo, imgMapHelp, imgMapPopupClose;
    CheckBox checkDarkMode, checkDistanceTo, checkMyLocation, checkModels, checkWeather;
    static ProgressBar progressBarMap;
    TextView txtMapAlerts, btnMapBarUp, btnMapBarDown;
    ConstraintLayout layoutMapPopup, layoutWebMisc;
    RelativeLayout includeNavBar;
    ConstraintLayout includeErrorPopup;
    private GoogleMap mMap;
    /**
     * currentSTORMS is the comma-separated storm list read from preferences in setupStorms;
     * descriptionValue is written by the background thread in fetchLayer and read in its posted UI
     * block; langValue picks the language of the help and info pages.
     */
    String currentSTORMS, descriptionValue, langValue;
    /**
     * centerLatLng follows the camera target on each idle event; stormLatLng is the first track
     * point of the current storm, or null when it could not be read.
     */
    LatLng centerLatLng, userLatLng, stormLatLng;
    /**
     * Coordinates of the last storm marker tapped in distance mode, reused by legendTint to redraw
     * the distance line in a new colour.
     */
    double lat, lng;
    /**
     * helpMode turns the nav icons from toggles into help-page links; spinnerSet starts false so
     * the spinner's first onItemSelected call is ignored.
     */
    boolean historyMode = false, helpMode = false, spinnerSet = false;
    /**
     * distanceTo mirrors the distanceToPoint preference and gates drawing the line in
     * onMarkerClick.
     */
    boolean savedLocation, distanceTo = false;
    /**
     * turnOnDistanceTo records that distance mode should be switched on once location is on,
     * carrying the request across the chain of performClick calls between the icons and the
     * CheckBoxes.
     */
    boolean booDarkMode = false, turnOnDistanceTo = false;
    /**
     * True only while the nav bar is open; nav icon taps toggle features only when it is set.
     */
    boolean navOn = false;
    /**
     * modelLayer holds model tracks from fetchModels and trackLayer the selected storm's track
     * from fetchLayer; fetchLayer takes modelLayer off the map before loading, and fetchModels
     * takes trackLayer off.
     */
    KmlLayer modelLayer, trackLayer;
    /**
     * Rain tile overlay added by fetchWeather and removed when the weather CheckBox is cleared.
     */
    TileOverlay tileOverlay;
    TileProvider tileProvider;
    Task<Location> task;

    private void loadKMLDataInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String kmlUrl = "https://apps.sfwmd.gov/sfwmd/common/images/weather/plots/storm13.kml";

                    HttpURLConnection con = (HttpURLConnection) new URL(kmlUrl).openConnection();
                    InputStream stream = con.getInputStream();
                    KmlLayer layer = new KmlLayer(mMap, stream, getApplicationContext());

                    // Update the UI on the main thread with the loaded KML layer
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layer.addLayerToMap();
                        }
                    });

                    con.disconnect();
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and language are set up before setContentView, with the stored language
        // lowercased, so "EN" becomes "en". addViews runs after setContentView because its
        // findViewById calls need the inflated layout.
        sp = getSharedPreferences("saved_information", MODE_PRIVATE);
        langValue = sp.getString("lang", "").toLowerCase();
        misc.setLang(this);
        Window window = getWindow();
        // Translucency is cleared and system bar drawing is enabled so that the black status bar
        // colour set next takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        setContentView(R.layout.layout_map);
        addViews();
    }

    /**
     * Shared click handler for the nav icons, the bar buttons, the popup close button, the layers
     * button and the help texts. Every tap first checks for internet and only shows the error
     * popup when offline. Otherwise each branch tests one view id, so a tap runs only its own
     * branch. In help mode, a feature icon loads that feature's help page and sets its subheading.
     * Outside help mode it clicks the matching CheckBox, but only while navOn is set, and
     * onCheckedChanged does the work.
     */
    final View.OnClickListener mapClickListener = view -> {
        int btnPressed = view.getId();
        if (!utils.isInternetAvailable(getApplicationContext())) {
            doErrorPopup();
        } else {
            // Closing the popup brings the storm spinner back only when the adapter holds at least
            // one item.
            if (btnPressed == R.id.imgMapPopupClose) {
                fadeOutView(this, layoutMapPopup);
                if (spinnerStorms.getAdapter().getCount() > 0)
                    fadeInView(this, layoutSpinner);
            }
            if (btnPressed == R.id.imgMapMode) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderDayNight));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "map_daynight"));
                } else {
                    if (navOn)
                        checkDarkMode.performClick();
                }
            }
            if (btnPressed == R.id.imgMapLocation) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderLocation));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "map_location"));
                } else {
                    if (navOn)
                        checkMyLocation.performClick();
                }
            }
            if (btnPressed == R.id.imgMapSettings) {
                if (misc.viewIsVis(layoutOptions)) {
                    slideUpHide(this, layoutOptions);
                } else {
                    slideDownShow(this, layoutOptions);
                }
            }
            if (btnPressed == R.id.imgMapLegend) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderLegend));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "map_legend"));
                } else {
                    toggleLegend(!misc.viewIsVis(layoutMapLegend));
                }
            }
            // turnOnDistanceTo is raised before the click. If location is still off, the location
            // chain started from onCheckedChanged can then come back and switch distance on.
            if (btnPressed == R.id.imgMapDistanceTo) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderDistance));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "map_distance"));
                } else {
                    if (navOn) {
                        turnOnDistanceTo = true;
                        checkDistanceTo.performClick();
                    }
                }
            }
            if (btnPressed == R.id.imgMapWeather) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderWeather));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "map_weather"));
                } else {
                    if (navOn)
                        checkWeather.performClick();
                }
            }
            // Collapsing the nav bar is refused while the help panel is showing.
            if (btnPressed == R.id.btnMapBarUp) {
                if (!misc.viewIsVis(layoutHelp)) {
                    navBarOn(false);
                    // navOn is cleared before the info panel is closed through imgMapInfo, because
                    // that branch clicks btnMapBarUp again whenever navOn is set.
                    navOn = false;
                    if (layoutWebMisc.getVisibility() == View.VISIBLE) {
                        imgMapInfo.performClick();
                    }
                    // The down button is hidden at once and slid back in 400 ms later.
                    utils.viewInvis(btnMapBarDown);
                    slideUpHide(this, includeNavBar);
                    handler.postDelayed(() -> {
                        slideDownShow(this, btnMapBarDown);
                    }, 400);
                }
            }
            if (btnPressed == R.id.imgMapHistory) {
                if (helpMode) {
                    txtHelpSubHeading.setText(getString(R.string.tuHeaderHistory));
                    webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "map_history"));
                } else {
                    //TODO Add Historical map layer here
                    Snackbar.make(findViewById(android.R.id.content), "Historical Tracks coming soon..", Snackbar.LENGTH_SHORT)
                            .setAction("Ok.", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            })
                            .show();
                }
            }
            if (btnPressed == R.id.btnMapBarDown) {
                // Listeners and navOn come back 700 ms later, so icon taps in that interval do not
                // toggle anything.
                handler.postDelayed(() -> {
                    navOn = true;
                    navBarOn(true);
                }, 700);
                if (misc.viewIsVis(layoutWebMisc)) {
                    slideDownHide(this, layoutWebMisc);
                }
                slideUpHide(this, btnMapBarDown);
                slideDownShow(this, btnMapBarUp);
                slideDownShow(this, includeNavBar);
            }
            // Outside help mode the info panel slides up or down; if the nav bar is open, it is
            // collapsed first through btnMapBarUp.
            if (btnPressed == R.id.imgMapInfo) {
                if (!helpMode) {
                    if (navOn)
                        btnMapBarUp.performClick();
                    if (misc.viewIsVis(layoutWebMisc)) {
                        slideDownHide(this, layoutWebMisc);
                    } else {
                        slideUpShow(this, layoutWebMisc);
                    }
                }
            }
            // The layers button swaps with the spinner: if the spinner is showing it fades out;
            // otherwise the button and the popup fade out and the spinner fades in.
            if (btnPressed == R.id.imgMapLayers) {
                if (misc.viewIsVis(layoutSpinner)) {
                    fadeOutView(this, layoutSpinner);
                } else {
                    fadeOutView(this, imgMapLayers);
                    fadeOutView(this, layoutMapPopup);
                    fadeInView(this, layoutSpinner);
                }
            }
            // Help opens from here only while the nav bar is hidden; the tap opens the bar and
            // then enters help mode.
            if (btnPressed == R.id.imgMapHelp && includeNavBar.getVisibility() != View.VISIBLE) {
                btnMapBarDown.performClick();
                btnHelpMode();
            }
            // Tapping the help subheading or the deactivate text toggles help mode, which from
            // inside help mode closes it.
            if (btnPressed == R.id.txtHelpSubHeading || btnPressed == R.id.txtDeactivate) {
                btnHelpMode();
            }
        }
    };

    /**
     * When decider is true, shows the legend and tints its icon bright blue. Otherwise it fades
     * the legend out and returns the icon to white in dark mode or black in light mode.
     */
    public void toggleLegend(boolean decider) {
        if (!decider) {
            if (booDarkMode) {
                imgMapLegend.setColorFilter(ContextCompat.getColor(this, R.color.white));
            } else {
                imgMapLegend.setColorFilter(ContextCompat.getColor(this, R.color.black));
            }
            fadeOutView(this, layoutMapLegend);
        } else {
            imgMapLegend.setColorFilter(ContextCompat.getColor(this, R.color.bright_blue));
            fadeInView(this, layoutMapLegend);
        }
    }

    /**
     * Attaches mapClickListener to the five feature icons when turnOn is true and detaches it
     * otherwise, so taps on the collapsed bar's icons are ignored. Other buttons keep their
     * listeners.
     */
    public void navBarOn(boolean turnOn) {
        if (turnOn) {
            imgMapMode.setOnClickListener(mapClickListener);
            imgMapLocation.setOnClickListener(mapClickListener);
            imgMapDistanceTo.setOnClickListener(mapClickListener);
            imgMapWeather.setOnClickListener(mapClickListener);
            imgMapHistory.setOnClickListener(mapClickListener);
        } else {
            imgMapMode.setOnClickListener(null);
            imgMapLocation.setOnClickListener(null);
            imgMapDistanceTo.setOnClickListener(null);
            imgMapWeather.setOnClickListener(null);
            imgMapHistory.setOnClickListener(null);
        }
    }

    /**
     * Binds the views and restores saved state in a fixed order. groupDistance and the CheckBoxes
     * must exist before their saved state is applied. setupStorms must set currentSTORMS before
     * onMapReady reads it. legendTint needs the icon views already found.
     */
    public void addViews() {
        groupDistance = findViewById(R.id.groupDistance);
        btnWebRetry = findViewById(R.id.btnWebRetry);
        btnWebRetry.setOnClickListener(errorListener);
        btnMapSpinner = findViewById(R.id.btnMapSpinner);
        imgDropdownNOAA = findViewById(R.id.imgDropdownNOAA);
        txtWebErrorMessage = findViewById(R.id.txtWebErrorMessage);
        includeErrorPopup = findViewById(R.id.includeErrorPopup);
        imgMapPopupClose = findViewById(R.id.imgMapPopupClose);
        imgMapPopupClose.setOnClickListener(mapClickListener);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }
        includeNavBar = findViewById(R.id.includeMapNav);
        handler = new Handler();
        webHelpInfo = findViewById(R.id.webHelpInfo);
        // The help page is preloaded hidden with its default page while its progress bar shows.
        utils.viewInvis(webHelpInfo);
        webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));
        progressBarHelp = findViewById(R.id.progressBarHelp);
        utils.viewVis(progressBarHelp);
        imgMapLayers = findViewById(R.id.imgMapLayers);
        imgMapLayers.setOnClickListener(mapClickListener);
        txtHelpSubHeading = findViewById(R.id.txtHelpSubHeading);
        txtHelpSubHeading.setOnClickListener(mapClickListener);
        txtDeactivate = findViewById(R.id.txtDeactivate);
        txtDeactivate.setOnClickListener(mapClickListener);
        txtMapStormCount = findViewById(R.id.txtMapStormCount);
        // savedLocation restores whether the user had location turned on; below it sets both the
        // CheckBox and the icon tag.
        savedLocation = sp.getBoolean("savedLocation", false);
        progressBarMap = findViewById(R.id.progressBarMap);
        webBackground = findViewById(R.id.webBackground);
        webBackground.getSettings().setJavaScriptEnabled(true);
        checkDarkMode = findViewById(R.id.checkDarkMode);
        booDarkMode = sp.getBoolean("mapDarkMode", false);
        checkDarkMode.setChecked(booDarkMode);
        // The listener is attached after setChecked. Restoring the saved value therefore does not
        // fire onCheckedChanged, which would rewrite the preference and restyle a map that is
        // still null.
        checkDarkMode.setOnCheckedChangeListener(this);
        imgMapMode = findViewById(R.id.imgMapMode);
        imgMapMode.setOnClickListener(mapClickListener);
        if (booDarkMode) {
            imgMapMode.setImageResource(R.drawable.ic_map_lightmode);
        } else {
            imgMapMode.setImageResource(R.drawable.ic_map_darkmode);
        }
        utils.logIt("Loaded. booDarkMode", String.valueOf(booDarkMode));
        distanceTo = sp.getBoolean("distanceToPoint", false);
        checkDistanceTo = findViewById(R.id.checkDistanceTo);
        checkDistanceTo.setChecked(distanceTo);
        checkDistanceTo.setOnCheckedChangeListener(this);
        imgMapDistanceTo = findViewById(R.id.imgMapDistanceTo);
        imgMapDistanceTo.setOnClickListener(mapClickListener);
        checkMyLocation = findViewById(R.id.checkMyLocation);
        checkMyLocation.setChecked(savedLocation);
        checkMyLocation.setOnCheckedChangeListener(this);
        imgMapLocation = findViewById(R.id.imgMapLocation);
        imgMapLocation.setOnClickListener(mapClickListener);
        if (savedLocation) {
            // The "on"/"off" tag set here is the state that onMarkerClick later reads, alongside
            // the image.
            imgMapLocation.setImageResource(R.drawable.ic_map_mylocation_on);
            imgMapLocation.setTag("on");
        } else {
            imgMapLocation.setImageResource(R.drawable.ic_map_mylocation_off);
            imgMapLocation.setTag("off");
        }
        checkModels = findViewById(R.id.checkModels);
        // Weather and models always start off, since their overlays are not restored.
        checkModels.setChecked(false);
        checkModels.setOnCheckedChangeListener(this);
        checkWeather = findViewById(R.id.checkWeather);
        checkWeather.setChecked(false);
        checkWeather.setOnCheckedChangeListener(this);
        imgMapWeather = findViewById(R.id.imgMapWeather);
        imgMapWeather.setOnClickListener(mapClickListener);
        imgMapHistory = findViewById(R.id.imgMapHistory);
        imgMapHistory.setOnClickListener(mapClickListener);
        imgMapInfo = findViewById(R.id.imgMapInfo);
        imgMapInfo.setOnClickListener(mapClickListener);
        imgMapHelp = findViewById(R.id.imgMapHelp);
        imgMapHelp.setOnClickListener(mapClickListener);
        layoutHelp = findViewById(R.id.includeHelp);
        layoutWebMisc = findViewById(R.id.layoutWebMisc);
        webMisc = findViewById(R.id.webMisc);
        String stormInfoURL = getURLs.getStormInfoURL(langValue);
        webMisc.getSettings().setJavaScriptEnabled(true);
        webMisc.loadUrl(stormInfoURL);
        layoutOptions = findViewById(R.id.layoutOptions);
        // Options, legend, spinner, alerts and popup start hidden; setupStorms and fetchLayer
        // reveal what applies.
        utils.viewGone(layoutOptions);
        layoutMapLegend = findViewById(R.id.layoutMapLegend);
        utils.viewGone(layoutMapLegend);
        layoutSpinner = findViewById(R.id.layoutMapsSelectStorm);
        utils.viewInvis(layoutSpinner);
        utils.viewInvis(imgMapLayers);
        layoutMapBarParent = findViewById(R.id.layoutMapBarDownMain);
        spinnerStorms = findViewById(R.id.spinnerStorms);
        txtMapAlerts = findViewById(R.id.txtMapAlerts);
        utils.viewGone(txtMapAlerts);
        layoutMapPopup = findViewById(R.id.layoutMapPopup);
        utils.viewGone(layoutMapPopup);
        txtForecast = findViewById(R.id.txtForecast);
        txtStormName = findViewById(R.id.txtStormName);
        txtAdvisory = findViewById(R.id.txtAdvisory);
        imgMapPopupStorm = findViewById(R.id.imgMapPopupStorm);
        txtCatNum = findViewById(R.id.txtCatNum);
        txtLocationData = findViewById(R.id.txtLocationData);
        txtMaxWindData = findViewById(R.id.txtMaxWindData);
        txtWindGustsData = findViewById(R.id.txtWindGustsData);
        txtMotionHeader = findViewById(R.id.txtMotionHeader);
        txtMotionData = findViewById(R.id.txtMotionData);
        txtMinPressureHeader = findViewById(R.id.txtMinPressureHeader);
        txtMinPressureData = findViewById(R.id.txtMinPressureData);
        txtDistanceAwayHeader = findViewById(R.id.txtDistanceAwayHeader);
        txtDistanceAwayData = findViewById(R.id.txtDistanceAwayData);
        txtValid = findViewById(R.id.txtValid);
        imgMapLegend = findViewById(R.id.imgMapLegend);
        imgMapLegend.setOnClickListener(mapClickListener);
        imgMapSettings = findViewById(R.id.imgMapSettings);
        imgMapSettings.setOnClickListener(mapClickListener);
        btnMapBarUp = findViewById(R.id.btnMapBarUp);
        btnMapBarUp.setOnClickListener(mapClickListener);
        btnMapBarDown = findViewById(R.id.btnMapBarDown);
        btnMapBarDown.setOnClickListener(mapClickListener);

        // The distance CheckBox is shown only when location was saved as on. setChecked with the
        // value it already holds does not fire onCheckedChanged.
        if (savedLocation) {
            utils.viewVis(checkDistanceTo);
            checkDistanceTo.setChecked(distanceTo);
        }

        // The icon tag and the distance group follow the saved distanceToPoint value.
        if (distanceTo) {
            imgMapDistanceTo.setImageResource(R.drawable.ic_map_distance_on);
            imgMapDistanceTo.setTag("on");
            groupDistance.setVisibility(View.VISIBLE);
        } else {
            imgMapDistanceTo.setImageResource(R.drawable.ic_map_distance_off);
            imgMapDistanceTo.setTag("off");
            groupDistance.setVisibility(View.GONE);
        }

        // setupMap then sets these icons back to off when the location permission is missing.
        setupStorms();
        setupMap();
        legendTint();

        // Any touch on the help page leaves help mode through onTouch.
        webHelpInfo.setOnTouchListener(this);
        webHelpInfo.getSettings().setJavaScriptEnabled(true);
        webHelpInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A progress bar replaces the page while it loads, but only when the page is
                // already showing; a hidden page stays hidden.
                super.onPageStarted(view, url, favicon);
                if (webHelpInfo.getVisibility() == View.VISIBLE) {
                    fadeInView(getApplicationContext(), progressBarHelp);
                    utils.viewInvis(webHelpInfo);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                utils.logIt("webHelp URL", url);
                // 1.5 s after a page finishes, the progress bar is swapped for the page; this also
                // runs for the default page loaded at start.
                handler.postDelayed(() -> {
                    fadeOutView(getApplicationContext(), progressBarHelp);
                    fadeInView(getApplicationContext(), webHelpInfo);
                }, 1500);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }
        });
    }

    /**
     * Retry restarts from the splash activity. CLEAR_TOP with NEW_TASK drops the activities above
     * it, and this one finishes, so back does not return to the failed map.
     */
    final View.OnClickListener errorListener = view -> {
        Intent intent = new Intent(getApplicationContext(), activity_splash.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    };

    public void doErrorPopup() {
        utils.viewVis(includeErrorPopup);
    }

    public void setupStorms() {
        // Reads the stored list, defaulting to "No Storms", and strips each literal backslash-n
        // pair. The regex matches a backslash followed by n, not a newline character.
        currentSTORMS = Objects.requireNonNull(sp.getString("currentSTORMS", "No Storms")).replaceAll("\\\\n", "");
        utils.logIt("currentSTORMS", currentSTORMS);
        // A list that says "No Storms" or holds an HTML comment marker is treated as empty: the
        // spinner, layers button and distance CheckBox are hidden and the alert text is shown. A
        // list with a comma shows the spinner, and a single name matches neither branch.
        if (currentSTORMS.contains("No Storms") || currentSTORMS.contains("<!--")) {
            utils.viewInvis(layoutSpinner);
            utils.viewInvis(imgMapLayers);
            utils.viewInvis(checkDistanceTo);
            utils.viewVis(txtMapAlerts);
        } else if (currentSTORMS.contains(",")) {
            utils.viewVis(layoutSpinner);
            utils.viewVis(checkDistanceTo);
        }

        // Splits on a comma followed by any spaces, so "Ian, Julia" gives "Ian" and "Julia".
        // Splitting never yields zero items, so "No Storms" becomes a single entry.
        List<String> stormList = Arrays.asList(Objects.requireNonNull(currentSTORMS).split(", *"));
        LinkedList<String> stormItems = new LinkedList<>(stormList);

        adapterLocations = new ArrayAdapter<String>(this, R.layout.spinner_text, stormItems);
        adapterLocations.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinnerStorms.setAdapter(adapterLocations);
        utils.logIt("adapterLocations.getCount()", String.valueOf(adapterLocations.getCount()));
        // With one item the spinner is locked, its arrow hidden, and btnMapSpinner recenters on
        // the storm instead. With more items, selections go to onItemSelected.
        if (adapterLocations.getCount() == 1) {
            spinnerStorms.setFocusable(false);
            spinnerStorms.setClickable(false);
            spinnerStorms.setEnabled(false);
            imgDropdownNOAA.setVisibility(ImageView.INVISIBLE);
            btnMapSpinner.setVisibility(View.VISIBLE);
            btnMapSpinner.setOnClickListener(view -> {
                if (stormLatLng != centerLatLng)
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(stormLatLng));
            });
        } else {
            imgDropdownNOAA.setVisibility(ImageView.VISIBLE);
            btnMapSpinner.setOnClickListener(null);
            btnMapSpinner.setVisibility(View.GONE);
            spinnerStorms.setOnItemSelectedListener(this);
        }
        // The item count is appended to the label, so "Ian, Julia" shows 2.
        txtMapStormCount.setText(getString(R.string.mapStormCount) + adapterLocations.getCount());
    }

    /**
     * getMapAsync returns at once and onMapReady runs later, so mMap stays null until then and
     * nothing that uses it may run earlier.
     */
    public void setupMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.containerMap);
        mapFragment.getMapAsync(this);

        //Initialize fuseLocationProviderClient
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // checkPermissions returns true when the permission is missing. This branch therefore
        // resets the location and distance icons to off even when preferences still say on, and
        // leaves the preferences unchanged.
        if (checkPermissions()) { //If permissions are not granted, or first time asking...
            //Then turn off settings
            imgMapDistanceTo.setImageResource(R.drawable.ic_map_distance_off);
            imgMapDistanceTo.setTag("off");
            imgMapLocation.setImageResource(R.drawable.ic_map_mylocation_off);
            imgMapLocation.setTag("off");
            groupDistance.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        utils.logIt("Running ", " ON MAP READY ");
        // Zoom is held between 2 and 14, the built-in zoom buttons and map toolbar are turned off,
        // and the activity receives camera events.
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMinZoomPreference(2.0f);
        mMap.setMaxZoomPreference(14.0f);
        mMap.setOnCameraMoveListener(activity_map.this);
        mMap.setOnCameraIdleListener(activity_map.this);

        // The map style follows booDarkMode as read from preferences.
        if (booDarkMode) {
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark));
        } else {
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_stock));
        }

        // The first storm layer loads here, since onItemSelected ignores the spinner's first
        // callback.
        if (!currentSTORMS.contains("No Storms")) {
            fetchLayer();
        }

        // Location is fetched at start only when the user had it on and the coarse permission is
        // still granted.
        if (savedLocation) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                task = fusedLocationProviderClient.getLastLocation();
                fetchLocation();
            }
        }
    }

    /**
     * Loads the selected storm's track on a new thread. It clears the old state, downloads the
     * KML, and reads the first track point and the description block. It then posts one UI block
     * that adds the layer, fills the popup and moves the camera.
     */
    public void fetchLayer() {
        utils.logIt("Ran: ", "fetchLayer()");
        Thread thread = new Thread(() -> {
            try {
                if (modelLayer != null && modelLayer.isLayerOnMap()) {
                    // Map objects may only be changed on the main thread, so removing the model
                    // layer is posted there.
                    runOnUiThread(() -> modelLayer.removeLayerFromMap());
                }
                runOnUiThread(() -> {
                    utils.viewVis(progressBarMap);
                });
                InputStream stream = null;
                // A storm whose track cannot be read must not show the previous storm's.
                trackLayer = null;
                stormLatLng = null;
                descriptionValue = null;
                // The storm name becomes the file name, with spaces written as %20, so "Tropical
                // Storm Ian" requests "Tropical%20Storm%20Ian.kml".
                String currentSTORM = spinnerStorms.getSelectedItem().toString();
                String kmlURL = "https://www.storm-data.example/storms/map/KMZs/NEW/";
                try {
                    kmlURL += currentSTORM.replaceAll(" ", "%20") + ".kml";
                    utils.logIt("kmlURL", kmlURL);
                    URL streamURL = new URL(kmlURL);
                    // The document is read twice: once as a stream for KmlLayer, and once as text
                    // through utils.getHtml for the coordinate and description parsing.
                    stream = streamURL.openStream();
                    String xmlStorm = utils.getHtml(kmlURL);
                    // Extracts the first coordinate pair. For
                    // "...<LineString><coordinates>-80.1,25.7,0 -80.5,26.0,0", removing through
                    // the tags and all spaces gives "-80.1,25.7,0-80.5,26.0,0". The first comma
                    // becomes NOCOMMA, everything from the next comma is dropped, and NOCOMMA
                    // turns back into a comma, leaving "-80.1,25.7". Because . does not match line
                    // breaks, the leading removal only reaches back to the start of the line
                    // holding the tag.
                    String markerCC = xmlStorm.replaceFirst(".*<LineString>", "").replaceFirst("<coordinates>", "")
                            .replace(" ", "").replaceFirst(",", "NOCOMMA")
                            .replaceAll(",.*", "").replaceAll("NOCOMMA", ",")
                            .replace(" ", "");
                    // KML writes longitude before latitude. Latitude is therefore the text after
                    // the last comma and longitude the text before the first, so "-80.1,25.7"
                    // gives lat 25.7 and lng -80.1. If either side is not a number,
                    // NumberFormatException is caught below and the UI block shows the alert.
                    double lat = Double.parseDouble(markerCC.replaceAll(".*,", ""));
                    double lng = Double.parseDouble(markerCC.replaceAll(",.*", ""));
                    // commit writes the storm position synchronously, here on the worker thread
                    // rather than the UI thread.
                    sp.edit().putString("StormLocationLat", String.valueOf(lat)).commit();
                    sp.edit().putString("StormLocationLng", String.valueOf(lng)).commit();
                    stormLatLng = new LatLng(lat, lng);
                    // KmlLayer parses the stream here, but nothing is drawn until addLayerToMap
                    // runs in the UI block.
                    trackLayer = new KmlLayer(mMap, stream, getApplicationContext());

                    try {
// Create a new XmlPullParser instance
                        XmlPullParser parser = Xml.newPullParser();
// Set the input stream for the parser
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
                        parser.setInput(new StringReader(xmlStorm));

                        // Get the event type of the first event
                        int eventType = parser.getEventType();

                        // Iterate through the XML
                        descriptionValue = null;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            String tag = parser.getName();
                            if (eventType == XmlPullParser.START_TAG && "description".equals(tag)) {
                                String description = parser.nextText();
                                if (description.contains("Minimum_Pressure")) {
                                    descriptionValue = description;
                                }
                            }
                            eventType = parser.next();
                        }
// Get the value of the description element if it exists
                        if (descriptionValue != null) {
                            Log.d("App", "Description: " + descriptionValue);
                        }

                    } catch (XmlPullParserException | IOException e) {
                        e.printStackTrace();
                    }

                } catch (XmlPullParserException | IOException | RuntimeException e) {
                    // A failure part way leaves trackLayer, stormLatLng or descriptionValue null,
                    // depending on how far reading got, and the UI block below checks for those
                    // nulls.
                    e.printStackTrace();
                } finally {
                    // The stream is closed whether reading succeeded or not.
                    if (stream != null) stream.close();
                }
                // With no start point the camera stays put and the alert text replaces the popup;
                // otherwise the camera flies to the storm at zoom 5. The marker listener is
                // attached here so marker taps reach onMarkerClick.
                runOnUiThread(() -> {
                    if (trackLayer != null) {
                        trackLayer.addLayerToMap();
                    }
                    doStormInfoPopup(descriptionValue);
                    if (stormLatLng != null) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(stormLatLng, 5f));
                    } else {
                        utils.viewVis(txtMapAlerts);
                        utils.viewGone(layoutMapPopup);
                    }
                    mMap.setOnMarkerClickListener(this);
                    utils.viewGone(progressBarMap);
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Fills the popup from one storm's description text, which must be a run of JSON members each
     * ending in a comma, such as "\"Advisory\":\"5\",\"Maximum_Wind\":\"65 kt (75 mph)\",".
     * Wrapping it as "[{" + text + "\"Blank\":\"BLANK\"}]" closes the trailing comma with a dummy
     * member and yields a one-object array. Null or malformed text fails to parse, the fields keep
     * what they showed before, and the popup still fades in. Marker titles are passed in the same
     * form.
     */
    public void doStormInfoPopup(String wrappedString) {
        //Logging
        stringMarker = "[{" + wrappedString + "\"Blank\":\"BLANK\"}]";
        utils.logIt("stringMarker", stringMarker);

        //Expand to try and get Marker
        try {
            JSONArray array = new JSONArray(stringMarker);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    String advisory = getString(R.string.mapPopupAdvisory) + obj.getString("Advisory");
                    txtAdvisory.setText(advisory);
                    String forecast = getString(R.string.mapPopupForecast);
                    // The forecast text is used only when the description holds an hour forecast,
                    // with its word "Forecast" swapped for the localized string; otherwise the
                    // default label stays.
                    if (stringMarker.contains(" hr Forecast")) {
                        forecast = obj.getString("Forecast").replaceAll("Forecast",
                                getString(R.string.mapForecast));
                    }
                    txtForecast.setText(forecast);
                    String valid = getString(R.string.mapPopupValid) + obj.getString("Valid");
                    txtValid.setText(valid);
                    txtLocationData.setText(obj.getString("Location"));
                    txtMaxWindData.setText(obj.getString("Maximum_Wind"));
                    txtWindGustsData.setText(obj.getString("Wind_Gusts"));

                    // The motion and pressure rows are shown only when their key appears anywhere
                    // in the text; otherwise both the header and the value are hidden.
                    if (stringMarker.contains("Motion")) {
                        utils.viewVis(txtMotionHeader);
                        utils.viewVis(txtMotionData);
                        txtMotionData.setText(obj.getString("Motion"));
                    } else {
                        utils.viewGone(txtMotionHeader);
                        utils.viewGone(txtMotionData);
                    }

                    if (stringMarker.contains("Minimum_Pressure")) {
                        txtMinPressureData.setText(obj.getString("Minimum_Pressure"));
                        utils.viewVis(txtMinPressureHeader);
                        utils.viewVis(txtMinPressureData);
                    } else {
                        utils.viewGone(txtMinPressureHeader);
                        utils.viewGone(txtMinPressureData);
                    }
                    String stormType = "No Hurricane";
                    int hurrCatNum = 0;
                    // Takes the mph figure inside the parentheses: from "65 kt (75 mph)",
                    // everything through "(" and from " mph" on is removed, leaving 75.
                    int maxWind = Integer.parseInt(obj.getString("Maximum_Wind")
                            .replaceAll(".*\\(", "")
                            .replaceAll(" mph.*", ""));
                    // Wind bands: 38 mph or less is a depression and 39 to 73 a tropical storm.
                    // From 74 up it is a hurricane, with categories 1 to 5 starting at 74, 96,
                    // 111, 130 and 157 mph, so 75 gives category 1 and 100 gives 2.
                    if (maxWind <= 38) {
                        hurrCatNum = 0;
                        stormType = getString(R.string.legendTropicalDepression) + " ";
                    } else if (maxWind >= 39 && maxWind <= 73) {
                        hurrCatNum = 0;
                        stormType = getString(R.string.legendTropicalStorm) + " ";
                    } else if (maxWind >= 74 && maxWind <= 95) {
                        hurrCatNum = 1;
                        stormType = getString(R.string.legendHurricane) + " ";
                    } else if (maxWind >= 96 && maxWind <= 110) {
                        hurrCatNum = 2;
                        stormType = getString(R.string.legendHurricane) + " ";
                    } else if (maxWind >= 111 && maxWind <= 129) {
                        hurrCatNum = 3;
                        stormType = getString(R.string.legendHurricane) + " ";
                    } else if (maxWind >= 130 && maxWind <= 156) {
                        hurrCatNum = 4;
                        stormType = getString(R.string.legendHurricane) + " ";
                    } else if (maxWind >= 157) {
                        hurrCatNum = 5;
                        stormType = getString(R.string.legendHurricane) + " ";
                    }

                    // The type word in the name is replaced by the one derived from wind speed,
                    // and the part from " (" on is dropped. So "Tropical Storm Ian (AL09)" at 75
                    // mph reads as the hurricane label plus "Ian".
                    txtStormName.setText(obj.getString("Storm_Name")
                            .replaceAll("Tropical Storm ", stormType)
                            .replaceAll("Tropical Depression ", stormType)
                            .replaceAll("Hurricane ", stormType)
                            .replaceAll(" \\(.*", ""));
                    // The icon follows the type word in the shown name, with hurricane checked
                    // first; a name matching none of the words keeps the previous icon.
                    String activeStorm = txtStormName.getText().toString().toLowerCase();
                    if (activeStorm.contains(getString(R.string.legendHurricane).toLowerCase())) {
                        imgMapPopupStorm.setImageResource(R.drawable.storm_hurricane_active);
                    } else if (activeStorm.contains(getString(R.string.legendTropicalDepression).toLowerCase())) {
                        imgMapPopupStorm.setImageResource(R.drawable.storm_depression_active);
                    } else if (activeStorm.contains(getString(R.string.legendTropicalStorm).toLowerCase())) {
                        imgMapPopupStorm.setImageResource(R.drawable.storm_storm_active);
                    } else if (activeStorm.contains(getString(R.string.legendPost).toLowerCase())) {
                        imgMapPopupStorm.setImageResource(R.drawable.storm_post_storm_active);
                    }
                    utils.viewInvis(txtCatNum);
                    // The category badge appears only for hurricanes, for example "CAT\n1" at 75
                    // mph.
                    if (hurrCatNum != 0) {
                        txtCatNum.setText("CAT\n" + hurrCatNum);
                        utils.viewVis(txtCatNum);
                    } else {
                        utils.viewInvis(txtCatNum);
                    }
                } catch (JSONException e) {
                    utils.logIt("getAlerts", " Broken. Try again? Error: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (stringMarker != null) {
            stringMarker = null;
        }
        // The popup is shown whether or not parsing succeeded.
        fadeInView(this, layoutMapPopup);
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraIdle() { //Grab center lat
        // centerLatLng is refreshed each time the camera stops; btnMapSpinner compares stormLatLng
        // against it before recentering.
        centerLatLng = mMap.getCameraPosition().target;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        //take the latlng to other statements, depending on marker or not, adjust information and info sections
        if (!Objects.equals(marker.getTitle(), getString(R.string.mapYourLocation))) {
            if (!helpMode) {
                doStormInfoPopup(marker.getTitle());
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mMap.getCameraPosition().zoom));
                if (misc.viewIsVis(layoutSpinner)) {
                    fadeOutView(this, layoutSpinner);
                }
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Skipped until a successful fetchLocation has set currentLocation.
                    if (imgMapDistanceTo.getTag().equals("on") && currentLocation != null) { //Setup Distance To

                        // LatLng.toString gives "lat/lng: (25.7,-80.1)". Dropping from the first
                        // comma, then the "(" and the prefix, leaves "25.7"; dropping through the
                        // last comma and then the ")" leaves "-80.1".
                        lat = Double.parseDouble(marker.getPosition().toString().replaceAll(",.*.", "")
                                .replace("(", "")
                                .replaceAll("lat/lng: ", ""));
                        lng = Double.parseDouble(marker.getPosition().toString().replaceAll(".*.,", "")
                                .replace(")", "")
                                .replaceAll("lat/lng: ", ""));
                        // distanceBetween writes meters into results[0]. Arrays.toString gives
                        // "[1234.5]", whose brackets are stripped before parsing and converting to
                        // whole miles.
                        float[] results = new float[1];
                        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                lat, lng, results);
                        int miles = (int) utils.metersToMiles(Double.parseDouble(Arrays.toString(results)
                                .replace("[", "").replace("]", "")));
                        if (Objects.requireNonNull(marker.getTitle()).equals(getString(R.string.mapYourLocation))) { //True if location marker
                            if (currentSTORMS.contains("No Storms")) {
                                utils.viewVis(txtMapAlerts);
                            } else {
                                utils.viewGone(txtMapAlerts);
                            }
                        } else {
                            if (distanceTo) {
                                // The old line is removed before the new one is added, so only one
                                // distance line exists; it is yellow in dark mode and blue in
                                // light mode.
                                if (lineDistanceTo != null && lineDistanceTo.isVisible())
                                    lineDistanceTo.remove();
                                int chosenColor;
                                if (booDarkMode) {
                                    chosenColor = Color.YELLOW;
                                } else {
                                    chosenColor = Color.BLUE;
                                }
                                lineDistanceTo = mMap.addPolyline(new PolylineOptions()
                                        .add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                                                new LatLng(lat, lng))
                                        .width(5)
                                        .color(chosenColor)
                                        .geodesic(true));
                                // Miles get thousands separators, so 1234 shows as "1,234" before
                                // the localized suffix.
                                DecimalFormat df = new DecimalFormat("#,###,###");
                                String formatMiles = df.format(miles);
                                formatMiles += getString(R.string.mapMilesAway);
                                txtDistanceAwayData.setTypeface(null, Typeface.NORMAL);
                                txtDistanceAwayData.setTextColor(ContextCompat.getColor(this, R.color.white));
                                txtDistanceAwayData.setText(formatMiles);
                                utils.viewGone(txtMapAlerts);
                                groupDistance.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Without distance mode or a known location, the distance group hides, and
                        // the value reads feature disabled when the location icon or the distance
                        // icon is off.
                        groupDistance.setVisibility(View.GONE);
                        if (imgMapLocation.getTag().equals("off")) {
                            txtDistanceAwayData.setText(getString(R.string.mapFeatureDisabled));
                        } else {
                            if (imgMapDistanceTo.getTag().equals("off")) {
                                txtDistanceAwayData.setText(getString(R.string.mapFeatureDisabled));
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /*
    Logic for showing/hiding views when certain checkboxes are selected.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Applies one CheckBox change. Checking location requests the permission when it is
        // missing, or else saves the choice and fetches the location. Dark mode switches the map
        // style and icon tints, and weather and models add their overlays. Distance turns on only
        // if location was saved on; otherwise it routes through the location icon. Clearing a box
        // undoes its effect and updates the matching preferences.
        int compoundId = compoundButton.getId();
        if (isChecked) {
            if (compoundId == R.id.checkMyLocation) {
                utils.logIt(String.valueOf(compoundId), "Checked?");
                // checkPermissions is true when the permission is missing, so the request is made
                // only then; the answer arrives in onRequestPermissionsResult.
                if (checkPermissions()) {
                    requestPermissions();
                } else {
                    sp.edit().putBoolean("savedLocation", true).apply();
                    fetchLocation();
                }
            }
            if (compoundId == R.id.checkDarkMode) {
                // mMap is used directly, so a dark mode change must not arrive before onMapReady
                // has run.
                sp.edit().putBoolean("mapDarkMode", true).commit();
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark));
                booDarkMode = true;
                legendTint();
            }
            if (compoundId == R.id.checkWeather) {
                fetchWeather();
                imgMapWeather.setImageResource(R.drawable.ic_map_weather_on);
            }
            // With location saved on, distance mode turns on and the value shows a tap prompt in
            // yellow italics until a marker is tapped. Otherwise turnOnDistanceTo is raised and
            // the location icon is clicked, which checks the location box while navOn is set.
            // fetchLocation then sees the flag and clicks the distance icon again.
            if (compoundId == R.id.checkDistanceTo) {
                groupDistance.setVisibility(View.GONE);
                if (sp.getBoolean("savedLocation", false)) {
                    sp.edit().putBoolean("distanceToPoint", true).commit();
                    distanceTo = true;
                    txtDistanceAwayData.setTypeface(null, Typeface.ITALIC);
                    txtDistanceAwayData.setTextColor(ContextCompat.getColor(this, R.color.buttonYellow));
                    txtDistanceAwayData.setText(getString(R.string.mapTapForDistance));
                    utils.viewVis(txtDistanceAwayHeader);
                    utils.viewVis(txtDistanceAwayData);
                    imgMapDistanceTo.setImageResource(R.drawable.ic_map_distance_on);
                    imgMapDistanceTo.setTag("on");
                    turnOnDistanceTo = false;
                } else {
                    turnOnDistanceTo = true;
                    imgMapLocation.performClick();
                }
            }
            if (compoundId == R.id.checkModels) {
                fetchModels();
            }

        } else {
            // Turning location off also forces distance off, both in preferences and by unchecking
            // its box, which runs the distance-off branch below when that box was checked.
            if (compoundId == R.id.checkMyLocation) {
                utils.logIt(String.valueOf(compoundId), "UnChecked?");
                if (markerMyLocation != null) markerMyLocation.remove();
                sp.edit().putBoolean("savedLocation", false).apply();
                sp.edit().putBoolean("distanceToPoint", false).commit();
                distanceTo = false;
                imgMapLocation.setImageResource(R.drawable.ic_map_mylocation_off);
                imgMapLocation.setTag("off");
                checkDistanceTo.setChecked(false);
                utils.viewGone(checkDistanceTo);
            }
            if (compoundId == R.id.checkDarkMode) {
                sp.edit().putBoolean("mapDarkMode", false).commit();
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_stock));
                booDarkMode = false;
                legendTint();
            }
            if (compoundId == R.id.checkWeather) {
                // Each overlay is removed only if it is present.
                if (tileOverlay != null && tileOverlay.isVisible()) tileOverlay.remove();
                imgMapWeather.setImageResource(R.drawable.ic_map_weather_off);
            }
            if (compoundId == R.id.checkDistanceTo) {
                if (lineDistanceTo != null && lineDistanceTo.isVisible())
                    lineDistanceTo.remove();
                sp.edit().putBoolean("distanceToPoint", false).commit();
                distanceTo = false;
                imgMapDistanceTo.setImageResource(R.drawable.ic_map_distance_off);
                imgMapDistanceTo.setTag("off");
                groupDistance.setVisibility(View.GONE);
            }
            if (compoundId == R.id.checkModels) {
                if (modelLayer != null && modelLayer.isLayerOnMap())
                    modelLayer.removeLayerFromMap();
            }
        }
    }

    //  NavigationBack back the current activity, if nothing is left, send user back to main page
    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first, in the order help, info panel, legend, storm popup,
        // nav bar. Only when none of these is open does it go to the overview screen and finish.
        if (helpMode) { //If in Help Mode, turn off
            btnHelpMode();
        } else if (misc.viewIsVis(layoutWebMisc)) {
            imgMapInfo.performClick();
        } else if (misc.viewIsVis(layoutMapLegend)) {
            toggleLegend(false);
        } else if (misc.viewIsVis(layoutMapPopup)) {
            fadeOutView(this, layoutMapPopup);
            if (spinnerStorms.getAdapter().getCount() > 0) {
                fadeInView(this, layoutSpinner);
            }
        } else if (misc.viewIsVis(includeNavBar)) {
            btnMapBarUp.performClick();
        } else {
            startActivity(new Intent(getApplicationContext(), activity_overview.class));
            finish();
        }
    }

    /**
     * Tints the icons for the current mode, white on dark and black on light. When location and
     * distance are both on and a line is showing, the line is rebuilt in yellow or blue from the
     * stored lat and lng rather than recoloured.
     */
    public void legendTint() {
        int chosenColor;
        if (booDarkMode) {
            imgMapMode.setImageResource(R.drawable.ic_map_lightmode);
            imgMapInfo.setColorFilter(ContextCompat.getColor(this, R.color.white),
                    PorterDuff.Mode.MULTIPLY);
            imgMapHelp.setColorFilter(ContextCompat.getColor(this, R.color.white),
                    PorterDuff.Mode.MULTIPLY);
            imgMapLayers.setColorFilter(ContextCompat.getColor(this, R.color.white),
                    PorterDuff.Mode.MULTIPLY);
            imgMapLegend.setColorFilter(ContextCompat.getColor(this, R.color.white),
                    PorterDuff.Mode.MULTIPLY);
            chosenColor = Color.YELLOW;
        } else {
            imgMapMode.setImageResource(R.drawable.ic_map_darkmode);
            imgMapInfo.setColorFilter(ContextCompat.getColor(this, R.color.black),
                    PorterDuff.Mode.MULTIPLY);
            imgMapHelp.setColorFilter(ContextCompat.getColor(this, R.color.black),
                    PorterDuff.Mode.MULTIPLY);
            imgMapLayers.setColorFilter(ContextCompat.getColor(this, R.color.black),
                    PorterDuff.Mode.MULTIPLY);
            imgMapLegend.setColorFilter(ContextCompat.getColor(this, R.color.black),
                    PorterDuff.Mode.MULTIPLY);
            chosenColor = Color.BLUE;
        }
        if (checkMyLocation.isChecked() && checkDistanceTo.isChecked()) {
            if (lineDistanceTo != null && lineDistanceTo.isVisible()) {
                lineDistanceTo.remove();
                lineDistanceTo = mMap.addPolyline(new PolylineOptions()
                        .add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                                new LatLng(lat, lng))
                        .width(5)
                        .color(chosenColor)
                        .geodesic(true));
            }
        }
    }

    //  Fetch my current location and store lat/lng values
    private void fetchLocation() {
        // Requests the last known location asynchronously. On success it saves the coordinates,
        // adds a red "your location" marker and, when there are no active storms, centers on the
        // user at the current zoom. A null location changes nothing, although the icon already
        // shows on. Without the permission, only the distance group is hidden.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            imgMapLocation.setImageResource(R.drawable.ic_map_mylocation_on);
            imgMapLocation.setTag("on");
            task = fusedLocationProviderClient.getLastLocation();
            // Task success listeners run on the main thread by default, so this callback changes
            // the map directly.
            task.addOnSuccessListener(location -> {
                if (location != null) {
                    currentLocation = location;
                    sp.edit().putString("CurLocationLat", String.valueOf(currentLocation.getLatitude())).commit();
                    sp.edit().putString("CurLocationLng", String.valueOf(currentLocation.getLongitude())).commit();
                    userLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    markerMyLocation = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                            .position(userLatLng)
                            .title(getString(R.string.mapYourLocation)));
                    mMap.setOnMarkerClickListener(this);
                    if (currentSTORMS.contains("No Storms")) {
                        runOnUiThread(() -> {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, mMap.getCameraPosition().zoom));
                        });
                    }
                }
            });
            // This runs right after the request starts, not when the location arrives, so distance
            // mode can turn on while currentLocation is still null; onMarkerClick checks for that.
            if (turnOnDistanceTo) {
                imgMapDistanceTo.performClick();
            }
        } else {
            groupDistance.setVisibility(View.GONE);
        }
    }

    //  True when the location permission has not been granted
    private boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    //  Ask the user for the location permission
    private void requestPermissions() {
        Log.d(TAG, "requestPermissions");
        // The result is delivered to onRequestPermissionsResult under PERMISSION_ID.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                PERMISSION_ID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's request code is handled. An empty result array, as when the request
        // is cancelled, counts as a denial. A denial clears the preference and unchecks the
        // location box, which runs its off branch in onCheckedChanged.
        if (requestCode == PERMISSION_ID) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sp.edit().putBoolean("savedLocation", true)
                        .apply();
                fetchLocation();
            } else {
                sp.edit().putBoolean("savedLocation", false)
                        .apply();
                checkMyLocation.setChecked(false);
            }
        }
    }

    /*
    Dropdown of storms, updates map to view the selected layer
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The spinner reports its initial selection once, and spinnerSet skips that call because
        // onMapReady already loads the first storm. Later selections close the popup, remove the
        // old track and distance line, hide the alert and load the new track, or leave help mode
        // if it is on.
        if (spinnerSet) {
            if (layoutMapPopup.getVisibility() == View.VISIBLE) {
                fadeOutView(this, layoutMapPopup);
            }
            if (trackLayer != null && trackLayer.isLayerOnMap()) {
                trackLayer.removeLayerFromMap();
            }
            if (lineDistanceTo != null && lineDistanceTo.isVisible()) lineDistanceTo.remove();
            utils.viewGone(txtMapAlerts);
            if (!helpMode) {
                fetchLayer();
            } else {
                btnHelpMode();
            }
        } else {
            spinnerSet = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (helpMode) { //If in Help Mode, turn off
            btnHelpMode();
        }
        // Returns false so the page still receives and handles the touch.
        return false;
    }

    //  Toggle help mode and show or hide the help overlays
    public void btnHelpMode() {
        // Entering help mode shows the help panel and fades in the six hint overlays. Leaving it
        // hides the panel and its page, reloads the default page and fades the overlays out.
        // bgBrush only serves as a flag, non-null meaning entering. Overlays absent from the
        // layout are skipped.
        List<Integer> helpSections = Arrays.asList(
                R.id.viewMapHelpMode, R.id.viewMapHelpLocation, R.id.viewMapHelpLegend,
                R.id.viewMapHelpDistance, R.id.viewMapHelpWeather, R.id.viewMapHelpHistory);
        List<Integer> ids = new ArrayList<>(helpSections);
        Drawable bgBrush;
        if (!helpMode) {
            bgBrush = ContextCompat.getDrawable(Objects.requireNonNull(getApplication()), R.drawable.bg_trans_help);
            helpMode = true;
            txtHelpSubHeading.setText(getString(R.string.tuDefault));
            slideDownShow(this, layoutHelp);
        } else {
            bgBrush = null;
            helpMode = false;
            slideUpHide(this, layoutHelp);
            utils.viewGone(layoutHelp);
            utils.viewGone(webHelpInfo);
            webHelpInfo.loadUrl(getURLs.getHelpURL(langValue, "default"));
        }
        for (Integer id : ids) {
            View findView = findViewById(id);
            if (findView != null) {
                if (bgBrush != null) {
                    fadeInView(this, findView);
                } else {
                    fadeOutView(this, findView);
                }
            }
        }
    }

    /**
     * Removes the storm track first, then reads a fixed KML file on utils.BackgroundTask.
     * onPostExecute waits 500 ms before adding the model layer and hiding the progress bar.
     */
    public void fetchModels() {
        utils.logIt("Ran: ", "fetchModels()");
        utils.viewVis(progressBarMap);
        if (trackLayer != null && trackLayer.isLayerOnMap()) {
            trackLayer.removeLayerFromMap();
        }
        new utils.BackgroundTask(this) {
            InputStream stream;
            URL streamURL;
            String xmlStorm;

            @Override
            public void doInBackground() {
                try {
                    String kmlUrl = "https://storm-data.example/storms/map/KMZs/NEW/storm13.kml";
                    utils.logIt("kmlURL", kmlUrl);
                    streamURL = new URL(kmlUrl);
                    stream = streamURL.openStream();
                    URL url = new URL(kmlUrl);
                    Scanner kmlIn = new Scanner(url.openStream());
                    while (kmlIn.hasNext()) {
                        kmlIn.next();
                    }
                    kmlIn.close();
                    xmlStorm = utils.getHtml(kmlUrl);
                    utils.logIt("XML Shit", xmlStorm);
                    modelLayer = new KmlLayer(mMap, stream, getApplicationContext());
                    utils.logIt("First Point", xmlStorm.replaceFirst(".*<LineString>", "").replaceFirst("<coordinates>", "")
                            .replace(" ", "").replaceFirst(",", "NOCOMMA")
                            .replaceAll(",.*", "").replaceAll("NOCOMMA", ",")
                            .replace(" ", ""));
                    utils.logIt("XML Shit", xmlStorm);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    utils.logIt("XmlPullParserException", String.valueOf(e));
                }
            }

            @Override
            public void onPostExecute() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Adding the layer is posted to the main thread through runOnUiThread.
                        runOnUiThread(() -> {
                            if (modelLayer != null) modelLayer.addLayerToMap();
                        });
                        utils.viewGone(progressBarMap);
                    }
                }, 500);
            }
        }.execute();
    }

    public void fetchWeather() {
        // Tile provider for 256-pixel tiles: the map calls getTileUrl for each visible tile, and
        // the URL is filled in the order zoom, x, y. Locale.US keeps the numbers in ASCII digits
        // whatever the device locale. Each check adds a new overlay and stores it in tileOverlay,
        // which the uncheck branch removes.
        tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                String id = "YOUR_OPENWEATHERMAP_APP_ID";
                String url = String.format(Locale.US,
                        "https://tile.openweathermap.org/map/rain/%d/%d/%d.png?appid=" + id,
                        zoom, x, y);
                try {
                    return new URL(url);
                } catch (MalformedURLException e) {
                    // The URL comes from a fixed pattern, so a malformed one is raised as an
                    // AssertionError rather than returned.
                    throw new AssertionError(e);
                }
            }
        };
        tileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

    }

}
