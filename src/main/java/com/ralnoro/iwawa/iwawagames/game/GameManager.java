/*
 * Keeps an in-memory map from package name to GameInfo for every game unpacked under the app's
 * external .games directory. scanGames fills the map once by parsing each subdirectory's
 * Mainframe.json, and until then lookups report nothing installed. addGame and removeGame then
 * patch single entries as games change, reusing the same parser.
 */
package com.ralnoro.iwawa.iwawagames.game;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ralnoro.iwawa.iwawagames.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameManager {

    /**
     * Set once scanGames completes and never cleared, so any later scan returns at once.
     */
    private boolean scanned = false;
    private Map<String, GameInfo> gameInfos;
    private Context context;

    GameManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public GameInfo getGameInfo(String gamePackageName) {
        return scanned && gameInfos != null ? gameInfos.get(gamePackageName) : null;
    }

    public boolean isScanned() {
        return scanned;
    }

    public boolean isGameInstalled(String gamePackageName) {
        return scanned && gameInfos != null && gameInfos.containsKey(gamePackageName);
    }

    /**
     * Re-parses the game's directory and inserts or replaces its entry. The key is the package
     * name from Mainframe.json, not the directory name passed in. Returns false when parsing
     * fails, leaving any existing entry untouched.
     */
    public boolean addGame(String gamePackageName) {
        GameInfo gameInfo = parseGameInfo(getGamesInstallPath()
            + File.separator + gamePackageName);
        boolean added = false;
        if (gameInfo != null) {
            if (gameInfos == null) {
                gameInfos = new HashMap<String, GameInfo>();
            }
            gameInfos.put(gameInfo.getPackageName(), gameInfo);
            added = true;
        }
        return added;
    }

    public void removeGame(String gamePackageName) {
        if (gameInfos != null) {
            gameInfos.remove(gamePackageName);
        }
    }

    /**
     * Returns a new list that callers may change freely, and null rather than an empty list when
     * no games are known.
     */
    public List<GameInfo> getInstalledGames() {
        return gameInfos != null && gameInfos.size() != 0 ? new ArrayList<GameInfo>(
            gameInfos.values()) : null;
    }

    /**
     * Synchronized, so concurrent calls scan only once. A missing games directory is created and
     * leaves the map empty but marked scanned.
     */
    public synchronized void scanGames() {
        if (scanned) {
            return;
        }

        gameInfos = new HashMap<String, GameInfo>();
        String installPath = getGamesInstallPath();
        File gamesPath = new File(installPath);
        if (!gamesPath.exists()) {
            gamesPath.mkdirs();
        } else {
            File[] gameFiles = gamesPath.listFiles(directoryFilter);
            if (gameFiles != null && gameFiles.length > 0) {
                for (int i = 0; i < gameFiles.length; i++) {
                    GameInfo gameInfo = parseGameInfo(gameFiles[i].getAbsolutePath());
                    if (gameInfo != null) {
                        gameInfos.put(gameInfo.getPackageName(), gameInfo);
                    }
                }
            }
        }

        scanned = true;
    }

    public String getGamesInstallPath() {
        return context.getExternalFilesDir(null).getAbsolutePath() + File.separator + ".games";
    }

    /**
     * Returns null on any failure: a missing or unreadable Mainframe.json, bad JSON, or a manifest
     * with no application block, since getApplicationInfo() then throws inside the try. A trailing
     * separator is added so that file names and the stored installPath concatenate correctly.
     */
    public GameInfo parseGameInfo(String gamePath) {
        GameInfo gameInfo = null;
        try {
            if (!gamePath.endsWith(File.separator)) {
                gamePath += File.separator;
            }
            String mainframeString = FileUtils.readFileToString(new File(
                gamePath + "Mainframe.json"));
            gameInfo = JSON.parseObject(mainframeString, GameInfo.class);

            if (gameInfo != null) {
                gameInfo.setInstallPath(gamePath);
                // Sets the package name on the application block again, in case setPackageName ran
                // before the block was assigned during parsing.
                gameInfo.getApplicationInfo()
                    .setPackageName(gameInfo.getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            gameInfo = null;
        }
        return gameInfo;
    }

    private FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };
}
