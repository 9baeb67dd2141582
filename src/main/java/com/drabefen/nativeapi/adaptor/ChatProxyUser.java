package com.drabefen.nativeapi.adaptor;

/**
 * Sender or receiver of a chat message, with the name shown for it.
 */
public class ChatProxyUser {
    public long userId;
    public String displayName;
}
