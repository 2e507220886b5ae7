/*
 * Answers three questions about a document: whether a path string is a content URI, the display
 * name its provider gives, and its MIME type, which comes from the provider for content URIs and
 * from the file extension otherwise.
 */
package com.app.slh.fileExplorer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class UriHelpers {

    /** Whether the text is a content URI, such as a picked tree or a document in it. */
    public static boolean isPathUri(String path) {
        return StringUtils.startsWith(path, ContentResolver.SCHEME_CONTENT + "://");
    }

    public static String getFileName(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        }
        // With a null cursor or no row, the name falls back to the URI's last path segment.
        return uri.getLastPathSegment();
    }

    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        // Other schemes go by extension, lowercased to match MimeTypeMap's keys; an unknown or
        // missing extension gives application/octet-stream.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(uri.getPath()).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }
}
