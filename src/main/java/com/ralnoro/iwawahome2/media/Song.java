/*
 * Represents one MediaStore audio row, filled by populate from a cursor in PROJECTION order and
 * passed between components as a Parcelable. getCover loads album art through one static LRU cache
 * shared by all Song objects. The cache is created on first use with the application context. A
 * bit in flags records that a cover lookup returned nothing, so later calls skip the cache. That
 * bit travels through the parcel as well.
 */
package com.ralnoro.iwawahome2.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

public class Song extends Media {
	/**
	 * Only ID and DATA, enough for Media.populate; Song.populate needs the full PROJECTION.
	 */
	public static final String[] PATH_PROJECTION = new String[] {
		MediaStore.Audio.Media._ID,
	    MediaStore.Audio.Media.DATA,  
	};
	/**
	 * Order matters: populate reads TITLE at index 2 through TRACK at index 8.
	 */
	public static final String[] PROJECTION = new String[] {
		MediaStore.Audio.Media._ID,  
		MediaStore.Audio.Media.DATA,  
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM_ID,
	    MediaStore.Audio.Media.ARTIST_ID, 
	    MediaStore.Audio.Media.DURATION, 
	    MediaStore.Audio.Media.TRACK
	};
	/**
	 * Decode options shared by every cover load; RGB_565 uses 2 bytes per pixel, half of what
	 * ARGB_8888 uses.
	 */
	static final BitmapFactory.Options OPTIONS =
		new BitmapFactory.Options();
	
	static {
        OPTIONS.inDither = false;
        OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
    }
	
	private String album;
	private long albumId;
	private String artist;
	private long artistId;
	private long duration;
	private int trackNumber;
	private int flags;
	
	/**
	 * Created lazily in getCover; because it is static, one cache serves every song.
	 */
	private static AlbumArtCache coverCache = null;

	/**
	 * LRU cache keyed by song id; on a miss, get calls create to load the art and stores any
	 * non-null result.
	 */
	private static class AlbumArtCache extends LruCache<Long, Bitmap>{
		private final Context context;
		
		public AlbumArtCache(Context context) {
			// Budget of 3*1024*1024 = 3,145,728 bytes, since sizeOf measures each entry in bytes.
			super(3*1024*1024);
			this.context = context;
		}

		@Override
		protected int sizeOf(Long key, Bitmap value) {
			return bitmapSize(key, value);
		}

		@Override
		public Bitmap create(Long key) {
			Bitmap thumb = null;
			ContentResolver contentResolver = context.getContentResolver();
			// The album art URI is built from the cache key, which getCover passes as the song id,
			// not albumId.
			Uri u = Uri.parse("content://media/external/audio/media/" + key + "/albumart");
			try {
				// Any failure, including missing art, is swallowed and yields null; LruCache does
				// not store null, so a later get would try again.
				ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(u, "r");
				if (pfd != null) {
					thumb = BitmapFactory.decodeFileDescriptor(
							pfd.getFileDescriptor(), null, OPTIONS);
					pfd.close();
				}
			} catch (Exception e) {
			}
			return thumb;
		}

		protected int bitmapSize(Long key, Bitmap value) {
			// Pixel bytes, e.g. a 100x100 RGB_565 bitmap has 200 row bytes, so it counts as 20,000
			// bytes.
			return value.getRowBytes()*value.getHeight();
		}
	}
	
	public Song(long id) {
		// Type code 1 marks a song.
		super(1, id);
	}
	
	public Song(long id, int flags) {
		super(1, id);
		this.flags = flags;
	}
	
	public Song(Parcel p) {
		super(p);
		// Must mirror writeToParcel: flags first, then album through trackNumber.
		flags = p.readInt();
		album = p.readString();
		albumId = p.readLong();
		artist = p.readString();
		artistId = p.readLong();
		duration = p.readLong();
		trackNumber = p.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Writes this.flags, not the flags parameter, which is the parcel write flag.
		dest.writeInt(this.flags);
		dest.writeString(album);
		dest.writeLong(albumId);
		dest.writeString(artist);
		dest.writeLong(artistId);
		dest.writeLong(duration);
		dest.writeInt(trackNumber);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public long getAlbumId() {
		return albumId;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public long getArtistId() {
		return artistId;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public int getTrackNumber() {
		return trackNumber;
	}
	
	@Override
	public void populate(Cursor c) {
		super.populate(c);
		title = c.getString(2);
		album = c.getString(3);
		artist = c.getString(4);
		albumId = c.getLong(5);
		artistId = c.getLong(6);
		duration = c.getLong(7);
		trackNumber = c.getInt(8);
	}
	
	@Override
	public Uri getUri() {
		return ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
	}
	
	/**
	 * Returns null without loading when id is -1 or the no-cover bit is already set.
	 */
	public Bitmap getCover(Context context) {
		Bitmap bitmap = null;
		// flag 2 marks a song known to have no cover
		if (id == -1 || (flags&2) != 0) {
			return bitmap;
		}
		if (coverCache == null) {
			coverCache = new AlbumArtCache(context.getApplicationContext());
		}
		
		bitmap = coverCache.get(id);
		
		// A cached bitmap that was recycled elsewhere is dropped and loaded again once through
		// create.
		if (bitmap != null && bitmap.isRecycled()) {
			coverCache.remove(id);
			bitmap = coverCache.get(id);
		}
		
		if (bitmap == null) {
			// Records the miss so later calls return at once; the bit is written to the parcel, so
			// copies keep it.
			flags |= 2;
		}
		
		return bitmap;
	}

	@Override
	public void delete(ContentResolver cr) {
		if (id != -1) {
			// Removes the MediaStore row by id, then super.delete removes the file.
			cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
	        		BaseColumns._ID + "=" + id, 
	        		null);
		}
		super.delete(cr);
	}

	public static final Parcelable.Creator<Song> CREATOR
	= new Parcelable.Creator<Song>() {
		public Song createFromParcel(Parcel p) {
			return new Song(p);
		}

		public Song[] newArray(int size) {
			return new Song[size];
		}
	};
}
