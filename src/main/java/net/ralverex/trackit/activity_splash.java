/*
 * Runs the startup screen: it clears cached preferences, picks the UI language, and, when online,
 * walks one hidden WebView through a chain of pages, saving each page body in the
 * "saved_information" preferences before opening the saved screen. Control goes onCreate →
 * addItems → webBackground (ATL, CPAC and PAC location lists, then the storm list) →
 * checkStormCount (ATL, CPAC, PAC storm counts) → doGoTo; offline, addItems jumps straight to
 * doGoTo. Both WebView clients share the notFound retry counter. initializeBillingClient runs
 * after addItems and writes the isPaid/isSub flags from its own asynchronous callbacks.
 */
package net.ralverex.trackit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.BillingEventListener;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.ProductInfo;
import games.moisoni.google_iab.models.PurchaseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.ralverex.trackit.includes.getURLs;
import net.ralverex.trackit.includes.utils;

import org.apache.commons.lang3.StringUtils;

public class activity_splash extends AppCompatActivity {
    TextView txtSplashLoading;
    SharedPreferences sp;
    Intent intentOverview, intentRegion;
    /**
     * notFound counts reloads of a "Not Found" page and goes back to 0 once a page is accepted;
     * runningBilling makes initializeBillingClient set up the connector only once per activity
     * instance.
     */
    int notFound = 0, runningBilling = 0;

    WebView webBackground;
    FirebaseAnalytics mFirebaseAnalytics;

    TextView txtLanguage;
    /**
     * Assigned in webBackground; the CIMSS and location URLs contain lang twice, as the folder and
     * as the file suffix, for example ".../es/atl-locations-es.html".
     */
    String urlStorms, urlNOAA1, urlNOAA2, urlCIMSS1, urlCIMSS2, urlCIMSS3, urlLocationsATL, urlLocationsPAC, urlLocationsCPAC;

    /**
     * booPaid and booSub keep their values across billing callbacks; isPaid and isSub copy them
     * after each purchase is processed.
     */
    boolean isPaid, isSub, booPaid, booSub;

