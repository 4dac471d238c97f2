/*
 * Lets a kid pick a home-screen background from a grid. The first tile opens the gallery for a
 * custom photo, and the other tiles are the built-in backgrounds for the current skin type. The
 * chosen grid position is kept in loginTheme, which drives the check mark in ThemeAdapter and is
 * stored in the database with the background path. A custom photo is center-cropped once per
 * screen orientation, and both crops are written as PNGs on worker threads. handler7 shows the
 * grid again only after both writes report success.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.adapters.KidAppGridAdapter;
import com.ralnoro.iwawahome2.apps.gallery.GalleryFolderActivity;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.ui.widget.RoundImageView;
import com.ralnoro.iwawahome2.utils.ImageLoader;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.SoundPlayer;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KidChangeThemeActivity extends ThemedHomeActivity implements View.OnClickListener, TitleBar.OnBackClickListener {
    /**
     * Used both as the request code and as the "select_background" extra, so onActivityResult
     * handles only results from the gallery launched in showPermissionDialog.
     */
    private static final int AVATAR_SELECT_REQUEST_CODE = 1012;

    private GridView gridView;
    private KidChangeThemeActivity.ThemeAdapter adapter;
    private TitleBar titleBar;
    private SoundPlayer soundPlayer;
    private ProgressBar progressBar;

    /**
     * Grid position of the selected tile: 0 is the custom photo tile, 1 and up map to
     * backgroundPaths[position - 1], and -1 matches no tile.
     */
    private int loginTheme;
    private float density;
    private String[] backgroundPaths;

    private Kid kid;

    private LinearLayout[] layouts;
    private KidAppGridAdapter themeCache;
    private int skinType;
    private DisplayMetrics metrics;
    /**
     * Full display size in pixels, filled by stopHideBarsTimer and used as the crop size for
     * custom backgrounds.
     */
    private int screenWidth5;
    private int screenHeight5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kid_changethemes);
        // All setup happens here, including the kid, views, grid and sound player, so onStart
        // relies on it having run first.
        startHideBarsTimer();
    }

    @SuppressLint("NewApi")
    private void startHideBarsTimer() {
        kid = getKid();

        // The stored value must parse as an integer or parseInt throws; -1 is mapped to the first
        // built-in tile.
        loginTheme = Integer.parseInt(kid.getLoginTheme());
        if (loginTheme == -1) {
            loginTheme = 1;
        }

        // A custom theme (0) is kept only if the landscape file base + "_.png" still exists;
        // otherwise the selection falls back to tile 1.
        if (loginTheme == 0) {
            File bgFile = new File(kid.getBackground() + "_.png");
            if (!bgFile.exists()) {
                loginTheme = 1;
            }
        }

        // A missing extra means skin type 0, which selects the background set that setupGrid
        // loads.
        skinType = getIntent().getIntExtra("skinType", 0);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setMode(11);
        titleBar.setOnBackClickListener(this);

        // Must run before any custom photo is cropped, since it fills screenWidth5 and
        // screenHeight5.
        density = stopHideBarsTimer();

        // The grid is built after loginTheme and skinType are settled, because setupGrid reads
        // skinType and the adapter reads loginTheme for the check mark.
        setupGrid();
        soundPlayer = new SoundPlayer(this, false, false,
                new int[]{R.raw.click}, null);

    }

    @Override
    protected void onStart() {
        // The preference is read on every start, so a change made elsewhere takes effect on
        // return. The player is initialized here and released in onStop, which pairs each visible
        // period.
        boolean soundEffect = KidPreferences.getBooleanPreference(this, kid, "sound_effect", false);
        soundPlayer.setEnable(soundEffect, false);
        soundPlayer.initialize();
        super.onStart();
    }


    @Override
    protected void onStop() {
        soundPlayer.release();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Background", kid.getBackground());
        map.put("Frame", kid.getDesktopTheme());

        super.onStop();
    }

    /**
     * Caches the full display size in pixels and returns the density.
     */
    private float stopHideBarsTimer() {
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth5 = metrics.widthPixels;
        screenHeight5 = metrics.heightPixels;

        return metrics.density;
    }


    @Override
    protected void onDestroy() {
        layouts = null;
        themeCache = null;
        // Swaps in an empty layout so the grid views are dropped from the window before teardown.
        setContentView(R.layout.empty_layout);
        super.onDestroy();
    }
    /**
     * Makes sure a folder named after the kid exists on external storage, then opens the gallery
     * in selection mode. mkdir creates one level only. The picked file arrives in
     * onActivityResult.
     */
    private void showPermissionDialog() {
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + kid.getName());
        if (!folder.exists()) {
            folder.mkdir();
        }

        Intent intent = new Intent(KidChangeThemeActivity.this, GalleryFolderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("select_background", AVATAR_SELECT_REQUEST_CODE);
        startActivityForResult(intent, AVATAR_SELECT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitMap;
        Bitmap bitmap;
        Bitmap bitmap1;
        String imagePath;
        String imagePath1;
        switch (requestCode) {
            case AVATAR_SELECT_REQUEST_CODE:
                Log.e("KidChangeThemeActivity", "ssssAVATAR_SELECT_REQUEST_CODE=" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    gridView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // The gallery returns the picked file path in the "gallery_select" extra.
                    bitMap = BitmapFactory.decodeFile(data.getExtras().getString("gallery_select").toString());
                    // bitmap1 is cropped to the current screen size and bitmap to the swapped
                    // size, giving one image per orientation from the same source.
                    bitmap1 = getShearPictures(bitMap, screenWidth5, screenHeight5);
                    bitmap = getShearPictures(bitMap, screenHeight5, screenWidth5);


                    // Both orientation files share one timestamp name, so they differ only in
                    // suffix.
                    String bgName = generateName(System.currentTimeMillis());
                    String background = kid.getBackground();
                    // Both saves return at once while the writes continue on worker threads. The
                    // grid stays hidden until handler7 sees both writes done.
                    imagePath = saveAvatar(this, bitmap1, bgName, background);
                    imagePath1 = savePortAvatar(this, bitmap, bgName, background);
                    // Dropping cached bitmaps for these paths makes later loads read the new
                    // files.
                    ImageLoader.from(getApplicationContext()).memoryCache.remove(imagePath);
                    ImageLoader.from(getApplicationContext()).memoryCache.remove(imagePath1);
                    // Cutting at the last underscore strips the orientation suffix, so
                    // "dir/BG_a_b_port.png" becomes "dir/BG_a_b". The underscores inside the
                    // timestamp stay, and each file is rebuilt later as base + "_.png" or base +
                    // "_port.png".
                    imagePath = imagePath.substring(0, imagePath.lastIndexOf("_"));
                    kid.setLoginTheme(loginTheme + "");
                    getDatabase().saveKidBackground(kid.getId(), imagePath, kid.getThemeSelect());
                    kid.setBackground(imagePath);

                    // Position 0 is recorded so the custom tile gets the check mark when the grid
                    // refreshes.
                    loginTheme = 0;
                    getDatabase().saveKidLoginTheme(kid.getId(), loginTheme + "");
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The quoted BG is literal text and the rest is the local date and time, so two picks within
     * the same second get the same name.
     */
    private final String avatarNameFormat = "'BG'_yyyyMMdd_HHmmss";
    private String avatarPath;
    private String avatarSuffix;

    /**
     * Set by the worker threads and read and cleared by handler7; both must be true before the
     * grid is shown again.
     */
    private boolean avatarSaved;
    private boolean portAvatarSaved;

    /**
     * Writes the image for the current orientation: the suffix is "_port.png" in portrait and
     * "_.png" otherwise, matching the crop to the current screen size. The path is computed and
     * returned before the thread starts writing, so the file may not exist yet when the caller
     * gets it.
     */
    public String saveAvatar(final Context context, final Bitmap bitmap, String dateStr, final String background) {
        avatarPath = null;
        if (isPortrait()) {
            avatarSuffix = "_port.png";
        } else {
            avatarSuffix = "_.png";
        }
        avatarPath = getAvatarDir(this) + dateStr + avatarSuffix;
        File file = new File(avatarPath);
        File parent = file.getParentFile();
        // mkdirs creates the whole image/background chain under the app's files directory.
        if (!parent.exists())
            parent.mkdirs();
        new Thread() {
            public void run() {
                FileOutputStream out = null;
                try {
                    // Removes the previous background file for this orientation before the new one
                    // is written.
                    File bgFile = new File(background + avatarSuffix);
                    if (bgFile != null) {
                        bgFile.delete();
                    }
                    out = new FileOutputStream(avatarPath);
                    // PNG is lossless, so the quality value 80 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                    avatarSaved = true;
                    // Signals handler7, which checks both flags on the main thread.
                    handler7.sendEmptyMessage(0);
                } catch (Exception e) {
                    avatarPath = null;
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        return avatarPath;
    }

    private final String backgroundDir = "/image/background/";
    // Shows the grid again once both orientations of the background are written
    private Handler handler7 = new Handler() {
        // The handler is created with the activity on the main thread, so this runs there and may
        // touch views. Both flags are cleared before the grid is shown, so the next selection
        // waits for its own two writes.
        public void handleMessage(Message msg) {
            if (avatarSaved && portAvatarSaved) {
                avatarSaved = false;
                portAvatarSaved = false;
                progressBar.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
        }
    };

    private String portAvatarPath;
    private String portAvatarSuffix;


    /**
     * Mirror of saveAvatar for the other orientation: it writes "_.png" in portrait and
     * "_port.png" otherwise, paired with the crop of the swapped screen size. It raises
     * portAvatarSaved instead of avatarSaved.
     */
    public String savePortAvatar(Context context, final Bitmap bitmap, String dateStr, final String background) {
        portAvatarPath = null;
        if (isPortrait()) {
            portAvatarSuffix = "_.png";
        } else {
            portAvatarSuffix = "_port.png";
        }
        portAvatarPath = getAvatarDir(this) + dateStr + portAvatarSuffix;
        File file = new File(portAvatarPath);
        File parent = file.getParentFile();
        if (!parent.exists())
            parent.mkdirs();
        new Thread() {
            public void run() {

                File bgFile = new File(background + portAvatarSuffix);
                if (bgFile != null) {
                    bgFile.delete();
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(portAvatarPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                    portAvatarSaved = true;
                    handler7.sendEmptyMessage(0);
                } catch (Exception e) {
                    portAvatarPath = null;
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        return portAvatarPath;
    }

    public Bitmap getPortBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = (float) (width * 1.0 / height * 1.0);
        float wid = (float) (height * 1.0 / ratio);
        int offset = (width - (int) wid) / 2;
        return Bitmap
                .createBitmap(
                        Bitmap.createScaledBitmap(bitmap, width + 1, height + 1, true),
                        offset,
                        0,
                        (int) wid,
                        height);
    }

    /**
     * Loads the built-in background paths for the skin type and binds the grid, with two columns
     * in portrait and four in landscape.
     */
    private void setupGrid() {
        backgroundPaths = UiUtils.getBgDrawable(this, skinType);
        gridView = (GridView) findViewById(R.id.gallery_folder_gridview);
        gridView.setVerticalSpacing(getResources().getDimensionPixelSize(
                R.dimen.kid_changegridview_vertical_space));
        adapter = new KidChangeThemeActivity.ThemeAdapter(backgroundPaths, this);
        if (isPortrait()) {
            gridView.setNumColumns(2);
        } else {
            gridView.setNumColumns(4);
        }
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                soundPlayer.playSound(R.raw.click);

                // Tile 0 is the custom photo entry, so clicking it opens the gallery instead of
                // choosing a path.
                if (position == 0) {
                    showPermissionDialog();
                } else {
                    // Removes the orientation files of the current custom background before
                    // switching to a built-in one.
                    deleteCachedImages(kid.getBackground());
                    String[] bgs = backgroundPaths;
                    // Positions are shifted by one because of the custom tile, so position 3 reads
                    // backgroundPaths[2].
                    String path = bgs[position - 1];
                    // The stored background is the directory of the thumbnail path, so
                    // "a/b/thumb.png" becomes "a/b".
                    path = path.substring(0, path.lastIndexOf("/"));
                    loginTheme = position;
                    kid.setLoginTheme(loginTheme + "");
                    getDatabase().saveKidBackground(kid.getId(), path, kid.getThemeSelect());
                    kid.setBackground(path);
                    // Refreshes the check marks after loginTheme changed.
                    adapter.notifyDataSetChanged();
                    getDatabase().saveKidLoginTheme(kid.getId(), loginTheme + "");
                }

            }

            // Paths containing "bg/skin" are left alone. Any other base path has both its "_.png"
            // and "_port.png" files deleted on a worker thread.
            private void deleteCachedImages(final String path) {
                if (!path.contains("bg/skin"))
                    new Thread() {
                        public void run() {
                            File bgFile = new File(path + "_.png");
                            File bgFile1 = new File(path + "_port.png");
                            if (bgFile != null) {
                                bgFile.delete();
                                bgFile1.delete();
                            }
                        }
                    }.start();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through onBackClick and always consumed, so it does nothing while the
        // grid is hidden during saving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_thumbnail:
                soundPlayer.playSound(R.raw.click);
                showPermissionDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackClick() {
        // The grid is hidden while a custom background is being written, so back closes the screen
        // only after both files are saved.
        if (gridView.getVisibility() == View.VISIBLE) {
            soundPlayer.playSound(R.raw.click);
            finish();
        }
        return false;
    }

    private class ThemeAdapter extends BaseAdapter {
        private String[] backgrounds;
        private Context context;

        public ThemeAdapter(String[] themesid, Context context) {
            this.backgrounds = themesid;
            this.context = context;
        }

        @Override
        public int getCount() {
            // One extra slot for the custom photo tile at position 0.
            return backgrounds.length + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KidChangeThemeActivity.ThemeAdapter.ViewHolder holder = null;
            // Rows are recycled through a ViewHolder kept in the view tag, so every state set
            // below is reapplied on each call.
            if (convertView == null) {
                holder = new KidChangeThemeActivity.ThemeAdapter.ViewHolder();
                View v = View.inflate(context, R.layout.thumbnail_layout, null);

                holder.thumbnail = (RoundImageView) v
                        .findViewById(R.id.ibtn_thumbnail);
                holder.selectedIcon = (ImageView) v.findViewById(R.id.iv_selected);
                convertView = v;
                convertView.setTag(holder);
            } else {
                holder = (KidChangeThemeActivity.ThemeAdapter.ViewHolder) convertView
                        .getTag();
            }
            holder.thumbnail.setRectAdius(10.0F);

            // Only the tile whose position equals loginTheme shows the check mark.
            if (loginTheme == position) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIcon.setVisibility(View.INVISIBLE);
            }

            // When the background path lies under external storage, tile 0 shows the check mark
            // and loginTheme is set to -1, so no built-in tile matches.
            if (position == 0) {
                String bg = kid.getBackground();
                if (bg.contains(Environment.getExternalStorageDirectory()
                        .toString())) {
                    holder.selectedIcon.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                    loginTheme = -1;
                }
                holder.thumbnail.setSoundEffectsEnabled(false);
                holder.thumbnail.setImageResource(R.drawable.lab_rtbeijing00);
                holder.thumbnail.setBackgroundResource(R.drawable.lab_rtbeijing);
            } else {

                // Built-in tiles load their thumbnail at the configured thumbnail size, offset by
                // one index for the custom tile.
                ImageLoader.from(context).displayImage(holder.thumbnail, backgrounds[position - 1], -1,
                        getResources().getDimensionPixelSize(R.dimen.kid_bgthumbnail_width),
                        getResources().getDimensionPixelSize(R.dimen.kid_bgthumbnail_height), 0);
                holder.thumbnail.setSoundEffectsEnabled(false);
                holder.thumbnail.setImageResource(R.drawable.lab_rtbeijing00);
            }

            return convertView;
        }

        private class ViewHolder {
            public RoundImageView thumbnail;
            public ImageView selectedIcon;
        }
    }

    /**
     * Center-crops bt to width by height. x and y are the source-to-target ratios per axis, and
     * the smaller one is used so the scaled image covers the target on both axes; the extra pixel
     * guards against truncation. For a 2000x1000 bitmap and a 1000x1000 target, x is 2 and y is 1,
     * so the scale is 1. The scaled size is 2001x1001 and the crop starts at (500, 0).
     */
    public Bitmap getShearPictures(Bitmap bt, int width, int height) {
        float x = (float) (bt.getWidth() * 1.0 / width);
        float y = (float) (bt.getHeight() * 1.0 / height);
        if (!(x < y)) {
            x = y;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bt, (int) (bt.getWidth() / x) + 1, (int) (bt.getHeight() / x) + 1, true);
        bt = Bitmap.createBitmap(scaled, (((int) (bt.getWidth() / x)) - width) / 2, (((int) (bt.getHeight() / x)) - height) / 2, width, height);
        return bt;

    }

    /**
     * Formats the time with avatarNameFormat in the default locale and time zone.
     */
    public String generateName(long time) {
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat(avatarNameFormat);
        return format.format(date);
    }

    /**
     * Custom backgrounds live in the app's private files directory, not on external storage.
     */
    private String getAvatarDir(Context context) {
        return context.getFilesDir().toString() + backgroundDir;
    }
}
