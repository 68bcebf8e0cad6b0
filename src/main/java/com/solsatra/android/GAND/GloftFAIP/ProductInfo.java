package com.solsatra.android.GAND.GloftFAIP;

/**
 * One item of the billing feed. Every field starts empty. FakeIapManager keeps its own layout in
 * them: imageUrl the price point, currency the price, description the currency, orderId the
 * amount, signature the old amount, price the old price, title the discount, purchaseToken the
 * formatted price and productId the terms.
 */
public class ProductInfo
{
    public String type = "";
    public String name = "";
    public String signature = "";
    public String orderId = "";
    public String price = "";
    public String title = "";
    public String imageUrl = "";
    public String currency = "";
    public String description = "";
    public String purchaseToken = "";
    public String productId = "";
}
