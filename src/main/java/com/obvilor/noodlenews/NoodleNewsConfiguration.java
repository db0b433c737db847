/*
 * Holds the news client's settings: which client class to build, and the server's scheme and
 * authority, which are not final and so can be reassigned.
 */
package com.obvilor.noodlenews;

public class NoodleNewsConfiguration {
    /**
     * The client that NoodleNewsClient.startSession builds; it needs a public (Activity, String)
     * constructor.
     */
    public static final Class<?> NOODLENEWS_CLASS = NoodleNewsPushClient.class;

    /**
     * Where the news server is reached.
     */
    public static String newsServerScheme = "https";
    public static String newsServerAuthority = "news.obvilor.net";
}
