package com.solsatra.android.GAND.GloftFAIP;

import app.game.GameActivity;

import java.util.Calendar;

import app.base.RecordStoreException;

public class FakeIapManager
{
    static long requestTimestamp;

    public static int state;
    public static int silentUnlockTimeout;
    public static boolean requestSent;
    public static int pricePoint;
    public static String itemType;

    public static String[] storedKeys;
    public static String storageKey;
    public static int CODE_NONE;
    public static int CODE_PRICE_SLOT;
    public static int CODE_TYPE_SLOT;

    // items feed
    public static ProductInfo items[];
    public static EventUploader feedLoader;
    public static long feedLoadTime;
    public static boolean feedReady;

    public static String language;
    
    static {
        FakeIapManager.state = 0;
        FakeIapManager.silentUnlockTimeout = 10000;
        FakeIapManager.requestSent = false;
        FakeIapManager.storedKeys = new String[] { "isSMSSent", "packageID", "packageType" };
        FakeIapManager.storageKey = "FAKE_IAP";
        FakeIapManager.CODE_NONE = 0;
        FakeIapManager.CODE_PRICE_SLOT = 1;
        FakeIapManager.CODE_TYPE_SLOT = 2;
        
        FakeIapManager.feedLoader = new EventUploader();
        FakeIapManager.feedLoadTime = 0L;
        FakeIapManager.feedReady = false;

        FakeIapManager.language = "en";
    }
    
