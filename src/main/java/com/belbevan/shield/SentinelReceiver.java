/*
 * Listens for package install and removal broadcasts and passes the package name to CmdGuard. It
 * skips the install broadcast sent during an in-place update. A removal is always forwarded
 * together with its replacing flag.
 */
package com.belbevan.shield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 护盾哨兵：监听应用安装/卸载广播，交给 CmdGuard 处理。
 * 替换升级（REPLACING）的安装广播不算新装，直接忽略。
 */
public class SentinelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String action = intent.getAction();
            // Package broadcasts carry a package: URI whose scheme-specific part is the package
            // name; without one there is nothing to pass on.
            String pkg = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
            if (pkg == null || pkg.isEmpty()) return;
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (replacing) return;
                CmdGuard.onInstalled(ctx, pkg);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // Removals are forwarded even during an update; CmdGuard gets the flag so it can
                // tell the two cases apart.
                CmdGuard.onUninstalled(ctx, pkg, replacing);
            }
        } catch (Exception ignored) {}
    }
}
