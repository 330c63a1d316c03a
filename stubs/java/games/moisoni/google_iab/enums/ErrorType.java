// Stand-in for google_iab's ErrorType: why a billing request failed.
package games.moisoni.google_iab.enums;

public enum ErrorType {
    BILLING_UNAVAILABLE
}
