/*
 * Shows the media of one bucket as a full-size pager above a horizontal thumbnail strip, fading in
 * and out over the screen. setMediaBucket starts a background task that queries the content
 * resolver for the bucket's images, videos and songs, sorts them by title and stores them in the
 * shared mediaList field, which both adapters read. The pager and the strip keep each other in
 * step: swiping a page selects its thumbnail, and tapping a thumbnail jumps the pager to it.
 * Deleting goes through a confirmation dialog, removes the item at the selected index from the
 * list and from the store, and reports the changed bucket to a listener.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Image;
import com.ralnoro.iwawahome2.media.Media;
import com.ralnoro.iwawahome2.media.Song;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.ui.widget.BaseDialogFragment;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.StorageUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Preview of the media in a bucket in the parents' zone, with a pager and a thumbnail strip
 */
public class ParentMediaPreview extends RelativeLayout implements View.OnClickListener {

    private static final String logTag = ParentMediaPreview.class.getSimpleName();

    private PreviewPagerAdapter pagerAdapter;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * At most one load is kept here; a new bucket or a dismiss cancels it, and showResults clears
     * it when the load finishes.
     */
    private MediaLoadTask loadTask;
    private LayoutInflater inflater;
    private ContentResolver contentResolver;
    private ImageLoader imageLoader;

    private ProgressBar loadingProgress;
    private ViewPager previewPager;
    private HListView thumbnailGallery;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Index of the thumbnail last selected in the strip. The delete button acts on this index, not
     * on the pager's page.
     */
    private int selectedIndex;
    private MediaBucket mediaBucket;
    /**
     * Null while a load is running, so both adapters report zero items until showResults fills it.
     */
    private List<Media> mediaList;
    private MediaDeletedListener deleteListener;

    /**
     * Only resources that need no child views are set up here; the children are looked up in
     * onFinishInflate once the layout has been inflated.
     */
    public ParentMediaPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = LayoutInflater.from(context);
        contentResolver = context.getContentResolver();
        imageLoader = ImageLoader.getInstance();

        fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Design-time previews skip the wiring below, which needs the hosting BaseActivity and its
        // fragment manager.
        if (isInEditMode()) {
            return;
        }

        loadingProgress = (ProgressBar)findViewById(R.id.progress_loading);

        // The context must be a BaseActivity, or this cast throws.
        pagerAdapter = new PreviewPagerAdapter(((BaseActivity)getContext()).getSupportFragmentManager());
        previewPager = (ViewPager)findViewById(R.id.preview_pager);
        previewPager.setAdapter(pagerAdapter);
        previewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the strip's selection on the page the user swiped to.
                thumbnailGallery.setSelectionInt(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        findViewById(R.id.ibtn_delete).setOnClickListener(this);

        thumbnailAdapter = new ThumbnailAdapter();
        thumbnailGallery = (HListView)findViewById(R.id.gallery_thumbnail);
        thumbnailGallery.setAdapter(thumbnailAdapter);
        thumbnailGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Records the selection so that a later delete removes this item.
                selectedIndex = i;

                // Scrolls the strip so the whole selected thumbnail is visible; when no child view
                // exists yet for the position, the list is asked to bring the selection on screen
                // itself.
                if (view != null) {
                    thumbnailGallery.requestChildRectangleOnScreen(view, new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                } else {
                    thumbnailGallery.requestSelectionOnScreen();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        thumbnailGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Jumps straight to the page without a smooth-scroll animation.
                previewPager.setCurrentItem(i, false);
            }
        });

