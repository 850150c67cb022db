/*
 * Stand-in for Braintree's InvalidArgumentException (billing service, not served here): a refused authorization.
 */
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
