/*
 * Stand-in for Braintree's ThreeDSecure (billing service, not served here): the payment ends as BraintreeFragment decides.
 */
package com.braintreepayments.api;

import com.braintreepayments.api.models.ThreeDSecureRequest;

public class ThreeDSecure {

    public static void performVerification(BraintreeFragment fragment, ThreeDSecureRequest request) {
        fragment.finishPayment("3-D Secure");
    }
}
