/*
 * Carries the name of an installed package to bus subscribers; the value cannot change.
 */
package com.ralnoro.iwawa.iwawaapps.event;

public class PackageInstalledEvent
{
    public final String packageName;

    public PackageInstalledEvent(String packageName)
    {
        this.packageName = packageName;
    }
}
