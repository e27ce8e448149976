// Stand-in for Capacitor (com.getcapacitor), the plugin host: see Bridge.
package com.getcapacitor;

import java.util.function.Consumer;

/** One call from the web side: its method name, its options, and where its result goes. */
public class PluginCall {

    private final String methodName;
    private final JSObject data;
    private final Consumer<JSObject> onResolve;

    public PluginCall(String methodName, JSObject data, Consumer<JSObject> onResolve) {
        this.methodName = methodName;
        this.data = data;
        this.onResolve = onResolve;
    }

    public String getMethodName() { return methodName; }

    public Boolean getBoolean(String name) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Double getDouble(String name) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public void resolve(JSObject result) { onResolve.accept(result); }

    public void resolve() { resolve(new JSObject()); }
}
