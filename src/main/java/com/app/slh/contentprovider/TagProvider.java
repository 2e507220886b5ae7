/*
 * Serves only the tags table, under its own authority, with CONTENT_URI naming it.
 */
package com.app.slh.contentprovider;

import android.net.Uri;

public class TagProvider extends LibraryProvider {
    public static final String AUTHORITY = "com.app.slh.contentprovider.tags";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tags");

    public TagProvider() {
        super(AUTHORITY, "tags");
    }
}
