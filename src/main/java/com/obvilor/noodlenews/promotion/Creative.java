/*
 * Base for the four creative kinds: parses the shared id, link and persistent fields, tracks a
 * view count, and shows subclasses' dialogs with buttons that report the outcome as a View.
 * Subclasses pass the protected static key to NoodleNewsClient.internal to reach the client's
 * internals.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One creative of a campaign: text, image, video or native.
 */
public abstract class Creative {

    public enum Type {
        TEXT, IMAGE, VIDEO, NATIVE
    }

    public static class InternalKey {
        /**
         * Private constructor: only Creative can create a key, and holding one is what unlocks
         * NoodleNewsClient.internal().
         */
        private InternalKey() { }
    };

    /**
     * One shared instance serves every subclass, and the key's private constructor means no code
     * outside Creative can make another.
     */
    protected static InternalKey key = new InternalKey();

    public final Type type;
    public final int id;
    /**
     * Refreshed from the database by Database.incrementViewCount and reset to 0 by eraseViewCount.
     */
    public int viewCount = 0;

    protected final String link;
    private final boolean persistent;

    protected Creative(Type type, JSONObject json) throws JSONException {
        this.type = type;
        this.id = json.getInt("id");
        // Null when the creative has no link.
        this.link = json.optString("link", null);
        this.persistent = json.optBoolean("persistent", false);
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean hasBeenViewed() {
        return viewCount > 0;
    }

    public abstract boolean isReady();

    public abstract void show(Activity activity);

    /**
     * Shows the creative's dialog: the positive button opens the link, the negative one closes,
     * and either completes the view; cancelling aborts it.
     */
    protected void showDialog(final Activity activity, final AlertDialog.Builder builder) {
        // The view is completed before the link opens, so it is reported even if no app handles
        // the link.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new View(Creative.this, View.Action.POSITIVE).complete();
                openLink(activity);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new View(Creative.this, View.Action.NEGATIVE).complete();
            }
        });
        // Back or an outside tap cancels the dialog, which aborts the view instead of completing
        // it.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                new View(Creative.this, View.Action.NEGATIVE).abort();
            }
        });

        // Dialogs must be shown on the main thread, and showDialog may be reached from other
        // threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    protected void openLink(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            Timber.e("No app opens " + link);
        }
    }
}
