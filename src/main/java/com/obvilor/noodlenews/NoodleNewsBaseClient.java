/*
 * Runs a promotion client for one Activity. startSession builds a Volley request queue and image
 * loader, then sends a GET for game details. That response fills the game settings and the stored
 * game list, and then triggers a background POST that starts the session and returns campaigns,
 * user ids and support responses. The parsed campaigns and support responses sit in in-memory
 * lists that the selection, display and acknowledgement methods read and change. A creative is
 * chosen by readiness, viewed state, persistence and a minimum gap in seconds since the last view;
 * showing one stamps the user's view time, and view results are posted back to the server and
 * reported to an optional delegate.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.obvilor.noodlenews.common.CacheManager;
import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.GameConfig;
import com.obvilor.noodlenews.common.NoodleImageCache;
import com.obvilor.noodlenews.common.User;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.ImageCreative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.NativeCreative;
import com.obvilor.noodlenews.support.SupportResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Shares campaigns, supportResponses, user and the request queue between public calls, Volley
 * callbacks and the AsyncTask that sends the session POST; only the session flag is volatile.
 */
public class NoodleNewsBaseClient extends NoodleNewsClient.NoodleNewsClientInternal implements INoodleNewsBaseClient {
    /**
     * Used for the package name in every URL, the database, cache paths, dialogs and the fragment
     * manager.
     */
    protected Activity activity;

    /**
     * Sent as the platform query parameter on every server URL and passed to the more-games
     * fragment.
     */
    private String platform;

    /**
     * Persists the user, per-creative view counts, the game list and advertising info across app
     * restarts.
     */
    private Database database;
    /**
     * Loaded in the constructor and replaced by a fresh database read in updateInstalledGames, so
     * changes made to it must be saved first.
     */
    private User user;
    /**
     * Holds defaults until the game-details response arrives; the session POST and the view-time
     * gate both read it.
     */
    private GameConfig gameConfig;

    /**
     * Replaced by each session response that holds a campaigns array; display, count and
     * native-creative methods search it in server order.
     */
    protected List<Campaign> campaigns;
    /**
     * Entries are removed once acknowledged, so the front entry is always the oldest one still
     * pending.
     */
    protected List<SupportResponse> supportResponses;

    /**
     * Optional; when null, show and dismiss notifications are skipped.
     */
    private INoodleNewsClientDelegate delegate;

    /**
     * A non-negative value marks a campaign for showPushCampaign; it is cleared only after one of
     * its creatives is shown.
     */
    protected Integer pushedCampaignId;

    /**
     * Volatile because the timeout executor's thread clears it while callers of startSession read
     * it on another thread.
     */
    protected volatile boolean _sessionStarted = false;

    /**
     * Every request in this class is added here, so startSession must run before any method that
     * contacts the server.
     */
    private RequestQueue _volleyQueue;

    /**
     * Static and single-threaded, so one thread serves all instances; its only job is to clear the
     * session flag.
     */
    private static final ScheduledThreadPoolExecutor sessionTimeoutExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * Also called from the constructor, so an override runs before a subclass's own field
     * initializers.
     */
    protected void onNewIntentPrivate(Intent intent) {
        // Hook for subclasses
    }

    public void onNewIntent(Intent intent) {
        onNewIntentPrivate(intent);
    }

    /**
     * The lists are created before the intent hook runs, so a subclass hook can already use them.
     */
    public NoodleNewsBaseClient(Activity activity, String platform) {
        this.campaigns = new LinkedList<Campaign>();
        this.supportResponses = new LinkedList<SupportResponse>();
        this.pushedCampaignId = null;

        this.activity = activity;
        this.platform = platform;
        this.gameConfig = new GameConfig();

        this.database = new Database(activity);
        this.user = database.getUser();

        this.delegate = null;

        // Passes the launching intent to the hook, the same way onNewIntent does for later
        // intents.
        onNewIntentPrivate(activity.getIntent());
    }

