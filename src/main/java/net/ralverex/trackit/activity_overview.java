package net.ralverex.trackit;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import games.moisoni.google_iab.BillingConnector;

import java.util.Collections;

import net.ralverex.trackit.includes.getAnimations;
import net.ralverex.trackit.includes.getIntents;
import net.ralverex.trackit.includes.misc;
import net.ralverex.trackit.includes.utils;

/**
 * Main screen: the three basins with the storm counts stored by the splash, the storm map, and
 * the settings the other screens read (start screen, outlook track, language). Arriving with
 * "returnNoADS" set starts the remove-ads purchase.
 */
public class activity_overview extends AppCompatActivity {
    final String TAG = "overview";
    // Index in each array is the stored value's position: SavedScreenNum, SavedOutlookNum, lang.
    final int[] startIds = {R.id.radioStartOverview, R.id.radioStartATL, R.id.radioStartPAC, R.id.radioStartCPAC};
    final String[] startRegions = {"over", "atl", "pac", "cpac"};
    final int[] outlookIds = {R.id.radioOutlook2, R.id.radioOutlook5};
    final int[] outlookNums = {2, 5};
    final int[] langIds = {R.id.radioLangAuto, R.id.radioLangEn, R.id.radioLangEs, R.id.radioLangFr, R.id.radioLangPt};
    final String[] langCodes = {"", "en", "es", "fr", "pt"};
    SharedPreferences sp;
    boolean isPaid, isSub;
    ConstraintLayout layoutProgress, includeErrorPopup;
    ImageView actionIconNoAds;
    AdView adView;
    BillingConnector billingConnector;

