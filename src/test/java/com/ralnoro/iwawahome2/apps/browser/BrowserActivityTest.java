/*
 * The kid's browser as the kid home starts it (by its component), with the kid and the sites
 * stored as the welcome form and the parent's internet screen store them, and the sites served by
 * a small HTTP server on the loopback address. Robolectric's WebView does not fetch pages: the
 * tests read the served page themselves and report the WebView's callbacks (page started/finished,
 * a followed link) the way a real WebView would.
 */
package com.ralnoro.iwawahome2.apps.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.BrowserHistoryItem;
import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.Gender;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.ui.ConfirmDialog;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;
import com.ralnoro.iwawahome2.utils.UrlFixer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Both shadows apply to every test here: the icon database shadow keeps the browser from needing a
 * WebView provider, and the dialog shadow routes showDialog through the framework's path.
 */
@Config(shadows = {BrowserActivityTest.ShadowWebIconDatabase.class, BrowserActivityTest.ShadowManagedDialogs.class})
public class BrowserActivityTest extends AppTestCase {

    /** The browser's entry in res/xml/configuration.xml, as the kid home launches it. */
    private static final String BROWSER_ENTRY =
            "com.ralnoro.iwawa.iwawahome_lite/com.ralnoro.iwawahome2.apps.browser.BrowserActivity";

    // A new server is created for each test on a free port and stopped after it.
    private HttpServer server;
    /** "127.0.0.1:port", the served sites' address without a scheme, as a parent types it. */
    private String host;
    // Set by seedKid; addSite stores each site's status for this id, so seedKid must run before
    // any addSite.
    private String kidId;

