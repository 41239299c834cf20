package com.ixvovio.settings;

/**
 * The title and message of the first path check that failed.
 */
public class CheckData {
    public String title;
    public String message;
}
