/*
 * Keeps the "managed_pkgs" set in the "shield" preferences and force-stops any managed package
 * that reaches the foreground. check is the polling entry point and is throttled to one run per
 * 500 ms; LockWatch's window events call instantKick directly. Both paths end in
 * killBackgroundProcesses plus "am force-stop" through AdbShell, then a one-time permission
 * revocation and a notice limited per package. restorePerms undoes the revocation and removes the
 * package from the revoked set, so a later kick revokes again. All state here is static and lasts
 * only as long as the process.
 */
package com.belbevan.shield;

import android.content.Context;

/** 已管控应用清单 + 一露头即强退（后台 usage 轮询 / 无障碍窗口事件双向命中）。 */
final class ManagedGuard {
    private ManagedGuard() {}

    static void manage(Context ctx, String pkg) {
        try {
            android.content.SharedPreferences sp = ctx.getSharedPreferences("shield", android.content.Context.MODE_PRIVATE);
            // The set from getStringSet must not be modified in place, so a copy is edited and
            // written back whole.
            java.util.Set<String> m = new java.util.HashSet<>(sp.getStringSet("managed_pkgs", java.util.Collections.emptySet()));
            m.add(pkg); sp.edit().putStringSet("managed_pkgs", m).apply();
        } catch (Exception ignored) {}
    }

    static void unmanage(Context ctx, String pkg) {
        try {
            android.content.SharedPreferences sp = ctx.getSharedPreferences("shield", android.content.Context.MODE_PRIVATE);
            java.util.Set<String> m = new java.util.HashSet<>(sp.getStringSet("managed_pkgs", java.util.Collections.emptySet()));
            // Writes only when the package was present, so unmanaging an unknown package changes
            // nothing.
            if (m.remove(pkg)) sp.edit().putStringSet("managed_pkgs", m).apply();
        } catch (Exception ignored) {}
    }

    private static long lastCheck;

    /** 提示去重：同一应用5秒内只提示一次；permsRevoked 记录已收回过权限的包。 */
    private static String lastShown = ""; private static long lastShownAt = 0; private static final java.util.Set<String> permsRevoked = new java.util.HashSet<>();

    /** 收回高危权限（通讯录、定位）并拒绝悬浮窗与使用情况访问；本应用与受保护包除外，每个包只收一次。 */
    static void revokeHighRiskPerms(Context ctx, String pkg) {
        if (pkg == null || pkg.equals(ctx.getPackageName()) || PanicFlow.PROTECTED.contains(pkg)) return;
        // add() returns false for a package already present, so it also marks the package as done
        // before any command runs; when AdbShell is not ready, nothing is marked and a later kick
        // tries again.
        if (!AdbShell.ready() || !permsRevoked.add(pkg)) return;
        String[] runtimePerms = { "android.permission.READ_CONTACTS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
        for (String p : runtimePerms) AdbShell.run("pm revoke " + pkg + " " + p);
        AdbShell.run("appops set " + pkg + " SYSTEM_ALERT_WINDOW deny");
        AdbShell.run("appops set " + pkg + " PACKAGE_USAGE_STATS deny");
    }

    /** 用户解除管控时：重新授予申请过的危险权限并复位 AppOps，回到没被管控的状态。 */
    static String restorePerms(Context ctx, String pkg) {
        if (!AdbShell.ready()) return "特权没连上，先去「特权」页把特权配对好再试";
        android.content.pm.PackageInfo info = null;
        // GET_PERMISSIONS is needed to fill requestedPermissions; if the lookup fails, only the
        // appops reset runs and the count stays 0.
        try { info = ctx.getPackageManager().getPackageInfo(pkg, android.content.pm.PackageManager.GET_PERMISSIONS); } catch (Exception ignored) {}
        int restored = 0;
        try {
            if (info != null && info.requestedPermissions != null) for (String p : info.requestedPermissions) {
                if (p == null) continue;
                // 悬浮窗与使用情况访问由下面的 appops reset 复位
                if (p.equals("android.permission.SYSTEM_ALERT_WINDOW") || p.equals("android.permission.PACKAGE_USAGE_STATS")) continue;
                try { android.content.pm.PermissionInfo pi = ctx.getPackageManager().getPermissionInfo(p, 0);
                    // Only dangerous permissions are granted back, and each grant command issued
                    // adds one, e.g. an app requesting contacts, camera and internet counts 2.
                    if ((pi.protectionLevel & android.content.pm.PermissionInfo.PROTECTION_DANGEROUS) != 0) { AdbShell.run("pm grant " + pkg + " " + p); restored++; } } catch (Exception ignored) {}
            }
            // 把该包所有 AppOps 复位到系统默认
            AdbShell.run("appops reset " + pkg);
            // Forgetting the package lets revokeHighRiskPerms act on it again if it is managed
            // later.
            permsRevoked.remove(pkg);
        } catch (Exception e) { return "恢复出错了，再试一次"; }
        return "已恢复 " + restored + " 项权限，悬浮窗等特殊权限也已复位";
    }

    static void check(Context ctx) {
        long now = System.currentTimeMillis();
        // Calls within 500 ms of the last run that passed are dropped, e.g. calls at 0, 300 and
        // 600 ms run only at 0 and 600.
        if (now - lastCheck < 500) return;
        lastCheck = now;
        try {
            android.content.SharedPreferences sp = ctx.getSharedPreferences("shield", android.content.Context.MODE_PRIVATE);
            java.util.Set<String> managed = sp.getStringSet("managed_pkgs", java.util.Collections.emptySet());
            if (managed.isEmpty()) return;
            String top = UsageUtil.topApp(ctx);
            // Only the foreground package is checked, so managed apps running in the background
            // are left alone here.
            if (top == null || !managed.contains(top)) return;
            instantKick(ctx, top);
        } catch (Exception ignored) {}
    }

    static void instantKick(Context ctx, String pkg) {
        long now = System.currentTimeMillis();
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(pkg);
            AdbShell.run("am force-stop " + pkg);
            revokeHighRiskPerms(ctx, pkg); // 强退同时收回高危权限
            // The notice shows for a new package or after 5 s, e.g. the same app kicked at 0, 3
            // and 6 s gets notices at 0 and 6 s only.
            if (!pkg.equals(lastShown) || now - lastShownAt > 5000) {
                lastShown = pkg; lastShownAt = now;
                String label = pkg;
                // Uses the package name when the label lookup fails.
                try { label = String.valueOf(ctx.getPackageManager().getApplicationLabel(ctx.getPackageManager().getApplicationInfo(pkg, 0))); } catch (Exception ignored) {}
                ShieldOverlay.showNotice(ctx, "🚫 管控拦截：刚点开就被驳回\n「" + label + "」在青岚安全护盾管控中，已被强制退出，后台已清、高危权限已收回（数据没动）。要解除请到护盾的软件列表。");
            }
        } catch (Exception ignored) {}
    }
}
