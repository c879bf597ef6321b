/*
 * Reschedules saved local notifications when a broadcast arrives, deleting stored ones that are
 * unreadable, have no time, or are already due. Storage is read through the notification plugin's
 * NotificationStorage, and the remaining list goes to a LocalNotificationManager built without a
 * PluginCall.
 */
package com.ralnelix.kbtable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.LocalNotificationSchedule;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.CapConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 恢复提醒通知。
 *
 * Android 在重启或 App 更新后会清空 AlarmManager 计划任务，
 * 而 @capacitor/local-notifications 插件只把通知内容持久化（NotificationStorage）。
 * 这个接收器把还没过时间的通知重新排上。
 */
public class KbNotificationRestoreReceiver extends BroadcastReceiver {

    private static final String TAG = "KbTableRestore";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // 用户尚未解锁（或拿不到 UserManager）时凭据加密区不可读，直接放弃本次恢复。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                UserManager um = context.getSystemService(UserManager.class);
                if (um == null || !um.isUserUnlocked()) return;
            }

            NotificationStorage storage = new NotificationStorage(context);

            // 取出全部已保存通知 id，挨个还原，跳过已过时间的一次性提醒
            List<String> ids = storage.getSavedNotificationIds();
            List<LocalNotification> toSchedule = new ArrayList<>();
            long nowMs = System.currentTimeMillis();
            int pruned = 0;

            // Each id ends in exactly one of four ways: deleted as unreadable, deleted for having
            // no schedule time, deleted and counted as expired, or kept.
            for (String id : ids) {
                LocalNotification n = null;
                try {
                    n = storage.getSavedNotification(id);
                } catch (Throwable ignored) {}
                if (n == null) {
                    // 读不出来的坏数据 → 直接删掉
                    storage.deleteNotification(id);
                    continue;
                }
                // 没有 schedule 或没有时间点就无法安排系统闹钟，直接作废
                LocalNotificationSchedule sch = n.getSchedule();
                Date atDate = (sch != null) ? sch.getAt() : null;
                if (sch == null || atDate == null) {
                    storage.deleteNotification(id);
                    continue;
                }
                // Example: with nowMs 1000, a time of 1000 counts as expired and a time of 1001 is
                // kept.
                if (atDate.getTime() <= nowMs) {
                    // 已过点 → 从持久化里清掉，不再恢复
                    storage.deleteNotification(id);
                    pruned++;
                    continue;
                }
                toSchedule.add(n);
            }

            // pruned counts only expired entries, not the unreadable or timeless ones that were
            // also deleted above.
            if (pruned > 0) Log.i(TAG, "dropped " + pruned + " expired reminder(s) on boot");
            // With nothing left to schedule, no config or manager is created.
            if (toSchedule.isEmpty()) return;

            // 构造一个管理器只负责把提醒重新排进系统闹钟（无 PluginCall）
            CapConfig config = CapConfig.loadDefault(context);
            LocalNotificationManager manager = new LocalNotificationManager(storage, null, context, config);
            // null stands in for the PluginCall, since no JS caller is waiting on this broadcast.
            manager.schedule(null, toSchedule);
        } catch (Throwable t) {
            // 不拖垮广播：失败只记日志
            Log.w(TAG, "restore failed: " + t);
        }
    }
}
