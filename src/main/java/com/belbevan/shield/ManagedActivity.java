/*
 * A screen built in code that lists the apps in "managed_pkgs", marks those also in "frozen_pkgs",
 * and shows the action log newest first. build() runs once from onCreate: it lays out the fixed
 * page and keeps the list container, header and empty label. renderRows() refills only those
 * views, on every onResume and after each row or bulk action. Row buttons call FreezeUtil.unfreeze
 * or ManagedGuard.unmanage followed by restorePerms, or open the system uninstall dialog. The bulk restore runs
 * FreezeUtil.restoreAll on a worker thread and reports on the main thread. If building fails,
 * CrashGuard records the error and it is shown as plain text.
 */
package com.belbevan.shield;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Set;

public class ManagedActivity extends Activity {
    /**
     * Assigned only in build(), so they stay null if building fails; renderRows checks list for
     * that.
     */
    private LinearLayout list; private TextView head, empty;
    /**
     * Multiplies by the screen density and truncates, e.g. 14 at density 2.625 gives 36.75, stored
     * as 36.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density); }

    /**
     * Catches Throwable, so even Errors leave a readable screen; the inner catch hides a failure
     * of the recording itself.
     */
    @Override protected void onCreate(Bundle s) { super.onCreate(s); try { build(); } catch (Throwable t) { try { CrashGuard.record(this, t); TextView e = label("管控中心出错了\n" + t, 14, 0xFFFFCDD2); setContentView(e); } catch (Throwable x) {} } }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16); c.setPadding(p,p,p,p);
        GradientDrawable g = new GradientDrawable(); g.setColor(0x2effffff); g.setCornerRadius(dp(14));
        c.setBackground(g); return c;
    }
    private TextView label(String s, float sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    private Button ghost(String s) {
        Button b = new Button(this); b.setText(s); b.setTextColor(0xffeceff1); b.setTextSize(13);
        GradientDrawable g = new GradientDrawable(); g.setColor(0x22ffffff); g.setCornerRadius(dp(10)); b.setBackground(g); return b;
    }

    private void build() {
        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20); root.setPadding(pad,pad,pad,pad);
        GradientDrawable bg = new GradientDrawable(); bg.setColors(new int[]{0xFF0F2027, 0xFF203A43, 0xFF2C5364});
        // The gradient sits on the ScrollView rather than the inner layout, so it fills the screen
        // even when the content is short.
        bg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM); sv.setBackground(bg); sv.addView(root); setContentView(sv);

        TextView title = label("🚫 管控中心", 24, 0xffffffff); title.setTypeface(Typeface.DEFAULT_BOLD); root.addView(title);
        root.addView(label("管控中的应用一露头就被强制退出；冻结中的应用处于停用状态（重启后自动恢复）。这里随时解除，输入法与系统应用永远不会出现在这里。", 12, 0xffb0bec5));

        head = label("", 14, 0xffffd54f); root.addView(head);
        LinearLayout card = card();
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); card.addView(list);
        empty = label("", 13, 0xff78909c); card.addView(empty);
        root.addView(card);

        // 全部解冻恢复
        Button unf = ghost("🔓 全部解冻恢复");
        // The restore runs on a new thread; the toast and the refresh are posted back because
        // views may only be touched on the main thread.
        unf.setOnClickListener(v -> new Thread(() -> {
            int n=0, fail=0;
            // restoreAll returns {restored, failed}; if it throws, both stay 0 and the final
            // "privilege not connected" message is chosen unless the fallback flag is set.
            try { int[] r=FreezeUtil.restoreAll(this); n=r[0]; fail=r[1]; } catch (Exception ignored) {}
            // Read from a static field after the call, so it reflects whatever the most recent
            // restore left there.
            boolean fb=FreezeUtil.lastRestoreUsedFallback;
            final int fn=n, ffail=fail;
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(this, restoreMessage(fn, ffail, fb), Toast.LENGTH_LONG).show(); renderRows(); });
        }).start());
        root.addView(unf);

        // 处置记录（最新在上）
        String[] logs = ActionLog.read(this);
        LinearLayout logCard = card();
        TextView logT = label("📜 处置记录（最新在上，最多留 60 条）", 14, 0xffffffff); logT.setTypeface(Typeface.DEFAULT_BOLD); logCard.addView(logT);
        if (logs.length == 0) logCard.addView(label("还没有处置记录。护盾拦截或放行危险命令时会在这里记账。", 12, 0xff78909c));
        else for (int i = 0; i < logs.length; i++) { TextView lt = label(logs[i], 12, 0xffeceff1); lt.setTypeface(Typeface.MONOSPACE); logCard.addView(lt); }
        root.addView(logCard);
    }

    /** 一键恢复的结果 {恢复个数, 失败个数} 与是否走了兜底 → 给用户的话（冻结通知的恢复也用它）。 */
    static String restoreMessage(int restored, int failed, boolean usedFallback) {
        String m;
        // The fallback flag wins over the counts; without it, 3 restored and 1 failed give the
        // partial message, and 0 restored with any failed count gives the last message.
        if (usedFallback) m = (restored>0) ? "已尽力恢复冻结的应用；有的可能是你自己停用的，可在这里再冻回去" : "没扫到能恢复的应用";
        else if (restored>0 && failed>0) m = "解冻了 "+restored+" 个，还有 "+failed+" 个没成，稍后再试一次";
        else if (restored>0) m = "已恢复 "+restored+" 个应用";
        else m = "特权没连上，稍后再试一次";
        return m;
    }

    @Override protected void onResume() { super.onResume(); renderRows(); }

    private void renderRows() {
        if (list == null) return;
        // Clearing first keeps rows from piling up, since both onResume and every action redraw
        // the list.
        list.removeAllViews();
        SharedPreferences sp = getSharedPreferences("shield", MODE_PRIVATE);
        Set<String> managed = sp.getStringSet("managed_pkgs", Collections.emptySet());
        Set<String> frozen = sp.getStringSet("frozen_pkgs", Collections.emptySet());
        PackageManager pm = getPackageManager();
        // The two counts come from separate sets, so a package that is frozen but not managed is
        // counted but gets no row.
        head.setText("管控中：" + managed.size() + " 个 · 冻结中：" + frozen.size() + " 个");
        if (managed.isEmpty()) { empty.setText("还没有应用被管控。可在「第三方软件」列表里点「管控」，或等病毒识别自动管控。"); return; }
        empty.setText("");
        for (String pkg : managed) {
            String label = pkg;
            // Shows the package name when the app is not installed or its label cannot be loaded.
            try { PackageInfo pi = pm.getPackageInfo(pkg, 0); label = pi.applicationInfo.loadLabel(pm).toString(); } catch (Exception ignored) {}
            list.addView(row(pkg, label, frozen.contains(pkg)));
        }
    }

    private LinearLayout row(final String pkg, final String label, boolean frozen) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(8), 0, dp(8));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take the leftover space, which keeps the
        // buttons at the right edge.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); ip.rightMargin = dp(8);
        TextView name = new TextView(this); name.setText((frozen ? "🧊 " : "🚫 ") + label + (frozen ? "（冻结中）" : "")); name.setTextColor(0xffeceff1); name.setTextSize(13);
        TextView p = new TextView(this); p.setText(pkg); p.setTextColor(0xff78909c); p.setTextSize(10);
        info.addView(name); info.addView(p);
        // GONE rather than INVISIBLE, so non-frozen rows reserve no space for the button.
        Button unfreeze = ghost("解冻"); unfreeze.setVisibility(frozen ? View.VISIBLE : View.GONE);
        unfreeze.setOnClickListener(v -> { FreezeUtil.unfreeze(this, pkg); renderRows(); });
        Button unmanage = ghost("解除管控");
        unmanage.setOnClickListener(v -> {
            ManagedGuard.unmanage(this, pkg);
            String restored = ManagedGuard.restorePerms(this, pkg);
            Toast.makeText(this, "已解除管控：" + label + "\n" + restored, Toast.LENGTH_SHORT).show(); renderRows();
        });
        Button rm = ghost("删除");
        rm.setOnClickListener(v -> {
            // Set before the dialog opens; the list is not redrawn here, and onResume redraws it
            // when the user comes back from the dialog.
            DangerOpGuard.markSelfUninstall(); // 标记本应用自己发起的卸载（真卸载仍需系统确认）
            Intent it = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            Toast.makeText(this, "卸载「" + label + "」需系统确认，确认后立即生效", Toast.LENGTH_LONG).show();
        });
        r.addView(info, ip); r.addView(unfreeze); r.addView(unmanage); r.addView(rm);
        return r;
    }
}
