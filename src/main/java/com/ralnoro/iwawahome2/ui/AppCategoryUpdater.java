package com.ralnoro.iwawahome2.ui;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralnoro.iwawahome2.beans.PackageCategory;
import com.ralnoro.iwawahome2.db.DatabaseManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCategoryUpdater extends Thread {

    private static final String TAG = AppCategoryUpdater.class.getSimpleName();

    private static final String url = "http://apps.example/home/app/info/file_list.json";
    private String baseUrl = "http://apps.example/home/app/info";
    private DatabaseManager categoryDb;
    private String listUrl;

    public AppCategoryUpdater(Context context) {
        this.categoryDb = new DatabaseManager(context);
        this.listUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("app_category_list_url", url);
    }

    @Override
    public void run() {
        try {
            List<String> appFileList = parseAppList(httpGet(listUrl));
            if (appFileList != null) {
                boolean updateFailed = false;
                List<String> cacheList = categoryDb.loadAllAppCategoryFile();
                if (cacheList != null) {
                    List<String> list = new ArrayList<>();
                    for (String fileName : appFileList) {
                        if (cacheList.contains(fileName)) {
                            cacheList.remove(fileName);
                            continue;
                        }

                        list.add(fileName);
                    }
                    appFileList = list;
                }

                if (appFileList.size() > 0) {
                    for (String jsonUrl : appFileList) {
                        String appJson;
                        try {
                            appJson = httpGet(baseUrl + "/" + jsonUrl);
                            applyDefaultCategories(appJson);
                            categoryDb.insertAppCategoryFile(jsonUrl);
                        } catch (Exception e) {
                            updateFailed = true;
                            e.printStackTrace();
                        }
                    }
                }

                if (cacheList != null && cacheList.size() > 0) {
                    for (String fileName : cacheList) {
                        categoryDb.deleteAppCategoryFile(fileName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (categoryDb != null) {
            categoryDb.close();
            categoryDb = null;
        }
    }

    private String httpGet(String url) {
        String result = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);

            int respCode = conn.getResponseCode();
            if (respCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            result = "";
            while ((line = reader.readLine()) != null) {
                result += line;
            }

            try {
                in.close();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    private List<String> parseAppList(String jsonObjectString) {
        List<String> list = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonObjectString);
            list = parseStringArray(jsonObject.getJSONArray("appJsonList"));

            String baseUrl = jsonObject.optString("baseAddr");
            if (!TextUtils.isEmpty(baseUrl)) this.baseUrl = baseUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private void applyDefaultCategories(String jsonObjectString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonObjectString);

        List<PackageCategory> addApps = parseAppItemArray(jsonObject.optJSONArray("addAppList"));
        if (addApps != null && addApps.size() > 0) {
            categoryDb.insertDefaultAppCategoryList(addApps);
        }

        List<PackageCategory> updateApps = parseAppItemArray(jsonObject.optJSONArray("updateAppList"));
        if (updateApps != null && updateApps.size() > 0) {
            categoryDb.updateDefaultAppCategoryList(updateApps);
        }

        List<String> deleteApps = parseStringArray(jsonObject.optJSONArray("deleteAppList"));
        if (deleteApps != null && deleteApps.size() > 0) {
            categoryDb.deleteDefaultAppCategoryList(deleteApps);
        }
    }

    private List<String> parseStringArray(JSONArray jsonArray) {
        List<String> list = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            list = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.optString(i);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    private List<PackageCategory> parseAppItemArray(JSONArray jsonArray) {
        List<PackageCategory> list = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            list = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject appItem = jsonArray.optJSONObject(i);
                if (appItem != null) {
                    String packageName = appItem.optString("packageName");
                    String category = appItem.optString("category");
                    if (packageName != null && category != null) {
                        list.add(new PackageCategory(packageName, category));
                    }
                }
            }
        }
        return list;
    }

}
