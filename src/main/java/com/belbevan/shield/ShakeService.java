/*
 * Runs as a long-lived foreground service that turns accelerometer readings into a shake trigger
 * and also hosts several background checks. Every sensor event refreshes the static heartbeat
 * sLastBeat and ticks ManagedGuard, DangerOpGuard and CmdGuard before the shake logic runs, so
 * those checks run at sensor rate. A content observer counts rapid settings changes in order to
 * freeze a suspect foreground app, and a package-removal receiver forwards uninstalls to CmdGuard.
 * The shared "shield" preferences supply level, mode and enabled. While enabled is true, task
 * removal or destruction restarts the service, and a sticky restart records a likely culprit.
 */
package com.belbevan.shield;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

public class ShakeService extends Service implements SensorEventListener {
    private static final String CHANNEL = "shield";
    // 各档热身时长：要摇多久才触发（防误碰）
    private static final long[] HOLDS = {100, 180, 280, 380};
    public static volatile long sLastBeat = 0; // 守护心跳
    /**
     * Minimum deviation from 9.8 m/s² for each level, indexed by the same "level" preference as
     * HOLDS; because the array is public and non-final, other code can replace its values.
     */
    public static int[] THRESHOLDS = {2, 4, 8, 13};
    private static final long DIP_TOLERANCE = 120; // 低于门槛持续超过此时长（毫秒）才清零热身
    /**
     * Labels for the "mode" preference read by getMode; index 0 shows a banner or alert, and 1 or
     * above goes straight to PanicReceiver.trigger.
     */
    public static final String[] MODES = {"日常", "专注", "极强"};

    private SensorManager sm;
    /**
     * Timestamps in ms, where 0 means unset: lastTrigger enforces the 6000 ms cooldown, shakeSince
     * marks the start of the current shake, and belowSince marks the start of the current dip
     * under the threshold.
     */
    private long lastTrigger = 0;
    private long shakeSince = 0;
    private long belowSince = 0;

    /**
     * Reads "level" (default 2, giving 8) and indexes THRESHOLDS; a stored level must stay within
     * 0 to 3 or the lookup throws.
     */
    public static int getThreshold(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("shield", MODE_PRIVATE);
        return THRESHOLDS[p.getInt("level", 2)];
    }

    /**
     * Uses the same index as getThreshold, so the default level 2 needs 280 ms of shaking.
     */
    public static long getHold(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("shield", MODE_PRIVATE);
        return HOLDS[p.getInt("level", 2)];
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Refreshes the heartbeat before the relaunch below.
        sLastBeat = System.currentTimeMillis();
        // 从最近任务中划掉后，若仍处于开启状态则自行拉起
        try {
            if (getSharedPreferences("shield", MODE_PRIVATE).getBoolean("enabled", false)) {
                Intent i = new Intent(this, ShakeService.class);
                // From API 26 a background start must use startForegroundService; a restart is
                // also requested through WatchdogReceiver.oneShotRestart with a 2000 ms delay.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
                WatchdogReceiver.oneShotRestart(this, 2000);
            }
        } catch (Exception ignored) {}
    }

