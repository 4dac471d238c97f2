package com.ralnoro.appupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

public class UpdateManager {
	private static String updateUrl = "http://updates.example/update/update.php";

	private static UpdateManager instance = null;
	private static Context appContext = null;
	private UpdaterPrefs prefs; // Preferences for saving settings.
	private boolean autoUpdateEnabled = true; // Automatic update check enabled.
	private boolean mobileUpdateEnabled = false; // Allow update using mobile
													// network.

	private static boolean internetWarningShown = false;
	private boolean silentMode = false; // No dialog
	private long updateInterval = 86400000; // Time interval between update
											// checks.
	private long lastUpdateTime = 0; // Time stamp for last update check in
										// milliseconds.
	private UpdateInfo versionInfo;
	private int versionCode = 0;
	private int checkState = 0;

	private Handler handler = new Handler();
	private UpdateHandler messageHandler = new UpdateHandler();
	private VersionCheckTask checkTask = null;
	private DownloadTask downloadTask = null;
	private Dialog dialog = null;
	private ProgressDialog progressDialog = null;

	private UpdateManager(Context context) {
		appContext = context;
		prefs = new UpdaterPrefs(context);
		versionCode = getVersionCode();

		Configuration oriConfig = appContext.getResources().getConfiguration();
		Locale oldLocale = oriConfig.locale;
		oriConfig.locale = Locale.ENGLISH;
		DisplayMetrics dm=  appContext.getResources().getDisplayMetrics();
		Resources r = new Resources(appContext.getAssets(), dm, oriConfig);
		String appName = r.getString(appContext.getApplicationInfo().labelRes);
		final String filterName = appName.replace(" ", "");
		oriConfig.locale = oldLocale;
		r.updateConfiguration(oriConfig, dm);
		
		lastUpdateTime = prefs.getLong("pref_last_update_time_key", 0);
		if (prefs.contains("pref_update_interval_key")) {
			updateInterval = prefs.getLong("pref_update_interval_key", updateInterval);
		} else {
			prefs.putLong("pref_update_interval_key", updateInterval, true);
		}
		if (prefs.contains("pref_mobile_update_key")) {
			mobileUpdateEnabled = prefs.getBoolean("pref_mobile_update_key", mobileUpdateEnabled);
		} else {
			prefs.putBoolean("pref_mobile_update_key", mobileUpdateEnabled, true);
		}
		if (prefs.contains("pref_auto_update_key")) {
			autoUpdateEnabled = prefs.getBoolean("pref_auto_update_key", autoUpdateEnabled);
		} else {
			prefs.putBoolean("pref_auto_update_key", autoUpdateEnabled, true);
		}

		// Check if installation file need to be installed.
		if (prefs.contains("pref_version_code_key")) {
			if (versionCode >= prefs.getInt("pref_version_code_key", 0)) {
				prefs.remove("pref_version_code_key", true);
				String filename = prefs.getString("pref_update_file_key", "");
				if (filename.length() > 0) {
					File file = new File(appContext.getFilesDir().getAbsolutePath() + "/" + filename);
					if (file.delete()) {
						prefs.remove("pref_update_file_key", true);
					}
				}
			}
		} else if (prefs.contains("pref_update_file_key")) {
			String filename = prefs.getString("pref_update_file_key", "");
			if (filename.length() > 0) {
				File file = new File(appContext.getFilesDir().getAbsolutePath() + "/" + filename);
				if (file.delete()) {
					prefs.remove("pref_update_file_key", true);
				}
			}
		}
	}

	public static synchronized UpdateManager getInstance(Context context) {
		if (instance == null) {
			if (context == null)
				return null;

			if (!NetworkUtils.haveInternetPermissions(context)) {
				if (!internetWarningShown) {
					internetWarningShown = true;
					Toast.makeText(context, R.string.msg_no_internet_permission, Toast.LENGTH_SHORT).show();
				}
				return null;
			}
			instance = new UpdateManager(context);
		}
		return instance;
	}

