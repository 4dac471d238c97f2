/*
 * Fills MediaStore through MediaFiles with pictures, a video and audio under kid folders, then
 * checks MediaQueries against it. The path helpers keep the folder with its separator. Path counts
 * take in subfolders, while bucket counts cover one folder only. Deleting by a kid's root path
 * removes just that kid's files. MediaFiles.install runs before any file is added.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.ContentResolver;

import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.MediaFiles;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MediaQueries' path and bucket rules against what MediaStore (the stand-in) holds. */
public class MediaQueriesTest extends AppTestCase {

    @Test
    public void pathQueriesTakeSubfoldersInAndBucketsAreOneFolder() throws Exception {
        MediaFiles.install();
        File dcim = StorageEnvironment.getKidDirectory("Ann", StorageEnvironment.dirDcim);
        // Three files: a.png in DCIM, b.png in its Trip subfolder and c.mp4 in DCIM.
        MediaFiles.picture(dcim, "a.png", 100);
        MediaFiles.picture(new File(dcim, "Trip"), "b.png", 200);
        MediaFiles.video(dcim, "c.mp4", 300);
        String dir = dcim.getAbsolutePath() + File.separator;
        ContentResolver resolver = app().getContentResolver();

        // Given a file or the folder itself, parsePath yields the folder with its trailing
        // separator.
        assertEquals(dir, MediaQueries.parsePath(dir + "a.png"));
        assertEquals(dir, MediaQueries.parsePath(dir));
        assertEquals("DCIM", MediaQueries.parseBucketName(dir + "a.png"));
        assertEquals("DCIM", MediaQueries.parseBucketName(dir));

        // Code 2 can count 2 here only if b.png in Trip is taken in along with a.png.
        assertEquals(2, MediaQueries.getMediaFileCount(resolver, 2, dir));
        assertEquals(1, MediaQueries.getMediaFileCount(resolver, 1, dir));
        assertEquals(0, MediaQueries.getMediaFileCount(resolver, 0, dir));
        // A folder's bucket id, with or without its separator, is the one MediaStore gives its
        // files.
        assertEquals(MediaQueries.generateBucketId(dir),
                MediaQueries.generateBucketId(dcim.getAbsolutePath()));
        // The bucket is DCIM alone, so the same code now counts only a.png and not b.png in Trip.
        assertEquals(1, MediaQueries.getVisualMediaCount(resolver, 2,
                String.valueOf(MediaQueries.generateBucketId(dir))));
        assertEquals(1, MediaQueries.getVisualMediaCount(resolver, 1,
                String.valueOf(MediaQueries.generateBucketId(dir))));
    }

    @Test
    public void deletingAKidsMediaRemovesOnlyThatKidsFiles() throws Exception {
        File root = MediaFiles.install();
        File a = MediaFiles.picture(
                StorageEnvironment.getKidDirectory("Ann", StorageEnvironment.dirDcim), "a.png", 1);
        File b = MediaFiles.video(StorageEnvironment.getKidDirectory("Ann",
                StorageEnvironment.dirMovies), "b.mp4", 1);
        File c = MediaFiles.audio(
                StorageEnvironment.getKidDirectory("Ann", StorageEnvironment.dirMusic), "c.mp3", 1);
        File d = MediaFiles.picture(
                StorageEnvironment.getKidDirectory("Anna", StorageEnvironment.dirDcim), "d.png", 1);

        // As the parent's account screen does when a kid is deleted.
        MediaQueries.deleteMedia(app().getContentResolver(),
                StorageEnvironment.getKidRoot("Ann").getAbsolutePath() + File.separator);

        // All three media kinds under Ann's folders must be gone.
        assertFalse(a.exists() || b.exists() || c.exists());
        // Anna begins with Ann, so this shows that deleting Ann's root leaves Anna's picture in
        // place.
        assertTrue(d.exists());
        // Only d.png remains in MediaStore under the storage root.
        assertEquals(1, MediaQueries.getMediaFileCount(app().getContentResolver(), 2,
                root.getAbsolutePath() + File.separator));
    }
}
