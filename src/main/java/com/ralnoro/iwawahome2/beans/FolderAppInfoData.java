/*
 * Serializable holder for a list of FolderAppInfo; the list passed to the constructor or setter is
 * stored as given.
 */
package com.ralnoro.iwawahome2.beans;

import java.io.Serializable;
import java.util.List;

public class FolderAppInfoData implements Serializable {
    private List<FolderAppInfo> infoList;

    public FolderAppInfoData(List<FolderAppInfo> infoList) {
        this.infoList = infoList;
    }

    public List<FolderAppInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<FolderAppInfo> infoList) {
        this.infoList = infoList;
    }
}
