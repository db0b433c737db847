/*
 * Plain mutable record of the player's ids, installed games and last view time.
 */
package com.obvilor.noodlenews.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The player as the news server knows them; Database keeps it across restarts.
 */
public class User {
    public String uuid = null;
    public String supportIdentifier = null;
    public Database.AdInfoData advertisingInfo = null;
    public Set<String> games = new LinkedHashSet<String>();
    public String gcmToken = null;
    public long lastViewSecondsSinceEpoch = 0;

    public void updateViewTime() {
        // Whole seconds, truncated: 5,999 ms gives 5.
        this.lastViewSecondsSinceEpoch = System.currentTimeMillis() / 1000;
    }
}
