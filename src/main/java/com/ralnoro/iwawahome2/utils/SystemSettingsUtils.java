package com.ralnoro.iwawahome2.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

@SuppressLint("InlinedApi")
public class SystemSettingsUtils {
	@SuppressLint("NewApi")
	public static int[] getWindowScreen(Activity activity) {
		int[] wh = {0, 0};
		if (Build.VERSION.SDK_INT < 16) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			wh[1] = dm.heightPixels;
			wh[0] = dm.widthPixels;
		} else {
			Point p = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(p);
			wh[1] = p.y;
			wh[0] = p.x;
		}
		return wh;
	}
	/**
	 * 判断是否开启了自动亮度调节
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean isAutoBrightness(Activity activity) {
		boolean isAutoBrightness = false;
		ContentResolver contentResolver = activity.getContentResolver();
		try {
            isAutoBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Exception e) {
			isAutoBrightness = false;
			Toast.makeText(activity, "无法获取亮度", Toast.LENGTH_SHORT).show();
		}
		return isAutoBrightness;
	}

	/**
	 * 设置亮度及生效
	 * 
	 * @param activity
	 * @param value
	 */
	public static void SetLightness(Activity activity, int value) {
		try { // 设置屏幕亮度
			float bh = (float) (value <= 0 ? 1 : value) / 255;
			android.provider.Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
			Window localWindow = activity.getWindow();
			WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
			localLayoutParams.screenBrightness = bh;
		} catch (Exception e) {
			Toast.makeText(activity, "无法改变亮度", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 得到亮度
	 * 
	 * @param activity
	 * @return
	 */
	public static int GetLightness(Activity activity) {
		int systemBrightness = -1;
		systemBrightness = android.provider.Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		return systemBrightness;
	}

	/**
	 * 停止自动亮度调节
	 * 
	 * @param activity
	 */
	public static void stopAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/**
	 * 开启亮度自动调节
	 * 
	 * @param activity
	 */
	public static void startAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	/**
	 * 设置音量
	 * 
	 * @param context
	 * @param progress
	 */
	public static void changeVolume(Context context, int progress) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
	}

	/**
	 * 增大音量
	 * 
	 * @param context
	 */
	public static void adustRaiseVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
	}

	/**
	 * 降低音量
	 * 
	 * @param context
	 */
	public static void adustLowVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
	}

	/**
	 * 得到音量
	 * 
	 * @param context
	 * @return
	 */
	public static int getVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 得到音量最大值
	 * 
	 * @param context
	 * @return
	 */
	public static int getMaxVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 是否处于静音
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSilent(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置铃声模式
	 * 
	 * @param context
	 * @param mode
	 */
	public static void setSilent(Context context, int mode) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(mode);
	}

	/**
	 * 关机
	 * 
	 * @param context
	 */
	public static void powerOff(Context context) {
		Intent i = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
		i.putExtra("android.intent.extra.KEY_CONFIRM", false);
		i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		context.startActivity(i);
	}

	/**
	 * 打开WIFI
	 * 
	 * @param context
	 */
	public static void openWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * 关闭WIFI
	 * 
	 * @param context
	 */
	public static void closeWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * 得到当前的信号强度，其值为绝对值
	 * 
	 * @param context
	 * @return
	 */
	public static int getStrengthOfWifi(Context context) {
		int retVal = 0;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		retVal = Math.abs(connectionInfo.getRssi());
		return retVal;
	}

	/**
	 * 是否开启WIFI
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiOpen(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.getWifiState() == 3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置重力感应器
	 * 
	 * @param context
	 * @param flag
	 */
	public static void setGravitySensor(Context context, int flag) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, flag);
	}

	/**
	 * 是否开启重力感应器
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isGravitySensorOpen(Context context) {
		boolean open = false;
		try {
            open = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
            open = false;
		}
		return open;
	}

	/**
	 * wifi是否已连接
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetInfo.getState() == NetworkInfo.State.CONNECTED;
	}

}
