/*
 * Stand-in for Google Pay's TransactionInfo (billing service, not served here): a payment's price.
 */
package com.google.android.gms.wallet;

/**
 * The builder fills one instance, which build returns; unlike Google Pay's class, this one has no
 * getters.
 */
public class TransactionInfo {
    private String totalPrice;
    private int totalPriceStatus;
    private String currencyCode;

    public static Builder newBuilder() {
        return new TransactionInfo().new Builder();
    }

    public class Builder {

        public Builder setTotalPrice(String price) {
            totalPrice = price;
            return this;
        }

        public Builder setTotalPriceStatus(int status) {
            totalPriceStatus = status;
            return this;
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public TransactionInfo build() {
            return TransactionInfo.this;
        }
    }
}
