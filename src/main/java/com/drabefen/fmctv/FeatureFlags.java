/*
 * Exposes one global switch that is parsed from a fixed string when the class loads, so it is
 * true.
 */
package com.drabefen.fmctv;

public final class FeatureFlags {
    public final static boolean enabled = Boolean.parseBoolean("true");
}
