/*
 * Runs a client-side authorization handshake against a bound authorize service, then either
 * reports the authorized purchases to a listener or stops the app. After binding, the connection
 * callback fetches an encrypted key, proves possession of it through authorize, asks checkRegister
 * about this package, and unbinds. authService and serviceConnection are shared between these
 * steps and cleared by unbindService. Failures pass through showErrorAndExit, which may show a
 * toast and then calls errorHandle, or kills the process when there is no listener, so
 * setOnRegisterListener must come before launching a flow to avoid exiting.
 */
package com.ralnoro.registerlib;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class RegisterClient {

	private static final String TAG=RegisterClient.class.getSimpleName();
	private Context context;
	/**
	 * Null means any failure terminates the process instead of being reported.
	 */
	private RegisterListener listener;
	
	private ServiceConnection serviceConnection;
	private IAuthorizeService authService;
	private String targetPackage;
	
	public static interface RegisterListener{
		public void onRegisterFinished(List<String> authPurchases);
		public void errorHandle(int errorCode);
	}

    /**
     * Returns false without storage read permission, since ConfigReader reads external storage;
     * otherwise true when the register file decrypts with the right tag or a cfg file exists.
     */
    public static boolean needRegister(Context context) {
        PackageManager pm = context.getPackageManager();
        if(pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
            return false;
        if(ConfigReader.isRegisterConfigValid() || ConfigReader.mustRegister())
            return true;
        return false;
    }

	/**
	 * Starts from a default package and replaces it with the package of the first service
	 * answering the bind action, if there is one.
	 */
	public RegisterClient(Context context){
		this.context=context;
		this.targetPackage="com.ralnoro.iwawa.iwawahome_lite";
		List<ResolveInfo> intentList=context.getPackageManager().queryIntentServices(
                new Intent("com.ralnoro.register.AuthorizeService.BIND"), 0);
        if(intentList!=null&&!intentList.isEmpty())
            targetPackage=intentList.get(0).serviceInfo.packageName;
	}

    public RegisterClient(Context context,String packageName){
        this.context=context;
        this.targetPackage=packageName;
    }

	public void setOnRegisterListener(RegisterListener regListener){
		listener=regListener;
	}

	/**
	 * Binds only if the target package offers the bind action, otherwise reports reason 2; the
	 * handshake itself runs later in onServiceConnected.
	 */
	public void launchRegisterFlow(){
		//先绑定service端的service
		serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                authService=null;
                logStatus("service disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logStatus("service connected");
                authService=IAuthorizeService.Stub.asInterface(service);
                try{
                    // A RemoteException here is only logged, and the handshake continues.
                    if(!authService.isRegisterConfigValid()){
                        unbindService();
                        showErrorAndExit(1);
                        return;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                //获取授权密钥
                String key=fetchAuthorizeKey();
                // key is null when the service call or the decryption failed, which leads to the
                // reason 3 branch.
                if(key!=null&&verifyAuthorization(key)){
                    try{
                        if(!authService.checkRegister(context.getPackageName())){
                            unbindService();
                            showErrorAndExit(0);
                            return;
                        }else{
                            if(listener!=null){
                                // May be null if the purchases call fails; the listener receives
                                // it as is.
                                List<String> authPurchases=fetchAuthorizePurchases();
                                listener.onRegisterFinished(authPurchases);
                            }
                        }
                    }catch(RemoteException e){
                        e.printStackTrace();
                        unbindService();
                        showErrorAndExit(0);
                        return;
                    }
                    //授权通过
                    unbindService();
                }else{
                    //授权未通过
                    unbindService();
                    showErrorAndExit(3);
                }
            }

        };
        Intent intent = new Intent("com.ralnoro.register.AuthorizeService.BIND");
        intent.setPackage(targetPackage);
        if(!context.getPackageManager().queryIntentServices(intent, 0).isEmpty()){
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }else{
            showErrorAndExit(2);
        }
	}

    /**
     * Checks the local register file first: without permission, or with an invalid file and no cfg
     * file, it returns silently, while an invalid file with a cfg file present gives reason 1.
     */
    public void launchOnlineAppRegisterFlow(){
        PackageManager pm = context.getPackageManager();
        if(pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
            return;
        if(!ConfigReader.isRegisterConfigValid()){
            if(ConfigReader.mustRegister())
                showErrorAndExit(1);
            return;
        }

        //先绑定service端的service
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                authService=null;
                logStatus("service disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logStatus("service connected");
                authService=IAuthorizeService.Stub.asInterface(service);
                List<String> authApps = fetchAuthorizeApps();
                //获取授权密钥
                String key=fetchAuthorizeKey();
                if(key!=null&&verifyAuthorization(key)){
                    try{
                        if(!authService.checkRegister(context.getPackageName())){
                            unbindService();
                            showErrorAndExit(0);
                            return;
                        }else{
                            if(listener!=null){
                                List<String> authPurchases=fetchAuthorizePurchases();
                                listener.onRegisterFinished(authPurchases);
                            }
                        }
                    }catch(RemoteException e){
                        e.printStackTrace();
                        unbindService();
                        showErrorAndExit(0);
                        return;
                    }
                    //授权通过
                    unbindService();
                }else{
                    //授权未通过
                    unbindService();
                    // Failure is reported only when the service's app list exists and omits this
                    // package; a null list, or one that contains this package, returns quietly.
                    if(authApps!=null && !authApps.contains(context.getPackageName()))
                    showErrorAndExit(3);
                }
            }

        };
        Intent intent = new Intent("com.ralnoro.register.AuthorizeService.BIND");
        intent.setPackage(targetPackage);
        if(!context.getPackageManager().queryIntentServices(intent, 0).isEmpty()){
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }else{
            // When the service is absent, reason 2 is shown only if the local file lists this
            // package.
            List<String> authApps=ConfigReader.parseAuthApps();
            if(authApps!=null && authApps.contains(context.getPackageName()))
                showErrorAndExit(2);
        }
    }

	/**
	 * The MD5 hex of the package name is 32 characters, and toKeyBytes keeps the first 24 as the
	 * 3DES key.
	 */
	private String fetchAuthorizeKey(){
		if(authService!=null){
			try{
				String key=authService.getAuthorizeKey(context.getPackageName());
				String deskey=CryptoUtil.md5Digest(context.getPackageName());
                return CryptoUtil.des3Decoder(key, deskey);
			}catch(Exception e){
				e.printStackTrace();
			}				
		}
		return null;
	}
	
	/**
	 * Encrypts a fixed token with the fetched key; success requires the reply to decrypt under the
	 * same key to the string form of AuthResult.ALLOWED.
	 */
	private boolean verifyAuthorization(String key){
		if(authService!=null && !TextUtils.isEmpty(key)){
			try{
				String authStatus=authService.authorize(context.getPackageName(), 
						CryptoUtil.des3Encoder("SENCA_REG_20140702", key));
				if(authStatus!=null){
					if(CryptoUtil.des3Decoder(authStatus, key).equals(AuthResult.ALLOWED.toString()))
						return true;
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}

    private List<String> fetchAuthorizeApps(){
        if(authService!=null){
            try{
                return authService.getAuthorizeApps();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }
	
	private List<String> fetchAuthorizePurchases(){
		if(authService!=null){
			try{
				return authService.getAuthorizePurchases(context.getPackageName());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Repeated calls do nothing once serviceConnection is null; clearing authService makes the
	 * fetch methods return null afterwards.
	 */
	private void unbindService() {
		if(serviceConnection!=null){
			context.unbindService(serviceConnection);
			authService=null;
			serviceConnection=null;
		}
    }
	
	/**
	 * Finishes the activity if the context is one, then kills this process; System.exit follows.
	 */
	private void exitApp(){
		if(context instanceof Activity){
			((Activity)context).finish();
		}
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
	}
	
	/**
	 * Reasons 1, 2 and 3 log and toast a message and then wait 4100 ms, while reason 0 has no
	 * message and skips both. For example, reason 0 with a listener calls errorHandle(1) at once.
	 * The listener always receives 1, whatever the reason.
	 */
	private void showErrorAndExit(int reason){
		String message=null;

		if(reason==1){
			message="Register configuration file does not exist or is invalid.";
		}else if(reason==2){
			message="Register is not installed, please try again after installation.";
		}else if(reason==3){
			message="Not Authorized.";
		}
		
		if(message!=null){
			Log.e(TAG,message);
			try{
				new ToastThread(message).start();
				Thread.sleep(4100L);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if(listener!=null){
			listener.errorHandle(1);
		}else{
			exitApp();
		}
	}
	
	private class ToastThread extends Thread{
		private String message;
		
		public ToastThread(String message){
			this.message=message;
		}
		
		@Override
		public void run(){
			// A Toast needs a Looper on its thread; loop() keeps this thread processing the toast,
			// and nothing here quits it.
			Looper.prepare();
			Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			Looper.loop();
		}
	}
	
	private void logStatus(String message){
	}
	
}
