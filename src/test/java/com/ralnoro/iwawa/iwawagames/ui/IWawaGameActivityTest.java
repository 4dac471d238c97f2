/*
 * The games screen as the kid opens it from the kid home's games entry (Games folder -> games
 * cell), with the online catalogue and the game zips served by the stand-in server
 * (stubs/.../iwawagames/server, a copy of its catalogue/ folder: Color Tap, the free Balloons and
 * the paid Puzzle) on the loopback address, and the built-in Color Tap from the assets.
 * Robolectric creates no service on startService/bindService: the tests create GameScanService
 * before the screen asks for it (so it hears the install events, as on a device) and hand
 * GamePlayerService's binder and commands over as the system would.
 */
package com.ralnoro.iwawa.iwawagames.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.ralnoro.iwawa.iwawagames.IGamePlayerService;
import com.ralnoro.iwawa.iwawagames.download.DownloadManager;
import com.ralnoro.iwawa.iwawagames.download.DownloadService;
import com.ralnoro.iwawa.iwawagames.download.DownloadState;
import com.ralnoro.iwawa.iwawagames.download.DownloadTask;
import com.ralnoro.iwawa.iwawagames.game.GamePlayerService;
import com.ralnoro.iwawa.iwawagames.game.GameScanService;
import com.ralnoro.iwawa.iwawagames.server.GameCatalogueServer;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.services.KidSession;
import com.ralnoro.iwawahome2.ui.NumberLoginLayout;
import com.ralnoro.iwawahome2.utils.UiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IWawaGameActivityTest extends AppTestCase {

    private static final File CATALOGUE = new File("stubs/com/ralnoro/iwawa/iwawagames/server/catalogue");
    private static final String COLORTAP = "com.ralnoro.iwawagames.colortap";
    private static final String BALLOONS = "com.ralnoro.iwawagames.balloons";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The server's folder: a copy of the sample catalogue that a test may change. */
    private File served;
    private GameCatalogueServer server;

    @Before
    public void startServer() throws Exception {
        served = temp.newFolder("catalogue");
        for (File file : CATALOGUE.listFiles()) {
            Files.copy(file.toPath(), new File(served, file.getName()).toPath());
        }
        server = new GameCatalogueServer(served);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("iwawagames_games_url", server.start("127.0.0.1", 0)).commit();
        KidSession.createFirstKid("Ann");
        // The parent's number password, as the parent's account screen saves it.
        db().saveParentLoginPassword("2468");
        // The service the games screen starts first; made now, as the system would make it at once.
        Robolectric.buildService(GameScanService.class).create().startCommand(0, 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ----- tests, one per job -----

    @Test
    public void gridShowsCatalogueMergedWithInstalledGamesWithTheirBadges() throws Exception {
        IWawaGameActivity games = openGames();
        waitFor(() -> badge(games, "Puzzle") != null);
        assertEquals("play", badge(games, "Color Tap"));
        assertEquals("download", badge(games, "Balloons"));
        assertEquals("locked", badge(games, "Puzzle"));
        assertEquals(View.VISIBLE, games.findViewById(R.id.btn_unlock_all).getVisibility());

        // A newer Color Tap on the server: the next visit shows the update badge.
        File list = new File(served, "games.json");
        Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath()), "UTF-8")
                .replaceFirst("\"versionCode\": 1", "\"versionCode\": 2").getBytes("UTF-8"));
        games.finish();
        IWawaGameActivity again = openGames();
        waitFor(() -> "update".equals(badge(again, "Color Tap")));
        assertEquals(3, ((GridView) again.findViewById(R.id.grdv_games)).getAdapter().getCount());
    }

    @Test
    public void builtInGameIsUnpackedOnFirstLaunchAndListedWithoutTheServer() throws Exception {
        server.stop();
        IWawaGameActivity games = openGames();
        waitFor(() -> "play".equals(badge(games, "Color Tap")));
        File game = new File(app().getExternalFilesDir(null), ".games/" + COLORTAP);
        assertTrue(new File(game, "Mainframe.json").isFile());
        assertTrue(new File(game, "res/icon/ic.png").isFile());
        assertTrue(new File(game, "src/main.js").isFile());
        assertEquals(1, ((GridView) games.findViewById(R.id.grdv_games)).getAdapter().getCount());

        // The next visit lists it from the cached catalogue, still offline.
        games.finish();
        IWawaGameActivity again = openGames();
        waitFor(() -> "play".equals(badge(again, "Color Tap")));
    }

    @Test
    public void freeGameDownloadsInstallsAndPlays() throws Exception {
        IWawaGameActivity games = openGames();
        waitFor(() -> "download".equals(badge(games, "Balloons")));
        tap(cell(games, "Balloons").findViewById(R.id.iv_click));
        waitFor(() -> "play".equals(badge(games, "Balloons")));

        long size = new File(served, "balloons.zip").length();
        DownloadTask task = DownloadService.getDownloadManager(app()).getDownloadTaskList().get(0);
        assertEquals(DownloadState.SUCCESS, task.getState());
        assertEquals(size, task.getProgress());
        assertEquals(size, task.getFileLength());
        File game = new File(app().getExternalFilesDir(null), ".games/" + BALLOONS);
        assertTrue(new File(game, "Mainframe.json").isFile());
        assertFalse(new File(task.getFileSavePath()).exists());

        GamePlayerActivity player = play(games, "Balloons");
        assertTrue(shown(player).contains(BALLOONS));
        assertTrue(shown(player).contains(game.getPath()));

        // After a restart the finished task comes from the database and keeps its state.
        setStatic(DownloadService.class, "downloadManager", null);
        DownloadManager restarted = DownloadService.getDownloadManager(app());
        restarted.stopAllDownload();
        assertEquals(DownloadState.SUCCESS, restarted.getDownloadTaskList().get(0).getState());
    }

    @Test
    public void paidGameStaysLockedUnlessTheBillingAnswersPaid() throws Exception {
        IWawaGameActivity games = openGames();
        waitFor(() -> "locked".equals(badge(games, "Puzzle")));
        NumberLoginLayout login = (NumberLoginLayout) games.findViewById(R.id.numberlogin_layout);

        tap(cell(games, "Puzzle").findViewById(R.id.iv_click));
        assertTrue("the parent password is asked", login.isShowing());
        KidSession.enterPassword(login, "2468");
        assertFalse(login.isShowing());
        assertEquals(app().getString(R.string.cant_make_purchases), ShadowToast.getTextOfLatestToast());
        assertEquals("locked", badge(games, "Puzzle"));

        tap(games.findViewById(R.id.btn_unlock_all));
        assertTrue(login.isShowing());
        KidSession.enterPassword(login, "2468");
        assertEquals("locked", badge(games, "Puzzle"));
        assertEquals(View.VISIBLE, games.findViewById(R.id.btn_unlock_all).getVisibility());

        InAppBillingService.paid = true;
        tap(cell(games, "Puzzle").findViewById(R.id.iv_click));
        KidSession.enterPassword(login, "2468");
        waitFor(() -> "play".equals(badge(games, "Puzzle")));
        assertTrue(new File(app().getExternalFilesDir(null),
                ".games/com.ralnoro.iwawagames.puzzle/Mainframe.json").isFile());

        tap(games.findViewById(R.id.btn_unlock_all));
        KidSession.enterPassword(login, "2468");
        assertEquals(View.INVISIBLE, games.findViewById(R.id.btn_unlock_all).getVisibility());
    }

    @Test
    public void installedGamePlaysInThePlayer() throws Exception {
        IWawaGameActivity games = openGames();
        waitFor(() -> "play".equals(badge(games, "Color Tap")));
        GamePlayerActivity player = play(games, "Color Tap");

        String path = new File(app().getExternalFilesDir(null), ".games/" + COLORTAP).getPath();
        assertTrue(shown(player).contains(COLORTAP));
        assertTrue(shown(player).contains(path));
        assertTrue(shown(player).contains("src/main.js"));
        assertTrue(shown(player).contains("startGame"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        IGamePlayerService service = IGamePlayerService.Stub.asInterface(
                new GamePlayerService().onBind(new Intent()));
        assertEquals(COLORTAP, service.getRunningGamePackage());

        // Started without the embed action, the delegate only finishes.
        Activity bare = Robolectric.buildActivity(GamePlayerDelegateActivity.class,
                new Intent(app(), GamePlayerDelegateActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void deletedGameStopsThePlayerAndItsCellRevertsToDownload() throws Exception {
        IWawaGameActivity games = openGames();
        waitFor(() -> "play".equals(badge(games, "Color Tap")));
        GamePlayerActivity player = play(games, "Color Tap");

        assertTrue(cell(games, "Color Tap").findViewById(R.id.iv_click).performLongClick());
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) games.getFragmentManager().findFragmentByTag("delete-dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent kill = shadowOf(app()).getNextStartedService();
        while (kill != null && !"senca.iwawahome.iwawagames.intent.action.KILL_GAME_EMBED".equals(kill.getAction())) {
            kill = shadowOf(app()).getNextStartedService();
        }
        assertNotNull("the running game is stopped", kill);
        Robolectric.buildService(GamePlayerService.class, kill).create().startCommand(0, 1);
        assertTrue(player.isFinishing());

        waitFor(() -> "download".equals(badge(games, "Color Tap")));
        assertFalse(new File(app().getExternalFilesDir(null), ".games/" + COLORTAP).exists());
    }

    @Test
    public void zipWithoutMainframeBadChecksumAndFailedDownloadInstallNothing() throws Exception {
        // A zip without Mainframe.json (its MD5 given right) unpacks but is no game.
        File zip = new File(served, "balloons.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("src/main.js"));
            out.write("function startGame() {}".getBytes("UTF-8"));
        }
        IWawaGameActivity games = openGames();
        waitFor(() -> "download".equals(badge(games, "Balloons")));
        tap(cell(games, "Balloons").findViewById(R.id.iv_click));
        File unpacked = new File(app().getExternalFilesDir(null), ".games/" + BALLOONS + "/src/main.js");
        File downloaded = new File(app().getExternalFilesDir(null), ".download/" + BALLOONS + ".zip");
        waitFor(() -> unpacked.exists() && !downloaded.exists());
        ShadowLooper.idleMainLooper();
        assertEquals("download", badge(games, "Balloons"));
        assertFalse(GameScanService.getGameManager(app()).isGameInstalled(BALLOONS));

        // The zip changed on the server after the catalogue gave its MD5.
        Files.copy(new File(served, "puzzle.zip").toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        tap(cell(games, "Balloons").findViewById(R.id.iv_click));
        assertError(games, R.string.check_game_download_error);
        assertEquals("download", badge(games, "Balloons"));
        assertFalse(GameScanService.getGameManager(app()).isGameInstalled(BALLOONS));

        // The zip is gone from the server.
        assertTrue(zip.delete());
        tap(cell(games, "Balloons").findViewById(R.id.iv_click));
        assertError(games, R.string.check_game_download_error);
        assertEquals("download", badge(games, "Balloons"));
    }

    // ----- the kid side, as the first run leaves it -----

    /** The kid home the kid logged in to (on the first openGames). */
    private Activity home;

    /**
     * Opens the Games folder on the kid home and taps its games cell (the folder's grid is asked
     * for the cell's view, as the grid does when it draws it); builds the screen from the Intent
     * the tap starts and waits until its list is shown.
     */
    private IWawaGameActivity openGames() throws Exception {
        if (home == null) {
            home = KidSession.playOnKidHome();
        }
        View folder = find(home.getWindow().getDecorView(), R.id.tv_app_name,
                app().getString(R.string.cfg_folder_game));
        tap(folder.findViewById(R.id.ibtn_app_press));
        Intent open = shadowOf(home).getNextStartedActivity();
        Activity apps = Robolectric.buildActivity(activityClass(open), open).setup().get();
        GridView grid = (GridView) apps.findViewById(R.id.gv_kid_apps);
        View entry = null;
        for (int i = 0; i < grid.getAdapter().getCount() && entry == null; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (app().getString(R.string.cfg_app_games).contentEquals(
                    ((TextView) cell.findViewById(R.id.tv_app_name)).getText())) {
                entry = cell.findViewById(R.id.ibtn_app);
            }
        }
        assertNotNull("the Games folder holds the games entry", entry);
        tap(entry);
        Intent intent = shadowOf(apps).getNextStartedActivity();
        assertEquals(IWawaGameActivity.class.getName(), intent.getComponent().getClassName());
        final IWawaGameActivity games = Robolectric.buildActivity(IWawaGameActivity.class, intent)
                .setup().get();
        waitFor(() -> games.findViewById(R.id.grdv_games).getVisibility() == View.VISIBLE);
        return games;
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) throws Exception {
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void tap(View view) throws Exception {
        setStatic(UiUtils.class, "lastClickTime", 0L);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view holding a text view of this id that shows the text, or null. */
    private static View find(View root, int textId, String text) {
        if (root.getId() == textId && text.contentEquals(((TextView) root).getText())) {
            return (View) root.getParent();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), textId, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The games grid's cell of the game with this name, or null. */
    private static View cell(Activity games, String name) {
        GridView grid = (GridView) games.findViewById(R.id.grdv_games);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.contentEquals(((TextView) cell.findViewById(R.id.txt_name)).getText())) {
                return cell;
            }
        }
        return null;
    }

    /** What the cell shows: play, update, download, locked or progress. */
    private static String badge(View cell) {
        if (cell.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE) {
            return "progress";
        }
        ImageView state = (ImageView) cell.findViewById(R.id.iv_download_state);
        if (state.getVisibility() != View.VISIBLE) {
            return "play";
        }
        int id = shadowOf(state.getDrawable()).getCreatedFromResId();
        return id == R.drawable.ic_game_gengxin ? "update" : id == R.drawable.ic_game_xiazai
                ? "download" : id == R.drawable.ic_game_suozhu ? "locked" : "?";
    }

    /** The badge of the named game's cell, or null while the grid has no such cell. */
    private static String badge(Activity games, String name) {
        View cell = cell(games, name);
        return cell == null ? null : badge(cell);
    }

    /**
     * Taps the game's cell and follows the PLAY_GAME_EMBED Intent through the delegate (bound to
     * GamePlayerService) to the player, which is returned.
     */
    private GamePlayerActivity play(IWawaGameActivity games, String name) throws Exception {
        tap(cell(games, name).findViewById(R.id.iv_click));
        Intent embed = shadowOf(games).getNextStartedActivity();
        assertEquals("senca.iwawahome.iwawagames.intent.action.PLAY_GAME_EMBED", embed.getAction());
        assertEquals(GamePlayerDelegateActivity.class.getName(),
                app().getPackageManager().resolveActivity(embed, 0).activityInfo.name);
        Intent bind = new Intent(app(), GamePlayerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(GamePlayerService.class, bind).create().get().onBind(bind));
        Activity delegate = Robolectric.buildActivity(GamePlayerDelegateActivity.class, embed)
                .setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(delegate.isFinishing());
        Intent start = shadowOf(delegate).getNextStartedActivity();
        return Robolectric.buildActivity(GamePlayerActivity.class, start).setup().get();
    }

    /** All text the activity shows. */
    private static String shown(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Waits for the screen's error alert, checks its message and closes it with OK. */
    private static void assertError(IWawaGameActivity games, int message) throws Exception {
        waitFor(() -> games.getFragmentManager().findFragmentByTag("alert-dialog") != null);
        AlertDialog alert = (AlertDialog) ((DialogFragment) games.getFragmentManager()
                .findFragmentByTag("alert-dialog")).getDialog();
        assertEquals(games.getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (downloads and unzips run on threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.call());
    }
}
