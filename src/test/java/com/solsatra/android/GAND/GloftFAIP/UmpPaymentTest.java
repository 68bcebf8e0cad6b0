/*
 * Tests UmpPayment against a local BillingServer. start aims billing.url at the server and
 * initialises payment. Each test then sends a request and polls the state the way the game does,
 * and checks the final state, the error code and what the server received. The default server
 * answers every call unpaid, and one test overrides answer to accept the purchase and go through
 * the SMS step. A host activity is built before each test so AppUtils has an activity. tearDown
 * destroys it, stops the server and resets UmpPayment's static state.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import com.solsatra.android.wrapper.AppUtils;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import stubs.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class UmpPaymentTest {
    /**
     * Assigned only in start, so every test must call start, or tearDown's server.stop throws
     * NullPointerException.
     */
    private BillingServer server;

    private ActivityController<IgpControllerTest.TestActivity> host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(IgpControllerTest.TestActivity.class).setup();
        AppUtils.init(host.get());
    }

    @After
    public void tearDown() {
        host.destroy(); // its poll timer posts to the main looper until then, into later tests too
        server.stop();
        System.clearProperty("billing.url");
        UmpPayment.reset();
    }

    private void start(BillingServer billing) {
        server = billing;
        // The address is set before checkAvailable and init run, so they see this server's port.
        System.setProperty("billing.url", server.url());
        assertTrue(UmpPayment.checkAvailable());
        UmpPayment.init(100, 1000);
    }

    /** Polls as the game does each frame while the state is one of waiting. */
    private static int poll(Integer... waiting) throws InterruptedException {
        // Stops polling as soon as the state leaves the waiting set. It gives up after 6000 polls
        // of 10 ms, about a minute, and returns the last state, so the caller's assertEquals fails
        // instead of hanging.
        List<Integer> states = Arrays.asList(waiting);
        int state = UmpPayment.pollState();
        for (int i = 0; i < 6000 && states.contains(state); i++) {
            Thread.sleep(10);
            state = UmpPayment.pollState();
        }
        return state;
    }

    /** The profiles and texts, a signed purchase request, the stand-in's unpaid answer. */
    @Test
    public void purchaseEndsUnpaid() throws Exception {
        start(new BillingServer());
        assertEquals("5000 VND", UmpPayment.getPrice(1, "Cash"));
        assertEquals("", UmpPayment.getPrice(4, "Cash"));
        assertEquals(34, UmpPayment.getVirtualCurrency(1, "Cash"));

        // before and after, in whole seconds, bracket the send, so the request's timestamp must
        // fall between them.
        long before = System.currentTimeMillis() / 1000;
        UmpPayment.sendRequest(1, "Cash");
        long after = System.currentTimeMillis() / 1000;
        assertEquals(3, poll(1, 6));
        // 402 is the code in the server's UNPAID answer, "FAILURE|402".
        assertEquals(402, UmpPayment.getError());
        assertEquals("/ump/purchase", server.paths.get(0));
        Map<String, String> sent = server.requests.get(0);
        assertEquals("FAIP", sent.get("game"));
        assertEquals("CASH1", sent.get("content"));
        assertEquals("5000", sent.get("price"));
        assertEquals("VND", sent.get("money"));
        assertEquals("FAIPDL", sent.get("d"));
        long timestamp = Long.parseLong(sent.get("timestamp"));
        assertTrue(before <= timestamp && timestamp <= after);
        // Only the sign's shape is checked, 32 lowercase hex digits, not its value.
        assertTrue(sent.get("sign").matches("[0-9a-f]{32}"));
    }

    @Test
    public void unreachableServerFails() throws Exception {
        start(new BillingServer());
        // Stopping the server before the request makes the connection fail, which ends in error
        // -100 instead of an answer.
        server.stop();
        UmpPayment.sendRequest(1, "Coin");
        assertEquals(3, poll(1, 6));
        assertEquals(-100, UmpPayment.getError());
    }

    /** A test-only paid server: the purchase, its SMS step and the purchase check. */
    @Test
    public void paidPurchaseGoesThroughTheSmsStep() throws Exception {
        start(new BillingServer() {
            @Override
            protected String answer(String path, Map<String, String> params) {
                // The purchase gets a four-field success answer and every other path gets a plain
                // "SUCCESS".
                return path.equals("/ump/purchase") ? "SUCCESS|TX1|SIG1|CODE1" : "SUCCESS";
            }
        });
        UmpPayment.sendRequest(2, "Coin");
        // Each poll waits out the states it lists: first 13, then 14 once the SMS has gone out,
        // then 7 after the checks.
        assertEquals(13, poll(1, 6));
        assertEquals(14, poll(1, 13));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("8700", sms.getDestinationAddress());
        // The SMS text is the fourth field of the purchase answer.
        assertEquals("CODE1", sms.getText());
        assertEquals(7, poll(1, 12, 14));
        // Exactly three calls in this order; index 2 is the /ump/check call, which carries TX1
        // from the purchase answer.
        assertEquals(Arrays.asList("/ump/purchase", "/sms/check", "/ump/check"), server.paths);
        assertEquals("TX1", server.requests.get(2).get("transactionid"));
        assertTrue(server.requests.get(2).get("sign").matches("[0-9a-f]{32}"));
    }
}
