package com.drabefen.nativeapi.adaptor;

/**
 * One row of the chat list: sender name, private flag, time ("HH:mm:ss") and text.
 */
public class ChatMsgEntity {
    private String name;
    private boolean msgType;
    private String date;
    private String text;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * true for a message sent to the local user only.
     */
    public boolean getMsgType() {
        return msgType;
    }

    public void setMsgType(boolean msgType) {
        this.msgType = msgType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