    /**
     * Columns are type, price, currency, price point, terms and amount. Price, price point and
     * amount must parse as numbers because initFeed and findItem parse them. Column 4 is
     * overwritten by setLanguage.
     */
    public static String fakeItemTable[][] = {
        // type, price, currency, price point, terms and conditions, amount
        {"Cash", "5000", "VND" , "1"," Input terms and condition here .....", "50" },
        {"Cash", "10000", "VND" , "2","The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "100" },
        {"Cash", "15000", "VND" , "3","The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "200" },
        {"Cash", "20000", "VND" , "4", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "300" },
        {"Cash", "25000", "VND" , "5", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "400" },
        {"Cash", "30000", "VND" , "6", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "500" },
        {"Coin", "5000", "VND" , "1", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "1000" },
        {"Coin", "10000", "VND" , "2", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "2000" },
        {"Coin", "15000", "VND" , "3", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "3000" },
        {"Coin", "20000", "VND" , "4", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "4000" },
        {"Coin", "25000", "VND" , "5", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "5000" },
        {"Coin", "30000", "VND" , "6", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "6000" },
        {"direct iap 1", "30000", "VND" , "1", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "0" },
        {"direct iap 2", "30000", "VND" , "1", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000", "0" },
    };
    /**
     * The first column is an upper-case code, compared against the upper-cased language in
     * setLanguage. A language with no row leaves the item terms unchanged.
     */
    private static String[][] termsTable = {
        {"EN", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"DE", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"FR", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"IT", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"ES", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"PT", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"RU", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"TR", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"PL", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"TH", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"VI", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"},
        {"US", "The cost of these additional features varies depending on the item you wish to purchase and your mobile operator. Message & data rates may apply depending on your plan. In-app purchases that are consumed during the use of the game cannot be transferred among devices, can only be downloaded once, and cannot be replaced after they have been downloaded. This is not a subscription service. Complete Terms and Conditions: vendor.example/conditions. For help, email: support@vendor.example or call: +00-000000000"}
  };
    // have promotion info after loading feed
    public static SubscriptionWindow promoInfo = new SubscriptionWindow();
    
    /**
     * Writes the record as {1, price point, type}, matching CODE_PRICE_SLOT and CODE_TYPE_SLOT.
     * itemType must be set before this is called. Only RecordStoreException is caught here.
     */
    public static void saveState() {
        try {
            final int flag = 1;
            // The price point is cast to a byte, so values above 127 wrap, e.g. 200 is stored as
            // -56.
            final byte price = (byte)FakeIapManager.pricePoint;
            byte type;
            if (FakeIapManager.itemType.equals("Cash")) {
                type = (byte)flag;
            }
            else {
                // Every type other than "Cash" is stored as 2, and loadState reads 2 back as
                // "Coin".
                type = 2;
            }
            GLLib.saveRecord(FakeIapManager.storageKey, new byte[] { (byte)flag, price, type });
        }
        catch (RecordStoreException e) {
            GLLib.printException(e);
        }
    }
    
    public static void loadState() {
        final byte[] record;
        // An empty record, as written by clearState, counts as no pending request.
        if ((record = GLLib.loadRecord(FakeIapManager.storageKey)) != null && record.length != 0) {
            FakeIapManager.requestSent = true;
            FakeIapManager.pricePoint = record[FakeIapManager.CODE_PRICE_SLOT];
            // Any byte other than 1 becomes "Coin", so types such as "direct iap 1" do not survive
            // a save and load.
            FakeIapManager.itemType = ((record[FakeIapManager.CODE_TYPE_SLOT] == 1) ? "Cash" : "Coin");
        }
    }
    
    /**
     * Writes an empty record rather than none, so a later loadState leaves requestSent false.
     */
    public static void clearState() {
        GLLib.debugLog("------------ RESET FAKE IAP ------------");
        FakeIapManager.requestSent = false;
        final int unset = -1;
        FakeIapManager.itemType = null;
        FakeIapManager.pricePoint = unset;
        try {
            GLLib.saveRecord(FakeIapManager.storageKey, new byte[0]);
        }
        catch (RecordStoreException e) {
            GLLib.printException(e);
        }
    }
    
    /**
     * Goes back to state 10 when the feed is already loaded, so only a missing feed forces a
     * reload from state 0.
     */
    public static void reset() {
        clearState();
        if (FakeIapManager.feedReady) {
            FakeIapManager.state = 10;
        }
        else {
            FakeIapManager.state = 0;
        }
    }
    
    /**
     * language must be non-null. Changing it drops the loaded feed so the next wait reloads it
     * with the new lang parameter. Items already built keep their old terms until initFeed runs
     * again.
     */
    public static void setLanguage(final String language) {
        
        if (FakeIapManager.language != null) {
            FakeIapManager.feedReady = false;
            FakeIapManager.state = 0;
        }
        // Stored in lower case because it is inserted into the feed query.
        FakeIapManager.language = language.toLowerCase();
        final String uppercase = language.toUpperCase();
        for (int i = 0; i < FakeIapManager.termsTable.length; ++i) {
            if (FakeIapManager.termsTable[i][0].equals(uppercase)) {
                for (int j = 0; j < FakeIapManager.fakeItemTable.length; ++j) {
                    FakeIapManager.fakeItemTable[j][4] = FakeIapManager.termsTable[i][1];
                }
                break;
            }
        }
    }
    
    public static void waitForFeed() {
        if (FakeIapManager.feedReady) {
            // Feed ready is reported first, and a pending request then overrides it with state 2.
            setResult(10);
            if (FakeIapManager.requestSent) {
                setResult(2);
            }
        }
        else if (FakeIapManager.state != 9) {
            log("FakeIAPLib:: GetFeed----------- just show location of IAP_GetFeed ----------()");
            log("\n\n **************** IAP_WAITING_FOR_FEED ****************\n\n");
            // The state != 9 guard keeps repeated calls from starting a second timeout thread.
            setResult(9);
            new Thread(new IapTimeoutTask()).start();
        }
    }
    
    public static void initFeed() {
        log("FakeIAPLib:: Init_Feed");
        // The feed is fetched only when both URL and query properties are non-empty; otherwise the
        // built-in table is used.
        // The setting iap.feed.url points the feed at another server.
        final String feedUrl = System.getProperty("iap.feed.url", GameActivity.instance.getAppProperty("IAP-DynamicFeedURL"));
        String feedQuery = GameActivity.instance.getAppProperty("IAP-Feed-Query");
        final String testerImei = GameActivity.instance.getAppProperty("IAP-Feed-Imei");
        if (feedUrl != null && feedQuery != null && !feedUrl.equals("") && !feedQuery.equals("")) {
            if (testerImei != null && !testerImei.equals("")) {
                feedQuery = feedQuery + "&tester_imei=" + testerImei;
            }
            // The query must contain "&lang=". Only that parameter's value is replaced, e.g.
            // "a=1&lang=en&b=2" becomes "a=1&lang=vi&b=2" for language "vi".
            final int langStart = feedQuery.indexOf("&lang=");
            int langEnd = feedQuery.indexOf("&", langStart + 1);
            // the lang parameter may be the last one in the query
            if (langEnd == -1) {
                langEnd = feedQuery.length();
            }
            final String query = feedQuery.substring(0, langStart) + "&lang=" + FakeIapManager.language + feedQuery.substring(langEnd, feedQuery.length());
            log(new StringBuffer().append("FakeIAPLib:: Feed Url:").append(feedUrl).append("?").append(query).toString());
            FakeIapManager.feedLoader.connect(feedUrl, "?" + query);
            long lastLogTime = 0;
            // Blocks the calling thread, polling every 50 ms and logging at most every 1.5 s,
            // until the loader finishes.
            while (FakeIapManager.feedLoader.isRunning()) {
                try { Thread.sleep(50); } catch (Exception ex) {}
                if (GLLib.getCurrentTime() - lastLogTime > 1500L) {
                    log("[sendProfileRequest]Waiting for response");
                    lastLogTime = GLLib.getCurrentTime();
                }
            }
            log(new StringBuffer().append("IAP Request link:").append(FakeIapManager.feedLoader.toString()).toString());
            log(new StringBuffer().append("IAP Response:").append(FakeIapManager.feedLoader.redirectUrl).toString());
            // With no response, items stays as it was, possibly null.
            if (FakeIapManager.feedLoader.redirectUrl != null) FakeIapManager.items = parseFeed(FakeIapManager.feedLoader.redirectUrl);
        }
        else {
            log("FakeIAPLib:: Feed Url is null, use fake IAP.");
            FakeIapManager.items = new ProductInfo[FakeIapManager.fakeItemTable.length];
            for (int i = 0; i < FakeIapManager.fakeItemTable.length; ++i) {
                final ProductInfo productInfo = new ProductInfo();
                productInfo.type = FakeIapManager.fakeItemTable[i][0];
                productInfo.price = FakeIapManager.fakeItemTable[i][1];
                // The old price is two thirds of the real one, e.g. 15000 gives 10000.
                productInfo.oldPrice =  "" + (int)(Float.parseFloat(productInfo.price) * 2.0f / 3.0f);
                productInfo.currency = FakeIapManager.fakeItemTable[i][2];
                productInfo.discount = "30";
                productInfo.pricePoint = FakeIapManager.fakeItemTable[i][3];
                // Name is type and price point, e.g. "Cash_4".
                productInfo.name = productInfo.type + "_" + productInfo.pricePoint;
                productInfo.terms = FakeIapManager.fakeItemTable[i][4];
                // Formatted price is price plus currency, e.g. "15000VND".
                productInfo.formattedPrice = productInfo.price + productInfo.currency;
                productInfo.amount = FakeIapManager.fakeItemTable[i][5];
                // The old amount is half the amount, e.g. "300" gives 150.
                productInfo.oldAmount = "" + (int)(Float.parseFloat(productInfo.amount) / 2.0f);
                FakeIapManager.items[i] = productInfo;
            }
        }
        FakeIapManager.feedLoadTime = GLLib.getCurrentTime();
        if (!FakeIapManager.promoInfo.promoEndTime.equals("")) {
            // The time left in ms is the promo end less the server time. A promo ending two
            // hours after server time gives 7200000. Both are parsed in the same time zone, so
            // the offset cancels.
            FakeIapManager.promoInfo.timeLeft = parseDate(FakeIapManager.promoInfo.promoEndTime) - parseDate(FakeIapManager.promoInfo.serverTime);
        }
        else {
            FakeIapManager.promoInfo.timeLeft = 0L;
        }
    }
    
    public static void resendRequest() {
        sendRequest(FakeIapManager.pricePoint, FakeIapManager.itemType);
    }
    
    public static boolean isRedeemShown() {
        final String value = GameActivity.instance.getAppProperty("IAP-Show-Redeem");
        // Only the exact value "1" turns the redeem screen on.
        return value != null && !value.equals("") && value.equals("1");
    }
    public static boolean checkSilentUnlock() {
        boolean b = false;
        // Nothing unlocks while requestTimestamp is 0, or before 5000 ms have passed. With the
        // redeem screen on, silentUnlockTimeout (10000 ms by default) must also pass. Example: a
        // request at time T unlocks at T+5000 without redeem, or moves to request-sent at T+10000
        // with it.
        if (GLLib.getCurrentTime() >= FakeIapManager.requestTimestamp + 5000L && FakeIapManager.requestTimestamp != 0L && (!isRedeemShown() || GLLib.getCurrentTime() >= FakeIapManager.requestTimestamp + FakeIapManager.silentUnlockTimeout)) {
            if (isRedeemShown()) {
                GLLib.debugLog("\n\n **************** IAP_REQUEST_SENT ****************\n\n");
                setResult(2);
                FakeIapManager.requestSent = true;
                saveState();
            }
            else {
                GLLib.debugLog("\n\n **************** IAP_ITEM_PURCHASED ****************\n\n");
                setResult(7);
                // Only a purchase returns true; the request-sent path returns false even though it
                // changes state.
                b = true;
            }
        }
        else {
            GLLib.debugLog("\n\n -------------------- ItemUnlockedSilent: locked ------------------n\n");
        }
        return b;
    }
    public static int checkState() {
        // Dropping items makes the next findItem reload the feed.
        if (GLLib.resetIapFeed) {
            FakeIapManager.items = null;
        }
        // The value returned is the state before this call, so a purchase (7) is reported once and
        // then cleared to 0.
        final int state = FakeIapManager.state;
        if (FakeIapManager.state == 7) {
            setResult(0);
        }
        else {
            if (FakeIapManager.state == 1) {
                log("\n\n **************** IAP Waiting.... ****************\n\n");
            }
            if (FakeIapManager.state == 12) {
                GLLib.debugLog("\n\n **************** Trying to Silent Unlock ****************\n\n");
                // The silent unlock attempt is settled here only when less than 5000 ms have
                // passed or no timestamp exists.
                if (GLLib.getCurrentTime() < FakeIapManager.requestTimestamp + 5000L || FakeIapManager.requestTimestamp == 0L) {
                    if (isRedeemShown()) {
                        GLLib.debugLog("\n\n **************** Silent Unlock failed switch to IAP_REQUEST_SENT ****************\n\n");
                        setResult(2);
                        FakeIapManager.requestSent = true;
                        saveState();
                    }
                    else {
                        GLLib.debugLog("\n\n **************** IAP_ITEM_PURCHASED ****************\n\n");
                        setResult(7);
                    }
                }
            }
        }
        return state;
    }
    
    public static int getError() {
        return 0;
    }
    
    public static String getReceipt() {
        return null;
    }
    
    public static String getPayload() {
        return null;
    }
    
    /**
     * Only 12345 is accepted, and success moves straight to the purchased state.
     */
    public static boolean verifyCode(final int code) {
        if (code == 12345) {
            GLLib.debugLog("\n\n **************** Verify code success with fake code: 12345 ****************\n\n");
            setResult(7);
            return true;
        }
        GLLib.debugLog("\n\n **************** Verify code failed, please use fake code: 12345 ****************\n\n");
        return false;
    }
    
    public static void sendRequest(final int pricePoint, final String itemType) {
        FakeIapManager.pricePoint = pricePoint;
        FakeIapManager.itemType = itemType;
        log("\n\n **************** FAKE_IAP::IAP_REQUEST_WAITING ****************\n\n");
        log(new StringBuffer().append("FakeIAPLib:: SendRequest: pricePoint = ").append(pricePoint).append("   itemType = ").append(itemType).toString());
        // State 1 is the waiting state logged in checkState. The started task runs on its own
        // thread.
        setResult(1);
        new Thread(new IapSilentReadyTask()).start();
    }
    
    public static String getSmsCode(final int pricePoint, final String type) {
        return "sms_2d";
    }
    
    public static String getTestCode(final int pricePoint, final String type) {
        return "123456789";
    }
    
    public static String getTnc(final int pricePoint, final String type) {
        return findItem(pricePoint, type).terms;
    }
    
    public static long getAmount(final int pricePoint, final String type) {
        final ProductInfo item = findItem(pricePoint, type);
        long amount;
        // An item whose type is empty yields 0 instead of parsing its amount.
        if (item.type.equals("")) {
            amount = 0;
        }
        else {
            // The amount must be an integer.
            amount = Integer.parseInt(item.amount);
        }
        return amount;
    }
    
    public static String getFormattedPrice(final int pricePoint, final String type) {
        return findItem(pricePoint, type).formattedPrice;
    }
    
    public static String[] getExtraData(final int pricePoint, final String type) {
        return null;
    }
    
    public static float getPriceValue(final int pricePoint, final String type) {
        try {
            // Any parse failure of the price gives 0.
            return Float.parseFloat(findItem(pricePoint, type).price);
        }
        catch (Exception ex) {
            return 0.0f;
        }
    }
    
    public static long getDuration(final int pricePoint, final String type) {
        return 0;
    }
    
    public static void setResult(final int state) {
        FakeIapManager.state = state;
    }
    
    /**
     * Discards its argument; output only comes from the GLLib.debugLog calls.
     */
    public static void log(final String s) {
    }
    public static boolean isSilentWorking() {
        // Reads the stored record first, so the answer reflects what a previous session saved.
        loadState();
        return FakeIapManager.requestSent;
    }
    
    static ProductInfo[] parseFeed(final String s) {
        // At most 50 content blocks fit in the working array.
        final int maxItems = 50;
        final ProductInfo[] parsed = new ProductInfo[maxItems];
        int searchFrom = 0;
        final int[] cursor = new int[2];
        // This cursor is shared, so server_time is searched only after promo_endtime's closing
        // "<". A missing promo_endtime leaves the search at the start.
        final String promoEnd = extractTag(s, "<promo_endtime>", "<", cursor);
        if (!promoEnd.equals("")) {
            FakeIapManager.promoInfo.promoEndTime = promoEnd;
        }
        else {
            FakeIapManager.promoInfo.promoEndTime = "";
        }
        final String serverTime = extractTag(s, "<server_time>", "<", cursor);
        if (!serverTime.equals("")) {
            FakeIapManager.promoInfo.serverTime = serverTime;
        }
        else {
            FakeIapManager.promoInfo.serverTime = "";
        }
        int count = 0;
        int start;
        while ((start = s.indexOf("<content id=", searchFrom)) != -1) {
            final int end;
            // Every content block needs a closing "</content>". The next search resumes from that
            // point.
            searchFrom = (end = s.indexOf("</content>", start + "<content id=".length()));
            parsed[count] = parseItem(s.substring(start, end));
            ++count;
        }
        final ProductInfo[] sorted = new ProductInfo[count];
        for (int i = 0; i < count; ++i) {
            sorted[i] = parsed[i];
        }
        //sort by price point
        for (int j = 0; j < count - 1; ++j) {
            if (sorted[j].pricePoint.equals("")) {
                // An empty price point becomes "-1" so parseInt accepts it, and it sorts ahead of
                // real price points.
                sorted[j].pricePoint = "-1";
            }
            for (int k = j + 1; k < count; ++k) {
                if (sorted[k].pricePoint.equals("")) {
                    sorted[k].pricePoint = "-1";
                }
                if (Integer.parseInt(sorted[j].pricePoint) > Integer.parseInt(sorted[k].pricePoint)) {
                    final ProductInfo productInfo = sorted[j];
                    sorted[j] = sorted[k];
                    sorted[k] = productInfo;
                }
            }
        }
        return sorted;
    }
    
    static ProductInfo parseItem(final String s) {
        final int[] cursor = new int[2];
        final ProductInfo productInfo = new ProductInfo();
        // The cursor moves past each match, so tags are read in this order. old_amount must come
        // before amount, or "amount\">" would match inside "old_amount\">". A tag that is absent
        // leaves the field empty and the cursor where it was.
        productInfo.type = extractTag(s, "type=\"", "\">", cursor);
        productInfo.name = extractTag(s, "name\"><![CDATA[", "]]>", cursor);
        productInfo.oldAmount = extractTag(s, "old_amount\">", "<", cursor);
        productInfo.amount = extractTag(s, "amount\">", "<", cursor);
        productInfo.oldPrice = extractTag(s, "old_price\">", "<", cursor);
        productInfo.discount = extractTag(s, "effective_discount\">", "<", cursor);
        productInfo.pricePoint = extractTag(s, "<price_point>", "<", cursor);
        productInfo.price = extractTag(s, "<price>", "<", cursor);
        productInfo.currency = extractTag(s, "<currency>", "<", cursor);
        productInfo.formattedPrice = extractTag(s, "<formatted_price><![CDATA[", "]]>", cursor);
        productInfo.terms = extractTag(s, "<tnc><![CDATA[", "]]>", cursor);
        return productInfo;
    }
    
    // cursor[1] is where the search starts; on a match cursor holds the bounds of the value
    static String extractTag(final String s, final String open, final String close, final int[] cursor) {
        // The closing marker must follow the opening one in s. No match returns "" and leaves
        // cursor untouched.
        final int index = s.indexOf(open, cursor[1]);
        String substring;
        if (index != -1) {
            cursor[0] = index + open.length();
            cursor[1] = s.indexOf(close, cursor[0]);
            substring = s.substring(cursor[0], cursor[1]);
        }
        else {
            substring = "";
        }
        return substring;
    }
    
    public static ProductInfo findItem(final int pricePoint, final String type) {
        // Loads the feed on first use, which blocks until the request ends.
        if (FakeIapManager.items == null) {
            initFeed();
        }
        // Type matches ignoring case. Every item's price point must parse as an integer.
        final String lowerCase = type.toLowerCase();
        for (int i = 0; i < FakeIapManager.items.length; ++i) {
            if (Integer.parseInt(FakeIapManager.items[i].pricePoint) == pricePoint && FakeIapManager.items[i].type.toLowerCase().equals(lowerCase)) {
                return FakeIapManager.items[i];
            }
        }
        // No match returns a new ProductInfo rather than null.
        return new ProductInfo();
    }
    
    public static int findPricePointIndex(final int index, final String type) {
        int result;
        // Unlike findItem, this never loads the feed, so it returns -1 until items exist.
        if (FakeIapManager.items == null) {
            result = -1;
        }
        else {
            final String lowerCase = type.toLowerCase();
            ProductInfo found = null;
            int matched = 0;
            // index is zero-based among items of the type. Since the feed is sorted, Coin index 2
            // in the built-in table gives price point 3.
            for (int i = 0; i < FakeIapManager.items.length && found == null; ++i) {
                if (FakeIapManager.items[i].type.toLowerCase().equals(lowerCase)) {
                    // Cash and Coin items are picked by position, any other type by its first match
                    if (index == matched || !type.equals("Coin") && !type.equals("Cash")) {
                        found = FakeIapManager.items[i];
                    }
                    ++matched;
                }
            }
            // Returns -1 when no item matches.
            result = found != null ? Integer.parseInt(found.pricePoint) : -1;
        }
        return result;
    }
    
    /**
     * Expects "yyyy-MM-dd HH:mm:ss" by fixed positions and ignores the separator characters. An
     * empty string gives 0.
     */
    protected static long parseDate(final String s) {
        long time;
        if (s.equals("")) {
            time = 0L;
        }
        else {
            final Calendar calendar = Calendar.getInstance();
            // MONTH is zero-based, hence the -1.
            calendar.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(s.substring(5, 7)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
            calendar.set(Calendar.SECOND, Integer.parseInt(s.substring(17, 19)));
            // Milliseconds are cleared, since Calendar.getInstance() starts from the current time.
            calendar.set(Calendar.MILLISECOND, 0);
            time = calendar.getTime().getTime();
        }
        return time;
    }
}
