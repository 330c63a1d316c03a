/*
 * Dialog-style popup opened from the widget with the widget id in "KEY_ID", used for widgets whose
 * URL has no "outlook" in it. onCreate relaunches the activity once through the "openOnce"
 * preference flag, then setupItems works out the app language and reads the widget's URL from
 * "widgetB" plus the id. It parses region, image type, section and band out of that URL to build
 * the three header lines. It loads the URL into a WebView whose layout stays hidden until the page
 * has finished. Back, pause and the two buttons all close the popup.
 */
package net.ralverex.trackit.widgets;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Objects;

import net.ralverex.trackit.R;
import net.ralverex.trackit.activity_splash;
import net.ralverex.trackit.includes.getAnimations;
import net.ralverex.trackit.includes.utils;

public class activity_widgetPopupLoops extends AppCompatActivity {

    RelativeLayout layoutWidgetPopup;
    TextView txtHeaderCurrent, txtWidgetHeaderSub, txtWidgetHeaderSub2;
    WebView webWidget;
    /**
     * Parsed from urlWidget in setupItems; the URL's query text is the only source of these
     * values.
     */
    String widgetRegion, widgetType, widgetSection, widgetBand;
    int widgetId;
    Button btnOpenApp, btnClosePopup;
    String urlWidget, strHeaderText, strSubHeader,langManual, langSaved, langDevice, setLang, locationSaved;
    SharedPreferences sp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_Dialog);
        utils.logIt("Loaded","popupWidgetLoops");
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean openOnce = sp.getBoolean("openOnce", false);
        // Defaults to -1 when the extra is missing, and the preference keys then become
        // "widgetB-1" and "widgetLocation-1".
        widgetId = getIntent().getIntExtra("KEY_ID", -1);
        // Relaunch handshake: when the flag is unset this instance clears the task, starts a fresh
        // copy with the same id and sets the flag. The copy finds the flag set and removes it, so
        // the next open from the widget relaunches again. This instance does not return early and
        // still goes on to build its own views.
        if (openOnce) {
            sp.edit().remove("openOnce").apply();
        } else {
            finishAffinity();
            Intent mIntent = new Intent(getApplicationContext(), activity_widgetPopupLoops.class);
            mIntent.putExtra("KEY_ID", widgetId);
            startActivity(mIntent);
            sp.edit().putBoolean("openOnce", true).apply();
        }
        // A transparent window background lets the dialog theme show over whatever is behind it.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            getSupportActionBar().setBackgroundDrawable(getAnimations.getColorDrawable(this, "black"));
        }
        setContentView(R.layout.unused_widget_popup_loops);
        setupItems();
    }

    private void setupItems() {
        // getDisplayLanguage names the language in the default locale, so only names written that
        // way match the checks below. For example "français" contains "fran" and gives "fr", while
        // "English" matches none and gives "en".
        langDevice = Locale.getDefault().getDisplayLanguage();
        langManual = sp.getString("manualLang", "false");
        langSaved = sp.getString("lang", "en");

        // With manualLang "true" the saved code serves as both language and country, e.g. "pt"
        // gives Locale("pt", "PT"). It is applied to the base context resources so that the
        // getString calls below use it.
        if (langManual.equals("true")) {
            Locale myLocale = new Locale(Objects.requireNonNull(langSaved), langSaved.toUpperCase());
            Locale.setDefault(myLocale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            if (langDevice.toLowerCase().contains("esp")) {
                setLang = "es";
            }else if (langDevice.toLowerCase().contains("fran")) {
                setLang = "fr";
            }else if (langDevice.toLowerCase().contains("portu")) {
                setLang = "pt";
            }else {
                setLang = "en";
            }
            sp.edit().putString("lang", setLang).apply();
        }
        // Read again so that langSaved also holds a code just detected and written in the else
        // branch, because apply updates the in-memory preferences at once.
        langSaved = sp.getString("lang", "en");
        utils.logIt("Widget Lang", "langSaved = " + langSaved);

        urlWidget = sp.getString("widgetB" + widgetId, "http://www.storm-feeds.example/storms/misc_data/blank.php");
        // "atl" is checked first, so a URL containing both "atl" and "cpac" counts as Atlantic;
        // any URL with neither, including the blank fallback, counts as Pacific.
        if (urlWidget.contains("atl")) {
            widgetRegion = getString(R.string.actionbarAtlanticBasin);
        } else if (urlWidget.contains("cpac")) {
            widgetRegion = getString(R.string.actionbarCentralPacificBasin);
        } else {
            widgetRegion = getString(R.string.actionbarPacificBasin);
        }

        if (urlWidget.contains("CIMSS")) {
            // The greedy ".*type=" removes everything up to the last "type=", and the next replace
            // cuts off from "&selection=", which leaves just the type value.
            widgetType = urlWidget.replaceAll(".*type=", "").replaceAll("&selection=.*", "");
            // Removing "l&redirect=" also drops the "l" just before it. The camel-case split adds
            // spaces, e.g. "CentralAmerica" becomes "Central America".
            widgetSection = urlWidget.replaceAll(".*selection=", "").replaceAll("l&redirect=.*", "").replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");

            strSubHeader = widgetSection.replaceAll("%20", " ");
        } else {
            widgetType = urlWidget.replaceAll(".*type=", "").replaceAll("&region=.*", "");
            widgetSection = urlWidget.replaceAll(".*selection=", "").replaceAll("&band=.*", "").replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
            // Takes everything after the last "band=" and puts a space before RGB or GLM, e.g.
            // "AirMassRGB" becomes "AirMass RGB". A numeric band such as "13" becomes "Band 13"
            // below.
            widgetBand = urlWidget.replaceAll(".*band=", "").replaceAll("RGB", " RGB").replaceAll("GLM", " GLM");
            if (widgetBand.startsWith("0") || widgetBand.startsWith("1")) {
                widgetBand = "Band " + widgetBand;
            }
            // A location saved for this widget id; "Testing" is used when none is stored.
            locationSaved = sp.getString("widgetLocation" + widgetId, "Testing");
            strSubHeader = locationSaved + ", " + widgetBand;
        }

        btnOpenApp = findViewById(R.id.btnWidgetPopupOpen);
        btnOpenApp.setOnClickListener(v -> {
            startActivity(new Intent(activity_widgetPopupLoops.this, activity_splash.class));
            finish();
            finish();
        });
        btnClosePopup = findViewById(R.id.btnWidgetPopupClose);
        btnClosePopup.setOnClickListener(v -> finish());

        webWidget = findViewById(R.id.webWidgetPreview);
        layoutWidgetPopup = findViewById(R.id.layoutWidgetPreview);

        // Hidden until onPageFinished, so the popup does not show a half-loaded page.
        layoutWidgetPopup.setVisibility(View.INVISIBLE);

        // The client has to be installed before loadUrl further down, or the finish callback that
        // reveals the layout would not run for this load.
        setupWebView();
        txtHeaderCurrent = findViewById(R.id.txtHeaderCurrent);
        txtWidgetHeaderSub = findViewById(R.id.txtWidgetHeaderSub);
        txtWidgetHeaderSub2 = findViewById(R.id.txtWidgetHeaderSub2);

        // The header is the upper-cased type followed by the widgetSatImage string, which is
        // resolved in the locale set above.
        strHeaderText = widgetType.toUpperCase() + getString(R.string.widgetSatImage);
        txtHeaderCurrent.setText(strHeaderText);
        txtWidgetHeaderSub.setText(widgetRegion);
        txtWidgetHeaderSub2.setText(strSubHeader);
        webWidget.loadUrl(urlWidget);
    }
    public void setupWebView(){
        // The cache is cleared and disabled so each opening fetches the current image rather than
        // a stored copy.
        webWidget.clearCache(true);
        webWidget.getSettings().setDefaultTextEncodingName("UTF-8");
        webWidget.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webWidget.getSettings().setJavaScriptEnabled(true);
        webWidget.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webWidget.getSettings().setSupportMultipleWindows(false);
        webWidget.getSettings().setSupportZoom(false);
        webWidget.getSettings().setLoadWithOverviewMode(true);
        webWidget.getSettings().setUseWideViewPort(true);
        webWidget.setVerticalScrollBarEnabled(false);
        webWidget.setHorizontalScrollBarEnabled(false);
        webWidget.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // This is the only place the layout is made visible.
                layoutWidgetPopup.setVisibility(View.VISIBLE);
                utils.logIt("Popup url", url);

            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back or pause ends this activity along with those below it in the task that share its
        // affinity, so the popup never stays in the background.
        finishAffinity();
        finish();
        super.onBackPressed();
    }

    public void onPause() {
        finishAffinity();
        finish();
        super.onPause();
    }
}
