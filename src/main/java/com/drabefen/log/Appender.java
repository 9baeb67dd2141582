package com.drabefen.log;

/**
 * A destination for log records. Levels are android.util.Log priorities (2 verbose, 3 debug,
 * 4 info, 5 warn, 6 error); an appender takes the records at or above its own level.
 */
public interface Appender {

    /**
     * @param level android.util.Log priority of the record
     * @param tag   the caller's tag
     * @param msg   the text, already joined with the stack trace of any Throwable
     */
    void append(int level, String tag, String msg);
}
