/*
 * Immutable holder for a reply's id, message and identifiers; the identifiers list is stored as
 * given, not copied.
 */
package com.obvilor.noodlenews.support;

import java.util.List;

/**
 * A support reply from the news server.
 */
public class SupportResponse {
    public final int id;
    public final String message;
    public final List<String> identifiers;

    public SupportResponse(int id, String message, List<String> identifiers) {
        this.id = id;
        this.message = message;
        this.identifiers = identifiers;
    }
}
