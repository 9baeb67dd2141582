/*
 * Carries one pen sample from the thread that reads it to the main thread. obtain wraps a new
 * instance as the callback of a Message whose target Handler is bound to the main looper. When
 * that message is dispatched, run passes the stored values to the listener. Obtaining does not
 * send it; the caller must send the message.
 */
package com.drabefen.manager.renraDor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 笔坐标在主线程交给监听器
 */
class RenraDorPositionRunnable implements Runnable {
    private final int xValue;
    private final int yValue;
    private final int value;
    private final int angle;
    private final byte state;
    private final RenraDorModel.IPenPositionChangedListener listener;

    private RenraDorPositionRunnable(int xValue, int yValue, int value, int angle, byte state,
                                     RenraDorModel.IPenPositionChangedListener listener) {
        this.xValue = xValue;
        this.yValue = yValue;
        this.value = value;
        this.angle = angle;
        this.state = state;
        this.listener = listener;
    }

    /**
     * A message for the main looper that runs this point's listener call.
     */
    static Message obtain(int xValue, int yValue, int value, int angle, byte state,
                          RenraDorModel.IPenPositionChangedListener listener) {
        return Message.obtain(new Handler(Looper.getMainLooper()),
                new RenraDorPositionRunnable(xValue, yValue, value, angle, state, listener));
    }

    @Override
    public void run() {
        listener.onPenPositionChanged(xValue, yValue, value, angle, state);
    }
}
