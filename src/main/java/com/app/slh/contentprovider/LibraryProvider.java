/*
 * Maps each content URI onto a table of SetlistHelperDatabase. The first path segment must be one
 * of the tables the subclass lists, and an optional second segment becomes an _id condition ANDed
 * onto the caller's selection. Queries read from the readable database, while inserts, deletes and
 * updates go to the writable one and then notify the table's base URI.
 */
package com.app.slh.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.app.slh.data.SetlistHelperDatabase;

import java.util.Arrays;
import java.util.List;

/**
 * Serves tables of the library database as content://AUTHORITY/TABLE and content://AUTHORITY/TABLE/ID.
 * Every write notifies the table's URI, and every cursor is set to be notified on it.
 */
public abstract class LibraryProvider extends ContentProvider {
    private final String mAuthority;
    private final List<String> mTables;
    private SetlistHelperDatabase mDatabase;

    /**
     * Package-private, so only subclasses in this package supply the authority and the allowed
     * table names.
     */
    LibraryProvider(String authority, String... tables) {
        mAuthority = authority;
        mTables = Arrays.asList(tables);
    }

    @Override
    public boolean onCreate() {
        mDatabase = new SetlistHelperDatabase(getContext());
        return true;
    }

    private String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Any other URI, including one with no path, is rejected with IllegalArgumentException
        // before the database is touched.
        if (segments.isEmpty() || !mTables.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    private Uri tableUri(String table) {
        return Uri.parse("content://" + mAuthority + "/" + table);
    }

    /** Narrows the selection to the row that the URI names, if it names one. */
    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        // The caller's clause is bracketed so an OR inside it cannot escape the id condition;
        // songs/5 with "deleted = 0" gives "(deleted = 0) AND _id = ?".
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        // The id goes last in the arguments, matching the "_id = ?" placed last in the clause;
        // args {"0"} on songs/5 become {"0", "5"}.
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = uri.getPathSegments().get(1);
        return args;
    }

    private void notifyTable(String table) {
        getContext().getContentResolver().notifyChange(tableUri(table), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        Cursor cursor = mDatabase.getReadableDatabase().query(table, projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the table URI, not the row URI, so a write to any row of the table,
        // which notifies that URI, refreshes it.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(table));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.slh." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = mDatabase.getWritableDatabase().insertOrThrow(table, null, values);
        notifyTable(table);
        return ContentUris.withAppendedId(tableUri(table), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = mDatabase.getWritableDatabase().delete(table, selection(uri, selection), selectionArgs(uri, selectionArgs));
        notifyTable(table);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = mDatabase.getWritableDatabase().update(table, values, selection(uri, selection), selectionArgs(uri, selectionArgs));
        notifyTable(table);
        return count;
    }
}
