/*
 * Holds one shared Dropbox client: init builds it from an access token, using sHttpRequestor as
 * the transport when that is set, and getClient answers it, which is null until init has run. The
 * transport must be set before init, because only clients built later pick it up.
 */
package com.app.slh.fileExplorer;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {
    private static DbxClientV2 sDbxClient;
    /** The transport the client uses; null takes the SDK's standard one. */
    public static HttpRequestor sHttpRequestor;

    public static void init(String accessToken) {
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("setlisthelper");
        if (sHttpRequestor != null) config.withHttpRequestor(sHttpRequestor);
        sDbxClient = new DbxClientV2(config.build(), accessToken);
    }

    public static DbxClientV2 getClient() {
        return sDbxClient;
    }
}
