/*
 * Stand-in for Google Pay's WalletConstants (billing service, not served here): the price status.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;
}
