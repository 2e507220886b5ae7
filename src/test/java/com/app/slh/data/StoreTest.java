/*
 * Checks SongDBAdapter and TagDBAdapter against the content providers, with no screens involved.
 * It covers how lyrics directives are parsed on save, how file paths are turned into and out of
 * bracketed root tokens, how tag lists are split and linked, and how a document is found by file
 * name. The song helper writes a minimal Song whose only varying fields are name, document and the
 * deleted flag. count reads back a provider's row count.
 */
package com.app.slh.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.app.slh.AppTest;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Song;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StoreTest extends AppTest {

    private Long song(String name, String document, long deleted) {
        return SongDBAdapter.insertSong(resolver, new Song(-1L, name, 0L, -1L, -1L, 120L, 120L, document, 0L, "",
                "", deleted, "A", -1L, DateConverter.getCurrentUTCDate()));
    }

    private int count(android.net.Uri uri) {
        // Null projection, selection and sort order ask the provider for its whole table;
        // try-with-resources closes the cursor after counting.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void readsEveryDirective() {
        // One text mixes CRLF line ends, spaces around a directive's name and value, short and
        // long directive names, and a brace pair inside a lyric line.
        SongDBAdapter.SongHolder holder = SongDBAdapter.processLyricsForSave(
                "{t:One}\r\n{ subtitle : Her }\r\n{key:Bb}\r\n{tempo:96}\r\n{scrollspeed:3}\r\n"
                        + "{document:[sdcard]/a.pdf}\r\n{audio:a.mp3}\r\n[C]words {not:this}\r\n");
        assertEquals("One", holder.title);
        // The subtitle directive fills the artist. Spaces inside the braces are trimmed, so "{
        // subtitle : Her }" gives Her.
        assertEquals("Her", holder.artist);
        assertEquals("Bb", holder.songKey);
        // Numeric directives are parsed to Long values.
        assertEquals(96L, (long) holder.tempo);
        assertEquals(3L, (long) holder.scrollSpeed);
        assertEquals("[sdcard]/a.pdf", holder.document);
        assertEquals("a.mp3", holder.audio);
        // t and title both set the title, as st and subtitle both set the artist.
        assertEquals("Two", SongDBAdapter.processLyricsForSave("{title:Two}\n").title);
        assertEquals("Sub", SongDBAdapter.processLyricsForSave("{st:Sub}\n").artist);
        // Text with no title directive gives an empty title, not null.
        assertEquals("", SongDBAdapter.processLyricsForSave("no directives\n").title);
        // A tempo that isn't a number is left null rather than failing the save.
        assertNull(SongDBAdapter.processLyricsForSave("{tempo:fast}\n").tempo);
    }

    @Test
    public void replacementPathsRoundTrip() {
        // Two roots, one inside the other, so a path under both shows which token it gets.
        Map<String, File> roots = new HashMap<>();
        roots.put("sdcard", new File("/storage/emulated/0"));
        roots.put("appfiles", new File("/storage/emulated/0/Android/data/app"));
        String set = SongDBAdapter.setReplacementFilePath("/storage/emulated/0/Music/a.mp3", roots);
        // The root prefix is swapped for its bracketed name: /storage/emulated/0 plus /Music/a.mp3
        // becomes [sdcard]/Music/a.mp3.
        assertEquals("[sdcard]/Music/a.mp3", set);
        // Setting an already tokenised path leaves it unchanged, and getting it expands the token
        // back to the root.
        assertEquals(set, SongDBAdapter.setReplacementFilePath(set, roots));
        assertEquals("/storage/emulated/0/Music/a.mp3", SongDBAdapter.getReplacementFilePath(set, roots));
        // b.pdf lies under both roots; the deeper root, appfiles, is used rather than sdcard.
        assertEquals("[appfiles]/b.pdf", SongDBAdapter.setReplacementFilePath("/storage/emulated/0/Android/data/app/b.pdf", roots));
        // /storage/emulated/00 starts with the sdcard root's text but isn't inside that folder, so
        // the path stays unchanged.
        assertEquals("/storage/emulated/00/c.pdf", SongDBAdapter.setReplacementFilePath("/storage/emulated/00/c.pdf", roots));
        // A token that isn't in the map, such as [DROPBOX], passes through both ways untouched.
        assertEquals("[DROPBOX]/d.pdf", SongDBAdapter.setReplacementFilePath("[DROPBOX]/d.pdf", roots));
        assertEquals("[DROPBOX]/d.pdf", SongDBAdapter.getReplacementFilePath("[DROPBOX]/d.pdf", roots));
    }

    @Test
    public void addSongTagsReusesTagsAndLinksOnce() {
        Long id = song("One", "", 0);
        TagDBAdapter.insertTag(resolver, "Rock", -1L);
        // The list is split on commas, with spaces trimmed and empty pieces skipped. Rock already
        // exists and is reused, while Live is created.
        TagDBAdapter.addSongTags(resolver, id, "Rock, Live,,");
        // Linking Live again adds no second link, and an empty list adds nothing, so two tags and
        // two links remain.
        TagDBAdapter.addSongTags(resolver, id, "Live");
        TagDBAdapter.addSongTags(resolver, id, "");
        assertEquals(2, count(TagProvider.CONTENT_URI));
        assertEquals(2, count(SongProvider.SONG_TAGS_URI));
    }

    @Test
    public void findDocumentMatchesTheFileNameOfSongsNotDeleted() {
        // The deleted song holds the same file name and must be skipped.
        song("Gone", "/music/a.pdf", 1);
        Long id = song("Here", "[sdcard]/music/a.pdf", 0);
        // ba.pdf ends in a.pdf as text, yet must not match, so the match is on the whole file name
        // rather than a text suffix.
        song("Other", "/music/ba.pdf", 0);
        assertEquals(id, SongDBAdapter.findDocument(resolver, "a.pdf"));
        // No match gives 0, not null.
        assertEquals(0L, (long) SongDBAdapter.findDocument(resolver, "c.pdf"));
    }
}
