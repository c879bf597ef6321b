/*
 * Replacement for the local-notifications plug-in's schedule (not the real plug-in, which can't be
 * had here): only the one-shot time "at", written as the web layer's JSON dates are.
 */
package com.capacitorjs.plugins.localnotifications;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationSchedule {

    private final Date at;

    private LocalNotificationSchedule(Date at) {
        this.at = at;
    }

    static LocalNotificationSchedule fromJson(JSONObject json) throws JSONException {
        String at = json.optString("at", "");
        if (at.isEmpty()) return new LocalNotificationSchedule(null);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new LocalNotificationSchedule(iso.parse(at));
        } catch (ParseException e) {
            throw new JSONException("bad schedule time: " + at);
        }
    }

    public Date getAt() {
        return at;
    }
}
