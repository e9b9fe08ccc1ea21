/*
 * Keeps a foreground notification up while it retries restoring frozen apps through FreezeUtil.
 * Each check() stops the service if nothing is frozen. Otherwise it runs FreezeUtil.restoreAll on
 * a worker thread and hands the result back to the main-thread handler. That handler either stops
 * the service or schedules the next check 20 seconds later. The tries counter is shared across
 * these rounds and ends the loop after 30 attempts, which is roughly ten minutes.
 */
package com.belbevan.shield;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 前台恢复工具：显示"恢复应用"通知，循环重试恢复被冻结的应用，
 * 有应用恢复成功或重试次数用完后停止。
 */
public class RestoreService extends Service {

    private static final String CHANNEL = "shield";
    /**
     * Bound to the main looper, so the retry decision and notifications always run on the main
     * thread, whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts check() rounds for the whole service lifetime; it is never reset.
     */
    private int tries = 0;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * The channel must exist before the notification is built, and startForeground must be called
     * early so the service can run in the foreground.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL, "护盾守护", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ch);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setContentTitle("坤鸽安全护盾 · 恢复应用")
                .setContentText("等特权就绪后自动恢复被冻结的应用…")
                .setSmallIcon(R.drawable.ic_shield_notify).build();
        // Foreground notification id 2 differs from notifyUser's id 3, so result messages stay
        // visible after the service stops and its foreground notification is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(2, n);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        check();
        // START_STICKY asks the system to restart the service after it is killed, which starts a
        // fresh round through check().
        return START_STICKY;
    }

    private void check() {
        if (FreezeUtil.frozenList(this).isEmpty()) { stopSelf(); return; }
        // Pre-increment lets rounds 1 to 30 run restoreAll; round 31 gives up.
        if (++tries > 30) { // 约10分钟仍未恢复，停止，由用户手动
            notifyUser("有应用还冻着：打开坤鸽安全护盾即可恢复");
            stopSelf(); return;
        }
        // 后台线程做冻结恢复，结果回到主线程处理
        new Thread(() -> {
            int[] res;
            // Any failure counts as zero apps restored, so it leads to another retry instead of a
            // crash.
            try { res = FreezeUtil.restoreAll(this); } catch (Exception e) { res = new int[]{0, 0}; }
            int fn = res[0];
            handler.post(() -> {
                // 有应用解冻了才停；否则 20 秒后再试
                if (fn > 0) {
                    notifyUser("已恢复 " + fn + " 个被冻结的应用（无障碍、悬浮窗未恢复）");
                    stopSelf();
                } else {
                    handler.postDelayed(this::check, 20000L);
                }
            });
        }).start();
    }

    private void notifyUser(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setContentTitle("坤鸽安全护盾").setContentText(text)
                .setSmallIcon(R.drawable.ic_shield_notify).build();
        try { nm.notify(3, n); } catch (Exception ignored) {}
    }

    /**
     * Drops a pending 20-second retry so check() cannot run after the service stops.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
