/*
 * Tests the session handshake: what the client sends to game/ and session/, and what it keeps from
 * the answer in memory and in the Database. It also checks that a child-directed game leaves out
 * the games list. Finally it checks that starting again after the session lapsed ends the old
 * request queue's dispatcher threads.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends NewsTestCase {

    @Test
    public void startSessionSendsGameDetailsAndSessionAndKeepsTheServedIds() throws Exception {
        // Only com.obvilor.installed of the two packages game() lists is installed, so the games
        // array must hold it alone.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.obvilor.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        startSession(game(0, false), session(campaign(7, 0, text(11, false)) + "," + campaign(8, 0, text(21, false)), ""));

        // The first request is the GET for game details, carrying the app's bundle id, the
        // platform passed to startSession and version 1.2.
        assertEquals("/game/?bundle_id=com.obvilor.noodlenews&platform=android&version=1.2", server.requests().get(0));
        JSONObject post = new JSONObject(server.posted("session/").get(0));
        // No user is stored yet, so the first session post sends id as JSON null.
        assertTrue(post.isNull("id"));
        assertEquals(Locale.getDefault().getLanguage(), post.getString("language"));
        assertEquals(Locale.getDefault().getCountry(), post.getString("country"));
        assertEquals("[\"com.obvilor.installed\"]", post.getJSONArray("games").toString());
        assertFalse(post.has("advertising_id"));

        // Both served campaigns, each with one text creative, count as available.
        assertEquals(2, NoodleNewsClient.availableCampaignCount());
        assertEquals("S-1", NoodleNewsClient.getSupportIdentifier());
        // A separate Database on the same activity reads what the client persisted; it is closed
        // at once so it holds no connection past the test.
        Database database = new Database(activity);
        User stored = database.getUser();
        database.close();
        assertEquals("U-1", stored.uuid);
        assertEquals("S-1", stored.supportIdentifier);
    }

    @Test
    public void childDirectedGameSendsNoGames() throws Exception {
        startSession(game(0, true), session("", ""));

        assertFalse(new JSONObject(server.posted("session/").get(0)).has("games"));
    }

    @Test
    public void sessionStartedAgainAfterTheTimeoutStopsTheOldQueue() throws Exception {
        startSession(game(0, false), session("", ""));
        // Snapshot the Volley dispatcher threads alive now, which belong to the first queue,
        // before the session is started again.
        List<Thread> dispatchers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof CacheDispatcher || thread instanceof NetworkDispatcher) {
                dispatchers.add(thread);
            }
        }

        // What the two-minute timer does.
        ((NoodleNewsBaseClient) NoodleNewsClient.internal(NoodleNewsClient.Debug.key))._sessionStarted = false;
        // Same activity and platform as the first start; with _sessionStarted cleared, the client
        // begins a new session.
        NoodleNewsClient.startSession(activity, "android");

        // A second session/ post shows the restart reached the server before the old threads are
        // checked.
        awaitPost("session/", 1);
        // The old queue's cache dispatcher and its four network dispatchers end.
        await(() -> dispatchers.stream().filter(Thread::isAlive).count() <= dispatchers.size() - 5);
    }
}
