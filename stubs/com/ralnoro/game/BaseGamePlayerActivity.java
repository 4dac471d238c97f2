/*
 * Stand-in for com.ralnoro.game.BaseGamePlayerActivity, the game engine wrapper (a separate library
 * on top of the Cocos2d-x engine and its native script runtime, not rebuilt here). The real base
 * hands the game's folder, entry script and start function to the engine when the GL view starts.
 * This stand-in keeps the same settings and the version gate, and shows the game it was handed as
 * text over the engine view instead of running its scripts.
 */
package com.ralnoro.game;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseGamePlayerActivity extends Cocos2dxActivity {

    /**
     * Level of the game API this player offers; a game whose minSdkVersion is higher cannot run.
     */
    public static final int GAME_SDK_VERSION = 3;

    protected static String sRunningGamePath;
    protected static String sRunningGamePackageName;
    protected static String sGameEntranceFile;
    protected static String sGameStartFunction;

    private TextView gameInfoView;

    /**
     * Returns 0 when a game needing minSdkVersion runs on this player, or 1 when the player is too
     * old for it.
     */
    public static int canGameRun(int minSdkVersion) {
        return minSdkVersion > GAME_SDK_VERSION ? 1 : 0;
    }

    public static String getRunningGamePath() {
        return sRunningGamePath;
    }

    public static String getRunningGamePackageName() {
        return sRunningGamePackageName;
    }

    public void setRunningGamePath(String path) {
        sRunningGamePath = path;
        showGameInfo();
    }

    public void setRunningGamePackageName(String packageName) {
        sRunningGamePackageName = packageName;
        showGameInfo();
    }

    public void setGameEntranceFile(String entranceFile) {
        sGameEntranceFile = entranceFile;
        showGameInfo();
    }

    public void setGameStartFunction(String startFunction) {
        sGameStartFunction = startFunction;
        showGameInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gameInfoView = new TextView(this);
        gameInfoView.setTextColor(Color.WHITE);
        gameInfoView.setGravity(Gravity.CENTER);
        addContentView(gameInfoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showGameInfo();
    }

    /**
     * The settings are made after onCreate and again on a new Intent, so the text follows each
     * change.
     */
    private void showGameInfo() {
        if (gameInfoView != null) {
            gameInfoView.setText(sRunningGamePackageName + "\n"
                    + sRunningGamePath + "\n"
                    + sGameEntranceFile + "\n"
                    + sGameStartFunction);
        }
    }
}
