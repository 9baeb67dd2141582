package com.drabefen.manager.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * An in-process event bus for the share screens. sendEvent hands every registered observer a
 * Map with the event code under "notify_event" (Integer) and its argument under "notify_data".
 */
public class EventUtil {

    private static final String KEY_EVENT = "notify_event";
    private static final String KEY_DATA = "notify_data";

    private static final Bus BUS = new Bus();

    private EventUtil() {
    }

    public static void register(Observer observer) {
        BUS.addObserver(observer);
    }

    /**
     * Removes every observer.
     */
    public static void unregister() {
        BUS.deleteObservers();
    }

    public static void sendEvent(int what, Object arg) {
        Map<String, Object> event = new HashMap<>();
        event.put(KEY_EVENT, what);
        event.put(KEY_DATA, arg);
        BUS.post(event);
    }

    private static class Bus extends Observable {
        synchronized void post(Object event) {
            setChanged();
            notifyObservers(event);
        }
    }
}
