// Stand-in for google_iab's ProductInfo: a product offered for sale.
package games.moisoni.google_iab.models;

public class ProductInfo {
    private final String product, formattedPrice;

    public ProductInfo(String product, String formattedPrice) {
        this.product = product;
        this.formattedPrice = formattedPrice;
    }

    public String getProduct() {
        return product;
    }

    /**
     * Echoes the constructor's string; the library reads it from ProductDetails.
     */
    public String getOneTimePurchaseOfferFormattedPrice() {
        return formattedPrice;
    }
}