        // A tap on the background, outside any child that handles its own clicks, closes the
        // preview.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ParentMediaPreview.this.dismiss();
            }
        });
    }

    public void setMediaBucket(MediaBucket bucket) {
        // Compared by reference, so passing the same bucket object again does not reload, unless
        // its load was cancelled before it finished. Any earlier load is cancelled first; a
        // cancelled AsyncTask never reaches onPostExecute, so its list cannot overwrite the new
        // one.
        if (mediaBucket == null || mediaBucket != bucket
                || (loadTask == null && mediaList == null)) {
            mediaBucket = bucket;

            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new MediaLoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setOnMediaDeletedListener(MediaDeletedListener l) {
        deleteListener = l;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * The fade starts before the view becomes visible, so it plays from the first frame.
     */
    public void show() {
        startAnimation(fadeInAnimation);
        setVisibility(VISIBLE);
    }

    /**
     * Stops any pending load and pauses the visible page's media so it does not keep playing
     * behind the hidden view. INVISIBLE keeps the layout size and makes isShowing return false.
     */
    public void dismiss() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pauseCurrentFragment();

        startAnimation(fadeOutAnimation);
        this.setVisibility(INVISIBLE);
    }

    private void pauseCurrentFragment() {
        // The cast holds because getItem only ever creates MediaPreviewFragment pages.
        MediaPreviewFragment mediaPreviewFragment = (MediaPreviewFragment)pagerAdapter.getCurrentFragment();
        if (mediaPreviewFragment != null) {
            mediaPreviewFragment.pause();
        }
    }

    /**
     * The item leaves the list and both adapters are refreshed before media.delete is called with
     * the resolver, and the bucket count drops by one. For example, with three items and index 1,
     * the middle item goes and two remain, then the listener gets the updated bucket.
     */
    private void removeMediaAt(int index) {
        Media media = mediaList == null || index >= mediaList.size() ? null : mediaList.get(index);
        if (media != null) {
            mediaList.remove(index);
            thumbnailAdapter.notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();
            mediaBucket.decMediaCount();

            media.delete(contentResolver);

            if (deleteListener != null) {
                deleteListener.onMediaDeleted(mediaBucket);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ibtn_delete) {
            // Pauses playback while the user decides in the dialog.
            pauseCurrentFragment();
            DeleteConfirmDialog.newInstance(new DeleteListener() {
                @Override
                public void onDelete() {
                    removeMediaAt(selectedIndex);
                }
            }).show(((Activity)getContext()).getFragmentManager(), "delete-meida-password");
        }
    }

    /**
     * Creates one MediaPreviewFragment per list item and caches each live page by position, so the
     * page currently shown can be found for pausing.
     */
    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {

        private final SparseArray<Fragment> fragmentCache;

        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);

            fragmentCache = new SparseArray<Fragment>();
        }

        @Override
        public int getCount() {
            return mediaList == null ? 0 : mediaList.size();
        }

        @Override
        public Fragment getItem(int i) {
            MediaPreviewFragment fragment = new MediaPreviewFragment(mediaList.get(i));
            // The cache entry is replaced whenever a page is built again for the same position.
            fragmentCache.put(i, fragment);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as gone on notifyDataSetChanged, so after a delete or reload
            // all pages are rebuilt from the new list instead of showing stale media at shifted
            // positions.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry on destroy keeps the cache limited to pages that still exist.
            fragmentCache.remove(position);
        }

        public Fragment getFragment(int position) {
            return fragmentCache.get(position);
        }

        /**
         * Returns null when the pager is not set up or no page has been built at the current
         * index.
         */
        public Fragment getCurrentFragment() {
            if (previewPager != null) {
                int index = previewPager.getCurrentItem();
                return fragmentCache.get(index);
            }
            return null;
        }

    }

    private class ThumbnailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mediaList == null ? 0 : mediaList.size();
        }

        @Override
        public Object getItem(int i) {
            // Items are not exposed through the adapter; getView reads mediaList directly by
            // position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ThumbnailHolder holder;
            // The holder is created once per inflated row and reused through the view tag, so
            // recycled rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.thumbnail_media_preview, viewGroup, false);
                holder = new ThumbnailHolder();
                holder.thumbnailView = (ImageView)convertView.findViewById(R.id.iv_thumbnail);
                holder.titleView = (TextView)convertView.findViewById(R.id.txt_title);
                holder.typeIconView = (ImageView)convertView.findViewById(R.id.iv_media_type);
                convertView.setTag(holder);
            } else {
                holder = (ThumbnailHolder)convertView.getTag();
            }

            Media media = mediaList.get(i);
            int mediaType = media.getType();
            // 2: image, 4: video, 1: audio
            if (mediaType == 2) {
                holder.thumbnailView.setVisibility(View.VISIBLE);
                // Images are loaded asynchronously by the ImageLoader from the media URI; the
                // title is hidden for pictures.
                imageLoader.displayImage(media.getUri().toString(), holder.thumbnailView);
                holder.titleView.setVisibility(View.GONE);
                holder.typeIconView.setImageResource(R.drawable.ic_tupianbiaoshi);
            } else if (mediaType == 4) {
                holder.thumbnailView.setVisibility(View.VISIBLE);

                // Video thumbnails come from the Video itself; when none is returned, a fallback
                // picture is shown.
                Bitmap bitmap = ((Video)media).getThumbnail(getContext());
                if (bitmap != null) {
                    holder.thumbnailView.setImageBitmap(bitmap);
                } else {
                    holder.thumbnailView.setImageResource(R.drawable.image_load_fail);
                }

                holder.titleView.setVisibility(View.GONE);
                holder.typeIconView.setImageResource(R.drawable.ic_shipinbiaoshi);
            } else if (mediaType == 1) {
                // Audio has no picture, so the thumbnail is hidden and the title is shown in its
                // place.
                holder.thumbnailView.setVisibility(View.GONE);
                holder.titleView.setText(media.getTitle());
                holder.titleView.setVisibility(View.VISIBLE);
                holder.typeIconView.setImageResource(R.drawable.ic_yinyuebiaoshi);
            }

            return convertView;
        }

        private class ThumbnailHolder {
            ImageView thumbnailView;
            TextView titleView;
            ImageView typeIconView;
        }
    }

    private class MediaLoadTask extends AsyncTask<Void, Void, List<Media>> {
        @Override
        protected void onPreExecute() {
            // Clearing the list and notifying both adapters empties the pager and strip while the
            // spinner shows.
            mediaList = null;

            pagerAdapter.notifyDataSetChanged();
            thumbnailAdapter.notifyDataSetChanged();

            loadingProgress.setVisibility(VISIBLE);
        }

        @Override
        protected List<Media> doInBackground(Void... voids) {
            List<Media> mediaList = new ArrayList<Media>();

            int mediaType = mediaBucket.getMediaType();
            String bucketId = mediaBucket.getBucketId();
            boolean recursive = mediaBucket.getPathType().equals(MediaPathType.RECURSION.toString());

            // With bit 8 clear only one location is searched, the bucket path itself; with it set,
            // every entry in StorageUtils.storagePaths is searched.
            int storageSize = (mediaType & 8) == 0 ? 1 : StorageUtils.storagePaths.size();

            // Strip the storage root so the same relative path can be searched on every storage
            String oldPath = "";
            // Finds the storage root the bucket path starts with and keeps the rest. For example,
            // a bucket path of /mnt/sdcard/DCIM under root /mnt/sdcard gives /DCIM, and a second
            // root /mnt/ext is then searched as /mnt/ext/DCIM.
            for (int j = 0; j < storageSize; j++) {
                if (mediaBucket.getPath().startsWith(StorageUtils.storagePaths.get(j))) {
                    oldPath = mediaBucket.getPath().substring(StorageUtils.storagePaths.get(j).length());
                    break;
                }
            }

            for (int j = 0; j < storageSize; j++) {
                // Cancellation is checked once per storage and once per cursor row so a dismissed
                // preview stops early; the null result is never shown because cancelled tasks skip
                // onPostExecute.
                if (isCancelled()) {
                    return null;
                }

                String path;
                // In the single-storage case the bucket path is used unchanged.
                if (storageSize == 1) {
                    path = mediaBucket.getPath();
                } else {
                    path = StorageUtils.storagePaths.get(j) + oldPath;
                }

                if ((mediaType & 2) != 0) {
                    Cursor cursor;
                    // Recursive buckets query files under the path; other buckets query by bucket
                    // id.
                    if (recursive) {
                        cursor = MediaQueries.buildFileQueryTask(2,
                                path, Image.PROJECTION, null, null)
                                .runQuery(contentResolver);
                    } else {
                        cursor = MediaQueries.buildVisualQueryTask(2,
                                bucketId, Image.PROJECTION, null, null)
                                .runQuery(contentResolver);
                    }

                    // The count check is needed because the do-while body runs once before
                    // testing, which would read a row from an empty cursor.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            if (isCancelled()) {
                                // The cursor is closed before every early return as well as after
                                // the loop.
                                cursor.close();
                                return null;
                            }

                            // Each row fills a fresh Image through populate, so the object's state
                            // comes from the cursor, not from the constructor argument.
                            Image image = new Image(-1L);
                            image.populate(cursor);
                            mediaList.add(image);
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if ((mediaType & 4) != 0) {
                    Cursor cursor;
                    if (recursive) {
                        cursor = MediaQueries.buildFileQueryTask(1,
                                path, Video.PROJECTION, null, null)
                                .runQuery(contentResolver);
                    } else {
                        cursor = MediaQueries.buildVisualQueryTask(1,
                                bucketId, Video.PROJECTION, null, null)
                                .runQuery(contentResolver);
                    }

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            if (isCancelled()) {
                                cursor.close();
                                return null;
                            }

                            Video video = new Video(-1L);
                            video.populate(cursor);
                            mediaList.add(video);
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Songs are always queried by path. For a non-recursive bucket, only songs whose
                // parsed path equals the searched path, ignoring case, are kept, which drops songs
                // in subfolders.
                if ((mediaType & 1) != 0) {
                    Cursor cursor = MediaQueries.buildFileQueryTask(0,
                            path, Song.PROJECTION, null, null)
                            .runQuery(contentResolver);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            if (isCancelled()) {
                                cursor.close();
                                return null;
                            }

                            Song song = new Song(-1L);
                            song.populate(cursor);
                            if (recursive) {
                                mediaList.add(song);
                            } else if (MediaQueries.parsePath(song.getPath()).equalsIgnoreCase(path)) {
                                mediaList.add(song);
                            }
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            if (mediaList.size() > 0) {
                // Mixed images, videos and songs end up in one list ordered by title.
                Collections.sort(mediaList, TITLE_COMPARATOR);
            }

            return mediaList;
        }

        @Override
        protected void onPostExecute(List<Media> mediaList) {
            showResults(mediaList);
        }

        protected void showResults(List<Media> loadedMediaList) {
            loadingProgress.setVisibility(GONE);
            // Clearing the task here stops a later dismiss or bucket change from cancelling a load
            // that has already finished.
            loadTask = null;
            selectedIndex = 0;
            mediaList = loadedMediaList;
            pagerAdapter.notifyDataSetChanged();
            thumbnailAdapter.notifyDataSetChanged();

            // Both views start on the first item of the new list.
            thumbnailGallery.setSelection(selectedIndex);
            previewPager.setCurrentItem(selectedIndex, false);
        }

    }

    /**
     * Called after each delete with the bucket whose media count has already been decremented.
     */
    public interface MediaDeletedListener {
        void onMediaDeleted(MediaBucket bucket);
    }

    interface DeleteListener {
        void onDelete();
    }

    /**
     * Asks the user to confirm a delete; only the OK button calls the listener, and Cancel just
     * closes the dialog.
     */
    public static class DeleteConfirmDialog extends BaseDialogFragment {

        DeleteListener deleteListener;

        public static DeleteConfirmDialog newInstance(DeleteListener l) {
            return new DeleteConfirmDialog(l);
        }

        /**
         * When the framework recreates the dialog through this constructor, deleteListener stays
         * null and OK does nothing.
         */
        public DeleteConfirmDialog() {
        }

        public DeleteConfirmDialog(DeleteListener l) {
            deleteListener = l;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_str)
                    .setMessage(R.string.sure_delete_file)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (deleteListener != null) {
                                deleteListener.onDelete();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            // The dialog window does not take input focus, touching outside it does not close it,
            // and the retained instance keeps the listener across configuration changes.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(false);
            setRetainInstance(true);
            return dialog;
        }

    }

    /**
     * Orders media by title with a Collator for the default locale, so letters sort by the
     * locale's rules rather than by raw character codes.
     */
    public static final Comparator<Media> TITLE_COMPARATOR = new Comparator<Media>() {

        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Media lhs, Media rhs) {
            return collator.compare(lhs.getTitle(), rhs.getTitle());
        }
    };

}
