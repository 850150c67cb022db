/*
 * Stand-in for Braintree's ThreeDSecureRequest (billing service, not served here): what a verification asks for.
 */
package com.braintreepayments.api.models;

public class ThreeDSecureRequest {
    private String nonce;
    private String amount;

    public ThreeDSecureRequest nonce(String nonce) {
        this.nonce = nonce;
        return this;
    }

    public ThreeDSecureRequest amount(String amount) {
        this.amount = amount;
        return this;
    }
}
