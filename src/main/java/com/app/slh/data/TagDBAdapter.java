/*
 * Reads and writes tags through the content resolver at TagProvider's URI, and links tags to songs
 * through SongProvider's song-tag URI. Cursor rows become Tag objects in getTagItemFromCursor,
 * which getTagByID uses. Every write here stamps last_updated with the current UTC text, so
 * SyncService can compare rows by that column. Removal only sets deleted to 1, and addSongTags
 * looks only at tags not so marked, creating any it lacks through insertTag.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Tag;

import org.apache.commons.lang3.StringUtils;

public class TagDBAdapter {
    /**
     * These are the columns getTagItemFromCursor reads; a cursor queried with any other projection
     * must still hold all five, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public static final String[] allColumsProjection = {"_id", "name", "sort_order", "last_updated", "deleted"};

    public static Tag getTagItemFromCursor(Cursor c) {
        // Each column is found by name, so the order of the projection does not matter.
        return new Tag(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("name")),
                c.getLong(c.getColumnIndexOrThrow("sort_order")), c.getString(c.getColumnIndexOrThrow("last_updated")),
                c.getLong(c.getColumnIndexOrThrow("deleted")));
    }

    /** The tag with that id, or null. */
    public static Tag getTagByID(ContentResolver contentResolver, Long tagID) {
        // The id is appended to the URI, so the provider picks the row; try-with-resources closes
        // the cursor on both the return and a throw.
        try (Cursor c = contentResolver.query(ContentUris.withAppendedId(TagProvider.CONTENT_URI, tagID),
                allColumsProjection, null, null, null)) {
            // A null cursor and an empty result both answer null.
            return c != null && c.moveToFirst() ? getTagItemFromCursor(c) : null;
        }
    }

    /** Answers the new tag's id. */
    public static Long insertTag(ContentResolver contentResolver, String name, Long sortOrder) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sort_order", sortOrder);
        values.put("last_updated", DateConverter.getCurrentUTCDate());
        // New tags start at 0, which passes the "deleted != 1" filter in addSongTags.
        values.put("deleted", 0);
        // The new id is read from the last path segment of the row URI the provider returns.
        return ContentUris.parseId(contentResolver.insert(TagProvider.CONTENT_URI, values));
    }

    public static void updateTag(ContentResolver contentResolver, Tag tag) {
        ContentValues values = new ContentValues();
        // Only name and last_updated are written; sort_order and deleted keep their stored values.
        values.put("name", tag.getName());
        values.put("last_updated", DateConverter.getCurrentUTCDate());
        // tag.getID() is unboxed into withAppendedId's long argument, so a Tag with a null id
        // throws NullPointerException here.
        contentResolver.update(ContentUris.withAppendedId(TagProvider.CONTENT_URI, tag.getID()), values, null, null);
    }

    /** Marks the tag deleted; answers whether a tag was marked. */
    public static boolean removeTag(ContentResolver contentResolver, Long tagID) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("last_updated", DateConverter.getCurrentUTCDate());
        // An id with no matching row updates 0 rows and answers false.
        return contentResolver.update(ContentUris.withAppendedId(TagProvider.CONTENT_URI, tagID), values, null, null) > 0;
    }

    /**
     * Links the song to each of the comma-separated tag names, creating the tags that do not exist
     * yet; a link that exists already is not added again.
     */
    public static void addSongTags(ContentResolver contentResolver, Long songID, String tags) {
        // defaultString turns null into "", which gives no tokens, and split treats adjacent
        // commas as one, so "rock,,jazz" yields "rock" and "jazz".
        for (String tagName : StringUtils.split(StringUtils.defaultString(tags), ',')) {
            tagName = tagName.trim();
            // A token of only spaces, as in "rock, ,jazz", trims to empty and is skipped.
            if (tagName.isEmpty()) continue;
            Long tagID;
            // Names match exactly, and rows marked deleted are ignored, so a removed tag's name
            // gets a fresh tag with sort order -1; if several live tags share the name, the first
            // row returned is used.
            try (Cursor c = contentResolver.query(TagProvider.CONTENT_URI, new String[]{"_id"},
                    "(deleted != 1 or deleted IS NULL) AND name = ?", new String[]{tagName}, null)) {
                tagID = c.moveToFirst() ? c.getLong(0) : insertTag(contentResolver, tagName, -1L);
            }
            String[] link = {String.valueOf(songID), String.valueOf(tagID)};
            try (Cursor c = contentResolver.query(SongProvider.SONG_TAGS_URI, new String[]{"_id"},
                    "song_id = ? AND tag_id = ?", link, null)) {
                // The continue still closes the cursor and moves on to the next name without
                // adding a second link.
                if (c.getCount() > 0) continue;
            }
            ContentValues values = new ContentValues();
            values.put("song_id", songID);
            values.put("tag_id", tagID);
            contentResolver.insert(SongProvider.SONG_TAGS_URI, values);
        }
    }
}
