/*
 * Replacement for the local-notifications plug-in's manager (not the real plug-in, which can't be
 * had here): puts each reminder on the system's AlarmManager at its time.
 */
package com.capacitorjs.plugins.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.CapConfig;
import com.getcapacitor.PluginCall;

import java.util.List;

public class LocalNotificationManager {

    private static final String ACTION_FIRE = "com.capacitorjs.plugins.localnotifications.FIRE";

    private final Context context;

    /**
     * Stores only the context; the plug-in's manager also keeps storage, activity and config.
     */
    public LocalNotificationManager(NotificationStorage storage, Activity activity, Context context, CapConfig config) {
        this.context = context;
    }

    /** One alarm a reminder, at its time; call and the activity may be null. */
    public void schedule(PluginCall call, List<LocalNotification> notifications) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (LocalNotification n : notifications) {
            Intent fire = new Intent(ACTION_FIRE).setPackage(context.getPackageName()).putExtra("id", n.getId());
            PendingIntent pi = PendingIntent.getBroadcast(context, n.getId(), fire,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarms.set(AlarmManager.RTC_WAKEUP, n.getSchedule().getAt().getTime(), pi);
        }
    }
}
