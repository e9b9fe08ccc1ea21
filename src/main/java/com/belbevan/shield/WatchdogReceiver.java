/*
 * Keeps ShakeService alive through AlarmManager. ensureSchedule sets an inexact alarm repeating
 * every 15 minutes and oneShotRestart sets a single alarm after the given delay, both aimed at
 * this receiver. onReceive starts ShakeService while "enabled" is true and its heartbeat
 * ShakeService.sLastBeat is 0 or older than 30 seconds.
 */
package com.belbevan.shield;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/** 守护闹钟：心跳停了就重新拉起摇一摇服务。 */
public class WatchdogReceiver extends BroadcastReceiver {

    static void ensureSchedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending(ctx, 7001));
    }

    static void oneShotRestart(Context ctx, long ms) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ms, pending(ctx, 7002));
    }

    /** 两个请求码各一个 PendingIntent，一次性闹钟不会顶掉重复闹钟。 */
    private static PendingIntent pending(Context ctx, int code) {
        return PendingIntent.getBroadcast(ctx, code, new Intent(ctx, WatchdogReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        if (!ctx.getSharedPreferences("shield", Context.MODE_PRIVATE).getBoolean("enabled", false)) return;
        long beat = ShakeService.sLastBeat;
        if (beat != 0 && System.currentTimeMillis() - beat < 30_000) return; // 心跳还在，服务活着
        try {
            Intent i = new Intent(ctx, ShakeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
        } catch (Exception ignored) {}
    }
}
