/*
 * Checks the more-games dialog fragment, its web view's link handling and error toast, and the
 * support reply cycle of reading, acknowledging and posting to ack_content/.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MoreGamesAndSupportTest extends NewsTestCase {

    /**
     * Two support replies, 3 and 5, with their identifier lists.
     */
    static final String REPLIES = json("{'id': 3, 'message': 'Fixed', 'identifiers': ['a', 'b']}, {'id': 5, 'message': 'Sent', 'identifiers': ['c']}");

    @Test
    public void showMoreGamesLoadsThePageAndSendsStoreLinksToTheStore() throws Exception {
        startSession(game(0, false), session("", ""));

        NoodleNewsClient.showMoreGames();
        // Idling the main looper lets the fragment transaction run before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment)activity.getFragmentManager().findFragmentByTag("noodlenews_more_games");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        WebView webView = fragment.getView().findViewById(R.id.web_view);
        // The page URL carries the app's bundle id, platform, version and an amzn flag as query
        // parameters.
        assertEquals("https://news.sample-developer.example/more_games/?bundle_id=com.obvilor.noodlenews&platform=android&version=1.2&amzn=1",
                shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Store links are taken out of the web view and sent as view intents.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=game11"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=game11", store.getDataString());
        // Ordinary web links return false and keep loading inside the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://news.sample-developer.example/more_games/page2"));

        // A load error shows a toast.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://news.sample-developer.example/");
        assertEquals("Other games cannot currently be viewed.  Please try again later.", ShadowToast.getTextOfLatestToast());

        fragment.getView().findViewById(R.id.close_button).performClick();
        // Dismissal goes through the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void supportRepliesAreShownAcknowledgedAndDroppedInTurn() throws Exception {
        startSession(game(0, false), session("", REPLIES));
        assertEquals("S-1", NoodleNewsClient.getSupportIdentifier());
        assertEquals(3, NoodleNewsClient.getSupportResponseID());
        // A reply's content is its identifiers joined with commas.
        assertEquals("a,b", NoodleNewsClient.getSupportResponseContent(3));

        // Acknowledging shows the reply's message under a custom support title and posts the id to
        // ack_content/.
        NoodleNewsClient.acknowledgeSupportResponse(3);
        AlertDialog dialog = latestDialog();
        assertEquals("Fixed", shadowOf(dialog).getMessage().toString());
        assertEquals("Obvilor Support", ((TextView)shadowOf(dialog).getCustomTitleView().findViewById(R.id.support_title)).getText().toString());
        assertEquals("{\"id\":\"U-1\",\"support_ids\":[3]}", awaitPost("ack_content/", 0).toString());

        // The acknowledged reply is dropped, so the next one comes up.
        assertEquals(5, NoodleNewsClient.getSupportResponseID());
        assertEquals("c", NoodleNewsClient.getSupportResponseContent(5));
        NoodleNewsClient.acknowledgeSupportResponse(5);
        assertEquals("{\"id\":\"U-1\",\"support_ids\":[5]}", awaitPost("ack_content/", 1).toString());
        // -1 once no reply is left.
        assertEquals(-1, NoodleNewsClient.getSupportResponseID());
    }

    @Test
    public void unknownSupportReplyHasNoContentAndIsNotAcknowledged() throws Exception {
        startSession(game(0, false), session("", REPLIES));

        // An id that matches no reply has null content.
        assertNull(NoodleNewsClient.getSupportResponseContent(9));
        // Acknowledging an unknown id shows nothing and posts nothing.
        NoodleNewsClient.acknowledgeSupportResponse(9);
        assertNull(latestDialog());
        // The first reply is untouched.
        assertEquals(3, NoodleNewsClient.getSupportResponseID());

        // the next acknowledgement is the first one posted
        NoodleNewsClient.acknowledgeSupportResponse(3);
        awaitPost("ack_content/", 0);
        assertEquals(1, server.posted("ack_content/").size());
    }
}
