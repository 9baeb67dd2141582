/*
 * Cuts exception text at its first colon, so "java.io.IOException: closed" yields
 * "java.io.IOException"; null or empty input returns null.
 */
package com.drabefen.libumsm.utils;

import android.text.TextUtils;

/**
 * crash信息处理工具类
 */
public class UmsCrashUtils {

    private UmsCrashUtils() {
    }

    public static String getCrashAddress(Exception ex) {
        if (ex == null) {
            return null;
        }

        return getCrashAddress(ex.toString());
    }

    public static String getCrashAddress(String ex) {
        if (TextUtils.isEmpty(ex)) {
            return null;
        }

        // 没有 ":" 时返回整个字符串
        int index = ex.indexOf(":");
        return index < 0 ? ex : ex.substring(0, index);
    }

}
