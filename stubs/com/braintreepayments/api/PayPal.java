/*
 * Stand-in for Braintree's PayPal (billing service, not served here): the payment ends as BraintreeFragment decides.
 */
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {

    public static void requestBillingAgreement(BraintreeFragment fragment, PayPalRequest request) {
        fragment.finishPayment("PayPal");
    }
}
