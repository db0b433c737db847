/*
 * Exposes the app's push-message permission name as a string constant.
 */
package com.obvilor.altosadventure;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="com.obvilor.altosadventure.permission.C2D_MESSAGE";
    }
}
