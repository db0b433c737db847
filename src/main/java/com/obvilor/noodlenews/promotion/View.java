/*
 * Pairs a creative with the player's answer and hands itself to the client's internals once the
 * player has answered.
 */
package com.obvilor.noodlenews.promotion;

import com.obvilor.noodlenews.NoodleNewsClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One showing of a creative, and what the player did with it.
 */
public class View {

    public enum Action {
        POSITIVE, NEGATIVE
    }

    public static class InternalKey {
        /**
         * Private constructor: only View can create a key, and holding one is what unlocks
         * NoodleNewsClient.internal().
         */
        private InternalKey() { }
    };

    /**
     * Passed to NoodleNewsClient.internal by complete and abort.
     */
    protected static InternalKey key = new InternalKey();

    public final Creative creative;
    public final Action action;

    public View(Creative creative, Action action) {
        this.creative = creative;
        this.action = action;
    }

    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("creative_id", creative.id);
        // Locale.US keeps the lowercase fixed, where a Turkish locale would give POSITIVE a
        // dotless i; creative 11 accepted gives {"creative_id":11,"action":"positive"}.
        json.put("action", action.name().toLowerCase(Locale.US));
        return json;
    }

    /**
     * Reported to the news server, counted and told to the delegate.
     */
    public void complete() {
        NoodleNewsClient.internal(key).viewCompleted(this);
    }

    /**
     * Told to the delegate only; the creative stays pending.
     */
    public void abort() {
        NoodleNewsClient.internal(key).viewAborted(this);
    }
}
