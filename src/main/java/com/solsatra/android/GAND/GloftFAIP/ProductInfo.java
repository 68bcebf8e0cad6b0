package com.solsatra.android.GAND.GloftFAIP;

/**
 * One item of the billing feed. Every field starts empty.
 */
public class ProductInfo
{
    public String type = "";
    public String name = "";
    public String oldAmount = "";
    public String amount = "";
    public String oldPrice = "";
    public String discount = "";
    public String pricePoint = "";
    public String price = "";
    public String currency = "";
    public String formattedPrice = "";
    public String terms = "";
}
