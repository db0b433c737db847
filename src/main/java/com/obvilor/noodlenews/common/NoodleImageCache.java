/*
 * Looks in a 20-entry memory LRU first, then in a PNG file named from the URL; a disk hit is
 * promoted to memory.
 */
package com.obvilor.noodlenews.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Volley's image cache: bitmaps in memory, and as PNG files under the given path so that they
 * outlive the process.
 */
public class NoodleImageCache implements ImageLoader.ImageCache {
    /**
     * LruCache counts entries here, since sizeOf is not overridden and each bitmap counts as one.
     */
    private static final int MEMORY_ENTRIES = 20;

    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(MEMORY_ENTRIES);
    private final String path;

    public NoodleImageCache(String path) {
        this.path = path;
    }

    private File fileFor(String url) {
        // The name depends only on the URL's hashCode in hex, so the same URL always maps to the
        // same file across runs.
        return new File(path, "noodlenews_image_" + Integer.toHexString(url.hashCode()) + ".png");
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = memory.get(url);
        if(bitmap == null) {
            // null when no file was saved for it
            bitmap = BitmapFactory.decodeFile(fileFor(url).getPath());
            if(bitmap != null) {
                memory.put(url, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        memory.put(url, bitmap);
        try (FileOutputStream out = new FileOutputStream(fileFor(url))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write still leaves the bitmap in memory.
            Timber.e("Image not cached on disk - " + e.getMessage());
        }
    }
}
