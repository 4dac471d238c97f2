/*
 * Reordering these constants would change their ordinals and break that numeric pairing.
 */
package com.ralnoro.iwawahome2.enums;

//TimeLimitCtrlMode: 0表示Limit 1表示Full 2表示Forbid 
public enum TimeLimitCtrlMode {
    LIMIT, FULL, FORBID
}
