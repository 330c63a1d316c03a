// Stand-in for google_iab's ProductType: one-time products or subscriptions.
package games.moisoni.google_iab.enums;

public enum ProductType {
    INAPP, SUBS
}
