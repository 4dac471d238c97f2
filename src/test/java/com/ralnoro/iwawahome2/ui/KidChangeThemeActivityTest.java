/*
 * Tests choosing a background for a home theme. A built-in tile is saved on the active kid at
 * once. Tile 0 instead asks the app's gallery for a picture. The returned file is then stored
 * under the app's files and drawn on the kid home. backgroundsOf opens the theme list as the kid's
 * theme app does (MAIN with "app_name" set to "cfg_app_theme"). It then taps a card's gear and
 * starts the screen that opens.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.apps.gallery.GalleryFolderActivity;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.utils.ActivityRouter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static com.ralnoro.iwawahome2.ui.KidScreens.cell;
import static com.ralnoro.iwawahome2.ui.KidScreens.next;
import static com.ralnoro.iwawahome2.ui.KidScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KidChangeThemeActivityTest extends AppTestCase {

    /** The theme screen as the kid's theme app opens it, then the gear of one theme's card. */
    private Activity backgroundsOf(int theme) throws Exception {
        grantStartPermissions();
        KidScreens.firstKid("Ann");
        Intent themeApp = new Intent(Intent.ACTION_MAIN)
                .setClassName(app(), KidThemeSelectActivity.class.getName())
                .putExtra("app_name", "cfg_app_theme");
        Activity themes = start(themeApp);
        GridView cards = (GridView) themes.findViewById(R.id.kid_hometheme_gallery);
        // The frame of card 0 is not tapped here; any other card is tapped on its frame before its
        // gear.
        if (theme != 0) {
            cell(cards, theme).findViewById(R.id.hometheme_gv_kuang).performClick();
        }
        cell(cards, theme).findViewById(R.id.hometheme_gv_setting).performClick();
        return start(next(themes));
    }

    @Test
    public void aBuiltInCardBackgroundIsStoredForTheKid() throws Exception {
        Activity backgrounds = backgroundsOf(2);
        // The gear of card 2 leads to the card theme's background screen.
        assertTrue(backgrounds instanceof KidChangeCardThemeActivity);
        GridView tiles = (GridView) backgrounds.findViewById(R.id.gallery_folder_gridview);
        KidFlow.assertShownWhole("the first background tile", tiles.getChildAt(0));
        // Tile 2 stores "card_theme/bg/skin_s1" as the background and selects theme 2, also as
        // login theme "2".
        tiles.performItemClick(cell(tiles, 2), 2, 2);

        Kid kid = db().loadActiveKid();
        assertEquals("card_theme/bg/skin_s1", kid.getBackground());
        assertEquals(2, kid.getThemeSelect());
        assertEquals("2", kid.getLoginTheme());
    }

    @Test
    public void tileZeroTakesThePictureTheGalleryReturns() throws Exception {
        Activity backgrounds = backgroundsOf(0);
        GridView tiles = (GridView) backgrounds.findViewById(R.id.gallery_folder_gridview);
        // Tile 0 does not set a background; it starts the gallery with a "select_background" extra
        // of 1012.
        tiles.performItemClick(cell(tiles, 0), 0, 0);
        Intent picker = next(backgrounds);
        assertEquals(GalleryFolderActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1012, picker.getIntExtra("select_background", 0));

        // A red 64×48 PNG in the cache dir stands for the picture the user chose.
        File picture = new File(app().getCacheDir(), "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(backgrounds).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("gallery_select", picture.getPath()));
        // Waits up to 50 rounds of 20 ms (about a second) for the tile grid to show again after
        // the picture is handled.
        for (int i = 0; i < 50 && !tiles.isShown(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        Kid kid = db().loadActiveKid();
        // The picture is kept as a copy under files/image/background/ whose name starts with
        // "BG_", and the login theme becomes "0".
        assertTrue(kid.getBackground().startsWith(
                new File(app().getFilesDir(), "image/background/BG_").getPath()));
        assertEquals("0", kid.getLoginTheme());
        Activity home = start(ActivityRouter.getIntent(app(), "kid_home_page"));
        Bitmap shown = ((BitmapDrawable) home.findViewById(R.id.home_bg).getBackground())
                .getBitmap();
        // A red centre pixel on the home background shows the home page draws the stored copy.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
