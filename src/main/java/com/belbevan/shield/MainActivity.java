/*
 * The shield's home page, built in code on the same gradient as ManagedActivity. build() lays out
 * the whole page once (and again after a language change): the on/off switch with its status
 * line, the shake strength ("level") and mode ("mode") choices, the five system permissions, the
 * privilege channel (Shizuku or wireless debugging), the tool pages, the list of third-party apps
 * with freeze / manage / whitelist / unpack / uninstall per row, and the language button. It keeps
 * the views that change; refresh() redraws them on every onResume and after each action. Texts come
 * from I18n where it has a key, Chinese literals elsewhere. If building fails, CrashGuard records
 * the error and it is shown as plain text.
 */
package com.belbevan.shield;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.wirelessdebug.service.AdbShellController;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends Activity {
    /** 摇晃力度的四档，与 SandboxActivity 显示的一致，下标即 "level"。 */
    private static final String[] LEVELS = {"轻", "中", "狠", "超狠"};
    /** 每个模式下摇一摇做什么，下标与 ShakeService.MODES 对应。 */
    private static final String[] MODE_DESC = {
        "日常：摇一摇弹出横幅，可一键收回高危权限、结束后台应用",
        "专注：摇一摇强制停止所有第三方应用",
        "极强：摇一摇冻结所有第三方应用"};

    /** Assigned only in build(), so they stay null if building fails; refresh checks apps (assigned last) for that. */
    private TextView status, priv, modeLine; private Button toggle; private LinearLayout apps;
    /**
     * Index i means the same permission everywhere: pages, keys and these labels in build, and the
     * array from permsHeld. The order is 0 overlay, 1 accessibility, 2 battery, 3 device admin, 4
     * usage access. Reordering one of them without the others puts a status under the wrong
     * button.
     */
    private final TextView[] perms = new TextView[5];
    /**
     * modeBtns is sized from ShakeService.MODES. MODE_DESC is indexed with the same mode number,
     * and refresh bounds-checks it, so a mode without a description shows an empty line.
     */
    private final Button[] levelBtns = new Button[4], modeBtns = new Button[ShakeService.MODES.length];

    /**
     * dp converts dp to pixels and truncates: dp(12) at density 2.75 is 33 px.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density); }
    /**
     * Every setting this page reads or writes lives in the "shield" preferences: enabled,
     * manual_stop, level, mode (through ShakeService), frozen_pkgs, managed_pkgs and whitelist.
     */
    private SharedPreferences sp() { return getSharedPreferences("shield", MODE_PRIVATE); }

    /**
     * When build throws, the error is recorded and shown as plain text. The inner catch drops a
     * second failure so onCreate still returns.
     */
    @Override protected void onCreate(Bundle s) { super.onCreate(s); try { build(); } catch (Throwable t) { try { CrashGuard.record(this, t); TextView e = label("主页出错了\n" + t, 14, 0xFFFFCDD2); setContentView(e); } catch (Throwable x) {} } }

    /**
     * onResume refreshes every time, so a permission granted in a settings page opened from here
     * shows as held on return.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16); c.setPadding(p,p,p,p);
        GradientDrawable g = new GradientDrawable(); g.setColor(0x2effffff); g.setCornerRadius(dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12); c.setLayoutParams(lp);
        c.setBackground(g); return c;
    }
    private TextView label(String s, float sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    private TextView head(String s) { TextView t = label(s, 16, 0xffffffff); t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    /**
     * mark() casts the background back to GradientDrawable to recolour it, so any button passed to
     * mark must come from ghost.
     */
    private Button ghost(String s) {
        Button b = new Button(this); b.setText(s); b.setTextColor(0xffeceff1); b.setTextSize(13);
        GradientDrawable g = new GradientDrawable(); g.setColor(0x22ffffff); g.setCornerRadius(dp(10)); b.setBackground(g); return b;
    }
    private LinearLayout hrow() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    /** 打开一个页面；系统页面在某些机型上不存在，打不开就提示。 */
    private void open(Intent i) { try { startActivity(i); } catch (Exception e) { Toast.makeText(this, "打不开这个页面", Toast.LENGTH_SHORT).show(); } }

    private void build() {
        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20); root.setPadding(pad,pad,pad,pad);
        GradientDrawable bg = new GradientDrawable(); bg.setColors(new int[]{0xFF0F2027, 0xFF203A43, 0xFF2C5364});
        // setContentView replaces the whole page. A language change calls build again, which swaps
        // in a new page and reassigns every view field and array slot.
        bg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM); sv.setBackground(bg); sv.addView(root); setContentView(sv);
        TextView title = label("🛡 坤鸽安全护盾", 24, 0xffffffff); title.setTypeface(Typeface.DEFAULT_BOLD); root.addView(title);

        // 1. 开关与状态
        LinearLayout sw = card();
        status = label("", 16, 0xffffd54f); sw.addView(status);
        // The toggle decides from the stored "enabled" flag, not from whether ShakeService is
        // actually running.
        toggle = ghost(""); toggle.setOnClickListener(v -> { if (sp().getBoolean("enabled", false)) stopShield(); else startShield(); refresh(); });
        sw.addView(toggle); root.addView(sw);

        // 2. 摇晃力度  3. 模式
        LinearLayout shake = card();
        shake.addView(head("摇晃力度"));
        LinearLayout lr = hrow();
        // Each level button stores its index, from 0 轻 to 3 超狠, as "level". n is copied per loop
        // pass so each listener keeps its own index.
        for (int i = 0; i < LEVELS.length; i++) { final int n = i; levelBtns[i] = ghost(LEVELS[i]); levelBtns[i].setOnClickListener(v -> { sp().edit().putInt("level", n).apply(); refresh(); }); lr.addView(levelBtns[i]); }
        shake.addView(lr);
        shake.addView(head("模式"));
        LinearLayout mr = hrow();
        for (int i = 0; i < modeBtns.length; i++) { final int n = i; modeBtns[i] = ghost(ShakeService.MODES[i]); modeBtns[i].setOnClickListener(v -> { sp().edit().putInt("mode", n).apply(); refresh(); }); mr.addView(modeBtns[i]); }
        shake.addView(mr);
        modeLine = label("", 12, 0xffb0bec5); shake.addView(modeLine);
        root.addView(shake);

        // 4. 权限
        LinearLayout pc = card();
        pc.addView(head(I18n.t(this, I18n.PERM_TITLE)));
        Uri me = Uri.parse("package:" + getPackageName());
        // The admin request names AdminReceiver, the same component permsHeld checks with
        // isAdminActive.
        Intent admin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class));
        Intent[] pages = {
            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, me),
            new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, me),
            admin,
            new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)};
        int[] keys = {I18n.PERM_1, I18n.PERM_2, I18n.PERM_3, I18n.PERM_4, I18n.PERM_5};
        // The loop count of 5 must match the lengths of pages, keys and perms.
        for (int i = 0; i < 5; i++) {
            final Intent page = pages[i];
            Button b = ghost(I18n.t(this, keys[i])); b.setOnClickListener(v -> open(page)); pc.addView(b);
            perms[i] = label("", 12, 0xffa5d6a7); pc.addView(perms[i]);
        }
        root.addView(pc);

        // 5. 特权
        LinearLayout pv = card();
        pv.addView(head(I18n.t(this, I18n.TAB_PRIV)));
        priv = label("", 13, 0xffeceff1); pv.addView(priv);
        Button shz = ghost("Shizuku 授权");
        // A false result from AdbShell.request gets a hint about starting Shizuku. The refresh
        // afterwards shows the privilege state as it is right then.
        shz.setOnClickListener(v -> { if (!AdbShell.request()) Toast.makeText(this, "已向 Shizuku 请求授权；Shizuku 没运行时请先启动它", Toast.LENGTH_SHORT).show(); refresh(); });
        Button wd = ghost("连接无线调试");
        // 连接可能要等一会儿，放到工作线程，完成后回主线程刷新
        wd.setOnClickListener(v -> new Thread(() -> {
            // Connection failures are swallowed; the refresh after it shows, through
            // AdbShell.ready, whether the privilege came up.
            try { AdbShellController.ensureConnected(); } catch (Throwable ignored) {}
            runOnUiThread(this::refresh);
        }).start());
        pv.addView(shz); pv.addView(wd); root.addView(pv);

        // 6. 工具
        LinearLayout tc = card();
        tc.addView(head("工具"));
        String[] names = {"管控中心", "验毒实验室", "拆包安检", "沙盒演练", "性能跑分"};
        Class<?>[] pagesOf = {ManagedActivity.class, VirusLabActivity.class, UnpackActivity.class, SandboxActivity.class, BenchmarkActivity.class};
        // c is copied per pass so each tool button opens its own page class.
        for (int i = 0; i < names.length; i++) { final Class<?> c = pagesOf[i]; Button b = ghost(names[i]); b.setOnClickListener(v -> open(new Intent(this, c))); tc.addView(b); }
        root.addView(tc);

        // 7. 第三方软件
        LinearLayout ac = card();
        ac.addView(head(I18n.t(this, I18n.TAB_APPS)));
        apps = new LinearLayout(this); apps.setOrientation(LinearLayout.VERTICAL); ac.addView(apps);
        root.addView(ac);

        // 8. 语言：按 CYCLE 顺序换到下一种，整页按新语言重建
        Button lang = ghost(I18n.t(this, I18n.SET_LANG) + "：" + I18n.NAMES[I18n.langIndex(this)]);
        lang.setOnClickListener(v -> {
            // next starts as CYCLE[0], so a language missing from CYCLE moves to the first one.
            // Otherwise the next entry is taken with wrap-around: with three entries and the
            // current one at index 2, (2 + 1) % 3 gives index 0.
            int cur = I18n.langIndex(this), next = I18n.CYCLE[0];
            for (int i = 0; i < I18n.CYCLE.length; i++) if (I18n.CYCLE[i] == cur) { next = I18n.CYCLE[(i + 1) % I18n.CYCLE.length]; break; }
            // The language is saved before build(), so the rebuilt page reads its texts in the new
            // language; refresh then fills in the changing parts.
            I18n.saveLang(this, next); build(); refresh();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(12);
        root.addView(lang, lp);
    }

    private void startShield() {
        // The shield is marked enabled and manual_stop is cleared in one edit before the service
        // starts.
        sp().edit().putBoolean("enabled", true).putBoolean("manual_stop", false).apply();
        Intent svc = new Intent(this, ShakeService.class);
        // Android 8.0 (O) and later require startForegroundService for starting a service in this
        // way. A failed start is ignored, and "enabled" stays true.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc); else startService(svc); } catch (Exception ignored) {}
        GuardKeepService.ensure(this);
        ActionLog.log(this, "开启护盾", "模式：" + ShakeService.MODES[ShakeService.getMode(this)]);
    }

    private void stopShield() {
        // 先落标记：ShakeService.onDestroy 在 enabled 时会自行拉起，onRevived 读 manual_stop
        sp().edit().putBoolean("enabled", false).putBoolean("manual_stop", true).apply();
        // Both ShakeService and GuardKeepService are stopped. A failure is ignored because the
        // flags are already written.
        try { stopService(new Intent(this, ShakeService.class)); stopService(new Intent(this, GuardKeepService.class)); } catch (Exception ignored) {}
        ActionLog.log(this, "关闭护盾", "手动关闭");
    }

    /** 重画会变的部分：状态、当前档位与模式、权限、特权、软件列表。 */
    private void refresh() {
        if (apps == null) return;
        SharedPreferences p = sp();
        boolean on = p.getBoolean("enabled", false);
        status.setText(I18n.t(this, on ? I18n.ON : I18n.STANDBY));
        toggle.setText(I18n.t(this, on ? I18n.STOP : I18n.START));
        // "level" defaults to 2 (狠) when it has never been chosen.
        int level = p.getInt("level", 2), mode = ShakeService.getMode(this);
        for (int i = 0; i < levelBtns.length; i++) mark(levelBtns[i], i == level);
        for (int i = 0; i < modeBtns.length; i++) mark(modeBtns[i], i == mode);
        modeLine.setText(mode >= 0 && mode < MODE_DESC.length ? MODE_DESC[mode] : "");
        boolean[] held = permsHeld();
        // A held permission uses the I18n text; a missing one uses a Chinese literal that has no
        // I18n key.
        for (int i = 0; i < 5; i++) perms[i].setText(held[i] ? I18n.t(this, I18n.PERM_READY) : "未开启");
        priv.setText(AdbShell.ready() ? "特权已就绪 ✅" : "特权未连接：请授权 Shizuku 或连接无线调试");
        renderApps(p);
    }

    /** 当前选中的一项：选中状态加高亮底色与黄字。 */
    private void mark(Button b, boolean on) {
        // setSelected and the colour change go together, so the selected look and the selected
        // state stay in step.
        b.setSelected(on); b.setTextColor(on ? 0xffffd54f : 0xffeceff1);
        ((GradientDrawable) b.getBackground()).setColor(on ? 0x55ffffff : 0x22ffffff);
    }

    private boolean[] permsHeld() {
        boolean[] h = new boolean[5];
        // Each check has its own try, so one failure leaves only that entry false while the others
        // are still computed.
        try { h[0] = Settings.canDrawOverlays(this); } catch (Exception ignored) {}
        // Accessibility counts as held when LockWatch reports it is running, not from the system's
        // accessibility settings.
        h[1] = LockWatch.running();
        try { h[2] = ((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()); } catch (Exception ignored) {}
        try { h[3] = ((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).isAdminActive(new ComponentName(this, AdminReceiver.class)); } catch (Exception ignored) {}
        // Usage access is judged by the GET_USAGE_STATS app-op for this app's own uid, which must
        // be MODE_ALLOWED.
        try { h[4] = ((AppOpsManager) getSystemService(APP_OPS_SERVICE)).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED; } catch (Exception ignored) {}
        return h;
    }

    private void renderApps(SharedPreferences p) {
        // The list is rebuilt from scratch on each refresh, so the frozen, managed and whitelist
        // marks always match the stored sets.
        apps.removeAllViews();
        Set<String> frozen = p.getStringSet("frozen_pkgs", Collections.emptySet());
        Set<String> managed = p.getStringSet("managed_pkgs", Collections.emptySet());
        Set<String> white = p.getStringSet("whitelist", Collections.emptySet());
        PackageManager pm = getPackageManager();
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
            ApplicationInfo ai = pi.applicationInfo;
            // System apps and PanicFlow.PROTECTED packages are skipped, so the shield, the Shizuku
            // manager and the sandbox engine get no freeze or uninstall buttons.
            if (ai == null || (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || PanicFlow.PROTECTED.contains(pi.packageName)) continue;
            String label = pi.packageName;
            // When the label cannot be loaded, the package name is shown instead.
            try { label = ai.loadLabel(pm).toString(); } catch (Exception ignored) {}
            apps.addView(row(pi.packageName, label, frozen.contains(pi.packageName), managed.contains(pi.packageName), white.contains(pi.packageName)));
        }
        if (apps.getChildCount() == 0) apps.addView(label("没有第三方应用。", 12, 0xff78909c));
    }

    private LinearLayout row(final String pkg, final String label, boolean frozen, boolean managed, boolean white) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(0, dp(8), 0, dp(8));
        // Markers stack onto the label: a frozen, managed app named X reads "🧊 X（管控中）".
        r.addView(label((frozen ? "🧊 " : "") + label + (managed ? "（管控中）" : "") + (white ? "（白名单）" : ""), 13, 0xffeceff1));
        r.addView(label(pkg, 10, 0xff78909c));
        LinearLayout btns = hrow();
        Button fz = ghost(frozen ? "解冻" : "冻结");
        // frozen is the value captured when the row was built. Every action refreshes and rebuilds
        // the rows, so the next tap sees the new state. Freezing from here uses freezeKeepIcon,
        // not freeze.
        fz.setOnClickListener(v -> { if (frozen) FreezeUtil.unfreeze(this, pkg); else FreezeUtil.freezeKeepIcon(this, pkg); refresh(); });
        // Once an app is managed the button is disabled; this page offers no way to unmanage it.
        Button mg = ghost(managed ? "已管控" : "管控"); mg.setEnabled(!managed);
        mg.setOnClickListener(v -> { ManagedGuard.manage(this, pkg); Toast.makeText(this, "已管控：" + label, Toast.LENGTH_SHORT).show(); refresh(); });
        Button wl = ghost(white ? "移出白名单" : "白名单");
        wl.setOnClickListener(v -> {
            SharedPreferences p = sp();
            // getStringSet 返回的集合不能原地改，复制后整份写回
            Set<String> s = new HashSet<>(p.getStringSet("whitelist", Collections.emptySet()));
            // remove returns true when pkg was on the whitelist; otherwise pkg is added. One tap
            // therefore toggles it.
            if (!s.remove(pkg)) s.add(pkg);
            p.edit().putStringSet("whitelist", s).apply(); refresh();
        });
        Button up = ghost("解包");
        up.setOnClickListener(v -> open(new Intent(this, UnpackActivity.class).putExtra("pkg", pkg)));
        Button rm = ghost("删除");
        rm.setOnClickListener(v -> {
            DangerOpGuard.markSelfUninstall(); // 标记本应用自己发起的卸载（真卸载仍需系统确认）
            Intent it = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // open catches a missing uninstall page, but the Toast below is shown either way.
            open(it);
            Toast.makeText(this, "卸载「" + label + "」需系统确认，确认后立即生效", Toast.LENGTH_LONG).show();
        });
        btns.addView(fz); btns.addView(mg); btns.addView(wl); btns.addView(up); btns.addView(rm);
        r.addView(btns);
        return r;
    }
}
