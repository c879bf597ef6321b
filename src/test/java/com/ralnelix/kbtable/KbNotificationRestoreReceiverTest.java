/*
 * Tests the boot receiver that restores reminders saved in the localnotifications.saved
 * preferences. Setup stores four entries: id 1 due an hour ahead, id 2 due an hour ago, id 3 with
 * no schedule, and one that is not JSON. On ACTION_BOOT_COMPLETED, only the future reminder gets
 * an alarm and the other three entries are deleted. While the user is locked, nothing changes.
 */
package com.ralnelix.kbtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.UserManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reminder restore, with reminders saved as the local-notifications plug-in saves them. */
@RunWith(RobolectricTestRunner.class)
public class KbNotificationRestoreReceiverTest {

    private Context context;
    private SharedPreferences saved;
    private long ahead;

    @Before
    public void saveReminders() {
        context = RuntimeEnvironment.getApplication();
        saved = context.getSharedPreferences("localnotifications.saved", Context.MODE_PRIVATE);
        // Times are written in UTC with a literal Z, in ISO-8601 form. ahead is now plus 3,600,000
        // ms, so id 2 at ahead minus 7,200,000 ms lies one hour in the past.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        ahead = System.currentTimeMillis() + 3_600_000L;
        saved.edit()
                .putString("1", "{\"id\":1,\"schedule\":{\"at\":\"" + iso.format(new Date(ahead)) + "\"}}")
                .putString("2", "{\"id\":2,\"schedule\":{\"at\":\"" + iso.format(new Date(ahead - 7_200_000L)) + "\"}}")
                .putString("3", "{\"id\":3}")
                .putString("4", "{not json")
                .commit();
    }

    private void boot() {
        // Idling before and after the broadcast runs any queued work first, then the receiver's
        // own.
        shadowOf(Looper.getMainLooper()).idle();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void bootReschedulesRemindersStillAheadAndDropsTheRest() {
        boot();
        assertEquals(1, alarms().size());
        assertEquals(ahead, alarms().get(0).getTriggerAtMs());
        assertEquals(Set.of("1"), saved.getAll().keySet());
    }

    @Test
    public void lockedUserLeavesEverythingAsItIs() {
        // While the user is locked, credential-protected storage is unavailable on Android. The
        // receiver is expected to set no alarm and leave all four entries.
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        boot();
        assertTrue(alarms().isEmpty());
        assertEquals(4, saved.getAll().size());
    }
}
