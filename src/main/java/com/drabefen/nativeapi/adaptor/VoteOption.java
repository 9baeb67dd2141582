/*
 * Read-only view of one option: its text, whether the local user picked it, and its vote count,
 * with no setters.
 */
package com.drabefen.nativeapi.adaptor;

/**
 * One answer of a vote item.
 */
public class VoteOption {
    private String strText;
    private boolean localSel;
    private long votedCount;

    public String getStrText() {
        return strText;
    }

    public boolean isLocalSel() {
        return localSel;
    }

    public long getVotedCount() {
        return votedCount;
    }
}
