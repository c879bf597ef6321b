/*
 * Stand-in for Capacitor's runtime (not the real library, which can't be had here): the base of
 * a plug-in, bound to the activity that hosts the bridge.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    /** The web layer's side: receives a plug-in's events. */
    public interface Listener {
        void onEvent(JSObject data);
    }

    private Activity activity;
    private final Map<String, List<Listener>> listeners = new HashMap<>();

    void load(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The web layer's side: listens to one of this plug-in's events. */
    public void addListener(String eventName, Listener listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<Listener> list = listeners.get(eventName);
        if (list == null) return;
        for (Listener l : new ArrayList<>(list)) l.onEvent(data);
    }

    protected void handleOnDestroy() {
    }
}
