/*
 * Stand-in for Braintree's BraintreeFragment (billing service, not served here): it keeps the listeners of one authorization and
 * ends every payment unpaid, in the error listeners. Only a test's own call to
 * approvePaymentsForTest lets payments through, with a nonce to the nonce listeners.
 */
package com.braintreepayments.api;

import android.app.Activity;
import android.util.Base64;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BraintreeFragment {
    private static boolean paymentsApproved = false;
    private final List<BraintreeListener> listeners = new ArrayList<>();

    private BraintreeFragment() {
    }

    /**
     * The authorization is a tokenization key (environment_id_merchant) or a client token, the
     * Base64 of a JSON object; anything else is refused.
     */
    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (authorization == null || authorization.isEmpty()) {
            throw new InvalidArgumentException("Authorization is empty");
        }
        if (!authorization.matches("[a-z]+_[A-Za-z0-9]+_[A-Za-z0-9]+")) {
            try {
                new JSONObject(new String(Base64.decode(authorization, Base64.DEFAULT), "UTF-8"));
            } catch (Exception e) {
                throw new InvalidArgumentException("Authorization provided is invalid: " + authorization);
            }
        }
        return new BraintreeFragment();
    }

    public static void approvePaymentsForTest(boolean approved) {
        paymentsApproved = approved;
    }

    public void addListener(BraintreeListener listener) {
        listeners.add(listener);
    }

    void finishPayment(String method) {
        for (BraintreeListener listener : listeners) {
            if (paymentsApproved && listener instanceof PaymentMethodNonceCreatedListener) {
                ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(new PaymentMethodNonce(UUID.randomUUID().toString()));
            } else if (!paymentsApproved && listener instanceof BraintreeErrorListener) {
                ((BraintreeErrorListener) listener).onError(new Exception(method + ": not paid, no billing service is reached"));
            }
        }
    }
}
