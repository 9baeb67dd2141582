package com.drabefen.nativeapi.adaptor;

/**
 * The local user's answer to one vote item.
 */
public class VoteItemResult {
}
