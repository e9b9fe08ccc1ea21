/*
 * Tells whether a package may draw overlays, by checking the SYSTEM_ALERT_WINDOW app-op for that
 * package's own uid. An unknown package, or any failed lookup, counts as not allowed.
 */
package com.belbevan.shield;

import android.app.AppOpsManager;
import android.content.Context;

/** 悬浮窗权限判定。 */
final class ExtremeMode {
    private ExtremeMode() {}

    /** 该应用的悬浮窗 AppOps 为 MODE_ALLOWED 才算有；查不到的包返回 false。 */
    static boolean hasOverlayPerm(Context ctx, String pkg) {
        try {
            int uid = ctx.getPackageManager().getApplicationInfo(pkg, 0).uid;
            AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }
}
