/*
 * Supplies ViewPager pages for a list of gallery items: one picture per page, plus a play button
 * on video items. Each page view is inflated once per position and kept in a SparseArray, so pages
 * that leave and re-enter the pager reuse the same view. Taps on a page and on its play button are
 * forwarded to two listener interfaces that the host sets.
 */
package com.ralnoro.iwawahome2.apps.gallery;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.GalleryInfo;
import com.ralnoro.iwawahome2.ui.BaseActivity;

import java.util.ArrayList;

public class GalleryPagerAdapter<T> extends PagerAdapter {

    private ArrayList<GalleryInfo> galleryItems;
    /**
     * Views keyed by position. An entry is dropped when its page is destroyed, so only the pages
     * the pager holds keep their views and bitmaps.
     */
    private SparseArray<View> viewCache;
    private BaseActivity activity;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayOptions;
    private PageClickListener pageClickListener;
    private VideoClickListener videoClickListener;

    public GalleryPagerAdapter(BaseActivity activity, ArrayList<GalleryInfo> galleryItems) {
        this.galleryItems = galleryItems;
        viewCache = new SparseArray<View>(this.galleryItems.size());
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return galleryItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself, so a page matches its key by identity.
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaches the view and drops it from the cache; instantiateItem builds it again.
        container.removeView(viewCache.get(position));
        viewCache.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Reuses the cached view for this position and builds it when none is cached.
        View view = viewCache.get(position);

        if (view == null) {

            view = newView(position);

            viewCache.put(position, view);
        }

        container.addView(view);

        return view;
    }

    public View newView(int position) {

        View view = View.inflate(activity, R.layout.gallery_gallery_item, null);
        RelativeLayout mainLayout = (RelativeLayout)view.findViewById(R.id.gallery_item_layout);
        ImageView imageView = (ImageView)view.findViewById(R.id.gallery_item_img);
        ImageView playButton = (ImageView)view.findViewById(R.id.gallery_item_video);
        mainLayout.setBackgroundColor(Color.BLACK);

        GalleryInfo info = galleryItems.get(position);
        if(info.getIsVideo()) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.ic_gallery_bofang1);
            if(info.getVideoUri()!=null)
                imageLoader.displayImage("file://"+info.getVideoUri(), imageView, displayOptions, null);
        } else {
            playButton.setVisibility(View.INVISIBLE);
            imageLoader.displayImage("file://"+info.getUri(), imageView, displayOptions, null);
        }

        // Both click handlers call their listener without a null check, so the setters below must
        // run before any page is tapped.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoClickListener.onClick();
            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageClickListener.onClick();
            }
        });

        return view;
    }


    public T getItem(int position) {
        // Casts the stored GalleryInfo to T without any check.
        return (T)galleryItems.get(position);
    }

    public void setOnViewPagerListener(PageClickListener pageClickListener) {
        this.pageClickListener = pageClickListener;
    }

    public void setOnVideoClickListener(VideoClickListener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }


    public interface PageClickListener{
        void onClick();
    }

    public interface VideoClickListener{
        void onClick();
    }

}
