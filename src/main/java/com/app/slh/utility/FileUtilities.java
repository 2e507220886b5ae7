package com.app.slh.utility;

import android.content.Context;
import android.net.Uri;

import com.app.slh.fileExplorer.UriHelpers;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtilities {

    /** Copies a picked document into the app's own folder; answers the copy's path, or "" on failure. */
    public static String copyFileToSetlistHelperDirectory(Context context, Uri uri) {
        File copy = new File(new File(context.getExternalFilesDir(null), "SetlistHelper"), UriHelpers.getFileName(context, uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, copy);
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }
}
