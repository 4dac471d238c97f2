/*
 * Runs one game inside a Cocos2d-x GL view, configured from the GameInfo extra of the launching
 * Intent. applyGameInfo copies that info's install path, package name, first activity's entry file
 * and launch function into the base class, and picks orientation; it runs on create and again on
 * each new Intent. A system-UI listener and a Handler together keep the status bar dimmed. onStart
 * closes the screen if the running game's path no longer exists, and onDestroy clears the
 * base-class game settings.
 */
package com.ralnoro.iwawa.iwawagames.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.ralnoro.game.BaseGamePlayerActivity;
import com.ralnoro.iwawa.iwawagames.game.GameInfo;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.utils.FileUtils;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GamePlayerActivity extends BaseGamePlayerActivity {
	private GameInfo gameInfo;
	/**
	 * Message 1 is posted only by the visibility listener in onCreate, one second after the system
	 * bars leave low-profile mode; it dims them again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					break;

				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyGameInfo();

		// The visibility listener and low-profile flag are only used on SDK 14 and above; older
		// devices keep the normal system bars.
		if(Build.VERSION.SDK_INT >= 14){
			final View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int flags) {
					// Return to low-profile mode a second after the system bars come back
					if((flags&View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0){
						handler.sendEmptyMessageDelayed(1, 1000);
					}
				}
			});
			// Enter low-profile mode at once; the listener only reacts to later changes.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs each time the screen becomes visible, so a game deleted while this screen
		// was in the background is caught on return, and a toast is shown before finishing.
		if(sRunningGamePath != null && !FileUtils.isFileExist(sRunningGamePath)){
			Toast.makeText(getApplicationContext(), R.string.game_is_deleted, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		GameInfo newInfo = intent.getParcelableExtra("senca.iwawagame.intent.extra.GAME_INFO");

		// applyGameInfo reads getIntent(), so the new Intent must be stored first or the previous
		// game's info would be applied again.
		setIntent(intent);
		applyGameInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clear everything applyGameInfo set so no stale game path or package remains after this
		// screen is gone.
		setRunningGamePath(null);
		setRunningGamePackageName(null);
		setGameEntranceFile(null);
		setGameStartFunction(null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private void applyGameInfo() {
		gameInfo = getIntent().getParcelableExtra(
				"senca.iwawagame.intent.extra.GAME_INFO");

		if (gameInfo != null) {
			setRunningGamePath(gameInfo.getInstallPath());
			setRunningGamePackageName(gameInfo.getPackageName());
			// Only the first activity entry is used; the array must hold at least one, or this
			// throws.
			setGameEntranceFile(gameInfo.getApplicationInfo().getActivities()[0].getName());
			setGameStartFunction(gameInfo.getApplicationInfo().getActivities()[0].getLaunch());

			// Only a value of "portrait", in any case, gives portrait; any other value, including
			// null, falls through to landscape.
			if("portrait".equalsIgnoreCase(gameInfo.getApplicationInfo().getActivities()[0].getScreenOrientation())){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		} else {
			// Without a GameInfo extra, every game setting is reset to null and landscape is used.
			setRunningGamePath(null);
			setRunningGamePackageName(null);
			setGameEntranceFile(null);
			setGameStartFunction(null);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView mGLView = new Cocos2dxGLSurfaceView(this);
		// Config: 5 red, 6 green, 5 blue, 0 alpha bits, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		mGLView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return mGLView;
	}

}