    // 卸载侦测：有包被卸载时通知命令闸
    private final BroadcastReceiver cmdReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            // The package name is the scheme-specific part of the package: URI, or null when the
            // intent carries no data.
            String pkg = (i.getData() != null) ? i.getData().getSchemeSpecificPart() : null;
            boolean replacing = i.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // A fully-removed broadcast is always reported as not replacing; a plain removal
            // passes EXTRA_REPLACING through so that updates can be told apart.
            if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(a))
                CmdGuard.onUninstalled(c, pkg, false);
            else
                CmdGuard.onUninstalled(c, pkg, replacing);
        }
    };

    // 音量骚扰侦测：短时间内连续改音量
    private int volChanges = 0;
    /**
     * volChanges counts notifications inside the current 2500 ms window that begins at
     * volWindowStart; lastVolumeFreeze gates the 30 s cooldown.
     */
    private long volWindowStart = 0, lastVolumeFreeze = 0;
    /**
     * Watches the whole Settings.System tree including descendants, so any system setting change
     * reaches onVolumeChanged, not only volume; callbacks run on the main thread.
     */
    private final ContentObserver volObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override public void onChange(boolean selfChange) { onVolumeChanged(); }
    };

    private void onVolumeChanged() {
        // VolumeSentinel 已处理则不再往下
        if (VolumeSentinel.onVolumeChanged(this)) return;
        // 护盾自己改的音量不当骚扰
        if (VolumeSentinel.isSuppressing()) return;
        long now = System.currentTimeMillis();
        // Example: changes at 0 and 1000 ms give a count of 2 and continue; changes at 0 and 3000
        // ms reset the window and leave a count of 1.
        if (now - volWindowStart > 2500) { volWindowStart = now; volChanges = 0; }
        volChanges++;
        if (volChanges < 2) return; // 单点改音量很正常，忽略
        // 冷却内不重复冻结
        if (now - lastVolumeFreeze < 30_000) return;
        try {
            PowerManager pmw = getSystemService(PowerManager.class);
            // A missing PowerManager is treated as screen off, which skips the overlay-permission
            // requirement below.
            boolean screenOn = pmw != null && pmw.isInteractive();
            String top = UsageUtil.topApp(this);
            if (top == null || top.startsWith("未知")) return;
            // With the screen on, only an app holding overlay permission is blamed; with the
            // screen off, that check is skipped.
            if (screenOn && !ExtremeMode.hasOverlayPerm(this, top)) return;
            // 受保护的应用（自己/保护名单/白名单/系统/桌面/输入法）不冻
            if (isSuspectProtected(top)) return;
            // 只冻有高危权限的应用
            if (!hasHighRiskPerm(top)) return;
            // The cooldown starts only once a freeze actually goes ahead, so rejected candidates
            // don't block later ones.
            lastVolumeFreeze = now;
            PackageManager pm = getPackageManager(); String nm;
            // Falls back to the package name when the label lookup fails.
            try { nm = pm.getApplicationLabel(pm.getApplicationInfo(top, 0)).toString(); } catch (Exception e) { nm = top; }
            FreezeUtil.freeze(this, top);
            ShieldOverlay.showMiniNotice(this, "🔊 音量被改：已冻结「" + nm + "」。\n若是误判，到「管控中心」可解冻；\n输入法和系统应用永远不会被冻。");
        } catch (Exception ignored) {}
    }

    /**
     * Returns true for this app, for PanicFlow.PROTECTED entries, for the BackgroundKiller
     * whitelist, for system-flagged apps, and for the home app and the input method; a failed
     * lookup only skips the system-flag check.
     */
    private boolean isSuspectProtected(String pkg) {
        if (pkg.equals(getPackageName()) || PanicFlow.PROTECTED.contains(pkg)) return true;
        if (BackgroundKiller.isWhitelisted(this, pkg)) return true;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) return true;
        } catch (Exception ignored) {}
        return FreezeUtil.isHome(this, pkg) || FreezeUtil.isIme(this, pkg);
    }

    // 高危权限：悬浮窗、使用情况、无障碍、改安全设置
    private boolean hasHighRiskPerm(String pkg) {
        try {
            AppOpsManager ops = getSystemService(AppOpsManager.class);
            if (ops != null) {
                int uid = getPackageManager().getApplicationInfo(pkg, 0).uid;
                int m = ops.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg);
                // MODE_ERRORED is counted as risky along with MODE_ALLOWED; any other mode falls
                // through to the next check.
                if (m == AppOpsManager.MODE_ALLOWED || m == AppOpsManager.MODE_ERRORED) return true;
                m = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, pkg);
                if (m == AppOpsManager.MODE_ALLOWED || m == AppOpsManager.MODE_ERRORED) return true;
            }
            String acc = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // Matches a whole "package/service" entry of the colon-separated setting, so one package
            // name that begins another's does not count.
            if (acc != null && (":" + acc).contains(":" + pkg + "/")) return true;
            PackageInfo pi = getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null)
                for (String p : pi.requestedPermissions)
                    if ("android.permission.WRITE_SECURE_SETTINGS".equals(p)) return true;
        } catch (Exception ignored) {}
        // Any exception, such as an unknown package, counts as not risky.
        return false;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // IMPORTANCE_LOW keeps the persistent notification silent.
        NotificationChannel c = new NotificationChannel(CHANNEL, "护盾守护", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(c);
        // 点通知交给 GuardTapReceiver 处理
        Notification n = new Notification.Builder(this, CHANNEL)
            .setContentTitle("坤鸽安全护盾·守护中")
            .setContentText("按设定力度摇一摇即可触发防护弹窗；点这里随时回到护盾")
            .setSmallIcon(R.drawable.ic_shield_notify)
            .setContentIntent(PendingIntent.getBroadcast(this, 3001, new Intent(this, GuardTapReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
        // From API 29 the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 带前台服务类型启动
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }
        sLastBeat = System.currentTimeMillis();
        WatchdogReceiver.ensureSchedule(this);// 挂上守护定时
        GuardKeepService.ensure(this);
        sm = getSystemService(SensorManager.class);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer no sensor events arrive, so the shake trigger, the guard checks
        // and the heartbeat in onSensorChanged never run.
        if (acc != null) {
            sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
        }
        // 音量骚扰侦测
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volObserver);
        // 包移除侦测
        IntentFilter uf = new IntentFilter();
        uf.addAction(Intent.ACTION_PACKAGE_REMOVED);
        uf.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Package broadcasts only match a filter that declares the package data scheme.
        uf.addDataScheme("package");
        registerReceiver(cmdReceiver, uf);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // 被系统重新拉起时 intent 为 null
        if (intent == null) onRevived();
        return START_STICKY;
    }

    // 被停止后重启：非手动停止且仍开启时，记录疑似凶手、提示并拉起主界面
    private void onRevived() {
        SharedPreferences p = getSharedPreferences("shield", MODE_PRIVATE);
        boolean manual = p.getBoolean("manual_stop", false);
        // The flag is cleared before the checks, so a manual stop suppresses only the next
        // revival.
        p.edit().putBoolean("manual_stop", false).apply(); // 一次性标记
        if (manual || !p.getBoolean("enabled", false)) return;
        String suspect = findKiller();
        // Stores the suspect and the current time in preferences.
        p.edit().putString("killer_note", suspect).putLong("killer_time", System.currentTimeMillis()).apply();
        // The notice is posted 800 ms later on the main thread, while the main activity is
        // launched immediately.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
            ShieldOverlay.showNotice(this, "安全护盾刚才被停止运行，已自动恢复守护。\n疑似凶手：" + suspect), 800);
        try { Intent i = new Intent(this, MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(i); } catch (Exception ignored) {}
    }

    /**
     * Scans usage events from the last 60 s and keeps the last package other than this app that
     * resumed or moved to the foreground. Returns a quoted label, or the raw package name if the
     * label lookup fails, or an unknown message when nothing is found or the query throws (for
     * instance without usage access).
     */
    private String findKiller() {
        String last;
        try {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents ev = usm.queryEvents(now - 60_000, now);
            UsageEvents.Event e = new UsageEvents.Event();
            last = null;
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e);
                if ((e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED || e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                        && !"com.belbevan.shield".equals(e.getPackageName())) last = e.getPackageName();
            }
            if (last == null) return "未知程序（也可能是系统清理了后台）";
        } catch (Exception ignored) {
            return "未知程序（需要「使用情况访问」权限才能定位）";
        }
        try {
            PackageManager pm = getPackageManager();
            return "「" + pm.getApplicationLabel(pm.getApplicationInfo(last, 0)) + "」";
        } catch (Exception ignored) {
            return last;
        }
    }

    /**
     * Defaults to 0, which selects the banner or alert path in onSensorChanged.
     */
    public static int getMode(Context ctx) {
        return ctx.getSharedPreferences("shield", MODE_PRIVATE).getInt("mode", 0);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        // 心跳 + 各守卫巡检
        sLastBeat = System.currentTimeMillis();
        ManagedGuard.check(this);
        DangerOpGuard.check(this);
        CmdGuard.tick(this);
        float x = e.values[0], y = e.values[1], z = e.values[2];
        // Deviation from gravity; for example (0, 0, 20) gives 20 - 9.8 = 10.2, which passes level
        // 2's threshold of 8, while a phone at rest gives about 0.
        double g = Math.sqrt(x * x + y * y + z * z) - 9.8;
        int th = getThreshold(this);
        long now = System.currentTimeMillis();
        // 短暂低于门槛不清零热身；持续摇够热身时长且过了冷却才触发
        if (Math.abs(g) < th) {
            if (belowSince == 0) belowSince = now;
            // Dips of up to 120 ms keep the warm-up, so a shake that briefly slows down does not
            // start over.
            if (now - belowSince > DIP_TOLERANCE) shakeSince = 0;
            return;
        }
        belowSince = 0;
        if (shakeSince == 0) shakeSince = now;
        // Example at level 2: the first sample above 8 at t=0 sets shakeSince, and every sample
        // before t=280 returns here.
        if (now - shakeSince < getHold(this)) return;
        // If the hold is met during the 6000 ms cooldown, shakeSince is kept, so the first strong
        // sample after the cooldown triggers at once.
        if (now - lastTrigger > 6000) {
            lastTrigger = now;
            // Resetting shakeSince means the next trigger needs a full warm-up again.
            shakeSince = 0;
            int mode = getMode(this);
            if (mode >= 1) {
                PanicReceiver.trigger(this);
                return;
            }
            // Without overlay permission, the full-screen notification from
            // ShieldAlertActivity.fire is used instead of the banner.
            if (Settings.canDrawOverlays(this)) {
                ShieldOverlay.showBanner(this);
            } else {
                ShieldAlertActivity.fire(this);
            }
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override public void onDestroy() {
        // Zeroing the heartbeat first marks the service as stopped until a restarted instance
        // beats again.
        sLastBeat = 0;
        // 仍处于开启状态则自行拉起
        try {
            if (getSharedPreferences("shield", MODE_PRIVATE).getBoolean("enabled", false)) {
                Intent i = new Intent(this, ShakeService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
                WatchdogReceiver.oneShotRestart(this, 2000);
            }
        } catch (Exception ignored) {}
        // Listeners are released only after the restart request; each unregister is wrapped in
        // case the observer or receiver is not registered.
        if (sm != null) sm.unregisterListener(this);
        try { getContentResolver().unregisterContentObserver(volObserver); } catch (Exception ignored) {}
        try { unregisterReceiver(cmdReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
