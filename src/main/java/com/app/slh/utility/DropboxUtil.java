package com.app.slh.utility;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

import java.io.File;

public class DropboxUtil {
    private static final String DROPBOX_MARKER = "[DROPBOX]";

    /** The local mirror of the Dropbox account, under the app's storage. */
    public static String getDropboxRootPath(Context context) {
        return new File(context.getExternalFilesDir(null), "Dropbox").getAbsolutePath();
    }

    /** A "[DROPBOX]/x" path mapped into the local mirror; any other path unchanged. */
    public static String getDropboxPath(Context context, String path) {
        if (!StringUtils.contains(path, DROPBOX_MARKER)) return path;
        return getDropboxRootPath(context) + removeDropboxFromPath(path);
    }

    public static String removeDropboxFromPath(String path) {
        return StringUtils.remove(path, DROPBOX_MARKER);
    }
}
