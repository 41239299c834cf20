package com.ixvovio;

import android.app.Application;

public class App extends Application {

    /**
     * The size in bytes that the temp folder is checked to have room for.
     */
    public static long curDirSize;
}
