/*
 * The command gate for package changes. onInstalled checks a newly installed app: a known locker
 * or a certain hit in YouLongVirusDb is managed at once, logged and told; a suspect hit is only
 * logged and told, with advice to check it in 拆包安检. onUninstalled drops a really removed
 * package from frozen_pkgs and managed_pkgs and logs whether the shield started the removal;
 * updates change nothing. tick, throttled to one run per 3 seconds, reads the suspended
 * non-system packages into the set suspendedSet returns (null before the first tick) and logs a
 * package newly suspended that FreezeUtil did not record, since another program suspended it.
 */
package com.belbevan.shield;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

/** 命令闸：新装病毒自动管控、卸载清记录、发现别的程序偷偷挂起应用。 */
final class CmdGuard {
    private CmdGuard() {}

    private static volatile Set<String> suspended; // 上次巡检时被挂起的非系统包；首次巡检前为 null
    private static long lastTick = 0;

    static void onInstalled(Context ctx, String pkg) {
        String label = null;
        try { PackageManager pm = ctx.getPackageManager(); label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(); } catch (Exception ignored) {}
        String name = "「" + (label != null ? label : pkg) + "」(" + pkg + ")";
        if (VirusSignatures.isKnownLocker(pkg) || YouLongVirusDb.certainHit(ctx, pkg, label)) {
            ManagedGuard.manage(ctx, pkg);
            ActionLog.log(ctx, "新装病毒·已自动管控", name);
            ShieldOverlay.showNotice(ctx, "🛡 刚安装的" + name + "是已知病毒，已自动管控：它一打开就会被强制退出。\n建议尽快卸载；要解除请到「管控中心」。");
        } else if (YouLongVirusDb.suspectHit(ctx, pkg, label) || VirusSignatures.keywordHit(label, pkg)) {
            ActionLog.log(ctx, "新装可疑应用", name);
            ShieldOverlay.showNotice(ctx, "⚠️ 刚安装的" + name + "有可疑特征。\n建议先到「拆包安检」检查一遍再打开。");
        }
    }

    static void onUninstalled(Context ctx, String pkg, boolean replacing) {
        if (pkg == null || replacing) return; // 升级替换不算卸载
        FreezeUtil.removeFrozen(ctx, pkg);
        ManagedGuard.unmanage(ctx, pkg);
        if (DangerOpGuard.selfUninstallWindow()) ActionLog.log(ctx, "护盾发起的卸载", pkg);
        else ActionLog.log(ctx, "应用被卸载", pkg + "（非护盾发起）");
    }

    static void tick(Context ctx) {
        long now = System.currentTimeMillis();
        if (now - lastTick < 3000) return;
        lastTick = now;
        Set<String> cur = new HashSet<>();
        try {
            for (ApplicationInfo ai : ctx.getPackageManager().getInstalledApplications(0))
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (ai.flags & ApplicationInfo.FLAG_SUSPENDED) != 0) cur.add(ai.packageName);
        } catch (Exception e) { return; }
        Set<String> before = suspended, frozen = FreezeUtil.frozenList(ctx);
        for (String p : cur)
            if ((before == null || !before.contains(p)) && !frozen.contains(p))
                ActionLog.log(ctx, "应用被其他程序挂起", p + "（不是护盾冻结的，可在「管控中心」一键恢复）");
        suspended = cur;
    }

    static Set<String> suspendedSet() { return suspended; }
}
