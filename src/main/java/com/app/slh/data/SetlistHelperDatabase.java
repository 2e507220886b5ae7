/*
 * Creates the four library tables when the database file is first opened. It also offers a static
 * wipe that deletes every row of each table through the content providers, not the database
 * directly, so their change notifications fire.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;

/**
 * The library's SQLite schema: songs, tags, the links between them and artists. Text columns that
 * the exporter reads as strings are NOT NULL with an empty default.
 */
public class SetlistHelperDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "setlisthelper.db";
    /**
     * SQLiteOpenHelper calls onCreate only when the file does not exist yet; raising this number
     * makes it call onUpgrade instead.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_SONGS = "songs";
    public static final String TABLE_TAGS = "tags";
    public static final String TABLE_SONG_TAGS = "song_tags";
    public static final String TABLE_ARTISTS = "artists";

    public SetlistHelperDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These defaults are what an insert that omits a column gets: artist_id and duration -1,
        // tempo and current_tempo 120, deleted 0. last_updated has no default and may be null.
        db.execSQL("CREATE TABLE songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', "
                + "song_type INTEGER DEFAULT 0, artist_id INTEGER DEFAULT -1, duration INTEGER DEFAULT -1, "
                + "tempo INTEGER DEFAULT 120, current_tempo INTEGER DEFAULT 120, "
                + "document_location TEXT NOT NULL DEFAULT '', auto_scroll_speed INTEGER DEFAULT 0, "
                + "lyrics TEXT NOT NULL DEFAULT '', audio_location TEXT NOT NULL DEFAULT '', "
                + "deleted INTEGER DEFAULT 0, song_key TEXT NOT NULL DEFAULT '', exclude_from_sync INTEGER DEFAULT 0, "
                + "last_updated TEXT, dbx_document_rev TEXT NOT NULL DEFAULT '', dbx_audio_rev TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', "
                + "sort_order INTEGER DEFAULT -1, last_updated TEXT, deleted INTEGER DEFAULT 0)");
        // song_tags links songs to tags by id alone, with no foreign keys, so links are removed
        // only by deleting them explicitly.
        db.execSQL("CREATE TABLE song_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, song_id INTEGER, tag_id INTEGER)");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Empties the songs, tags, song-tag links and artists. */
    public static void deleteAllItems(ContentResolver contentResolver) {
        // Links are cleared first, then songs, artists and tags; each call goes through its
        // provider, so observers of each table are notified.
        contentResolver.delete(SongProvider.SONG_TAGS_URI, null, null);
        contentResolver.delete(SongProvider.CONTENT_URI, null, null);
        contentResolver.delete(SongProvider.ARTISTS_URI, null, null);
        contentResolver.delete(TagProvider.CONTENT_URI, null, null);
    }
}
