/*
 * Symmetric encryption and hashing helpers whose outputs are uppercase hex strings, plus a random
 * alphanumeric generator. The 3DES and DES pairs both derive key bytes through toKeyBytes, encrypt
 * UTF-8 text and hex-encode the result. Each decoder reverses this with hexToBytes and UTF-8
 * decoding, so it accepts only what its matching encoder produced under the same key string.
 * ConfigReader uses desDecoder on file content, and RegisterClient uses the 3DES pair with the
 * authorize service.
 */
package com.ralnoro.registerlib;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {


    /**
     * IV for both DES CBC methods; encoder and decoder must share it for ciphertext to round-trip.
     */
    private static byte[] IV_BYTES = { 0x01,0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 };

    /**
     * 获取指定位数的混合字符串
     */
    public static String generateMixString(int pwd_len) {
        final String baseString = "0123456789" + "abcdefghijklmnopqrstuvwxyz"
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final int maxNum = baseString.length();
        StringBuffer pwd = new StringBuffer();
        Random r = new Random();
        for (int i = 0; i < pwd_len; i++) {
            // Each character is drawn independently from the 62 digits and letters; a length of
            // zero or less returns an empty string.
            pwd.append(baseString.charAt(r.nextInt(maxNum)));
        }
        return pwd.toString();
    }

    /**
     * 计算MD5摘要值
     */
    public static String md5Digest(String data) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The result is always 32 hex characters, since MD5 yields 16 bytes.
        return toHex(md5.digest(data.getBytes("utf-8")));
    }

    /**
     * 3DES加密
     */
    public static String des3Encoder(String data, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // toKeyBytes always yields 24 bytes, the DESede key length; for example, a 32-character
        // MD5 hex key keeps only its first 24 characters.
        Key k = new SecretKeySpec(toKeyBytes(key), "DESede");
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return toHex(cipher.doFinal(data.getBytes("utf-8")));
    }

    /**
     * 3DES解密
     */
    public static String des3Decoder(String data, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Key k = new SecretKeySpec(toKeyBytes(key), "DESede");
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, k);
        byte[] raw = cipher.doFinal(hexToBytes(data));
        return new String(raw,"utf-8");
    }

    /**
     * des加密(DES + CBC + PKCS5Padding)
     */
    public static String desEncoder(String data, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // DESKeySpec reads only the first 8 of the 24 bytes, so key characters past the eighth
        // have no effect here.
        DESKeySpec ks = new DESKeySpec(toKeyBytes(key));
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey k = skf.generateSecret(ks);

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(IV_BYTES);
        cipher.init(Cipher.ENCRYPT_MODE,k,iv);

        return toHex(cipher.doFinal(data.getBytes("utf-8")));
    }

    /**
     * des解密(DES + CBC + PKCS5Padding)
     */
    public static String desDecoder(String data, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        DESKeySpec ks = new DESKeySpec(toKeyBytes(key));
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey k = skf.generateSecret(ks);

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(IV_BYTES);
        cipher.init(Cipher.DECRYPT_MODE,k,iv);

        // The hex-decoded length must be a multiple of the 8-byte block, and a wrong key usually
        // fails the padding check, both making doFinal throw.
        byte[] raw = cipher.doFinal(hexToBytes(data));
        return new String(raw,"utf-8");
    }


    private static String toHex(byte[] buf) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; ++i) {
            // Masking turns a negative byte into 0 to 255, so -1 becomes 255 and prints as FF;
            // values below 16 get a leading zero so every byte takes two characters, 10 giving 0A.
            int b = buf[i] & 0xFF;
            if (b < 0x10) sb.append('0');
            sb.append(Integer.toHexString(b).toUpperCase());
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(String hex) {

        // An odd length drops the last character; a non-hex pair makes Integer.valueOf throw
        // NumberFormatException.
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            // Pairs above 7F wrap when cast, so FF is 255 and becomes byte -1.
            bts[i] = (byte) Integer
                    .valueOf(hex.substring(2 * i, 2 * i + 2), 16).intValue();
        }
        return bts;
    }

    private static byte[] toKeyBytes(String strKey) throws UnsupportedEncodingException {

        byte[] keyByte = new byte[24];
        byte[] temp = strKey.getBytes("utf-8");
        // Shorter keys are zero-padded on the right and longer ones are cut to 24 bytes; an 8-byte
        // key leaves bytes 8 to 23 as zero.
        if (keyByte.length > temp.length) {

            System.arraycopy(temp, 0, keyByte, 0, temp.length);
        } else {

            System.arraycopy(temp, 0, keyByte, 0, keyByte.length);
        }
        return keyByte;
    }
}
