/*
 * Parses a campaign object into per-type creative lists and also keeps a combined list in the JSON
 * order. Each creative is built while it is parsed, so image and video creatives begin loading
 * their media during this constructor.
 */
package com.obvilor.noodlenews.promotion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * A cross-promotion campaign from the session answer, with its creatives by type.
 */
public class Campaign {
    public final int id;
    public final int secondsBetweenViews;

    public final List<TextCreative> textCreatives = new LinkedList<TextCreative>();
    public final List<ImageCreative> imageCreatives = new LinkedList<ImageCreative>();
    public final List<VideoCreative> videoCreatives = new LinkedList<VideoCreative>();
    public final List<NativeCreative> nativeCreatives = new LinkedList<NativeCreative>();

    private final List<Creative> allCreatives = new LinkedList<Creative>();

    public Campaign(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        // A missing interval reads as 0; id and creatives are required, and JSONException is
        // thrown when either is absent.
        this.secondsBetweenViews = json.optInt("seconds_between_views", 0);

        JSONArray creatives = json.getJSONArray("creatives");
        for (int i = 0; i < creatives.length(); ++i) {
            JSONObject creativeJSON = creatives.getJSONObject(i);
            String type = creativeJSON.getString("type");
            // Unknown types are logged and skipped instead of failing the campaign, so one new
            // type on the server does not drop the rest.
            if(type.equals("text")) {
                add(textCreatives, new TextCreative(creativeJSON));
            }
            else if(type.equals("image")) {
                add(imageCreatives, new ImageCreative(creativeJSON));
            }
            else if(type.equals("video")) {
                add(videoCreatives, new VideoCreative(creativeJSON));
            }
            else if(type.equals("native")) {
                add(nativeCreatives, new NativeCreative(creativeJSON));
            }
            else {
                Timber.d("Skipping creative of unknown type " + type);
            }
        }
    }

    /**
     * Adding through here keeps each typed list and allCreatives in step.
     */
    private <T extends Creative> void add(List<T> list, T creative) {
        list.add(creative);
        allCreatives.add(creative);
    }

    /**
     * Every creative, in the campaign's order.
     */
    public List<Creative> getAllCreatives() {
        // The live list, not a copy: for creatives text, image, text it holds all three in that
        // order, while textCreatives holds only the two texts.
        return allCreatives;
    }
}
