/*
 * Replacement for the local-notifications plug-in's reminder (not the real plug-in, which can't be
 * had here): {"id": <int>, "schedule": {"at": "<ISO-8601 time>"}}.
 */
package com.capacitorjs.plugins.localnotifications;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification {

    private final int id;
    private final LocalNotificationSchedule schedule;

    private LocalNotification(int id, LocalNotificationSchedule schedule) {
        this.id = id;
        this.schedule = schedule;
    }

    /**
     * Reads only id and schedule; the plug-in's reminder also keeps title, body and more.
     */
    static LocalNotification fromJson(JSONObject json) throws JSONException {
        JSONObject s = json.optJSONObject("schedule");
        return new LocalNotification(json.getInt("id"),
                s == null ? null : LocalNotificationSchedule.fromJson(s));
    }

    int getId() {
        return id;
    }

    public LocalNotificationSchedule getSchedule() {
        return schedule;
    }
}
