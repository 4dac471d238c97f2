/*
 * Shows a folder of photos and videos as a full-screen pager with a horizontal thumbnail strip,
 * keeping the two in step through the shared position field and the shared galleryItems list.
 * Setup runs synchronously in onCreate: views are found, the list is loaded and sorted, then both
 * adapters are built on that same list. After that, a background task makes missing video
 * thumbnails and refreshes the strip. A media broadcast receiver closes the screen when storage
 * under the current path goes away. Back first reveals hidden panels and closes the screen only
 * when they are already visible.
 */
package com.ralnoro.iwawahome2.apps.gallery;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.GalleryInfo;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.utils.BitmapUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("NewApi")
public class GalleryHorizontalActivity  extends GalleryBaseActivity{

    private LinearLayout topPanel, topLeftPanel;	
    private ImageButton backButton;
    private TextView titleView;

    private String selectedUri;
    private HListView thumbnailList;
    private ViewPager viewPager;
	private ThumbnailAdapter thumbnailAdapter;
	private GalleryPagerAdapter pagerAdapter;
    private int position;	
    private String scanType = MediaPathType.NORMAL.toString();
    private String mediaPath;
    private Resources resources;
	private int screenHeight2, screenWidth2;
    private int mediaType;
	
	private ArrayList<GalleryInfo> galleryItems;
	private ThumbnailTask thumbnailTask;
	
	private boolean isVideo;
	
