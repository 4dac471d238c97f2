/*
 * Base for the parcelable media items: it holds the type code, MediaStore id, title and file path
 * shared by Image, Song and Video. Subclasses call super.populate first, which reads columns 0 and
 * 1, and then read their own columns. They extend writeToParcel and the Parcel constructor by
 * appending their fields after these four, so the read and write orders must match.
 */
package com.ralnoro.iwawahome2.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnoro.utils.FileUtils;

public abstract class Media implements Parcelable {
    protected int type;
    protected long id;
    protected String title;
    protected String path;

    protected Media(int type, long id) {
    	this.id = id;
    	this.type = type;
    }
    
    protected Media(Parcel p) {
    	type = p.readInt();
    	id = p.readLong();
    	title = p.readString();
    	path = p.readString();
    }
    
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(type);
    	dest.writeLong(id);
    	dest.writeString(title);
    	dest.writeString(path);
    }
    
    public int describeContents() {
    	return 0;
    }
    
    public long getId() {
		return id;
	}
    
    public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}
	
	public int getType() {
		return type;
	}

	public void populate(Cursor c) {
		id = c.getLong(0);
		path = c.getString(1);
	}
	
	public abstract Uri getUri();
	
	/**
	 * Removes only the file on disk; the subclasses shown delete the MediaStore row before calling
	 * this.
	 */
	public void delete(ContentResolver cr) {
		if (path != null) {
			FileUtils.deleteFile(path);
		}
    }
}
