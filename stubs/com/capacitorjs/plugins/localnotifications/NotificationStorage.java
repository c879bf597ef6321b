/*
 * Replacement for the local-notifications plug-in's storage (not the real plug-in, which can't be
 * had here): the saved reminders, one JSON entry each in the app's SharedPreferences, keyed by id.
 */
package com.capacitorjs.plugins.localnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationStorage {

    private static final String PREFS = "localnotifications.saved";

    private final SharedPreferences prefs;

    public NotificationStorage(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<String> getSavedNotificationIds() {
        return new ArrayList<>(prefs.getAll().keySet());
    }

    /** The saved reminder, or null when there is none; throws when its entry can't be read. */
    public LocalNotification getSavedNotification(String id) throws JSONException {
        String json = prefs.getString(id, null);
        return json == null ? null : LocalNotification.fromJson(new JSONObject(json));
    }

    public void deleteNotification(String id) {
        prefs.edit().remove(id).apply();
    }
}
