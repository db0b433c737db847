/*
 * A title-and-message creative that is ready at once and shown in the common dialog.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class TextCreative extends Creative {
    private final String title;
    private final String message;

    public TextCreative(JSONObject json) throws JSONException {
        super(Type.TEXT, json);
        // optString gives an empty string when a field is missing, so the dialog never gets null
        // text.
        this.title = json.optString("title");
        this.message = json.optString("message");
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void show(Activity activity) {
        showDialog(activity, new AlertDialog.Builder(activity).setTitle(title).setMessage(message));
    }
}
