package com.ralnoro.iwawahome2.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it, parsed from its JSON purchase data.
 */
public class BillingPurchase {

    public static final int STATE_PURCHASED = 0;

    private String sku;
    private String packageName;
    private int purchaseState;
    private String originalJson;
    private String signature;

    /**
     * A purchase known only by its SKU, for reporting a SKU that was not found.
     */
    public BillingPurchase(String sku) {
        this.sku = sku;
        this.purchaseState = -1;
    }

    public BillingPurchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "BillingPurchase:" + (originalJson != null ? originalJson : sku);
    }
}