	private DisplayMetrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_horizontal);
		isVideo=true;
		resources = getResources();		
		Intent intent = getIntent();
		mediaPath= intent.getType();
		try{
			// A missing extras bundle throws NullPointerException here, so isVideo falls back to
			// true and position keeps 0.
			position = getIntent().getExtras().getInt("position");
			isVideo = getIntent().getExtras().getBoolean("is_video");
		}catch(NullPointerException npE){
			isVideo=true;
		}
		try {
			// The scan type travels under the key MediaPathType.RECURSION.toString(); null, empty
			// or no extras all fall back to NORMAL.
			scanType = getIntent().getExtras().getString(MediaPathType.RECURSION.toString());
			if(scanType==null||scanType.equals("")){
				scanType = MediaPathType.NORMAL.toString();
			}
		} catch (NullPointerException e) {
			scanType = MediaPathType.NORMAL.toString();
		}		
		try{
			selectedUri=getIntent().getExtras().getString("gallery_select");
		}catch(Exception npE){}
		// Defaults to 2 when the extra is absent; the receiver tests bit 8 of this value.
		mediaType = getIntent().getIntExtra("extra.media_type", 2);
		// Must run before the task starts, because it loads galleryItems, which the task iterates.
		startHideBarsTimer();	
		thumbnailTask = new ThumbnailTask();
		thumbnailTask.execute();

		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_MOUNTED);
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		f.addAction(Intent.ACTION_MEDIA_REMOVED);
		f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file: URI, so without this data scheme the filter would match
		// none of these actions.
		f.addDataScheme("file");
		registerReceiver(mediaReceiver, f);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

     /**
      * Finishes when bit 8 of mediaType is set, or when mediaPath lies under the mount point in
      * the broadcast, e.g. mediaPath "/mnt/sdcard/DCIM/a.jpg" with data path "/mnt/sdcard".
      */
     private BroadcastReceiver mediaReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if((mediaType & 8)!=0 || mediaPath.startsWith(arg1.getData().getPath())){
                finish();
            }
        }
    };

	/**
	 * Order matters here: views must be found before the strip's layout params are edited, and the
	 * list must be loaded before the adapters wrap it.
	 */
	private void startHideBarsTimer() {
		stopHideBarsTimer();
		showPermissionDialog();
		setupDisplayMetrics();
		setupListeners();
		setupAdapters();
	}
	
	private void stopHideBarsTimer() {
	}
	

	/**
	 * Looks up the views and wires both back controls; every later setup step depends on these
	 * fields being set.
	 */
	private void showPermissionDialog() {
		viewPager = (ViewPager) findViewById(R.id.gallery_viewpager);
		topPanel = (LinearLayout) findViewById(R.id.gallery_top_panel);
		topLeftPanel = (LinearLayout) findViewById(R.id.gallery_top_left);
		backButton = (ImageButton) findViewById(R.id.gallery_image_back);
		titleView = (TextView) findViewById(R.id.gallery_image_title);
		thumbnailList = (HListView) findViewById(R.id.gallery_hlistview);
		backButton.setOnClickListener(backClickListener);
		topLeftPanel.setOnClickListener(backClickListener);		
	}
	
	/**
	 * When a selected URI is given, the screen opens straight on that item with the strip and top
	 * panel hidden. The loop does not break, so the last matching index wins. Page and video click
	 * listeners are attached either way.
	 */
	private void setupAdapters() {
		thumbnailAdapter = new ThumbnailAdapter(this, galleryItems);
		pagerAdapter = new GalleryPagerAdapter(this, galleryItems);
		viewPager.setAdapter(pagerAdapter);
		thumbnailList.setAdapter(thumbnailAdapter);
		viewPager.setCurrentItem(0);
		
		if(selectedUri!=null&&!selectedUri.equals("")){
			thumbnailList.setVisibility(View.INVISIBLE);
			topPanel.setVisibility(View.INVISIBLE);
			viewPager.setVisibility(View.VISIBLE);
			for(int i=0;i<galleryItems.size();i++){
				if(galleryItems.get(i).getUri().equals(selectedUri))	{
					thumbnailList.setSelection(i);						
					viewPager.setCurrentItem(i);
				}
			}	
		}
		setupPagerListeners();
	}

	
	private void setupPagerListeners() {
		pagerAdapter.setOnViewPagerListener(new GalleryPagerAdapter.PageClickListener() {
			@Override
			public void onClick() {
				if(topPanel.getVisibility()==View.VISIBLE){
					topPanel.setVisibility(View.INVISIBLE);
					thumbnailList.setVisibility(View.INVISIBLE);
				}else {
					topPanel.setVisibility(View.VISIBLE);
					thumbnailList.setVisibility(View.VISIBLE);
					titleView.setText(galleryItems.get(position).getName());	
				}				
			}
		}); 
		pagerAdapter.setOnVideoClickListener(new GalleryPagerAdapter.VideoClickListener() {
			@Override
			public void onClick() {
				thumbnailList.setVisibility(View.VISIBLE);
				GalleryInfo imageItem = galleryItems.get(viewPager.getCurrentItem());				
				Intent mIntent = new Intent(GalleryHorizontalActivity.this, VideoPlayActivity.class);  	
				mIntent.setType(imageItem.getUri());
				mIntent.putExtra("title", imageItem.getName());
				mIntent.putExtra(MediaPathType.RECURSION.toString(), scanType);
				mIntent.putExtra("is_video", isVideo);
				startActivity(mIntent);
				transitionAnimation();
			}
		});
	}

	
	/**
	 * Orders newest first by getData(); equal values compare as 0.
	 */
	Comparator<GalleryInfo> sortComparator = new Comparator<GalleryInfo>() {
		@Override
		public int compare(GalleryInfo lhs, GalleryInfo rhs) {
			return lhs.getData() > rhs.getData() ? -1 : (lhs.getData() == rhs.getData() ? 0 : 1);
		}
	};

	private void setupListeners() {
		// The adapters built later keep this same list instance, so the task's changes to its
		// items show up on the next refresh.
		galleryItems = getAllData(mediaPath,scanType,mediaType);
		Collections.sort(galleryItems, sortComparator);
		thumbnailList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    // Records the highlighted index and scrolls the strip so the selected thumbnail is
			    // fully visible, falling back to requestSelectionOnScreen when no view is laid
			    // out.
			    GalleryHorizontalActivity.this.position = position;
			    if (view != null) {
			        final Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
			        thumbnailList.requestChildRectangleOnScreen(view, bounds, true);
			    } else {
			    	thumbnailList.requestSelectionOnScreen();
			    }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		thumbnailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A thumbnail tap moves the pager to that item and updates the title at once.
				GalleryHorizontalActivity.this.position = position;				
				viewPager.setVisibility(View.VISIBLE);				
				viewPager.setCurrentItem(position);	
				titleView.setText(galleryItems.get(position).getName());	
			}
		});		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Fires many times during a drag with the index of the leftmost visible page, so
				// the strip and title follow the pager while it moves, not only when it settles.
				GalleryHorizontalActivity.this.position = position;				
				thumbnailList.setSelectionInt(position);				
				// The size check guards against an empty folder, where get(position) would throw.
				if(galleryItems.size()>0&&galleryItems.get(position)!=null)
					titleView.setText(galleryItems.get(position).getName());					
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		}); 
	}

	
	private void setupDisplayMetrics() {
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight2 = metrics.heightPixels;
		screenWidth2 = metrics.widthPixels;
		// Changes the existing layout params object in place to give the strip a fixed height from
		// resources.
		android.widget.RelativeLayout.LayoutParams linearParams = (android.widget.RelativeLayout.LayoutParams) thumbnailList.getLayoutParams();	
		linearParams.height = (int) resources.getDimension(R.dimen.kid_gallery_photo_gallery_height);			
	}
	
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackClick();
		}
	};	
	
	@Override
	public boolean onBackClick() {
		if(topPanel.getVisibility()==View.VISIBLE){
			finish();
		}else {
			topPanel.setVisibility(View.VISIBLE);
			thumbnailList.setVisibility(View.VISIBLE);
		}
		return false;
	}
		
	@Override
	public void onBackPressed() {
		if(topPanel.getVisibility()==View.VISIBLE){
			finish();
		}else {
			topPanel.setVisibility(View.VISIBLE);
			thumbnailList.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();  
		try{
			// Stores the current item's file path so the media receiver compares against what is
			// on screen. An empty list throws IndexOutOfBoundsException, which is ignored.
			mediaPath=galleryItems.get(viewPager.getCurrentItem()).getUri();
		}catch(Exception e){}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. Cancelling the task interrupts thumbnail work
		// that is still running.
		unregisterReceiver(mediaReceiver);
		if (thumbnailTask != null) {
			thumbnailTask.cancel(true);
			thumbnailTask = null;
		}
	}
	public class ThumbnailAdapter extends BaseAdapter {

		private Context mContext;
		private List<GalleryInfo> mItems;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private LayoutInflater mInflater = null;		
		DisplayImageOptions displayOptions;
		
		public ThumbnailAdapter(Context context, List<GalleryInfo> items) {
			mContext = context;
			mItems = items;
			mInflater = LayoutInflater.from(GalleryHorizontalActivity.this);
			// Below API 14, images use explicit options: reset before loading, disk cache, exact
			// scaling and RGB_565. Newer versions use the loader's default options.
			if (Build.VERSION.SDK_INT < 14) {
				displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new RoundedBitmapDisplayer(10)).build();
			}
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;				
			final GalleryInfo item = mItems.get(position);	
			final String rul;
			// Holder pattern: sizing, padding and lookups happen only when a row is first
			// inflated, and recycled rows reuse the tagged holder.
			if (convertView == null) {		
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gallery_gallery_item, null);
				holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.gallery_item_layout);
				holder.imageView = (ImageView)convertView.findViewById(R.id.gallery_item_img);
				holder.videoIcon=(ImageView)convertView.findViewById(R.id.gallery_item_video);				
				int padding = (int)resources.getDimension(R.dimen.kid_gallery_photo_item_Padding);
				holder.itemLayout.setPadding(padding, padding, padding, padding);
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);  
				int itemWidth = (int)resources.getDimension(R.dimen.kid_gallery_photo_item_width);
				int itemHeight = (int)resources.getDimension(R.dimen.kid_gallery_photo_item_height);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth,itemHeight);
				holder.imageView.setLayoutParams(lp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			} 
				
			if (item.getIsVideo()) {
				holder.videoIcon.setVisibility(View.VISIBLE);
				rul = "file://" + item.getVideoUri();
			}else{
				holder.videoIcon.setVisibility(View.INVISIBLE);
				rul = "file://" + item.getUri();
			}
			if (displayOptions!= null) {
				imageLoader.displayImage(rul, holder.imageView,displayOptions);
			} else {
				imageLoader.displayImage(rul, holder.imageView);
			}
			return convertView;
		}
		public class ViewHolder {
			public RelativeLayout itemLayout;
			public ImageView imageView;
			public ImageView videoIcon;
		}	
	}
	
	public class ThumbnailTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... voidd) {
			// Collects the thumbnail path of every video, kept or newly made, so the later cleanup
			// knows which thumbnails are still in use.
			ArrayList<String> videoUriList = new ArrayList<String>();
			int videos=0;			
			for (GalleryInfo item : galleryItems) {	
				if (item.getIsVideo()) {
					// Only videos without a thumbnail are decoded. The bitmap is recycled once it
					// has been saved, and the count decides whether the strip needs a refresh.
					if (item.getVideoUri()==null) {
						Bitmap bmp = Video.getVideoThumbnail(item.getUri());
						item.setVideoUri(Video.saveVideoThumbnail(item.getUri(),bmp));
						BitmapUtils.recycledBitmap(bmp);
						videos ++;
					}
					videoUriList.add(item.getVideoUri());
				}
			}
			if (videos!=0) {		
				// Runs onProgressUpdate on the UI thread, where notifying the adapter is allowed.
				// The value passed is not read.
				publishProgress(0);
			}				
			if (galleryItems!=null&&galleryItems.size()!=0) {
				// Derives the folder from the first item's path, e.g. "/sdcard/DCIM/a.mp4" becomes
				// "/sdcard/DCIM/.thumbnails/". This folder and the kept paths are then passed to
				// Video.removeVideoThumbnail.
				String uri = galleryItems.get(0).getUri();
				int num=uri.lastIndexOf("/");
				uri=uri.substring(0, num);
				Video.removeVideoThumbnail(videoUriList,uri+"/.thumbnails/");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			notifyAdapterChanged(values);
		}

		protected void notifyAdapterChanged(Integer... values) {
			// The null check covers a progress update that arrives before the adapter exists.
			if (thumbnailAdapter != null) {
				thumbnailAdapter.notifyDataSetChanged();
			}
		}
	}
}
