/*
 * Popup for outlook-type widgets, opened from the widget with the widget id in "KEY_ID". onCreate
 * reads the paid flag from the "saved_information" preferences, hides the action bar and marks
 * typeOutlook when the stored "widgetB" URL contains "region.php". setupItems works out the app
 * language, puts it into the stored URL, fills in the region and header text, and loads the page
 * into a WebView whose layout stays hidden until the load finishes. It then shows ads unless the
 * user has paid, and back or pause pauses the ad and closes the popup.
 */
package net.ralverex.trackit.widgets;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import java.util.Locale;
import java.util.Objects;

import net.ralverex.trackit.R;
import net.ralverex.trackit.activity_splash;
import net.ralverex.trackit.includes.misc;
import net.ralverex.trackit.includes.utils;

public class activity_widgetPopupOutlook extends AppCompatActivity {
    ConstraintLayout layoutWidgetPopup;
    TextView txtHeaderCurrent, txtWidgetHeaderSub, txtActionSubTitle;
    WebView webWidget;
    ImageView viewActionBG, imgInfo, imgZoom;
    String urlWidget, strHeaderText, langManual, langSaved, langDevice, setLang;
    String widgetRegion;
    int widgetId;

    Button btnOpenApp, btnClosePopup;
    /**
     * Read from a preferences file separate from sp. It decides whether ads are shown and whether
     * the ad is paused on exit.
     */
    boolean isPaid = false;
    boolean typeOutlook = false;
    SharedPreferences sp;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Loaded", "popupWidgetOutlook");
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to -1 when the extra is missing, and the lookups then use "widgetB-1".
        widgetId = getIntent().getIntExtra("KEY_ID", -1);

        isPaid = getSharedPreferences("saved_information", MODE_PRIVATE).getBoolean("isPaid", false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Stored URLs containing "region.php" set typeOutlook; the blank fallback URL never does.
        if (sp.getString("widgetB" + widgetId, "http://www.storm-feeds.example/storms/misc_data/blank.php").contains("region.php")) {
            typeOutlook = true;
        }

        setContentView(R.layout.unused_widget_popup_outlook);
        setupItems();
    }

    private void setupItems() {
        imgInfo = findViewById(R.id.imgInfo);
        // The info, zoom and action-background views are hidden in this popup; only the header
        // text and buttons remain.
        imgInfo.setVisibility(View.INVISIBLE);
        imgZoom = findViewById(R.id.imgZoom);
        imgZoom.setVisibility(View.INVISIBLE);
        viewActionBG = findViewById(R.id.viewActionBG);
        viewActionBG.setVisibility(View.INVISIBLE);
        txtActionSubTitle = findViewById(R.id.txtActionSubTitle);
        txtActionSubTitle.setText(getString(R.string.widgetActionBarSub));

        langDevice = Locale.getDefault().getDisplayLanguage();
        langManual = sp.getString("manualLang", "false");
        langSaved = sp.getString("lang", "en");

        // With manualLang "true" the saved code serves as both language and country, e.g. "fr"
        // gives Locale("fr", "FR"). It is applied to the base context resources so the getString
        // calls below resolve in it.
        if (langManual.equals("true")) {
            Locale myLocale = new Locale(Objects.requireNonNull(langSaved), langSaved.toUpperCase());
            Locale.setDefault(myLocale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            // getDisplayLanguage names the language in the default locale, so "español" matches
            // "esp" and gives "es", while a name matching none falls back to "en".
            if (langDevice.toLowerCase().contains("esp")) {
                setLang = "es";
            } else if (langDevice.toLowerCase().contains("fran")) {
                setLang = "fr";
            } else if (langDevice.toLowerCase().contains("portu")) {
                setLang = "pt";
            } else {
                setLang = "en";
            }
            sp.edit().putString("lang", setLang).apply();
        }
        // Read again so that a code just auto-detected and saved with apply is picked up; the URL
        // rewrite and the reveal delay both depend on this final value.
        langSaved = sp.getString("lang", "en");

        btnOpenApp = findViewById(R.id.btnWidgetOpen);
        btnOpenApp.setOnClickListener(v -> {
            startActivity(new Intent(activity_widgetPopupOutlook.this, activity_splash.class));
            finish();
        });
        btnClosePopup = findViewById(R.id.btnWidgetPopupClose);
        btnClosePopup.setText(getString(R.string.widgetBtnClose));
        btnClosePopup.setVisibility(View.VISIBLE);
        btnClosePopup.setOnClickListener(v -> {
            // Unlike the open button, which starts the splash screen and finishes only this
            // activity, close also ends the rest of the task with the same affinity.
            finishAffinity();
            finish();
        });

        webWidget = findViewById(R.id.webWidgetPreview);
        webWidget.getSettings().setJavaScriptEnabled(true);
        layoutWidgetPopup = findViewById(R.id.layoutWidgetPopupMain);
        // Kept invisible until onPageFinished in setupWebView makes it visible.
        layoutWidgetPopup.setVisibility(View.INVISIBLE);
        setupWebView();
        // langSaved must already be final here. Only the exact text "lang=en&region" is rewritten,
        // for example to "lang=fr&region" when the saved code is "fr".
        urlWidget = sp.getString("widgetB" + widgetId, "http://www.storm-feeds.example/storms/misc_data/blank.php").replaceAll("lang=en&region", "lang=" + langSaved + "&region");
        txtHeaderCurrent = findViewById(R.id.txtHeaderCurrent);
        txtWidgetHeaderSub = findViewById(R.id.txtWidgetHeaderSub);

        // "atl" is checked before "cpac", and anything matching neither is labelled as the Pacific
        // basin.
        if (urlWidget.contains("atl")) {
            widgetRegion = getString(R.string.actionbarAtlanticBasin);
        } else if (urlWidget.contains("cpac")) {
            widgetRegion = getString(R.string.actionbarCentralPacificBasin);
        } else {
            widgetRegion = getString(R.string.actionbarPacificBasin);
        }
        strHeaderText = getString(R.string.headerActiveStormInfo);
        txtWidgetHeaderSub.setText(widgetRegion);
        txtHeaderCurrent.setText(strHeaderText);
        webWidget.loadUrl(urlWidget);
        // adView is assigned only inside checkAds, so the pause handlers below rely on setupItems
        // having run to this point.
        checkAds();
    }

    public void setupWebView() {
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
                // For a language other than English the layout is revealed 1500 ms after the page
                // finishes, e.g. "es" waits 1.5 s, while "en" shows at once. Handler() posts to
                // the looper of the calling thread.
                if (!langSaved.equals("en")) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> layoutWidgetPopup.setVisibility(View.VISIBLE), 1500);
                } else {
                    layoutWidgetPopup.setVisibility(View.VISIBLE);
                }
                utils.logIt("Popup url", url);
            }
        });
    }

    public void checkAds() {
        utils.logIt("checkAds()", String.valueOf(isPaid));
        adView = findViewById(R.id.adView);
        // Passes !isPaid, so a paid user gets false.
        misc.showAds(findViewById(R.id.adView), !isPaid);
    }

    @Override
    public void onBackPressed() {
        // The ad is paused only for unpaid users; adView is assigned for every user in checkAds.
        if (!isPaid) {
            adView.pause();
        }
        finishAffinity();
        finish();
        super.onBackPressed();
    }

    public void onPause() {
        if (!isPaid) {
            adView.pause();
        }
        finishAffinity();
        finish();
        super.onPause();
    }
}
