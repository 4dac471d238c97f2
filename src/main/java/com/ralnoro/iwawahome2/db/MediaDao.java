package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.List;

public class MediaDao {
	private Context context;
	private DatabaseHelper databaseHelper;

	private KidMediaDao authKidDao;

	public MediaDao(Context context, DatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;

		authKidDao = new KidMediaDao(context, databaseHelper);
	}

	public String insert(MediaBucket mediaBucket) {
		long mediaId = DatabaseManager.defaultLongId;
		SQLiteDatabase database = databaseHelper.getDatabase(true);
		database.beginTransaction();
		try {
			ContentValues values = toContentValues(mediaBucket);
			mediaId = database.insert("media", null, values);

			// Failed kid rows leave the transaction unmarked, so the media row rolls back too.
			if (mediaId != DatabaseManager.defaultLongId
					&& mediaBucket.getAuthKids().size() > 0
					&& !authKidDao.insert(String.valueOf(mediaId),
							mediaBucket.getAuthKids()))
				return String.valueOf(DatabaseManager.defaultLongId);

			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			mediaId = DatabaseManager.defaultLongId;
		} finally {
			database.endTransaction();
		}
		return String.valueOf(mediaId);
	}

	public List<String> insert(List<MediaBucket> mediaBuckets) {
		List<String> mediaIdList = new ArrayList<String>();
		String mediaId;

		SQLiteDatabase database = databaseHelper.getDatabase(true);
		database.beginTransaction();
		try {

			for (MediaBucket mediaBucket : mediaBuckets) {
				mediaId = getId(mediaBucket.getPath());
				if (mediaId == null) {
					mediaId = insert(mediaBucket);
				} else {
					mediaBucket.setId(mediaId);
					if (!update(mediaBucket))
						mediaId = String.valueOf(DatabaseManager.defaultLongId);
				}
				if (mediaId.equals(String.valueOf(DatabaseManager.defaultLongId))) {
					mediaIdList.clear();
					return mediaIdList;
				}
				mediaIdList.add(mediaId);
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			mediaIdList.clear();
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		return mediaIdList;
	}

	public boolean update(MediaBucket mediaBucket) {
		boolean isSuccess = true;
		try {
			ContentValues values = toContentValues(mediaBucket);
			String[] whereArgs = { mediaBucket.getId() };

			databaseHelper.getDatabase(true).update("media", values,
					"_id = ?", whereArgs);

			if (mediaBucket.getAuthKids().size() > 0)
				isSuccess = authKidDao
						.insert(mediaBucket.getId(), mediaBucket.getAuthKids());
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	public boolean update(List<MediaBucket> mediaBuckets) {
		SQLiteDatabase database = databaseHelper.getDatabase(true);
		database.beginTransaction();
		try {
			for (MediaBucket mediaBucket : mediaBuckets) {
				ContentValues values = toContentValues(mediaBucket);
				String[] whereArgs = { mediaBucket.getId() };
				database.update("media", values, "_id = ?", whereArgs);

				if (mediaBucket.getAuthKids().size() > 0
						&& !authKidDao.insert(mediaBucket.getId(),
								mediaBucket.getAuthKids()))
					return false;
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	public boolean updatePath(String fromPath, String toPath) {
		boolean isSuccess = true;
		try {
			String[] selectionArgs = { fromPath };
			ContentValues values = new ContentValues();
			values.put("path", toPath);
			databaseHelper.getDatabase(true).update("media", values,
					"path = ?", selectionArgs);
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	public MediaBucket query(String mediaId, boolean isAuthKidsIncluded) {
		MediaBucket mediaBucket = null;
		String selection = "_id = ?";
		String[] selectionArgs = { mediaId };
		if (!isAuthKidsIncluded)
			mediaBucket = toMediaBucket(DatabaseQueries.queryFirstRow(
					databaseHelper.getDatabase(false), "media", null,
					selection, selectionArgs, null, null, null));
		else {
			// 多个结果
			List<ContentValues> mediaList = DatabaseQueries.query(databaseHelper.getDatabase(
					false), "kid_media_view", null,
					selection, selectionArgs,
					null, null, null);
			if (mediaList != null) {
				mediaBucket = toMediaBucket(mediaList.get(0));
				for (ContentValues values : mediaList) {
					
					mediaBucket.addOrAlterAuthStatus(
							values.getAsString("kid_id"),
							values.getAsString("status"));
				}
			}
		}
		return mediaBucket;
	}

	public List<MediaBucket> getAllMedia(boolean isAuthKidsIncluded) {
		return toMediaBuckets(DatabaseQueries.query(databaseHelper.getDatabase(false),
				"media", null, null, null, null, null, null),
				isAuthKidsIncluded);
	}

	public String getId(String path) {
		String[] columns = { "_id" };
		String selection = "path = ?";
		String[] selectionArgs = { path };
		return DatabaseQueries.stringForQuery(databaseHelper.getDatabase(false), "media",
				columns, "_id", selection, selectionArgs,
				null, null, null);
	}

	public int delete(String mediaId) {
		String whereClause = "_id = ?";
		String[] whereArgs = { mediaId };

		return databaseHelper.getDatabase(true).delete("media", whereClause,
				whereArgs);
	}

	/*
	 * Convert ContentValues To Bean
	 */
	private List<MediaBucket> toMediaBuckets(List<ContentValues> mediaList,
			boolean isAuthKidsIncluded) {
		List<MediaBucket> mediaBuckets = null;
		if (mediaList != null) {
			mediaBuckets = new ArrayList<MediaBucket>();
			for (ContentValues values : mediaList) {
				MediaBucket mediaBucket = toMediaBucket(values);
				mediaBuckets.add(mediaBucket);

				if (isAuthKidsIncluded)
					mediaBucket.setAuthKids(authKidDao.getAuthKids(mediaBucket
							.getId()));
			}
		}
		return mediaBuckets;
	}

	private MediaBucket toMediaBucket(ContentValues values) {
		MediaBucket mediaBucket = null;
		if (values != null) {
			mediaBucket = new MediaBucket();
			mediaBucket.setId(values.getAsString("_id"));
			mediaBucket.setBucketId(values
					.getAsString("bucket_id"));
			mediaBucket.setBucketDisplayName(values
					.getAsString("bucket_display_name"));
			mediaBucket.setBucketOriginalName(values
					.getAsString("bucket_original_name"));
			mediaBucket.setPath(values.getAsString("path"));
			mediaBucket.setPathType(values.getAsString("path_type"));
			mediaBucket.setMediaCount(0);
		}
		return mediaBucket;
	}

	private ContentValues toContentValues(MediaBucket mediaBucket) {
		ContentValues values = new ContentValues();
		values.put("_id", mediaBucket.getId());
		values.put("bucket_id", mediaBucket.getBucketId());
		values.put("bucket_display_name",
				mediaBucket.getBucketDisplayName());
		values.put("bucket_original_name",
				mediaBucket.getBucketOriginalName());
		values.put("path", mediaBucket.getPath());
		values.put("path_type", mediaBucket.getPathType());
		return values;
	}
}
