/*
 * A callback that takes one primitive int, so no Integer boxing is needed.
 */
package com.drabefen.fmctv.listener;

public interface IntCallback {

    void accept(int value);
}
