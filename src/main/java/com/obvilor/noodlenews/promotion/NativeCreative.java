/*
 * Always ready, since there is no media to fetch; the game reads data and later reports the
 * outcome.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A creative that the game draws itself from its JSON data, and reports through showed().
 */
public class NativeCreative extends Creative {
    /**
     * The whole creative object, including id and link.
     */
    public final JSONObject data;

    public NativeCreative(JSONObject json) throws JSONException {
        super(Type.NATIVE, json);
        this.data = json;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Nothing to show: the game draws it.
     */
    @Override
    public void show(Activity activity) {
    }

    public void showed(boolean positive, Activity activity) {
        // Completing before opening the link reports the view even if no app opens it.
        new View(this, positive ? View.Action.POSITIVE : View.Action.NEGATIVE).complete();

        if(positive) {
            openLink(activity);
        }
    }
}
