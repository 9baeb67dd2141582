/*
 * Turns each call into one text and hands it to every appender in the current set. The set and the
 * piece size are volatile statics that init replaces whole. write copies both into locals first,
 * so a record in flight uses one consistent pair even if init runs meanwhile. All level methods
 * funnel into write, which joins the message and the stack trace, then sends the text in slices of
 * at most bufSize characters.
 */
package com.drabefen.log;

import android.util.Log;

/**
 * Static logging front end. Records go to the appenders given to init; until then they go to
 * logcat. Levels are android.util.Log priorities. A message longer than the buffer size given to
 * init is handed on in pieces of at most that many characters.
 */
public class Logger {

    private static volatile Appender[] appenders = {new ConsoleAppender(Log.VERBOSE)};
    private static volatile int bufSize = 4000;

    private Logger() {
    }

    public static void init(int bufSize, Appender... appenders) {
        Logger.bufSize = bufSize > 0 ? bufSize : 4000;
        // Cloning keeps later changes to the caller's array from reaching the logger; null gives
        // an empty set, so records are dropped.
        Logger.appenders = appenders != null ? appenders.clone() : new Appender[0];
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, Throwable tr) {
        write(Log.DEBUG, tag, null, tr);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void log(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, Throwable tr) {
        write(Log.ERROR, tag, null, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void exception(String tag, Throwable tr) {
        write(Log.ERROR, tag, null, tr);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    /**
     * msg and tr may each be null; with both null, the record is an empty string.
     */
    private static void write(int level, String tag, String msg, Throwable tr) {
        StringBuilder text = new StringBuilder();
        if (msg != null) {
            text.append(msg);
        }
        if (tr != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            String trace = Log.getStackTraceString(tr);
            // getStackTraceString gives "" for UnknownHostException; its own text still shows.
            text.append(trace.isEmpty() ? tr.toString() : trace);
        }
        String safeTag = tag != null ? tag : "null";
        String all = text.toString();
        int size = bufSize;
        Appender[] targets = appenders;
        int start = 0;
        // The do-while sends an empty text once, as one empty piece. With bufSize 4000, a
        // 9000-character text goes out as characters 0 to 4000, 4000 to 8000 and 8000 to 9000,
        // each to every appender in turn.
        do {
            int end = Math.min(all.length(), start + size);
            String piece = all.substring(start, end);
            for (Appender appender : targets) {
                if (appender != null) {
                    appender.append(level, safeTag, piece);
                }
            }
            start = end;
        } while (start < all.length());
    }
}
