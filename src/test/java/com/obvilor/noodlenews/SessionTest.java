package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.User;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends NewsTestCase {

    @Test
    public void startSessionSendsGameDetailsAndSessionAndKeepsTheServedIds() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.obvilor.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        startSession(game(0, false), session(campaign(7, 0, text(11, false)) + "," + campaign(8, 0, text(21, false)), ""));

        assertEquals("/game/?bundle_id=com.obvilor.noodlenews&platform=android&version=1.2", server.requests().get(0));
        JSONObject post = new JSONObject(server.posted("session/").get(0));
        assertTrue(post.isNull("id"));
        assertEquals(Locale.getDefault().getLanguage(), post.getString("language"));
        assertEquals(Locale.getDefault().getCountry(), post.getString("country"));
        assertEquals("[\"com.obvilor.installed\"]", post.getJSONArray("games").toString());
        assertFalse(post.has("advertising_id"));

        assertEquals(2, NoodleNewsClient.availableCampaignCount());
        assertEquals("S-1", NoodleNewsClient.getSupportIdentifier());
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
}
