/*
 * Represents one MediaStore video row and offers several ways to get a thumbnail. populate fills
 * fields from a cursor in PROJECTION order, and the object round-trips through a Parcel with the
 * same field order. getThumbnail goes through a static LRU cache shared by all videos. It tries
 * embedded artwork first, then the MediaStore micro thumbnail, and marks a miss in flags. The
 * static helpers work on file paths instead: they grab a frame, save it as a JPEG in a hidden
 * .thumbnails folder beside the video, find that file again, and prune files from such a folder.
 */
package com.ralnoro.iwawahome2.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class Video extends Media {
	/**
	 * Covers columns 0 to 3 only; Video.populate reads up to index 8 and so needs PROJECTION.
	 */
	public static final String[] BUCKET_PROJECTION = new String[] {
		MediaStore.Video.Media._ID,  
	    MediaStore.Video.Media.DATA,  
	    MediaStore.Video.Media.BUCKET_ID,  
	    MediaStore.Video.Media.BUCKET_DISPLAY_NAME 
	};
	/**
	 * Order matters: DURATION at index 8 is the last column populate reads.
	 */
	public static final String[] PROJECTION = new String[] {
		MediaStore.Video.Media._ID,  
	    MediaStore.Video.Media.DATA,  
	    MediaStore.Video.Media.BUCKET_ID,  
	    MediaStore.Video.Media.BUCKET_DISPLAY_NAME, 
	    MediaStore.Video.Media.TITLE,  
	    MediaStore.Video.Media.DISPLAY_NAME,  
	    MediaStore.Video.Media.MIME_TYPE,  
	    MediaStore.Video.Media.DATE_ADDED,
	    MediaStore.Video.Media.DURATION
	};
	private String bucketId;
	private String bucketDisplayName;
	private String displayName;
	private String mimeType;
	private long dateAdded;
	private long duration;
	/**
	 * Bit 2 records that no thumbnail could be found; it is written to and read from the parcel.
	 */
	private int flags;
	
	private static VideoThumbnailCache thumbnailCache = null;
	/**
	 * Used only to hold the 96x96 target size passed to extractThumbnail; no decode call receives
	 * these options.
	 */
	private static final BitmapFactory.Options OPTIONS =
		new BitmapFactory.Options();
	
	static {
        OPTIONS.outWidth = 96;
        OPTIONS.outHeight = 96;
    }
	
	/**
	 * LRU cache keyed by video id; get calls create on a miss and stores only non-null bitmaps.
	 */
	private static class VideoThumbnailCache extends LruCache<Long, Bitmap>{
		private final Context context;
		
		public VideoThumbnailCache(Context context) {
			// Budget in bytes through sizeOf; for example, a 96x96 bitmap at 4 bytes per pixel
			// takes 36,864 bytes, so about 85 such entries fit.
			super(3*1024*1024);
			this.context = context;
		}

		@Override
		protected int sizeOf(Long key, Bitmap value) {
			return bitmapSize(key, value);
		}

		@Override
		public Bitmap create(Long key) {
			Bitmap b = null;
			ContentResolver cr = context.getContentResolver();
			Uri u = ContentUris.withAppendedId(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, key);
			
			try {
				// A null descriptor makes the next lines throw; the catch swallows it and b stays
				// null.
				ParcelFileDescriptor pfd = cr.openFileDescriptor(u, "r");
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(pfd.getFileDescriptor());

				// Embedded artwork, when present, is scaled and center-cropped to 96x96;
				// RECYCLE_INPUT frees the full-size decode.
				byte[] thumbData = mmr.getEmbeddedPicture();
				mmr.release();
				pfd.close();
				if (thumbData != null) {
					b = ThumbnailUtils.extractThumbnail(
							BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length), 
							OPTIONS.outWidth, OPTIONS.outHeight,
							ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				}
				
				// Falls back to the MediaStore micro thumbnail for this id when there is no
				// artwork.
				if (b == null) {
					b = MediaStore.Video.Thumbnails.getThumbnail(
							cr, key, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				}
			} catch (Exception e) {
			}
			
			return b;
		}

		protected int bitmapSize(Long key, Bitmap value) {
			// Pixel bytes of the bitmap: row bytes times height.
			return value.getRowBytes()*value.getHeight();
		}
	}
	
	public Video(long id) {
		// Type code 4 marks a video.
		super(4, id);
	}
	
	public Video(long id, int flags) {
		super(4, id);
		this.flags = flags;
	}
	
	public Video(Parcel p) {
		super(p);
		// Must mirror writeToParcel: flags, then the bucket fields, the names, dateAdded and
		// duration.
		flags = p.readInt();
		bucketId = p.readString();
		bucketDisplayName = p.readString();
		displayName = p.readString();
		mimeType = p.readString();
		dateAdded = p.readLong();
		duration = p.readLong();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Writes this.flags, not the parcel flags parameter.
		dest.writeInt(this.flags);
		dest.writeString(bucketId);
		dest.writeString(bucketDisplayName);
		dest.writeString(displayName);
		dest.writeString(mimeType);
		dest.writeLong(dateAdded);
		dest.writeLong(duration);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getBucketId() {
		return bucketId;
	}

	public String getBucketDisplayName() {
		return bucketDisplayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getDateAdded() {
		return dateAdded;
	}
	
	public long getDuration() {
		return duration;
	}

	@Override
	public void populate(Cursor c) {
		super.populate(c);
		bucketId = c.getString(2);
		bucketDisplayName = c.getString(3);
		title = c.getString(4);
		displayName = c.getString(5);
		mimeType = c.getString(6);
		dateAdded = c.getLong(7);
		duration = c.getLong(8);
	}

	@Override
	public Uri getUri() {
		return ContentUris.withAppendedId(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
	}

	/**
	 * Returns null at once when id is -1 or the no-thumbnail bit is already set.
	 */
	public Bitmap getThumbnail(Context context) {
		Bitmap b = null;
		// flag 2 marks a video known to have no thumbnail
		if (id == -1 || (flags&2) != 0) {
			return b;
		}
		
		if (thumbnailCache == null) {
			thumbnailCache = new VideoThumbnailCache(context.getApplicationContext());
		}
		
		b = thumbnailCache.get(id);
		
		// A recycled cached bitmap is evicted and rebuilt once through create.
		if (b != null && b.isRecycled()) {
			thumbnailCache.remove(id);
			b = thumbnailCache.get(id);
		}
		
		if (b == null) {
			// Marks the miss so later calls skip the lookup; since it is parcelled, copies skip it
			// too.
			flags |= 2;
		}
		
		return b;
	}
	
	/**
	 * Takes a MINI_KIND frame from the file, then scales and center-crops it to width by height; a
	 * null frame gives null. The parameters arrive as height then width.
	 */
	public static Bitmap getVideoThumbnail(String videoPath, int height, int width) {
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;  
	}
	
	/**
	 * Returns a representative frame through retrieveFrame, or null on failure.
	 */
	public static Bitmap getVideoThumbnail(String path) {
		return retrieveFrame(path);
	}
	
	/**
	 * For /a/b/clip.mp4 the JPEG goes to /a/b/.thumbnails/clip.jpg at quality 80. Returns that
	 * absolute path, or null if the folder can't be made or the write fails.
	 */
	public static String saveVideoThumbnail(String videoPath, Bitmap bitmap) {
		String fileName = null;
		int location = videoPath.lastIndexOf("/");
		fileName = videoPath.substring(location + 1,
				videoPath.lastIndexOf("."));
		String savePath = videoPath.substring(0, location) + "/.thumbnails/";
		File path = new File(savePath);
		// mkdirs creates the hidden folder and any missing parents.
		if (!path.exists()) {
			if (!path.mkdirs()) {
				Log.d("saveVideoThumbnail", "无法创建文件夹");
				return null;
			}
		}
		path = new File(savePath + fileName + ".jpg");
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(path));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
			return path.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds the same .thumbnails/name.jpg path as saveVideoThumbnail and returns it only if that
	 * file exists; otherwise returns null.
	 */
	public static String readVideoThumbnailPath(String video) {
		String filePath = null;
		int location = video.lastIndexOf("/");
		String fileName = video.substring(location + 1, video.lastIndexOf("."));
		String savePath = video.substring(0, location) + "/.thumbnails/";
		File file = new File(savePath + fileName + ".jpg");
		if (file.exists()) {
			filePath = file.getAbsolutePath();
		} 
		return filePath;
	}

	/**
	 * Deletes every file in savePath whose absolute path is not in paths. Null paths returns false
	 * and deletes nothing; a missing or empty folder returns true.
	 */
	public static Boolean removeVideoThumbnail(List<String> paths,String savePath) {
		if (paths == null) {
			return false;
		}
		File path = new File(savePath);
		File file[] = path.listFiles();
		if (file == null || file.length == 0)
			return true;
		for (int i = 0; i < file.length; i++) {
			// Matching is exact on absolute path strings, so the entries in paths must be absolute
			// paths.
			if (!paths.contains(file[i].getAbsolutePath())) {
				file[i].delete();
			}
		}
		return true;
	}

	private static Bitmap retrieveFrame(String path) {
		Bitmap frame = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// A negative time lets the retriever return any frame it considers representative.
			frame = retriever.getFrameAtTime(-1);
		} catch (IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} finally {
			try {
				// Release runs even after setDataSource failed, so the native retriever is freed
				// in every case.
				retriever.release();
			} catch (RuntimeException | java.io.IOException ex) {
				// Ignore failures while cleaning up.
			}
		}
		return (frame != null ? frame : null);
	}
	
	@Override
	public void delete(ContentResolver cr) {
		if (id != -1) {
			// Removes the MediaStore row by id, then super.delete removes the file.
			cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
	        		BaseColumns._ID + "=" + id, 
	        		null);
		}
		super.delete(cr);
	}
	
	/**
	 * Lets a Parcel rebuild a Video through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Video> CREATOR
	= new Parcelable.Creator<Video>() {
		public Video createFromParcel(Parcel p) {
			return new Video(p);
		}


		public Video[] newArray(int size) {
			return new Video[size];
		}
	};
}
