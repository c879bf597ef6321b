/*
 * Stand-in for Capacitor's runtime (not the real library, which can't be had here): one call
 * from the web layer, with its options and its one answer.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    private final JSObject data;
    private boolean released;
    private JSObject result;
    private String errorMessage;

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public JSONArray getArray(String name) {
        return data.optJSONArray(name);
    }

    public JSObject getObject(String name) {
        JSONObject o = data.optJSONObject(name);
        if (o == null) return null;
        try {
            return new JSObject(o.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        // Only the first answer counts here, whereas Capacitor's PluginCall lets kept-alive calls
        // resolve many times.
        if (released) return;
        released = true;
        result = value;
    }

    public void reject(String message) {
        if (released) return;
        released = true;
        errorMessage = message;
    }

    /** True once the call has its answer. */
    public boolean isReleased() {
        return released;
    }

    /** The web layer's side: the resolved value, or null. */
    public JSObject getResult() {
        return result;
    }

    /** The web layer's side: the rejection's message, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
