/*
 * Starts this app's services after boot, including the QUICKBOOT_POWERON action, or after this
 * app's package is replaced, but only while the "enabled" preference is true. RestoreService
 * starts when FreezeUtil reports a non-empty frozen list, and ShakeService always starts. On
 * Android O and later both go through startForegroundService, and startService is used before
 * that.
 */
package com.belbevan.shield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 开机/应用更新后：主开关开启时，若有冻结名单则启动恢复服务，
 * 并启动摇一摇前台服务。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        boolean bootOrUpdate = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!bootOrUpdate) return;

        SharedPreferences sp = ctx.getSharedPreferences("shield", Context.MODE_PRIVATE);
        // Defaults to false, so nothing starts until the switch has been turned on.
        if (!sp.getBoolean("enabled", false)) return;

        // 有冻结名单时启动恢复服务
        if (!FreezeUtil.frozenList(ctx).isEmpty()) {
            Intent restore = new Intent(ctx, RestoreService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(restore);
            else ctx.startService(restore);
        }

        Intent svc = new Intent(ctx, ShakeService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
        else ctx.startService(svc);
    }
}
