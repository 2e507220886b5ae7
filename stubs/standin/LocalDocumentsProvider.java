/*
 * Stand-in for the device's storage documents provider, which serves the folders that the system
 * folder picker hands out: a plain ContentProvider serving the folder sRoot under tree URIs,
 * content://AUTHORITY/tree/ROOT/document/ID with document ids "ROOT/relative/path". It answers
 * document and children queries, getType, openFile and createDocument, which numbers a taken name.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LocalDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    /** The folder served as the tree's root. */
    public static File sRoot;

    /** The tree URI that the folder picker hands out for sRoot. */
    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) {
        return new File(sRoot, documentId.substring(ROOT_ID.length()));
    }

    private static File file(Uri uri) {
        return file(uri.getPathSegments().get(3));
    }

    private static String documentId(File file) {
        return ROOT_ID + file.getAbsolutePath().substring(sRoot.getAbsolutePath().length());
    }

    /**
     * Every file is typed application/octet-stream here, while the device's provider picks a type
     * from the file's extension.
     */
    private static String mimeType(File file) {
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        File document = file(uri);
        File[] files = "children".equals(segments.get(segments.size() - 1)) ? document.listFiles() : new File[]{document};
        if (files == null) files = new File[0];
        Arrays.sort(files);
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        for (File f : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, documentId(f));
            row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            row.add(Document.COLUMN_MIME_TYPE, mimeType(f));
            row.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
            row.add(Document.COLUMN_SIZE, f.length());
            // Every row, file or folder, gets both flags; the device's provider gives create only
            // to writable folders and write only to writable files.
            row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return mimeType(file(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only createDocument is served; other document calls such as renaming or deleting give
        // null here instead of acting, and no check is made that the document lies inside the
        // tree.
        if (!"android:createDocument".equals(method)) return null;
        Uri parent = extras.getParcelable("uri");
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        File created = new File(file(parent), name);
        // As on a device, a name already taken gets a number: "a (1).pro".
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int i = 1; created.exists(); i++) {
            created = new File(file(parent), name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        try {
            if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) {
                created.mkdirs();
            } else {
                created.createNewFile();
            }
        } catch (IOException e) {
            return null;
        }
        Bundle answer = new Bundle();
        answer.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, documentId(created)));
        return answer;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