    View.OnClickListener overviewListener = view -> {
        int vId = view.getId();

        // Every destination needs a connection; offline taps only show the error popup.
        if (!utils.isInternetAvailable(this)) {
            doErrorPopup();
            return;
        }
        if (vId == R.id.layoutOverviewATL) goRegion("ATL");
        if (vId == R.id.layoutOverviewPAC) goRegion("PAC");
        if (vId == R.id.layoutOverviewCPAC) goRegion("CPAC");
        if (vId == R.id.btnOverviewMap) goTo("map");
        if (vId == R.id.actionIconNoAds) {
            utils.logIt(TAG, " iconNoAds");
            // commit writes synchronously, so the flag is stored before the new overview starts.
            sp.edit().putString("returnNoADS", "OK").commit();
            goTo("overview");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("saved_information", MODE_PRIVATE);
        isPaid = sp.getBoolean("isPaid", false);
        isSub = sp.getBoolean("isSub", false);

        misc.setLang(this);
        // The region spinners of the other screens read the labels set here.
        getIntents.initResources(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            getSupportActionBar().setBackgroundDrawable(getAnimations.getColorDrawable(this, "black"));
        }
        setContentView(R.layout.layout_overview);
        addItems();

        if ("OK".equals(sp.getString("returnNoADS", ""))) {
            sp.edit().remove("returnNoADS").apply();
            startPurchase();
        }
    }

    public void addItems() {
        layoutProgress = findViewById(R.id.includeProgress);
        layoutProgress.setVisibility(View.GONE);
        includeErrorPopup = findViewById(R.id.includeErrorPopup);
        includeErrorPopup.setVisibility(View.GONE);
        Button btnWebRetry = findViewById(R.id.btnWebRetry);
        btnWebRetry.setOnClickListener(v -> {
            if (utils.isInternetAvailable(this)) includeErrorPopup.setVisibility(View.GONE);
        });

        TextView txtActionSubTitle = findViewById(R.id.txtActionSubTitle);
        txtActionSubTitle.setText(getString(R.string.actionbarOverview));
        actionIconNoAds = findViewById(R.id.actionIconNoAds);
        actionIconNoAds.setOnClickListener(overviewListener);

        setCount(R.id.txtOverviewATLcount, "splashATLcount");
        setCount(R.id.txtOverviewPACcount, "splashPACcount");
        setCount(R.id.txtOverviewCPACcount, "splashCPACcount");
        findViewById(R.id.layoutOverviewATL).setOnClickListener(overviewListener);
        findViewById(R.id.layoutOverviewPAC).setOnClickListener(overviewListener);
        findViewById(R.id.layoutOverviewCPAC).setOnClickListener(overviewListener);
        findViewById(R.id.btnOverviewMap).setOnClickListener(overviewListener);

        setupSettings();
        checkAds();
    }

    /**
     * Shows a stored count as regionCurrently1, the number, then regionCurrently3 for one storm
     * or regionCurrently2 otherwise.
     */
    public void setCount(int viewId, String key) {
        String count = sp.getString(key, "0");
        String suffix = getString("1".equals(count) ? R.string.regionCurrently3 : R.string.regionCurrently2);
        ((TextView) findViewById(viewId)).setText(getString(R.string.regionCurrently1) + count + suffix);
    }

    /**
     * Checks the stored choices first and only then sets the listeners, so nothing is written
     * until the user changes a choice.
     */
    public void setupSettings() {
        RadioGroup groupStart = findViewById(R.id.radioGroupStart);
        RadioGroup groupOutlook = findViewById(R.id.radioGroupOutlook);
        RadioGroup groupLang = findViewById(R.id.radioGroupLang);

        int startNum = sp.getInt("SavedScreenNum", 0);
        groupStart.check(startIds[startNum >= 0 && startNum < startIds.length ? startNum : 0]);
        groupOutlook.check(sp.getInt("SavedOutlookNum", 2) == 5 ? R.id.radioOutlook5 : R.id.radioOutlook2);
        int langPos = 0;
        if ("true".equals(sp.getString("manualLang", "false"))) {
            langPos = Math.max(1, indexOf(langCodes, sp.getString("lang", "en").toLowerCase()));
        }
        groupLang.check(langIds[langPos]);

        groupStart.setOnCheckedChangeListener((group, checkedId) -> {
            int num = indexOf(startIds, checkedId);
            sp.edit().putInt("SavedScreenNum", num).putString("SavedScreenRegion", startRegions[num]).apply();
        });
        groupOutlook.setOnCheckedChangeListener((group, checkedId) ->
                sp.edit().putInt("SavedOutlookNum", outlookNums[indexOf(outlookIds, checkedId)]).apply());
        groupLang.setOnCheckedChangeListener((group, checkedId) -> {
            int pos = indexOf(langIds, checkedId);
            // "Automatic" brings back the device's language, which misc.setLang leaves alone; the
            // splash settles the stored language from it on the next start.
            if (pos == 0) {
                sp.edit().putString("manualLang", "false").apply();
                misc.setLocale(this, Resources.getSystem().getConfiguration().locale);
            } else {
                sp.edit().putString("manualLang", "true").putString("lang", langCodes[pos]).apply();
            }
            misc.setLang(this);
            recreate();
        });
    }

    static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return 0;
    }

    static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return 0;
    }

    /**
     * Stores the basin as the splash's doGoTo does and opens its region screen.
     */
    public void goRegion(String region) {
        sp.edit().putString("selectedRegion", region).apply();
        goTo("region");
    }

    public void goTo(String destActivity) {
        startActivity(getIntents.goToActivity(this, destActivity, layoutProgress));
        finish();
    }

    public void doErrorPopup() {
        includeErrorPopup.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
    }

    public void checkAds() {
        adView = findViewById(R.id.adView);
        TextView actionTitle = findViewById(R.id.txtActionTitle);
        TextView actionSubTitle = findViewById(R.id.txtActionSubTitle);
        utils.checkAds(this, adView, actionIconNoAds, actionTitle, actionSubTitle, isPaid, isSub);
    }

    /**
     * Connects billing for the remove-ads item, as the splash does, and starts its purchase.
     */
    public void startPurchase() {
        String sku = getString(R.string.adRemoveAdsSKU);
        billingConnector = new BillingConnector(this, getString(R.string.pubKey))
                .setNonConsumableIds(Collections.singletonList(sku))
                .autoAcknowledge()
                .enableLogging()
                .connect();
        billingConnector.purchase(this, sku);
    }
}
