/*
 * Returns CryptoUtil.md5Digest of the current time in milliseconds, or null if the digest throws;
 * calls within one millisecond give equal values.
 */
package com.ralnoro.iwawahome2.utils;

import com.ralnoro.registerlib.CryptoUtil;

public class IdentificationGenerator
{
    public static String generateIdentification()
    {
        String value = null;
        try
        {
            value = CryptoUtil.md5Digest(String.valueOf(System.currentTimeMillis()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return value;
    }
}
