/*
 * Callbacks around a creative's showing: isVideo marks a video creative, and positive says whether
 * the player accepted it.
 */
package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * Handed in by the game to hear when a creative is shown and dismissed.
 */
public interface INoodleNewsClientDelegate {
    void willShowCreative(Creative creative, boolean isVideo);
    void didDismissCreative(Creative creative, boolean positive);
}
