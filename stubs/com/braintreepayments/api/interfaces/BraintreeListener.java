/*
 * Stand-in for Braintree's BraintreeListener (billing service, not served here): what a fragment's listeners are.
 */
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
