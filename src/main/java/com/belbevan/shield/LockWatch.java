/*
 * An accessibility service that watches key presses and window events to react to apps that try to
 * trap the user. Volume presses are counted only while ShieldOverlay is showing: two quick
 * volume-up presses trigger its primary action, and three quick volume-down presses close it. Five
 * Back presses within a minute in the same foreground app hand that package to onStuck, which
 * scans it on a worker thread and, if it finds privileged lock code, opens LockHijackActivity on
 * the main thread. Window events from packages in the "managed_pkgs" set go straight to
 * ManagedGuard.instantKick. Every key event is passed on, because onKeyEvent always returns false.
 */
package com.belbevan.shield;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LockWatch extends AccessibilityService {

    /**
     * Set on connect and cleared on destroy, so get() returns null and running() returns false
     * whenever no service is connected.
     */
    private static LockWatch instance;
    public static LockWatch get() { return instance; }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        // 音量键始终监听：仅在弹窗显示时才触发动作，平日绝不拦截音量
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            // Key filtering must be on for onKeyEvent to receive volume and Back keys; the flag is
            // added only when missing, and a failure is swallowed so the watchdog still starts.
            if (info != null && (info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) == 0) {
                info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
                setServiceInfo(info);
            }
        } catch (Exception ignored) {}
        startWatchdog();
    }

    public static boolean running() { return instance != null; }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points here, so an older instance being
        // destroyed cannot wipe a newer connected one.
        if (instance == this) instance = null;
        wd.removeCallbacksAndMessages(null); wdOn = false;   // 服务没了，守护也停
        super.onDestroy();
    }

    // ── 守护复活：需要常驻的弹窗视图丢失时重新挂上 ──
    private final Handler wd = new Handler(Looper.getMainLooper());
    private boolean wdOn = false;
    private void startWatchdog() {
        // wdOn keeps a repeated onServiceConnected on the same instance from scheduling a second
        // loop.
        if (wdOn) return; wdOn = true;
        wd.postDelayed(new Runnable() { public void run() {
            try { if (ShieldOverlay.stickyWanted() && ShieldOverlay.peekView() == null) ShieldOverlay.reassert(); } catch (Exception ignored) {}
            // Re-posts itself every 800 ms even after an exception, until onDestroy removes the
            // callback.
            wd.postDelayed(this, 800);
        }}, 800);
    }

    // 最近一次音量键按下的时间
    private static volatile long lastVolumeKeyAt = 0;
    /**
     * Stamped with elapsedRealtime on every volume press, whether or not the overlay is showing,
     * so callers must compare against the same clock.
     */
    public static long lastVolumeKeyAt() { return lastVolumeKeyAt; }
    // 弹窗显示时：连按2次音量+ = 主按钮；连按3次音量- = 强制关闭
    private static int volDownCount = 0; private static long lastVolDown = 0;
    private static int volUpCount = 0;   private static long lastVolUp = 0;

    // ── 按键监听 ──
    @Override
    protected boolean onKeyEvent(android.view.KeyEvent e) {
        // Only key-down events are counted, so one press and its release count once.
        if (e.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
        if (e.getKeyCode() == android.view.KeyEvent.KEYCODE_VOLUME_UP || e.getKeyCode() == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) lastVolumeKeyAt = android.os.SystemClock.elapsedRealtime();
        // 音量+ 连按2次（2秒内）→ 触发弹窗主按钮；仅在弹窗显示时响应
        if (e.getKeyCode() == android.view.KeyEvent.KEYCODE_VOLUME_UP) {
            if (!ShieldOverlay.isShowing()) return false;
            long now = android.os.SystemClock.elapsedRealtime();
            // The 2 s gap is measured from the previous press, not the first: presses at 0 and
            // 1500 ms fire, while presses at 0 and 2500 ms reset the count to 1.
            if (now - lastVolUp > 2000) volUpCount = 0;
            lastVolUp = now; volUpCount++;
            if (volUpCount >= 2) {
                volUpCount = 0;
                ShieldOverlay.performPrimary();
                try { Toast.makeText(this, "已触发弹窗主按钮", Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
            }
            // Returning false passes the press on, so the system volume still changes when the
            // action fires.
            return false;
        }
        // 音量-：弹窗显示时 连按3次（2秒内）强制关闭
        if (e.getKeyCode() == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!ShieldOverlay.isShowing()) return false; // 没弹窗时音量键照常显示调节条，零侵害
            long now = android.os.SystemClock.elapsedRealtime();
            if (now - lastVolDown > 2000) volDownCount = 0;
            lastVolDown = now; volDownCount++;
            if (volDownCount >= 3) {
                volDownCount = 0;
                ShieldOverlay.close();
                try { Toast.makeText(this, "护盾弹窗已强制关闭", Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
            }
            return false;
        }
        if (e.getKeyCode() != android.view.KeyEvent.KEYCODE_BACK) return false;
        try {
            android.view.accessibility.AccessibilityNodeInfo root = getRootInActiveWindow();
            CharSequence cs = (root == null) ? null : root.getPackageName();
            // Reads the package from the active window's root node and falls back to
            // UsageUtil.topApp when neither the root nor its name is available.
            String pkg = (cs == null) ? UsageUtil.topApp(this) : cs.toString();
            // Skips unresolved names and this app itself, so the shield's own screens are never
            // counted.
            if (pkg == null || pkg.startsWith("未知") || pkg.equals(getPackageName())) return false;
            long now = System.currentTimeMillis();
            // Counting restarts whenever the package changes, so presses spread across apps never
            // add up.
            if (!pkg.equals(watchPkg)) { watchPkg = pkg; backCount = 0; winStart = now; }
            // The 60 s window is anchored to the first counted press: presses at 0, 10, 20, 30 and
            // 65 s reset the count to 1 on the fifth press instead of firing.
            if (now - winStart > WINDOW_MS) { backCount = 0; winStart = now; }
            backCount++;
            if (backCount >= NEEDED) {
                backCount = 0;
                onStuck(pkg);
            }
        } catch (Exception ignored) {}
        return false;
    }

    private void onStuck(final String pkg) {
        Long last = lastFired.get(pkg);
        long now = System.currentTimeMillis();
        // Five-minute cooldown per package; the time is recorded before the scan, so a scan that
        // finds nothing still starts the cooldown.
        if (last != null && now - last < COOLDOWN_MS) return;
        lastFired.put(pkg, now);
        new Thread(() -> {
            try {
                String hit = ThreatScan.findLockCode(this, pkg);
                // Lock code counts only when isPrivilegedFor confirms it; otherwise the package is
                // recorded as clean and no screen appears.
                if (hit != null && !ThreatScan.isPrivilegedFor(this, pkg, hit)) hit = null;
                if (hit == null) { ThreatScan.markClean(this, pkg); return; } // 无锁机代码：仅登记，不弹
                ThreatScan.markDangerous(this, pkg);
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        Intent it = new Intent(this, LockHijackActivity.class);
                        it.putExtra("suspect", pkg);
                        // NEW_TASK is needed to start an activity from a service context;
                        // SINGLE_TOP reuses the screen if it is already on top.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(it);
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }).start();
    }

    // ── 管控拦截：被管控应用一有窗口事件 → 立刻强退 ──
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (event == null || event.getPackageName() == null) return;
            String pkg = String.valueOf(event.getPackageName());
            if (pkg.isEmpty() || pkg.equals(getPackageName())) return;
            // Re-read on every event, so manage and unmanage take effect at once; a missing set
            // reads as empty and nothing is kicked.
            Set<String> managed = getSharedPreferences("shield", MODE_PRIVATE).getStringSet("managed_pkgs", Collections.<String>emptySet());
            if (!managed.contains(pkg)) return;
            // 管控应用刚被触发：立即强退 + 撤敏感权限
            ManagedGuard.instantKick(this, pkg);
        } catch (Exception ignored) {}
    }

    // ── 拦截：同一应用1分钟内连续5次返回 ──
    private static final int NEEDED = 5;
    private static final long WINDOW_MS = 60_000L;
    private static final long COOLDOWN_MS = 5 * 60_000L;
    /**
     * Back-press state is static and follows one package at a time; lastFired keeps one timestamp
     * per package and its entries are never removed.
     */
    private static String watchPkg = null;
    private static int backCount = 0;
    private static long winStart = 0;
    private static final Map<String, Long> lastFired = new HashMap<>();

    @Override public void onInterrupt() {}
}
