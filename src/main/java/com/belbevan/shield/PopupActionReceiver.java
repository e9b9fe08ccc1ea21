/*
 * Receives the tap on the freeze notice. On com.belbevan.shield.UNFREEZE_ALL it keeps the broadcast
 * alive with goAsync and runs restoreAll, which FreezeAlertActivity's restore button also uses:
 * FreezeUtil.restoreAll on a worker thread, then a Toast on the main thread in the words of
 * ManagedActivity's restore button (ManagedActivity.restoreMessage).
 */
package com.belbevan.shield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** 冻结通知的动作：一键恢复全部。 */
public class PopupActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        if (!"com.belbevan.shield.UNFREEZE_ALL".equals(intent.getAction())) return;
        // 直接调用 onReceive（不经系统投递）时没有 PendingResult，goAsync 返回 null。
        final PendingResult pr = goAsync();
        restoreAll(ctx, () -> { if (pr != null) pr.finish(); });
    }

    /** 后台线程一键恢复，回主线程用管控中心「全部解冻恢复」的原话报结果，最后调用 done（可为 null）。 */
    static void restoreAll(Context ctx, Runnable done) {
        final Context c = ctx.getApplicationContext();
        new Thread(() -> {
            int n = 0, fail = 0;
            try { int[] r = FreezeUtil.restoreAll(c); n = r[0]; fail = r[1]; } catch (Exception ignored) {}
            final boolean fb = FreezeUtil.lastRestoreUsedFallback;
            final int fn = n, ffail = fail;
            new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(c, ManagedActivity.restoreMessage(fn, ffail, fb), Toast.LENGTH_LONG).show());
            if (done != null) done.run();
        }).start();
    }
}
