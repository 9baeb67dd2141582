package com.drabefen.manager.share;

import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.adaptor.VoteInfo;

/**
 * A vote shown in the data area. strId is the id of the user who started it.
 */
public class VoteShareBean extends BaseShareBean {
    private VoteInfo voteInfo;
    private long strId;

    public VoteShareBean() {
        setType(RoomWndState.DataType.DATA_TYPE_VOTE);
    }

    public void setVoteInfo(VoteInfo voteInfo) {
        this.voteInfo = voteInfo;
    }

    public void setStrId(long strId) {
        this.strId = strId;
    }
}
