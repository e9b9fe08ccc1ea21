/*
 * The shake response for the 专注 and 极强 modes. onReceive and ShakeService both go through the
 * static trigger, which works on a worker thread: 专注 force-stops every third-party app, 极强
 * freezes them all and posts the freeze notice, and when nothing could be frozen (privilege not
 * ready) it force-stops them as 专注 does and says that freezing needs the privilege. Each outcome
 * is logged and reported with a mini notice on the main thread.
 */
package com.belbevan.shield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/** 专注/极强模式的一键处置。 */
public class PanicReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) { trigger(ctx); }

    static void trigger(Context ctx) {
        final Context c = ctx.getApplicationContext();
        final int mode = ShakeService.getMode(c);
        new Thread(() -> {
            String m;
            int n = mode >= 2 ? FreezeUtil.freezeAllThirdParty(c) : 0;
            if (n > 0) {
                FreezeUtil.notifyFrozenAll(c, n);
                m = "极强模式：已冻结 " + n + " 个第三方应用。请尽快删除病毒应用，点通知可一键恢复";
                ActionLog.log(c, "极强模式·冻结第三方", n + " 个");
            } else {
                FreezeUtil.forceStopThirdParty(c);
                if (mode >= 2) {
                    m = "极强模式：冻结需要特权（Shizuku 授权），这次先强停了全部第三方应用";
                    ActionLog.log(c, "极强模式·强停第三方", "特权未就绪，没能冻结");
                } else {
                    m = "专注模式：已强停全部第三方应用";
                    ActionLog.log(c, "专注模式·强停第三方", "");
                }
            }
            final String msg = m;
            new Handler(Looper.getMainLooper()).post(() -> ShieldOverlay.showMiniNotice(c, msg));
        }).start();
    }
}
