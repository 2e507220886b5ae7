/*
 * Runs song imports and exports on a background worker thread, against a local folder, a
 * storage-access tree URI, or a Dropbox folder marked by a "[DROPBOX]" prefix. An activity calls
 * startImportExport, which packs the direction, folder, tags and a Messenger into the intent;
 * onHandleIntent picks the source kind and runs the matching chain of passes. Imports keep a fixed
 * order: text song files are parsed into songs first, then documents create or update songs, and
 * audio is attached last to songs that SongDBAdapter.findSongWithAudio matches by file name.
 * Exports walk every song row, rebuild its text with brace directives, and write it plus any
 * document and audio file to the target. At the end the service posts a notification and sends a
 * result message whose arg1 and arg2 ImportExportHandler turns into a toast.
 */
package com.app.slh.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.fileExplorer.UriHelpers;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Artist;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.FileUtilities;
import com.app.slh.utility.SystemUtil;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * As an IntentService, each start intent is handled in turn on one worker thread, so only one
 * import or export runs at a time.
 */
public class ImportExportService extends IntentService {
    /**
     * Empty means success; onHandleIntent maps it to RESULT_OK or RESULT_CANCELED and also sends
     * it as the message object. The only assignment is the missing Dropbox token case.
     */
    private String mErrorMsg = "";
    /**
     * Shared by createChannel and the notification builder; both must use the same ID for the
     * notification to land in this channel on Android 8 and later.
     */
    private static final String CHANNEL_ID = "import_export_channel";
    /**
     * Static so the static upload helper can reach it; onHandleIntent sets it on the Dropbox path
     * before any import or export pass uses it.
     */
    private static DbxClientV2 mDbxClient;

    public ImportExportService() {
        // The string becomes the name of the worker thread.
        super("SLHImportExportService");
    }

    /**
     * Creates required notification channel for OreoOrGreater and higher
     */
    private void createChannel(Context context) {
        // Channels exist only from API 26; on older devices nothing is created and the builder's
        // channel ID is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String name = "ImportExportFiles";
            String description = "Final notification of Import or Export files in Setlist Helper.";
            int importance = NotificationManager.IMPORTANCE_LOW;

            // Creating a channel with an ID that already exists does not add a second channel, so
            // this can run at the end of every job.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The extras are read without a null check, so the intent must come from startImportExport
        // or carry the same keys.
        Bundle extras = intent.getExtras();
        String importExportFolder = extras.getString("importexportdirectory");
        String tags = extras.getString("tags");
        // Defaults to import when the key is absent.
        boolean isImport = extras.getBoolean("isimport", true);
        // Dropbox mode is chosen by the marker anywhere in the folder string, e.g.
        // "[DROPBOX]/Songs", and it is tested before the URI check below.
        boolean useDropbox = StringUtils.contains(importExportFolder, "[DROPBOX]");
        boolean usePathUri = UriHelpers.isPathUri(importExportFolder);
        // 1 for import, 0 for export; sent back as arg2 and read by ImportExportHandler.
        int importExportFlag = isImport ? 1 : 0;

        final Context context = this.getApplicationContext();

        if (useDropbox) {
            String accessToken = MyApplication.getAccessToken(getApplicationContext());
            // Without a token no pass runs; the recorded error later turns the reply into
            // RESULT_CANCELED.
            if (accessToken == null) {
                mErrorMsg = "The dropbox account must be linked before the service can be run.";
                Log.e(getClass().toString(), mErrorMsg);
            } else {
                // The client is stored in the static field so downloadDropboxFile and
                // uploadDropBoxFile both use it.
                DropboxClientFactory.init(accessToken);
                mDbxClient = DropboxClientFactory.getClient();

                // Local directory that mirrors the Dropbox tree; downloaded files are placed below
                // it.
                String dropBoxRoot = DropboxUtil.getDropboxRootPath(context);
                // When importing get all the metadata first include any song and audio
                // files so that we can attach the correct files.
                if (isImport) {
                    // This walk already imports text song files as it meets them and returns only
                    // document and audio entries for the two passes that follow.
                    ArrayList<Metadata> documentMeta = importDropboxFiles(mDbxClient, context, dropBoxRoot, importExportFolder, tags);

                    importDropboxDocuments(context, dropBoxRoot, documentMeta, tags);

                    // Audio runs after text files and documents so the songs those passes created
                    // or updated exist when findSongWithAudio looks for a match.
                    importDropboxAudio(context, dropBoxRoot, documentMeta);
                } else {
                    // Dropbox export goes through the same exportSongs, which detects the marker
                    // itself and uploads with the client set above.
                    exportSongs(context, importExportFolder);
                }
            }
        } else {
            if (isImport) {
                if (usePathUri) {
                    // Tree URIs are imported only on API 21 and up; on older devices this branch
                    // does nothing and the run still reports success.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ImportURIDirectory(importExportFolder, context, tags);
                    }
                } else {
                    // Same three-step order as the Dropbox path: text files are parsed during the
                    // walk, and the returned list holds the documents and audio.
                    ArrayList<File> documents = importSongs(context, importExportFolder, tags);

                    importDocuments(context, documents, tags);

                    importAudio(context, documents);
                }
            } else {
                exportSongs(context, importExportFolder);
            }
        }

        // Null when the intent carries no Messenger; then only the notification reports the
        // result.
        Messenger returnMessenger = (Messenger) extras.get("MESSENGER");
        Intent intentToStartActivity =  new Intent(ImportExportService.this, MainActivity.class);

        // Message.obtain takes a Message from the global pool instead of allocating a new one.
        Message m = Message.obtain();

