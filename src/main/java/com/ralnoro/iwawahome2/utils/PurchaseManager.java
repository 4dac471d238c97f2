/*
 * In-app purchases through the Play billing service. Right after creation (once the caller has set
 * its listener) it checks that billing is supported, queries the owned items and reports whether
 * the no-ads item is owned. purchase buys an item; a purchase flow started through the store
 * screen comes back in handleActivityResult (request 1031). An owned or newly bought no-ads item
 * is stored with PurchaseHelper, which AdSupportActivity reads to leave the ads out.
 */
package com.ralnoro.iwawahome2.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.ralnoro.iwawahome2.utils.billing.BillingInventory;
import com.ralnoro.iwawahome2.utils.billing.BillingPurchase;
import com.ralnoro.iwawahome2.utils.billing.BillingResult;

import org.json.JSONException;

import java.util.List;

public class PurchaseManager {

    public static final String SKU_NO_MORE_ADS = "iwawahome.no_more_ads";
    public static final int PURCHASE_REQUEST_CODE = 1031;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final int RESULT_OK = 0;
    private static final int BAD_RESPONSE = -1002;
    private static final int USER_CANCELLED = -1005;
    private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Billing events, all on the main thread.
     */
    public interface PurchaseCallback {
        void onSetupFinished(BillingResult result);

        /**
         * inventory is null when the owned items could not be read.
         */
        void onQueryInventoryFinished(BillingInventory inventory);

        /**
         * The no-ads item is owned.
         */
        void onFindPurchase(BillingPurchase purchase);

        /**
         * The no-ads item is not owned; purchase carries only its SKU.
         */
        void onNotFindPurchase(BillingPurchase purchase);

        /**
         * purchase is null when the result is a failure.
         */
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    private Activity activity;
    private PurchaseCallback listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public PurchaseManager(Activity activity) {
        this.activity = activity;
        // posted, so the caller can set its listener first
        handler.post(new Runnable() {
            @Override
            public void run() {
                startSetup();
            }
        });
    }

    public void setOnPurchaseListener(PurchaseCallback listener) {
        this.listener = listener;
    }

    public void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
        listener = null;
        activity = null;
    }

    private void startSetup() {
        if (disposed) {
            return;
        }
        int response = InAppBillingService.isBillingSupported(API_VERSION,
                activity.getPackageName(), ITEM_TYPE_INAPP);
        BillingResult result = new BillingResult(response,
                response == RESULT_OK ? "Setup successful." : "Billing not supported.");
        if (listener != null) {
            listener.onSetupFinished(result);
        }
        if (result.isSuccess()) {
            queryInventory();
        }
    }

    private void queryInventory() {
        Bundle owned = InAppBillingService.getPurchases(API_VERSION, activity.getPackageName(),
                ITEM_TYPE_INAPP, null);
        BillingInventory inventory = null;
        if (owned.getInt(InAppBillingService.RESPONSE_CODE) == RESULT_OK) {
            inventory = new BillingInventory();
            List<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
            List<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            for (int i = 0; data != null && i < data.size(); i++) {
                try {
                    inventory.addPurchase(new BillingPurchase(data.get(i), signatures.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (listener != null) {
            listener.onQueryInventoryFinished(inventory);
        }
        if (inventory == null || listener == null) {
            return;
        }
        BillingPurchase noMoreAds = inventory.getPurchase(SKU_NO_MORE_ADS);
        if (isPurchaseValid(noMoreAds)) {
            savePurchase(noMoreAds);
            listener.onFindPurchase(noMoreAds);
        } else {
            listener.onNotFindPurchase(new BillingPurchase(SKU_NO_MORE_ADS));
        }
    }

    public void purchaseNoMoreAds() {
        purchase(SKU_NO_MORE_ADS);
    }

    /**
     * Buys sku; the outcome goes to onPurchaseFinished.
     */
    public void purchase(String sku) {
        Bundle result = InAppBillingService.buy(API_VERSION, activity.getPackageName(), sku,
                ITEM_TYPE_INAPP, activity.getPackageName());
        int response = result.getInt(InAppBillingService.RESPONSE_CODE);
        if (response != RESULT_OK) {
            finishWithFailure(response, "Unable to buy item");
            return;
        }
        finishPurchase(result.getString(InAppBillingService.INAPP_PURCHASE_DATA),
                result.getString(InAppBillingService.INAPP_DATA_SIGNATURE));
    }

    /**
     * Handles the result of the store's purchase screen; false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        if (data == null) {
            finishWithFailure(BAD_RESPONSE, "Null data in purchase result");
            return true;
        }
        int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
            finishPurchase(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA),
                    data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finishWithFailure(USER_CANCELLED, "User canceled");
        } else {
            finishWithFailure(response != RESULT_OK ? response : UNKNOWN_PURCHASE_RESPONSE,
                    "Purchase failed");
        }
        return true;
    }

    /**
     * A purchase counts when it is completed and was made for this app.
     */
    public boolean isPurchaseValid(BillingPurchase purchase) {
        return purchase != null
                && purchase.getPurchaseState() == BillingPurchase.STATE_PURCHASED
                && activity != null
                && activity.getPackageName().equals(purchase.getPackageName());
    }

    private void finishPurchase(String purchaseData, String signature) {
        BillingPurchase purchase;
        try {
            purchase = new BillingPurchase(purchaseData, signature);
        } catch (JSONException e) {
            finishWithFailure(BAD_RESPONSE, "Failed to parse purchase data");
            return;
        } catch (NullPointerException e) {
            finishWithFailure(BAD_RESPONSE, "No purchase data");
            return;
        }
        if (isPurchaseValid(purchase)) {
            savePurchase(purchase);
        }
        if (listener != null) {
            listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), purchase);
        }
    }

    private void finishWithFailure(int response, String message) {
        if (listener != null) {
            listener.onPurchaseFinished(new BillingResult(response, message), null);
        }
    }

    private void savePurchase(BillingPurchase purchase) {
        if (SKU_NO_MORE_ADS.equals(purchase.getSku())) {
            PurchaseHelper.savePurchase(activity, "NO_MORE_ADS");
        }
    }
}
