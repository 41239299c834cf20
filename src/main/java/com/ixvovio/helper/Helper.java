package com.ixvovio.helper;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

public class Helper {

    /**
     * True when the folder exists or was made.
     */
    public static boolean createDirIfNotExists(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isFolderWritable(String path) {
        File dir = new File(path);
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * The free bytes at the path.
     */
    public static long getBytesAvailable(String path) {
        return new File(path).getUsableSpace();
    }

    public static String bytes2String(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }
}
