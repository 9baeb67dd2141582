package com.drabefen.manager.util;

import com.drabefen.log.Logger;

/**
 * Short-hand log calls, routed through Logger.
 */
public class LogUtil {

    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.info(tag, msg);
    }
}
