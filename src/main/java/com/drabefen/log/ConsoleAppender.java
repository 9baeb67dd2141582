package com.drabefen.log;

import android.util.Log;

/**
 * Writes records to android.util.Log (logcat), from the given level up.
 */
public class ConsoleAppender implements Appender {

    private final int level;

    public ConsoleAppender(int level) {
        this.level = level;
    }

    @Override
    public void append(int level, String tag, String msg) {
        if (level < this.level) {
            return;
        }
        Log.println(level, tag, msg);
    }
}
