/*
 * Launches GamePlayerActivity without leaving its own screen behind, first stopping a different
 * game that may still be running. onCreate binds GamePlayerService; when it connects, message 1 to
 * resultHandler asks the service for the running package and, if it differs from the requested
 * one, finishes that player and kills its process by pid. The handler then unbinds, records the
 * package, starts GamePlayerActivity in a new task with no transition, and finishes. onStop
 * unbinds if that has not yet happened.
 */
package com.ralnoro.iwawa.iwawagames.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.ralnoro.iwawa.iwawagames.IGamePlayerService;
import com.ralnoro.iwawa.iwawagames.game.GameInfo;
import com.ralnoro.iwawa.iwawagames.game.GamePlayerService;

import java.util.List;

public class GamePlayerDelegateActivity extends Activity {
	/**
	 * Static, so it holds the package of the most recent launch across instances.
	 */
	public static String lastGamePackage;

	private boolean bound;
	private IGamePlayerService gamePlayerService;
	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag keeps onStop and the handler from unbinding a connection the
			// system already dropped.
			bound = false;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			gamePlayerService = IGamePlayerService.Stub.asInterface(service);
			
			// The launch logic runs in resultHandler's message 1, after the service proxy is
			// stored.
			resultHandler.sendEmptyMessage(1);
		}
	};
	
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Only the embed action with a GameInfo extra launches a game; otherwise this
					// screen simply finishes.
					if("senca.iwawahome.iwawagames.intent.action.PLAY_GAME_EMBED".equals(getIntent().getAction())){
						GameInfo gameInfo = getIntent().getParcelableExtra("senca.iwawagame.intent.extra.GAME_INFO");
						if(gameInfo != null){
							if(gamePlayerService != null){
								try {
									String runningGamePackage = gamePlayerService.getRunningGamePackage();
									//退出运行的其他游戏
									if(!gameInfo.getPackageName().equals(runningGamePackage)){
										gamePlayerService.finishGamePlayer();
										android.os.Process.killProcess(gamePlayerService.getPid());
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							
							// Unbind before starting the game and finishing, and clear the flag so
							// onStop does not unbind twice.
							if(bound){
								unbindService(connection);
								bound = false;
							}
							
							lastGamePackage = gameInfo.getPackageName();
							Intent intent = new Intent(GamePlayerDelegateActivity.this, GamePlayerActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("senca.iwawagame.intent.extra.GAME_INFO", gameInfo);
							startActivity(intent);
							overridePendingTransition(0, 0);
						}
					}
					// Reached for every message 1, launched or not.
					finish();
					break;

				default:
					super.handleMessage(msg);
			}			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bindService returns false when the service cannot be bound; then no connection callback
		// will come, so finish now.
		bound = bindService(new Intent(this, GamePlayerService.class), connection, BIND_AUTO_CREATE);
		if (!bound)
			finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}

	/**
	 * True if any running process name ends with "iWawaGamePlayer".
	 */
	public static boolean isGamePlayerProcessRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			if (processInfo.processName.endsWith("iWawaGamePlayer"))
				return true;
		}
		return false;
	}

}
