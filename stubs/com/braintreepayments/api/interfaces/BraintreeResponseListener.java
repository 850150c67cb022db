/*
 * Stand-in for Braintree's BraintreeResponseListener (billing service, not served here): told of a response.
 */
package com.braintreepayments.api.interfaces;

public interface BraintreeResponseListener<T> {
    void onResponse(T response);
}
