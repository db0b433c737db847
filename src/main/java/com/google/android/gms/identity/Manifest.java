/*
 * Declares the push-message permission name as a string constant, grouped under a nested
 * permission class.
 */
package com.google.android.gms.identity;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.obvilor.altosadventure.permission.C2D_MESSAGE";

        public permission() {}
    }

    public Manifest() {}
}
