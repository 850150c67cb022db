/*
 * Calls BraintreeCordovaPlugin through the app harness and checks each answer line. It covers
 * payments that stay unpaid, authorization errors, device data collection, an approved payment's
 * nonce, and calls that answer nothing.
 */
package it.ud.microtek.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braintreepayments.api.BraintreeFragment;

import it.ud.microtek.app.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BraintreeCordovaPluginTest extends AppHarness {
    private static final String TOKEN = "sandbox_abc123_merchant";
    private static final String PLUGIN = "BraintreeCordovaPlugin";

    @After
    public void unpaidAgain() {
        // The approval switch is static on BraintreeFragment, so it is turned off after every test
        // to keep later tests unpaid.
        BraintreeFragment.approvePaymentsForTest(false);
    }

    @Test
    public void everyPaymentAnswersUnpaid() throws Exception {
        call(PLUGIN, "googlepay", "[\"" + TOKEN + "\",\"12.50\",\"merchant-1\"]");
        call(PLUGIN, "paypal", "[\"" + TOKEN + "\"]");
        call(PLUGIN, "3dsecure", "[\"" + TOKEN + "\",\"nonce-1\",\"12.50\"]");
        // One answer per call, in call order.
        assertEquals(3, results.size());
        assertEquals(PLUGIN + " ERROR {\"error\":\"Google Pay: not paid, no billing service is reached\"}", results.get(0));
        assertEquals(PLUGIN + " ERROR {\"error\":\"PayPal: not paid, no billing service is reached\"}", results.get(1));
        assertEquals(PLUGIN + " ERROR {\"error\":\"3-D Secure: not paid, no billing service is reached\"}", results.get(2));
    }

    @Test
    public void anInvalidTokenAnswersTheAuthorizationError() throws Exception {
        // An empty token and a malformed one each give their own authorization error.
        call(PLUGIN, "paypal", "[\"\"]");
        call(PLUGIN, "paypal", "[\"not a token\"]");
        assertEquals(PLUGIN + " ERROR {\"error\":\"Authorization is empty\"}", results.get(0));
        assertEquals(PLUGIN + " ERROR {\"error\":\"Authorization provided is invalid: not a token\"}", results.get(1));
    }

    @Test
    public void collectDataAnswersTheDeviceData() throws Exception {
        call(PLUGIN, "collectData", "[\"" + TOKEN + "\",true]");
        String answer = results.get(0);
        assertTrue(answer, answer.startsWith(PLUGIN + " OK "));
        // The data value is itself a JSON string, so it is parsed a second time.
        JSONObject data = new JSONObject(new JSONObject(answer.substring((PLUGIN + " OK ").length())).getString("data"));
        assertEquals(32, data.getString("device_session_id").length());
        assertTrue(data.getString("os").startsWith("Android"));
    }

    @Test
    public void aPaymentLetThroughAnswersItsNonce() throws Exception {
        BraintreeFragment.approvePaymentsForTest(true);
        call(PLUGIN, "paypal", "[\"" + TOKEN + "\"]");
        JSONObject answer = new JSONObject(results.get(0).substring((PLUGIN + " OK ").length()));
        // A 36-character nonce, with the email present but empty.
        assertEquals(36, answer.getString("nonce").length());
        assertEquals("", answer.getString("email"));
    }

    @Test
    public void aWrongArgumentCountAnswersNothing() throws Exception {
        // An extra argument and an unknown action both answer with no line at all.
        call(PLUGIN, "paypal", "[\"" + TOKEN + "\",\"extra\"]");
        call(PLUGIN, "refund", "[\"" + TOKEN + "\"]");
        assertTrue(results.toString(), results.isEmpty());
    }
}
