/*
 * Stand-in for Capacitor's runtime (not the real library, which can't be had here): the activity
 * that hosts the bridge, creates the registered plug-ins and carries the web layer's calls to them.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.load(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + c.getName(), e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin p : plugins.values()) p.handleOnDestroy();
        super.onDestroy();
    }

    /** The web layer's side: the plug-in registered under this name, or null. */
    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /**
     * The web layer's side: calls a plug-in's @PluginMethod with options given as JSON and returns
     * the call, whose answer may come later.
     */
    public PluginCall callPlugin(String pluginName, String methodName, String optionsJson)
            throws JSONException {
        Plugin p = plugins.get(pluginName);
        if (p == null) throw new IllegalArgumentException("no plug-in " + pluginName);
        Method m;
        try {
            m = p.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no method " + pluginName + "." + methodName, e);
        }
        if (!m.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException(pluginName + "." + methodName + " is not a @PluginMethod");
        }
        PluginCall call = new PluginCall(new JSObject(optionsJson));
        try {
            // Runs the plug-in method at once on the calling thread and throws on failure, whereas
            // Capacitor runs plug-in calls on its own background thread.
            m.invoke(p, call);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return call;
    }
}
