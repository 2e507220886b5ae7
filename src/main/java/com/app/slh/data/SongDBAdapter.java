/*
 * Static helpers that read and write songs through the song provider. They parse directive lines
 * in lyrics into a SongHolder and store its non-empty fields, map cursor rows to Song objects and
 * back, and find songs by name, id or file name. They also store document and audio locations with
 * the storage root replaced by a bracketed name. Updates made through the private update helper
 * also stamp last_updated with the current UTC date, while insertSong writes whatever the Song
 * carries.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.app.slh.contentprovider.SongProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Song;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongDBAdapter {
    public static final String[] allColumsProjection = {"_id", "name", "song_type", "artist_id", "duration",
            "tempo", "current_tempo", "document_location", "auto_scroll_speed", "lyrics", "audio_location",
            "deleted", "song_key", "exclude_from_sync", "last_updated", "dbx_document_rev", "dbx_audio_rev"};

    /**
     * Counts a null deleted column as not deleted, along with any value other than 1.
     */
    private static final String NOT_DELETED = "(deleted != 1 or deleted IS NULL)";
    /**
     * Matches a whole trimmed line shaped like {name: value}, with letters for the name and
     * everything up to the final closing brace as the value; "{title: Song}" gives group 1 "title"
     * and group 2 " Song".
     */
    private static final Pattern DIRECTIVE = Pattern.compile("^\\{\\s*([a-zA-Z]+)\\s*:(.*)\\}$");

    /** What the ChordPro directives of a song file say; title is "" when the file has none. */
    public static class SongHolder {
        public String title = "";
        public String artist = "";
        public String songKey = "";
        /**
         * tempo stays null unless a directive parses, so an absent tempo can be told apart from
         * zero.
         */
        public Long tempo;
        public Long scrollSpeed = 0L;
        public String document = "";
        public String audio = "";
    }

    public static SongHolder processLyricsForSave(String lyrics) {
        SongHolder holder = new SongHolder();
        // Splitting on "\n" alone leaves a "\r" on CRLF lines, and the trim removes it before
        // matching.
        for (String line : lyrics.split("\n")) {
            Matcher matcher = DIRECTIVE.matcher(line.trim());
            if (!matcher.matches()) continue;
            String value = matcher.group(2).trim();
            // Names are compared lower-cased, so {Title:...} and {TITLE:...} both count. Unknown
            // names are ignored, and a later directive of the same name overwrites an earlier one.
            switch (matcher.group(1).toLowerCase()) {
                case "t": case "title": holder.title = value; break;
                case "st": case "subtitle": holder.artist = value; break;
                case "key": holder.songKey = value; break;
                // A value that is not a whole number, such as "fast" or "120.5", keeps the
                // previous value.
                case "tempo": holder.tempo = parseLong(value, holder.tempo); break;
                case "scrollspeed": holder.scrollSpeed = parseLong(value, holder.scrollSpeed); break;
                case "document": holder.document = value; break;
                case "audio": holder.audio = value; break;
            }
        }
        return holder;
    }

    private static Long parseLong(String value, Long otherwise) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Stores what the holder carries, the artist by name. */
    public static void updateSongFromSongHolder(ContentResolver contentResolver, Long songID, SongHolder holder) {
        ContentValues values = new ContentValues();
        // Only fields that the lyrics set are written, so stored values survive; a scroll speed of
        // 0 or less counts as unset.
        if (!holder.songKey.isEmpty()) values.put("song_key", holder.songKey);
        if (holder.tempo != null) values.put("tempo", holder.tempo);
        if (holder.scrollSpeed > 0) values.put("auto_scroll_speed", holder.scrollSpeed);
        // The subtitle names the artist, and getArtistID creates the artist row when none has that
        // name.
        if (!holder.artist.isEmpty()) values.put("artist_id", ArtistDBAdapter.getArtistID(contentResolver, holder.artist));
        if (!holder.document.isEmpty()) values.put("document_location", holder.document);
        if (!holder.audio.isEmpty()) values.put("audio_location", holder.audio);
        // Even when nothing is set, the update still runs and stamps last_updated.
        update(contentResolver, songID, values);
    }

    private static void update(ContentResolver contentResolver, Long songID, ContentValues values) {
        values.put("last_updated", DateConverter.getCurrentUTCDate());
        contentResolver.update(ContentUris.withAppendedId(SongProvider.CONTENT_URI, songID), values, null, null);
    }

    public static Song getSongItemFromCursor(Cursor c) {
        // Reads every column by name, so the cursor must carry all of them, as allColumsProjection
        // does; a missing one throws IllegalArgumentException.
        Song song = new Song(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("name")),
                c.getLong(c.getColumnIndexOrThrow("song_type")), c.getLong(c.getColumnIndexOrThrow("artist_id")),
                c.getLong(c.getColumnIndexOrThrow("duration")), c.getLong(c.getColumnIndexOrThrow("tempo")),
                c.getLong(c.getColumnIndexOrThrow("current_tempo")), c.getString(c.getColumnIndexOrThrow("document_location")),
                c.getLong(c.getColumnIndexOrThrow("auto_scroll_speed")), c.getString(c.getColumnIndexOrThrow("lyrics")),
                c.getString(c.getColumnIndexOrThrow("audio_location")), c.getLong(c.getColumnIndexOrThrow("deleted")),
                c.getString(c.getColumnIndexOrThrow("song_key")), c.getLong(c.getColumnIndexOrThrow("exclude_from_sync")),
                c.getString(c.getColumnIndexOrThrow("last_updated")));
        // The two revision columns are not constructor parameters and are set afterwards.
        song.setDbxDocumentRev(c.getString(c.getColumnIndexOrThrow("dbx_document_rev")));
        song.setDbxAudioRev(c.getString(c.getColumnIndexOrThrow("dbx_audio_rev")));
        return song;
    }

    private static Song getSong(ContentResolver contentResolver, Uri uri, String selection, String[] args) {
        try (Cursor c = contentResolver.query(uri, allColumsProjection, selection, args, null)) {
            // Only the first row is used; no match or a null cursor gives null.
            return c != null && c.moveToFirst() ? getSongItemFromCursor(c) : null;
        }
    }

    /** The song not deleted with that name, or null. */
    public static Song getSongFromName(ContentResolver contentResolver, String name) {
        // If several live songs share the name, whichever the provider returns first wins, since
        // no sort order is given.
        return getSong(contentResolver, SongProvider.CONTENT_URI, NOT_DELETED + " AND name = ?", new String[]{name});
    }

    public static Song getSongFromID(ContentResolver contentResolver, Long songID) {
        // The row URI alone selects the song, so deleted songs are returned too.
        return getSong(contentResolver, ContentUris.withAppendedId(SongProvider.CONTENT_URI, songID), null, null);
    }

    private static ContentValues getContentValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("name", song.getName());
        values.put("song_type", song.getSongType());
        values.put("artist_id", song.getArtistID());
        values.put("duration", song.getDuration());
        values.put("tempo", song.getTempo());
        values.put("current_tempo", song.getCurrentTempo());
        values.put("document_location", song.getDocumentLocation());
        values.put("auto_scroll_speed", song.getAutoScrollSpeed());
        values.put("lyrics", song.getLyrics());
        values.put("audio_location", song.getAudioLocation());
        values.put("deleted", song.getDeleted());
        values.put("song_key", song.getSongKey());
        values.put("exclude_from_sync", song.getExcludeFromSync());
        values.put("last_updated", song.getLastUpdated());
        values.put("dbx_document_rev", song.getDbxDocumentRev());
        values.put("dbx_audio_rev", song.getDbxAudioRev());
        return values;
    }

    /** Answers the new song's id. */
    public static Long insertSong(ContentResolver contentResolver, Song song) {
        // parseId takes the new id from the last segment of the URI that the provider's insert
        // returns.
        return ContentUris.parseId(contentResolver.insert(SongProvider.CONTENT_URI, getContentValues(song)));
    }

    public static void updateAutoScrollSpeed(ContentResolver contentResolver, Long songID, Long speed) {
        ContentValues values = new ContentValues();
        values.put("auto_scroll_speed", speed);
        update(contentResolver, songID, values);
    }

    /** The id of a song not deleted whose location column ends with the file name, else 0. */
    private static Long findByFileName(ContentResolver contentResolver, String column, String fileName) {
        // Only live songs with a non-empty location are scanned, in the provider's order, and the
        // first match wins.
        try (Cursor c = contentResolver.query(SongProvider.CONTENT_URI, new String[]{"_id", column},
                NOT_DELETED + " AND " + column + " != ''", null, null)) {
            while (c != null && c.moveToNext()) {
                String location = c.getString(1);
                // A match is the bare name, a path ending in "/name", or a placeholder root
                // directly followed by the name; for "a.pdf", "[SD]a.pdf" and "/x/a.pdf" match,
                // but "/x/ba.pdf" does not.
                if (location.equals(fileName) || location.endsWith("/" + fileName) || location.endsWith("]" + fileName)) {
                    return c.getLong(0);
                }
            }
        }
        return 0L;
    }

    public static Long findDocument(ContentResolver contentResolver, String fileName) {
        return findByFileName(contentResolver, "document_location", fileName);
    }

    public static Long findSongWithAudio(ContentResolver contentResolver, String fileName) {
        return findByFileName(contentResolver, "audio_location", fileName);
    }

    public static void updateDocumentLocation(ContentResolver contentResolver, Long songID, String location, String rev,
                                              String localPath, Map<String, File> storageLocations) {
        updateLocation(contentResolver, songID, "document", location, rev, storageLocations);
    }

    public static void updateAudioLocation(ContentResolver contentResolver, Long songID, String location, String rev,
                                           String localPath, Map<String, File> storageLocations) {
        updateLocation(contentResolver, songID, "audio", location, rev, storageLocations);
    }

    /** Stores the document or audio location, its storage root swapped for a placeholder, and its Dropbox rev. */
    private static void updateLocation(ContentResolver contentResolver, Long songID, String kind, String location,
                                       String rev, Map<String, File> storageLocations) {
        ContentValues values = new ContentValues();
        // For a document this writes document_location and dbx_document_rev; for audio it writes
        // audio_location and dbx_audio_rev.
        values.put(kind + "_location", setReplacementFilePath(location, storageLocations));
        values.put("dbx_" + kind + "_rev", rev);
        update(contentResolver, songID, values);
    }

    /**
     * Swaps the storage root that a path lies under for "[NAME]", the root's name, so that the path
     * stays valid where that root is mounted elsewhere. Other paths pass unchanged.
     */
    public static String setReplacementFilePath(String path, Map<String, File> storageLocations) {
        String name = null;
        String root = "";
        for (Map.Entry<String, File> location : storageLocations.entrySet()) {
            String candidate = location.getValue().getAbsolutePath();
            // The longest matching root wins, so with nested roots /storage and /storage/sd the
            // inner one is used; the "/" check keeps /storage/sd2 from counting as under
            // /storage/sd.
            if ((path.equals(candidate) || path.startsWith(candidate + "/")) && candidate.length() > root.length()) {
                name = location.getKey();
                root = candidate;
            }
        }
        // With root "SD" at /storage/sd, "/storage/sd/songs/a.pdf" becomes "[SD]/songs/a.pdf", and
        // a path equal to the root becomes "[SD]".
        return name == null ? path : "[" + name + "]" + path.substring(root.length());
    }

    /** The reverse of setReplacementFilePath. */
    public static String getReplacementFilePath(String path, Map<String, File> storageLocations) {
        for (Map.Entry<String, File> location : storageLocations.entrySet()) {
            String placeholder = "[" + location.getKey() + "]";
            // The first placeholder found in map order is expanded: "[SD]/songs/a.pdf" with SD at
            // /storage/sd gives back "/storage/sd/songs/a.pdf". Unknown placeholders pass
            // unchanged.
            if (path.startsWith(placeholder)) {
                return location.getValue().getAbsolutePath() + path.substring(placeholder.length());
            }
        }
        return path;
    }
}
