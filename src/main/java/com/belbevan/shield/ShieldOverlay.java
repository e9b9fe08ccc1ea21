/*
 * Shows the shield's overlay cards through WindowManager as TYPE_APPLICATION_OVERLAY windows,
 * built in code. One slot holds the banner or notice now on screen: showBanner offers the
 * daily-mode action for the foreground app and is sticky, so LockWatch's watchdog calls reassert
 * to put it back whenever the slot is empty, until the banner is closed or answered. showNotice
 * holds a text and one button that only takes the notice away (a sticky banner then comes back).
 * showMiniNotice adds a separate small card that removes itself after a few seconds and leaves the
 * slot alone. Without overlay permission every show falls back to a Toast with the text.
 * dailyConfirmYes closes the card and, on a worker thread, takes back the risky permissions of all
 * third-party apps and ends background apps.
 */
package com.belbevan.shield;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 护盾悬浮卡片：摇一摇横幅（常驻）、通知卡、会自己消失的小提示。全部静态，供各守卫直接调用。 */
final class ShieldOverlay {
    /** 正在屏上的横幅或通知卡，及其主按钮；没有时为 null。 */
    private static View view;
    private static Button primaryBtn;
    /** 最近一次显示时记下的应用 Context，供无参的 close/performPrimary/reassert 使用。 */
    private static Context app;
    /** 横幅要常驻：关闭或作答前一直为 true。 */
    private static boolean sticky;

    private ShieldOverlay() {}

    static boolean stickyWanted() { return sticky; }
    static View peekView() { return view; }
    static boolean isShowing() { return view != null; }

    /** 看门狗发现横幅不在屏上时重新挂上。 */
    static void reassert() { if (sticky && app != null) showBanner(app); }

    /** 关掉卡片并结束常驻。 */
    static void close() { sticky = false; remove(); }

    /** 按下当前卡片的主按钮（横幅：立即处置；通知：关掉）。 */
    static void performPrimary() { if (primaryBtn != null) primaryBtn.performClick(); }

    static void showBanner(Context ctx) {
        String text = "前台应用：" + UsageUtil.topApp(ctx) + "\n\n按日常模式处置：收回所有第三方应用的高危权限、结束后台（已画在屏上的锁机窗口会当场消失）。";
        if (show(ctx, "🛡 坤鸽安全护盾", text, "\n\n🔊 连按 2 次「音量+」= 立即处置；连按 3 次「音量-」= 关闭", "立即处置", () -> dailyConfirmYes(app), true)) sticky = true;
    }

    static void showNotice(Context ctx, String text) {
        show(ctx, "🛡 坤鸽安全护盾", text, "", "知道了", ShieldOverlay::remove, false);
    }

    /** 小提示：几秒后自己消失，不占也不替换正在显示的横幅/通知卡。 */
    static void showMiniNotice(Context ctx, String text) {
        if (!Settings.canDrawOverlays(ctx)) { toast(ctx, text); return; }
        try {
            app = ctx.getApplicationContext();
            TextView t = new TextView(app); t.setText(text); t.setTextColor(0xFFECEFF1); t.setTextSize(13);
            t.setPadding(36, 24, 36, 24);
            GradientDrawable bg = new GradientDrawable(); bg.setColor(0xF01E2A38); bg.setCornerRadius(24); t.setBackground(bg);
            // 不抢焦点也不挡触摸，只是看一眼的提示。
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(-2, -2, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; lp.y = 120;
            final WindowManager w = wm();
            w.addView(t, lp);
            new Handler(Looper.getMainLooper()).postDelayed(() -> { try { w.removeView(t); } catch (Exception ignored) {} }, 3500);
        } catch (Exception ignored) {}
    }

    /**
     * 日常模式处置（横幅主按钮、InterveneActivity 的「允许」）：先关卡片，再在后台线程收回全部第三方应用的
     * 高危权限并结束后台，最后回主线程报结果。
     */
    static void dailyConfirmYes(Context ctx) {
        final Context c = ctx.getApplicationContext();
        close();
        new Thread(() -> {
            int n = 0;
            for (PackageInfo pi : FreezeUtil.thirdParty(c)) { ManagedGuard.revokeHighRiskPerms(c, pi.packageName); n++; }
            BackgroundKiller.killAll(c);
            // revokeHighRiskPerms 在特权没连上时什么也不做，所以提示要照实说。
            String m = AdbShell.ready() ? "已收回 " + n + " 个第三方应用的高危权限，后台已结束" : "后台已结束；特权未就绪，高危权限没能收回";
            ActionLog.log(c, "日常模式处置", m);
            new Handler(Looper.getMainLooper()).post(() -> showMiniNotice(c, "🛡 " + m));
        }).start();
    }

    /**
     * 建一张卡片放进唯一的槽位（替换正在显示的那张）。没有悬浮窗权限时退回 Toast 并返回 false；addView 失败时
     * 槽位保持为空，常驻横幅会由看门狗再试。
     */
    private static boolean show(Context ctx, String title, String text, String hint, String primary, Runnable onPrimary, boolean withClose) {
        if (!Settings.canDrawOverlays(ctx)) { toast(ctx, text); return false; }
        app = ctx.getApplicationContext();
        remove();
        try {
            FrameLayout root = new FrameLayout(app); root.setBackgroundColor(0x66000000);
            root.setPadding(56, 0, 56, 0);
            LinearLayout card = new LinearLayout(app); card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundColor(0xF51E2A38); card.setPadding(48, 36, 48, 36);
            root.addView(card);
            TextView t = new TextView(app); t.setText(title); t.setTextColor(0xFFFFD54F);
            t.setTextSize(18); t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD); card.addView(t);
            TextView body = new TextView(app); body.setText(text + hint);
            body.setTextColor(0xFFECEFF1); body.setTextSize(14); body.setPadding(0, 16, 0, 16); card.addView(body);
            LinearLayout btns = new LinearLayout(app); btns.setOrientation(LinearLayout.HORIZONTAL);
            Button p = new Button(app); p.setText(primary); p.setBackgroundColor(0xFF3E6B4F); p.setTextColor(-1);
            p.setOnClickListener(v -> onPrimary.run()); btns.addView(p);
            if (withClose) {
                Button x = new Button(app); x.setText("关闭"); x.setBackgroundColor(0xFF37474F); x.setTextColor(-1);
                x.setOnClickListener(v -> close()); btns.addView(x);
            }
            card.addView(btns);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(-1, -2, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.CENTER;
            wm().addView(root, lp);
            view = root; primaryBtn = p;
        } catch (Exception ignored) {}
        return true;
    }

    /** 只把卡片拿下来，不改常驻标记；removeView 失败也照样清空槽位。 */
    private static void remove() {
        try { if (view != null) wm().removeView(view); } catch (Exception ignored) {}
        view = null; primaryBtn = null;
    }

    private static WindowManager wm() { return (WindowManager) app.getSystemService(Context.WINDOW_SERVICE); }

    private static void toast(Context ctx, String text) {
        try { Toast.makeText(ctx, text, Toast.LENGTH_LONG).show(); } catch (Exception ignored) {}
    }
}
