/*
 * Stand-in for Braintree's PayPalRequest (billing service, not served here): what a billing agreement asks for.
 */
package com.braintreepayments.api.models;

public class PayPalRequest {
    private String localeCode;
    private String billingAgreementDescription;

    public PayPalRequest localeCode(String localeCode) {
        this.localeCode = localeCode;
        return this;
    }

    public PayPalRequest billingAgreementDescription(String description) {
        this.billingAgreementDescription = description;
        return this;
    }
}
