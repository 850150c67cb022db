/*
 * Bridges Cordova actions to the Braintree Android SDK. Each execute call picks a payment flow by
 * action name and argument count, builds a fresh BraintreeFragment for the given client token
 * through init, and starts that flow. Google Pay, PayPal and 3-D Secure results come back
 * asynchronously through the listeners that init attaches, while device data collection answers
 * through its own response listener. Every answer goes to the callbackContext field, which each
 * execute call overwrites, so a reply reaches whichever caller was stored last.
 */
package it.ud.microtek.app.plugins;

import android.util.Log;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.ThreeDSecure;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.ThreeDSecureRequest;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BraintreeCordovaPlugin extends CordovaPlugin {
    private BraintreeFragment mBraintreeFragment;
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("googlepay") && args.length() == 3) {
            googlePay(args.getString(0), args.getString(1), args.getString(2));
            return true;
        } else if (action.equals("paypal") && args.length() == 1) {
            paypal(args.getString(0));
            return true;
        }else if (action.equals("3dsecure") && args.length() == 3) {
            threedsecure(args.getString(0), args.getString(1), args.getString(2));
            return true;
        }
        else if (action.equals("collectData") && args.length() == 2) {
            collectData(args.getString(0), args.getBoolean(1));
            return true;
        }
        // Actions that match no branch, or that come with the wrong number of arguments, still
        // return true without starting anything or answering the callback.
        return true;
    }

    private void collectData(String token, boolean paypal)
    {
        if (!init(token)) return;
        // Replies with {"data": device data} through the stored callback, independently of the
        // nonce and error listeners that init attaches.
        DataCollector.collectDeviceData(mBraintreeFragment, new BraintreeResponseListener<String>() {
            @Override
            public void onResponse(String u) {
                try {
                    JSONObject result = new JSONObject();
                    result.putOpt("data", u);
                    callbackContext.success(result);
                } catch (JSONException e) {
                    Log.e("JSON Parser", "Error formatting data " + e.toString());
                }
            }
        });
    }

    private void threedsecure(String token, String nounce, String amount)
    {
        if (!init(token)) return;
        // The nonce to verify and the amount are passed on unchanged as strings; the verified
        // result arrives through the nonce listener attached in init.
        ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest();
        threeDSecureRequest.nonce(nounce);
        threeDSecureRequest.amount(amount);
        ThreeDSecure.performVerification(mBraintreeFragment, threeDSecureRequest);
    }

    private void paypal(String token)
    {
        if (!init(token)) return;
        // Requests a billing agreement rather than a one-off payment, with the Italian locale and
        // a fixed description; the resulting nonce comes back through init's nonce listener.
        PayPalRequest request = new PayPalRequest()
            .localeCode("it_IT")
            .billingAgreementDescription("Pay itTaxi rides");

        PayPal.requestBillingAgreement(mBraintreeFragment, request);
    }

    private void googlePay(String token, String price, String mid)
    {
        if (!init(token)) return;
        // Builds a final total price in euros from the price string as given, requires a billing
        // address and uses the merchant id from the third argument.
        GooglePaymentRequest request = new GooglePaymentRequest()
            .transactionInfo(TransactionInfo.newBuilder()
                .setTotalPrice(price)
                .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                .setCurrencyCode("EUR")
                .build())
            .billingAddressRequired(true)
            .googleMerchantId(mid);
        GooglePayment.requestPayment(mBraintreeFragment, request);
    }


    /**
     * Replaces mBraintreeFragment for the given token and attaches listeners. Each listener
     * answers the stored callback with {"nonce", "email"} on success or {"error"} on failure. An
     * invalid token is reported the same way through "error", and false is returned so that the
     * action stops there.
     */
    private boolean init(String token)
    {
        try {
            mBraintreeFragment = BraintreeFragment.newInstance(cordova.getActivity(), token);

            mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce pm) {
                    try {
                        JSONObject result = new JSONObject();
                        result.putOpt("nonce", pm.getNonce());
                        result.putOpt("email", "");
                        callbackContext.success(result);
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error formatting data " + e.toString());
                    }
                }
            });
            mBraintreeFragment.addListener(new BraintreeErrorListener() {
                @Override
                public void onError(Exception error) {
                    try {
                        JSONObject result = new JSONObject();
                        result.putOpt("error", error.getMessage());
                        callbackContext.error(result);
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "Error formatting data " + e.toString());
                    }
                }
            });
            return true;
        } catch (InvalidArgumentException e) {
            try {
                JSONObject result = new JSONObject();
                result.putOpt("error", e.getMessage());
                callbackContext.error(result);
            } catch (JSONException e1) {
                Log.e("JSON Parser", "Error formatting data " + e1.toString());
            }
            return false;
        }
    }
}
