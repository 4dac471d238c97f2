/*
 * Fixed tables of the kid screens' built-in images, indexed by position: the login page's four
 * head slots (colour behind the avatar, frame drawn over it, tile behind the whole head), the
 * five card frames that app icons are drawn onto on the card home, and the tile images of the
 * twelve grid cells, which follow the kid's desktop theme folder.
 */
package com.ralnoro.iwawahome2.beans;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class HomeResources {

    public static final int[] avatarColors = {R.drawable.login_head_color1,
            R.drawable.login_head_color2, R.drawable.login_head_color3,
            R.drawable.login_head_color4};

    public static final int[] avatarIcons = {R.drawable.login_head_frame1,
            R.drawable.login_head_frame2, R.drawable.login_head_frame3,
            R.drawable.login_head_frame4};

    public static final int[] kidLoginImages = {R.drawable.login_head_bg1,
            R.drawable.login_head_bg2, R.drawable.login_head_bg3,
            R.drawable.login_head_bg4};

    /**
     * Asset paths of the card frames.
     */
    public static final String[] cardFramePaths = {
            "card_theme/frame/skin_default/card_frame01.png",
            "card_theme/frame/skin_default/card_frame02.png",
            "card_theme/frame/skin_default/card_frame03.png",
            "card_theme/frame/skin_default/card_frame04.png",
            "card_theme/frame/skin_default/card_frame05.png"};

    /**
     * Appended to the kid's desktop theme folder, e.g. "frame/skin_default" + "/lab_01.png".
     */
    public static final String[] labImagePaths = {"/lab_01.png", "/lab_02.png", "/lab_03.png",
            "/lab_04.png", "/lab_05.png", "/lab_06.png", "/lab_07.png", "/lab_08.png",
            "/lab_09.png", "/lab_10.png", "/lab_11.png", "/lab_12.png"};
}
