/*
 * Reads the app that last came to the foreground from the usage events of the last few minutes,
 * and clears third-party apps. topApp keeps the last package that resumed or moved to the
 * foreground, this app included; when there is none, or usage access is missing, it returns a
 * text starting with "未知". killAllThird force-stops every third-party app through FreezeUtil, or
 * only ends background processes through BackgroundKiller.
 */
package com.belbevan.shield;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

/** 前台应用查询 + 清杀第三方后台。 */
final class UsageUtil {
    private UsageUtil() {}

    /** 最近来到前台的包名（本应用也算，调用方自己跳过）；查不到时返回以「未知」开头的文字。 */
    static String topApp(Context ctx) {
        try {
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents ev = usm.queryEvents(now - 5 * 60_000, now);
            UsageEvents.Event e = new UsageEvents.Event();
            String last = null;
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e);
                if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED || e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    last = e.getPackageName();
            }
            // 没授「使用情况访问」时系统通常只返回空事件，也落到这里
            return last != null ? last : "未知（最近没有应用来到前台，或缺少「使用情况访问」权限）";
        } catch (Exception e) {
            return "未知（需要「使用情况访问」权限才能查看）";
        }
    }

    /** 清杀全部第三方：force 时逐个 force-stop，否则只结束后台。 */
    static void killAllThird(Context ctx, boolean force) {
        if (force) FreezeUtil.forceStopThirdParty(ctx);
        else BackgroundKiller.killAll(ctx);
    }
}
