/*
 * Drives the static NoodleNewsClient against a test server through whole sessions built from JSON.
 * Each test checks which creative is shown, what view is posted to campaign_view/ and what the
 * delegate hears. Further tests cover how pacing, persistence, push intents and the debug calls
 * change what stays pending.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.VideoView;

import com.obvilor.noodlenews.promotion.Creative;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CreativeTest extends NewsTestCase {

    /**
     * Creatives 12, 13 and 14, one of each non-text type, with the extra fields each type reads.
     */
    static final String IMAGE = creative(12, "image", ", 'image_url': 'BASE/a.png'");
    static final String VIDEO_CREATIVE = creative(13, "video", ", 'video_url': 'BASE/a.mp4'");
    static final String NATIVE = creative(14, "native", ", 'title': 'Play'");

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void countsCampaignsAndReadyCreativesOfEachType() throws Exception {
        // Two campaigns, the first holding one creative of every type.
        startSession(game(0, false), session(campaign(7, 0, text(11, false), IMAGE, VIDEO_CREATIVE, NATIVE) + "," + campaign(8, 0, text(21, false)), ""));
        // Image and video load in the background, so the test waits for them; text and native are
        // ready at once.
        await(() -> NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE) && NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));

        assertEquals(2, NoodleNewsClient.availableCampaignCount());
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.NATIVE));
    }

    @Test
    public void showCreativeShowsTextAndReportsThePositiveView() throws Exception {
        startSession(game(0, false), session(campaign(7, 0, text(11, false)), ""));

        NoodleNewsClient.showCreative();
        AlertDialog dialog = latestDialog();
        assertEquals("Title 11", title(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The positive button opens the creative's link in a view intent.
        assertEquals("market://details?id=game11", opened.getDataString());
        JSONObject view = awaitPost("campaign_view/", 0);
        // The posted view is View.getJSON plus the user's id.
        assertEquals("{\"creative_id\":11,\"action\":\"positive\",\"id\":\"U-1\"}", view.toString());
        assertEquals(List.of("will show 11", "dismissed 11 positive"), heard);
        // A non-persistent creative that has been viewed is no longer pending.
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));
    }

    @Test
    public void imageAndVideoCreativesShowOnceReady() throws Exception {
        startSession(game(0, false), session(campaign(7, 0, IMAGE, VIDEO_CREATIVE), ""));
        await(() -> NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE) && NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));

        // The video, 13, is shown before the image, even though the campaign lists the image
        // first.
        NoodleNewsClient.showCreative();
        AlertDialog dialog = latestDialog();
        VideoView video = (VideoView)shadowOf(dialog).getView();
        // The player is pointed at the cached file, whose bytes match what the server sent.
        assertArrayEquals(VIDEO, Files.readAllBytes(Path.of(shadowOf(video).getVideoPath())));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("negative", awaitPost("campaign_view/", 0).getString("action"));

        NoodleNewsClient.showCreative();
        ImageView image = (ImageView)shadowOf(latestDialog()).getView();
        assertNotNull(image.getDrawable());
        // The delegate hears the video flag only for the video creative.
        assertEquals(List.of("will show 13 video", "dismissed 13 negative", "will show 12"), heard);
    }

    @Test
    public void secondShowWithinTheGameIntervalShowsNothing() throws Exception {
        // 3600 seconds between views for the whole game.
        startSession(game(3600, false), session(campaign(7, 0, text(11, false), text(12, false)), ""));

        NoodleNewsClient.showCreative();
        AlertDialog first = latestDialog();
        click(first, AlertDialog.BUTTON_NEGATIVE);
        NoodleNewsClient.showCreative();

        // Within the game interval no new dialog appears, and even the unviewed creative 12 is not
        // pending.
        assertSame(first, latestDialog());
        assertFalse(NoodleNewsClient.hasPendingCreative());
    }

    @Test
    public void persistentCreativeIsShownAgainWithinTheCampaignInterval() throws Exception {
        // Here the interval belongs to the campaign, and creative 11 is persistent.
        startSession(game(0, false), session(campaign(7, 3600, text(11, true)), ""));

        NoodleNewsClient.showCreative();
        AlertDialog first = latestDialog();
        click(first, AlertDialog.BUTTON_POSITIVE);
        NoodleNewsClient.showCreative();

        assertEquals("Title 11", title(latestDialog()));
        // Persistence overrides the campaign interval, so a new dialog appears for the same
        // creative.
        assertNotSame(first, latestDialog());
    }

    @Test
    public void nativeCreativeIsGivenAsJsonAndReportedByTheGame() throws Exception {
        startSession(game(0, false), session(campaign(7, 0, NATIVE), ""));

        assertEquals("Play", new JSONObject(NoodleNewsClient.getNativeCreative()).getString("title"));
        // An id that matches no native creative posts nothing, as the final count of two posts
        // shows.
        NoodleNewsClient.hitNativeCreative(99);
        NoodleNewsClient.dismissedNativeCreative(14);
        // Dismissal is reported as a negative view.
        assertEquals("{\"creative_id\":14,\"action\":\"negative\",\"id\":\"U-1\"}", awaitPost("campaign_view/", 0).toString());
        NoodleNewsClient.hitNativeCreative(14);
        assertEquals("{\"creative_id\":14,\"action\":\"positive\",\"id\":\"U-1\"}", awaitPost("campaign_view/", 1).toString());

        // Only the positive report opens the link.
        assertEquals("market://details?id=game14", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(2, server.posted("campaign_view/").size());
    }

    @Test
    public void pushedCampaignIsShownOnceAndOnlyFromTheIntentExtra() throws Exception {
        Intent pushed = new Intent(Intent.ACTION_MAIN).putExtra(NoodleNewsPushClient.EXTRA_CAMPAIGN_ID, 8);
        // The launch intent's extra names campaign 8.
        startSession(pushed, game(0, false), session(campaign(7, 0, text(11, false)) + "," + campaign(8, 0, text(21, false)), ""));
        assertTrue(NoodleNewsClient.hasPushCampaign());

        // An intent without the extra clears the pushed campaign.
        NoodleNewsClient.onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertFalse(NoodleNewsClient.hasPushCampaign());
        assertFalse(NoodleNewsClient.showPushCampaign());

        NoodleNewsClient.onNewIntent(pushed);
        // The pushed campaign's text 21 is shown, and after that the push is used up.
        assertTrue(NoodleNewsClient.showPushCampaign());
        assertEquals("Title 21", title(latestDialog()));
        assertFalse(NoodleNewsClient.hasPushCampaign());
    }

    @Test
    public void debugResetsViewsAndForcesAShowDespitePacing() throws Exception {
        startSession(game(3600, false), session(campaign(7, 0, text(11, false), text(12, false)), ""));
        NoodleNewsClient.showCreative();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The game interval blocks the second creative.
        assertFalse(NoodleNewsClient.hasPendingCreative());

        NoodleNewsClient.Debug.resetCreativeViews();
        // After the reset, showCreative works again and picks creative 12.
        NoodleNewsClient.showCreative();
        assertEquals("Title 12", title(latestDialog()));

        // forceShowCreative brings up creative 11 directly, without going through showCreative.
        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.TEXT);
        assertEquals("Title 11", title(latestDialog()));
    }
}
