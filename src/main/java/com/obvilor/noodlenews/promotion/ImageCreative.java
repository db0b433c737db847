/*
 * Requests its image through the shared Volley ImageLoader while being parsed, and keeps the
 * bitmap once a response carries one; showing puts that bitmap in an ImageView inside the common
 * dialog.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Asks the session's image loader for its image when parsed; ready once the bitmap has arrived.
 */
public class ImageCreative extends Creative {
    /**
     * Static and shared by every image creative, so setImageLoader must run before the first one
     * is parsed.
     */
    private static ImageLoader imageLoader;

    private Bitmap bitmap = null;

    public static void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    public ImageCreative(JSONObject json) throws JSONException {
        super(Type.IMAGE, json);

        imageLoader.get(json.getString("image_url"), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // ImageLoader can answer first with an empty container while the request runs, so
                // a null bitmap is ignored until the real one arrives.
                if(response.getBitmap() != null) {
                    bitmap = response.getBitmap();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load leaves the creative never ready.
                Timber.e("Image of creative " + id + " not loaded - " + error.getMessage());
            }
        });
    }

    @Override
    public boolean isReady() {
        return bitmap != null;
    }

    @Override
    public void show(Activity activity) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(bitmap);
        showDialog(activity, new AlertDialog.Builder(activity).setView(imageView));
    }
}
