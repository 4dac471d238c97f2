/*
 * Locates an encrypted registration file, first on the system partition and then on external
 * storage, decrypts it with DES under a key cut from a constant, and parses the JSON inside. Each
 * public method re-reads and re-decrypts the file on every call, with nothing cached. Each of them
 * accepts the content only when its "tag" field equals one fixed value. Parse failures are caught
 * and turned into null or false. mustRegister looks at a different file from the one that is read,
 * and only checks that it exists.
 */
package com.ralnoro.registerlib;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigReader {
	
	private final static String registerFilePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/iwawahomelite_reg.cfg";
	private final static String configFilePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/iwawahomelite_cfg.cfg";

	/**
	 * Takes the eight characters at indexes 5 to 12 of the constant, matching DES's eight-byte
	 * key; a constant shorter than 13 characters would make substring throw.
	 */
	public static String getKey(){
		String key="PLACEHOLDER_DES_KEY";
		return key.substring(5,13);
	}
	
	public static RegisterConfig parse(){
		try{
			RegisterConfig regConfig=null;
			String content=readConfigContent();
			
			if(!TextUtils.isEmpty(content)){
				JSONObject jsContent = new JSONObject(content);
				String regTag=jsContent.getString("tag");

				if(TextUtils.equals(regTag, "SencaRegister")){
					// Missing optional keys give 0 or an empty string, so only tag, app and
					// purchases can make parsing fail.
					int version=jsContent.optInt("version");
					String buildNumber=jsContent.optString("buildNumber");
					String registerType=jsContent.optString("regType");
					String proCode=jsContent.optString("proCode");
					String regCode=jsContent.optString("regCode");
					String regUrl=jsContent.optString("regUrl");
					JSONArray authApps=jsContent.optJSONArray("authApps");

					HashMap<String, List<String>> authUrlInfo=new HashMap<String, List<String>>();
					if(authApps!=null){
						for(int i=0;i<authApps.length();i++){
							// A non-object entry makes the cast throw, and a missing app or
							// purchases key throws too, so one bad entry makes the whole method
							// return null.
							JSONObject appInfo=(JSONObject)authApps.opt(i);
							if(appInfo!=null){
								String packageName=appInfo.getString("app");
								if(!TextUtils.isEmpty(packageName)){
									JSONArray purchases=appInfo.getJSONArray("purchases");
									List<String> purchaseUrlList=new ArrayList<String>();
									
									for(int j=0;j<purchases.length();j++){
										String purchase=purchases.optString(j);
										if(!TextUtils.isEmpty(purchase)){
											purchaseUrlList.add(purchase);
										}
									}
									// A package listed twice keeps only its last purchase list.
									authUrlInfo.put(packageName, purchaseUrlList);
								}
							}
						}
					}
					regConfig= new RegisterConfig(version, buildNumber, registerType, proCode, regCode, regUrl, authUrlInfo);
				}
			}
			return regConfig;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static List<String> parseAuthApps(){
		try{
			List<String> authApps=null;
			String content=readConfigContent();
			
			if(!TextUtils.isEmpty(content)){
				JSONObject jsContent = new JSONObject(content);
				String regTag=jsContent.getString("tag");
				
				if(TextUtils.equals(regTag, "SencaRegister")){
					JSONArray authInfo=jsContent.getJSONArray("authApps");
					
					// An empty array returns null rather than an empty list; a missing array
					// throws and also ends in null.
					if(authInfo.length()==0) return authApps;
					
					authApps=new ArrayList<String>();
					for(int i=0;i<authInfo.length();i++){
						JSONObject info=(JSONObject)authInfo.opt(i);
						if(info!=null){
							String packageName=info.optString("app");
							if(!TextUtils.isEmpty(packageName)){
								authApps.add(packageName);
							}
						}
					}
				}
			}
			return authApps;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isRegisterConfigValid(){
		boolean isValid=false;
		String content=readConfigContent();
		
		if(!TextUtils.isEmpty(content)){
			try{
				JSONObject jsContent = new JSONObject(content);
				String regTag=jsContent.getString("tag");
				if(TextUtils.equals(regTag, "SencaRegister")) isValid=true;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return isValid;
	}
	
	public static boolean mustRegister(){
		// Tests only that a file exists, at the system path or under external storage, without
		// reading or decrypting it.
		return new File("/system/res_senca/iwawahomelite_cfg.cfg").exists()||new File(configFilePath).exists();
	}
	
	private static File findConfigFile(){
		File fileReg = new File("/system/res_senca/iwawahomelite_reg.cfg");
		if(!fileReg.exists()){
			fileReg =new File(registerFilePath);
			if(!fileReg.exists()) fileReg=null;
		}
		return fileReg;
	}
	
	private static String readConfigContent(){
		String content=null;
		File configFile=findConfigFile();
		
		if(configFile != null){
			try{
				FileInputStream fis = new FileInputStream(configFile);
				// available() sizes the buffer for the whole file; the bytes are taken as a hex
				// string and decrypted, and any failure leaves content null.
				byte[] encryptContent = new byte[fis.available()];
				fis.read(encryptContent);
				fis.close();
				String encrypted = new String(encryptContent);
				content = CryptoUtil.desDecoder(encrypted, getKey());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return content;
	}
}
