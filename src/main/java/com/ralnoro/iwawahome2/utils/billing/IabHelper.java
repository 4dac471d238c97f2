/*
 * Turns a billing response code into a "code:text" string for messages and logs. Codes 0 to 8
 * index the store table directly. Codes -1000 down to -1010 index the helper table by their
 * distance below -1000. Every other code gives "Unknown response".
 */
package com.ralnoro.iwawahome2.utils.billing;

/**
 * Texts of the billing response codes: 0..8 come from the store, the negative ones from this
 * app's billing helper (PurchaseManager).
 */
public class IabHelper {

    private static final String[] STORE_RESPONSES = {
            "OK",                         // 0
            "User canceled",              // 1
            "Service unavailable",        // 2
            "Billing unavailable",        // 3
            "Item unavailable",           // 4
            "Developer error",            // 5
            "Error",                      // 6
            "Item already owned",         // 7
            "Item not owned"              // 8
    };

    /**
     * Order matters here: position i holds the text of code -1000 - i.
     */
    private static final String[] HELPER_RESPONSES = {
            "Error",                              // -1000
            "Remote exception",                   // -1001
            "Bad response",                       // -1002
            "Signature verification failed",      // -1003
            "Send intent failed",                 // -1004
            "User cancelled",                     // -1005
            "Unknown purchase response",          // -1006
            "Missing token",                      // -1007
            "Unknown error",                      // -1008
            "Subscriptions not available",        // -1009
            "Invalid consumption attempt"         // -1010
    };

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < STORE_RESPONSES.length) {
            return code + ":" + STORE_RESPONSES[code];
        }
        // -1000 - code maps -1000 to 0 and -1010 to 10, so -1003 gives index 3, "Signature
        // verification failed". A code such as 9 or -999 lands outside 0..10 and falls through to
        // the unknown text.
        int index = -1000 - code;
        if (index >= 0 && index < HELPER_RESPONSES.length) {
            return code + ":" + HELPER_RESPONSES[index];
        }
        return code + ":Unknown response";
    }
}
