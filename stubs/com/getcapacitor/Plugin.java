// Stand-in for Capacitor (com.getcapacitor), the plugin host: see Bridge.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Base of a native plugin: the bridge sets {@link #bridge}, then calls {@link #load()}. */
public class Plugin {

    protected Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public void load() {}

    /** Called by the bridge when its activity is destroyed. */
    protected void handleOnDestroy() {}

    public Context getContext() { return bridge.getContext(); }

    /** The web side listens to an event of this plugin. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> l : listeners.getOrDefault(eventName, List.of())) l.accept(data);
    }

    /** Starts intent; its result goes to this plugin's @ActivityCallback method named callbackName. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForPluginResult(this, call, intent, callbackName);
    }
}
