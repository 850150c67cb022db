/*
 * Stand-in for Braintree's GooglePayment (billing service, not served here): the payment ends as BraintreeFragment decides.
 */
package com.braintreepayments.api;

import com.braintreepayments.api.models.GooglePaymentRequest;

public class GooglePayment {

    public static void requestPayment(BraintreeFragment fragment, GooglePaymentRequest request) {
        fragment.finishPayment("Google Pay");
    }
}
