/*
 * Holds the same push-message permission string as the altosadventure package's class.
 */
package com.obvilor.noodlenews;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="com.obvilor.altosadventure.permission.C2D_MESSAGE";
    }
}