    public void startSession() {
        // Does nothing while a session is marked started; once the two-minute timer clears the
        // flag, the next call stops the old queue, builds a new one and image loader and fetches
        // again.
        if(!this._sessionStarted) {
            // Stops the previous session's queue so its pending requests don't run beside the new
            // queue's.
            if(this._volleyQueue != null) {
                this._volleyQueue.stop();
            }
            Network volleyNet = new BasicNetwork(new HurlStack());
            // Responses are cached on disk through the cache that CacheManager supplies, so
            // repeated fetches can be served from it.
            this._volleyQueue = new RequestQueue(CacheManager.getVolleyDiskCache(this.activity), volleyNet);
            this._volleyQueue.start();

            ImageLoader imageLoader = new ImageLoader(this._volleyQueue, new NoodleImageCache(this.activity.getCacheDir().getPath()));
            // A delay of zero delivers each image as soon as it loads instead of batching the
            // responses.
            imageLoader.setBatchedResponseDelay(0);
            // Static setter: every image creative uses the loader of the most recent session.
            ImageCreative.setImageLoader(imageLoader);

            CacheManager.cleanVideoCache(this.activity);

            // Set before the timer is scheduled, so calls made during the two-minute window return
            // at once.
            this._sessionStarted = true;

            // Session timeout after 2 minutes
            sessionTimeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    _sessionStarted = false;
                }
            }, 2, TimeUnit.MINUTES);

            // Starts the chain: game details first, then the session POST from inside that
            // response.
            this.getGameDetails();
        }
    }

    public void setDelegate(INoodleNewsClientDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Counts campaigns that have at least one unviewed creative, whether or not that creative is
     * ready.
     */
    public int availableCampaignCount() {
        return getAvailableCount(AvailableCountType.CAMPAIGN);
    }

    private enum AvailableCountType {
        CAMPAIGN, CREATIVE;
    }

    /**
     * Example: campaign A holds creatives viewed, unviewed, unviewed and campaign B holds one
     * unviewed. CAMPAIGN breaks at A's first unviewed creative and returns 1 + 1 = 2, while
     * CREATIVE counts every one and returns 2 + 1 = 3.
     */
    private int getAvailableCount(AvailableCountType type) {
        int pending = 0;

        for(Campaign campaign : this.campaigns) {
            for(Creative creative : campaign.getAllCreatives()) {
                if(!creative.hasBeenViewed()) {
                    pending += 1;

                    if(type == AvailableCountType.CAMPAIGN) {
                        break;
                    }
                }
            }
        }

        return pending;
    }

    public boolean hasPendingCreative() {
        return this.hasPendingCreative(null);
    }

    /**
     * A null type matches any type except native, and the answer also depends on getCreative's
     * time gates.
     */
    public boolean hasPendingCreative(Creative.Type creativeType) {
        return this.getCreative(creativeType) != null;
    }

    /**
     * Checks only the id; it does not confirm that the campaign exists or has a ready creative.
     */
    public boolean hasPushCampaign() {
        return this.pushedCampaignId != null && this.pushedCampaignId >= 0;
    }

    /**
     * First looks for a ready, unviewed, non-native creative, then falls back to any ready
     * non-native one even if viewed. The time gates are not applied, and if nothing is shown the
     * id stays set for a later call.
     */
    public boolean showPushCampaign() {
        Creative foundCreative = null;

        if(pushedCampaignId != null && pushedCampaignId >= 0) {
            Campaign campaign = this.getCampaignById(this.pushedCampaignId);
            if(campaign != null) {
                List<Creative> creatives = campaign.getAllCreatives();
                for(Creative creative : creatives) {
                    if(creative.type != Creative.Type.NATIVE && !creative.hasBeenViewed() && creative.isReady()) {
                        foundCreative = creative;
                        break;
                    }
                }

                if(foundCreative == null) {
                    for(Creative creative : creatives) {
                        if(creative.type != Creative.Type.NATIVE && creative.isReady()) {
                            foundCreative = creative;
                            break;
                        }
                    }
                }
            }
        }

        if(foundCreative != null) {
            this.showCreative(foundCreative);
            this.pushedCampaignId = null;
        }

        return foundCreative != null;
    }

    /**
     * Shows the first creative of the given type in list order, ignoring readiness, viewed state
     * and time gates; a null type shows nothing.
     */
    public void forceShowCreative(Creative.Type type) {
        campaignLoop:
        for (Campaign campaign : campaigns) {
            for (Creative creative : campaign.getAllCreatives()) {
                if (type != null && type == creative.type) {
                    this.showCreative(creative);
                    break campaignLoop;
                }
            }
        }
    }

    public void showCreative() {
        this.showCreative((Creative.Type)null);
    }

    /**
     * Returns the native creative's data as JSON text, or null when no native creative passes
     * getCreative's rules, time gates included.
     */
    public String getNativeCreative() {
        NativeCreative creative = (NativeCreative)this.getCreative(Creative.Type.NATIVE);
        String result = null;
        if(creative != null) {
            result = creative.data.toString();
        }
        return result;
    }

    /**
     * Records a positive native view: count, user view time and the creative's own callback. The
     * break leaves only the current campaign's loop, so later campaigns are still searched; an
     * unknown id changes nothing.
     */
    public void hitNativeCreative(int creativeId) {
        for(Campaign campaign : campaigns) {
            for(NativeCreative creative : campaign.nativeCreatives) {
                if(creative.id == creativeId) {
                    this.database.incrementViewCount(creative);
                    this.user.updateViewTime();
                    this.database.saveUser(this.user);
                    creative.showed(true, activity);

                    break;
                }
            }
        }
    }

    /**
     * Same bookkeeping as hitNativeCreative, except that the creative is told the result was
     * negative.
     */
    public void dismissedNativeCreative(int creativeId) {
        for(Campaign campaign : campaigns) {
            for(NativeCreative creative : campaign.nativeCreatives) {
                if(creative.id == creativeId) {
                    this.database.incrementViewCount(creative);
                    this.user.updateViewTime();
                    this.database.saveUser(this.user);
                    creative.showed(false, activity);

                    break;
                }
            }
        }
    }

    public void showMoreGames() {
        Bundle bundle = new Bundle();

        Uri.Builder builder = new Uri.Builder();
        // The URL has only a scheme and authority, with no path or query.
        builder.scheme(NoodleNewsConfiguration.newsServerScheme).encodedAuthority(NoodleNewsConfiguration.newsServerAuthority);
        String url = builder.build().toString();
        Timber.d("OPENING MORE GAMES - " + url);
        bundle.putString("more_games_url", url);
        bundle.putString("platform", platform);
        bundle.putString("bundle_id", activity.getApplicationContext().getPackageName());

        MoreGamesFragment frag = new MoreGamesFragment();
        frag.setArguments(bundle);
        frag.show(activity.getFragmentManager(), "noodlenews_more_games");
    }

    /**
     * Receives true when the session response parsed, false when parsing threw.
     */
    protected void sessionResponseParsed(boolean success) {
        // Hook for subclasses
    }

    /**
     * Called only for a Volley error on the session POST; a failed game-details GET does not reach
     * it.
     */
    protected void parseSessionError(VolleyError error) {
        // Hook for subclasses
    }

    /*
   * START SESSION
   */

    protected void getGameDetails() {
        // Produces <scheme>://<authority>/game/?bundle_id=…&platform=…&version=…; the session URL
        // is built the same way.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(NoodleNewsConfiguration.newsServerScheme)
                .encodedAuthority(NoodleNewsConfiguration.newsServerAuthority)
                .appendEncodedPath("game/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", this.platform)
                .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);

        String url = builder.build().toString();

        Timber.d("Getting game details (" + url + ")");
        // The cast selects the JsonObjectRequest constructor that takes a JSON body, and null
        // sends the GET with no body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject)null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.d("GOT SERVER GAME INFO");
                        Timber.d(response.toString());

                        try {
                            // parseGameDetails must run before startSessionPOST, because the POST
                            // reads childDirected from gameConfig.
                            parseGameDetails(response);
                            parseGameList(response);
                            updateInstalledGames();

                            // If any earlier step throws, the catch below skips the session POST.
                            startSessionPOST();
                        }
                        catch (Exception e) {
                            // Ignored
                        }
                    }
                }, new Response.ErrorListener() {

            // A failed GET sends no session POST; the next attempt comes only after the flag
            // clears and startSession is called again.
            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });

        jsonObjectRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
        this._volleyQueue.add(jsonObjectRequest);
    }

    protected void startSessionPOST() {
        (new StartSessionPOSTTask()).execute();
    }

    private class StartSessionPOSTTask extends AsyncTask<Void, Void, Void> {
        /**
         * On success the fresh info is stored; on any of the caught failures the stored info
         * stays. The finally block reloads from the database in both cases, so the returned value
         * is always the stored copy.
         */
        private Database.AdInfoData getAdvertisingInfo() {
            Database.AdInfoData adInfo;

            try {
                adInfo = new Database.AdInfoData(AdvertisingIdClient.getAdvertisingIdInfo(activity));
                database.setAdvertisingInfo(adInfo);
            } catch (GooglePlayServicesNotAvailableException |
                    GooglePlayServicesRepairableException |
                    IOException e) {
                // Fall back to the stored advertising info
            } finally {
                adInfo = database.getAdvertisingInfo();
            }

            return adInfo;
        }

        @Override
        public Void doInBackground(Void... voids) {
            final boolean childDirected = gameConfig.childDirected;

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(NoodleNewsConfiguration.newsServerScheme)
                    .encodedAuthority(NoodleNewsConfiguration.newsServerAuthority)
                    .appendEncodedPath("session/")
                    .appendQueryParameter("bundle_id", activity.getPackageName())
                    .appendQueryParameter("platform", platform)
                    .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);

            String url = builder.build().toString();

            // The body holds the user id; advertising fields and the game list only when the game
            // is not child-directed; a push token when present; and the locale's language and
            // country.
            HashMap<String, Object> POSTMap = new HashMap<String, Object>(6);
            POSTMap.put("id", user.uuid);

            // Handle children and allow them to not be market
            if(!gameConfig.childDirected) {
                user.advertisingInfo = this.getAdvertisingInfo();
                // An empty id leaves out both advertising fields, but the game list is still sent.
                if(!user.advertisingInfo.getId().isEmpty()) {
                    POSTMap.put(
                            "advertising_id",
                            user.advertisingInfo.getId()
                    );

                    POSTMap.put(
                            "advertising_limit_tracking",
                            user.advertisingInfo.isLimitAdTrackingEnabled()
                    );
                }

                POSTMap.put("games", user.games);
            }

            if(user.gcmToken != null) {
                POSTMap.put("push_token", user.gcmToken);
            }

            // Language and country come from the device default locale, for example "en" and "US";
            // the country can be an empty string.
            POSTMap.put("language", Locale.getDefault().getLanguage());

            String country = Locale.getDefault().getCountry();
            if(country != null) {
                POSTMap.put("country", country);
            }

            JSONObject jsonPOSTRequestObject = new JSONObject(POSTMap);
            Timber.d("Sending START SESSION request (" + url + ")");
            Timber.d(jsonPOSTRequestObject.toString());
            JsonObjectRequest jsonObjectPOSTRequest = new JsonObjectRequest(Request.Method.POST, url, jsonPOSTRequestObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Timber.d("GOT SERVER START SESSION RESPONSE");
                            Timber.d(response.toString());

                            try {
                                // parseCampaigns and parseUserIDs catch their own errors, so a
                                // false result comes from parseSupportResponses or
                                // updateInstalledGames.
                                parseCampaigns(response);
                                // Saves the server-assigned id, which later requests send as "id".
                                parseUserIDs(response);
                                parseSupportResponses(response);

                                updateInstalledGames();

                                sessionResponseParsed(true);
                            }
                            catch (Exception e) {
                                sessionResponseParsed(false);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    parseSessionError(error);
                }

            }) ;
            jsonObjectPOSTRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(jsonObjectPOSTRequest);

            return null;
        }
    }

    private void parseGameDetails(JSONObject response) throws JSONException {
        // Missing keys default to no minimum gap and to not child-directed.
        this.gameConfig.secondsBetweenViews = response.optInt("seconds_between_views", 0);
        this.gameConfig.childDirected = response.optBoolean("child_directed", false);
    }


    /**
     * The list is cleared only after the campaigns array is found, so a response without it keeps
     * the old campaigns. A failure partway through leaves the campaigns parsed before it.
     */
    private void parseCampaigns(JSONObject response) {
        try {
            JSONArray responseCampaigns = response.getJSONArray("campaigns");
            campaigns.clear();

            for (int i = 0; i < responseCampaigns.length(); ++i) {
                JSONObject campaignJSON = responseCampaigns.getJSONObject(i);

                Campaign campaign = new Campaign(campaignJSON);
                for(Creative creative : campaign.getAllCreatives()) {
                    // Seeds each creative's count from the database, so viewed state survives
                    // restarts while the creative's database key stays the same.
                    creative.viewCount = database.getViewCount(creative);
                }

                campaigns.add(campaign);
                Timber.d("Added campaign to list.");
            }
        } catch (Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The keys of the "games" object are taken as bundle ids; the LinkedHashSet keeps their order
     * and drops duplicates. A missing object is logged and nothing is saved.
     */
    private void parseGameList(JSONObject response) {
        try {
            JSONObject responseGameList = response.getJSONObject("games");

            LinkedHashSet<String> gameIdsList = new LinkedHashSet<>(responseGameList.length());

            for (int i = 0; i < responseGameList.length(); ++i) {
                String bundleId = responseGameList.names().getString(i);
                gameIdsList.add(bundleId);
            }

            database.saveGameList(gameIdsList, user);
        }
        catch (Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
        }
    }

    /**
     * The "id" key is required: without it nothing is saved. support_id defaults to an empty
     * string.
     */
    private void parseUserIDs(JSONObject response) {
        try {
            user.uuid = response.getString("id");
            user.supportIdentifier = response.optString("support_id", "");
            database.saveUser(user);
        }
        catch (Exception e) {
            Timber.e("Uh-oh! - " + e.getMessage());
        }
    }

    /**
     * Every field is required; a missing one throws to the caller, which then reports failure, and
     * the list may be left partly filled.
     */
    private void parseSupportResponses(JSONObject response) throws JSONException {
        supportResponses.clear();

        JSONArray responses = response.getJSONArray("support_responses");
        for (int i = 0; i < responses.length(); ++i) {
            JSONObject resp = responses.getJSONObject(i);
            int id = resp.getInt("id");
            String message = resp.getString("message");

            JSONArray idents = resp.getJSONArray("identifiers");
            List<String> strIdents = new LinkedList<String>();
            for (int j = 0; j < idents.length(); ++j) {
                String ident = idents.getString(j);
                strIdents.add(ident);
            }

            SupportResponse supportResponse = new SupportResponse(id, message, strIdents);
            supportResponses.add(supportResponse);
        }
    }

    private void updateInstalledGames() {
        // Reloads the user so the in-memory copy matches what the database holds after
        // parseGameList and parseUserIDs saved.
        user = database.getUser();

        Set<String> updated = user.games;
        if(!user.games.equals(updated)) {
            user.games = updated;
        }
    }

    /**
     * Posts a one-element support_ids array with the user id; the reply and any error are ignored.
     */
    private void sendSupportResponseAcknowledgement(SupportResponse supportResponse) {
        /*
        * Send the response acknowledgement
        */

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(NoodleNewsConfiguration.newsServerScheme)
                .encodedAuthority(NoodleNewsConfiguration.newsServerAuthority)
                .appendEncodedPath("ack_content/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", this.platform)
                .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);

        String url = builder.build().toString();

        try {
            List<Integer> supportIds = new LinkedList<Integer>();
            supportIds.add(supportResponse.id);

            JSONObject jsonPOSTRequestObject = new JSONObject();
            jsonPOSTRequestObject.put("id", user.uuid);
            jsonPOSTRequestObject.put("support_ids", new JSONArray(supportIds));

            JsonObjectRequest jsonObjectPOSTRequest = new JsonObjectRequest(Request.Method.POST, url, jsonPOSTRequestObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Do nothing
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Do nothing
                }
            });
            jsonObjectPOSTRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            this._volleyQueue.add(jsonObjectPOSTRequest);
        } catch (JSONException e) {
            // Turns a JSON build failure into an unchecked exception, so the caller is not forced
            // to handle it.
            throw new RuntimeException("Error creating JSON object to POST for support acknowledgement");
        }
    }

    public String getSupportIdentifier() {
        String identifier = null;
        // Returns null only when no user is loaded; a user without a support id gives the empty
        // string set in parseUserIDs.
        if (user != null) {
            identifier = user.supportIdentifier;
        }
        return identifier;
    }

    public int getSupportResponseID() {
        // Returns the id of the oldest pending response, or -1 when none remain.
        return supportResponses.size() > 0 ? supportResponses.get(0).id : -1;
    }

    /**
     * Joins the identifiers with commas, for example ["a","b"] gives "a,b". An empty list gives ""
     * and an unknown id gives null.
     */
    public String getSupportResponseContent(int id) {
        for(SupportResponse r : supportResponses) {
            if(r.id == id) {
                StringBuilder idents = new StringBuilder();
                for(int i = 0; i < r.identifiers.size(); i++) {
                    if(i > 0) {
                        idents.append(',');
                    }
                    idents.append(r.identifiers.get(i));
                }
                return idents.toString();
            }
        }

        return null;
    }

    /**
     * The dialog is built on the calling thread and shown on the UI thread. The acknowledgement is
     * sent and the entry removed at once, without waiting for the dialog or the server.
     */
    public void acknowledgeSupportResponse(int responseId) {
        for(SupportResponse r : supportResponses) {
            if(r.id == responseId) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View customTitleView = activity.getLayoutInflater().inflate(R.layout.news_support_alert_header, null);
                builder.setCustomTitle(customTitleView);
                TextView title = customTitleView.findViewById(R.id.support_title);
                title.setText("Obvilor Support");
                builder.setNeutralButton(android.R.string.ok, null);

                builder.setMessage(r.message);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });

                sendSupportResponseAcknowledgement(r);

                // The break right after this removal ends the loop before its iterator advances,
                // which would otherwise throw ConcurrentModificationException.
                supportResponses.remove(r);

                break;
            }
        }
    }

    /*
    * ---------------------------------------------------------------
    * SHOW AD
    * ---------------------------------------------------------------
    */

    private void showCreative(Creative.Type creativeType) {
        // A null result is passed on and ignored by showCreative(Creative).
        Creative creative = this.getCreative(creativeType);

        this.showCreative(creative);
    }

    /**
     * Picks the last eligible non-persistent creative in list order, or the first eligible
     * persistent one if there is none. Eligible means ready and either unviewed or persistent;
     * native creatives count only when NATIVE is asked for.
     */
    private Creative getCreative(Creative.Type creativeType) {
        Timber.d("Checking for creative " + (creativeType != null ? creativeType.name() : ""));

        // Pick a ready creative that hasn't been viewed (or is persistent)
        Creative result = null;
        Campaign resultCampaign = null;

        for(Campaign campaign : this.campaigns) {
            // A fresh list per campaign keeps addAll from changing the campaign's own typed lists.
            List<Creative> creatives = new LinkedList<Creative>();
            if(creativeType == null) {
                creatives = campaign.getAllCreatives();
            }
            else {
                switch (creativeType) {
                    case TEXT:
                        creatives.addAll(campaign.textCreatives);
                        break;
                    case IMAGE:
                        creatives.addAll(campaign.imageCreatives);
                        break;
                    case VIDEO:
                        creatives.addAll(campaign.videoCreatives);
                        break;
                    case NATIVE:
                        creatives.addAll(campaign.nativeCreatives);
                        break;
                    default:
                        creatives = campaign.getAllCreatives();
                }
            }

            Timber.d("Sifting through creatives " + creatives);
            for(Creative creative : creatives) {
                if(creativeType != Creative.Type.NATIVE && creative.type == Creative.Type.NATIVE) {
                    continue;
                }

                Timber.d("Creative " + creative.id + " ready? " + (creative.isReady() ? "YES" : "NO") + " / viewed? " + (creative.hasBeenViewed() ? "YES" : "NO"));
                if(creative.isReady() && (!creative.hasBeenViewed() || creative.isPersistent())) {
                    // A non-persistent creative always replaces the current choice, while a
                    // persistent one is taken only when nothing has been chosen yet.
                    if(result == null || !creative.isPersistent()) {
                        result = creative;
                        resultCampaign = campaign;
                    }
                }
            }
        }

        // Persistent picks skip both time gates. Example: last view at 1000 s with a 60 s game
        // gap, now 1030 s: 1060 > 1030, so nothing is returned.
        if(result == null || !result.isPersistent()) {
            // Check for the overall game most-recent view time
            if(user.lastViewSecondsSinceEpoch + gameConfig.secondsBetweenViews > System.currentTimeMillis() / 1000) {
                Timber.d("Failed minimum time between views (game)");
                result = null;
            }

            // Check for the campaign-based most-recent view time if the game-based check passed
            else if(resultCampaign != null && user.lastViewSecondsSinceEpoch + resultCampaign.secondsBetweenViews > System.currentTimeMillis() / 1000) {
                Timber.d("Campaign seconds between views not met, skipping...");
                result = null;
            }
        }

        return result;
    }

    public String getVideoCacheDirectoryPath() {
        Uri uri = CacheManager.getVideoCacheDirectoryUri(activity);
        // Returns null when CacheManager supplies no directory.
        return uri != null ? uri.getPath() : null;
    }

    /**
     * Returns the first campaign with a matching id, or null.
     */
    public Campaign getCampaignById(int campaignId) {
        Campaign found = null;
        for(Campaign campaign : this.campaigns) {
            if(campaign.id == campaignId) {
                found = campaign;
                break;
            }
        }

        return found;
    }

    /**
     * Posts the view's JSON with the user id added; the reply is ignored.
     */
    public void viewCompleted(com.obvilor.noodlenews.promotion.View view) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(NoodleNewsConfiguration.newsServerScheme)
                .encodedAuthority(NoodleNewsConfiguration.newsServerAuthority)
                .appendEncodedPath("campaign_view/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", this.platform)
                .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);

        String url = builder.build().toString();

        try {
            JSONObject jsonPOSTRequestObject = view.getJSON();
            jsonPOSTRequestObject.put("id", user.uuid);

            JsonObjectRequest jsonObjectPOSTRequest = new JsonObjectRequest(Request.Method.POST, url, jsonPOSTRequestObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Do nothing
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Do nothing
                }
            });
            jsonObjectPOSTRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            this._volleyQueue.add(jsonObjectPOSTRequest);
        } catch (JSONException e) {
            throw new RuntimeException("Error creating JSON object to POST for completed view");
        } finally {
            if(delegate != null) {
                // The second argument is true only when the view's action was POSITIVE.
                delegate.didDismissCreative(view.creative, view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
            }

            // Increment the view count here as well
            database.incrementViewCount(view.creative);
        }
    }

    /**
     * Only notifies the delegate: nothing is posted and the view count stays unchanged, though the
     * view time was already stamped when the creative was shown.
     */
    public void viewAborted(com.obvilor.noodlenews.promotion.View view) {
        if(delegate != null) {
            delegate.didDismissCreative(view.creative, view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
        }
    }

    /**
     * Null is ignored. The view time is stamped as the creative is shown, so the time gates count
     * from its display, not from its completion.
     */
    public void showCreative(Creative creative) {
        if(creative != null) {
            switch(creative.type) {
                case VIDEO:
                    break;
                default:
                    break;
            }

            creative.show(activity);

            // Update the view time
            user.updateViewTime();
            database.saveUser(user);

            if(delegate != null) {
                // The flag tells the delegate whether the creative is a video.
                delegate.willShowCreative(creative, creative.type.equals(Creative.Type.VIDEO));
            }
        }
    }

    /**
     * Reset creative view count and last view time.
     **/
    public void resetCreativeViews() {
        Timber.d("Resetting views...");
        // Delete view counts for each creative
        for(Campaign campaign : this.campaigns) {
            for(Creative creative : campaign.getAllCreatives()) {
                Timber.d("Creative " + creative.id + " was viewed " + creative.viewCount + " times");
                database.eraseViewCount(creative);
            }
        }

        // Erase the global last shown time
        user.lastViewSecondsSinceEpoch = 0;
        database.saveUser(user);
    }
}
