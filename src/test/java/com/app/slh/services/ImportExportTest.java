/*
 * Runs Import and Export end to end, from MainActivity's menu dialog through ImportExportService.
 * Three kinds of place are covered: a plain local path, a folder chosen with the system folder
 * picker, and a [DROPBOX] path. The setup points the picker's documents provider at the picked
 * folder and the Dropbox client's requestor at the dropbox folder, each inside a fresh temporary
 * folder, so each test can write input files and read output files directly. importExport drives
 * the dialog and then runs the service the click started. The assert helpers then check the stored
 * songs with their artist, tags and attached files, or the exported files.
 */
package com.app.slh.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.app.slh.AppTest;
import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.SystemUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.LocalDocumentsProvider;
import standin.LocalDropboxRequestor;

public class ImportExportTest extends AppTest {
    /**
     * Each test gets fresh folders that are removed afterwards, so no files carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File dropbox;
    private File picked;
    private File local;

    @Before
    public void setUpStandIns() throws Exception {
        dropbox = temp.newFolder("dropbox");
        picked = temp.newFolder("picked");
        local = temp.newFolder("local");
        // A stored token lets Dropbox work; dropboxWithoutATokenChangesNothing removes it again to
        // check the failure path.
        preferences.edit().putString(MyApplication.DROPBOX_TOKEN_PREFERENCE, "local-dropbox").commit();
        // sHttpRequestor and sRoot are static, so they are set again before every test to point at
        // that test's own folders.
        DropboxClientFactory.sHttpRequestor = new LocalDropboxRequestor(dropbox);
        LocalDocumentsProvider.sRoot = picked;
        // Registers the documents provider under its authority so that tree URIs handed back from
        // the picker resolve to it.
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
    }

    private static void write(File folder, String name, String text) throws Exception {
        // A slash in name reaches a subfolder, and Commons IO's writeStringToFile creates any
        // missing parent folders.
        FileUtils.writeStringToFile(new File(folder, name), text, StandardCharsets.UTF_8);
    }

    private static String read(File folder, String name) throws Exception {
        return FileUtils.readFileToString(new File(folder, name), StandardCharsets.UTF_8);
    }

    /** A song naming its document and upper-case audio, a plain text song, a document and audio no song names. */
    private static void writeSongFiles(File folder) throws Exception {
        // The directives use a space after the colon, the document is named in lower case and the
        // audio with an upper-case extension, so import must find grace.MP3 as it is written.
        write(folder, "grace.pro", "{title: Amazing Grace}\n{st:John Newton}\n{key:G}\n{tempo:90}\n"
                + "{scrollspeed:4}\n{document:grace.pdf}\n{audio:grace.MP3}\nAmazing [G]grace\n");
        // A plain text file in a subfolder, so the import has to search below the chosen folder.
        write(folder, "sub/other.txt", "Just words\n");
        write(folder, "grace.pdf", "grace sheet");
        write(folder, "grace.MP3", "grace audio");
        // sheet.pdf and lonely.mp3 are named by no song.
        write(folder, "sheet.pdf", "other sheet");
        write(folder, "lonely.mp3", "lonely audio");
    }

    /** A song with a document and audio, and a deleted, a cue and an excluded song. */
    private void storeSongs() throws Exception {
        // The document and audio live outside any export folder, so export must copy them in.
        write(local, "docs/grace.pdf", "grace sheet");
        write(local, "docs/grace.mp3", "grace audio");
        String docs = new File(local, "docs").getAbsolutePath();
        Long artist = ArtistDBAdapter.getArtistID(resolver, "John Newton");
        String now = DateConverter.getCurrentUTCDate();
        // The title's space and "!" must be dropped from the exported file name. The lyrics carry
        // a {key:A} that export must not write, since the song's own key is G.
        SongDBAdapter.insertSong(resolver, new Song(-1L, "Amazing Grace!", 0L, artist, -1L, 90L, 90L, docs + "/grace.pdf",
                4L, "{key:A}\nAmazing [G]grace\n", docs + "/grace.mp3", 0L, "G", 0L, now));
        // These three rows each differ from a plain song in one flag (deleted, cue, excluded), and
        // none may reach the export.
        SongDBAdapter.insertSong(resolver, new Song(-1L, "Deleted", 0L, -1L, -1L, 90L, 90L, "", 0L, "", "", 1L, "G", 0L, now));
        SongDBAdapter.insertSong(resolver, new Song(-1L, "Cue", 1L, -1L, -1L, 90L, 90L, "", 0L, "", "", 0L, "G", 0L, now));
        SongDBAdapter.insertSong(resolver, new Song(-1L, "Private", 0L, -1L, -1L, 90L, 90L, "", 0L, "", "", 0L, "G", 1L, now));
    }

