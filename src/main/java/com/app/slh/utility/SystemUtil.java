package com.app.slh.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SystemUtil {

    /** The device's storage roots by name: the shared storage and the app's own folder on it. */
    public static Map<String, File> getAllStorageLocations(Context context) {
        Map<String, File> locations = new HashMap<>();
        locations.put("sdcard", Environment.getExternalStorageDirectory());
        File appFolder = context.getExternalFilesDir(null);
        if (appFolder != null) locations.put("appfiles", appFolder);
        return locations;
    }
}
