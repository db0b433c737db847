/*
 * Fills pushedCampaignId from each intent the client is handed, so a notification tap chooses the
 * campaign to show.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

/**
 * The client that takes pushed campaigns: a notification's intent names the campaign to show in
 * an int extra.
 */
public class NoodleNewsPushClient extends NoodleNewsBaseClient {
    public static final String EXTRA_CAMPAIGN_ID = "noodlenews_campaign_id";

    public NoodleNewsPushClient(Activity activity, String platform) {
        super(activity, platform);
    }

    /**
     * Without the extra the id is -1, which counts as no push campaign.
     */
    @Override
    protected void onNewIntentPrivate(Intent intent) {
        // A null intent keeps the old id; any other intent overwrites it, so an intent without the
        // extra clears the push.
        if(intent != null) {
            this.pushedCampaignId = intent.getIntExtra(EXTRA_CAMPAIGN_ID, -1);
        }
    }
}
