package com.ralnoro.iwawahome2.utils.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the store reports as owned, by SKU.
 */
public class BillingInventory {

    private final Map<String, BillingPurchase> purchases = new HashMap<String, BillingPurchase>();

    public void addPurchase(BillingPurchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * The owned SKUs in a new list that the caller may change.
     */
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(purchases.keySet());
    }
}
