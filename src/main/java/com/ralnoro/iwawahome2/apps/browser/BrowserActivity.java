/*
 * Runs a restricted in-app web browser whose home page is a paged grid of allowed sites and whose
 * web page view is a WebView with a URL bar. Every URL, typed, tapped or followed from a link,
 * passes isUrlAllowed, which applies the active kid's web access mode: all, none, or only
 * whitelist matches. The whitelist comes from a LoaderManager loader and the URL suggestions from
 * a background thread; both reach handler2 on the main thread, which fills the autocomplete
 * adapter. viewMode and loadingState, together with the two history-clearing flags, decide what
 * the navigation buttons, the progress callbacks and page-finish callbacks do. At most one popup
 * WebView may exist; it is shown either as an overlay or in place of the main view.
 */
package com.ralnoro.iwawahome2.apps.browser;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.BrowserHistoryItem;
import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.ui.ConfirmDialog;
import com.ralnoro.iwawahome2.enums.WebAccessMode;
import com.ralnoro.iwawahome2.ui.ConfirmLayout;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.ui.widget.PagedAdapter;
import com.ralnoro.iwawahome2.ui.widget.VerticalViewPager;
import com.ralnoro.iwawahome2.utils.BitmapUtils;
import com.ralnoro.iwawahome2.utils.FaviconUtils;
import com.ralnoro.iwawahome2.utils.FilterableArrayAdapter;
import com.ralnoro.iwawahome2.utils.UrlFixer;
import com.ralnoro.iwawahome2.utils.WebsiteLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the loader callback for the whitelist and as the click listener for the toolbar
 * buttons.
 */
