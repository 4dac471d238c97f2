/*
 * The boot-logo images named by the start page of the configuration: absolute file paths of the
 * portrait and landscape splash images, either of which may be null.
 */
package com.ralnoro.iwawahome2.beans;

public class ScreenOrientationConfig {
    private String portraitImageFile;
    private String landscapeImageFile;

    public ScreenOrientationConfig() {
    }


    public String getPortraitImageFile() {
        return portraitImageFile;
    }

    public void setPortraitImageFile(String portraitImageFile) {
        this.portraitImageFile = portraitImageFile;
    }

    public String getLandscapeImageFile() {
        return landscapeImageFile;
    }

    public void setLandscapeImageFile(String landscapeImageFile) {
        this.landscapeImageFile = landscapeImageFile;
    }

}
