/*
 * Holds pacing and audience flags; both default to no wait and false.
 */
package com.obvilor.noodlenews.common;

/**
 * The game's settings from the news server.
 */
public class GameConfig {
    public int secondsBetweenViews = 0;
    public boolean childDirected = false;
}
