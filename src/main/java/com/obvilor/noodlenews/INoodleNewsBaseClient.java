/*
 * Groups the session, creative, native-creative, more-games and support calls that one client
 * implementation must answer, so the implementation can be exchanged without touching callers.
 */
package com.obvilor.noodlenews;

import android.content.Intent;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * The calls that NoodleNewsClient's static interface forwards to its current client.
 */
public interface INoodleNewsBaseClient {
    void startSession();
    void onNewIntent(Intent intent);
    void setDelegate(INoodleNewsClientDelegate delegate);

    int availableCampaignCount();
    boolean hasPendingCreative();
    boolean hasPendingCreative(Creative.Type creativeType);
    boolean hasPushCampaign();
    boolean showPushCampaign();
    void showCreative();

    String getNativeCreative();
    void hitNativeCreative(int creativeId);
    void dismissedNativeCreative(int creativeId);

    void showMoreGames();

    String getSupportIdentifier();
    /**
     * The tests expect -1 once every reply has been acknowledged.
     */
    int getSupportResponseID();
    String getSupportResponseContent(int responseId);
    void acknowledgeSupportResponse(int responseId);
}
