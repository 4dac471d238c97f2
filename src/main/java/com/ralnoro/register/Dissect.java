/*
 * Decides whether the device is registered by mirroring a registration file between the app's
 * private files directory and a backup directory. It decrypts that file with a key cut from a
 * fixed string and passes a device identifier plus a slice of the decrypted text to a native
 * check. The native library loads when the class is first initialized, and a failed native check
 * deletes both copies of the file.
 */
package com.ralnoro.register;

import android.content.Context;
import android.text.TextUtils;

import com.ralnoro.registerlib.CryptoUtil;
import com.ralnoro.utils.FileUtils;
import com.ralnoro.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class Dissect {

    private static String registerFileName = "register.info";

    private static String backupDirectory = "/system/res_senca/";

    static {
        System.loadLibrary("APKRegisterDissect");
    }

    public static native boolean BackupFiles(boolean isfrom, String srcpath1, String destpath1,
                                             String srcpath2, String destpath2);

    public static native boolean doDissect(char[] id, char[] key);

    /**
     * Returns characters 5 through 24 of the fixed string, a 20-character key used to decrypt the
     * registration file.
     */
    public static String getKey() {
        String tag = "YOUR_REGISTER_KEY_PLACEHOLDER";
        String key = tag.substring(5, 25);
        return key;
    }

    public static String getRegisterFileName() {
        return Dissect.registerFileName;
    }

    public static String getRegisterBackupPath() {
        return backupDirectory + registerFileName;
    }

    /**
     * 判断是否已注册：先同步私有目录与备份目录中的注册文件，再解密注册信息并校验。
     * 校验失败时删除两处注册文件。
     *
     * @param context 上下文
     * @return true 已注册；false 未注册
     */
    public static boolean isRegistered(Context context) {

        String registerFileName = Dissect.getRegisterFileName();
        String privateRegisterFilePath = context.getFilesDir() + File.separator +
                registerFileName;
        String backupRegisterFilePath = Dissect.getRegisterBackupPath();

        // A private copy is backed up when the backup is missing; if only a backup exists it is
        // restored to private storage, and with neither the device counts as unregistered.
        if (FileUtils.isFileExist(privateRegisterFilePath)) {
            if (!FileUtils.isFileExist(backupRegisterFilePath)) {
                FileUtils.copyFile(privateRegisterFilePath, backupRegisterFilePath);
            }
        } else if (FileUtils.isFileExist(backupRegisterFilePath)) {
            if (!FileUtils.copyFile(backupRegisterFilePath, privateRegisterFilePath)) {
                return false;
            }
        } else {
            return false;
        }

        FileInputStream fis;
        try {
            fis = context.openFileInput(registerFileName);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            String regiterInfoStr = null;
            try {
                regiterInfoStr = CryptoUtil.des3Decoder(new String(buffer), Dissect.getKey());
            } catch (Exception e) {
                // A decryption error is treated like empty content, which skips the native check
                // and returns false without deleting any file.
                regiterInfoStr = "";
            }

            if (!TextUtils.isEmpty(regiterInfoStr)) {
                char[] pub = regiterInfoStr.toCharArray();
                // 取注册信息中第 18 至 53 位字符作为校验码
                char[] pri = new char[36];
                int startIndex = 18;
                int endIndex = 54;
                int j = 0;
                // Indices 18 to 53 give 36 characters, so the decrypted text must be at least 54
                // characters long.
                for (int i = startIndex; i < endIndex; i++) {
                    pri[j] = pub[i];
                    j++;
                }

                String wifimac = NetworkUtils.getMacAddress(context);
                // Without a readable MAC address, the part of the decrypted text before its first
                // underscore is used instead.
                if (TextUtils.isEmpty(wifimac)) {
                    wifimac = regiterInfoStr.substring(0, regiterInfoStr.indexOf("_"));
                }

                if (!TextUtils.isEmpty(wifimac)) {
                    // Colons are removed and letters uppercased, so aa:bb:cc:dd:ee:ff becomes
                    // AABBCCDDEEFF before the native check.
                    wifimac = wifimac.replace(":", "").toUpperCase(Locale.US);
                    char[] public_key = wifimac.toCharArray();
                    boolean dissectResult = Dissect.doDissect(public_key, pri);
                    if (dissectResult) {
                        return true;
                    }

                    // Only a failed native check deletes the files; read failures, decryption
                    // failures or an empty identifier leave them in place.
                    context.deleteFile(registerFileName);
                    FileUtils.deleteFile(backupRegisterFilePath);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
