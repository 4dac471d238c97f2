/*
 * Carries the name of a removed package to bus subscribers; the value cannot change.
 */
package com.ralnoro.iwawa.iwawaapps.event;

public class PackageUninstalledEvent
{
    public final String packageName;

    public PackageUninstalledEvent(String packageName)
    {
        this.packageName = packageName;
    }
}
