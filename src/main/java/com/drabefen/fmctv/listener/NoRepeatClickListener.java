/*
 * A click listener that drops a click on a view when the last accepted click on that same view was
 * at most 1000 ms earlier, and logs a warning for it. Otherwise it records the time and calls
 * onNoRepeatClick. Times are stored per view, so several views that share one listener are
 * throttled independently.
 */
package com.drabefen.fmctv.listener;

import android.view.View;

import com.drabefen.log.Logger;

import java.util.HashMap;

public abstract class NoRepeatClickListener implements View.OnClickListener {

    private static final String TAG = "NoRepeatClickListener";
    private static final long DEFAULT_REPEAT_TIME = 1000;

    private HashMap<Object, Long> objects = new HashMap<>();

    @Override
    public void onClick(View v) {
        Long lastTime = objects.get(v);
        long currentTime = System.currentTimeMillis();
        // 如果是连续点击，忽略后续的点击
        if (lastTime != null && (currentTime - lastTime) <= DEFAULT_REPEAT_TIME) {
            Logger.warn(TAG, "repeat click v = " + v + " in " + DEFAULT_REPEAT_TIME + " ms");
            return;
        }
        // Only accepted clicks update the time: clicks at 0, 800 and 1500 ms run at 0 and at 1500
        // (1500 - 0 > 1000), and the one at 800 is dropped.
        objects.put(v, currentTime);
        onNoRepeatClick(v);
    }

    protected abstract void onNoRepeatClick(View v);
}
