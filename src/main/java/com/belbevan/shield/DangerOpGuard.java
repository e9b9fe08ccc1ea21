/*
 * Watches the foreground app and steps in when a non-system app reaches an installer or
 * uninstaller screen, or when its code is found to hold flagged behaviour. check is the entry
 * point and is throttled. It records the last third-party package in front, so that a later
 * installer screen is blamed on that package. Verdicts come from ThreatScan and are kept as clean
 * or dangerous marks, and unmarked packages are scanned on one background thread. Any hit
 * force-stops the package and shows a single overlay. Its buttons either allow the package once or
 * kill all third-party background work and open MainActivity.
 */
package com.belbevan.shield;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 前台是第三方应用或安装/卸载界面时弹确认框；拒绝则强杀并退回主界面。 */
final class DangerOpGuard {
    /**
     * The overlay now on screen. While it is non-null, askDanger shows nothing else until close
     * clears it.
     */
    private static View dialogView;
    /**
     * lastCheck throttles check. lastShown and lastShownAt stop repeat prompts for the same
     * package within 5 seconds.
     */
    private static long lastCheck = 0, lastShownAt = 0;
    private static String lastShown = "";
    /**
     * Packages approved with the allow-once button. Nothing in this class removes entries, so
     * approval lasts while this static set lives.
     */
    private static final java.util.Set<String> allowOnce = new java.util.HashSet<>();
    /**
     * The last third-party package seen in front that passed the home and input-method filters. It
     * is the one blamed when an installer screen appears.
     */
    private static String lastThird = null;

    /** 壳自己发起卸载的时间窗，窗内不拦停 */
    private static long lastSelfUninstall = 0;

    private DangerOpGuard() {}

    /** 标记"现在发起的是壳自己的卸载" */
    static void markSelfUninstall() { lastSelfUninstall = System.currentTimeMillis(); }

    /**
     * True for 60 seconds after markSelfUninstall. For example, a mark at t=0 gives false again
     * from t=60000 ms.
     */
    static boolean selfUninstallWindow() { return System.currentTimeMillis() - lastSelfUninstall < 60000; }

    /**
     * A single worker thread, so scans run one at a time and off the caller's thread.
     */
    private static final java.util.concurrent.ExecutorService scanExec = java.util.concurrent.Executors.newSingleThreadExecutor();

