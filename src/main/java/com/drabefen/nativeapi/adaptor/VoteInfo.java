/*
 * Holds a vote as the room callbacks onStartVote and onBrdVoteResult deliver it. Only voteId and
 * startTime have setters; the other fields can only be read from Java.
 */
package com.drabefen.nativeapi.adaptor;

import java.util.ArrayList;
import java.util.List;

/**
 * A vote started in the room.
 */
public class VoteInfo {
    private long voteId;
    private String voteName;
    private String voteDesc;
    private int allUserCount;
    private long createUserId;
    private int durationMinute;
    private long startTime;
    /**
     * The list starts empty rather than null, and getVoteItems hands out this same list, so a
     * caller's changes alter this vote.
     */
    private List<VoteItem> voteItems = new ArrayList<>();

    public long getVoteId() {
        return voteId;
    }

    public void setVoteId(long voteId) {
        this.voteId = voteId;
    }

    public String getVoteName() {
        return voteName;
    }

    public String getVoteDesc() {
        return voteDesc;
    }

    public int getAllUserCount() {
        return allUserCount;
    }

    public long getCreateUserId() {
        return createUserId;
    }

    public int getDurationMinute() {
        return durationMinute;
    }

    public List<VoteItem> getVoteItems() {
        return voteItems;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
