package com.ralnoro.appupdater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version info sent by the update server as one JSON object:
 * {"versionCode":12,"versionName":"1.2.0","fileSize":1234567,"downloadUrl":"http://host/name.apk"}
 */
public class UpdateInfo {
	public int versionCode;
	public String versionName;
	public long fileSize; // Size of the installation file in bytes.
	public String downloadUrl;

	public static UpdateInfo parse(String body) throws JSONException {
		JSONObject json = new JSONObject(body.trim());
		UpdateInfo info = new UpdateInfo();
		info.versionCode = json.getInt("versionCode");
		info.versionName = json.getString("versionName");
		info.fileSize = json.getLong("fileSize");
		info.downloadUrl = json.getString("downloadUrl");
		return info;
	}
}
