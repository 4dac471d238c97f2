/*
 * Shared helper of the tests of the screens that read MediaStore (gallery, videos, music, parent
 * media). install() registers the MediaStore stand-in (com.android.providers.media.MediaProvider)
 * as the device holds it, over the external storage folder that the app's StorageEnvironment
 * uses; picture(), video() and audio() write small files there with a given time. Audio and video
 * files are known to Robolectric's MediaPlayer (1 minute long) and videos to its
 * MediaMetadataRetriever (one frame), as a device decodes them. kid() adds a kid the way the
 * welcome form saves one.
 */
package com.ralnoro.iwawahome2;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

public final class MediaFiles {

    private MediaFiles() {
    }

    /**
     * StorageEnvironment keeps the storage root it saw first in this JVM; in a later test that
     * earlier test's folder is made again, empty, and serves as the storage: the mounted primary
     * volume.
     */
    public static File install() {
        final File root = new File(StorageEnvironment.getDefaultStorage());
        if (!root.equals(Environment.getExternalStorageDirectory())) {
            delete(root);
            root.mkdirs();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
        }
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        StorageManager storage = RuntimeEnvironment.getApplication()
                .getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        return root;
    }

    public static File picture(File dir, String name, long seconds) throws IOException {
        File file = new File(dir, name);
        dir.mkdirs();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        file.setLastModified(seconds * 1000);
        return file;
    }

    public static File video(File dir, String name, long seconds) throws IOException {
        File file = write(dir, name, seconds);
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), -1,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return file;
    }

    public static File audio(File dir, String name, long seconds) throws IOException {
        return write(dir, name, seconds);
    }

    private static File write(File dir, String name, long seconds) throws IOException {
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes("UTF-8"));
        }
        file.setLastModified(seconds * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file;
    }

    /** A player prepared on the file, as a VideoView's own player is when it reports onPrepared. */
    public static MediaPlayer prepared(File file) throws IOException {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(file.getAbsolutePath());
        player.prepare();
        return player;
    }

    /** A new active kid, as the welcome form saves it (insertKid, then setActiveKid). */
    public static Kid kid(DatabaseManager db, String name) {
        Kid kid = new Kid();
        kid.setName(name);
        kid.setParentId(db.getParentId());
        kid.setPasswordType("NONE");
        kid.setGender("BOY");
        kid.setAvatar("0");
        kid.setBirthday("2018-05-01");
        kid.setBackground("bg/skin_default");
        kid.setDesktopTheme("frame/skin_default");
        kid.setLoginTheme("0");
        kid.setId(db.insertKid(kid));
        db.setActiveKid(kid.getId());
        return db.loadKid(kid.getId());
    }

    /** The shown row (or grid cell) whose txt_name starts with the name, or null. */
    public static View cell(AbsListView list, String name) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.txt_name)).getText().toString()
                    .startsWith(name)) {
                return cell;
            }
        }
        return null;
    }

    /** The folder cells shown: "name (count)". */
    public static List<String> cells(AbsListView list) {
        shadowOf(list).populateItems();
        List<String> cells = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            cells.add(((TextView) cell.findViewById(R.id.txt_name)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.txt_count)).getText());
        }
        return cells;
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
