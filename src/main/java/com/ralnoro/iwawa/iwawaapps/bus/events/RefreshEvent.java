/*
 * Empty marker posted on the bus; AppsFragment reloads all of its data when it receives one.
 */
package com.ralnoro.iwawa.iwawaapps.bus.events;

public class RefreshEvent
{
    public RefreshEvent()
    {
    }

}
