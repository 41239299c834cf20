/*
 * Finds a removable SD card root from the SECONDARY_STORAGE environment variable, through one
 * shared instance made on first use.
 */
package com.ixvovio.openfile;

import java.io.File;

public class StorageHelper {

    private static StorageHelper sInstance;

    /**
     * Synchronized so that two threads calling at the same time get the same instance.
     */
    public static synchronized StorageHelper getInstance() {
        if (sInstance == null) {
            sInstance = new StorageHelper();
        }
        return sInstance;
    }

    /**
     * The removable SD card root: the first existing folder in SECONDARY_STORAGE, or null.
     */
    public File getExternalSD() {
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary == null) {
            return null;
        }
        // The variable holds colon-separated paths, and empty entries are skipped. For example,
        // ":/mnt/a:/mnt/b" returns /mnt/a if it is a folder, otherwise /mnt/b.
        for (String path : secondary.split(":")) {
            File dir = new File(path);
            if (!path.isEmpty() && dir.isDirectory()) {
                return dir;
            }
        }
        return null;
    }
}
