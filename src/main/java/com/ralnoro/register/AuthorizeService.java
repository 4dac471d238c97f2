/*
 * Exposes an IAuthorizeService binder that tells client packages which apps and purchases the
 * parsed RegisterConfig allows, runs a key exchange with them, and reports whether the device is
 * registered. onCreate parses the config once, and calls that read it return null or a negative
 * result when parsing gave null. A package must call getAuthorizeKey before authorize, because the
 * former stores the random key the latter needs.
 */
package com.ralnoro.register;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ralnoro.registerlib.AuthResult;
import com.ralnoro.registerlib.ConfigReader;
import com.ralnoro.registerlib.CryptoUtil;
import com.ralnoro.registerlib.IAuthorizeService;
import com.ralnoro.registerlib.RegisterConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorizeService extends Service {

    private static final String TAG = AuthorizeService.class.getSimpleName();

    /**
     * Per-package session keys written by getAuthorizeKey and read by authorize; a later
     * getAuthorizeKey call for the same package replaces the earlier key.
     */
    private HashMap<String, String> authorizedKeys = new HashMap<String, String>();
    /**
     * Set by checkRegister and read when launchThread builds the registration intent.
     */
    private String launchPackage;

    private RegisterConfig registerConfig;

    private final IAuthorizeService.Stub binder = new IAuthorizeService.Stub() {

        @Override
        public boolean isRegisterConfigValid() {
            return (registerConfig != null);
        }

        @Override
        public String getAuthorizeKey(String packageName) throws RemoteException {
            // Generates an 8-character random key, stores it for the package, and returns it
            // 3DES-encoded using the MD5 digest of the package name as the key.
            try {
                String tag = CryptoUtil.md5Digest(packageName);
                String key = CryptoUtil.generateMixString(8);
                authorizedKeys.put(packageName, key);
                return CryptoUtil.des3Encoder(key, tag);
            } catch (Exception e) {
                throw new RemoteException();
            }
        }

        @Override
        public String authorize(String packageName, String tag) throws RemoteException {

            // Empty arguments, a missing config or a package not listed in it yield null rather
            // than an encrypted verdict.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(tag) ||
                    registerConfig == null || !registerConfig.getAuthAppsInfo().containsKey(packageName)) {
                return null;
            }

            String key = authorizedKeys.get(packageName);
            String tagOrigin = null;
            try {
                tagOrigin = CryptoUtil.des3Decoder(tag, key);
                // The tag is decrypted with the stored key; a null result gives BLOCKED, a match
                // with the fixed constant gives ALLOWED, and any other text gives DISALLOWED, each
                // encrypted with that same key.
                if (tagOrigin == null) {
                    return CryptoUtil.des3Encoder(AuthResult.BLOCKED.name(), key);
                } else if ("SENCA_REG_20140702".contentEquals(tagOrigin)) {
                    return CryptoUtil.des3Encoder(AuthResult.ALLOWED.name(), key);
                } else {
                    return CryptoUtil.des3Encoder(AuthResult.DISALLOWED.name(), key);
                }
            } catch (Exception e) {
                throw new RemoteException();
            }
        }

        @Override
        public boolean checkRegister(String packageName) {
            launchPackage = packageName;
            return checkRegistration();
        }

        @Override
        public List<String> getAuthorizeApps() {
            if (registerConfig == null) {
                return null;
            }
            Map<String, List<String>> apps = registerConfig.getAuthAppsInfo();
            return new ArrayList<String>(apps.keySet());
        }

        @Override
        public List<String> getAuthorizePurchases(String packageName) {
            if (registerConfig == null) {
                return null;
            }
            return registerConfig.getAuthAppsInfo().get(packageName);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        registerConfig = ConfigReader.parse();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * 验证是否已注册，未注册时启动注册页面。
     */
    private boolean checkRegistration() {

        // 首选项标记为 true 时跳过本次校验，并将标记复位
        if (PrefsHelper.getBooleanValue(this, "pref_run_once", false)) {
            PrefsHelper.setBooleanValue(this, "pref_run_once", false);
            return true;
        }

        // Starts the registration screen on a separate thread and returns false after a 200 ms
        // pause; the caller is not told whether the screen opened.
        if (!Dissect.isRegistered(this.getApplicationContext())) {
            // 启动注册页面
            new Thread(launchThread).start();
            // 短暂等待
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }

        // 已经注册
        return true;
    }

    /**
     * Only its run method is used: checkRegistration wraps it in a new Thread on each call, so the
     * screen can be launched more than once.
     */
    private Thread launchThread = new Thread() {
        @Override
        public void run() {

            Intent intent = new Intent("com.ralnoro.intent.action.REGISTER");
            intent.addCategory("android.intent.category.DEFAULT");
            // NEW_TASK is needed to start an activity from a Service context; combined with
            // CLEAR_TASK it clears any existing task for the registration activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent.putExtra("EXTRA_LAUNCH_PACKAGE", launchPackage);
            intent.putExtra("EXTRA_REGISTER_TYPE", registerConfig.getRegisterType());
            intent.putExtra("EXTRA_PRODUCT_CODE", registerConfig.getProductCode());
            intent.putExtra("EXTRA_REGISTER_CODE", registerConfig.getRegisterCode());
            intent.putExtra("EXTRA_REGISTER_URL", registerConfig.getRegisterUrl());
            startActivity(intent);
        }
    };
}
