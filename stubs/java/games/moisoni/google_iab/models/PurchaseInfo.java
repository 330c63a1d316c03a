// Stand-in for google_iab's PurchaseInfo: a product the user owns.
package games.moisoni.google_iab.models;

public class PurchaseInfo {
    private final String product;
    private final boolean acknowledged;

    public PurchaseInfo(String product, boolean acknowledged) {
        this.product = product;
        this.acknowledged = acknowledged;
    }

    public String getProduct() {
        return product;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
