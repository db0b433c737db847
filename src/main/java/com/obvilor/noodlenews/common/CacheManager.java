/*
 * Places the news client's downloads in two subfolders of the app's cache dir: one backs Volley's
 * disk cache, and one holds video files and can be created on demand and emptied.
 */
package com.obvilor.noodlenews.common;

import android.content.Context;
import android.net.Uri;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * The folders in the app's cache dir that the news client keeps its downloads in.
 */
public class CacheManager {
    private static final String VOLLEY_CACHE_DIRECTORY = "noodlenews_volley";
    private static final String VIDEO_CACHE_DIRECTORY = "noodlenews_videos";

    public static DiskBasedCache getVolleyDiskCache(Context context) {
        return new DiskBasedCache(new File(context.getCacheDir(), VOLLEY_CACHE_DIRECTORY));
    }

    /**
     * Made when missing; null when it can't be.
     */
    public static Uri getVideoCacheDirectoryUri(Context context) {
        File directory = new File(context.getCacheDir(), VIDEO_CACHE_DIRECTORY);
        // isDirectory is checked first so that an existing folder does not depend on mkdirs, which
        // returns false when the folder already exists.
        if(!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return Uri.fromFile(directory);
    }

    public static void cleanVideoCache(Context context) {
        Uri uri = getVideoCacheDirectoryUri(context);
        // With no folder, or a listing that fails, there is nothing to delete.
        File[] files = uri != null ? new File(uri.getPath()).listFiles() : null;
        if(files != null) {
            for(File file : files) {
                file.delete();
            }
        }
    }
}