	public synchronized void setContext(Context context) {
		// If context is set to null, it should unregister the connectivity
		// receiver here.
		if (context == null) {
			if (appContext != null) {
				try {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
							dialog = null;
						}
					}
					appContext.unregisterReceiver(connectivityReceiver);
				} catch (Exception e) {
					Log.e("AppUpdater", e.getMessage());
				}
			}
		}

		appContext = context;

		if (appContext != null) { // The app in foreground, restore the pending
									// message and register the connectivity
									// receiver.
			if (appContext instanceof Activity) {
				messageHandler.restoreMessage();
			}
			appContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public synchronized void setAutoUpdateEnable(boolean enable) {
		autoUpdateEnabled = enable;
		prefs.putBoolean("pref_auto_update_key", enable, true);
	}

	public boolean getAutoUpdateEnable() {
		return autoUpdateEnabled;
	}

	public synchronized boolean startAutoUpdate() {
		boolean ret = false;

		if (autoUpdateEnabled && appContext != null) {
			if (mobileUpdateEnabled || NetworkUtils.getNetType(appContext) != NetworkUtils.NetworkType.MOBILE) {
				handler.postDelayed(periodicCheck, 900000);
				ret = true;
			}
		}

		return ret;
	}

	public synchronized void stopAutoUpdate() {
		handler.removeCallbacks(periodicCheck);
	}

	public synchronized void setMobileUpdateEnable(boolean enable) {
		mobileUpdateEnabled = enable;
		prefs.putBoolean("pref_mobile_update_key", enable, true);
	}

	public boolean getMobileUpdateEnable() {
		return mobileUpdateEnabled;
	}

	/**
	 * Set the URL of update service.
	 * 
	 * @param url
	 *            address of the update service.
	 */
	public synchronized void setUpdateURL(String url) {
		updateUrl = url;
	}

	public UpdateInfo getVersionInfo() {
		return versionInfo;
	}

	/**
	 * 
	 * @param ignore
	 *            true - check regardless of the update interval.
	 * @param silent
	 *            true - be quiet, false - show message and dialog.
	 */
	public synchronized void checkUpdate(boolean ignore, Boolean silent, int notPromptUpdateVersion) {
		silentMode = silent;
		checkUpdate(ignore, true);
	}
	
	/**
	 * 
	 * @param ignore
	 *            true - check regardless of the update interval.
	 * @param showChecking
	 *            true - show checking dialog.
	 */
	public synchronized void checkUpdate(boolean ignore, boolean showChecking) {
		long currentTime = System.currentTimeMillis();
		if (!ignore && lastUpdateTime + updateInterval >= currentTime)
			return;

		if (appContext == null || !(appContext instanceof Activity))
			return;

		int version = prefs.getInt("pref_version_code_key", 0);
		if (versionCode < version) { // Need to install new apk
			String filename = prefs.getString("pref_update_file_key", "");
			if (filename.length() > 0) {
				File file = new File(appContext.getFilesDir().getAbsolutePath() + "/" + filename);
				// Install apk.
				if (file.exists()) {
					dialog = createConfirmDialog(appContext, R.string.title_update_prompt, R.string.msg_install_prompt, android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String filename = prefs.getString("pref_update_file_key", "");
									// Install apk
									installApk(filename);
									UpdateManager.this.dialog = null;
								}
							}, R.string.not_prompt_anymore, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									prefs.remove("pref_version_code_key", true);
									String filename = prefs.getString("pref_update_file_key", "");
									File file = new File(appContext.getFilesDir().getAbsolutePath() + "/" + filename);
									// Delete the downloaded apk.
									if (file.delete())
										prefs.remove("pref_update_file_key", true);

									UpdateManager.this.dialog = null;
								}
							}, true, new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									UpdateManager.this.dialog = null;
								}
							});
				} else {
					prefs.remove("pref_version_code_key", true);
					if (filename.length() > 0) {
						// Delete the downloaded apk.
						if (file.delete())
							prefs.remove("pref_update_file_key", true);
					}

					if (showChecking) {
						if (checkTask != null) {
							checkTask.cancel(true);
							checkTask = null;
						}
						if (downloadTask != null) {
							downloadTask.cancel(true);
							downloadTask = null;
						}
						checkState = 0; // Idle
						startCheckTask(showChecking);
					}
				}
			} else {
				prefs.remove("pref_version_code_key", true);

				if (showChecking) {
					if (checkTask != null) {
						checkTask.cancel(true);
						checkTask = null;
					}
					if (downloadTask != null) {
						downloadTask.cancel(true);
						downloadTask = null;
					}
					checkState = 0; // Idle
					startCheckTask(showChecking);
				}
			}
		} else {
			if (checkState != 0) { // In checking or downloading installation
									// file.
				if (showChecking) {
					if (checkTask != null) {
						if (checkTask.getStatus() == AsyncTask.Status.RUNNING) {
							checkTask.cancel(true);

							if (progressDialog != null) {
								if (progressDialog.isShowing())
									progressDialog.dismiss();
								progressDialog = null;
							}
						}
						checkTask = null;
					}
					if (downloadTask != null) {
						if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
							downloadTask.cancel(true);

							if (progressDialog != null) {
								if (progressDialog.isShowing())
									progressDialog.dismiss();
								progressDialog = null;
							}
						}
						downloadTask = null;
					}
					checkState = 0; // Idle
					startCheckTask(showChecking);
				}
			} else {
				if (!NetworkUtils.isConnect(appContext)) {
					if (showChecking && !silentMode) {
						if (isDialogClosed(dialog)) {
							dialog = createMessageDialog(appContext, R.string.title_prompt, R.string.msg_no_network_connect, android.R.string.ok, true,
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											UpdateManager.this.dialog = null;
										}
									});
						}
					}
				} else {
					if (NetworkUtils.getNetType(appContext) == NetworkUtils.NetworkType.MOBILE) { // Using
																									// mobile
																									// network.
						if (showChecking) {
							dialog = createConfirmDialog(appContext, R.string.title_prompt, R.string.msg_using_mobile_network, android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startCheckTask(showChecking);
											UpdateManager.this.dialog = null;
										}
									}, android.R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											UpdateManager.this.dialog = null;
										}
									}, true, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											UpdateManager.this.dialog = null;
										}
									});
						}
					} else {
						startCheckTask(showChecking);
					}
				}
			}
		}

		lastUpdateTime = System.currentTimeMillis();
		prefs.putLong("pref_last_update_time_key", lastUpdateTime, true);
	}

	/**
	 * 
	 * @param showChecking
	 *            true - show checking dialog.
	 */
	public synchronized void checkUpdate(boolean showChecking) {
		long currentTime = System.currentTimeMillis();
		if (lastUpdateTime + updateInterval >= currentTime)
			return;

		if (appContext == null || !(appContext instanceof Activity))
			return;

		int version = prefs.getInt("pref_version_code_key", 0);
		if (versionCode < version) { // Need to install new apk
			String filename = prefs.getString("pref_update_file_key", "");
			if (filename.length() > 0) {
				File file = new File(appContext.getFilesDir().getAbsolutePath() + "/" + filename);
				// Install apk.
				if (file.exists()) {
					dialog = createConfirmDialog(appContext, R.string.title_update_prompt, R.string.msg_install_prompt, android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String filename = prefs.getString("pref_update_file_key", "");
									// Install apk
									installApk(filename);
									UpdateManager.this.dialog = null;
								}
							}, R.string.not_prompt_anymore, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									prefs.remove("pref_version_code_key", true);
									String filename = prefs.getString("pref_update_file_key", "");
									File file = new File(appContext.getFilesDir().getAbsolutePath() + "/" + filename);
									// Delete the downloaded apk.
									if (file.delete())
										prefs.remove("pref_update_file_key", true);

									UpdateManager.this.dialog = null;
								}
							}, true, new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									UpdateManager.this.dialog = null;
								}
							});
				} else {
					prefs.remove("pref_version_code_key", true);
					if (filename.length() > 0) {
						// Delete the downloaded apk.
						if (file.delete())
							prefs.remove("pref_update_file_key", true);
					}

					if (showChecking) {
						if (checkTask != null) {
							checkTask.cancel(true);
							checkTask = null;
						}
						if (downloadTask != null) {
							downloadTask.cancel(true);
							downloadTask = null;
						}
						checkState = 0; // Idle
						startCheckTask(showChecking);
					}
				}
			} else {
				prefs.remove("pref_version_code_key", true);

				if (showChecking) {
					if (checkTask != null) {
						checkTask.cancel(true);
						checkTask = null;
					}
					if (downloadTask != null) {
						downloadTask.cancel(true);
						downloadTask = null;
					}
					checkState = 0; // Idle
					startCheckTask(showChecking);
				}
			}
		} else {
			if (checkState != 0) { // In checking or downloading installation
									// file.
				if (showChecking) {
					if (checkTask != null) {
						if (checkTask.getStatus() == AsyncTask.Status.RUNNING) {
							checkTask.cancel(true);

							if (progressDialog != null) {
								if (progressDialog.isShowing())
									progressDialog.dismiss();
								progressDialog = null;
							}
						}
						checkTask = null;
					}
					if (downloadTask != null) {
						if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
							downloadTask.cancel(true);

							if (progressDialog != null) {
								if (progressDialog.isShowing())
									progressDialog.dismiss();
								progressDialog = null;
							}
						}
						downloadTask = null;
					}
					checkState = 0; // Idle
					startCheckTask(showChecking);
				}
			} else {
				if (NetworkUtils.isConnect(appContext)) {
					startCheckTask(showChecking);
				}
			}
		}

		lastUpdateTime = System.currentTimeMillis();
		prefs.putLong("pref_last_update_time_key", lastUpdateTime, true);
	}

	private boolean isDialogClosed(Dialog dialog) {
		return dialog == null || !dialog.isShowing();
	}

	private synchronized void startCheckTask(boolean showChecking) {
		checkTask = new VersionCheckTask(showChecking);
		checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public synchronized void cancelCheckTask() {
		if (checkTask != null) {
			checkTask.cancel(true);
			checkTask = null;
		}
	}

	// Get current version code of client
	private int getVersionCode() {
		int ver = -1;

		try {
			ver = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AppUpdater", "Version Code not available.");
		} catch (NullPointerException e) {
			Log.e("AppUpdater", "Context is null.");
		}

		return ver;
	}

	private void installApk(String filename) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
		}
		Uri uri = Uri.parse("file://" + appContext.getFilesDir().getAbsolutePath() + "/" + filename);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // a file:// address may not leave the app
			uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider",
					new File(appContext.getFilesDir(), filename));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		appContext.startActivity(intent);
	}

	private static Dialog createMessageDialog(Context context, int title, int message, int button1, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);

		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setPositiveButton(button1, null);
		dialogBuilder.setCancelable(cancelable);
		dialogBuilder.setOnCancelListener(cancelListener);

		return dialogBuilder.show();
	}

	private static Dialog createPositiveDialog(Context context, int title, int message, int button1, DialogInterface.OnClickListener listener1,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);

		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setPositiveButton(button1, listener1);
		dialogBuilder.setCancelable(cancelable);
		dialogBuilder.setOnCancelListener(cancelListener);

		return dialogBuilder.show();
	}

	private static Dialog createConfirmDialog(Context context, int title, int message, int button1, DialogInterface.OnClickListener listener1,
			int button2, DialogInterface.OnClickListener listener2, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);

		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setPositiveButton(button1, listener1);
		dialogBuilder.setNegativeButton(button2, listener2);
		dialogBuilder.setCancelable(cancelable);
		dialogBuilder.setOnCancelListener(cancelListener);

		return dialogBuilder.show();
	}

	private static Dialog createConfirmTextDialog(Context context, int title, String message, int button1, DialogInterface.OnClickListener listener1,
			int button2, DialogInterface.OnClickListener listener2, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);

		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setPositiveButton(button1, listener1);
		dialogBuilder.setNegativeButton(button2, listener2);
		dialogBuilder.setCancelable(cancelable);
		dialogBuilder.setOnCancelListener(cancelListener);

		return dialogBuilder.show();
	}

	private class UpdateHandler extends Handler {
		final Vector<Message> pendingMessages = new Vector<Message>();

		public void restoreMessage() {
			while (pendingMessages.size() > 0) {
				Message message = pendingMessages.elementAt(0);
				pendingMessages.removeElementAt(0);

				sendMessage(message);
			}
		}

		private void handleUpdateMessage(Message message) {
			switch (message.what) {
			case 0: // Version info error
				if (!silentMode) {
					dialog = createPositiveDialog(appContext, R.string.title_prompt, R.string.msg_get_version_info_fail, android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									checkState = 0;
									UpdateManager.this.dialog = null;
								}
							}, true, new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									checkState = 0;
									UpdateManager.this.dialog = null;
								}
							});
				}
				break;
			case 1: // The version is the latest.
				if (!silentMode) {
					dialog = createPositiveDialog(appContext, R.string.title_update_prompt, R.string.msg_lastest_version, android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									checkState = 0;
									UpdateManager.this.dialog = null;
								}
							}, true, new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									checkState = 0;
									UpdateManager.this.dialog = null;
								}
							});
				}
				break;
			case 2: // Need to update.
				String message_content = "V" + versionInfo.versionName + "   ";
				if (versionInfo.fileSize < 1024 * 1024)
					message_content += String.format("%.2fKB", versionInfo.fileSize / 1024.0F);
				else
					message_content += String.format("%.2fMB", versionInfo.fileSize / 1024.0F / 1024.0F);
				if (NetworkUtils.getNetType(appContext) == NetworkUtils.NetworkType.MOBILE)
					message_content += " (" + appContext.getString(R.string.mobile_network) + ")";

				if (isDialogClosed(dialog)) {
					dialog = createConfirmTextDialog(appContext, R.string.title_new_version, message_content, R.string.update_now,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateInterval = 86400000;
									prefs.putLong("pref_update_interval_key", updateInterval, true);
									downloadTask = new DownloadTask(true);
									downloadTask.execute();
									UpdateManager.this.dialog = null;
								}
							}, R.string.update_later, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateInterval = 259200000;
									prefs.putLong("pref_update_interval_key", updateInterval, true);
									checkState = 0;
									UpdateManager.this.dialog = null;
								}
							}, true, new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									checkState = 0;
									UpdateManager.this.dialog = null;
								}
							});
				}
				break;
			case 3: // Download file error
				dialog = createPositiveDialog(appContext, R.string.title_update_prompt, R.string.msg_download_installation_file_fail, android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								checkState = 0;
								UpdateManager.this.dialog = null;
							}
						}, true, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								checkState = 0;
								UpdateManager.this.dialog = null;
							}
						});
				break;
			case 4:
				String filename = versionInfo.downloadUrl.substring(versionInfo.downloadUrl.lastIndexOf('/') + 1);
				// Install apk
				installApk(filename);
				break;
			}
		}

		@Override
		public void handleMessage(Message message) {
			if (appContext != null && appContext instanceof Activity) {
				handleUpdateMessage(message);
			} else {
				Message localMessage = new Message();
				localMessage.copyFrom(message);
				pendingMessages.add(localMessage);
			}
		}
	}

	private Runnable periodicCheck = new Runnable() {
		@Override
		public void run() {
			checkUpdate(false, false);

			handler.removeCallbacks(periodicCheck);
			handler.postDelayed(this, 900000);
		}
	};

	// Connectivity change receiver
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!autoUpdateEnabled)
				return;

			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean isMobile = networkInfo.getTypeName().equalsIgnoreCase("MOBILE");
			if (networkInfo.isConnected() && (mobileUpdateEnabled || !isMobile)) {
				checkUpdate(false, false);
				handler.postDelayed(periodicCheck, 900000);
			} else {
				handler.removeCallbacks(periodicCheck);
			}
		}
	};

	private class VersionCheckTask extends AsyncTask<Void, Integer, UpdateInfo> {
		private boolean prompt; // Display checking, error message
								// box.
		private HttpURLConnection connection = null;

		public VersionCheckTask(boolean prompt) {
			this.prompt = prompt;
			checkState = 1;
		}

		public boolean getPrompt() {
			return prompt;
		}

		@Override
		protected void onPreExecute() {
			if (prompt) {
				progressDialog = new ProgressDialog(appContext);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(appContext.getString(R.string.msg_checking_update));
				progressDialog.setCancelable(false);
			}
		}

		@Override
		protected UpdateInfo doInBackground(Void... v) {
			if (prompt)
				publishProgress(0);

			UpdateInfo info = null;
			try {
				URL url = new URL(PreferenceManager.getDefaultSharedPreferences(appContext)
						.getString("appupdater_update_url", updateUrl));
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.connect();

				// Write data to webserver.
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				String content = "ver=" + versionCode + "&lang=" + appContext.getResources().getConfiguration().locale.getLanguage() + "&package="
						+ appContext.getPackageName();
				out.writeBytes(content);
				out.flush();
				out.close();

				InputStream is = connection.getInputStream();
				info = UpdateInfo.parse(readStream(is).toString());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				connection.disconnect();
				connection = null;
			}

			return info;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (prompt) {
				if (progress[0] == 0 && progressDialog != null && !silentMode) {
					progressDialog.show();
				}
			}
		}

		@Override
		protected void onPostExecute(UpdateInfo result) {
			if (prompt && progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}

			if (result == null) {
				if (prompt) {
					messageHandler.sendEmptyMessage(0);
				} else {
					checkState = 0;
				}
			} else {
				versionInfo = result;

				if (versionCode < versionInfo.versionCode) {
					messageHandler.sendEmptyMessage(2);
				} else {
					if (prompt) {
						messageHandler.sendEmptyMessage(1);
					} else {
						checkState = 0;
					}
				}
			}

			checkTask = null;
		}

		@Override
		public void onCancelled() {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
	}

	private class DownloadTask extends AsyncTask<Void, Integer, Integer> {
		private boolean prompt; // Display progress bar, error message
								// box.
		private HttpURLConnection connection;

		public DownloadTask(boolean prompt) {
			this.prompt = prompt;
			checkState = 2;
		}

		public boolean getPrompt() {
			return prompt;
		}

		@Override
		protected void onPreExecute() {
			if (prompt) {
				progressDialog = new ProgressDialog(appContext);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(appContext.getString(R.string.msg_downloading_installation_file));
				progressDialog.setMax(100);
				progressDialog.setCancelable(false);
			}

			// Remove old info.
			prefs.remove("pref_version_code_key");
			prefs.remove("pref_update_file_key", true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (prompt)
				publishProgress(0);

			int ret = -1; // Fail.

			try {
				URL url = new URL(versionInfo.downloadUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);

				long totalSize = versionInfo.fileSize;
				InputStream is = connection.getInputStream();

				// Save the file to local.
				String filename = versionInfo.downloadUrl.substring(versionInfo.downloadUrl.lastIndexOf('/') + 1);
				FileOutputStream fos = appContext.openFileOutput(filename,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);

				long bytesDownload = 0;
				byte[] buffer = new byte[4096];
				int size = 0;
				while ((size = is.read(buffer)) != -1) {
					// Check has been canceled.
					if (isCancelled()) {
						is.close();
						fos.flush();
						fos.close();
						return -2;
					}

					bytesDownload += size;
					if (prompt)
						publishProgress((int) (bytesDownload * 100 / totalSize));
					fos.write(buffer, 0, size);
				}

				is.close();
				fos.flush();
				fos.close();

				// The package must be this app, signed with the same certificates.
				File apk = appContext.getFileStreamPath(filename);
				if (hasSameSignature(apk)) {
					ret = 0; // Download completely.
				} else {
					Log.e("AppUpdater", "Installation file signature mismatch.");
					apk.delete();
				}
			} catch (Exception e) {
				Log.e("AppUpdater", "Download installation file fail.");
				e.printStackTrace();
			} finally {
				connection.disconnect();
				connection = null;
			}

			return ret;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (prompt) {
				if (progressDialog != null) {
					if (progress[0] == 0)
						progressDialog.show();
					progressDialog.setProgress(progress[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (prompt && progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}

			if (result == 0) { // Download completely.
				checkState = 0;

				// Save current update info. to local file.
				String filename = versionInfo.downloadUrl.substring(versionInfo.downloadUrl.lastIndexOf('/') + 1);
				prefs.putString("pref_update_file_key", filename);
				prefs.putInt("pref_version_code_key", versionInfo.versionCode);
				prefs.commit();

				// Install apk
				messageHandler.sendEmptyMessage(4);
			} else if (result == -1) {
				// Download file error
				messageHandler.sendEmptyMessage(3);
			}

			downloadTask = null;
		}

		@Override
		public void onCancelled() {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
	}

	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = appContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !appContext.getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0)
				return false;
			return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			Log.e("AppUpdater", "Signature check fail.");
			return false;
		}
	}

	private StringBuffer readStream(InputStream is) {
		StringBuffer response = null;

		if (is != null) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line = "";

				response = new StringBuffer();
				while ((line = in.readLine()) != null) {
					response.append(line).append("\n");
				}
				is.close();
			} catch (Exception e) {
				response = null;
				Log.e("AppUpdater", e.getMessage());
			}
		}

		return response;
	}
}
