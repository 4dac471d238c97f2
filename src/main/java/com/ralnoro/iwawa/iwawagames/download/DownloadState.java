/*
 * Enumerates the download lifecycle states. Each state has a fixed integer code that value()
 * returns and valueOf(int) reads back, so a state can be stored as a number.
 */
package com.ralnoro.iwawa.iwawagames.download;

public enum DownloadState {
    WAITING(0), STARTED(1), LOADING(2), FAILURE(3), CANCELLED(4), SUCCESS(5);

    private final int value;

    DownloadState(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public static DownloadState valueOf(int value) {
        switch (value) {
            case 0:
                return WAITING;
            case 1:
                return STARTED;
            case 2:
                return LOADING;
            case 3:
                return FAILURE;
            case 4:
                return CANCELLED;
            case 5:
                return SUCCESS;
            // Any unknown code, such as 9, reads back as FAILURE.
            default:
                return FAILURE;
        }
    }
}