    /** Runs Import or Export from the app's menu; a null folder is picked with the folder picker. */
    private MainActivity importExport(int menuItem, String folder, String tags) {
        MainActivity activity = startApp();
        shadowOf(activity).clickMenuItem(menuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no folder given, the picker is used: the test checks that the started intent asks
        // for a document tree, then answers with the provider's tree URI as if the user had chosen
        // picked.
        if (folder == null) {
            dialog.findViewById(R.id.choose_folder).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.treeUri()));
        } else {
            ((EditText) dialog.findViewById(R.id.import_export_folder)).setText(folder);
        }
        ((EditText) dialog.findViewById(R.id.import_export_tags)).setText(tags);
        // Idling the main looper runs what the click posted; the started service is then run
        // directly, since Robolectric only records startService calls.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(ImportExportService.class);
        // The activity is returned so callers can compare toast text with its strings.
        return activity;
    }

    private int songCount() {
        try (Cursor c = resolver.query(SongProvider.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The file a stored location names, wherever the import put it. */
    private String stored(String location) throws Exception {
        // getDropboxPath and then getReplacementFilePath turn the stored form into a plain file
        // path to read, whichever place the import used.
        String path = SongDBAdapter.getReplacementFilePath(DropboxUtil.getDropboxPath(app, location),
                SystemUtil.getAllStorageLocations(app));
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    private void assertImported(String title, String lyricLine) throws Exception {
        Song grace = SongDBAdapter.getSongFromName(resolver, title);
        // Key, tempo, scroll speed and artist come from the directives, both for the song-file
        // import and for re-importing an exported song.
        assertEquals("G", grace.getSongKey());
        assertEquals(90L, (long) grace.getTempo());
        assertEquals(4L, (long) grace.getAutoScrollSpeed());
        assertEquals("John Newton", ArtistDBAdapter.getArtistByID(resolver, grace.getArtistID()).getName());
        assertTrue(grace.getLyrics().contains(lyricLine));
        // The attached document and audio are compared by content, so the check doesn't depend on
        // whether the import linked the original files or copied them.
        assertEquals("grace sheet", stored(grace.getDocumentLocation()));
        assertEquals("grace audio", stored(grace.getAudioLocation()));
    }

    /** The song files' songs, tagged; audio that no song names attaches to none. */
    private void assertSongFilesImported(MainActivity activity) throws Exception {
        assertImported("Amazing Grace", "Amazing [G]grace");
        // The subfolder's text file becomes a song titled from its file name without the
        // extension.
        assertTrue(SongDBAdapter.getSongFromName(resolver, "other").getLyrics().startsWith("Just words"));
        // Three songs in all from the six files. lonely.mp3, which no song names, gives 0 from
        // findSongWithAudio, so it is attached to none.
        assertEquals(3, songCount());
        assertEquals(0L, (long) SongDBAdapter.findSongWithAudio(resolver, "lonely.mp3"));
        // Both tags typed in the dialog, Hymns and Live, are linked to the song.
        try (Cursor c = resolver.query(SongProvider.SONG_TAGS_URI, null, "song_id = ?",
                new String[]{String.valueOf(SongDBAdapter.getSongFromName(resolver, "Amazing Grace").getID())}, null)) {
            assertEquals(2, c.getCount());
        }
        // One toast and exactly one notification are expected for the whole import.
        assertEquals(activity.getString(R.string.import_notification_desc), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    private void assertExported(File folder) throws Exception {
        // Exactly three files: the song named from its title with the space and "!" dropped, plus
        // its document and audio. The deleted, cue and excluded songs leave no file.
        assertEquals(Arrays.asList("AmazingGrace.pro", "grace.mp3", "grace.pdf"), Arrays.asList(folder.list()).stream().sorted().toList());
        String song = read(folder, "AmazingGrace.pro");
        // The song file opens with the title and subtitle directives, a blank line and the lyrics,
        // all with CRLF line ends.
        assertTrue(song, song.startsWith("{t:Amazing Grace!}\r\n{st:John Newton}\r\n\r\nAmazing [G]grace\r\n"));
        // The other directives may appear anywhere; the document and audio are checked only by
        // their file-name endings, since the path before them isn't fixed.
        for (String directive : new String[]{"{key:G}", "{tempo:90}", "{scrollspeed:4}", "/grace.pdf}", "/grace.mp3}"}) {
            assertTrue(directive, song.contains(directive));
        }
        // The {key:A} from the stored lyrics is not written out; only the song's own key, G,
        // appears.
        assertFalse(song.contains("{key:A}"));
        assertEquals("grace sheet", read(folder, "grace.pdf"));
        assertEquals("grace audio", read(folder, "grace.mp3"));
    }

    @Test
    public void importsFromALocalFolder() throws Exception {
        writeSongFiles(local);
        assertSongFilesImported(importExport(R.id.menu_import, local.getAbsolutePath(), "Hymns, Live"));
    }

    @Test
    public void importsFromAPickedFolder() throws Exception {
        writeSongFiles(picked);
        // A null folder makes importExport go through the folder picker.
        assertSongFilesImported(importExport(R.id.menu_import, null, "Hymns, Live"));
    }

    @Test
    public void importsFromDropbox() throws Exception {
        // Files placed in the Songs folder under dropbox are expected to be what [DROPBOX]/Songs
        // imports.
        writeSongFiles(new File(dropbox, "Songs"));
        assertSongFilesImported(importExport(R.id.menu_import, "[DROPBOX]/Songs", "Hymns, Live"));
    }

    @Test
    public void exportsToALocalFolderLeavingOutDeletedCueAndExcludedSongs() throws Exception {
        storeSongs();
        // The out folder doesn't exist yet, so the export has to create it, or listing it would
        // give null.
        importExport(R.id.menu_export, new File(local, "out").getAbsolutePath(), "");
        assertExported(new File(local, "out"));
    }

    @Test
    public void exportsToAPickedFolder() throws Exception {
        storeSongs();
        importExport(R.id.menu_export, null, "");
        // Exporting twice into the same picked folder must still leave exactly three files, so the
        // second export replaces files instead of adding copies.
        importExport(R.id.menu_export, null, "");
        assertExported(picked);
    }

    @Test
    public void exportsToDropbox() throws Exception {
        storeSongs();
        importExport(R.id.menu_export, "[DROPBOX]/Out", "");
        assertExported(new File(dropbox, "Out"));
    }

    @Test
    public void exportThenImportGivesTheSongBack() throws Exception {
        storeSongs();
        File out = new File(local, "out");
        importExport(R.id.menu_export, out.getAbsolutePath(), "");
        // With the store cleared, the one song afterwards can only come from the exported file.
        SetlistHelperDatabase.deleteAllItems(resolver);
        importExport(R.id.menu_import, out.getAbsolutePath(), "");
        // The title comes back as Amazing Grace! from the {t} directive, not as AmazingGrace from
        // the file name.
        assertImported("Amazing Grace!", "Amazing [G]grace");
        assertEquals(1, songCount());
    }

    @Test
    public void exportToTheImportedFolderKeepsItsFiles() throws Exception {
        writeSongFiles(local);
        importExport(R.id.menu_import, local.getAbsolutePath(), "");
        // Exporting into the folder the songs came from must leave the source document and the
        // upper-case audio file with their content.
        importExport(R.id.menu_export, local.getAbsolutePath(), "");
        assertEquals("grace sheet", read(local, "grace.pdf"));
        assertEquals("grace audio", read(local, "grace.MP3"));
    }

    @Test
    public void dropboxWithoutATokenChangesNothing() throws Exception {
        // With no Dropbox token, neither direction changes anything: no songs are stored, no Out
        // folder is made, and each attempt shows its own failure toast.
        preferences.edit().remove(MyApplication.DROPBOX_TOKEN_PREFERENCE).commit();
        writeSongFiles(new File(dropbox, "Songs"));
        MainActivity activity = importExport(R.id.menu_import, "[DROPBOX]/Songs", "");
        assertEquals(0, songCount());
        assertEquals(activity.getString(R.string.bad_import), ShadowToast.getTextOfLatestToast());
        // Songs are stored before the export so that an empty store isn't what stops it.
        storeSongs();
        importExport(R.id.menu_export, "[DROPBOX]/Out", "");
        assertFalse(new File(dropbox, "Out").exists());
        assertEquals(activity.getString(R.string.bad_export), ShadowToast.getTextOfLatestToast());
    }
}
