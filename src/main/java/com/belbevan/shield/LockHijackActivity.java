/*
 * The warning LockWatch opens when five Back presses were trapped in an app whose code holds
 * privileged locker code. The "suspect" extra names the package; a dark panel built in code names
 * the app by label and package, says what was found, and offers 冻结 (freeze, then manage),
 * 删除 (the system uninstall dialog, marked as the shield's own) and 关闭.
 */
package com.belbevan.shield;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LockHijackActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        final String pkg = getIntent().getStringExtra("suspect");
        if (pkg == null) { finish(); return; }
        String name = pkg;
        try { PackageManager pm = getPackageManager(); name = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))); } catch (Exception ignored) {}
        final String label = name;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xF20D0219);
        int p = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(p, p, p, p);
        TextView t1 = text("🚨 疑似锁机劫持", 24, 0xFFFFFFFF);
        t1.setTypeface(t1.getTypeface(), Typeface.BOLD);
        root.addView(t1);
        TextView who = text("「" + label + "」\n" + pkg, 16, 0xFFFFD54F);
        who.setPadding(0, p / 2, 0, p / 2);
        root.addView(who);
        TextView what = text("你连按 5 次返回都没能离开它，它的代码里还查出了锁机类代码，并且握着能锁住手机的权限（设备管理员、悬浮窗或无障碍）。\n建议立刻冻结，或者直接删除。", 14, 0xFFECEFF1);
        what.setPadding(0, 0, 0, p);
        root.addView(what);
        root.addView(FreezeAlertActivity.button(this, "🧊 冻结", 0xFF1565C0, p, v -> {
            FreezeUtil.freeze(this, pkg);
            ManagedGuard.manage(this, pkg);
            finish();
        }));
        root.addView(FreezeAlertActivity.button(this, "🗑 删除", 0xFFC62828, p, v -> {
            DangerOpGuard.markSelfUninstall(); // 标记本应用自己发起的卸载（真卸载仍需系统确认）
            Intent it = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            Toast.makeText(this, "卸载「" + label + "」需系统确认，确认后立即生效", Toast.LENGTH_LONG).show();
            finish();
        }));
        root.addView(FreezeAlertActivity.button(this, "关闭", 0xFF1E2A38, p, v -> finish()));
        setContentView(root);
    }

    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER);
        return t;
    }
}
