/*
 * Records purchased product ids in preferences, each under "pref_" plus the id, with the id
 * encrypted by CryptoUtil as the value; havePurchase decrypts that value and checks that it
 * matches. The encryption key is the device's ANDROID_ID or, when that is empty, a random UUID
 * kept under "pref_uuid".
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralnoro.registerlib.CryptoUtil;

import java.util.UUID;

public class PurchaseHelper {

    public static void savePurchase(Context context, String productId) {
        try {
            String sid = "pref_" + productId;
            String uuid = getOrCreateUuid(context);
            String content = productId;
            // Exceptions from encryption or saving are printed and swallowed, so the caller gets
            // no sign of a failed save.
            String enContent = CryptoUtil.des3Encoder(content, uuid);
            PrefsUtils.saveStringData(context, sid, enContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removePurchase(Context context, String productId) {
        String sid = "pref_" + productId;
        PrefsUtils.removeSharedPreferencesData(context, sid);
    }

    public static boolean havePurchase(Context context, String productId) {
        try {
            String sid = "pref_" + productId;
            if (!PrefsUtils.isContainsPreference(context, sid)) {
                return false;
            }

            String uuid = getOrCreateUuid(context);
            String enContent = PrefsUtils.loadStringData(context, sid);
            if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(enContent)) {
                String content = CryptoUtil.des3Decoder(enContent, uuid);
                // True only when the decrypted text equals productId; an empty key or stored
                // value, or any exception on the way, ends in false.
                return content.equals(productId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void savePurchaseType(Context context, String purchaseType) {
        PrefsUtils.saveStringData(context, "pref_purchase_type", purchaseType);
    }

    public static String getPurchaseType(Context context) {
        String purchaseType = PrefsUtils.loadStringData(context, "pref_purchase_type");
        // A missing type becomes "" so that callers need no null check.
        return purchaseType == null ? "" : purchaseType;
    }

    private static String getOrCreateUuid(Context context) {
        String uuid;
        if (PrefsUtils.isContainsPreference(context, "pref_uuid")) {
            uuid = PrefsUtils.loadStringData(context, "pref_uuid");
        } else {
            // ANDROID_ID is read again on each call and not saved. Only the random fallback is
            // stored, so later calls reuse that same UUID instead of making a new one that could
            // not decrypt earlier values.
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                PrefsUtils.saveStringData(context, "pref_uuid", uuid);
            }
        }

        return uuid;
    }
}
