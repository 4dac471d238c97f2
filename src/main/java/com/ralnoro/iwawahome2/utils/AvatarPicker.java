/*
 * Photo avatars: takes a picture with the device camera (request 1011) or picks one from the
 * gallery (1012), has it cropped square by the system crop screen (1013) and saves the result in
 * the app's files. The capture and crop go through two temporary files under the iWawa folder,
 * handed to the camera and crop screens through the app's FileProvider; deleteTempAvatar removes
 * them.
 */
package com.ralnoro.iwawahome2.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class AvatarPicker {

    public static final int REQUEST_CAPTURE = 1011;
    public static final int REQUEST_GALLERY = 1012;
    public static final int REQUEST_CROP = 1013;

    /**
     * Width and height of a saved avatar, in pixels.
     */
    private static final int AVATAR_SIZE = 256;

    private static File getTempDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "iWawa");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File getCaptureFile() {
        return new File(getTempDir(), ".avatar_capture.jpg");
    }

    private static File getCropFile() {
        return new File(getTempDir(), ".avatar_crop.jpg");
    }

    /** A content URI for file that the camera and crop screens may read and write. */
    private static Uri share(Activity activity, File file) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    /**
     * Opens the camera, which writes the photo to the capture file.
     */
    public static void startAvatarCapture(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, share(activity, getCaptureFile()));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    public static void selectAvatarFormGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Crops the photo just taken by startAvatarCapture.
     */
    public static void startAvatarCrop(Activity activity) {
        startAvatarCrop(share(activity, getCaptureFile()), activity);
    }

    /**
     * Opens the system crop screen on source for a square avatar, written to the crop file.
     */
    public static void startAvatarCrop(Uri source, Activity activity) {
        if (ContentResolver.SCHEME_FILE.equals(source.getScheme())) {
            source = share(activity, new File(source.getPath()));
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_SIZE);
        intent.putExtra("outputY", AVATAR_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        Uri output = share(activity, getCropFile());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grants cover the data and the clip, so the crop screen may write the output.
        intent.setClipData(ClipData.newRawUri(null, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Stores the cropped image (the bitmap in the result, else the crop file) as a PNG under
     * files/avatar and returns its path; null when there is no image. The temporary files are
     * removed either way.
     */
    public static String saveAvatar(Context context, Intent data) {
        Bitmap bitmap = null;
        if (data != null && data.getExtras() != null) {
            Object extra = data.getExtras().get("data");
            if (extra instanceof Bitmap) {
                bitmap = (Bitmap) extra;
            }
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(getCropFile().getAbsolutePath());
        }
        String path = null;
        if (bitmap != null) {
            File avatar = new File(new File(context.getFilesDir(), "avatar"),
                    "avatar_" + System.currentTimeMillis() + ".png");
            if (BitmapUtils.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 100,
                    avatar.getAbsolutePath())) {
                path = avatar.getAbsolutePath();
            }
        }
        deleteTempAvatar();
        return path;
    }

    public static void deleteTempAvatar() {
        File capture = getCaptureFile();
        if (capture.exists()) {
            capture.delete();
        }
        File crop = getCropFile();
        if (crop.exists()) {
            crop.delete();
        }
    }

    /**
     * File path behind a picked image: document URIs (external storage, media) from API 19, then
     * content and file URIs. Null when no path can be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                if ("image".equals(split[0]) && split.length > 1) {
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[1]));
                    return getFilePathFromContentUri(contentUri, context.getContentResolver());
                }
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return getFilePathFromContentUri(uri, context.getContentResolver());
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * The MediaStore DATA column of the image at uri; null when the query finds nothing.
     */
    public static String getFilePathFromContentUri(Uri uri, ContentResolver resolver) {
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
