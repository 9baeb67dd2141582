/*
 * Holds one shared, mutable static default value, set to -1.
 */
package com.drabefen.fmctv.util;

public class Constants {
    public static int defaultValue = -1;
}
