/*
 * Shows a grid of games that merges a remote catalogue with the games installed on the device, and
 * lets the user play, download, update, delete or buy them. The catalogue comes from a bundled
 * JSON file on first launch, and afterwards from a cached copy and an online request that run side
 * by side. Download, install and uninstall results arrive as EventBus events handled on the main
 * thread, and each one ends in a grid refresh. Paid items go through a parent number login and
 * then PurchaseManager, and the SKUs the user owns decide the lock icons and the unlock-all
 * button.
 */
package com.ralnoro.iwawa.iwawagames.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ralnoro.game.BaseGamePlayerActivity;
import com.ralnoro.iwawa.iwawagames.download.DownloadInfo;
import com.ralnoro.iwawa.iwawagames.download.DownloadManager;
import com.ralnoro.iwawa.iwawagames.download.DownloadService;
import com.ralnoro.iwawa.iwawagames.download.DownloadState;
import com.ralnoro.iwawa.iwawagames.download.DownloadTask;
import com.ralnoro.iwawa.iwawagames.download.DownloadViewHolder;
import com.ralnoro.iwawa.iwawagames.download.ProductType;
import com.ralnoro.iwawa.iwawagames.download.TaskCallback;
import com.ralnoro.iwawa.iwawagames.event.EmptyHolder;
import com.ralnoro.iwawa.iwawagames.event.FailureInfo;
import com.ralnoro.iwawa.iwawagames.event.NameHolder;
import com.ralnoro.iwawa.iwawagames.event.PairHolder;
import com.ralnoro.iwawa.iwawagames.event.ThrowableHolder;
import com.ralnoro.iwawa.iwawagames.game.GameInfo;
import com.ralnoro.iwawa.iwawagames.game.GameManager;
import com.ralnoro.iwawa.iwawagames.game.GamePlayerService;
import com.ralnoro.iwawa.iwawagames.game.GameScanService;
import com.ralnoro.iwawa.iwawagames.util.FileUtils;
import com.ralnoro.iwawa.iwawagames.util.GameCacheStore;
import com.ralnoro.iwawa.iwawagames.util.ZipExtractor;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawa.util.AppPrefs;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.enums.Role;
import com.ralnoro.iwawahome2.ui.NumberLoginLayout;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.ui.widget.BaseDialogFragment;
import com.ralnoro.iwawahome2.utils.PurchaseManager;
import com.ralnoro.iwawahome2.utils.billing.BillingInventory;
import com.ralnoro.iwawahome2.utils.billing.BillingPurchase;
import com.ralnoro.iwawahome2.utils.billing.BillingResult;
import com.ralnoro.registerlib.ConfigReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Implements PurchaseManager.PurchaseCallback so that billingHelper reports inventory and purchase
 * results back to this activity, which then updates ownedSkus and the grid.
 */
public class IWawaGameActivity extends ThemedHomeActivity implements PurchaseManager.PurchaseCallback {

    private static final String TAG = IWawaGameActivity.class.getSimpleName();

    /**
     * Read from an integer resource in initData and read again in onConfigurationChanged, because
     * the resource can give a different column count for each orientation.
     */
    private int gridColumns;

    private View progressContainer;

    private GridView gameGrid;
    private GameGridAdapter gameAdapter;

    private TextView messageText;

    /**
     * The remote catalogue. It stays null until the built-in JSON, the cache or the online request
     * supplies a list. When it is non-empty, the adapter uses it as the grid's data source instead
     * of installedPackages.
     */
    private List<DownloadInfo> games;

    /**
     * Keyed by package name. It is seeded from the download manager's stored task list in
     * initData, and addDownloadTask and removeDownloadTask keep it in step with the manager.
     */
    private Map<String, DownloadTask> downloadTasks;

    private DownloadManager downloadManager;

    private GameManager gameManager;

    /**
     * Rebuilt together with installedPackages in loadInstalledGames. The adapter looks up local
     * info here by package name for every cell.
     */
    private Map<String, GameInfo> installedGames;

    /**
     * Sets the order of the grid's cells only when the catalogue is null or empty.
     */
    private List<String> installedPackages;

    private ImageOptions imageOptions;

    private NumberLoginLayout loginLayout;

    private Button unlockAllButton;

    private PurchaseManager billingHelper;

    /**
     * Stays empty until the inventory query finishes, so needsPurchase treats the user as owning
     * nothing until then.
     */
    private List<String> ownedSkus = new ArrayList<>();

    /**
     * Set when fetchOnlineGames starts a request and cleared in its onFinished, so that onDestroy
     * only cancels a request that is still running.
     */
    private Callback.Cancelable onlineRequest;

