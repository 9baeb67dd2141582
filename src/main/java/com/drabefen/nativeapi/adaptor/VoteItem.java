/*
 * One vote question. getOptions returns the live option list, which starts empty, and type and
 * content have getters only.
 */
package com.drabefen.nativeapi.adaptor;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a vote with its options.
 */
public class VoteItem {
    private int type;
    private String content;
    private List<VoteOption> options = new ArrayList<>();

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public List<VoteOption> getOptions() {
        return options;
    }
}
