// Stand-in for Capacitor (com.getcapacitor), the host of this app's native plugins. Capacitor's
// Android library needs a WebView running its JavaScript bridge and a newer androidx.core, so it
// can't be built or run here. This bridge does its plugin-side work: it creates the registered
// plugins and loads them, dispatches a call to the @PluginMethod of that name, routes activity
// results to @ActivityCallback methods, and destroys the plugins with its activity.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final AppCompatActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /** Calls waiting for an activity result, by request code: the plugin, the call, the callback. */
    private final Map<Integer, Object[]> pendingResults = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(AppCompatActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + c.getName(), e);
            }
        }
    }

    public AppCompatActivity getActivity() { return activity; }

    public Context getContext() { return activity; }

    public Plugin getPlugin(String pluginName) { return plugins.get(pluginName); }

    /** A call from the web side: runs the plugin's @PluginMethod named methodName. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("no plugin " + pluginName);
        invoke(plugin, methodName, PluginMethod.class, call);
    }

    void startActivityForPluginResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        pendingResults.put(requestCode, new Object[] {plugin, call, callbackName});
        activity.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] pending = pendingResults.remove(requestCode);
        if (pending == null) return;
        invoke((Plugin) pending[0], (String) pending[2], ActivityCallback.class,
                pending[1], new ActivityResult(resultCode, data));
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    private static void invoke(Plugin plugin, String name, Class<? extends java.lang.annotation.Annotation> mark,
                               Object... args) {
        for (Method m : plugin.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(mark)) continue;
            try {
                m.setAccessible(true);
                m.invoke(plugin, args);
                return;
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no @" + mark.getSimpleName() + " method " + name);
    }
}