        // mErrorMsg is blank when everything is okay.
        if (mErrorMsg.isEmpty()) {
            m.arg1 = Activity.RESULT_OK;
        } else {
            m.arg1 = Activity.RESULT_CANCELED;
        }

        // obj carries the error text; ImportExportHandler reads only arg1 and arg2.
        m.obj = mErrorMsg;
        m.arg2 = importExportFlag;

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 before making
        // this one, so tapping always uses this intent to open MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(ImportExportService.this, 0, intentToStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }

        NotificationCompat.Builder builderToImportExport = new NotificationCompat.Builder(this, CHANNEL_ID);
        builderToImportExport.setPriority(NotificationCompat.PRIORITY_MIN);

        if (isImport) {
            builderToImportExport.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.import_notification_desc))
                    .setSmallIcon(R.drawable.slh);
        } else {
            builderToImportExport.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.export_notification_desc))
                    .setSmallIcon(R.drawable.slh);
        }

        // The notify call below uses the fixed ID 1, so each finished run replaces the previous
        // run's notification.
        builderToImportExport.setContentIntent(contentIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builderToImportExport.build());
        if (returnMessenger != null) {
            //noinspection EmptyCatchBlock
            try {
                // A RemoteException here means the receiving side is gone; the result then shows
                // only in the notification.
                returnMessenger.send(m);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Downloads file from Dropbox to the local device.
     * @param rootPath The path in the local device for the root dropbox directory
     * @param dbxFilePath The Dropbox file to download including the path to the file
     * @return The path on the local device where the file was saved.
     */
    private String downloadDropboxFile(String rootPath, String dbxFilePath, String dbxDocumentRev) {
        // The local file keeps the Dropbox path below the local dropbox root directory
        String filePath = "";

        try {
            // Example: rootPath "/sdcard/Dropbox" and dbxFilePath "/songs/intro.pdf" give
            // "/sdcard/Dropbox/songs/intro.pdf"; the Dropbox path must start with "/" for the join
            // to form a valid path.
            filePath = rootPath + dbxFilePath;

            final File downloadFile = new File(filePath);
            String fileDir = downloadFile.getParent();
            final File dir = new File(fileDir);

            // Parent directories are created only when the file is missing; an existing file is
            // overwritten by the stream below.
            if (!downloadFile.exists()) {
                dir.mkdirs();
                downloadFile.createNewFile();
            }

            try (OutputStream outFile = new FileOutputStream(downloadFile)) {
                // Streams the Dropbox file straight into the local file; try-with-resources closes
                // the stream even when the download throws.
                mDbxClient.files().download(dbxFilePath)
                                  .download(outFile);
            }
        }  catch (DbxException | IOException e) {
            // Failures are only logged and the computed path is still returned, so a caller can
            // receive the path of an empty or missing file.
            Log.e(getClass().toString(), String.format("Problem importing dropbox file: %s", e.getMessage()));
        }

        return filePath;
    }

    /**
     * Second Dropbox import pass: each non-audio entry from the walk becomes or updates a song
     * whose document points at the Dropbox path, gets the tags, and is downloaded below rootDir.
     */
    private void importDropboxDocuments(Context context, String rootDir, ArrayList<Metadata> documentList, String tags) {

        for (Metadata data : documentList) {

            if (data instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) data;
                final ContentResolver contentResolver = context.getContentResolver();
                String ext = FilenameUtils.getExtension(fileMetadata.getName());
                // Audio entries are left for importDropboxAudio.
                if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("wav")) continue;

                // A result of 0 means no song has this document name yet.
                Long documentSongID = SongDBAdapter.findDocument(contentResolver, fileMetadata.getName());
                String songName = FilenameUtils.getBaseName(fileMetadata.getName());
                // The stored form is the marker plus Dropbox's lowercase path, e.g.
                // "[DROPBOX]/songs/intro.pdf".
                String docPathName = String.format("[DROPBOX]%s", fileMetadata.getPathLower());
                Long songID;
                if (documentSongID == 0) {
                    // A new song takes the file's base name ("intro" for "intro.pdf"), key "A" and
                    // the other defaults shown, then gets the document location and revision.
                    final Song importedSong = new Song(-1L, songName, 0L, -1L, -1L,
                            120L, 120L, "", 0L,
                            "", "", 0L,
                            "A", -1L, DateConverter.getCurrentUTCDate());
                    importedSong.setDocumentLocation(docPathName);
                    importedSong.setDbxDocumentRev(fileMetadata.getRev());

                    songID = SongDBAdapter.insertSong(contentResolver, importedSong);
                } else {
                    songID = documentSongID;

                    // An existing song keeps its row; only its document location and revision
                    // change.
                    SongDBAdapter.updateDocumentLocation(contentResolver, songID, docPathName, fileMetadata.getRev(), "", SystemUtil.getAllStorageLocations(context));
                }

                // Tags are applied to new and existing songs alike.
                TagDBAdapter.addSongTags(contentResolver, songID, tags);

                if (StringUtils.contains(docPathName, "[DROPBOX")) {
                    // Splitting "[DROPBOX]/songs/intro.pdf" on "]" gives "[DROPBOX" and
                    // "/songs/intro.pdf"; the second piece is the Dropbox path passed to the
                    // download.
                    String[] splitPath = docPathName.split("]");
                    String filePath = "";

                    if (splitPath.length > 1) {
                        filePath = splitPath[1];
                    }
                    downloadDropboxFile(rootDir, filePath, fileMetadata.getRev());
                }
            }
        }
    }

    /**
     * Last Dropbox import pass: mp3 and wav entries are attached to a song only when
     * findSongWithAudio returns a positive ID; no song is ever created for audio alone.
     */
    private void importDropboxAudio(Context context, String rootDir, ArrayList<Metadata> audioList) {

        for (Metadata data : audioList) {

            if (data instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) data;
                final ContentResolver contentResolver = context.getContentResolver();
                String audioName = String.format("[DROPBOX]%s", fileMetadata.getPathLower());
                String ext = FilenameUtils.getExtension(fileMetadata.getName());
                if (!ext.equalsIgnoreCase("mp3") && !ext.equalsIgnoreCase("wav")) continue;
                Long audioSongID = SongDBAdapter.findSongWithAudio(contentResolver, fileMetadata.getName());
                // Zero or negative means no song matched, so the file is neither recorded nor
                // downloaded.
                if (audioSongID <= 0) continue;

                // The location keeps the marker form so the song points at the Dropbox copy.
                SongDBAdapter.updateAudioLocation(contentResolver, audioSongID, audioName, fileMetadata.getRev(), "", SystemUtil.getAllStorageLocations(context));

                if (StringUtils.contains(audioName, "[DROPBOX")) {
                    String[] splitPath = audioName.split("]");
                    String filePath = "";

                    if (splitPath.length > 1) {
                        filePath = splitPath[1];
                    }
                    downloadDropboxFile(rootDir, filePath, fileMetadata.getRev());
                }
            }
        }
    }

    /**
     * Local counterpart of importDropboxAudio: mp3 and wav files from the walk are attached by
     * absolute path to songs matched by file name, and unmatched files are skipped.
     */
    private void importAudio(Context context, ArrayList<File> documents) {

        final ContentResolver contentResolver = context.getContentResolver();
        for (File item : documents) {
            String ext = FilenameUtils.getExtension(item.getName());
            if (!ext.equalsIgnoreCase("mp3") && !ext.equalsIgnoreCase("wav")) continue;

            Long audioSongID = SongDBAdapter.findSongWithAudio(contentResolver, item.getName());
            if (audioSongID <= 0) continue;

            SongDBAdapter.updateAudioLocation(context.getContentResolver(), audioSongID, item.getAbsolutePath(), "", "", SystemUtil.getAllStorageLocations(context));
        }
    }

    private ArrayList<Metadata> importDropboxFiles(DbxClientV2 dbxClient, Context context,
                                       String dropboxRootDir, String directoryToSearch, String tags) {
        // Walk the folder page by page: text files are imported right away,
        // documents and audio are collected for the later passes.
        ListFolderResult result;
        // Collects document and audio entries from this folder and, through recursion, from every
        // subfolder.
        ArrayList<Metadata> dropboxDocumentMetaData = new ArrayList<>();

        try {
            // The listing uses the folder without the marker, e.g. "/Songs" from
            // "[DROPBOX]/Songs".
            String dropboxFolder = StringUtils.remove(directoryToSearch, "[DROPBOX]");
            result = dbxClient.files().listFolder(dropboxFolder);

            while (true) {
                for (Metadata data : result.getEntries()) {
                    if (data instanceof FolderMetadata) {
                        String folderPath = ((FolderMetadata) data).getPathLower();
                        // Recursive calls get a plain Dropbox path, which has no marker to remove.
                        ArrayList<Metadata> subDirectoryMetaData = importDropboxFiles(dbxClient, context,
                                dropboxRootDir, folderPath, tags);
                        dropboxDocumentMetaData.addAll(subDirectoryMetaData);
                    } else if (data instanceof FileMetadata) {
                        FileMetadata fileMetadata = (FileMetadata)data;
                        String currentFileName = fileMetadata.getName();
                        String ext = FilenameUtils.getExtension(currentFileName).toLowerCase();

                        // Text songs are downloaded and parsed right away, before any document or
                        // audio pass runs.
                        if (ext.equals("txt") || ext.equals("pro") || ext.equals("crd") || ext.equals("chopro")) {
                            String downLoadedFile = downloadDropboxFile(dropboxRootDir, fileMetadata.getPathLower(), "");
                            processTextFile(context, downLoadedFile, tags);
                        } else if (ext.toLowerCase(Locale.getDefault()).equals("pdf")
                                || ext.toLowerCase(Locale.getDefault()).equals("rtf")
                                || ext.toLowerCase().equals("docx")
                                || ext.toLowerCase().equals("mp3")
                                || ext.toLowerCase().equals("wav")
                                || ext.toLowerCase().equals("doc")
                                || ext.toLowerCase().equals("jpg")
                                || ext.toLowerCase().equals("jpeg")
                                || ext.toLowerCase().equals("png")) {
                            // Only the listed document, image and audio types are kept; other
                            // files are ignored.
                            dropboxDocumentMetaData.add(fileMetadata);
                        }
                    }
                }

                // Dropbox returns a folder listing in pages; the cursor fetches the next page
                // until getHasMore is false.
                if (!result.getHasMore()) {
                    break;
                }

                result = dbxClient.files().listFolderContinue(result.getCursor());
            }
        }
        catch (DbxException dbxe) {
            // An error ends the walk of this folder, but entries gathered before it are still
            // returned and imported.
            Log.e(getClass().toString(), String.format("Problem importing dropbox file: %s", dbxe.getMessage()));
        }

        return dropboxDocumentMetaData;
    }

    /**
     * Compares the fully qualified class name with each running service record; a null
     * ActivityManager gives false.
     */
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ImportExportService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entry point for activities. The handler is built on the calling thread, so replies are
     * handled there; the Messenger in the extras is how the service reaches it.
     */
    public static void startImportExport(Activity activity, Boolean isImport, String importExportFolder, String tags ){
        ImportExportHandler messageHandler =
                new ImportExportHandler(activity);
        try {
            Intent importExportIntent = new Intent(activity.getApplicationContext(), ImportExportService.class);
            importExportIntent.putExtra("isimport", isImport);
            importExportIntent.putExtra("tags", tags);
            importExportIntent.putExtra("importexportdirectory", importExportFolder);
            importExportIntent.putExtra("MESSENGER", new Messenger(messageHandler));

            activity.startService(importExportIntent);
        } catch (Exception ex) {
            // A failure to start is only logged; no toast or reply follows.
            Log.i("SyncService", activity.getString(R.string.bad_import_export));
        }
    }

    /**
     * Reads every song row, skips cue, deleted and excluded songs, rebuilds each song's text with
     * title, artist and metadata directives, and hands it to exportSong. Errors are caught per
     * song, so one bad row does not stop the rest.
     */
    public static void exportSongs(Context context, String exportDirectory) {
        Boolean isDropboxExport = StringUtils.contains(exportDirectory, "[DROPBOX]");
        // Computed for every export but used only by exportSong's Dropbox branch.
        String dropboxPath = DropboxUtil.getDropboxPath(context, exportDirectory);

        // Starts at 1 and rises once per song that passes the filters, so the logged count is that
        // number plus one.
        int songCount = 1;
        final ContentResolver contentResolver = context.getContentResolver();
        String[] projection = SongDBAdapter.allColumsProjection;
        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // A continue inside this do-while jumps to the moveToNext test, so skipped rows
                // still advance the cursor.
                do {
                    Song exportSong;
                    String songName;
                    String lyricString;
                    String songKey;
                    String audioLocation;
                    String documentLocation;
                    Long tempoOriginal;
                    Long artistID;
                    Long isDeleted;
                    Long autoScrollSpeed;
                    Long excludeFromSync;
                    try {
                        exportSong = SongDBAdapter.getSongItemFromCursor(cursor);
                        songName = cursor.getString(cursor.getColumnIndex("name"));
                        int songType = cursor.getInt(cursor.getColumnIndex("song_type"));
                        lyricString = cursor.getString(cursor.getColumnIndex("lyrics"));
                        songKey = cursor.getString(cursor.getColumnIndex("song_key"));
                        audioLocation = cursor.getString(cursor.getColumnIndex("audio_location"));
                        documentLocation = cursor.getString(cursor.getColumnIndex("document_location"));
                        tempoOriginal = cursor.getLong(cursor.getColumnIndex("tempo"));
                        artistID = cursor.getLong(cursor.getColumnIndex("artist_id"));
                        isDeleted = cursor.getLong(cursor.getColumnIndex("deleted"));
                        autoScrollSpeed = cursor.getLong(cursor.getColumnIndex("auto_scroll_speed"));
                        excludeFromSync = cursor.getLong(cursor.getColumnIndex("exclude_from_sync"));

                        // Don't export cue songs, deleted songs or excluded songs
                        if (songType == 1) continue;
                        // Both flags are stored as longs; only the exact value 1 excludes the
                        // song.
                        if (isDeleted == 1L || excludeFromSync == 1L) continue;
                        songCount++;

                        Log.i("Import export service", String.format("Song name: %s", songName));
                        // A null lyrics column throws here, and the catch below skips that song.
                        String[] lyricLineArray = lyricString.split("\n");
                        StringBuilder lineEntries = new StringBuilder();

                        for(String songLine : lyricLineArray) {
                            String fixedSongLine = songLine.trim();
                            // A leading "[" and then one space are stripped only for the directive
                            // test, so "[ {key:G}" and "[{tempo:90}" are still recognised and
                            // dropped.
                            if (StringUtils.startsWith(fixedSongLine, "[")) {
                                fixedSongLine = StringUtils.removeStart(fixedSongLine, "[");
                            }
                            if (StringUtils.startsWith(fixedSongLine, " ")) {
                                fixedSongLine = StringUtils.removeStart(fixedSongLine, " ");
                            }

                            // Metadata directives already in the lyrics are dropped because they
                            // are written again from the database below, which keeps re-exports
                            // from repeating them.
                            if (StringUtils.startsWithIgnoreCase(fixedSongLine, "{key")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{ key")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{tempo")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{ tempo")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{scrollspeed")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{ scrollspeed")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{t:")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{title:")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{ t:")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{ title:")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{st")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{subtitle")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{ st")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{ subtitle")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{document")
                                    || StringUtils.startsWithIgnoreCase(fixedSongLine, "{audio")) {
                                continue;
                            }

                            // Kept lines are written trimmed but otherwise unchanged, so a chord
                            // line "[G]Hello" keeps its bracket.
                            lineEntries.append(songLine.trim());
                            lineEntries.append("\r\n");
                        }

                        // Key, tempo, document, audio and scroll speed follow the lyrics, each
                        // between blank lines; empty document and audio locations are left out.
                        lineEntries.append(String.format("\r\n{key:%s}\r\n", songKey));
                        lineEntries.append(String.format("\r\n{tempo:%s}\r\n", tempoOriginal));
                        if (!documentLocation.isEmpty()) {
                            lineEntries.append(String.format("\r\n{document:%s}\r\n", documentLocation));
                        }
                        if (!audioLocation.isEmpty()) {
                            lineEntries.append(String.format("\r\n{audio:%s}\r\n", audioLocation));
                        }
                        // A stored scroll speed of 0 is exported as 6.
                        if (autoScrollSpeed == 0L) autoScrollSpeed = 6L;
                        // Locale.US keeps the number in ASCII digits whatever the device locale.
                        lineEntries.append(String.format(Locale.US, "\r\n{scrollspeed:%d}\r\n", autoScrollSpeed));

                        String artistName = "";
                        // When no artist is found the subtitle is written empty.
                        final Artist songArtist = ArtistDBAdapter.getArtistByID(contentResolver, artistID);
                        if (songArtist != null) artistName = songArtist.getName();

                        // Example: song "Intro" by "Band" yields "{t:Intro}\r\n{st:Band}\r\n\r\n"
                        // followed by the lines built above.
                        String chordProLyricString = String.format("{t:%s}\r\n{st:%s}\r\n\r\n%s", songName, artistName, lineEntries.toString());

                        exportSong.setName(songName);
                        exportSong.setLyrics(chordProLyricString);
                    } catch (Exception e) {
                        // Any exception while reading or building this row skips only this song.
                        continue;
                    }
                    //noinspection EmptyCatchBlock
                    try {

                        // A write failure for one song is ignored so the remaining songs still
                        // export.
                        exportSong(context, exportDirectory, isDropboxExport, dropboxPath, exportSong);
                    } catch (Exception e) { }
                } while (cursor.moveToNext());
            }
            cursor.close();
            Log.i("Import export service", String.format("Song count: %s", songCount));
        }
    }

    /**
     * Writes one song to one of three targets chosen by the directory string: a storage-access
     * tree URI, a Dropbox folder, or a plain local path; each writes the lyrics file first, then
     * any document and audio file.
     */
    private static void exportSong(Context context, String directory, Boolean isDropboxExport, String dropboxPath, Song exportSong) throws IOException {

        // The file name keeps only word characters: "Don't Stop!" becomes "DontStop.pro", so names
        // differing only in removed characters map to the same file.
        String songFileName = String.format("%s.pro", exportSong.getName().replaceAll("\\W+", ""));
        String documentLocation = exportSong.getDocumentLocation();
        String audioLocation  = exportSong.getAudioLocation();

        // The URI test comes first, ahead of the Dropbox flag.
        if (UriHelpers.isPathUri(directory)) {
            DocumentFile destinationDirectory = DocumentFile.fromTreeUri(context, Uri.parse(directory));
            writeLyricsToUriDirectory(context, exportSong, songFileName, destinationDirectory);
            if (!documentLocation.isEmpty()) {
                writeFileToUriDirectory(context, documentLocation, destinationDirectory);
            }
            if (!audioLocation.isEmpty()) {
                writeFileToUriDirectory(context, audioLocation, destinationDirectory);
            }
        } else if (isDropboxExport) {
            // The lyrics file is written locally under dropboxPath first and then uploaded from
            // that copy.
            File outputDirectory = new File(dropboxPath);
            outputDirectory.mkdirs();
            String dropboxDirectoryPath = DropboxUtil.removeDropboxFromPath(directory);
            File lyricsFile = CreateLyricsFile(dropboxPath, songFileName, exportSong.getLyrics());

            // Uploads keep the local name inside the Dropbox folder, e.g. "/Songs" and
            // "DontStop.pro" give "/Songs/DontStop.pro".
            String outPath = String.format("%s/%s", dropboxDirectoryPath, songFileName);
            uploadDropBoxFile(outPath, lyricsFile);

            if (audioLocation != null && !audioLocation.isEmpty()) {
                // The stored location is turned into a full path on this device before the file is
                // read for upload.
                String fullAudioLocation = SongDBAdapter.getReplacementFilePath(audioLocation, SystemUtil.getAllStorageLocations(context));
                File audioFile = new File(fullAudioLocation);
                outPath = String.format("%s/%s", dropboxDirectoryPath, audioFile.getName());
                uploadDropBoxFile(outPath, audioFile);
            }

            if (documentLocation != null && !documentLocation.isEmpty()) {
                String fullDocumentLocation = SongDBAdapter.getReplacementFilePath(documentLocation, SystemUtil.getAllStorageLocations(context));
                File documentFile = new File(fullDocumentLocation);
                outPath = String.format("%s/%s", dropboxDirectoryPath, documentFile.getName());
                uploadDropBoxFile(outPath, documentFile);
            }
        } else {
            CreateLyricsFile(directory, songFileName, exportSong.getLyrics());

            if (!documentLocation.isEmpty()) {
                writeFileToDirectory(context, documentLocation, directory);
            }

            if (!audioLocation.isEmpty()) {
                writeFileToDirectory(context, audioLocation, directory);
            }
        }
    }

    /**
     * Uploads with OVERWRITE, so a file already at outPath is replaced; it uses the static client
     * set in onHandleIntent, and errors are logged, not thrown.
     */
    private static void uploadDropBoxFile(String outPath, File file) {
        try (InputStream in = new FileInputStream(file)) {
            mDbxClient.files().uploadBuilder(outPath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in);
        } catch (DbxException | IOException uploadException) {
            Log.e("Import export", String.format("Error uploading file: %s", uploadException.getMessage()));
        }
    }

    /**
     * Creates the directory chain, then writes the lyrics as UTF-8, replacing any existing file's
     * contents. Returns the File, or null after logging when anything throws.
     */
    private static File CreateLyricsFile(String filePath, String fileName, String lyrics) throws IOException {
        File songFile = null;
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;

        try {
            File outputDirectory = new File(filePath);
            outputDirectory.mkdirs();

            songFile = new File(outputDirectory, fileName);
            Boolean result = songFile.createNewFile();
            // createNewFile returns false for an existing file, so the exists() check lets an old
            // file be overwritten.
            if (result || songFile.exists()) {

                fOut = new FileOutputStream(songFile);
                osw = new OutputStreamWriter(fOut, "UTF-8");
                osw.append(lyrics);

                osw.close();
                fOut.close();
            }
        } catch (Exception ex) {
            Log.e("CreateLyricsFile", String.format("Error creating lyrics: %s", ex.getMessage()));
            // Streams are closed here only on failure; on success they were closed above.
            IOUtils.closeQuietly(osw, fOut);
            return null;
        }

        return songFile;
    }

    /**
     * Writes the lyrics as UTF-8 into the tree directory, reusing a same-named file when one
     * exists so repeated exports do not add copies; write errors are rethrown unchecked.
     */
    private static void writeLyricsToUriDirectory(Context context,
                                                  Song exportSong,
                                                  String songFileName,
                                                  DocumentFile destinationDirectory) throws IOException {
        // findFile matches by display name within this directory only.
        DocumentFile newFile = destinationDirectory.findFile(songFileName);
        if (newFile == null) {
            newFile = destinationDirectory.createFile("pro/plain", songFileName);
        }
        // "wt" truncates, so a shorter export leaves none of the old file's bytes behind.
        OutputStream fOut = context.getContentResolver().openOutputStream(newFile.getUri(), "wt");
        try {
            OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
            osw.append(exportSong.getLyrics());
            osw.close();
        } catch (IOException e) {
            throw new RuntimeException("Something went wrong in writeLyricsToFile: " + e.getMessage(), e);
        } finally {
            fOut.close();
        }
    }

    /**
     * The destination keeps the source file name and is overwritten if present, unless it is the
     * source file itself.
     */
    private static void writeFileToDirectory(Context context, String innerFilePath, String destinationDirectory) throws IOException {
        // An empty source or destination means nothing to copy.
        if (innerFilePath.isEmpty() || destinationDirectory.isEmpty()) return;

        // The stored location is resolved in two steps, DropboxUtil.getDropboxPath and then
        // getReplacementFilePath with the device's storage locations, to get a readable local
        // path.
        innerFilePath = DropboxUtil.getDropboxPath(context, innerFilePath);
        String fullFilePath = SongDBAdapter.getReplacementFilePath(innerFilePath, SystemUtil.getAllStorageLocations(context));
        File sourceFile = new File(fullFilePath);
        File newFile = new File(destinationDirectory, sourceFile.getName());
        // Opening the source itself for output would empty it before the copy.
        if (newFile.getCanonicalFile().equals(sourceFile.getCanonicalFile())) return;
        // Opening the output stream empties any existing file at the destination before the copy
        // starts.
        FileOutputStream fOut = new FileOutputStream(newFile);

        try (InputStream in = new FileInputStream(fullFilePath)) {
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns 0 or -1.
            while ((len = in.read(buf)) > 0){
                fOut.write(buf, 0, len);
            }
        } catch (IOException e) {
            // Read or write errors are rethrown unchecked; the output stream is closed in finally
            // either way.
            throw new RuntimeException("Something went wrong in writeLyricsToFile: " + e.getMessage(), e);
        } finally {

            fOut.close();
        }
    }

    /**
     * Tree-URI counterpart of writeFileToDirectory: resolves the stored location the same way,
     * reuses or creates a same-named document, and copies into it with truncation. Unlike the
     * local version, copy errors are logged and not rethrown.
     */
    private static void writeFileToUriDirectory(Context context, String innerFilePath, DocumentFile destinationDirectory) throws IOException {
        if (innerFilePath.isEmpty()) return;

        innerFilePath = DropboxUtil.getDropboxPath(context, innerFilePath);
        String fullFilePath = SongDBAdapter.getReplacementFilePath(innerFilePath, SystemUtil.getAllStorageLocations(context));
        File sourceFile = new File(fullFilePath);
        Uri sourceUri = Uri.fromFile(sourceFile);
        // The MIME type comes from a file URI of the source, so a newly created document gets a
        // type matching the source file.
        String mimeType = UriHelpers.getMimeType(context, sourceUri);
        DocumentFile newFile = destinationDirectory.findFile(sourceFile.getName());
        if (newFile == null) {
            newFile =  destinationDirectory.createFile(mimeType, sourceFile.getName());
        }

        OutputStream fOut = context.getContentResolver().openOutputStream(newFile.getUri(), "wt");
        try (InputStream in = new FileInputStream(fullFilePath)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                fOut.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e("writeFileToUriDirectory", "Something went wrong in writeLyricsToFile: " + e.getMessage(), e);
        } finally {
            fOut.close();
        }
    }

    /**
     * Opens the document at uri for writing, truncates it to zero bytes and writes one line
     * holding the current time in milliseconds. Errors print a stack trace and return.
     */
    private void overwriteDocument(Context context, Uri uri) {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(uri, "w");

            FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());

            // Let's overwrite the file
            fileOutputStream.getChannel().truncate(0);
            fileOutputStream.write(("Overwritten at " + System.currentTimeMillis() +
                    "\n").getBytes());

            fileOutputStream.close();
            pfd.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one text song file, given as a content URI string or a local path, into a song: it
     * creates the song when no song has the parsed title, then adds tags and applies the parsed
     * fields. IO errors print a stack trace and skip the file.
     */
    private void processTextFile(Context context, String filePath, String tags){
        InputStream inputStream;
        final ContentResolver contentResolver = context.getContentResolver();

        try {
            String fileName;
            // URI strings are read through the content resolver and named by their display name;
            // anything else is treated as a file path.
            if (UriHelpers.isPathUri(filePath)) {
                Uri fileUri = Uri.parse(filePath);
                fileName = UriHelpers.getFileName(context, fileUri);
                inputStream = context.getContentResolver().openInputStream(fileUri);
            } else {
                File theFile = new File(filePath);
                fileName = theFile.getName();
                inputStream = new FileInputStream(filePath);
            }
            // Reads the file as UTF-8 with an 8 KB buffer.
            BufferedReader lineRead=new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192);

            String songLyricLine = "";
            String nextLine;
            try {
                while ((nextLine = lineRead.readLine()) != null) {
                    // Each line is trimmed and ended with \r\n, the same line ending the export
                    // writes.
                    songLyricLine = songLyricLine + nextLine.trim() + "\r\n";
                }
            } finally {
                lineRead.close();
            }

            //pull song data from lyrics
            final SongDBAdapter.SongHolder songHolder = SongDBAdapter.processLyricsForSave(songLyricLine);

            // remove file extension
            int pos = fileName.lastIndexOf(".");
            // pos > 0 keeps names that start with a dot whole: "intro.pro" becomes "intro", while
            // ".pro" stays ".pro".
            if (pos > 0) {
                fileName = fileName.substring(0, pos);
            }

            // Verify that song has a title
            if (songHolder.title.isEmpty()) {
                // A file without a title directive is named after its file name without extension.
                songHolder.title = fileName;
            }

            // Check on the existing of the file
            Song songItem = SongDBAdapter.getSongFromName(contentResolver, songHolder.title);

            // if new song, create a new song object
            if(songItem == null){
                // Reached only when no song has this title; a file whose title matches an existing
                // song updates that song instead of adding one.
                songItem = new Song(-1L, songHolder.title, 0L, -1L, -1L,
                        120L, 120L, "", 0L, songLyricLine,
                        "", 0L, songHolder.songKey, -1L, DateConverter.getCurrentUTCDate());

                // save the song and add tags
                Long songID = SongDBAdapter.insertSong(contentResolver, songItem);
                // Scroll speed is set after the insert, and the row is re-read so songItem carries
                // the database ID used below.
                SongDBAdapter.updateAutoScrollSpeed(contentResolver, songID, songHolder.scrollSpeed);
                songItem = SongDBAdapter.getSongFromID(contentResolver, songID);
            }

            TagDBAdapter.addSongTags(contentResolver, songItem.getID(), tags);

            // Runs for new and existing songs, so the parsed fields are applied either way.
            SongDBAdapter.updateSongFromSongHolder(contentResolver, songItem.getID(), songHolder);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Imports every song file below a storage-access tree URI. The persistable grant keeps read
     * and write access to the tree across restarts; text songs are processed over the whole tree
     * before documents and audio so audio can match songs they created.
     */
    private void ImportURIDirectory(String filePath, Context context, String tags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri fileUri = Uri.parse(filePath);
            Log.i("File Import Path or URI", fileUri.toString());
            context.getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                DocumentFile directory = DocumentFile.fromTreeUri(this, fileUri);
                processChordProFiles(context, tags, directory);
                processDocumentFiles(context, tags, directory);
            } catch (Exception e) {
                // Any failure ends the import with a log line only; the run still reports success.
                Log.i("File Import failed", e.getMessage());
            }
        }
    }

    /**
     * Depth-first walk of the tree that passes each txt, pro, crd or chopro file to
     * processTextFile by its URI string.
     */
    private void processChordProFiles(Context context, String tags, DocumentFile directory) {
        for (DocumentFile f: directory.listFiles()) {
            if (f.isDirectory()) {
                processChordProFiles(context, tags, f);
            } else {
                Uri fileUri = f.getUri();
                String extension = FilenameUtils.getExtension(f.getName()).toLowerCase();
                if (extension.equals("txt") || extension.equals("pro") || extension.equals("crd") || extension.equals("chopro")) {
                    processTextFile(context, fileUri.toString(), tags);
                }
            }
        }
    }

    /**
     * Second walk of the tree: documents create or update songs, and audio is attached only to
     * matched songs. Each file is copied by FileUtilities.copyFileToSetlistHelperDirectory, and
     * the copy's path, passed through setReplacementFilePath, is what the song stores.
     */
    private void processDocumentFiles(Context context, String tags, DocumentFile directory) {
        for (DocumentFile f: directory.listFiles()) {
            if (f.isDirectory()) {
                processDocumentFiles(context, tags, f);
            } else {
                Uri fileUri = f.getUri();
                String extension = FilenameUtils.getExtension(f.getName()).toLowerCase();
                if (extension.toLowerCase(Locale.getDefault()).equals("pdf")
                        || extension.toLowerCase(Locale.getDefault()).equals("rtf")
                        || extension.toLowerCase().equals("docx")
                        || extension.toLowerCase().equals("doc")
                        || extension.toLowerCase().equals("jpg")
                        || extension.toLowerCase().equals("png")) {
                    Long documentSongID = SongDBAdapter.findDocument(context.getContentResolver(), f.getName());

                    // If new song, create a new song object
                    if (documentSongID == 0) {
                        // Here the new song is named with the full file name, extension included
                        // ("chart.pdf"), unlike importDocuments, which uses the base name.
                        final Song importedSong = new Song(-1L, f.getName(), 0L, -1L, -1L,
                                120L, 120L, "", 0L,
                                "", "", 0L,
                                "A", -1L, DateConverter.getCurrentUTCDate());

                        String setReplacementFileNameLocal = SongDBAdapter.setReplacementFilePath(
                                FileUtilities.copyFileToSetlistHelperDirectory(this, fileUri),
                                SystemUtil.getAllStorageLocations(context));
                        importedSong.setDocumentLocation(setReplacementFileNameLocal);
                        Long songID = SongDBAdapter.insertSong(context.getContentResolver(), importedSong);
                        TagDBAdapter.addSongTags(context.getContentResolver(), songID, tags);
                    } else {
                        String setReplacementFileNameLocal = SongDBAdapter.setReplacementFilePath(
                                FileUtilities.copyFileToSetlistHelperDirectory(this, fileUri),
                                SystemUtil.getAllStorageLocations(context));
                        SongDBAdapter.updateDocumentLocation(context.getContentResolver(), documentSongID, setReplacementFileNameLocal, "", "", SystemUtil.getAllStorageLocations(context));
                        TagDBAdapter.addSongTags(context.getContentResolver(), documentSongID, tags);
                    }
                } else if (extension.toLowerCase(Locale.getDefault()).equals("wav") || extension.toLowerCase(Locale.getDefault()).equals("mp3")  || extension.toLowerCase().equals("aif") || extension.toLowerCase().equals("aiff") || extension.toLowerCase().equals("mp4")) {
                    // Audio types on this path include aif, aiff and mp4 besides wav and mp3.
                    Long audioSongID = SongDBAdapter.findSongWithAudio(context.getContentResolver(), f.getName());

                    // Unmatched audio creates no song and is not copied.
                    if (audioSongID > 0) {
                        String setReplacementFileNameLocal = SongDBAdapter.setReplacementFilePath(
                                FileUtilities.copyFileToSetlistHelperDirectory(this, fileUri),
                                SystemUtil.getAllStorageLocations(context));
                        SongDBAdapter.updateAudioLocation(context.getContentResolver(), audioSongID, setReplacementFileNameLocal, "", "", SystemUtil.getAllStorageLocations(context));
                    }
                }
            }
        }
    }

    /**
     * Local counterpart of importDropboxDocuments: each non-audio file from the walk creates a
     * song named by its base name or updates the matched song's document location, then gets the
     * tags.
     */
    private void importDocuments(Context context, ArrayList<File> documents, String tags) {

        final ContentResolver contentResolver = context.getContentResolver();
        for (File item : documents) {
            String songName = FilenameUtils.getBaseName(item.getName());
            String ext = FilenameUtils.getExtension(item.getName());
            if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("wav")) continue;

            Long documentSongID = SongDBAdapter.findDocument(contentResolver, item.getName());

            // If new song, create a new song object
            if (documentSongID == 0) {
                final Song importedSong = new Song(-1L, songName, 0L, -1L, -1L,
                        120L, 120L, "", 0L,
                        "", "", 0L,
                        "A", -1L, DateConverter.getCurrentUTCDate());
                // New songs store the path converted by setReplacementFilePath; updates pass the
                // absolute path and the storage locations to updateDocumentLocation.
                String setReplacementFileNameLocal = SongDBAdapter.setReplacementFilePath(item.getAbsolutePath(), SystemUtil.getAllStorageLocations(context));
                importedSong.setDocumentLocation(setReplacementFileNameLocal);
                Long songID = SongDBAdapter.insertSong(contentResolver, importedSong);
                TagDBAdapter.addSongTags(contentResolver, songID, tags);
            } else {
                SongDBAdapter.updateDocumentLocation(contentResolver, documentSongID, item.getAbsolutePath(), "", "", SystemUtil.getAllStorageLocations(context));
                TagDBAdapter.addSongTags(contentResolver, documentSongID, tags);
            }
        }
    }

    /**
     * Recursively walks a local directory: text songs are parsed as found, documents and audio are
     * returned for the later passes, and hidden entries are skipped.
     */
    private ArrayList<File> importSongs(Context context, String rootDir, String tags) {

        final ContentResolver contentResolver = context.getContentResolver();
        ArrayList<File> documentListToImport = new ArrayList<>();

        try {
            // listFiles returns null for a missing or unreadable directory; the loop then throws,
            // the catch swallows it, and the list gathered so far is returned.
            File[] files = new File(rootDir).listFiles();

            for (File currentFile : files) {
                // A subdirectory is walked and its results merged, then it falls through to the
                // extension test like any other entry.
                if (currentFile.isDirectory()) {
                    ArrayList<File> innerDocumentList = importSongs(context, currentFile.getAbsolutePath(), tags);
                    documentListToImport.addAll(innerDocumentList);
                }
                if (!currentFile.isHidden()) {
                    String ext = FilenameUtils.getExtension(currentFile.getName()).toLowerCase();

                    if (ext.equals("txt") || ext.equals("pro") || ext.equals("crd") || ext.equals("chopro")) {
                        processTextFile(context, currentFile.getAbsolutePath(), tags);
                    } else if (ext.toLowerCase(Locale.getDefault()).equals("pdf")
                            || ext.toLowerCase(Locale.getDefault()).equals("rtf")
                            || ext.toLowerCase().equals("docx")
                            || ext.toLowerCase().equals("doc")
                            || ext.toLowerCase().equals("jpg")
                            || ext.toLowerCase().equals("png")
                            || ext.toLowerCase().equals("mp3")
                            || ext.toLowerCase().equals("wav"))
                    {
                        documentListToImport.add(currentFile);
                    }
                }
            }
            // Every call, recursive ones included, notifies SongProvider observers after its loop.
            contentResolver.notifyChange(SongProvider.CONTENT_URI, null);
        }
        catch (Exception ex) {
        }

        return documentListToImport;
    }

    /**
     * Handler for the importing or exporting files
     */
    public static class ImportExportHandler extends Handler {

        /**
         * Weak so a pending reply does not keep a closed activity in memory; if it is gone the
         * message is dropped.
         */
        private final WeakReference<Activity> mActivity;

        ImportExportHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            Activity activity = mActivity.get();
            if (activity != null) {
                // 1 for import, 0 for export, as set in onHandleIntent.
                int importExport = inputMessage.arg2;

                // If everything was okay
                if (inputMessage.arg1 == Activity.RESULT_OK) {
                    // Success shows the same text the notification uses for this direction.
                    Toast.makeText(activity, activity.getString(importExport == 1 ? R.string.import_notification_desc : R.string.export_notification_desc), Toast.LENGTH_LONG).show();
                } else { // There was an error in the intent service
                    // Error toasts use fixed string resources rather than the error text carried
                    // in obj.
                    Toast.makeText(activity, importExport == 1 ? R.string.bad_import : R.string.bad_export, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
