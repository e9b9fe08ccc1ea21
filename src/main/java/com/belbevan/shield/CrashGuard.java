/*
 * Records a throwable caught by a screen: it goes to the system log with its stack trace and to
 * ActionLog, so the error shows in the record of ManagedActivity (管控中心).
 */
package com.belbevan.shield;

import android.content.Context;
import android.util.Log;

/** 出错记录：写系统日志 + 处置记录。 */
final class CrashGuard {
    private CrashGuard() {}

    static void record(Context ctx, Throwable t) {
        String where = ctx.getClass().getSimpleName();
        Log.e("Shield", "出错：" + where, t);
        ActionLog.log(ctx, "出错记录", where + "：" + t);
    }
}
