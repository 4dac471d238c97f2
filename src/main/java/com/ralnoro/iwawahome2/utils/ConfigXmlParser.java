/*
 * Reads the default account from an XML resource (res/xml/configuration.xml). Root element
 * <configuration>, with these children, each optional:
 *   <configs><config key="" value=""/>...</configs>            settings table entries
 *   <parent first_name="" .../>                                  the parent account
 *   <kid first_name="" gender="" .../>                           a kid to create with the account
 *   <home_apps><app id="" nameid="" imgurl="" category=""/>      kid home folders
 *   <app_categories><app id="" nameid="" imgurl="" category=""/> built-in apps and their category
 *   <authorization_apps><app id=""/>                             apps enabled for a new kid
 *   <priority_apps><app id=""/>                                  apps enabled first
 *   <whitelist_apps><app package=""/>                            packages the app filter lets run
 *   <authorization_webs><website name="" url=""/>                websites enabled for a new kid
 *   <authorization_media><media name="" path="" type=""/>        media folders for a new kid
 *   <start_page portrait="" landscape=""/>                       boot logo image files
 *   <time_limits><rule day="" .../>                              time rules (TimeLimitUtils)
 * App ids are "package/activity". Every method takes the context and the XML resource id.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.ralnoro.iwawahome2.beans.Account;
import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.beans.ScreenOrientationConfig;
import com.ralnoro.iwawahome2.enums.MediaPathType;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigXmlParser {

    private static final String ROOT = "configuration";

    /**
     * Settings key to value.
     */
    public static HashMap<String, String> configsParser(Context context, int xml) {
        HashMap<String, String> configs = new HashMap<String, String>();
        for (Map<String, String> attrs : readElements(context, xml, "configs", "config")) {
            configs.put(attrs.get("key"), attrs.get("value"));
        }
        return configs;
    }

    /**
     * The parent account, or null when the file has none.
     */
    public static Account parentParser(Context context, int xml) {
        List<Map<String, String>> elements = readElements(context, xml, ROOT, "parent");
        if (elements.isEmpty()) {
            return null;
        }
        Map<String, String> attrs = elements.get(0);
        Account account = new Account();
        account.setFirstName(attrs.get("first_name"));
        account.setMiddleName(attrs.get("middle_name"));
        account.setLastName(attrs.get("last_name"));
        account.setEmail(attrs.get("email"));
        account.setLanguage(attrs.get("language"));
        account.setLoginPassword(attrs.get("login_password"));
        account.setSuperPassword(attrs.get("super_password"));
        return account;
    }

    /**
     * The kid to create with the account, or null when the file has none.
     */
    public static Kid kidParser(Context context, int xml) {
        List<Map<String, String>> elements = readElements(context, xml, ROOT, "kid");
        if (elements.isEmpty()) {
            return null;
        }
        Map<String, String> attrs = elements.get(0);
        Kid kid = new Kid();
        kid.setName(attrs.get("first_name"));
        kid.setGender(attrs.get("gender"));
        kid.setAvatar(attrs.get("avatar"));
        kid.setBirthday(attrs.get("birthday"));
        kid.setPasswordType(attrs.get("password_type"));
        kid.setPassword(attrs.get("password"));
        kid.setBackground(attrs.get("background"));
        kid.setDesktopTheme(attrs.get("desktop_theme"));
        kid.setLoginTheme(attrs.get("login_theme"));
        kid.setWebAccessMode(attrs.get("web_access_mode"));
        kid.setTimeLimitMode(attrs.get("time_limit_mode"));
        kid.setmBackgroundMusic(attrs.get("background_music"));
        kid.setmSoundEffect(attrs.get("sound_effect"));
        return kid;
    }

    /**
     * Kid home folders: maps with id, nameid, imgurl and category.
     */
    public static List<HashMap<String, String>> iwawaHomeAppParser(Context context, int xml) {
        return appParser(context, xml, "home_apps");
    }

    /**
     * Built-in apps: maps with id, nameid, imgurl and category.
     */
    public static List<HashMap<String, String>> appCategoryParser(Context context, int xml) {
        return appParser(context, xml, "app_categories");
    }

    public static List<String> authorizationAppsParser(Context context, int xml) {
        return attributeList(context, xml, "authorization_apps", "app", "id");
    }

    public static List<String> priorityAppsParser(Context context, int xml) {
        return attributeList(context, xml, "priority_apps", "app", "id");
    }

    public static List<String> whitelistAppsAppsParser(Context context, int xml) {
        return attributeList(context, xml, "whitelist_apps", "app", "package");
    }

    public static List<Favorite> authorizationWebParser(Context context, int xml) {
        List<Favorite> websites = new ArrayList<Favorite>();
        for (Map<String, String> attrs : readElements(context, xml, "authorization_webs", "website")) {
            Favorite website = new Favorite();
            website.setName(attrs.get("name"));
            website.setUrl(attrs.get("url"));
            website.setThumbnail(attrs.get("thumbnail"));
            website.setFacicon(attrs.get("favicon"));
            websites.add(website);
        }
        return websites;
    }

    /**
     * Media folders; type is the media type bit mask of MediaBucket and path_type a MediaPathType
     * name (NORMAL when absent).
     */
    public static List<MediaBucket> authorizationMediaParser(Context context, int xml) {
        List<MediaBucket> buckets = new ArrayList<MediaBucket>();
        for (Map<String, String> attrs : readElements(context, xml, "authorization_media", "media")) {
            String path = attrs.get("path");
            String pathType = attrs.get("path_type");
            if (TextUtils.isEmpty(pathType)) {
                pathType = MediaPathType.NORMAL.toString();
            }
            MediaBucket bucket = new MediaBucket(null,
                    String.valueOf(MediaQueries.generateBucketId(path)),
                    attrs.get("name"), attrs.get("name"), path, pathType, 0);
            if (attrs.get("type") != null) {
                bucket.setMediaType(Integer.parseInt(attrs.get("type")));
            }
            buckets.add(bucket);
        }
        return buckets;
    }

    /**
     * The boot logo files, or null when the file names none.
     */
    public static ScreenOrientationConfig startPageParser(Context context, int xml) {
        List<Map<String, String>> elements = readElements(context, xml, ROOT, "start_page");
        if (elements.isEmpty()) {
            return null;
        }
        ScreenOrientationConfig config = new ScreenOrientationConfig();
        config.setPortraitImageFile(elements.get(0).get("portrait"));
        config.setLandscapeImageFile(elements.get(0).get("landscape"));
        return config;
    }

    private static List<HashMap<String, String>> appParser(Context context, int xml, String group) {
        List<HashMap<String, String>> apps = new ArrayList<HashMap<String, String>>();
        for (Map<String, String> attrs : readElements(context, xml, group, "app")) {
            HashMap<String, String> app = new HashMap<String, String>();
            app.put("id", attrs.get("id"));
            app.put("nameid", attrs.get("nameid"));
            app.put("imgurl", attrs.get("imgurl"));
            app.put("category", attrs.get("category"));
            apps.add(app);
        }
        return apps;
    }

    private static List<String> attributeList(Context context, int xml, String group, String tag,
                                              String attribute) {
        List<String> values = new ArrayList<String>();
        for (Map<String, String> attrs : readElements(context, xml, group, tag)) {
            values.add(attrs.get(attribute));
        }
        return values;
    }

    /**
     * The attributes of every &lt;tag&gt; element that is a direct child of a &lt;group&gt;
     * element, in file order. A file that cannot be read gives what was read so far.
     */
    static List<Map<String, String>> readElements(Context context, int xml, String group,
                                                  String tag) {
        List<Map<String, String>> elements = new ArrayList<Map<String, String>>();
        XmlResourceParser parser = context.getResources().getXml(xml);
        try {
            int groupDepth = -1;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (groupDepth < 0 && group.equals(parser.getName())) {
                        groupDepth = parser.getDepth();
                    } else if (groupDepth >= 0 && parser.getDepth() == groupDepth + 1
                            && tag.equals(parser.getName())) {
                        Map<String, String> attrs = new HashMap<String, String>();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        elements.add(attrs);
                    }
                } else if (event == XmlPullParser.END_TAG && groupDepth >= 0
                        && parser.getDepth() == groupDepth && group.equals(parser.getName())) {
                    groupDepth = -1;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return elements;
    }
}
