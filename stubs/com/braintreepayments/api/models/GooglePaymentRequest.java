/*
 * Stand-in for Braintree's GooglePaymentRequest (billing service, not served here): what a Google Pay payment asks for.
 */
package com.braintreepayments.api.models;

import com.google.android.gms.wallet.TransactionInfo;

public class GooglePaymentRequest {
    private TransactionInfo transactionInfo;
    private boolean billingAddressRequired;
    private String googleMerchantId;

    public GooglePaymentRequest transactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
        return this;
    }

    public GooglePaymentRequest billingAddressRequired(boolean required) {
        this.billingAddressRequired = required;
        return this;
    }

    public GooglePaymentRequest googleMerchantId(String merchantId) {
        this.googleMerchantId = merchantId;
        return this;
    }
}
