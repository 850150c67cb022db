/*
 * Stand-in for Braintree's BraintreeErrorListener (billing service, not served here): told of a payment that failed.
 */
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener extends BraintreeListener {
    void onError(Exception error);
}
