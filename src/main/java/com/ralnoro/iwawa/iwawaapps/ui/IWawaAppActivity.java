/*
 * The recommended-apps screen opened from the parent dashboard's store tile. A pager holds two
 * pages: page 0 is the recommended app catalogue (AppListFragment), which filters with the age and
 * category spinners of this screen's layout, and page 1 the installed default apps (AppsFragment).
 * While the screen exists it listens for packages being added and removed and posts
 * PackageInstalledEvent and PackageUninstalledEvent, so the Open and Get buttons and the installed
 * list follow installs and uninstalls.
 */
package com.ralnoro.iwawa.iwawaapps.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ralnoro.iwawa.iwawaapps.applist.AppListFragment;
import com.ralnoro.iwawa.iwawaapps.applist.AppsFragment;
import com.ralnoro.iwawa.iwawaapps.event.PackageInstalledEvent;
import com.ralnoro.iwawa.iwawaapps.event.PackageUninstalledEvent;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;

import de.greenrobot.event.EventBus;

public class IWawaAppActivity extends ThemedHomeActivity {

    private ViewPager viewPager;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            if (data == null) {
                return;
            }
            String packageName = data.getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                EventBus.getDefault().post(new PackageInstalledEvent(packageName));
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // An update removes and re-adds the package; only a real removal is posted.
                EventBus.getDefault().post(new PackageUninstalledEvent(packageName));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iwawa_app);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new PagesAdapter(getSupportFragmentManager()));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    public void gotoPage(int page) {
        viewPager.setCurrentItem(page);
    }

    private static class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new AppListFragment();
            }
            return new AppsFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
