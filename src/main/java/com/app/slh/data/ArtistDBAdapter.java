/*
 * Static artist lookups through the song provider's artists URI: one by id through a row URI, and
 * one by name that inserts the name when it is absent and returns the new row's id.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.app.slh.contentprovider.SongProvider;
import com.app.slh.model.Artist;

public class ArtistDBAdapter {

    /** The artist with that id, or null. */
    public static Artist getArtistByID(ContentResolver contentResolver, Long artistID) {
        try (Cursor c = contentResolver.query(ContentUris.withAppendedId(SongProvider.ARTISTS_URI, artistID),
                new String[]{"_id", "name"}, null, null, null)) {
            return c != null && c.moveToFirst() ? new Artist(c.getLong(0), c.getString(1)) : null;
        }
    }

    /** The id of the artist with that name, added if there is none. */
    public static Long getArtistID(ContentResolver contentResolver, String name) {
        try (Cursor c = contentResolver.query(SongProvider.ARTISTS_URI, new String[]{"_id"}, "name = ?",
                new String[]{name}, null)) {
            // An existing artist of that name gives the first match's id; otherwise a new row is
            // inserted and its id is parsed from the returned URI.
            if (c != null && c.moveToFirst()) return c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        return ContentUris.parseId(contentResolver.insert(SongProvider.ARTISTS_URI, values));
    }
}
