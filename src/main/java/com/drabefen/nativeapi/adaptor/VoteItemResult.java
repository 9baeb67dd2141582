package com.drabefen.nativeapi.adaptor;

/**
 * The local user's answer to one vote item: the indexes of the chosen options.
 */
public class VoteItemResult {
    public int itemIndex;
    public int[] selectedOptions;
}
