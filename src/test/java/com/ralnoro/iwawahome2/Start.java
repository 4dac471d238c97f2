/*
 * The start: runs the app in Robolectric as the device would. It resolves the manifest's
 * MAIN/LAUNCHER activity through the package manager (the manifest's Application is created
 * first), starts it, prints the texts its screen shows and writes a screenshot to
 * target/start.png. Like the device, it holds a MediaStore (the stand-in
 * com.android.providers.media.MediaProvider, over the external storage folder). Run it with:
 * mvn -q test -Dtest=Start
 */
package com.ralnoro.iwawahome2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Native graphics mode makes root.draw paint real pixels into the bitmap, so the screenshot shows
 * the screen as drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is registered under the "media" authority before the launcher starts, so
        // MediaStore queries made while it is created find a provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // With the package set, only the app's own manifest entries that declare MAIN and LAUNCHER
        // are returned.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // With no launcher the test prints a note and still passes.
        if (found.isEmpty()) {
            System.out.println("The manifest names no launcher activity.");
            return;
        }
        // Only the first match is started, even if the manifest declares several launchers.
        String name = found.get(0).activityInfo.name;
        Class<? extends Activity> launcher;
        try {
            // Only a class missing from the build is reported and skipped; a class that exists but
            // is not an Activity makes asSubclass throw.
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher " + name + " is not in the build yet.");
            return;
        }
        // The copy keeps ACTION_MAIN and the LAUNCHER category and adds the explicit component, as
        // a launcher's tap sends them.
        Intent intent = new Intent(main).setClassName(app, name);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs work the activity posted to the main looper while it started, so the texts and the
        // screenshot show the settled screen.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + name + "; its screen shows:");
        printTexts(root);
        // A decor view that was never laid out has zero size, and Bitmap.createBitmap refuses zero
        // dimensions, so no screenshot is written then.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, which under mvn is the project folder
            // holding target.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
        }
    }

    /**
     * Walks the tree depth first in child order; a view that is not VISIBLE is skipped along with
     * all its children, so hidden texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