    String manualLang, deviceLang, lang, strPurchaseID;
    private BillingConnector billingConnector;
    List<PurchaseInfo> purchasedInfoList = new ArrayList<>();
    List<ProductInfo> fetchedProductInfoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);

        strPurchaseID = String.valueOf(R.string.adPurchaseID);

        // addItems runs first and removes "isPaid" with the other cached keys;
        // initializeBillingClient then clears "isPaid" and "isSub" again before it queries
        // purchases.
        addItems();
        initializeBillingClient();
    }

    public void addItems() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // getDisplayLanguage names the language in the device's own language, for example
        // "español", "français" or "português", which is why the substring tests below use "esp",
        // "fran" and "portu".
        deviceLang = Locale.getDefault().getDisplayLanguage();

        txtSplashLoading = findViewById(R.id.txtSplashLoading);
        sp = getSharedPreferences("saved_information", MODE_PRIVATE);
        intentOverview = new Intent(this, activity_overview.class);
        intentRegion = new Intent(this, activity_overviewRegion.class);

        // TODO verify these aren't used anymore. Odd..
        sp.edit().putBoolean("openTropical", false).apply();
        sp.edit().putString("helpMode", "false").apply();
        // manualLang is stored as the string "true" or "false", not as a boolean, and is "false"
        // when the key is missing.
        manualLang = sp.getString("manualLang", "false");
        // The automatic branch below replaces this field with the detected language, so the URLs
        // built in webBackground use it from the first launch on.
        lang = sp.getString("lang", "en");

        // Clear cached data from previous runs
        sp.edit()
                .remove("bands_row1")
                .remove("bands_row2")
                .remove("cimss_row1")
                .remove("cimss_row2")
                .remove("cimss_row3")
                .remove("locationsATL")
                .remove("locationsCPAC")
                .remove("locationsPAC")
                .remove("currentSTORMS")
                .remove("netBroken")
                .remove("splashATLcount")
                .remove("splashPACcount")
                .remove("splashCPACcount")
                .remove("isPaid")
                .remove("savedZoom")
                .remove("selectedRegion")
                .remove("savedZoomType")
                .remove("savedBandsPosition")
                .remove("savedLocationPosition")
                .remove("savedCimssPosition")
                .remove("savedChartsPosition")
                .remove("noNet")
                .apply();

        txtSplashLoading.setText(R.string.splashClearingOld);
        webBackground = findViewById(R.id.webBackground);
        // JavaScript has to be on because each page body is read back with evaluateJavascript.
        webBackground.getSettings().setJavaScriptEnabled(true);

        utils.logIt("Splash deviceLang", deviceLang);
        if (manualLang.equals("true")) {
            // The same code serves as language and country, so "es" becomes es_ES and "pt" becomes
            // pt_PT.
            Locale locale = new Locale(Objects.requireNonNull(lang), lang.toUpperCase());
            Locale.setDefault(locale);

            Configuration configuration = getBaseContext().getResources().getConfiguration();
            configuration.locale = locale;

            // Updating the base context's resource configuration makes later resource lookups
            // resolve in the chosen locale.
            getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
            utils.logIt("Splash manualLang", manualLang);
        } else {
            txtSplashLoading.setText(R.string.splashSettingLangs);

            // Any other device language, for example "Deutsch", falls back to "en".
            String setLanguage = "en";
            if (deviceLang.toLowerCase().contains("esp")) {
                setLanguage = "es";
            } else if (deviceLang.toLowerCase().contains("fran")) {
                setLanguage = "fr";
            } else if (deviceLang.toLowerCase().contains("portu")) {
                setLanguage = "pt";
            }

            // The detected code is saved, but manualLang stays unchanged, so detection runs again
            // on every launch until a manual choice sets it to "true".
            sp.edit().putString("lang", setLanguage).apply();
            lang = setLanguage;
            utils.logIt("Splash setLang", setLanguage);
        }

        txtLanguage = findViewById(R.id.txtSplashLanguage);
        txtLanguage.setText(R.string.appLanguage);

        // ANALYTICS
        Bundle bundle = new Bundle();
        bundle.putString("deviceLang", deviceLang);
        // Logs a screen_view event carrying the raw device language name.
        mFirebaseAnalytics.logEvent("screen_view", bundle);

        // Only download fresh data when online.
        if (utils.isInternetAvailable(getApplicationContext())) {
            webBackground();
        } else {
            doGoTo();
        }
    }

    // TODO Direct to ALT unless saved "region" pref is directed elsewhere.
    public void webBackground() {
        urlStorms = getURLs.getMapStormList();
        urlNOAA1 = "http://www.hurricane-data.example/storms/splash_data/sats/noaa_items/noaa_row1.html";
        urlNOAA2 = "http://www.hurricane-data.example/storms/splash_data/sats/noaa_items/noaa_row2.html";

        urlCIMSS1 = "http://www.hurricane-data.example/storms/splash_data/sats/cimss_locations/" + lang + "/cimss_row1-" + lang + ".html";
        urlCIMSS2 = "http://www.hurricane-data.example/storms/splash_data/sats/cimss_locations/" + lang + "/cimss_row2-" + lang + ".html";
        urlCIMSS3 = "http://www.hurricane-data.example/storms/splash_data/sats/cimss_locations/" + lang + "/cimss_row3-" + lang + ".html";

        urlLocationsATL = "http://www.hurricane-data.example/storms/splash_data/sats/noaa_locations/" + lang + "/atl-locations-" + lang + ".html";
        urlLocationsPAC = "http://www.hurricane-data.example/storms/splash_data/sats/noaa_locations/" + lang + "/pac-locations-" + lang + ".html";
        urlLocationsCPAC = "http://www.hurricane-data.example/storms/splash_data/sats/noaa_locations/" + lang + "/cpac-locations-" + lang + ".html";

        // The chain starts at the Atlantic location list; each onPageFinished below decides the
        // next URL from the one that just finished.
        webBackground.loadUrl(urlLocationsATL);
        webBackground.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                utils.logIt("Splash. web finished", Objects.requireNonNull(view.getUrl()));

                // evaluateJavascript passes the result as a JSON value, so the HTML arrives as a
                // quoted string with escaped characters, and a missing body arrives as the text
                // null.
                view.evaluateJavascript("(function(){return window.document.body.outerHTML})();",
                        html -> {
                            String stripped = utils.removeUTFCharacters(html).toString();
                            // Body tags and quote characters are stripped so only the inner text
                            // is stored.
                            stripped = stripped.replaceAll("</body>", "")
                                    .replaceAll("<body>", "")
                                    .replaceAll("\"", "");

                            // TODO get rid of this boolean pref?!
                            if (stripped.equals("null")) {
                                // With no readable body the chain stops here and goes to the
                                // overview directly, skipping the counts and the saved screen
                                // choice in doGoTo.
                                sp.edit().putString("netBroken", "true").apply();
                                startActivity(intentOverview);
                                utils.logIt("line", "236");
                                finish();
                            } else {
                                // A page is reloaded while notFound is below 3: the counter goes
                                // 0→1→2→3, and a fourth "Not Found" response is accepted and
                                // stored like normal data.
                                if (stripped.contains("Not Found") && notFound < 3) {
                                    notFound++;
                                    view.loadUrl(url);
                                    utils.logIt("Not Found", String.valueOf(notFound));
                                } else {
                                    utils.logIt("Not Found OK", String.valueOf(notFound));
                                    notFound = 0;

                                    sp.edit().putString("netBroken", "false").apply();
                                    // Each finished page stores its data and loads the next one.
                                    if (url.contains("atl-locations")) {
                                        txtSplashLoading.setText(R.string.splashDownloadingSatLocations);
                                        sp.edit().putString("locationsATL", stripped).apply();

                                        view.loadUrl(urlLocationsCPAC);
                                    } else if (url.contains("cpac-locations")) {
                                        sp.edit().putString("locationsCPAC", stripped).apply();

                                        view.loadUrl(urlLocationsPAC);
                                    } else if (url.contains("/pac-locations")) {
                                        sp.edit().putString("locationsPAC", stripped).apply();

                                        view.loadUrl(urlStorms);
                                    } else if (url.contains("/stormlist")) {
                                        txtSplashLoading.setText(R.string.splashDownloadingMap);
                                        // An empty list is stored as the literal "No Storms" so
                                        // readers of currentSTORMS never see an empty value.
                                        if (stripped.isEmpty()) {
                                            sp.edit().putString("currentSTORMS", "No Storms").apply();
                                        } else {
                                            // The regex matches a backslash followed by n, the two
                                            // characters the JSON encoding leaves where the page
                                            // had newlines.
                                            sp.edit().putString("currentSTORMS", stripped.replaceAll("\\\\n", "")).apply();
                                        }

                                        view.loadUrl("http://www.hurricane-data.example/storms/misc_data/blank.php");
                                        // checkStormCount replaces this WebView's client with its
                                        // own and loads the first count page.
                                        checkStormCount();
                                    }
                                }
                            }
                        });
            }
        });
    }

    public void checkStormCount() {
        // This is the same WebView as webBackground, looked up again by its id.
        WebView webView = findViewById(R.id.webBackground);
        utils.logIt("Splash. Running:", "checkStormCount");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                utils.logIt("URL", Objects.requireNonNull(view.getUrl()));

                view.evaluateJavascript("(function(){return window.document.body.outerHTML})();",
                        html -> {
                            // Unlike webBackground, no tags or quotes are stripped here, because
                            // the counts need the element tags intact.
                            String stripped = utils.removeUTFCharacters(html).toString();
                            // Retry a missing page up to three times
                            if (stripped.contains("Not Found") && notFound < 3) {
                                notFound++;
                                view.loadUrl(url);
                                utils.logIt("Not Found", String.valueOf(notFound));
                            } else {
                                utils.logIt("Not Found OK", String.valueOf(notFound));
                                notFound = 0;

                                // Files exist and are good
                                if (url.contains("atl")) {
                                    txtSplashLoading.setText(R.string.splashGettingAtlantic);
                                    int countDeps = StringUtils.countMatches(stripped, "<depression>");
                                    int countStorms = StringUtils.countMatches(stripped, "<tropicalstorm>");
                                    int countHurricanes = StringUtils.countMatches(stripped, "<hurricane>");
                                    int countPots = StringUtils.countMatches(stripped, "<potential>");

                                    // The count is the sum of the four opening tags; for example,
                                    // one depression plus two hurricanes stores "3" as a string.
                                    int atlCount = countDeps + countStorms + countHurricanes + countPots;
                                    sp.edit().putString("splashATLcount", String.valueOf(atlCount)).apply();
                                    utils.logIt("Splash. Finished:", "atlCount");

                                    // The region pages are always requested with "en", whatever
                                    // language was chosen earlier.
                                    view.loadUrl(getURLs.getRegionActiveURL("en", "cpac"));
                                } else if (url.contains("cpac")) {
                                    txtSplashLoading.setText(R.string.splashGettingCentral);
                                    int countDeps = StringUtils.countMatches(stripped, "<depression>");
                                    int countStorms = StringUtils.countMatches(stripped, "<tropicalstorm>");
                                    int countHurricanes = StringUtils.countMatches(stripped, "<hurricane>");
                                    int countPots = StringUtils.countMatches(stripped, "<potential>");

                                    int cpacCount = countDeps + countStorms + countHurricanes + countPots;
                                    sp.edit().putString("splashCPACcount", String.valueOf(cpacCount)).apply();
                                    utils.logIt("Splash. Finished:", "cpacCount");

                                    view.loadUrl(getURLs.getRegionActiveURL("en", "pac"));
                                } else {
                                    txtSplashLoading.setText(R.string.splashGettingPacific);
                                    int countDeps = StringUtils.countMatches(stripped, "<depression>");
                                    int countStorms = StringUtils.countMatches(stripped, "<tropicalstorm>");
                                    int countHurricanes = StringUtils.countMatches(stripped, "<hurricane>");
                                    int countPots = StringUtils.countMatches(stripped, "<potential>");

                                    int pacCount = countDeps + countStorms + countHurricanes + countPots;
                                    sp.edit().putString("splashPACcount", String.valueOf(pacCount)).apply();
                                    utils.logIt("Splash. Finished:", "pacCount");

                                    // The one-second delay on the main looper leaves the finish
                                    // message on screen before the next activity opens.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    // Post a Runnable to the handler after a delay
                                    handler.postDelayed(() -> {
                                        txtSplashLoading.setText(R.string.splashFinish);
                                        utils.logIt("Splash. Finished:", "Going to Overview");
                                        doGoTo();
                                    }, 1000);
                                }
                            }
                        });
            }
        });
        // This load starts the count chain; the ATL → CPAC → PAC order comes from the client set
        // up above.
        webView.loadUrl(getURLs.getRegionActiveURL("en", "atl"));
    }

    public void doGoTo() {
        // 0 opens the overview, any other value opens a region screen.
        int screenType = sp.getInt("SavedScreenNum", 0);
        utils.logIt("screenType", String.valueOf(screenType));

        Intent activityIntent = intentOverview; // Default

        switch (screenType) {
            case 0:
                activityIntent = intentOverview;
                break;
            case 1:
                // selectedRegion was removed in addItems, so it is written again here before the
                // region screen opens.
                sp.edit().putString("selectedRegion", "ATL").apply();
                activityIntent = intentRegion;
                break;
            case 2:
                sp.edit().putString("selectedRegion", "PAC").apply();
                activityIntent = intentRegion;
                break;
            default:
                sp.edit().putString("selectedRegion", "CPAC").apply();
                activityIntent = intentRegion;
                break;
        }

        startActivity(activityIntent);
        utils.logIt("line", "344");
        // finish takes the splash screen off the back stack, so Back does not return to it.
        finish();
    }

    private void initializeBillingClient() {
        // The guard is the in-memory counter, so a new activity instance connects again.
        if (runningBilling != 0) {
            utils.logIt("Running Billing", "Skipping, already ran.");
        } else {
            utils.logIt("Running Billing", "Starting..");

            // If the connector reports no purchases, these keys stay absent rather than false.
            sp.edit().remove("isPaid").apply();
            sp.edit().remove("isSub").apply();

            // Product IDs come from string resources: three consumables, one non-consumable (ad
            // removal) and one subscription.
            List<String> consumables = new ArrayList<>();
            consumables.add(getString(R.string.coffee1SKU));
            consumables.add(getString(R.string.coffee3SKU));
            consumables.add(getString(R.string.coffee5SKU));

            List<String> nonConsumables = new ArrayList<>();
            nonConsumables.add(getString(R.string.adRemoveAdsSKU));

            List<String> subscriptions = new ArrayList<>();
            subscriptions.add(getString(R.string.plusSubscriptionSKU));

            String key = getString(R.string.pubKey);

            // The connector acknowledges and consumes purchases itself; the listener below only
            // records results.
            billingConnector = new BillingConnector(this, key)
                    .setConsumableIds(consumables)
                    .setNonConsumableIds(nonConsumables)
                    .setSubscriptionIds(subscriptions)
                    .autoAcknowledge()
                    .autoConsume()
                    .enableLogging()
                    .connect();

            billingConnector.setBillingEventListener(new BillingEventListener() {
                @Override
                public void onProductsFetched(List<ProductInfo> productDetails) {
                    // Each fetched product is appended, so the list grows with every fetch
                    // callback.
                    for (ProductInfo productInfo : productDetails) {
                        String productName = productInfo.getProduct();
                        String formattedPrice = productInfo.getOneTimePurchaseOfferFormattedPrice();

                        fetchedProductInfoList.add(productInfo);
                    }
                }

                @Override
                public void onPurchasedProductsFetched(ProductType productType, List<PurchaseInfo> purchases) {
                    String appName = getString(R.string.appName);
                    int color = ContextCompat.getColor(getApplicationContext(), R.color.white);

                    // An acknowledged ad-removal purchase sets booPaid; an acknowledged
                    // subscription sets booPaid and booSub; an unacknowledged subscription clears
                    // only booSub. For example, an acknowledged ad removal plus an unacknowledged
                    // subscription gives isPaid true and isSub false.
                    for (PurchaseInfo purchase : purchases) {
                        String itemSKU = purchase.getProduct();
                        // Despite its name, purchaseERR is true when the purchase is acknowledged.
                        boolean purchaseERR = purchase.isAcknowledged();

                        if (itemSKU.equalsIgnoreCase(getString(R.string.adRemoveAdsSKU))) {
                            if (purchaseERR) {
                                booPaid = true;
                            } else {
                                booPaid = false;
                            }
                        }

                        if (itemSKU.equalsIgnoreCase(getString(R.string.plusSubscriptionSKU))) {
                            if (purchaseERR) {
                                booPaid = true;
                                booSub = true;
                            } else {
                                booSub = false;
                            }
                        }

                        // Both preferences are rewritten after each purchase, so the stored values
                        // follow the last one processed.
                        sp.edit().putBoolean("isPaid", booPaid).apply();
                        sp.edit().putBoolean("isSub", booSub).apply();

                        isPaid = booPaid;
                        isSub = booSub;
                    }
                }

                @Override
                public void onProductsPurchased(List<PurchaseInfo> purchases) {
                    // Newly completed purchases are appended to purchasedInfoList.
                    purchasedInfoList.addAll(purchases);
                }

                @Override
                public void onPurchaseAcknowledged(PurchaseInfo purchase) {
                }

                @Override
                public void onPurchaseConsumed(PurchaseInfo purchase) {
                }

                @Override
                public void onBillingError(BillingConnector billingConnector, BillingResponse response) {
                }
            });
            // The counter goes up only after the connector and its listener are in place.
            runningBilling++;
        }
        utils.logIt("Running Billing", "Finished.");
    }
}
