/*
 * Parses the shipped configuration XML through each ConfigXmlParser entry point and checks the
 * results against the app's own resources, assets, manifest and time-limit helpers. The folder
 * loop runs first because it fills the set of categories that each built-in app must then belong
 * to. Its order is tied to the kid_home_page_show_names array. A missing asset or activity
 * surfaces as an exception from AssetManager.open or PackageManager.getActivityInfo, which fails
 * the test.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.Account;
import com.ralnoro.iwawahome2.beans.ScheduleRule;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigXmlParserTest extends AppTestCase {

    /**
     * Resource id of the configuration that every parser call below reads.
     */
    private static final int XML = R.xml.configuration;

    @Test
    public void shippedConfigurationNamesAParentSettingsAppsAndTimeRulesThatTheAppHas()
            throws Exception {
        Context context = app();
        HashMap<String, String> configs = ConfigXmlParser.configsParser(context, XML);
        // Values come back as raw strings, so case counts: this key holds upper-case TRUE while
        // the next holds lower-case true.
        assertEquals("TRUE", configs.get("key_install_shortcut"));
        assertEquals("true", configs.get("key_immersive_enabled"));
        Account parent = ConfigXmlParser.parentParser(context, XML);
        assertEquals("0", parent.getLoginPassword());
        assertNull(ConfigXmlParser.kidParser(context, XML)); // the first kid comes from the form

        // Home folders: one name each in kid_home_page_show_names, in that order.
        String[] folderNames = context.getResources().getStringArray(R.array.kid_home_page_show_names);
        List<HashMap<String, String>> folders = ConfigXmlParser.iwawaHomeAppParser(context, XML);
        assertEquals(folderNames.length, folders.size());
        List<HashMap<String, String>> apps = ConfigXmlParser.appCategoryParser(context, XML);
        List<String> entries = new ArrayList<>();
        Set<String> categories = new HashSet<>();
        for (int i = 0; i < folders.size(); i++) {
            categories.add(folders.get(i).get("category"));
            // Folder i must resolve, through its nameid, to entry i of the string array, so
            // reordering either side breaks this check.
            assertEquals(folderNames[i], FolderNameUtils.getAppName(context,
                    folders.get(i).get("nameid"), DefaultAccountConfig.class));
            // Opening the asset is the check: AssetManager.open throws IOException for a missing
            // image, and the stream is closed at once.
            context.getAssets().open(folders.get(i).get("imgurl")).close();
        }
        // Built-in apps: activities of the manifest, with a name, an icon and a folder.
        for (HashMap<String, String> app : apps) {
            entries.add(app.get("id"));
            // The id is a flattened component name (package/class); getActivityInfo throws
            // NameNotFoundException if the manifest has no such activity.
            context.getPackageManager().getActivityInfo(
                    ComponentName.unflattenFromString(app.get("id")), PackageManager.GET_META_DATA);
            assertNotNull(app.get("id"), FolderNameUtils.getAppName(context, app.get("nameid"),
                    DefaultAccountConfig.class));
            context.getAssets().open(app.get("imgurl")).close();
            // Each app's category must be one of those gathered from the folders above.
            assertTrue(app.get("id"), categories.contains(app.get("category")));
        }
        // Authorization apps must be a subset of the built-in app ids.
        assertTrue(entries.containsAll(ConfigXmlParser.authorizationAppsParser(context, XML)));
        assertEquals(Collections.singletonList(context.getPackageName()),
                ConfigXmlParser.whitelistAppsAppsParser(context, XML));
        assertTrue(ConfigXmlParser.priorityAppsParser(context, XML).isEmpty());
        assertTrue(ConfigXmlParser.authorizationWebParser(context, XML).isEmpty());
        assertTrue(ConfigXmlParser.authorizationMediaParser(context, XML).isEmpty());
        assertNull(ConfigXmlParser.startPageParser(context, XML));

        // A full-use rule for the week and for each weekday.
        HashMap<String, ScheduleRule> rules = TimeLimitUtils.getConfigTimeLimit(context, XML);
        // Eight rules: one per weekday plus the weekly one.
        assertEquals(8, rules.size());
        for (int day = 0; day <= TimeLimitUtils.WEEKLY_INDEX; day++) {
            ScheduleRule rule = rules.get(TimeLimitUtils.getDayName(day));
            assertEquals("FULL", rule.getCtrlMode());
            // The comparison is strict and in minutes of the day, so an empty window such as 00:00
            // to 00:00 (0 < 0) fails.
            assertTrue(TimeLimitUtils.timeToMinute(rule.getStartTime())
                    < TimeLimitUtils.timeToMinute(rule.getEndTime()));
        }
    }
}
