package com.ralnoro.iwawahome2.utils;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ImageLoaderTest extends AppTestCase {

    @Test
    public void aSizedAssetIsCutToSizeWhenTheWholeImageIsCachedOnDisk() {
        ImageLoader loader = ImageLoader.from(app());
        ImageView view = new ImageView(app());
        // The whole picture, as the home shows it, is kept on disk; a restart empties memory.
        loader.displayImage(view, "bg/skin_default/bg.png", -1, 1);
        loader.memoryCache.evictAll();
        // The theme list then asks for the same picture as a thumbnail.
        loader.displayImage(view, "bg/skin_default/bg.png", -1, 40, 30, 1);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aBackgroundThatCannotBeFoundLeavesThePlaceholderShown() {
        ImageView view = new ImageView(app());
        ImageLoader.from(app()).displayImage(view, "bg/no_such_skin/bg.png",
                R.drawable.gondolas_center, 0);
        assertNotNull(((BitmapDrawable) view.getBackground()).getBitmap());
    }
}