    @Before
    public void startSites() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The real port is known only after binding, so the host string is built from the bound
        // address.
        host = "127.0.0.1:" + server.getAddress().getPort();
        // The zoo page links once inside /zoo/ and once to /games/, which the link test uses as an
        // allowed and a refused link.
        serve("/zoo/", "<a href=\"/zoo/lions.html\">Lions</a> <a href=\"/games/\">Games</a>");
        serve("/zoo/lions.html", "Lions");
        serve("/library/", "Books");
        serve("/games/", "Games");
        // Contexts are registered first and the server starts last, so no request can arrive
        // before its handler exists.
        server.start();
    }

    @After
    public void stopSites() {
        // A delay of 0 stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private void serve(String path, final String body) {
        // HttpServer picks the context with the longest matching path prefix, so this handler also
        // receives unregistered paths below its own, such as /zoo/other.
        server.createContext(path, exchange -> {
            byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // Only the exact registered path gets 200; any deeper path the context caught gets
            // 404, still with the same body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals(path) ? 200 : 404,
                    bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    // Reads the served page over real HTTP, standing in for the fetch Robolectric's WebView does
    // not do.
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // The form the browser's loaded URLs are compared against: http, then host and port, then the
    // path.
    private String url(String path) {
        return "http://" + host + path;
    }

    // ----- seeding, as the welcome form and the parent's internet screen do -----

    /** The kid is made as the welcome form makes it; the mode and sites as the internet screen saves them. */
    private void seedKid(String mode) {
        // The kid gets the fields the welcome form sets, then becomes the active kid, which the
        // browser reads on start.
        Kid kid = new Kid();
        kid.setName("Ann");
        kid.setParentId(db().getParentId());
        kid.setPasswordType(PasswordType.NONE.toString());
        kid.setGender(Gender.GIRL.toString());
        kid.setBirthday("2017-03-01");
        kidId = db().insertKid(kid);
        db().setActiveKid(kidId);
        // Adds the kid home's default entries from res/xml/configuration.xml for the new kid.
        KidHomeUtils.addKidDefaultData(app(), db(), R.xml.configuration, kidId, "Ann");
        // The mode is one of "LIMIT", "FULL" or "FORBID", as the tests below use them.
        db().saveKidWebAccessMode(kidId, mode);
    }

    // A site carries a status per kid; in LIMIT only ENABLE sites are shown, while FULL also shows
    // a DISABLE one.
    private void addSite(String name, String address, AccessStatus status) {
        Favorite site = new Favorite();
        site.setName(name);
        // The address is stored with a scheme added, as the internet screen saves a typed host and
        // path.
        site.setUrl(UrlFixer.fixUrlSchema(address));
        site.addOrAlterAuthStatus(kidId, status.toString());
        db().insertWebsite(site);
    }

    private void seedLimitWithZooAndLibrary() {
        seedKid("LIMIT");
        addSite("Zoo", host + "/zoo/", AccessStatus.ENABLE);
        addSite("Library", host + "/library/", AccessStatus.ENABLE);
    }

    // ----- driving the browser -----

    private ActivityController<BrowserActivity> controller;

    /** Starts the browser with the intent the kid home's grid makes for an entry of this package. */
    private BrowserActivity openBrowser() {
        // The action, component and extras are those the kid home's grid sends for a launched
        // entry.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setComponent(ComponentName.unflattenFromString(BROWSER_ENTRY))
                .putExtra("app_name", "Browser")
                .putExtra("senca.iwawastore.intent.extra.LAUNCH_HOST", "iWawaHome");
        // The controller is kept so a test can pause, stop and destroy this browser before opening
        // the next one.
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        final BrowserActivity activity = controller.get();
        // The sites come from a loader and the history from a thread of their own.
        waitFor(() -> activity.findViewById(R.id.progress_bar1).getVisibility() == View.GONE);
        return activity;
    }

    // Polls for about ten seconds, 500 rounds of a 20 ms sleep followed by running the main
    // looper; a last idle and check after the loop let a condition that turned true during the
    // final sleep still pass. Any exception becomes an AssertionError, so the lambdas need no
    // throws clause.
    private static void waitFor(Callable<Boolean> done) {
        try {
            for (int i = 0; i < 500 && !done.call(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            ShadowLooper.idleMainLooper();
            assertTrue("timed out", done.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    // The client is the one the activity set on its WebView, read back through the shadow.
    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** What a real WebView reports for a page that loads: started, progress 100, finished. */
    private static void pageLoads(Activity activity, String url) {
        // The calls come in the order a real WebView makes them, and the history entry is pushed
        // last. That entry lets ShadowWebView's getUrl, goBack and goForward see the page.
        WebView view = webView(activity);
        ShadowWebView shadow = shadowOf(view);
        shadow.getWebViewClient().onPageStarted(view, url, null);
        shadow.getWebChromeClient().onProgressChanged(view, 100);
        shadow.getWebViewClient().onPageFinished(view, url);
        shadow.pushEntryToHistory(url);
        ShadowLooper.idleMainLooper();
    }

    /** The site names in the pager's grids. */
    private static List<String> shownSites(Activity activity) {
        // Returns an empty list while the pager is hidden, as in FORBID.
        List<String> names = new ArrayList<>();
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.white_list_pager);
        if (pager.getVisibility() != View.VISIBLE) {
            return names;
        }
        // Every pager page is a ViewGroup whose first child is the grid. Cells come straight from
        // the adapters, so sites on pages not laid out are counted too.
        for (int p = 0; p < pager.getChildCount(); p++) {
            GridView grid = (GridView) ((ViewGroup) pager.getChildAt(p)).getChildAt(0);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build a fresh cell for each position.
                View cell = grid.getAdapter().getView(i, null, grid);
                names.add(((TextView) cell.findViewById(R.id.txt_name)).getText().toString());
            }
        }
        return names;
    }

    // The click goes to the first page's grid, at the index the name has in shownSites.
    private static void clickSite(Activity activity, String name) {
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.white_list_pager))
                .getChildAt(0)).getChildAt(0);
        int position = shownSites(activity).indexOf(name);
        // performItemClick runs the grid's item click listener with the built cell, using the
        // position as the id too.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        ShadowLooper.idleMainLooper();
    }

    // onEditorAction with IME_ACTION_GO runs the bar's editor action listener, as the keyboard's
    // Go key does.
    private static void type(Activity activity, String address) {
        AutoCompleteTextView bar = (AutoCompleteTextView) activity.findViewById(R.id.actv_url);
        bar.setText(address);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until typing shows that many suggestions; the kid types again while the history is
     * still being read.
     */
    private static void waitForSuggestions(final AutoCompleteTextView bar, final String typed, final int count) {
        // Setting the text again filters again, since a filter run before the history thread
        // filled the adapter shows too few items.
        waitFor(() -> {
            if (bar.getAdapter().getCount() != count) {
                bar.setText(typed);
            }
            return bar.getAdapter().getCount() == count;
        });
    }

    /** The message of the confirm dialog showing now, or null. */
    private static String dialogMessage() {
        // getLatestDialog still returns a dialog after it is dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof ConfirmDialog) || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(R.id.confirm_text);
        // A dialog that shows but hides its message fails here.
        assertTrue(message.isShown());
        return message.getText().toString();
    }

    private static void confirmDialog() {
        // Needs a dialog to exist; it presses OK on the latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A toolbar tap; the toolbar takes one tap in 600 ms (BaseActivity.clickEnable), so that passes first. */
    private static void tap(Activity activity, int id) {
        // 610 ms is just past the 600 ms window, so every tap counts even when taps follow each
        // other.
        try {
            Thread.sleep(610);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String urlBar(Activity activity) {
        return ((TextView) activity.findViewById(R.id.actv_url)).getText().toString();
    }

    // The home page means the sites layout shows and the web page layout is gone; both must hold.
    private static boolean homePageShown(Activity activity) {
        return activity.findViewById(R.id.rlyt_main_page).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.flyt_web_page).getVisibility() == View.GONE;
    }

    // ----- one test per job -----

    @Test
    public void theKidSeesHerOwnSitesInLimitAllSitesInFullAndOnlyTheNoticeInForbid() {
        // Games is added as DISABLE so the three modes show different lists.
        seedLimitWithZooAndLibrary();
        addSite("Games", host + "/games/", AccessStatus.DISABLE);

        // Library comes before Zoo although Zoo was added first.
        assertEquals(Arrays.asList("Library", "Zoo"), shownSites(openBrowser()));

        // Each openBrowser builds a new activity that reads the mode afresh; earlier browsers are
        // left as they are.
        db().saveKidWebAccessMode(kidId, "FULL");
        assertEquals(Arrays.asList("Games", "Library", "Zoo"), shownSites(openBrowser()));

        db().saveKidWebAccessMode(kidId, "FORBID");
        BrowserActivity forbidden = openBrowser();
        // In FORBID the notice figure shows instead of the site grids.
        assertEquals(View.VISIBLE, forbidden.findViewById(R.id.iv_figure).getVisibility());
        assertTrue(shownSites(forbidden).isEmpty());
    }

    @Test
    public void openingASiteLoadsItAndALinkOutsideTheKidsSitesIsRefusedWithTheDialog() throws Exception {
        seedLimitWithZooAndLibrary();
        BrowserActivity browser = openBrowser();

        clickSite(browser, "Zoo");
        // Tapping a site loads its stored address, with the scheme the store added.
        assertEquals(url("/zoo/"), shadowOf(webView(browser)).getLastLoadedUrl());
        pageLoads(browser, url("/zoo/"));
        assertFalse(homePageShown(browser));

        // The page's links, as the kid taps them: the zoo's own page loads, the games are refused.
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(url("/zoo/")));
        List<String> hrefs = new ArrayList<>();
        while (links.find()) {
            hrefs.add(url(links.group(1)));
        }
        assertEquals(Arrays.asList(url("/zoo/lions.html"), url("/games/")), hrefs);
        // Under the WebViewClient contract, false lets the WebView load the link itself, with no
        // dialog.
        assertFalse(client(browser).shouldOverrideUrlLoading(webView(browser), hrefs.get(0)));
        assertNull(dialogMessage());
        pageLoads(browser, hrefs.get(0));

        // True means the browser handled the link itself: it is refused and the disallowed dialog
        // shows.
        assertTrue(client(browser).shouldOverrideUrlLoading(webView(browser), hrefs.get(1)));
        assertEquals(browser.getString(R.string.disallowed), dialogMessage());
        confirmDialog();
        assertNull(dialogMessage());
        // After the refusal the address bar still holds the last page allowed.
        assertEquals(hrefs.get(0), urlBar(browser));
    }

    @Test
    public void homeBackForwardRefreshAndCloseWork() {
        seedLimitWithZooAndLibrary();
        BrowserActivity browser = openBrowser();
        ShadowWebView web = shadowOf(webView(browser));
        clickSite(browser, "Zoo");
        pageLoads(browser, url("/zoo/"));
        pageLoads(browser, url("/zoo/lions.html"));

        tap(browser, R.id.iv_backward);
        assertEquals(1, web.getGoBackInvocations());
        // ShadowWebView's goBack moves within the history pageLoads pushed, so getUrl returns the
        // zoo page again.
        assertEquals(url("/zoo/"), webView(browser).getUrl());
        tap(browser, R.id.iv_foreward);
        assertEquals(url("/zoo/lions.html"), webView(browser).getUrl());

        // Refresh reloads a loaded page and stops one still loading.
        tap(browser, R.id.iv_refresh);
        assertEquals(1, web.getReloadInvocations());
        // onPageStarted marks the page as loading again, so the next refresh stops it and the
        // reload count stays at 1.
        client(browser).onPageStarted(webView(browser), url("/zoo/lions.html"), null);
        tap(browser, R.id.iv_refresh);
        assertEquals(1, web.getReloadInvocations());

        tap(browser, R.id.iv_home);
        assertTrue(homePageShown(browser));
        assertEquals(Arrays.asList("Library", "Zoo"), shownSites(browser));
        // Back from the home page shows the page left there.
        tap(browser, R.id.iv_backward);
        assertFalse(homePageShown(browser));

        tap(browser, R.id.iv_close);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aTypedAddressGetsItsSchemeLoadsAndIsOfferedFromHistoryNextTime() {
        seedLimitWithZooAndLibrary();
        BrowserActivity browser = openBrowser();
        type(browser, host + "/zoo/lions.html");
        assertEquals(url("/zoo/lions.html"), shadowOf(webView(browser)).getLastLoadedUrl());
        // The first browser is destroyed before the next one reads the history it recorded.
        controller.pause().stop().destroy();

        BrowserActivity next = openBrowser();
        AutoCompleteTextView bar = (AutoCompleteTextView) next.findViewById(R.id.actv_url);
        // The prefix "/zoo/l" matches only the address typed before, so one suggestion is
        // expected.
        waitForSuggestions(bar, host + "/zoo/l", 1);
        assertEquals(host + "/zoo/lions.html", bar.getAdapter().getItem(0));
        // The kid picks the offered address.
        bar.showDropDown();
        ShadowLooper.idleMainLooper();
        bar.setListSelection(0);
        // performCompletion takes the selected suggestion, and the browser loads it with the
        // scheme added.
        bar.performCompletion();
        assertEquals(url("/zoo/lions.html"), shadowOf(webView(next)).getLastLoadedUrl());
    }

    @Test
    public void anUploadGetsThePickedFileOnceAndNothingOnCancel() {
        seedLimitWithZooAndLibrary();
        BrowserActivity browser = openBrowser();
        clickSite(browser, "Zoo");
        pageLoads(browser, url("/zoo/"));
        WebChromeClient chrome = shadowOf(webView(browser)).getWebChromeClient();
        ShadowActivity shadow = shadowOf(browser);
        final List<Uri[]> answers = new ArrayList<>();
        // The callback stands in for the page; each call adds its answer to the list, so its size
        // counts the calls.
        ValueCallback<Uri[]> page = answers::add;

        // True means the browser takes the request and answers later.
        assertTrue(chrome.onShowFileChooser(webView(browser), page, new ImageParams()));
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(4, picker.requestCode);
        // The started intent carries the page's GET_CONTENT intent inside EXTRA_INTENT, as a
        // chooser intent does.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // One answer, with the picked Uri as a one-element array.
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        chrome.onShowFileChooser(webView(browser), page, new ImageParams());
        picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        // A cancel answers with null, not with an empty array.
        assertNull(answers.get(1));

        // A request still open when the browser closes is answered with nothing.
        chrome.onShowFileChooser(webView(browser), page, new ImageParams());
        controller.pause().stop().destroy();
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    // ----- the rules the jobs rest on -----

    @Test
    public void limitAllowsTheKidsSitesByHostPortAndPathOnly() {
        // Kids is stored with no scheme or path and with a www prefix; Games is the kid's DISABLE
        // site.
        seedKid("LIMIT");
        addSite("Zoo", host + "/zoo/", AccessStatus.ENABLE);
        addSite("Kids", "www.kids.example", AccessStatus.ENABLE);
        addSite("Games", host + "/games/", AccessStatus.DISABLE);
        BrowserActivity browser = openBrowser();
        WebViewClient client = client(browser);
        WebView view = webView(browser);

        // Allowed: paths under /zoo/, and Kids with or without www, over https, or on a subdomain.
        for (String allowed : new String[]{url("/zoo/"), url("/zoo/lions.html"), "http://kids.example/a",
                "https://www.kids.example/", "http://news.kids.example/"}) {
            assertFalse(allowed, client.shouldOverrideUrlLoading(view, allowed));
        }
        assertNull(dialogMessage());
        // Refused: a disabled site, a path that only starts with the same letters, another port,
        // no port, a host that merely begins or ends like kids.example.
        for (String refused : new String[]{url("/games/"), url("/zoology/"), "http://127.0.0.1:1/zoo/",
                "http://127.0.0.1/zoo/", "http://kids.example.evil/", "http://notkids.example/"}) {
            assertTrue(refused, client.shouldOverrideUrlLoading(view, refused));
            // Each refusal shows its own dialog; confirming it closes the dialog, so the next
            // check reads a fresh one.
            assertEquals(refused, browser.getString(R.string.disallowed), dialogMessage());
            confirmDialog();
        }
    }

    @Test
    public void anAddressHandedInInLimitLoadsOnceTheKidsSitesAreRead() {
        seedLimitWithZooAndLibrary();
        // The address comes in as ACTION_VIEW data instead of a site tap, without the grid's
        // extras.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url("/zoo/")))
                .setComponent(ComponentName.unflattenFromString(BROWSER_ENTRY));
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        final BrowserActivity browser = controller.get();
        waitFor(() -> browser.findViewById(R.id.progress_bar1).getVisibility() == View.GONE);
        // The handed-in address is one of the kid's sites, so it is loaded with no refusal dialog.
        assertEquals(url("/zoo/"), shadowOf(webView(browser)).getLastLoadedUrl());
        assertNull(dialogMessage());
    }

    @Test
    public void fullAllowsAnyAddressAndForbidRefusesAllWithItsOwnDialog() {
        seedKid("FULL");
        BrowserActivity browser = openBrowser();
        // In FULL an address that is no seeded site is allowed.
        assertFalse(client(browser).shouldOverrideUrlLoading(webView(browser), url("/games/")));
        type(browser, host + "/library/");
        assertEquals(url("/library/"), shadowOf(webView(browser)).getLastLoadedUrl());
        assertNull(dialogMessage());
        // The FULL browser is destroyed before the mode changes, so the next browser reads FORBID.
        controller.pause().stop().destroy();

        db().saveKidWebAccessMode(kidId, "FORBID");
        browser = openBrowser();
        type(browser, host + "/library/");
        assertEquals(browser.getString(R.string.not_allow_internet), dialogMessage());
        // Nothing at all is loaded in FORBID.
        assertNull(shadowOf(webView(browser)).getLastLoadedUrl());
        confirmDialog();
        // Confirming the notice clears the address bar.
        assertEquals("", urlBar(browser));
        assertTrue(client(browser).shouldOverrideUrlLoading(webView(browser), url("/games/")));
        // The one stored suggestion is the address typed in FULL; typing in FORBID added nothing.
        assertEquals(1, db().getKidUrlSuggestions(kidId).size());
    }

    @Test
    public void historyKeepsTheNewest100AndRecordsOnlyNewAllowedTypedAddresses() {
        seedLimitWithZooAndLibrary();
        // 101 entries with times 1000 to 1100, so /zoo/100 is the newest and /zoo/0 the oldest.
        for (int i = 0; i < 101; i++) {
            db().insertUrlSuggestion(new BrowserHistoryItem(host + "/zoo/" + i, kidId, null, 1000 + i));
        }
        BrowserActivity browser = openBrowser();
        AutoCompleteTextView bar = (AutoCompleteTextView) browser.findViewById(R.id.actv_url);
        // Waiting for the suggestions lets the history read finish; the store read afterwards
        // holds 100.
        waitForSuggestions(bar, host + "/zoo/", 101);
        List<BrowserHistoryItem> kept = db().getKidUrlSuggestions(kidId);
        assertEquals(100, kept.size());
        // The list runs newest first: index 99 is /zoo/1 at time 1001, and /zoo/0 at 1000 is
        // dropped.
        assertEquals(host + "/zoo/1", kept.get(99).getUrl());

        // A site's exact address and a refused one add nothing; a new allowed one is added once.
        type(browser, url("/zoo/"));
        assertEquals(url("/zoo/"), shadowOf(webView(browser)).getLastLoadedUrl());
        type(browser, host + "/games/");
        // /games/ is a DISABLE site, so typing it shows the disallowed dialog, which is confirmed.
        confirmDialog();
        type(browser, host + "/zoo/new");
        // Typed twice, the new address is still stored only once.
        type(browser, host + "/zoo/new");
        waitForSuggestions(bar, host + "/zoo/n", 1);
        assertEquals(host + "/zoo/new", bar.getAdapter().getItem(0));
        // 100 kept entries plus the one new address give 101.
        assertEquals(101, db().getKidUrlSuggestions(kidId).size());
    }

    /** A page's file input accepting pictures, as the WebView describes it. */
    private static class ImageParams extends WebChromeClient.FileChooserParams {
        /**
         * Fixed answers describing a single-file picture input that does not ask for the camera.
         */
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() {
            // The browser's picker wraps this intent, which the upload test finds inside
            // EXTRA_INTENT.
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        }
    }

    /**
     * Robolectric's showDialog asks only onCreateDialog(int); the framework asks
     * onCreateDialog(int, Bundle), which the browser implements. This runs the framework's own.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow belongs to.
         */
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct reflector calls Activity's real showDialog(int, Bundle), skipping this
            // shadow, so the framework's managed dialog code runs and calls onCreateDialog(int,
            // Bundle).
            return reflector(FrameworkDialogs.class, activity).showDialog(id, args);
        }

        @ForType(Activity.class)
        interface FrameworkDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }

    /** Robolectric has no WebView provider, so the favicon database the browser opens is a no-op. */
    @Implements(WebIconDatabase.class)
    public static class ShadowWebIconDatabase {
        /**
         * Every method is empty, so opening, closing and icon requests have no effect.
         */
        private static final WebIconDatabase NONE = new WebIconDatabase() {
            public void open(String path) { }
            public void close() { }
            public void removeAllIcons() { }
            public void requestIconForPageUrl(String url, IconListener listener) { }
            public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
            public void retainIconForPageUrl(String url) { }
            public void releaseIconForPageUrl(String url) { }
        };

        @Implementation
        protected static WebIconDatabase getInstance() {
            // Each call returns the same no-op instance, whatever the browser asks for.
            return NONE;
        }
    }
}
