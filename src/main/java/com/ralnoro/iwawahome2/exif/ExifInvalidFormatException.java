/*
 * Checked exception that only carries a message string to its caller.
 */
package com.ralnoro.iwawahome2.exif;

public class ExifInvalidFormatException extends Exception {
    public ExifInvalidFormatException(String msg) {
        super(msg);
    }
}
