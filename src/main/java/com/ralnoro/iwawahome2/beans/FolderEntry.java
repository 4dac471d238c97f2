/*
 * Serializable holder for a list of string entries, which the setter stores as given.
 */
package com.ralnoro.iwawahome2.beans;

import java.io.Serializable;
import java.util.List;

public class FolderEntry implements Serializable {
    private List<String> mEntry;

    public List<String> getmEntry() {
        return mEntry;
    }

    public void setmEntry(List<String> mEntry) {
        this.mEntry = mEntry;
    }
}
