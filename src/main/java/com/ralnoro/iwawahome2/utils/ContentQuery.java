/*
 * Holds the fixed arguments of a ContentResolver query so the same query can be run again through
 * runQuery against any resolver.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class ContentQuery
{
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public ContentQuery(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the resolver's Cursor unchanged, which can be null; the caller owns the cursor and
     * must close it.
     */
    public Cursor runQuery(ContentResolver resolver)
    {
        return resolver.query(uri, projection, selection, selectionArgs,
                sortOrder);
    }
}
