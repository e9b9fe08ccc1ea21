/*
 * Runs as a foreground service with a silent, minimum-importance ongoing notification. While it
 * runs, it checks every 20 seconds whether ShakeService is alive and starts it again when the
 * "enabled" flag in the "shield" preferences is on. The check loop lives on a main-thread Handler:
 * onStartCommand starts it once, each tick re-posts itself, and onDestroy removes it. ensure is
 * the entry point, and it starts this service only when that flag is set.
 */
package com.belbevan.shield;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** 坤鸽安全护盾·在岗：常驻前台通知 + 心跳，保护开着时定期检查 ShakeService，没在跑就拉起。 */
public class GuardKeepService extends android.app.Service {

	private static final String CHANNEL = "guard_keep";
	/**
	 * Used as the delay for both the first tick and every repeat.
	 */
	private static final long CHECK_MS = 20_000;

	/** ShakeService 不在运行时把它拉回来。要开着保护才拉、没开就静默。 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Stops onStartCommand from posting a second copy of tick when the service is started again
	 * while it is already running.
	 */
	private boolean looping = false;

	private final Runnable tick = new Runnable() {
		@Override public void run() {
			try {
				SharedPreferences sp = getSharedPreferences("shield", MODE_PRIVATE);
				boolean enabled = sp.getBoolean("enabled", false);
				if (enabled && !isServiceRunning(ShakeService.class)) {
					Intent s = new Intent(GuardKeepService.this, ShakeService.class);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(s);
					else startService(s);
				}
			} catch (Exception ignored) {}
			// Re-posted outside the try block, so the loop keeps going even after a failed check
			// or a failed start.
			handler.postDelayed(this, CHECK_MS);
		}
	};

	private boolean isServiceRunning(Class<?> cls) {
		try {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (am == null) return false;
			// Scans up to 200 running services and matches by class name; on newer Android this
			// list may only contain the app's own services.
			for (ActivityManager.RunningServiceInfo s : am.getRunningServices(200)) {
				if (cls.getName().equals(s.service.getClassName())) return true;
			}
		} catch (Exception ignored) {}
		return false;
	}

	@Override public void onCreate() {
		super.onCreate();
		NotificationManager nm = getSystemService(NotificationManager.class);
		// Minimum importance with no sound or vibration keeps the required foreground notice out
		// of the way.
		NotificationChannel ch = new NotificationChannel(CHANNEL, "护盾在岗", NotificationManager.IMPORTANCE_MIN);
		ch.setDescription("后台守护通道，保持护盾常驻");
		ch.setSound(null, null);
		ch.enableVibration(false);
		nm.createNotificationChannel(ch);
		Notification n = new Notification.Builder(this, CHANNEL)
			.setContentTitle("坤鸽安全护盾·在岗")
			.setContentText("守护服务保持运行中，无需操作")
			.setSmallIcon(R.drawable.ic_shield_notify)
			.setOngoing(true)
			.build();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			// 指定前台服务类型 specialUse
			startForeground(2, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else startForeground(2, n);
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the new instance
	 * starts with looping false, so the loop starts again.
	 */
	@Override public int onStartCommand(Intent i, int f, int s) {
		if (!looping) {
			looping = true;
			handler.postDelayed(tick, CHECK_MS);   // 在岗心跳：兜底拉回 ShakeService
		}
		return START_STICKY;
	}

	@Override public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(tick);
		looping = false;
	}

	@Override public IBinder onBind(Intent intent) { return null; }

	/** 只在「保护已开」时拉起前台守护。 */
	static void ensure(Context ctx) {
		try {
			SharedPreferences sp = ctx.getSharedPreferences("shield", Context.MODE_PRIVATE);
			if (!sp.getBoolean("enabled", false)) return;   // 没开保护不拉起
			Intent i = new Intent(ctx, GuardKeepService.class);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) ctx.startForegroundService(i);
			else ctx.startService(i);
		} catch (Exception ignored) {}
	}
}
