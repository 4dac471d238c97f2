/*
 * Runs a device registration screen that waits for Wi-Fi, then posts JSON commands to a
 * registration server and stores a returned key in a private file. onCreate picks one of two
 * layouts from the register type extra and prefills codes from intent extras or the build display
 * string. It then does one of three things: leaves at once when Dissect reports the device as
 * registered, starts a KEY_QUERY task, or shows the Wi-Fi settings pane. The network receiver
 * repeats this layout switch on each connectivity change. RegisterTask runs the HTTP exchange off
 * the main thread, and handleResult maps the reply onto registerState, which showPermissionDialog
 * turns into visible panes and button labels.
 */
package com.ralnoro.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.ui.AdSupportActivity;
import com.ralnoro.registerlib.CryptoUtil;
import com.ralnoro.registerlib.RegisterType;
import com.ralnoro.utils.FileUtils;
import com.ralnoro.utils.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AdSupportActivity implements View.OnClickListener {

	/**
	 * UNKNOW holds until a query answers. NEVER shows the input panes for a first registration.
	 * REGISTERED is set only when a query's key could not be saved. SUCCESS opens the launch
	 * package and closes the screen.
	 */
	private enum RegisterState {
		UNKNOW, NEVER, REGISTERED, SUCCESS
	}

	private String macAddress = "";

	private String versionName = "";

	private String ssid = "";

	private String registerType = "";

	private ViewGroup wifiSettingLayout;

	private Button wifiSettingButton;

	private ViewGroup registerLayout;

	private ViewGroup registerCodePane;

	private ViewGroup snLayout;

	private EditText snInput;

	private EditText productCodeInput;

	private EditText registerCodeInput;

	private TextView registerInfo;

	private Button commitButton;

	private Button skipButton;

	private String registerUrl = "";

	private String productCode = "";

	private String registerCode = "";

	private String launchPackage = "";

	private RegisterState registerState = RegisterState.UNKNOW;

	/**
	 * Holds the task in flight; handleResult resets it to null, and the commit button only starts
	 * a KEY_INSERT while it is null.
	 */
	private RegisterTask registerTask = null;

	/**
	 * Reacts to each connectivity broadcast while registered from onResume, switching between the
	 * Wi-Fi pane and the registration pane.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Once registration has succeeded the Wi-Fi pane is not shown again, even if Wi-Fi
			// drops.
			if (registerState != RegisterState.SUCCESS && !NetworkUtils.isWifiActiveAndAvailable(context)) {
				ssid = "";
				registerLayout.setVisibility(View.GONE);
				wifiSettingLayout.setVisibility(View.VISIBLE);
			} else {
				wifiSettingLayout.setVisibility(View.GONE);
				registerLayout.setVisibility(View.VISIBLE);
				// The panes may have been laid out while hidden, so they are asked to measure
				// again now that they are visible.
				registerCodePane.requestLayout();
				if (snLayout != null){
                    snLayout.requestLayout();
                }
				
				ssid = NetworkUtils.getWifiSSID(getApplicationContext());

				// A MAC is fetched only if none is known yet. The query then starts only while the
				// state is still UNKNOW, so a state already set to NEVER in onCreate gets no query
				// here.
				if (macAddress == null || macAddress.equals("")) {
					macAddress = NetworkUtils.getMacAddress(getApplicationContext());
					if (macAddress != null && !macAddress.equals("")) {
						macAddress = macAddress.toUpperCase(Locale.ENGLISH);
						if (registerState == RegisterState.UNKNOW) {
							registerTask = new RegisterTask("KEY_QUERY");
							registerTask.execute();
						}
					}
				}

				showPermissionDialog();
			}
		}

	};

	@Override
	public void onClick(View v) {
		// Marks the first run as done, opens the launch package and closes this screen. Any
		// failure to open it, such as a null launch intent, is swallowed so finish still runs.
		if (v.getId() == R.id.btn_skip){
			Log.d("Register", "click skip");
			PrefsHelper.setBooleanValue(this, "pref_run_once", true);

			try{
				Intent i = getPackageManager().getLaunchIntentForPackage(
						launchPackage);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}catch (Exception e){
			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		launchPackage = getIntent().getStringExtra("EXTRA_LAUNCH_PACKAGE");

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "";
        }

		wifiSettingLayout = (ViewGroup) findViewById(R.id.wifi_setting_layout);
		wifiSettingButton = (Button) findViewById(R.id.btn_wifi_setting);
        // A card register type selects the card layout and also shows the skip button inside the
        // Wi-Fi pane; any other or missing type uses the code layout.
        registerType = getIntent().getStringExtra("EXTRA_REGISTER_TYPE");

        if (!TextUtils.isEmpty(registerType)
                && registerType.equalsIgnoreCase(RegisterType.CARD.toString())) {
            registerLayout = (ViewGroup) findViewById(R.id.card_register_layout);

            Button button = (Button) wifiSettingLayout.findViewById(R.id.btn_skip);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        } else {
            registerLayout = (ViewGroup) findViewById(R.id.code_register_layout);
        }

		// All later lookups go through the chosen layout, and a lookup that finds nothing returns
		// null, which is why snLayout, snInput and skipButton are null-checked wherever they are
		// used.
		registerCodePane = (ViewGroup) registerLayout.findViewById(R.id.register_code_pane);
		snLayout = (ViewGroup) registerLayout.findViewById(R.id.sn_layout);
		snInput = (EditText) registerLayout.findViewById(R.id.sn);
		productCodeInput = (EditText) registerLayout.findViewById(R.id.product_code);
		registerCodeInput = (EditText) registerLayout.findViewById(R.id.register_code);
		registerInfo = (TextView) registerLayout.findViewById(R.id.register_info);
		commitButton = (Button) registerLayout.findViewById(R.id.btn_commit);
		skipButton = (Button) registerLayout.findViewById(R.id.btn_skip);

		registerCode = getIntent().getStringExtra("EXTRA_REGISTER_CODE");

		// Fall back to the code embedded between two '&' in the build display id
		if (TextUtils.isEmpty(registerCode)) {
			// For a display string like "abc&Q7X2&def", pos1 is 3, pos2 is 8 and the code becomes
			// "Q7X2"; with fewer than two '&' the code stays empty.
			int pos1 = Build.DISPLAY.indexOf("&");
			if (pos1 != -1) {
				int pos2 = Build.DISPLAY.indexOf("&", pos1 + 1);
				if (pos2 != -1) {
					registerCode = Build.DISPLAY.substring(pos1 + 1, pos2);
				}
			}
		}

		// A known code is shown but locked, so the user can only type a missing one.
		if (!TextUtils.isEmpty(registerCode)) {
			registerCodeInput.setText(registerCode);
			registerCodeInput.setEnabled(false);
		} else {
			registerCodeInput.requestFocus();
		}

		productCode = getIntent().getStringExtra("EXTRA_PRODUCT_CODE");
		if (!TextUtils.isEmpty(productCode)) {
			productCodeInput.setText(productCode);
			productCodeInput.setEnabled(false);
		} else {
			// Without a product code, focus goes back to the register code field; a present
			// snInput then takes focus last and wins.
			registerCodeInput.requestFocus();
		}

		if (snInput != null) {
			snInput.requestFocus();
		}
		
		registerUrl = getIntent().getStringExtra("EXTRA_REGISTER_URL");

		// A missing URL extra falls back to the built-in endpoint.
		if (registerUrl == null || registerUrl.equals("")) {
			registerUrl = "http://www.register.example/reg_apkregister3/work/index.php";
		}

		// Already registered: open the launch package if one was passed, tell the user, and leave
		// without showing any pane.
		if (Dissect.isRegistered(RegisterActivity.this)) {
			if (launchPackage != null && !launchPackage.equals("")) {
				try {
					Intent i = getPackageManager().getLaunchIntentForPackage(
							launchPackage);
					startActivity(i);
				} catch (Exception e) {
				}
			}

			showToast(R.string.product_already_registered);
			this.finish();
		} else if (NetworkUtils.isWifiActiveAndAvailable(this)) {
			wifiSettingLayout.setVisibility(View.GONE);
			registerLayout.setVisibility(View.VISIBLE);

			ssid = NetworkUtils.getWifiSSID(getApplicationContext());

			macAddress = NetworkUtils.getMacAddress(getApplicationContext());
			// Without a MAC no query is sent, so the screen goes straight to the input state.
			if (macAddress == null || macAddress.equals("")) {
				registerState = RegisterState.NEVER;
			} else {
				macAddress = macAddress.toUpperCase(Locale.ENGLISH);
				registerTask = new RegisterTask("KEY_QUERY");
				registerTask.execute();
			}

			// Called right away with the current state, so an UNKNOW screen reads as checking
			// until the query returns.
			showPermissionDialog();
		} else {
			registerLayout.setVisibility(View.GONE);
			wifiSettingLayout.setVisibility(View.VISIBLE);
		}

		wifiSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		commitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There are three cases. A null MAC shows a prompt. An UNKNOW state restarts the
				// query, cancelling any running task first. Otherwise a KEY_INSERT starts only if
				// no task is running, after checking the fields in the NEVER state; a REGISTERED
				// state sends KEY_INSERT without checking fields.
				if (macAddress == null) {
					showToast(R.string.mac_null_prompt);
				} else if (registerState == RegisterState.UNKNOW) {
					if (registerTask != null) {
						// A cancelled task does not reach onPostExecute and its onCancelled does
						// nothing, so the replaced task leaves no result behind.
						registerTask.cancel(true);
						SystemClock.sleep(10);
					}
					
					registerTask = new RegisterTask("KEY_QUERY");
					registerTask.execute();
				} else if (registerTask == null) {
				    if (registerState == RegisterState.NEVER) {
    					if (snInput != null && TextUtils.isEmpty(snInput.getText().toString().trim())) {
    						showToast(R.string.sn_empty);
    						snInput.requestFocus();
    						return;
    					}
    	
    					if (TextUtils.isEmpty(productCodeInput.getText().toString().trim())) {
    						showToast(R.string.product_code_empty);
    						productCodeInput.requestFocus();
    						return;
    					}
    
    					if (TextUtils.isEmpty(registerCodeInput.getText().toString().trim())) {
    						showToast(R.string.register_code_empty);
    						registerCodeInput.requestFocus();
    						return;
    					}
				    }
					
					registerTask = new RegisterTask("KEY_INSERT");
					registerTask.execute();
				}
			}
		});

		if (skipButton != null) {
			skipButton.setOnClickListener(this);
		}
		
        startHideBarsTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is added on each resume and removed in onStop; connectivity broadcasts then
		// drive networkReceiver.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(networkReceiver);
	}

	private void showToast(int resId) {
		// Inflates the custom toast layout so the message shows in its message view, with the long
		// duration.
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View layout = inflater.inflate(R.layout.custom_toast, null);

		TextView msg = (TextView) layout.findViewById(R.id.message);
		msg.setText(resId);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	private void showPermissionDialog() {
		// UNKNOW shows the checking text and a refresh button. NEVER shows the input fields and
		// commit. REGISTERED shows only a re-register button. SUCCESS opens the launch package and
		// closes the screen.
		switch (registerState) {
		case UNKNOW:
			registerInfo.setText(R.string.checking_registration_info);
			registerInfo.setVisibility(View.VISIBLE);
			registerCodePane.setVisibility(View.INVISIBLE);
			if (snLayout != null) {
			    snLayout.setVisibility(View.INVISIBLE);
			}
			commitButton.setText(R.string.refresh);
			commitButton.setVisibility(View.VISIBLE);

			if (skipButton != null) {
				skipButton.setVisibility(View.INVISIBLE);
			}
			break;
		case NEVER:
			registerInfo.setVisibility(View.INVISIBLE);
			if (snLayout != null) {
			    snLayout.setVisibility(View.VISIBLE);
			}
			registerCodePane.setVisibility(View.VISIBLE);
			commitButton.setText(R.string.commit);
			commitButton.setVisibility(View.VISIBLE);

			if (skipButton != null) {
				skipButton.setVisibility(View.VISIBLE);
			}
			break;
		// The skip button keeps whatever visibility it had before.
		case REGISTERED:
			registerInfo.setVisibility(View.INVISIBLE);
			registerCodePane.setVisibility(View.INVISIBLE);

			if (snLayout != null) {
			    snLayout.setVisibility(View.INVISIBLE);
            }
			commitButton.setText(R.string.re_register);
			commitButton.setVisibility(View.VISIBLE);
			break;
		case SUCCESS:
			// A failure to open the launch package is swallowed so the success toast and finish
			// still happen.
			if (!TextUtils.isEmpty(launchPackage)){
				try{
					Intent i = getPackageManager().getLaunchIntentForPackage(
							launchPackage);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}catch (Exception e){
				}
			}

			showToast(R.string.register_successfully);
			this.finish();
			break;
		}
	}

	/**
	 * Expects at least 36 comma-separated integers inside square brackets; each becomes one char,
	 * and the MAC plus "_" plus those 36 chars is encrypted with Dissect.getKey(). For
	 * "[65,66,...]" the chars begin "AB". Without both brackets, or if encryption throws, the
	 * result is null.
	 */
	private String buildRegisterKey(String response) {
		String registerKey = null;
		int pos1 = response.indexOf("[");
		int pos2 = response.indexOf("]");

		if (pos1 != -1 && pos2 != -1) {
			char[] data = new char[36];
			String[] datas = response.substring(pos1 + 1, pos2).split(",");

			for (int i = 0; i < data.length; i++) {
				// Fewer than 36 numbers or a non-number throws out of this method; doInBackground
				// catches it and reports UNKNOW.
				data[i] = (char) Integer.valueOf(datas[i]).intValue();
			}

			String tmpData = macAddress + "_" + new String(data);

			try {
				registerKey = CryptoUtil.des3Encoder(tmpData, Dissect.getKey());
			} catch (Exception e) {
			}
		}

		return registerKey;
	}

	/**
	 * Writes each char as one byte, keeping only its low eight bits, so 'A' (65) becomes byte 65.
	 * Returns true only when the app-private file was written and closed, and false for null
	 * keyData or any I/O error.
	 */
	public boolean saveKey(String pathName, String keyData) {
		boolean result = false;

		if (keyData != null) {
			try {
				char[] tmp = keyData.toCharArray();

				byte[] data = new byte[tmp.length];
				for (int i = 0; i < tmp.length; i++) {
					data[i] = (byte) tmp[i];
				}

				FileOutputStream outputStream = getApplicationContext().openFileOutput(pathName, Context.MODE_PRIVATE);
				outputStream.write(data);
				outputStream.close();
				
				result = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}

		return result;
	}

	/**
	 * Sends one command to the server per execution. The result string is either the server's
	 * Error value or a local code, UNKNOW or SAVE_FAIL.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, String> {
		private String command;
		private String key;

		/**
		 * Set only when the client throws a protocol exception; handleResult then shows the
		 * time-out message instead of the general failure.
		 */
		private boolean connectionFailed = false;

		public RegisterTask(String cmd) {
			command = cmd;
		}

		@Override
		protected void onPreExecute() {
			// Only the write commands lock the inputs and buttons; a query leaves them as they
			// are.
			if (command.equals("KEY_CREATE") || command.equals("KEY_INSERT")) {
				if (snInput != null) {
					snInput.setEnabled(false);
				}
				productCodeInput.setEnabled(false);
				registerCodeInput.setEnabled(false);
	
				commitButton.setText(R.string.registering);
				commitButton.setEnabled(false);
	
				if (skipButton != null) {
					skipButton.setEnabled(false);
				}
			}
		}

		protected String doInBackground(Void... params) {
			HttpPost postRequest = new HttpPost(registerUrl);
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

			try {
				JSONObject data = new JSONObject();
				data.put("Command", command);
				data.put("MAC", macAddress);
				data.put("NetworkSSID", ssid);

				String sn = "";
				if (snInput != null) {
					sn = snInput.getText().toString().trim();
				}
				String producetCode = productCodeInput.getText().toString().trim();
				String registerCode = registerCodeInput.getText().toString().trim();
				
				if (producetCode == null) {
					producetCode = "";
				}
				
				if (registerCode == null) {
					registerCode = "";
				}
				
				// Product code and register code are sent joined as one OrderID, e.g. "AB" and
				// "123" give "AB123".
				data.put("OrderID", producetCode + registerCode);
				data.put("CardID", sn);
				data.put("RegisterVer", versionName);
				data.put("AndroidVer", Build.VERSION.SDK_INT);
				data.put("AndroidBuild", Build.DEVICE);
				data.put("AndroidFinger", Build.FINGERPRINT);

				// The whole JSON object travels as one form field, encoded as UTF-8.
				postParams.add(new BasicNameValuePair("EncObject", data.toString()));
				postRequest.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
			} catch (NullPointerException e1) {
				return "UNKNOW";
			} catch (NumberFormatException e2) {
				return "UNKNOW";
			} catch (JSONException e3) {
				return "UNKNOW";
			} catch (UnsupportedEncodingException e4) {
				return "UNKNOW";
			}

			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();

				// Set connTimeout and socketTimeout
				HttpParams httpParams = httpclient.getParams();
				// Both the read and the connect timeout are 10000 ms, that is 10 seconds.
				httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
				httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
						10000);

				HttpResponse response = httpclient.execute(postRequest);
				HttpEntity entity = response.getEntity();

				String data = EntityUtils.toString(entity);

				// The reply may carry text around the JSON, so only the span from the first '{' to
				// the last '}' is parsed; a reply without braces ends as UNKNOW.
				int pos1 = data.indexOf("{");
				int pos2 = data.lastIndexOf("}");

				if (pos1 != -1 && pos2 != -1) {
					JSONObject json = new JSONObject(data.substring(pos1, pos2+1).trim());
					data = json.getString("Error");
					key = json.getString("Key");

					// On NONE with a key, the encrypted key is saved and then copied to the backup
					// path. An empty key turns NONE into UNKNOW, and a failed save, including a
					// null key from buildRegisterKey, returns SAVE_FAIL.
					if (data.equals("NONE")) {
						if (key == null || key.equals("")) {
							data = "UNKNOW";
						} else {
							if (!saveKey(Dissect.getRegisterFileName(), buildRegisterKey(key))) {
								return "SAVE_FAIL";
							}
							
							FileUtils.copyFile(getFilesDir() + File.separator + Dissect.getRegisterFileName(), Dissect.getRegisterBackupPath());
						}
					}

					return data;
				}
			} catch (NullPointerException | NumberFormatException | JSONException | UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
				connectionFailed = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "UNKNOW";
		}

		/**
		 * Runs on the main thread after the task; clearing registerTask first lets the commit
		 * button start a new task.
		 */
		protected void handleResult(String result) {
			registerTask = null;

			// For a query, SAVE_FAIL gives REGISTERED and NONE gives SUCCESS unless the state is
			// already SUCCESS. Every other result, including UNKNOW, gives NEVER.
			if (command.equals("KEY_QUERY")) {
				if (result.equals("SAVE_FAIL")) {
					registerState = RegisterState.REGISTERED;
				} else {
				    if (registerState != RegisterState.SUCCESS && result.equals("NONE")) {
				        registerState = RegisterState.SUCCESS;
				    } else {
				        registerState = RegisterState.NEVER;
				    }
				}

				showPermissionDialog();
			} else if (command.equals("KEY_CREATE") || command.equals("KEY_INSERT")) {
			    boolean needReset = false;
				if (result.equals("NONE")) {
				    registerState = RegisterState.SUCCESS;
					showPermissionDialog();
				} else {
					if (result.equals("UNKNOW")) {
						if (connectionFailed) {
							showToast(R.string.connection_time_out);
						} else {
							showToast(R.string.registration_failed);
						}
					} else if (result.equals("ORDER_INVALID")) {
						showToast(R.string.registration_order_invalid);
						needReset = true;
					} else if (result.equals("ORDER_OVERNUMBER")) {
						showToast(R.string.registration_order_overnumber);
						needReset = true;
					} else if (result.equals("ORDER_OVERDUE")) {
						showToast(R.string.registration_order_overdue);
						needReset = true;
					} else if (result.equals("CARD_INVALID")) {
						showToast(R.string.sn_invalid);
					} else if (result.equals("CARD_REPEAT")) {
						showToast(R.string.sn_repeat);
					} else {
						showToast(R.string.registration_failed);
					}

					// Fields are unlocked again only where onCreate did not prefill them, so a
					// provided product code stays locked.
					if (snInput != null) {
					    snInput.setEnabled(true);
                    }
					
					if (productCode == null || productCode.equals("")) {
						productCodeInput.setEnabled(true);
					}

					if (needReset || registerCode == null || registerCode.equals("")) {
						registerCodeInput.setEnabled(true);
					}

					commitButton.setText(R.string.commit);
					commitButton.setEnabled(true);

					if (skipButton != null) {
						skipButton.setEnabled(true);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		/**
		 * Left empty, so a cancelled task changes no state.
		 */
		@Override
		public void onCancelled() {
		}
	}

}