    private CacheLoadTask cacheLoadTask;

    /**
     * pendingTask and pendingSku are set just before the parent login is shown, and they are read
     * when the purchase starts and again when its result arrives. A null pendingTask means an
     * unlock-all purchase: on success it only records ownership and starts no download.
     */
    private DownloadInfo pendingTask;

    private String pendingSku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iwawa_game);

        // The order matters. initData creates gridColumns, downloadTasks and the managers that
        // initViews and the adapter read. loadBuiltinGames runs last because its callbacks post to
        // gameAdapter.
        initData();
        initViews();
        loadBuiltinGames();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity receives events only between onStart and onStop. Events posted while it is
        // stopped are missed, which is why onResume reloads the installed games.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until gameManager reports a finished scan, the installed list is left as it is. The
        // EmptyHolder handler also reloads it.
        if (gameManager.isScanned())
            loadInstalledGames();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending work tied to this activity is released here so that the billing helper, the HTTP
        // request and the cache task stop.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        if (onlineRequest != null) {
            onlineRequest.cancel();
            onlineRequest = null;
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the parent login overlay first. Only when the overlay is hidden does it
        // leave the activity.
        if (loginLayout.isShowing()) {
            loginLayout.hide();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts as undefined, so the first configuration change always reads the column count again.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Changes that keep the same orientation, such as a keyboard or locale change, skip the
        // relayout.
        if (orientation != newConfig.orientation) {
            gridColumns = getResources().getInteger(
                    R.integer.games_grid_view_columns);
            if (gameGrid != null)
                gameGrid.setNumColumns(gridColumns);
            refreshGameGrid();
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1031 is the request code of the purchase flow
        if (requestCode == 1031) {
            if (billingHelper == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // An exception thrown by the billing helper leaves handled false, so the result still
            // falls through to the superclass after the toast.
            boolean handled = false;
            try {
                handled = billingHelper.handleActivityResult(requestCode, resultCode,
                        data);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(IWawaGameActivity.this, R.string.cant_make_purchases, Toast.LENGTH_SHORT).show();
            }

            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The failure's message field is used as the package-name key. That task is marked failed,
     * every download is stopped, and the dialog's text depends on whether the exception reports a
     * full disk.
     */
    public void onEventMainThread(FailureInfo info) {
        LogUtil.d("onEvent: FileInvalidEvent");
        DownloadTask task = downloadTasks.get(info.message);
        if (task != null) {
            task.setState(DownloadState.FAILURE);
        }
        try {
            downloadManager.stopAllDownload();
            refreshGameGrid();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // A full disk is detected only from the IOException message text, by matching either the
        // errno name or the readable wording. Any other failure gets the generic download error.
        if (info.exception instanceof IOException && !TextUtils.isEmpty(info.exception.getMessage())
                && (info.exception.getMessage().contains("ENOSPC") || info.exception.getMessage().contains("No space"))) {
            showAlertDialog(R.string.error,
                    R.string.check_no_space);
        } else {
            showAlertDialog(R.string.error,
                    R.string.check_game_download_error);
        }
    }

    /**
     * Here first is a package name. loadBuiltinGames posts these pairs after extracting a game.
     * The grid reloads only if gameManager already knows the game.
     */
    public void onEventMainThread(PairHolder event) {
        LogUtil.d("onEvent: GameInstalledEvent");
        downloadManager.gameInstalled(event.first);
        if (gameManager.getGameInfo(event.first) != null)
            loadInstalledGames();
    }

    public void onEventMainThread(EmptyHolder event) {
        loadInstalledGames();
    }

    /**
     * Downloads stop in every case. Then the message is chosen: a timeout or unknown host gives a
     * network error, an IOException whose text reports no space gives a disk-full error, and
     * anything else gives the generic download error.
     */
    public void onEventMainThread(ThrowableHolder holder) {
        LogUtil.d("onEvent: DownloadFailedEvent");
        try {
            downloadManager.stopAllDownload();
            refreshGameGrid();
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (holder.throwable instanceof SocketTimeoutException
                || holder.throwable instanceof UnknownHostException) {
            showAlertDialog(R.string.error_network, R.string.check_network_1);
        } else {
            if (holder.throwable instanceof IOException && !TextUtils.isEmpty(holder.throwable.getMessage())
                    && (holder.throwable.getMessage().contains("ENOSPC") || holder.throwable.getMessage().contains("No space"))) {
                showAlertDialog(R.string.error,
                        R.string.check_no_space);
            } else {
                showAlertDialog(R.string.error,
                        R.string.check_game_download_error);
            }
        }
    }

    /**
     * Posted by the uninstall thread after the game folder is deleted. This drops the game's
     * download task and removes it from gameManager and from both local collections, so its cell
     * reverts to the not-installed state.
     */
    public void onEventMainThread(NameHolder event) {
        removeDownloadTask(downloadTasks.get(event.name));
        gameManager.removeGame(event.name);
        installedGames.remove(event.name);
        installedPackages.remove(event.name);
        refreshGameGrid();
    }

    private void initData() {
        gridColumns = getResources().getInteger(
                R.integer.games_grid_view_columns);
        downloadManager = DownloadService.getDownloadManager(getApplicationContext());
        downloadTasks = new HashMap<>();

        // Restores tasks the download manager already holds, so that cells show the progress of
        // downloads started before this activity was created.
        List<DownloadTask> list = downloadManager.getDownloadTaskList();
        for (DownloadTask t : list) {
            downloadTasks.put(t.getPackageName(), t);
        }

        // The default icon is shown both while an icon loads and when loading fails.
        imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.ic_default)
                .setFailureDrawableId(R.drawable.ic_default)
                .build();

        gameManager = GameScanService.getGameManager(getApplicationContext());
        billingHelper = new PurchaseManager(this);
        billingHelper.setOnPurchaseListener(this);
    }

    private void initViews() {
        findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        unlockAllButton = (Button) findViewById(R.id.btn_unlock_all);
        unlockAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unlock-all button clears pendingTask, so a successful purchase of the pack
                // SKU only unlocks and downloads nothing.
                pendingTask = null;
                pendingSku = "iwawahome.com.ralnoro.gamepack.minigame1";
                showParentLogin();
            }
        });

        messageText = (TextView) findViewById(R.id.txt_msg);
        progressContainer = findViewById(R.id.progress_container);
        gameGrid = (GridView) findViewById(R.id.grdv_games);
        gameGrid.setNumColumns(gridColumns);

        gameAdapter = new GameGridAdapter(this);
        gameGrid.setAdapter(gameAdapter);

        loginLayout = (NumberLoginLayout) findViewById(R.id.numberlogin_layout);
        // The purchase starts from onFastTrackListener, using whichever pendingSku the last click
        // set. Any exception from the purchase call becomes a toast.
        loginLayout.setNumberLoginListener(new NumberLoginLayout.NumberLoginListener() {
            @Override
            public void onListener() {
            }

            @Override
            public void onFastTrackListener() {
                try {
                    billingHelper.purchase(pendingSku);
                } catch (Exception e) {
                    Toast.makeText(IWawaGameActivity.this, R.string.cant_make_purchases, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The spinner stays up until installed games or a non-empty catalogue arrive.
        setLoadingVisible(true);
    }

    private void loadInstalledGames() {
        // Fresh collections are built on every call, so removed games drop out. The spinner is
        // hidden only when at least one game is installed; otherwise it waits for the catalogue.
        installedGames = new HashMap<>();
        installedPackages = new ArrayList<>();
        List<GameInfo> games = gameManager.getInstalledGames();
        if (games != null && !games.isEmpty()) {
            for (GameInfo info : games) {
                installedGames.put(info.getPackageName(), info);
                installedPackages.add(info.getPackageName());
            }

            setLoadingVisible(false);
        }

        refreshGameGrid();
    }

    private void setLoadingVisible(boolean visible) {
        if (visible) {
            progressContainer.setVisibility(View.VISIBLE);
            gameGrid.setVisibility(View.GONE);
        } else {
            progressContainer.setVisibility(View.GONE);
            gameGrid.setVisibility(View.VISIBLE);
        }
    }

    private void refreshGameGrid() {
        if (gameAdapter != null) {
            gameAdapter.notifyDataSetChanged();
        }
    }

    private void showParentLogin() {
        loginLayout.show(Role.PARENT.toString(), null,
                PasswordType.NUMBER.toString(), false);
    }

    /**
     * Only one alert is shown at a time. A second error that arrives while an alert is open is
     * dropped, not queued.
     */
    private void showAlertDialog(int title, int msg) {
        if (null != getFragmentManager().findFragmentByTag("alert-dialog"))
            return;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        AlertMessageDialog dg = AlertMessageDialog.newInstance(title, msg);
        dg.show(ft, "alert-dialog");
    }

    /**
     * Any delete dialog that is already open is removed first, so at most one confirmation exists.
     */
    private void showDeleteConfirm(String packageName, String gamePath) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("delete-dialog");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        DeleteConfirmDialog newFragment = DeleteConfirmDialog
                .newInstance(packageName, gamePath);
        newFragment.show(ft, "delete-dialog");
    }

    private void onAlertConfirmed() {
    }

    /**
     * On the first launch a background thread reads the catalogue JSON, from the system file when
     * the register config is valid and from assets otherwise. It extracts each listed game that is
     * not yet present, then returns to the main thread to show the list, cache the JSON and start
     * the online fetch. On later launches the online fetch and the cache load run side by side.
     */
    private void loadBuiltinGames() {
        if (!AppPrefs.isBuildinGamesParsed(this)) {
            new Thread() {
                @Override
                public void run() {
                    String jsonStr = null;
                    if (ConfigReader.isRegisterConfigValid()) {
                        File jsonFile = new File("/system/res_senca/iwawagames/iwawagames.json");
                        if (jsonFile.exists()) {
                            jsonStr = FileUtils.readFileToString(jsonFile);
                        }
                    }

                    // Falls back to the asset copy when the register config is invalid, the system
                    // file is missing, or reading it returned null.
                    if (jsonStr == null) {
                        try {
                            jsonStr = FileUtils.readFileToString(getAssets().open("buildingames/iwawagames.json"));
                        } catch (java.io.IOException e) {
                            e.printStackTrace();
                        }
                    }

                    List<DownloadInfo> list = null;
                    if (jsonStr != null) {
                        list = JSON.parseArray(jsonStr, DownloadInfo.class);
                    }
                    if (list != null && !list.isEmpty()) {
                        // The flag is set as soon as a non-empty list is parsed, so every later
                        // launch takes the cache-and-online branch.
                        AppPrefs.markBuildinGamesParsed(getApplicationContext());

                        String path = GameScanService.getGameManager(getApplicationContext()).getGamesInstallPath();

                        List<PairHolder> installed = new ArrayList<>();
                        for (DownloadInfo info : list) {
                            String downloadUrl = info.getDownloadUrl();
                            InputStream is = null;
                            if (downloadUrl.startsWith("assets://")) {
                                try {
                                    is = getAssets().open(downloadUrl.substring("assets://".length()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    is = new FileInputStream(new File(downloadUrl));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (is != null) {
                                // For example, an install path of /games and a package p give
                                // /games/p/ as the extraction target.
                                String pathh = path + File.separator + info.getPackageName() + File.separator;
                                File installPath = new File(pathh);
                                // A game whose folder already exists is skipped, so it is neither
                                // overwritten nor announced. Only newly extracted games are added
                                // to installed.
                                if (!installPath.exists()) {
                                    try {
                                        ZipExtractor extractor = new ZipExtractor(is, pathh);
                                        extractor.unzip();
                                        installed.add(new PairHolder(info.getPackageName(), pathh));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (is != null) {
                                            try {
                                                is.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The events are posted after every extraction has finished, and each one
                        // reaches onEventMainThread(PairHolder) on the main thread.
                        if (!installed.isEmpty()) {
                            for (PairHolder p : installed) {
                                EventBus.getDefault().post(p);
                            }
                        }
                    }

                    final List<DownloadInfo> finalList = list;
                    final String finalJsonStr = jsonStr;
                    // games, the views and the adapter are touched only on the main thread. The
                    // list may be null here, and then the adapter falls back to installed games.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            games = finalList;
                            setLoadingVisible(false);
                            gameAdapter.notifyDataSetChanged();
                            if (!TextUtils.isEmpty(finalJsonStr)) {
                                GameCacheStore.saveDownloadInfosToCache(IWawaGameActivity.this, finalJsonStr);
                            }
                            fetchOnlineGames();
                        }
                    });
                }
            }.start();
        } else {
            // The cache gives a quick first list while the network request runs. A successful
            // online result cancels the cache task so that older data cannot overwrite it.
            fetchOnlineGames();
            cacheLoadTask = new CacheLoadTask(this);
            cacheLoadTask.execute();
        }
    }

    private void uninstallGame(final String packageName, final String gamePath) {
        // If the game being deleted is the one last launched, GamePlayerService is asked to kill
        // it before its files are removed.
        if (GamePlayerDelegateActivity.lastGamePackage != null && GamePlayerDelegateActivity.lastGamePackage.equals(packageName)) {
            Intent intent = new Intent(this, GamePlayerService.class);
            intent.setAction("senca.iwawahome.iwawagames.intent.action.KILL_GAME_EMBED");
            intent.putExtra("senca.iwawagame.intent.extra.GAME_PACKAGE", packageName);
            startService(intent);
        }

        // The folder is deleted off the main thread. The NameHolder event then updates the
        // collections and the grid back on the main thread.
        new Thread() {
            public void run() {
                com.ralnoro.utils.FileUtils.deleteFolder(gamePath);
                EventBus.getDefault().post(new NameHolder(packageName));
            }
        }.start();
    }

    private void fetchOnlineGames() {
        RequestParams params = new RequestParams(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("iwawagames_games_url", "https://api.kidsgames.example/home/game/v0/games"));
        Locale locale = Locale.getDefault();
        // The language tag joins language and country with a dash, so the default locale en_US
        // sends en-US, and a locale with no country sends a trailing dash.
        params.addQueryStringParameter("lang", locale.getLanguage() + "-" + locale.getCountry());
        params.addQueryStringParameter("platform",
                "android");
        params.addQueryStringParameter("versionCode", String.valueOf(3));

        onlineRequest = x.http().get(params,
                new Callback.CacheCallback<String>() {
                    private String result = null;
                    private boolean failed = false;

                    // Returning false means a cached HTTP response is never used, so the callback
                    // always waits for the network.
                    @Override
                    public boolean onCache(String s) {
                        return false;
                    }

                    @Override
                    public void onSuccess(String s) {
                        if (s != null)
                            result = s;
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        failed = true;
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                    }

                    // Runs after either success or error. Only a successful response that parses
                    // to a non-empty list replaces games. An empty or failed response keeps
                    // whatever the built-in JSON or the cache already supplied.
                    @Override
                    public void onFinished() {
                        onlineRequest = null;
                        if (!failed && result != null) {
                            List<DownloadInfo> list = JSON.parseArray(result, DownloadInfo.class);
                            if (list != null && !list.isEmpty()) {
                                if (cacheLoadTask != null) {
                                    cacheLoadTask.cancel(true);
                                    cacheLoadTask = null;
                                }

                                games = list;

                                if (games != null && !games.isEmpty()) {
                                    updateUnlockButton();
                                }

                                setLoadingVisible(false);
                                gameAdapter.notifyDataSetChanged();
                                GameCacheStore.saveDownloadInfosToCache(IWawaGameActivity.this, result);
                            }
                        }
                    }
                });
    }

    /**
     * Removes the task from the manager first and from the map second. If the manager throws, the
     * map keeps the task.
     */
    protected void removeDownloadTask(DownloadTask task) {
        if (task != null) {
            try {
                downloadManager.removeDownload(task);
                downloadTasks.remove(task.getPackageName());
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any leftover partial file under the .download name and any finished archive under the .zip
     * name are deleted before the task is created, so each download starts from zero. The new task
     * is recorded in downloadTasks under its package name.
     */
    private DownloadTask addDownloadTask(DownloadInfo info) throws DbException {
        String cacheName = info.getPackageName() + ".download";
        String targetPath = downloadManager.getDownloadTarget(cacheName);
        File targetFile = new File(targetPath);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        cacheName = info.getPackageName() + ".zip";
        File targetZip = new File(downloadManager.getDownloadTarget(cacheName));
        if (targetZip.exists()) {
            targetZip.delete();
        }
        DownloadTask task = downloadManager.addNewDownload(info.getDownloadUrl(),
                cacheName, targetPath, info.getIconUrl(), info.getPackageName(), info.getName(),
                info.getMd5(), info.getVersionName(), info.getVersionCode(), false, false, new TaskCallback<>());

        downloadTasks.put(info.getPackageName(), task);
        return task;
    }

    /**
     * A product needs buying unless it is FREE, its own id is owned, it is CUSTOMFREE on a device
     * whose register config is valid, or its productPack, a comma-separated list, names an owned
     * SKU. For example, a pack of a,b with b owned returns false.
     */
    private boolean needsPurchase(String productType, String productId, String productPack) {
        if (!ProductType.FREE.value().equals(productType)) {
            if (ownedSkus != null) {
                if (ownedSkus.contains(productId)) {
                    return false;
                }
            }
            if (ProductType.CUSTOMFREE.value().equals(productType)) {
                if (ConfigReader.isRegisterConfigValid()) {
                    return false;
                }
            }
            if (ownedSkus != null && ownedSkus.size() > 0 && !TextUtils.isEmpty(productPack)) {
                String[] ss = productPack.split(",");
                for (String s : ss) {
                    if (ownedSkus.contains(s)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Holds one grid cell together with the remote info, local info and download task it was last
     * bound to. The click handlers read these fields, so they always act on the cell's current
     * game.
     */
    private class GameItemViewHolder extends DownloadViewHolder {
        ImageView iconView;
        ImageView clickButton;
        TextView stateText;
        ProgressBar progressBar;
        ImageView stateIcon;
        TextView nameText;

        DownloadInfo remoteInfo;
        GameInfo localInfo;

        public GameItemViewHolder(View view) {
            super(view);
        }

        /**
         * The icon comes from the remote URL, or else from the local xhdpi icon path. The name
         * prefers the installed label. An active task shows progress. Otherwise an installed game
         * shows the update badge when the catalogue has a newer version, and a missing game shows
         * a lock or a download badge.
         */
        public void update(DownloadInfo info, DownloadTask task, GameInfo locInfo) {
            this.remoteInfo = info;
            this.downloadTask = task;
            this.localInfo = locInfo;

            if (info != null) {
                x.image().bind(iconView, info.getIconUrl(), imageOptions);
            } else {
                if (locInfo != null) {
                    x.image().bind(iconView, locInfo.getIconPathForDensity("xhdpi"), imageOptions);
                }
            }

            nameText.setText(locInfo != null ?
                    locInfo.loadLabel(nameText.getContext()) :
                    (info != null ? info.getName() : "Unknow"));

            if (task != null && (task.getState() == DownloadState.WAITING ||
                    task.getState() == DownloadState.STARTED ||
                    task.getState() == DownloadState.LOADING)) {
                update(task);
            } else {
                stateText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                stateIcon.setVisibility(View.VISIBLE);
                if (locInfo != null) {
                    // For example, a local versionCode of 3 against a remote versionCode of 5
                    // gives the update badge, while 5 against 5 shows the plain play button.
                    if (info != null && locInfo.getVersionCode() < info.getVersionCode()) {
                        clickButton.setImageResource(R.drawable.ic_pressed);
                        stateIcon.setImageResource(R.drawable.ic_game_gengxin);
                    } else {
                        clickButton.setImageResource(R.drawable.lab_homeapp_pressed);
                        stateIcon.setVisibility(View.GONE);
                    }
                } else {
                    clickButton.setImageResource(R.drawable.ic_pressed);
                    if (needsPurchase(info.getProductType(), info.getProductID(), info.getProductPack())) {
                        stateIcon.setImageResource(R.drawable.ic_game_suozhu);
                    } else {
                        stateIcon.setImageResource(R.drawable.ic_game_xiazai);
                    }
                }
            }
        }

        @Override
        public void update(DownloadTask task) {
            super.update(task);

            if (task != null && task.getState() != DownloadState.SUCCESS) {
                DownloadManager.ForwardingCallback callback = (DownloadManager.ForwardingCallback)
                        task.getDownloadCallback();
                if (callback != null) {
                    if (callback.getBaseCallback() == null) {
                        callback.setBaseCallback(new TaskCallback<>());
                    }
                    callback.setUserTag(new WeakReference<>(this));
                }
            }
        }

        @Override
        public void refresh() {
            if (downloadTask != null && (downloadTask.getState() == DownloadState.WAITING ||
                    downloadTask.getState() == DownloadState.STARTED ||
                    downloadTask.getState() == DownloadState.LOADING)) {
                clickButton.setImageResource(R.drawable.ic_pressed);
                if (downloadTask.getState() == DownloadState.WAITING)
                    stateText.setText(R.string.iwawagame_waiting);
                else
                    stateText.setText(R.string.iwawagame_downloading);
                // Computed in long arithmetic, so 512 bytes of 2048 give 512 * 100 / 2048 = 25. A
                // zero or unknown length shows 0.
                int progress = downloadTask.getFileLength() > 0 ?
                        (int) (downloadTask.getProgress() * 100L / downloadTask.getFileLength()) : 0;
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
                stateText.setVisibility(View.VISIBLE);
                stateIcon.setVisibility(View.GONE);
            }
        }

        @Override
        protected void initView(View view) {
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            clickButton = (ImageView) view.findViewById(R.id.iv_click);
            // A click does nothing while the game is installing or downloading. An installed,
            // up-to-date game is launched or reports that the app needs an update. A missing or
            // outdated game is either sent to purchase or queued for download.
            clickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String packageName = remoteInfo != null ?
                            remoteInfo.getPackageName() :
                            (localInfo != null ? localInfo.getPackageName() : null);
                    if (packageName != null && downloadManager.isGameInstalling(packageName)) {
                        // do nothing
                    } else {
                        if (downloadTask != null && (downloadTask.getState() == DownloadState.WAITING ||
                                downloadTask.getState() == DownloadState.STARTED ||
                                downloadTask.getState() == DownloadState.LOADING)) {
                            // do nothing
                        } else if (localInfo != null && (remoteInfo == null || localInfo.getVersionCode() >= remoteInfo.getVersionCode())) {
                            int ret = BaseGamePlayerActivity.canGameRun(localInfo.getUsesSdk().getMinSdkVersion());
                            // 0: the game can run, 1: the app must be updated first
                            if (ret == 0) {
                                try {
                                    Intent intent = new Intent("senca.iwawahome.iwawagames.intent.action.PLAY_GAME_EMBED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("senca.iwawagame.intent.extra.GAME_INFO", localInfo);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else if (ret == 1) {
                                String msg = getString(R.string.app_need_update, getString(R.string.app_name));
                                Toast.makeText(IWawaGameActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Remembers the catalogue entry and its SKU so that onPurchaseFinished
                            // can start the download once the purchase succeeds.
                            if (needsPurchase(remoteInfo.getProductType(), remoteInfo.getProductID(), remoteInfo.getProductPack())) {
                                pendingTask = remoteInfo;
                                pendingSku = pendingTask.getProductID();
                                showParentLogin();
                            } else {
                                // Any old, finished or failed task is removed before the new one
                                // is added. The delayed refresh lets the grid pick up the new
                                // task's state.
                                removeDownloadTask(downloadTask);
                                try {
                                    addDownloadTask(remoteInfo);
                                    v.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshGameGrid();
                                        }
                                    }, 100);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            // A long press offers deletion only for installed games that are not installing or
            // downloading. It always returns true, so the long press never also fires a click.
            clickButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String packageName = remoteInfo != null ?
                            remoteInfo.getPackageName() :
                            (localInfo != null ? localInfo.getPackageName() : null);
                    if (packageName != null && downloadManager.isGameInstalling(packageName)) {
                        // do nothing
                    } else {
                        if (downloadTask != null && (downloadTask.getState() == DownloadState.WAITING ||
                                downloadTask.getState() == DownloadState.STARTED ||
                                downloadTask.getState() == DownloadState.LOADING)) {
                            // do nothing
                        } else if (localInfo != null) {
                            showDeleteConfirm(localInfo.getPackageName(),
                                    localInfo.getInstallPath());
                        }
                    }
                    return true;
                }
            });
            stateText = (TextView) view.findViewById(R.id.txt_download_state);
            progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
            stateIcon = (ImageView) view.findViewById(R.id.iv_download_state);
            nameText = (TextView) view.findViewById(R.id.txt_name);
        }
    }

    /**
     * Shows one cell per catalogue entry when a catalogue exists, and otherwise one cell per
     * installed package.
     */
    private class GameGridAdapter extends BaseAdapter {

        private Context context;

        public GameGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // When the catalogue is non-empty it wins. For example, with games null and 3
            // installed packages, the count is 3.
            if (games != null && !games.isEmpty())
                return games.size();
            if (installedPackages != null && !installedPackages.isEmpty())
                return installedPackages.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (games != null && !games.isEmpty())
                return games.get(position);
            if (installedPackages != null && !installedPackages.isEmpty())
                return installedPackages.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GameItemViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.gridview_game_item, parent, false);
                holder = new GameItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GameItemViewHolder) convertView.getTag();
            }

            // The same precedence as getCount decides what position refers to, and the package
            // name found here keys both the local-info lookup and the task lookup.
            DownloadInfo downloadInfo = games != null && !games.isEmpty() ? games.get(position) : null;
            String packageName = downloadInfo != null ? downloadInfo.getPackageName() :
                    (installedPackages != null && !installedPackages.isEmpty() ? installedPackages.get(position) : null);

            GameInfo localInfo = installedGames != null ? installedGames.get(packageName) : null;

            DownloadTask task = downloadTasks.get(packageName);
            holder.update(downloadInfo, task, localInfo);

            return convertView;
        }
    }

    /**
     * The package name and path travel in the arguments Bundle, so a re-created fragment still has
     * them. OK calls uninstallGame on the host activity, so the host must be an IWawaGameActivity.
     */
    public static class DeleteConfirmDialog extends BaseDialogFragment {

        public DeleteConfirmDialog() {
        }

        public static DeleteConfirmDialog newInstance(final String packageName, final String gamePath) {
            DeleteConfirmDialog dlg = new DeleteConfirmDialog();
            Bundle args = new Bundle();
            args.putString("packageName", packageName);
            args.putString("gamePath", gamePath);
            dlg.setArguments(args);

            return dlg;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String packageName = getArguments().getString("packageName");
            final String gamePath = getArguments().getString("gamePath");

            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_str)
                    .setMessage(R.string.sure_delete_file)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((IWawaGameActivity) getActivity()).uninstallGame(packageName, gamePath);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();

            Window window = dlg.getWindow();
            // The dialog window is flagged as not focusable, so it does not take input focus.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            dlg.setCanceledOnTouchOutside(false);
            // Retaining the instance keeps the fragment across configuration changes.
            setRetainInstance(true);

            return dlg;
        }
    }

    /**
     * Takes the title and message as string resource ids. OK calls onAlertConfirmed on the host
     * activity, which does nothing, so the button only closes the dialog.
     */
    public static class AlertMessageDialog extends BaseDialogFragment {

        public AlertMessageDialog() {
        }

        public static AlertMessageDialog newInstance(
                final int title, final int msg) {
            AlertMessageDialog dlg = new AlertMessageDialog();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("msg", msg);
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            int msg = getArguments().getInt("msg");

            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((IWawaGameActivity) getActivity()).onAlertConfirmed();
                        }
                    }).create();

            Window window = dlg.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            dlg.setCanceledOnTouchOutside(false);
            setRetainInstance(true);

            return dlg;
        }
    }

    @Override
    public void onSetupFinished(BillingResult result) {
    }

    /**
     * Replaces ownedSkus with the inventory's owned SKUs. It hides unlock-all when the pack is
     * owned, and refreshes so that lock badges match. A null inventory leaves everything as it
     * was.
     */
    @Override
    public void onQueryInventoryFinished(BillingInventory inventory) {
        if (inventory != null) {
            ownedSkus = new ArrayList<>(inventory.getAllOwnedSkus());
            if (ownedSkus.contains("iwawahome.com.ralnoro.gamepack.minigame1")) {
                unlockAllButton.setVisibility(View.INVISIBLE);
            } else {
                unlockAllButton.setVisibility(View.VISIBLE);
            }
            refreshGameGrid();
        }
    }

    @Override
    public void onFindPurchase(BillingPurchase purchase) {
    }

    @Override
    public void onNotFindPurchase(BillingPurchase purchase) {
    }

    /**
     * A failed result, a missing purchase or an empty SKU ends here. A failure whose response code
     * is -1005 ends silently; any other shows the toast.
     */
    @Override
    public void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {
        if (result.isFailure() || purchase == null || TextUtils.isEmpty(purchase.getSku())) {
            if (result.getResponse() != -1005) {
                Toast.makeText(IWawaGameActivity.this, R.string.cant_make_purchases, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Only the purchase for the SKU that was pending is applied. Adding it to ownedSkus lets
        // needsPurchase unlock at once without another inventory query, and a game purchase then
        // starts that game's download.
        if (purchase.getSku().equals(pendingSku)) {
            ownedSkus.add(purchase.getSku());
            if (pendingSku.equals("iwawahome.com.ralnoro.gamepack.minigame1")) {
                unlockAllButton.setVisibility(View.INVISIBLE);
            }
            try {
                if (pendingTask != null) {
                    addDownloadTask(pendingTask);
                }
                refreshGameGrid();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the cached catalogue off the main thread and delivers it on the main thread. A task
     * cancelled by an online result skips onPostExecute, so it never replaces the newer list.
     */
    private class CacheLoadTask extends AsyncTask<Void, Void, List<DownloadInfo>> {

        private Context context;

        public CacheLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<DownloadInfo> doInBackground(Void... params) {
            return loadCachedInfos(params);
        }

        @Override
        protected void onPostExecute(List<DownloadInfo> downloadInfos) {
            onCachedInfosLoaded(downloadInfos);
        }

        protected List<DownloadInfo> loadCachedInfos(Void... params) {
            return GameCacheStore.getCachedDownloadInfos(context);
        }

        /**
         * A null or empty cache still overwrites games but leaves the spinner and the grid alone.
         * The field is cleared so that onDestroy and fetchOnlineGames do not cancel a finished
         * task.
         */
        protected void onCachedInfosLoaded(List<DownloadInfo> downloadInfos) {
            games = downloadInfos;
            if (games != null && !games.isEmpty()) {
                updateUnlockButton();
                setLoadingVisible(false);
                refreshGameGrid();
            }
            cacheLoadTask = null;
        }
    }

    /**
     * Hides the button when the pack SKU is owned and shows it otherwise. A null ownedSkus counts
     * as not owned.
     */
    private void updateUnlockButton() {
        if (ownedSkus != null && ownedSkus.contains("iwawahome.com.ralnoro.gamepack.minigame1")) {
            unlockAllButton.setVisibility(View.INVISIBLE);
        } else {
            unlockAllButton.setVisibility(View.VISIBLE);
        }
    }
}
