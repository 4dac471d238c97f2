/*
 * Stand-in for the Google Play in-app billing service (the Play Store's com.android.vending.billing
 * service, API 3), which is not available here. It answers as the store does for a user who has
 * bought nothing: billing is supported, no SKU is owned and every purchase is refused with
 * "billing unavailable". Only tests set paid: then a purchase succeeds at once (no store screen)
 * and the bought SKUs are reported as owned.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class InAppBillingService {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Set only by tests: purchases succeed and are then owned.
     */
    public static boolean paid = false;

    private static final ArrayList<String> ownedSkus = new ArrayList<String>();
    private static final ArrayList<String> ownedData = new ArrayList<String>();

    private InAppBillingService() {
    }

    public static int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    /**
     * The owned items: SKUs, purchase data and signatures, in three parallel lists.
     */
    public static synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                                   String continuationToken) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < ownedData.size(); i++) {
            signatures.add("");
        }
        result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>(ownedSkus));
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(ownedData));
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }

    /**
     * Buys sku. Refused (billing unavailable) unless paid; when paid the result carries the
     * purchase data directly.
     */
    public static synchronized Bundle buy(int apiVersion, String packageName, String sku,
                                          String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!paid) {
            result.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        long now = System.currentTimeMillis();
        String data = "{\"orderId\":\"TEST." + now + "\",\"packageName\":\"" + packageName
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + now
                + ",\"purchaseState\":0,\"developerPayload\":\"" + developerPayload
                + "\",\"purchaseToken\":\"token." + now + "\"}";
        if (!ownedSkus.contains(sku)) {
            ownedSkus.add(sku);
            ownedData.add(data);
        }
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putString(INAPP_PURCHASE_DATA, data);
        result.putString(INAPP_DATA_SIGNATURE, "");
        return result;
    }
}
