// Stand-in for google_iab's BillingConnector (Play billing needs a store not reachable here): owns nothing, sells nothing.
package games.moisoni.google_iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import games.moisoni.google_iab.enums.ErrorType;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.BillingResponse;

/**
 * A billing connection that always answers unpaid: once connected it reports an empty list of
 * owned products for each product type it was given ids for, and every purchase fails with
 * BILLING_UNAVAILABLE. Reports reach the listener on the main looper.
 */
public class BillingConnector {
    /**
     * Play billing's response code for "billing unavailable".
     */
    static final int BILLING_UNAVAILABLE = 3;
    static final String TAG = "BillingConnector";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<String> consumableIds = new ArrayList<>(), nonConsumableIds = new ArrayList<>(),
            subscriptionIds = new ArrayList<>();
    private boolean logging;
    private BillingEventListener billingEventListener;

    /**
     * The key checks purchase signatures; with no purchases here it is not needed.
     */
    public BillingConnector(Context context, String base64Key) {
    }

    public BillingConnector setConsumableIds(List<String> ids) {
        consumableIds = ids;
        return this;
    }

    public BillingConnector setNonConsumableIds(List<String> ids) {
        nonConsumableIds = ids;
        return this;
    }

    public BillingConnector setSubscriptionIds(List<String> ids) {
        subscriptionIds = ids;
        return this;
    }

    /**
     * Purchases would be acknowledged/consumed on arrival; none arrive here.
     */
    public BillingConnector autoAcknowledge() {
        return this;
    }

    public BillingConnector autoConsume() {
        return this;
    }

    public BillingConnector enableLogging() {
        logging = true;
        return this;
    }

    public void setBillingEventListener(BillingEventListener listener) {
        billingEventListener = listener;
    }

    /**
     * Connects and, on the main looper, reports that no product of each given type is owned.
     */
    public BillingConnector connect() {
        log("connect");
        handler.post(() -> {
            if (billingEventListener == null) return;
            if (!consumableIds.isEmpty() || !nonConsumableIds.isEmpty())
                billingEventListener.onPurchasedProductsFetched(ProductType.INAPP, new ArrayList<>());
            if (!subscriptionIds.isEmpty())
                billingEventListener.onPurchasedProductsFetched(ProductType.SUBS, new ArrayList<>());
        });
        return this;
    }

    /**
     * Fails on the main looper: no store is reachable to buy from.
     */
    public void purchase(Activity activity, String productId) {
        log("purchase " + productId);
        handler.post(() -> {
            String message = "Billing is unavailable: no store to buy " + productId + " from";
            log(message);
            if (billingEventListener != null)
                billingEventListener.onBillingError(this,
                        new BillingResponse(ErrorType.BILLING_UNAVAILABLE, message, BILLING_UNAVAILABLE));
        });
    }

    private void log(String message) {
        if (logging)
            Log.d(TAG, message);
    }
}
