/*
 * Serves the songs, song_tags and artists tables under one authority; appending an id to any of
 * the three URIs addresses a single row.
 */
package com.app.slh.contentprovider;

import android.net.Uri;

/** Songs, their tag links and artists. */
public class SongProvider extends LibraryProvider {
    public static final String AUTHORITY = "com.app.slh.contentprovider.songs";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/songs");
    public static final Uri SONG_TAGS_URI = Uri.parse("content://" + AUTHORITY + "/song_tags");
    public static final Uri ARTISTS_URI = Uri.parse("content://" + AUTHORITY + "/artists");

    public SongProvider() {
        super(AUTHORITY, "songs", "song_tags", "artists");
    }
}
