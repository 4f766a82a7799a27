/*
 * Delivers events by string key to the listeners registered for that key, on the caller's thread.
 * One shared instance is created on first use. Each key keeps its own list of listeners without
 * repeats, and a key is dropped once its last listener unregisters.
 */
package app.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    public interface BusListener {
        void onEvent(String key, Object target, Bundle data);
    }

    private Map listeners = new HashMap();
    private static EventBus instance;

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void register(String key, BusListener listener) {
        List keyListeners = (List)listeners.get(key);
        if (keyListeners == null) {
            keyListeners = new ArrayList();
            listeners.put(key, keyListeners);
        }

        // A listener registered twice for a key is kept once, so it gets each event once.
        if (keyListeners.contains(listener) == false) {
            keyListeners.add(listener);
        }
    }

    public void dispatch(String key, Object target, Bundle data) {
        List keyListeners = (List)listeners.get(key);
        if (keyListeners != null) {
            // A copy is walked, so a listener may register or unregister from inside onEvent.
            for (Object o : new ArrayList(keyListeners)) {
                BusListener listener = (BusListener) o;
                listener.onEvent(key, target, data);
            }
        }
    }

    public void unregister(String key, BusListener listener) {
        List keyListeners = (List)listeners.get(key);
        if (keyListeners != null) {
            if (keyListeners.contains(listener)) {
                keyListeners.remove(listener);
                if (keyListeners.size() == 0) {
                    // Keeps the map free of keys that have no listeners left.
                    listeners.remove(key);
                }
            }
        }
    }
}
