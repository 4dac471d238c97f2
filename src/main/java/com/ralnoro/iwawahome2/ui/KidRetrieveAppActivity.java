/*
 * Builds the app list for a fresh setup. It reads a bundled JSON list of package names and
 * categories, matches it against every launcher activity installed, and records the matches in the
 * database. onCreate loads the list and queries the launchers, then starts a worker thread. The
 * worker thread stores each match's icon in appIcon and messages the main-thread handler, which
 * bumps the on-screen count and shows that icon. After saving the entries, the worker sends a
 * final message that moves on to the kid login page.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.PackageCategory;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.utils.HomeApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KidRetrieveAppActivity extends ThemedHomeActivity {

    private final String packageNameKey = "packageName";
    private final String categoryKey = "category";
    
    
    /**
     * Message codes the worker thread sends to handler; they are compared against msg.what.
     */
    private final int msgUpdateCount = 0;
    private final int msgFinish = 1;
    
    int retrievedCount = 0;
    private TextView appCountView;
    private ImageView iconView;
    
    private List<ResolveInfo> launcherActivities;
    
    private List<PackageCategory> defaultCategories;
    private List<AppInfo> retrievedEntries;
    /**
     * Written by the worker thread just before each msgUpdateCount message and read by
     * handleMessage, so the latest loaded icon is shown.
     */
    private Drawable appIcon;
    
    private JSONArray appArray;
    private JSONObject configJson;
    
    private Handler handler = new Handler() {
        
        @Override
        @SuppressLint({ "NewApi", "NewApi" })
        public void handleMessage(Message msg) {
            
            if(msg.what == msgUpdateCount) {
                
                // Pre-increment makes the first match display "+1".
                appCountView.setText("+" + ++retrievedCount);
                
                if(appIcon!=null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        iconView.setBackground(appIcon);
                    else
                        iconView.setBackgroundDrawable(appIcon);
                }
                
            } else if(msg.what == msgFinish) {
                // Cleared only when retrieval finishes, just before leaving for the kid login
                // page.
                HomeApplication.isInitialized = false;
                startThemeActivity("kid_login_page");
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_kid_retrieve_app);
        
        appCountView = (TextView) findViewById(R.id.tv_app_count);
        iconView = (ImageView) findViewById(R.id.iv_retrieve_app);
        
        // Must be loaded before startRetrieveThread, which both saves it and matches against it.
        defaultCategories = loadDefaultCategories();
        
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherActivities = getPackageManager().queryIntentActivities(intent, 1);
        
        retrievedEntries = new ArrayList<AppInfo>();
        
        startRetrieveThread();
    }
    
    /**
     * Returns null when the resource cannot be read or parsed, or when "addAppList" is missing or
     * empty; otherwise one PackageCategory per array element.
     */
    private List<PackageCategory> loadDefaultCategories() {
        
        List<PackageCategory> categories = null;
        
        InputStream inputStrem = getResources().openRawResource(R.raw.file_default);
        
        try {
            
            // The whole raw resource is read into one buffer whose size comes from available().
            int length = inputStrem.available();
            byte[] buffer = new byte[length];
            inputStrem.read(buffer);
            
            // The bytes are decoded as GB2312 before the JSON is parsed.
            String json = new String(buffer, "GB2312");
            configJson = new JSONObject(json);
            appArray = configJson.getJSONArray("addAppList");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if(appArray != null && appArray.length() > 0) {
            
            categories = new ArrayList<PackageCategory>();
            
            for(int i=0; i<appArray.length(); i++) {
                
                JSONObject obj = appArray.optJSONObject(i);
                
                if(configJson != null) {
                    String pkg = obj.optString(packageNameKey);
                    String category = obj.optString(categoryKey);
                    if(pkg != null && category != null) {
                        PackageCategory pCategory = new PackageCategory(pkg, category);
                        categories.add(pCategory);
                    }
                }
                
            }
        }
        
        return categories;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the user cannot leave while retrieval is in progress.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void startRetrieveThread() {
        
        new Thread() {
            
            @Override
            @SuppressLint("NewApi")
            public void run() {
                
                // The JSON categories go to the database first, before any launcher activity is
                // matched.
                if(defaultCategories != null && defaultCategories.size() > 0) {
                    getDatabase().insertDefaultAppCategoryList(defaultCategories);
                }
                
                for(ResolveInfo resolveInfo : launcherActivities) {
                    
                    for(PackageCategory pCate : defaultCategories) {
                        
                        // Each launcher activity is compared with every default entry, so a
                        // package listed twice yields two AppInfo records.
                        if(resolveInfo.activityInfo.packageName.equals(pCate.getPackagetName())) {
                            
                            AppInfo appInfo = new AppInfo();
                            // The entry key is package name and activity class name joined by a
                            // slash.
                            appInfo.setEntry(resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name);
                            appInfo.addOrAlterAuthStatus(getDatabase().getActiveKidId(), AccessStatus.ENABLE.toString());
                            // The category stored is always "OTHER"; the JSON category only
                            // reaches insertDefaultAppCategoryList.
                            appInfo.setCategory("OTHER");
                            // The entry is kept even if icon loading below throws, though that
                            // app's count message is then skipped.
                            retrievedEntries.add(appInfo);
                            
                            try {
                                
                                Context context = createPackageContext(resolveInfo.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);                               
                                if (Build.VERSION.SDK_INT < 15)
                                    appIcon = resolveInfo.activityInfo.loadIcon(context.getPackageManager());
                                else {
                                    // From API 15 on, the icon is taken from the other package's
                                    // resources at extra-extra-high density.
                                    appIcon = context.getResources().getDrawableForDensity(resolveInfo.getIconResource(), DisplayMetrics.DENSITY_XXHIGH);
                                }
                                // The pause spaces the count updates so each added app can be
                                // seen.
                                Thread.sleep(300);
                                handler.sendEmptyMessage(msgUpdateCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                
                
                try {
                    
                    //begin import apps
                    
                    if(retrievedEntries != null && defaultCategories.size() > 0) {
                        getDatabase().insertApps(retrievedEntries);
                    }
                    
                    // The delay gives the last count update time to show before the page changes.
                    handler.sendEmptyMessageDelayed(msgFinish, 300);
    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        
        // Starts the rotating image on the UI thread while the worker thread runs.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_retrieve_app);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        ((ImageView)findViewById(R.id.iv_rotate)).setAnimation(animation);
    }

}
