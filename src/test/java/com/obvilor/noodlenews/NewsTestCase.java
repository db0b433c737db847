/*
 * Provides the base for Robolectric tests of NoodleNewsClient. The static helpers build the JSON
 * answers for game/ and session/. startSession writes those answers, a 4x4 PNG and the VIDEO bytes
 * into a temporary folder served over loopback HTTP, points NoodleNewsConfiguration at that
 * server, clears the static client and starts a session on a fresh Activity. The delegate appends
 * what it hears to heard, while await and awaitPost poll and drain the main looper so callbacks
 * posted there actually run. stopServer runs after each test and shuts the server down.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.obvilor.noodlenews.promotion.Creative;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import newsserver.NewsServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts a session of NoodleNewsClient against the news server stand-in, serving the given
 * game/ and session/ answers, an image at BASE/a.png and a video at BASE/a.mp4.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NewsTestCase {
    /**
     * Written to a.mp4 and served back byte for byte, so a test can compare what the client
     * downloaded against this array.
     */
    static final byte[] VIDEO = "not really a video".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set afresh by each startSession; it stays null in a test that never calls it, which is why
     * stopServer checks it.
     */
    NewsServerStub server;
    Activity activity;
    /**
     * Delegate events in arrival order, such as "will show 11 video" or "dismissed 11 negative".
     */
    final List<String> heard = new ArrayList<>();

    /**
     * For example, game(30, true) gives seconds_between_views 30, child_directed true and the two
     * package names; only the one a test installs should be reported back by the client.
     */
    static String game(int secondsBetweenViews, boolean childDirected) {
        return json("{'seconds_between_views': " + secondsBetweenViews + ", 'child_directed': " + childDirected
                + ", 'games': {'com.obvilor.installed': {}, 'com.obvilor.absent': {}}}");
    }

    /**
     * Both arguments are spliced raw between brackets, so pass comma-joined JSON objects, or ""
     * for an empty array.
     */
    static String session(String campaigns, String supportResponses) {
        return json("{'id': 'U-1', 'support_id': 'S-1', 'campaigns': [" + campaigns + "], 'support_responses': [" + supportResponses + "]}");
    }

    static String campaign(int id, int secondsBetweenViews, String... creatives) {
        return "{'id': " + id + ", 'seconds_between_views': " + secondsBetweenViews + ", 'creatives': [" + String.join(",", creatives) + "]}";
    }

    static String creative(int id, String type, String more) {
        return "{'id': " + id + ", 'type': '" + type + "', 'link': 'market://details?id=game" + id + "'" + more + "}";
    }

    static String text(int id, boolean persistent) {
        return creative(id, "text", ", 'title': 'Title " + id + "', 'message': 'Message " + id + "', 'persistent': " + persistent);
    }

    /**
     * Single quotes spare the Java escaping; every ' becomes ", so no value written this way can
     * contain an apostrophe.
     */
    static String json(String quoted) {
        return quoted.replace('\'', '"');
    }

    void startSession(String game, String session) throws Exception {
        startSession(null, game, session);
    }

    void startSession(Intent intent, String game, String session) throws Exception {
        server = new NewsServerStub(folder.getRoot().toPath());
        Files.writeString(folder.getRoot().toPath().resolve("game.json"), game);
        Files.writeString(folder.getRoot().toPath().resolve("session.json"), session.replace("BASE", "http://" + server.authority()));
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), "a.png"));
        Files.write(folder.getRoot().toPath().resolve("a.mp4"), VIDEO);

        // Set before the client starts so every request it makes goes to the loopback server.
        NoodleNewsConfiguration.newsServerScheme = "http";
        NoodleNewsConfiguration.newsServerAuthority = server.authority();
        // The client is static and outlives a test: start each test from no client.
        Field client = NoodleNewsClient.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);

        // setup() brings the activity to the resumed state before the client is given it; intent
        // may be null.
        activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        NoodleNewsClient.startSession(activity, "android");
        NoodleNewsClient.setDelegate(new INoodleNewsClientDelegate() {
            @Override
            public void willShowCreative(Creative creative, boolean isVideo) {
                heard.add("will show " + creative.id + (isVideo ? " video" : ""));
            }

            @Override
            public void didDismissCreative(Creative creative, boolean positive) {
                heard.add("dismissed " + creative.id + (positive ? " positive" : " negative"));
            }
        });
        // The support identifier comes from the session answer's support_id, so a non-null value
        // means the session round trip has completed.
        await(() -> NoodleNewsClient.getSupportIdentifier() != null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Checks the condition before the deadline, so one already true returns at once. Otherwise it
     * sleeps 10 ms and idles the main looper, because under Robolectric work posted there, such as
     * Volley's response delivery, runs only when idled. It fails with "timed out" after 10
     * seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * index is zero-based: awaitPost("session/", 1) waits for the second body POSTed to session/
     * and parses it.
     */
    JSONObject awaitPost(String path, int index) throws Exception {
        await(() -> server.posted(path).size() > index);
        return new JSONObject(server.posted(path).get(index));
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * button is an AlertDialog button constant such as DialogInterface.BUTTON_POSITIVE; idling
     * afterwards runs what the click posted to the main thread.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