public class BrowserActivity extends ThemedHomeActivity implements LoaderManager.LoaderCallbacks<List<Favorite>>,
        View.OnClickListener {

    private static final String TAG2 = BrowserActivity.class.getSimpleName();
    /**
     * webView is created by the layout and lives as long as the activity; subWebView exists only
     * while a page-opened window is shown and is null otherwise.
     */
    private WebView webView, subWebView;
    private ViewGroup webPageContainer, innerContainer, normalView;
    private ViewGroup mainPage;
    private ImageView refreshButton, figureView, favicon;
    private ProgressBar pageProgressBar, loadingProgressBar;
    private FileChooser fileChooser;
    private AutoCompleteTextView urlInput;
    private String appCachePath;
    private View subWindowView;
    private VerticalViewPager whiteListPager;
    private PageAdapter pageAdapter;
    private List<Favorite> whiteList;
    private FilterableArrayAdapter<String> urlAdapter;
    private CookieManager cookieManager;

    /**
     * viewMode values: STATE_BROWSER is the whitelist home page and STATE_WEB_PAGE is the WebView.
     */
    private static final int STATE_BROWSER = 0;
    private static final int STATE_WEB_PAGE = 1;

    private int viewMode = STATE_BROWSER;

    /**
     * loadingState values, switched by showRefreshButton and showStopButton; they decide whether
     * the refresh button reloads or stops.
     */
    private static final int STATE_START = 0;
    private static final int STATE_LOADING = 1;

    private int loadingState = STATE_START;

    /**
     * suggestionUrls is the list handed to urlAdapter; urlSuggestions maps each suggested URL to
     * its stored history item for updating access times.
     */
    private List<String> suggestionUrls;
    private HashMap<String, BrowserHistoryItem> urlSuggestions;

    /**
     * Both flags start false. They let the two loads finish in either order while whitelist URLs
     * still enter the adapter ahead of the suggestions.
     */
    private boolean whiteListLoaded = false;
    private boolean suggestionsLoaded = false;

    /**
     * clearHistoryOnFinish is set when navigating away from the home page, and it clears history
     * once after the next page finishes. clearHistoryNow is set when a load is stopped from the
     * home page; the page is then discarded instead of shown.
     */
    private boolean clearHistoryOnFinish = false;
    private boolean clearHistoryNow = false;

    /**
     * Last URL that passed isUrlAllowed, in its fixed form; the "disallowed" dialog puts it back
     * into the URL bar.
     */
    private String pendingUrl = "";

    /**
     * True when the current sub-window is the overlay in innerContainer; false when it replaces
     * the main WebView. dismissSubWindow uses it to undo the right layout.
     */
    private boolean isSubWindowDialog;

    /**
     * Created as a field, so it is bound to the thread constructing the activity, the main thread,
     * and both messages run there. Message 1 comes from onLoadFinished (whitelist ready). Message
     * 2 comes from the suggestion thread.
     */
    private Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Whitelist ready: add its URLs first, then the suggestions if they arrived
                // earlier. In FORBID mode the loader is never started, so this message never comes
                // and suggestions are never added to the adapter.
                case 1: {
                    if (whiteList != null && whiteList.size() > 0) {
                        for (Favorite f : whiteList)
                            urlAdapter.add(f.getUrl());
                    }

                    if (suggestionsLoaded)
                        addSuggestionsToAdapter();

                    whiteListLoaded = true;
                    break;
                }
                // Suggestions ready: add them now only if the whitelist is already in the adapter;
                // if not, message 1 adds them later after the whitelist URLs.
                case 2: {
                    if (whiteListLoaded)
                        addSuggestionsToAdapter();
                    suggestionsLoaded = true;

                    urlAdapter.notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Set when a grid site with no saved favicon is opened; the next non-null icon received is
     * then written to disk and the flag is cleared.
     */
    private boolean faviconPending = false;
    /**
     * Favicon files already on disk. It is read on the main thread and appended to by
     * FaviconSaveThread inside a synchronized block.
     */
    private List<String> faviconPaths;
    private HashMap<String, String> faviconPathByUrl = new HashMap<String, String>();
    private String selectedUrl;

    /**
     * Client of the main WebView and of a non-dialog sub-window; it keeps the URL bar, progress
     * bar, refresh/stop button and history in step with page loads.
     */
    private final WebViewClient pageClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {

            urlInput.setText(url);
            CookieSyncManager.getInstance().resetSync();
            if (url.startsWith("file://")) {
                view.getSettings().setUseWideViewPort(false);
            }
            else {
                view.getSettings().setUseWideViewPort(true);
            }

            favicon.setImageResource(R.drawable.btn_appmoren04);

            showStopButton();
            pageProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.invalidate();
            showRefreshButton();
            pageProgressBar.setVisibility(View.INVISIBLE);
            // A load stopped from the home page is discarded: its history entry is dropped and the
            // favicon resets, so it cannot be reached by back or forward.
            if (clearHistoryNow) {
                view.clearHistory();
                favicon.setImageResource(R.drawable.btn_appmoren04);
            }

            // After the first page loaded from the home page, earlier history is dropped.
            // webView.canGoBack() is then false on that page, so goBack returns to the home page
            // instead of to an older session.
            if (!clearHistoryNow && clearHistoryOnFinish) {
                clearHistoryOnFinish = false;
                view.clearHistory();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation. A blocked link therefore leaves the current
            // page in place, and isUrlAllowed shows the matching dialog.
            return !isUrlAllowed(url);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (view.isShown())
                view.invalidate();
            super.onScaleChanged(view, oldScale, newScale);
        }

    };

    /**
     * Used only for dialog-style sub-windows: links in the popup are checked against the same
     * access rules as the main page.
     */
    private final WebViewClient subWindowPageClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return pageClient.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Chrome client for dialog-style sub-windows. It forwards progress and window requests to
     * chromeClient, so the popup moves the shared progress bar, and its own popup requests are
     * refused because subWebView is already set.
     */
    private final WebChromeClient subWindowChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            chromeClient.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            Log.d(TAG2, "create subWindow 1");
            return chromeClient.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView view) {
            Log.d(TAG2, "close subWindow 1");
            chromeClient.onCloseWindow(view);
        }

    };

    /**
     * Chrome client of the main WebView and of a non-dialog sub-window. It handles popups,
     * progress, storage quotas, favicons, file upload and full-screen custom views.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {

        // previousOrientation is restored when the custom view closes. customView, non-null only
        // while a full-screen view is showing, blocks a second one.
        private int previousOrientation;
        private View customView;
        private FrameLayout customViewContainer;
        private CustomViewCallback customViewCallback = null;

        // Sets or clears the window's full-screen flag. When leaving full screen it also resets
        // the custom view's system UI flags on API 11 and later.
        @SuppressLint("NewApi")
        private void setFullscreen(boolean enabled) {
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (enabled) {
                winParams.flags |= bits;
            }
            else {
                winParams.flags &= ~bits;
                if (android.os.Build.VERSION.SDK_INT >= 11 && customView != null) {
                    customView.setSystemUiVisibility(0);
                }
            }
            win.setAttributes(winParams);
        }

        // Gives the page a new WebView through the WebViewTransport in resultMsg and returns true.
        // It returns false, so that no window opens, when a sub-window already exists or the
        // request did not come from a user gesture.
        @SuppressLint("NewApi")
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            boolean result = false;
            Log.d(TAG2, "create subWindow, isDialog: " + dialog + ", userGesture: " + userGesture);
            if (subWebView != null) {
                // only one sub-window is supported
                Log.d(TAG2, "sub webView not null");
                return result;
            }

            if (!userGesture) {
                return result;
            }

            subWebView = new WebView(BrowserActivity.this);
            configureWebView(subWebView);
            // Dialog popups overlay the page inside innerContainer, and subWindowView, which holds
            // the close control, is shown. Other popups replace the main WebView: it is paused and
            // hidden, and the popup uses the main clients.
            if (dialog) {
                isSubWindowDialog = true;
                subWebView.getSettings().setDefaultTextEncodingName("utf-8");
                subWebView.setWebViewClient(subWindowPageClient);
                subWebView.setWebChromeClient(subWindowChromeClient);
                innerContainer.addView(subWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                subWindowView.setVisibility(View.VISIBLE);
            }
            else {
                isSubWindowDialog = false;
                subWebView.setWebViewClient(pageClient);
                subWebView.setWebChromeClient(this);
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    webView.onPause();
                }
                webView.setVisibility(View.INVISIBLE);
                webPageContainer.addView(subWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                subWindowView.setVisibility(View.GONE);
            }
            subWebView.requestFocus();
            // The new WebView must be placed in the transport and the message sent back; the
            // opening page only then gets its window.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(subWebView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView view) {
            // Only subWebView can be closed; a request from another view is logged, but
            // dismissSubWindow still closes any current sub-window.
            if (view != subWebView) {
                Log.e(TAG2, "Can't close the window");
            }
            dismissSubWindow();
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants the total used plus the estimate, for example 5 MB used and a 1 MB estimate
            // gives a 6 MB quota, so database writes are never refused.
            quotaUpdater.updateQuota(totalUsedQuota + estimatedSize);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            pageProgressBar.setProgress(newProgress);
            // A finished load (100) hides the bar. If the load started from the home page, it also
            // switches to the web page view, except after a stopped load, which clears the URL bar
            // instead.
            if (newProgress < 100) {
                pageProgressBar.setVisibility(View.VISIBLE);
            }
            else {
                pageProgressBar.setVisibility(View.INVISIBLE);
                if (viewMode == STATE_BROWSER) {
                    if (!clearHistoryNow) {
                        showWebPage();
                    }
                    else {
                        urlInput.setText("");
                        urlInput.requestFocus();
                    }
                }
            }
        }

        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Same rule as for databases: the new application cache quota is current use plus the
            // space needed.
            quotaUpdater.updateQuota(totalUsedQuota + spaceNeeded);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            // The icon is shown unless the load was stopped from the home page. If a grid site
            // without a saved favicon was opened, the icon is written on a background thread to
            // the path FaviconUtils gives for the view's current URL.
            if (icon != null) {
                if (!clearHistoryNow) {
                    favicon.setImageBitmap(icon);
                }

                if (faviconPending) {
                    faviconPending = false;
                    String faviconPath = FaviconUtils.getFaviconPath(BrowserActivity.this, view.getUrl());
                    FaviconSaveThread thread = new FaviconSaveThread(icon, faviconPath);
                    thread.start();
                }
            }
            else {
                faviconPending = false;
                favicon.setImageResource(R.drawable.btn_appmoren04);
            }
        }

        // The one- and two-argument overloads have no @Override; they match older WebView upload
        // callbacks and fill the missing arguments with empty strings.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "", "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, "");
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // A new FileChooser replaces any earlier one each time; onActivityResult and onDestroy
            // deliver the result to this latest instance.
            fileChooser = new FileChooser(BrowserActivity.this);
            fileChooser.openFileChooser(uploadMsg, acceptType, capture);
        }

        // The form WebView calls from API 21; the result goes through the same FileChooser.
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            fileChooser = new FileChooser(BrowserActivity.this);
            fileChooser.showFileChooser(filePathCallback, fileChooserParams);
            return true;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {

            // Only one custom view at a time: a second request is ended at once through its own
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            previousOrientation = getRequestedOrientation();
            view.setKeepScreenOn(true);

            // The custom view goes into a black container on the window's decor view, above the
            // whole layout. normalView is hidden, and the window goes full screen with the
            // orientation the page asked for.
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            customViewContainer = new BlackFrameLayout(BrowserActivity.this);
            customViewContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            decor.addView(customViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            customView = view;
            setFullscreen(true);
            normalView.setVisibility(View.INVISIBLE);

            customViewCallback = callback;
            setRequestedOrientation(requestedOrientation);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            onShowCustomView(view, getRequestedOrientation(), callback);
        }

        @Override
        public void onHideCustomView() {

            // normalView is made visible again even when no custom view is showing.
            normalView.setVisibility(View.VISIBLE);

            if (customView == null) {
                return;
            }

            setFullscreen(false);
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.removeView(customViewContainer);
            customViewContainer = null;
            customView = null;
            // The callback is told the view was hidden only after the container is removed and
            // full screen is cleared; the saved orientation is then restored.
            customViewCallback.onCustomViewHidden();
            setRequestedOrientation(previousOrientation);
        }

    };

    /**
     * Grid shape for the whitelist pages. updateGridLayout and onConfigurationChanged set these;
     * GridPageView and PageAdapter read them.
     */
    public int columns;
    public int itemsPerPage;
    private String webAccessMode;
    private String activeKidId;

    /**
     * Writes one favicon to disk off the main thread and records its path so it is not written
     * again.
     */
    private class FaviconSaveThread extends Thread {

        private Bitmap favicon;
        private String faviconPath;

        public FaviconSaveThread(Bitmap icon, String path) {
            this.favicon = icon;
            this.faviconPath = path;
        }

        @Override
        public void run() {
            // The path is checked before saving and added only after a successful save; a failed
            // save leaves it out, and a later visit may try again.
            if (!faviconPaths.contains(faviconPath)) {
                if (BitmapUtils.saveBitmap(favicon, Bitmap.CompressFormat.PNG, 80, faviconPath)) {
                    synchronized (faviconPaths) {
                        faviconPaths.add(faviconPath);
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Toolbar clicks act only when clickEnable() returns true.
        if (clickEnable()) {

            int id = v.getId();
            if (id == R.id.iv_home)
                goHome();
            else if (id == R.id.iv_backward)
                goBack();
            else if (id == R.id.iv_foreward)
                goForward();
            else if (id == R.id.iv_refresh)
                refresh();
            else if (id == R.id.iv_close) {
                hideSoftInput();
                finish();
            }

        }
    }

    /*
     * Load whitelist
     */
    @Override
    public Loader<List<Favorite>> onCreateLoader(int id, Bundle args) {
        // Loads the allowed sites for the active kid and access mode from the app database.
        return new WebsiteLoader(BrowserActivity.this, activeKidId, webAccessMode, getDatabase());
    }

    @Override
    public void onLoadFinished(Loader<List<Favorite>> loader, List<Favorite> items) {
        // Hides the loading spinner, rebuilds the grid pages from the new list and then posts
        // message 1 so the URL adapter gets the whitelist. The first list lets a LIMIT mode
        // intent URL load.
        loadingProgressBar.setVisibility(View.GONE);
        boolean first = whiteList == null;
        whiteList = items;
        String url = getIntent().getDataString();
        if (first && url != null && webAccessMode.equals(WebAccessMode.LIMIT.toString()))
            navigateTo(url);
        pageAdapter.notifyDataSetChanged();
        handler2.sendEmptyMessage(1);
    }

    @Override
    public void onLoaderReset(Loader<List<Favorite>> loader) {
        // With the list gone, PageAdapter.getCount becomes 0 and the grid empties.
        whiteList = null;
        pageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // From the home page Back leaves the activity; on a web page it steps back through
        // sub-window history, then closes the sub-window, then goes back in main history, then
        // returns home.
        if (viewMode == STATE_BROWSER) {
            finish();
        }
        else {
            goBack();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_browser);
        // Must run before setupViews: it sets webAccessMode and creates urlAdapter, which
        // setupViews, setupUrlInput and showHomePage use.
        stopHideBarsTimer();
        setupViews();

        // In FORBID mode the whitelist is never loaded, so the spinner is hidden at once and the
        // grid stays empty.
        if (!webAccessMode.equals(WebAccessMode.FORBID.toString())) {
            getSupportLoaderManager().initLoader(0, null, this);
        }
        else {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 results go to the current FileChooser, if there is one.
        if (requestCode == 4) {
            if (fileChooser != null)
                fileChooser.onResult(resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (subWebView != null && android.os.Build.VERSION.SDK_INT >= 11) {
            subWebView.onResume();
        }
        if (webView != null && android.os.Build.VERSION.SDK_INT >= 11) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Loading stops whenever the activity pauses, and on API 11 and later both WebViews are
        // paused too; onResume resumes them.
        if (subWebView != null) {
            subWebView.stopLoading();
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                subWebView.onPause();
            }
        }
        if (webView != null) {
            webView.stopLoading();
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                webView.onPause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An upload still waiting for a result gets result code 0 and no data, so the page's
        // callback is answered before the activity goes away.
        if (fileChooser != null && !fileChooser.isResultDelivered()) {
            fileChooser.onResult(0, null);
            fileChooser = null;
        }

        // The sub-window is removed and destroyed before the main WebView, and the icon database
        // opened in setupViews is closed last.
        dismissSubWindow();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        WebIconDatabase.getInstance().close();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 1, shown when a URL is outside the whitelist. On a web page it puts back the
            // last allowed URL with the cursor at its end; on the home page it clears the URL bar.
            case 1:
                dialog = new ConfirmDialog(this, R.string.disallowed, new ConfirmLayout.OnConfirmListener() {

                    @Override
                    public void onConfirm() {
                        if (viewMode == STATE_WEB_PAGE) {
                            urlInput.setText(pendingUrl);
                            urlInput.setSelection(pendingUrl.length());
                        }
                        else {
                            urlInput.setText("");
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                ((ConfirmDialog) dialog).setButtonVisible(true, false);
                break;
            // Dialog 2, shown for any URL in FORBID mode; confirming clears the URL bar.
            case 2:
                dialog = new ConfirmDialog(this, R.string.not_allow_internet, new ConfirmLayout.OnConfirmListener() {

                    @Override
                    public void onConfirm() {
                        urlInput.setText("");
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                ((ConfirmDialog) dialog).setButtonVisible(true, false);
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * Reads the active kid and access mode. With no active kid or an empty stored mode, the mode
     * defaults to FULL, so no kid means unrestricted browsing. It then creates the suggestion
     * list, adapter and map, starts loading suggestions and reads the saved favicon paths.
     */
    private void stopHideBarsTimer() {
        activeKidId = getDatabase().getActiveKidId();
        if (activeKidId != null)
            webAccessMode = getDatabase().getKidWebAccessMode(activeKidId);

        if (TextUtils.isEmpty(webAccessMode)) {
            webAccessMode = WebAccessMode.FULL.toString();
        }
        suggestionUrls = new ArrayList<String>();
        urlAdapter = new FilterableArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                suggestionUrls);
        urlSuggestions = new HashMap<String, BrowserHistoryItem>();
        showPermissionDialog();
        faviconPaths = FaviconUtils.getAllFaviconPath(this);
    }

    /**
     * Loads the active kid's URL suggestions on a new thread. The first 100 items are kept in
     * urlSuggestions and later ones are deleted from the database. Message 2 is always sent, even
     * with no kid or no items, so suggestionsLoaded always becomes true.
     */
    private void showPermissionDialog() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (activeKidId != null) {
                    List<BrowserHistoryItem> items = getDatabase().getKidUrlSuggestions(activeKidId);

                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            BrowserHistoryItem item = items.get(i);
                            // keep at most 100 suggestions, delete the rest
                            if (i < 100)
                                urlSuggestions.put(item.getUrl(), item);

                            else
                                getDatabase().deleteUrlSuggestion(item);
                        }
                    }
                }

                handler2.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Adds every suggestion URL to the adapter. urlSuggestions is a HashMap, so they appear in
     * hash order, not in database order.
     */
    private void addSuggestionsToAdapter() {
        if (urlSuggestions.size() > 0) {
            for (Iterator<Map.Entry<String, BrowserHistoryItem>> it = urlSuggestions.entrySet().iterator(); it
                    .hasNext();) {
                Map.Entry<String, BrowserHistoryItem> entry = it.next();
                urlAdapter.add(entry.getKey());
            }
        }
    }

    private void setupViews() {
        // The favicon database must be open before any WebView loads, or onReceivedIcon gets
        // nothing; CookieSyncManager must exist before onPageStarted calls resetSync.
        WebIconDatabase.getInstance().open(getDir("icons", 0).getPath());
        cookieManager = CookieManager.getInstance();
        CookieSyncManager.createInstance(this);
        cookieManager.setAcceptCookie(true);
        findViewById(R.id.iv_home).setOnClickListener(this);
        findViewById(R.id.iv_backward).setOnClickListener(this);
        findViewById(R.id.iv_foreward).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);

        favicon = (ImageView) findViewById(R.id.iv_favicon);
        refreshButton = (ImageView) findViewById(R.id.iv_refresh);
        refreshButton.setOnClickListener(this);
        figureView = (ImageView) findViewById(R.id.iv_figure);
        pageProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingProgressBar = (ProgressBar) findViewById(R.id.progress_bar1);
        urlInput = (AutoCompleteTextView) findViewById(R.id.actv_url);
        setupUrlInput(urlInput);
        mainPage = (ViewGroup) findViewById(R.id.rlyt_main_page);
        webPageContainer = (ViewGroup) findViewById(R.id.flyt_web_page);
        normalView = (ViewGroup) findViewById(R.id.llyt_normal_view);
        whiteListPager = (VerticalViewPager) findViewById(R.id.white_list_pager);

        updateGridLayout();

        pageAdapter = new PageAdapter(this);
        whiteListPager.setAdapter(pageAdapter);

        webView = (WebView) findViewById(R.id.webview);

        configureWebView(webView);
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(chromeClient);

        subWindowView = findViewById(R.id.subwindow);

        // The sub-window's close control goes through the same path as a page closing its own
        // window.
        findViewById(R.id.subwindow_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (subWebView != null) {
                    subWindowChromeClient.onCloseWindow(subWebView);
                }
            }
        });
        innerContainer = (ViewGroup) findViewById(R.id.inner_container);

        // A URL in the launching intent opens directly in the web page view. Because viewMode is
        // then already STATE_WEB_PAGE, navigateTo does not schedule clearing history for it. In
        // LIMIT mode it waits in onLoadFinished until the whitelist is there to check it.
        String url = getIntent().getDataString();
        if (url != null) {
            showWebPage();
            if (!webAccessMode.equals(WebAccessMode.LIMIT.toString()))
                navigateTo(url);
        }
        else {
            showHomePage();
        }
    }

    /**
     * Switches to the whitelist grid and pauses the main WebView without clearing its history, so
     * goBack and goForward from the home page can reveal the last page again. In FORBID mode a
     * picture replaces the grid.
     */
    private void showHomePage() {
        viewMode = STATE_BROWSER;
        hideSoftInput();
        showRefreshButton();
        webView.stopLoading();
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            webView.onPause();
        }
        webPageContainer.setVisibility(View.GONE);
        mainPage.setVisibility(View.VISIBLE);

        if (webAccessMode.equals(WebAccessMode.FORBID.toString())) {
            figureView.setVisibility(View.VISIBLE);
            whiteListPager.setVisibility(View.GONE);
        }
        else {
            figureView.setVisibility(View.GONE);
            whiteListPager.setVisibility(View.VISIBLE);
        }
        urlInput.setText("");
        favicon.setImageResource(R.drawable.btn_appmoren04);
    }

    /**
     * Only swaps views and mode; it neither loads nor resumes the WebView, so callers resume it
     * first when needed.
     */
    private void showWebPage() {
        viewMode = STATE_WEB_PAGE;
        webPageContainer.setVisibility(View.VISIBLE);
        mainPage.setVisibility(View.GONE);
    }

    private void setupUrlInput(AutoCompleteTextView urlInput) {
        // A threshold of 1 shows suggestions after the first typed character.
        urlInput.setThreshold(1);
        urlInput.setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.browser_url_dropdown_height));
        urlInput.setAdapter(urlAdapter);
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String url = v.getText().toString();
                // A known URL only gets its in-memory access time updated when it is in the
                // history; a whitelist URL has no history item. A new one is inserted
                // right after the whitelist entries, at index whiteList.size() or 0 before the
                // list loads, and stored in the map and database. Disallowed or empty input
                // records nothing.
                boolean valid = navigateTo(url);
                if (valid) {
                    if (suggestionUrls.contains(url)) {
                        if (urlSuggestions.containsKey(url))
                            urlSuggestions.get(url).setLastAccessTime(System.currentTimeMillis());
                    }
                    else {
                        int number = whiteList == null ? 0 : whiteList.size();
                        urlAdapter.insert(url, number);
                        BrowserHistoryItem item = new BrowserHistoryItem(url, activeKidId, null,
                                System.currentTimeMillis());
                        urlSuggestions.put(url, item);
                        getDatabase().insertUrlSuggestion(item);
                    }
                }
                return valid;
            }
        });

        urlInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion navigates without changing the suggestion history.
                FilterableArrayAdapter<?> adapter = (FilterableArrayAdapter<?>) parent.getAdapter();
                String url = (String) adapter.getItem(position);
                navigateTo(url);
            }
        });
    }

    /**
     * Created on first use and reused for every WebView configured afterwards.
     */
    private String getAppCachePath() {
        if (appCachePath == null) {
            appCachePath = getDir("appcache", 0).getPath();
        }
        return appCachePath;
    }

    /**
     * Undoes whichever layout onCreateWindow used. An overlay is simply removed. A replacement
     * window also resumes and shows the main WebView and puts its URL back in the URL bar. Either
     * way the sub-window is destroyed and focus returns to the main view. Does nothing when there
     * is no sub-window.
     */
    private void dismissSubWindow() {
        if (subWebView != null) {

            if (isSubWindowDialog) {
                innerContainer.removeView(subWebView);
                subWindowView.setVisibility(View.GONE);
                Log.d(TAG2, "dismiss SubWindow, dialog");
            }
            else {
                Log.d(TAG2, "dismiss SubWindow, not dialog");
                webPageContainer.removeView(subWebView);
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    webView.onResume();
                }
                urlInput.setText(webView.getUrl());
                webView.setVisibility(View.VISIBLE);
            }

            subWebView.destroy();
            subWebView = null;
            webView.requestFocus();
        }
    }

    /**
     * Applies the same drawing, storage, zoom, JavaScript and file access settings to the main
     * WebView and to each sub-window. Multiple windows and JavaScript-opened windows are enabled
     * so that popups reach onCreateWindow.
     */
    @SuppressLint("NewApi")
    private void configureWebView(WebView view) {
        view.setDrawingCacheBackgroundColor(0x00000000);
        view.setAnimationCacheEnabled(false);
        view.setDrawingCacheEnabled(true);
        view.setWillNotCacheDrawing(false);
        view.setAlwaysDrawnWithCacheEnabled(true);
        view.setScrollbarFadingEnabled(true);
        view.setSaveEnabled(true);

        WebSettings settings = view.getSettings();
        settings.setNeedInitialFocus(false);
        settings.setSupportMultipleWindows(true);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            settings.setEnableSmoothTransition(true);
            settings.setAllowContentAccess(false);
        }
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getAppCachePath());
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(getDir("databases", 0).getPath());
        settings.setGeolocationEnabled(false);
        // The two file-URL access settings exist only from API 16, so older versions keep their
        // defaults.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }

        settings.setLightTouchEnabled(false);
        settings.setSupportZoom(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf("MEDIUM"));
        settings.setBuiltInZoomControls(true);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
            settings.setAllowContentAccess(true);
        }
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (android.os.Build.VERSION.SDK_INT < 14) {
            settings.setTextSize(WebSettings.TextSize.NORMAL);
        }
        else {
            settings.setTextZoom(100);
        }
        settings.setPluginState(WebSettings.PluginState.ON);

        // Render priority is set only below API 18; a SecurityException from the call is ignored.
        if (android.os.Build.VERSION.SDK_INT < 18) {
            try {
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            }
            catch (SecurityException e) {
            }
        }

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);
    }

    /**
     * Acts only on a web page: any sub-window is closed before the home page is shown.
     */
    private void goHome() {
        if (viewMode == STATE_WEB_PAGE) {
            dismissSubWindow();
            showHomePage();
        }
    }

    private void goBack() {
        // From the home page, Back does not navigate: if the main WebView has history it is
        // resumed and shown again at its current page.
        if (viewMode == STATE_BROWSER) {
            if (webView.canGoBack()) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    webView.onResume();
                }
                showWebPage();
            }
        }
        else if (viewMode == STATE_WEB_PAGE) {
            if (subWebView != null) {
                if (subWebView.canGoBack()) {
                    subWebView.goBack();
                }
                else
                    dismissSubWindow();
            }
            else {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                else {
                    showHomePage();
                }
            }
        }
    }

    /**
     * Same pattern as goBack: from the home page it only reveals the paused page; on a web page it
     * moves forward in the sub-window when there is one, otherwise in the main WebView.
     */
    private void goForward() {
        if (viewMode == STATE_BROWSER) {
            if (webView.canGoForward()) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    webView.onResume();
                }
                showWebPage();
            }
        }
        else {
            if (subWebView != null) {
                if (subWebView.canGoForward()) {
                    subWebView.goForward();
                }
            }
            else if (webView.canGoForward()) {
                webView.goForward();
            }
        }
    }

    /**
     * Returns true when the URL was allowed and loading started. Loads always go to the main
     * WebView, so any sub-window is closed first. A blocked URL only moves the cursor to the end
     * of the URL bar.
     */
    private boolean navigateTo(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }

        hideSoftInput();
        if (isUrlAllowed(url)) {
            // Starting from the home page arms the one-time history clear and cancels any earlier
            // "stopped from home" state, and the paused WebView is resumed before loading.
            if (viewMode == STATE_BROWSER) {
                clearHistoryOnFinish = true;
                clearHistoryNow = false;
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    webView.onResume();
                }
            }
            dismissSubWindow();

            url = UrlFixer.fixUrlSchema(url);
            webView.loadUrl(url);
            webView.requestFocus();
            webView.requestFocusFromTouch();

        }
        else {
            urlInput.setSelection(urlInput.getText().length());
            return false;
        }

        return true;
    }

    /**
     * Does nothing on the home page while idle. Idle on a web page: reload. Loading: stop; if this
     * happens on the home page, clearHistoryNow makes the page-finish and progress callbacks
     * discard the partial page instead of showing it.
     */
    private void refresh() {
        if (viewMode != STATE_BROWSER || loadingState != STATE_START) {
            if (loadingState == STATE_START) {
                webView.reload();
            }
            else {
                if (viewMode == STATE_BROWSER) {
                    clearHistoryNow = true;
                }
                webView.stopLoading();
                showRefreshButton();
            }
        }
    }

    /**
     * These two methods are the only places loadingState changes, so the button icon and the state
     * always match.
     */
    private void showRefreshButton() {
        loadingState = STATE_START;
        refreshButton.setImageResource(R.drawable.btn_browser_refresh);
    }

    private void showStopButton() {
        loadingState = STATE_LOADING;
        refreshButton.setImageResource(R.drawable.btn_browser_stop);
    }

    /**
     * Decides whether a URL may load, showing dialog 1 or 2 when not. As a side effect it writes
     * the fixed URL into the URL bar unless a sub-window exists, and records each allowed URL in
     * pendingUrl.
     */
    private boolean isUrlAllowed(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }

        url = UrlFixer.fixUrlSchema(url);

        if (subWebView == null)
            urlInput.setText(url);

        if (webAccessMode.equals(WebAccessMode.FULL.toString())) {
            pendingUrl = url;
            return true;
        }
        else if (webAccessMode.equals(WebAccessMode.FORBID.toString())) {
            showDialog(2);
            return false;
        }
        else {
            boolean allowed = false;
            if (whiteList != null && whiteList.size() > 0) {
                for (Favorite f : whiteList) {
                    String u = f.getUrl();
                    if (u.equals(url)) {
                        allowed = true;
                        break;
                    }
                    else {
                        if (u.startsWith("http://")) {
                            u = u.substring("http://".length());
                        }
                        else if (u.startsWith("https://")) {
                            u = u.substring("https://".length());
                        }
                        else if (u.startsWith("file://")) {
                            u = u.substring("file://".length());
                        }
                        else if (u.startsWith("ftp://")) {
                            u = u.substring("ftp://".length());
                        }
                        if (u.startsWith("www.")) {
                            u = u.substring("www.".length());
                        }

                        if (matchesWhiteListEntry(url, u)) {
                            allowed = true;
                            break;
                        }
                    }
                }
            }

            if (allowed) {
                pendingUrl = url;
                return true;
            }
            else {
                showDialog(1);
                return false;
            }
        }
    }

    private static boolean matchesWhiteListEntry(String url, String entry) {
        if (entry == null || entry.length() == 0) {
            return false;
        }
        Uri target = Uri.parse(url);
        String host = target.getHost();
        if (TextUtils.isEmpty(host)) {
            String filePath = target.getPath();
            return "file".equalsIgnoreCase(target.getScheme()) && filePath != null && entry.startsWith("/")
                    && filePath.startsWith(entry);
        }
        host = host.toLowerCase(Locale.US);
        int slash = entry.indexOf('/');
        String entryHost = (slash < 0 ? entry : entry.substring(0, slash)).toLowerCase(Locale.US);
        String entryPath = slash < 0 ? "" : entry.substring(slash);
        // A query or fragment in the entry is cut off, so "example.com/kids?x=1" matches by the
        // path "/kids" only.
        int cut = entryPath.indexOf('?');
        if (cut >= 0) {
            entryPath = entryPath.substring(0, cut);
        }
        cut = entryPath.indexOf('#');
        if (cut >= 0) {
            entryPath = entryPath.substring(0, cut);
        }
        // The port counts only when the entry names one: with entry "example.com:8080", a URL on
        // port 8080 gives host "example.com:8080", which matches; without an explicit port in the
        // URL, the plain host is compared and fails.
        if (entryHost.indexOf(':') >= 0) {
            host = target.getPort() == -1 ? host : host + ":" + target.getPort();
        }
        if (entryHost.length() == 0 || !(host.equals(entryHost) || host.endsWith("." + entryHost))) {
            return false;
        }
        String path = target.getEncodedPath();
        if (TextUtils.isEmpty(path)) {
            path = "/";
        }
        return entryPath.length() == 0 || path.startsWith(entryPath);
    }

    /**
     * Portrait uses 2 columns and landscape 4, both with 8 sites per page (4 rows in portrait, 2
     * in landscape).
     */
    private void updateGridLayout() {
        if (isPortrait()) {
            columns = 2;
            itemsPerPage = 8;
        }
        else {
            columns = 4;
            itemsPerPage = 8;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientations other than portrait and landscape keep the previous grid shape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 4;
            itemsPerPage = 8;
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            columns = 2;
            itemsPerPage = 8;
        }

        // A new adapter is set so every page is rebuilt with the new column count and page size.
        pageAdapter = new PageAdapter(BrowserActivity.this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) whiteListPager.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        whiteListPager.setAdapter(pageAdapter);
    }

    /**
     * One pager page: a centered grid showing whitelist entries pageIndex*itemsPerPage up to the
     * next page start or the end of the list. With 8 per page, page 1 shows indices 8 to 15. With
     * an empty whitelist the page has no grid.
     */
    private class GridPageView extends RelativeLayout {

        private int pageIndex;

        public GridPageView(Context context, int page) {
            super(context);
            this.pageIndex = page;

            int total = whiteList == null ? 0 : whiteList.size();
            if (total > 0) {

                ArrayList<Favorite> items = new ArrayList<Favorite>();
                for (int i = pageIndex * itemsPerPage; i < pageIndex * itemsPerPage + itemsPerPage && i < total; i++) {
                    items.add(whiteList.get(i));
                }

                GridView view = new GridView(context);
                RelativeLayout.LayoutParams params;
                if (isPortrait()) {
                    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources()
                            .getDimensionPixelSize(R.dimen.browser_gridview_height_port));
                }
                else {
                    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources()
                            .getDimensionPixelSize(R.dimen.browser_gridview_height));
                }
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                int margin = getResources().getDimensionPixelSize(R.dimen.browser_gridview_horizontal_margin);
                params.setMargins(margin, 0, margin, 0);
                view.setLayoutParams(params);
                view.setVerticalScrollBarEnabled(false);
                view.setGravity(Gravity.CENTER);
                view.setNumColumns(columns);
                view.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.browser_gridview_vertical_spacing));
                view.setSelector(R.drawable.browser_thumbnail_selector);
                view.setDrawSelectorOnTop(true);
                view.setAdapter(new WhiteListAdapter(items));
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped position is mapped back to the whitelist index, for example
                        // page 1, position 2 gives index 10 with 8 per page.
                        Favorite item = whiteList.get(pageIndex * itemsPerPage + position);
                        selectedUrl = item.getUrl();
                        // The first visit to a site without a saved favicon sets faviconPending,
                        // so onReceivedIcon saves the icon; a site whose favicon file exists is
                        // recorded in faviconPathByUrl instead.
                        if (!faviconPathByUrl.containsKey(selectedUrl)) {
                            String newFaviconPath = FaviconUtils.getFaviconPath(BrowserActivity.this, selectedUrl);
                            if (newFaviconPath == null || !faviconPaths.contains(newFaviconPath)) {
                                faviconPending = true;
                            }
                            else
                                faviconPathByUrl.put(selectedUrl, newFaviconPath);
                        }
                        navigateTo(selectedUrl);
                    }

                });
                addView(view);
            }
        }
    }

    /**
     * Pages the whitelist grid: one GridPageView per itemsPerPage entries, created and removed as
     * the pager asks.
     */
    private class PageAdapter extends PagedAdapter {

        private Context context;

        public PageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            int total = whiteList == null ? 0 : whiteList.size();
            // Ceiling division: 10 entries at 8 per page give (10 + 7) / 8 = 2 pages; 0 entries
            // give 0.
            return (total + itemsPerPage - 1) / itemsPerPage;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GridPageView view = new GridPageView(context, position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public int getItemPosition(Object obj) {
            // The same value, -2, is returned for every page object.
            return -2;
        }
    }

    /**
     * Shows each favicon entry's name and URL in a grid cell; clicks are resolved through
     * whiteList by index, not through getItem.
     */
    private class WhiteListAdapter extends BaseAdapter {

        List<Favorite> items;

        public WhiteListAdapter(List<Favorite> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the ViewHolder stored in their tag, so the inner views are
            // looked up only when a cell is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gridview_browser_whitelist_item, parent, false);
                holder = new ViewHolder();
                holder.urlView = (TextView) convertView.findViewById(R.id.txt_url);
                holder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(items.get(position).getName());
            holder.urlView.setText(items.get(position).getUrl());

            return convertView;
        }

        private class ViewHolder {
            public TextView urlView;
            public TextView nameView;
        }
    }

    /**
     * Black full-screen holder for custom views. Returning true from onTouchEvent uses up every
     * touch that reaches it, so touches do not pass to the layout hidden underneath.
     */
    static class BlackFrameLayout extends FrameLayout {

        public BlackFrameLayout(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

    }
}
