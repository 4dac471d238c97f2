/*
 * Plain value holder for the fields that ConfigReader.parse reads from the register file; values
 * are set only through the full constructor and read back through getters, with no setters.
 */
package com.ralnoro.registerlib;

import java.util.HashMap;
import java.util.List;

public class RegisterConfig {
	
	@SuppressWarnings("unused")
	private static final String TAG=RegisterConfig.class.getSimpleName();

	private int version;
	private String buildNumber;
	private String registerType;
	private String productCode;
	private String registerCode;
	private String registerUrl;
	/**
	 * Maps each authorized package name to its purchase entries; the constructor stores the map as
	 * passed, and the getter returns that same map.
	 */
	private HashMap<String, List<String>> authAppsInfo;
	
	public RegisterConfig(){
		
	}
	
	public RegisterConfig(int version,String buildNumber,String regType,String proCode,
			String regCode,String regUrl,HashMap<String, List<String>> authAppsInfo){
		this.version=version;
		this.buildNumber=buildNumber;
		this.registerType=regType;
		this.productCode=proCode;
		this.registerCode=regCode;
		this.registerUrl=regUrl;
		this.authAppsInfo=authAppsInfo;
	}

	public int getVersion(){
		return version;
	}
	
	public String getBuildNumber(){
		return buildNumber;
	}
	
	public String getRegisterType(){
		return registerType;
	}
	
	public String getProductCode(){
		return productCode;
	}
	
	public String getRegisterCode(){
		return registerCode;
	}
	
	public String getRegisterUrl(){
		return registerUrl;
	}
	
	public HashMap<String, List<String>> getAuthAppsInfo(){
		return authAppsInfo;
	}
}
