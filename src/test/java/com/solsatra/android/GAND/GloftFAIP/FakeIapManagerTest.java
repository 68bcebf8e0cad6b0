/*
 * Runs FakeIapManager against a local FeedServer, whose address reaches it through the
 * iap.feed.url system property. Its fields are static and outlive a test, so setUp zeroes the
 * catalogue, the feed flag, the request time and the saved state before each test. The tests
 * follow a purchase through the numeric values of FakeIapManager.state, polling while a background
 * step runs. They also check feed parsing and the built-in catalogue that is used when there is no
 * feed address.
 */
package com.solsatra.android.GAND.GloftFAIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.wrapper.AppUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FakeIapManagerTest {
    private FeedServer feed;

    private ActivityController<IgpControllerTest.TestActivity> host;

    @Before
    public void setUp() throws Exception {
        // IgpControllerTest's TestActivity serves as the host, and AppUtils is given it before any
        // manager call.
        host = Robolectric.buildActivity(IgpControllerTest.TestActivity.class).setup();
        AppUtils.init(host.get());
        feed = new FeedServer();
        // Set before any load, so the feed is fetched from this server.
        System.setProperty("iap.feed.url", feed.url());
        FakeIapManager.items = null;
        FakeIapManager.feedReady = false;
        FakeIapManager.requestTimestamp = 0;
        FakeIapManager.setLanguage("en");
        // Clears the saved state, so a request saved by an earlier test cannot be restored here.
        FakeIapManager.clearState();
    }

    @After
    public void tearDown() {
        host.destroy(); // its poll timer posts to the main looper until then, into later tests too
        feed.stop();
        System.clearProperty("iap.feed.url");
    }

    /**
     * Polls every 10 ms, at most 6000 times (about 60 s), while the state still equals the given
     * value; it never fails by itself, so the assertion after it reports a timeout.
     */
    private static void waitWhile(int state) throws InterruptedException {
        for (int i = 0; i < 6000 && FakeIapManager.state == state; i++) {
            Thread.sleep(10);
        }
    }

    /** Feed from the stand-in, an item and its price, a buy through its states, redeem, reload. */
    @Test
    public void feedBuyRedeemAndReload() throws Exception {
        FakeIapManager.waitForFeed();
        // State 9 lasts until the feed is handled, and 10 follows.
        waitWhile(9);
        assertEquals(10, FakeIapManager.state);
        assertEquals("10,000 VND", FakeIapManager.getFormattedPrice(2, "cash"));
        assertEquals(120, FakeIapManager.getAmount(2, "Cash"));
        assertEquals(5000f, FakeIapManager.getPriceValue(1, "Cash"), 0f);
        assertEquals("One-time purchase, not refundable.", FakeIapManager.getTnc(1, "Coin"));
        // 7200000 ms is the two hours of promotion left that the feed gives.
        assertEquals(7200000L, FakeIapManager.promoInfo.timeLeft);

        FakeIapManager.sendRequest(2, "Cash");
        // State 1 lasts while the request is being sent.
        waitWhile(1);
        assertEquals(12, FakeIapManager.state);
        assertEquals(12, FakeIapManager.checkState());
        assertEquals(2, FakeIapManager.state); // IAP-Show-Redeem=1: the request waits for a code
        assertFalse(FakeIapManager.verifyCode(11111));
        assertEquals(2, FakeIapManager.state);

        // A new start of the game: the saved request comes back.
        FakeIapManager.requestSent = false;
        FakeIapManager.pricePoint = 0;
        FakeIapManager.itemType = null;
        assertTrue(FakeIapManager.isSilentWorking());
        assertEquals(2, FakeIapManager.pricePoint);
        assertEquals("Cash", FakeIapManager.itemType);

        // 12345 is accepted; checkState returns 7 once and leaves the state at 0.
        assertTrue(FakeIapManager.verifyCode(12345));
        assertEquals(7, FakeIapManager.checkState());
        assertEquals(0, FakeIapManager.state);
    }

    @Test
    public void feedParsingSortsItemsAndFillsTheLayout() {
        // Three items: a with price point 3, b with 1, and c with none.
        ProductInfo[] items = FakeIapManager.parseFeed(
                "<server_time>2024-01-01 10:00:00<x>"
                + "<content id=\"a\" type=\"Coin\"><price_point>3</price_point><price>9</price></content>"
                + "<content id=\"b\" type=\"Cash\"><field name=\"old_amount\">5</field><field name=\"amount\">10</field>"
                + "<price_point>1</price_point><formatted_price><![CDATA[1 $]]></formatted_price></content>"
                + "<content id=\"c\" type=\"Cash\"></content>");
        assertEquals(3, items.length);
        // Sorting by price point puts c first as -1, then b (1), then a (3).
        assertEquals("-1", items[0].pricePoint); // no price point sorts first
        assertEquals("1", items[1].pricePoint);
        assertEquals("10", items[1].amount);
        assertEquals("5", items[1].oldAmount);
        assertEquals("1 $", items[1].formattedPrice);
        assertEquals("9", items[2].price);
        // With no promotion end tag the end time is empty; server_time is read up to the next tag.
        assertEquals("", FakeIapManager.promoInfo.promoEndTime);
        assertEquals("2024-01-01 10:00:00", FakeIapManager.promoInfo.serverTime);

        // Without a feed address the built-in table is the catalogue.
        System.setProperty("iap.feed.url", "");
        FakeIapManager.initFeed();
        assertEquals("10000VND", FakeIapManager.getFormattedPrice(2, "Cash"));
        assertEquals("6666", FakeIapManager.findItem(2, "Cash").oldPrice);
        // An unknown price point gives an amount of 0 rather than an error.
        assertEquals(0, FakeIapManager.getAmount(9, "Cash")); // no such item
        assertEquals(0L, FakeIapManager.promoInfo.timeLeft);
    }

    @Test
    public void silentUnlockWaitsItsTime() throws Exception {
        // No request has been sent yet in this test, so there is nothing to unlock.
        assertFalse(FakeIapManager.checkSilentUnlock()); // no request yet
        FakeIapManager.sendRequest(1, "Coin");
        waitWhile(1);
        // With the redeem screen the request turns to "sent", and is saved, 10 s after it was made.
        FakeIapManager.requestTimestamp -= 6000;
        // checkSilentUnlock returns false both times; its effect shows in the state and in the
        // saved request.
        assertFalse(FakeIapManager.checkSilentUnlock());
        assertEquals(12, FakeIapManager.state);
        assertFalse(FakeIapManager.isSilentWorking());
        FakeIapManager.requestTimestamp -= 4000;
        assertFalse(FakeIapManager.checkSilentUnlock());
        assertEquals(2, FakeIapManager.state);
        assertTrue(FakeIapManager.isSilentWorking());
    }
}
