/*
 * Lets other components control the game player. A start command with the kill action ends the
 * running game. Binding returns an AIDL stub that reports the process id and the running game's
 * package and path, and can finish the player activity. Both paths read the static Cocos2dxHelper
 * and GamePlayerActivity state of the process hosting this service.
 */
package com.ralnoro.iwawa.iwawagames.game;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnoro.iwawa.iwawagames.IGamePlayerService;
import com.ralnoro.iwawa.iwawagames.ui.GamePlayerActivity;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GamePlayerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else if ("senca.iwawahome.iwawagames.intent.action.KILL_GAME_EMBED".equals(
            intent.getAction())) {
            String gamePackageName =
                intent.getStringExtra("senca.iwawagame.intent.extra.GAME_PACKAGE");
            // A null package extra kills unconditionally; otherwise only a match with the running
            // game does, so a kill aimed at another game is ignored.
            if (gamePackageName == null
                || gamePackageName.equals(GamePlayerActivity.getRunningGamePackageName())) {
                if (Cocos2dxHelper.getActivity() != null) {
                    Cocos2dxHelper.getActivity().finish();
                }
                // Runs even when no activity is present; the START_NOT_STICKY return means the
                // system does not recreate the service after this command.
                Cocos2dxHelper.terminateProcess();
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IGamePlayerService.Stub() {

            @Override
            public int getPid() throws RemoteException {
                return android.os.Process.myPid();
            }

            // Finishes only the activity, unlike the kill action, which also terminates the
            // process.
            @Override
            public void finishGamePlayer() throws RemoteException {
                if (Cocos2dxHelper.getActivity() != null) {
                    Cocos2dxHelper.getActivity().finish();
                }
            }

            @Override
            public String getRunningGamePackage() throws RemoteException {
                return GamePlayerActivity.getRunningGamePackageName();
            }

            @Override
            public String getRunningGamePath() throws RemoteException {
                return GamePlayerActivity.getRunningGamePath();
            }
        };
    }
}
