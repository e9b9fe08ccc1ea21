/*
 * Calls killBackgroundProcesses for every installed package except this app and those in the
 * "whitelist" string set stored in the "shield" preferences. isWhitelisted reads the same set for
 * a single package. killAll swallows all exceptions, so a failure partway through leaves the
 * remaining packages untouched.
 */
package com.belbevan.shield;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 后台清理：结束除白名单外应用进程的后台运行。失败则静默。
 */
public class BackgroundKiller {

    static void killAll(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("shield", Context.MODE_PRIVATE);
            Set<String> wl = sp.getStringSet("whitelist", Collections.emptySet());
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager pm = ctx.getPackageManager();

            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo pi : packages) {
                String pkg = pi.packageName;
                // This app's own package is always skipped, whether whitelisted or not.
                if (pkg.equals("com.belbevan.shield")) continue;
                if (wl.contains(pkg)) continue;
                // 杀后台进程
                am.killBackgroundProcesses(pkg);
            }
        } catch (Exception ignored) {}
    }

    static boolean isWhitelisted(Context ctx, String pkg) {
        SharedPreferences sp = ctx.getSharedPreferences("shield", Context.MODE_PRIVATE);
        // A missing set reads as empty, so every package counts as not whitelisted.
        return sp.getStringSet("whitelist", Collections.emptySet()).contains(pkg);
    }
}
