/*
 * Lets a web page's file input pick a file: it opens the system's content picker for result with
 * request code 4, which BrowserActivity.onActivityResult hands back to onResult. The page's
 * callback is answered exactly once, with the picked file, or with null when the pick is
 * cancelled or the activity goes away first.
 */
package com.ralnoro.iwawahome2.apps.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class FileChooser {

    private static final int REQUEST_FILE_CHOOSER = 4;

    private final Activity activity;
    /**
     * Callback of the older single-file upload (openFileChooser).
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Callback of the API 21+ upload (onShowFileChooser).
     */
    private ValueCallback<Uri[]> filePathCallback;
    private boolean resultDelivered;

    public FileChooser(Activity activity) {
        this.activity = activity;
    }

    /**
     * An empty accept type picks any file. The capture hint is not used: the picker lists the
     * apps that provide content, cameras included.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadCallback = uploadMsg;
        resultDelivered = false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
    }

    /**
     * The same for the API 21+ callback; the page's accept types come in the params' own intent.
     */
    public void showFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        filePathCallback = callback;
        resultDelivered = false;
        Intent intent = params.createIntent();
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
    }

    /**
     * Only the first call answers the page; later calls are ignored.
     */
    public void onResult(int resultCode, Intent data) {
        if (resultDelivered) {
            return;
        }
        resultDelivered = true;
        Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(result);
            uploadCallback = null;
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            filePathCallback = null;
        }
    }

    public boolean isResultDelivered() {
        return resultDelivered;
    }
}
