/*
 * Applies the same throttle to AdapterView item clicks, keyed by the row View that was clicked,
 * with an interval that defaults to 1000 ms and can be set in the constructor. Unlike
 * NoRepeatClickListener, dropped clicks are not logged.
 */
package com.drabefen.fmctv.listener;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

public abstract class NoRepeatItemClickListener implements AdapterView.OnItemClickListener {

    private static final long DEFAULT_REPEAT_TIME = 1000;

    private long intervalTime = DEFAULT_REPEAT_TIME;
    private HashMap<Object, Long> object = new HashMap<>();

    public NoRepeatItemClickListener() {

    }

    /**
     * The comparison uses <=, so even an interval of 0 drops a second click on the same row within
     * the same millisecond.
     */
    public NoRepeatItemClickListener(long intervalTime) {
        this.intervalTime = intervalTime;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Long lastTime = object.get(view);
        long currentTime = System.currentTimeMillis();
        if (lastTime != null && (currentTime - lastTime) <= intervalTime) {
            return;
        }
        // Only accepted clicks update the time: with a 500 ms interval, clicks at 0, 500 and 501
        // ms run at 0 and at 501, and the one at 500 is dropped.
        object.put(view, currentTime);
        onNoRepeatItemClick(parent, view, position, id);

    }

    public abstract void onNoRepeatItemClick(AdapterView<?> parent, View view, int position,
                                             long id);
}