    static void check(Context ctx) {
        long now = System.currentTimeMillis();
        // Calls within 1200 ms of the last accepted one are dropped. For calls at 0, 800 and 1300
        // ms, only 0 and 1300 go on.
        if (now - lastCheck < 1200) return;
        lastCheck = now;
        try {
            String top = UsageUtil.topApp(ctx);
            // An unknown, missing or own-package foreground gives nothing to judge.
            if (top == null || top.startsWith("未知") || top.equals(ctx.getPackageName())) return;
            if (isInstallerUi(top)) {
                if (now - lastSelfUninstall < 60000) return;  // 壳自己发起的卸载, 不拦
                // 安装/卸载界面由上一个第三方应用拉起 → 强杀它并弹确认框
                if (lastThird != null && !lastThird.equals(ctx.getPackageName())) {
                    stopThird(ctx, lastThird);
                    // Prompt again only for a different package or after 5 seconds. The force-stop
                    // above still runs on every pass.
                    if (!lastShown.equals(lastThird) || now - lastShownAt > 5000) {
                        lastShown = lastThird; lastShownAt = now;
                        askDanger(ctx, lastThird, "它正在打开系统的删除/安装界面，可能想卸载或动你手机里的应用。\n若是想删护盾，拒绝会同时清杀全部第三方后台。");
                    }
                }
                // Installer screens never reach the third-party path, so they never overwrite
                // lastThird.
                return;
            }
            if (!isThirdParty(ctx, top)) return;
            // The home launcher and input method are skipped before lastThird is set, so they are
            // never the blamed package.
            if (FreezeUtil.isHome(ctx, top) || FreezeUtil.isIme(ctx, top)) return;
            lastThird = top;
            // A package allowed once is still recorded as lastThird, so it can still be blamed for
            // a later installer screen.
            if (allowOnce.contains(top)) return;
            // Cached verdicts skip rescanning. A package marked clean is never scanned again here.
            if (ThreatScan.isMarkedClean(ctx, top)) return;
            if (ThreatScan.isMarkedDangerous(ctx, top)) {
                if (!lastShown.equals(top) || now - lastShownAt > 5000) {
                    lastShown = top; lastShownAt = now;
                    stopThird(ctx, top);
                    askDanger(ctx, top, "它的代码里查出了锁机/木马/格机类恶意行为特征，建议处理。\n点「仅同意一次」放行这一次，拒绝则清杀全部第三方后台。");
                }
                return;
            }
            // Each check that reaches this point queues a scan, so the same package can be queued
            // again until a mark is stored.
            scanExec.execute(() -> {
                String hit = ThreatScan.findLockCode(ctx, top);
                // A finding counts only if isPrivilegedFor also holds for it. Otherwise the
                // package is marked clean.
                if (hit != null && !ThreatScan.isPrivilegedFor(ctx, top, hit)) hit = null;
                if (hit != null) {
                    ThreatScan.markDangerous(ctx, top);
                    stopThird(ctx, top);
                    // The overlay must be added on the main thread, not on this scan worker.
                    final String found = hit;
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                        askDanger(ctx, top, "它的代码里查出了锁机/木马/格机类恶意行为特征（" + found + "）。\n点「仅同意一次」放行这一次，拒绝则清杀全部第三方后台。"));
                } else {
                    ThreatScan.markClean(ctx, top);
                }
            });
        } catch (Exception ignored) {}
    }

    private static boolean isInstallerUi(String pkg) {
        // Matches by substring of the package name, so any package containing one of these
        // fragments counts.
        return pkg.contains("packageinstaller") || pkg.contains("package_installer") || pkg.contains("appinstaller") || pkg.contains("uninstaller");
    }

    /** APK 不在系统分区路径下即视为第三方 */
    private static boolean isThirdParty(Context ctx, String pkg) {
        try {
            android.content.pm.ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            String dir = ai.sourceDir;  // 只看 APK 物理路径
            // A missing path, and any lookup failure in the catch, both count as third-party.
            if (dir == null) return true;
            // A prefix test on the path: /data/app/... is third-party, while /product/app/... is
            // not.
            if (dir.startsWith("/system") || dir.startsWith("/system_ext") || dir.startsWith("/product")
                    || dir.startsWith("/vendor") || dir.startsWith("/apex") || dir.startsWith("/odm")) return false;
            return true;
        } catch (Exception e) { return true; }
    }

    /**
     * Kills background processes, then force-stops through a shell. Failures are swallowed so
     * callers carry on.
     */
    private static void stopThird(Context ctx, String pkg) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(pkg);
            AdbShell.run("am force-stop " + pkg);
        } catch (Exception ignored) {}
    }

    private static void askDanger(Context ctx, String pkg, String op) {
        try {
            // Returns silently without overlay permission or while a dialog is open, so a second
            // alert is dropped, not queued.
            if (!Settings.canDrawOverlays(ctx)) return;
            if (dialogView != null) return;
            String nameTmp = pkg;
            // Falls back to the package name if the label lookup fails.
            try { PackageManager pm = ctx.getPackageManager(); nameTmp = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))); } catch (Exception ignored) {}
            final String name = nameTmp;
            final WindowManager w = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // With no flags, the overlay takes focus and touches.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, type, 0, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.CENTER;
            FrameLayout root = new FrameLayout(ctx); root.setBackgroundColor(0x66000000);
            root.setPadding(56, 0, 56, 0);
            LinearLayout card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundColor(0xF51E2A38); card.setPadding(48, 36, 48, 36);
            root.addView(card);
            TextView title = new TextView(ctx); title.setText("⚠️ 危险操作拦截"); title.setTextColor(0xFFFFD54F);
            title.setTextSize(18); title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD); card.addView(title);
            TextView body = new TextView(ctx); body.setText("是否同意「" + name + "」(" + pkg + ") 执行危险操作吗？\n（" + op + "）\n\n此操作可能导致应用损坏。\n点「仅同意一次」前它已被强制停止，同意后会帮你重新拉起；拒绝则继续拦截。");
            body.setTextColor(0xFFECEFF1); body.setTextSize(14); body.setPadding(0, 16, 0, 16); card.addView(body);
            LinearLayout btns = new LinearLayout(ctx); btns.setOrientation(LinearLayout.HORIZONTAL);
            Button once = new Button(ctx); once.setText("仅同意一次"); once.setBackgroundColor(0xFF3E6B4F); once.setTextColor(Color.WHITE);
            Button no = new Button(ctx); no.setText("拒绝"); no.setBackgroundColor(0xFFB0392F); no.setTextColor(Color.WHITE);
            btns.addView(once); btns.addView(no); card.addView(btns);
            // If addView throws, the catch resets dialogView so later dialogs are not blocked.
            dialogView = root; w.addView(dialogView, lp);
            once.setOnClickListener(v -> {
                allowOnce.add(pkg); close(ctx);
                // The monkey command starts the package's launcher activity once, after the
                // overlay is closed.
                AdbShell.run("monkey -p " + pkg + " -c android.intent.category.LAUNCHER 1");
                ShieldOverlay.showMiniNotice(ctx, "本次放行「" + name + "」，已帮你重新打开。下次运行会再次询问。");
            });
            no.setOnClickListener(v -> {
                close(ctx);
                stopThird(ctx, pkg);
                UsageUtil.killAllThird(ctx, true);
                // NEW_TASK is needed because ctx may not be an Activity.
                try { Intent home = new Intent(ctx, MainActivity.class); home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP); ctx.startActivity(home); } catch (Exception ignored) {}
                ShieldOverlay.showMiniNotice(ctx, "已拒绝「" + name + "」的危险操作，全部第三方后台已清杀，拦截生效中。");
            });
        } catch (Exception e) { dialogView = null; }
    }
    /**
     * dialogView is cleared even when removeView fails, so a new dialog can still appear.
     */
    private static void close(Context ctx) {
        try { if (dialogView != null) { WindowManager w = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE); w.removeView(dialogView); } } catch (Exception ignored) {}
        dialogView = null;
    }
}
