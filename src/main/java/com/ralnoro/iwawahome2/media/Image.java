/*
 * Represents one MediaStore image row as a parcelable object. A query using PROJECTION fills it
 * through populate, which reads columns by index and so depends on that array's order.
 * writeToParcel and the Parcel constructor must keep the same field order, after the base fields
 * handled by Media. delete removes the MediaStore row first and then the file on disk.
 */
package com.ralnoro.iwawahome2.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class Image extends Media {
	/**
	 * Covers columns 0 to 3 only; Image.populate reads up to index 7, so it needs the full
	 * PROJECTION.
	 */
	public static final String[] BUCKET_PROJECTION = new String[] {
		MediaStore.Images.Media._ID,  
	    MediaStore.Images.Media.DATA,  
	    MediaStore.Images.Media.BUCKET_ID,  
	    MediaStore.Images.Media.BUCKET_DISPLAY_NAME 
	};
	/**
	 * Column order is fixed because populate reads by index, e.g. index 6 is MIME_TYPE and index 7
	 * is DATE_ADDED.
	 */
	public static final String[] PROJECTION = new String[] {
		MediaStore.Images.Media._ID,  
	    MediaStore.Images.Media.DATA,  
	    MediaStore.Images.Media.BUCKET_ID,  
	    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, 
	    MediaStore.Images.Media.TITLE,  
	    MediaStore.Images.Media.DISPLAY_NAME,  
	    MediaStore.Images.Media.MIME_TYPE,  
	    MediaStore.Images.Media.DATE_ADDED
	};
	private String bucketId;
	private String bucketDisplayName;
	private String displayName;
	private String mimeType;
	private long dateAdded;
	
	public Image(long id) {
		// Type code 2 marks an image; Song uses 1 and Video uses 4.
		super(2, id);
	}
	
	public Image(Parcel p) {
		super(p);
		// Reads in exactly the order writeToParcel writes, after the base fields that super
		// already read.
		bucketId = p.readString();
		bucketDisplayName = p.readString();
		displayName = p.readString();
		mimeType = p.readString();
		dateAdded = p.readLong();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(bucketId);
		dest.writeString(bucketDisplayName);
		dest.writeString(displayName);
		dest.writeString(mimeType);
		dest.writeLong(dateAdded);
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

	@Override
	public void populate(Cursor c) {
		super.populate(c);
		// Indexes follow PROJECTION; indexes 0 and 1 were already read by super.populate.
		bucketId = c.getString(2);
		bucketDisplayName = c.getString(3);
		title = c.getString(4);
		displayName = c.getString(5);
		mimeType = c.getString(6);
		dateAdded = c.getLong(7);
	}

	@Override
	public Uri getUri() {
		return ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public void delete(ContentResolver cr) {
		// An id of -1 skips the MediaStore delete, but super.delete still removes the file when
		// path is set.
		if (id != -1) {
			cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					BaseColumns._ID + "=" + id,
					null);
		}
		super.delete(cr);
	}
	
	/**
	 * Lets a Parcel rebuild an Image through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Image> CREATOR
	= new Parcelable.Creator<Image>() {
		public Image createFromParcel(Parcel p) {
			return new Image(p);
		}


		public Image[] newArray(int size) {
			return new Image[size];
		}
	};

}
