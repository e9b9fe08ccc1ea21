/*
 * The full-screen panel opened by the freeze notice. Built in code as a dark panel like
 * ShieldAlertActivity, it says the third-party apps are frozen and the virus app should be deleted,
 * and offers three buttons: restore all (through PopupActionReceiver.restoreAll), open
 * ManagedActivity, and close.
 */
package com.belbevan.shield;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tapped button finishes the panel after doing its work. A failure while building the panel goes
 * to CrashGuard and also finishes it, so no half-built screen is left behind.
 */
public class FreezeAlertActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(0xF20D0219);
            // The base spacing unit is 24dp in pixels: at density 3 it is 72 px. The root padding
            // uses it whole, and the body and buttons use p / 2 (36 px).
            int p = (int) (24 * getResources().getDisplayMetrics().density);
            root.setPadding(p, p, p, p);
            TextView t1 = new TextView(this);
            t1.setText("🧊 第三方软件已全部冻结");
            t1.setTextColor(0xFFFFFFFF);
            t1.setTextSize(24);
            t1.setTypeface(t1.getTypeface(), Typeface.BOLD);
            t1.setGravity(Gravity.CENTER);
            root.addView(t1);
            TextView body = new TextView(this);
            body.setText("护盾已冻结所有第三方软件（数据没动）。\n请尽快删除病毒应用，删完再恢复解冻所有软件。");
            body.setTextColor(0xFFFFD54F);
            body.setTextSize(15);
            body.setGravity(Gravity.CENTER);
            body.setPadding(0, p / 2, 0, p);
            root.addView(body);
            // done is null because no broadcast is waiting to be finished here. restoreAll
            // switches to the application context, so finishing at once does not stop the worker
            // thread or its Toast.
            root.addView(button(this, "🔓 恢复解冻所有软件", 0xFF3E6B4F, p, v -> { PopupActionReceiver.restoreAll(this, null); finish(); }));
            // The panel finishes after opening ManagedActivity, so Back from there does not come
            // back to this panel.
            root.addView(button(this, "📁 管控中心（删除病毒应用）", 0xFF1E2A38, p, v -> { startActivity(new Intent(this, ManagedActivity.class)); finish(); }));
            root.addView(button(this, "关闭", 0xFF1E2A38, p, v -> finish()));
            setContentView(root);
        } catch (Throwable t) { CrashGuard.record(this, t); finish(); }
    }

    /** 圆角按钮，样式同 ShieldAlertActivity 的「我知道了」；p 同时用作圆角和内边距（LockHijackActivity 也用它）。 */
    static TextView button(Activity a, String s, int color, int p, View.OnClickListener l) {
        TextView b = new TextView(a);
        b.setText(s);
        b.setTextColor(0xFFECEFF1);
        b.setTextSize(16);
        b.setGravity(Gravity.CENTER);
        // Each button gets its own GradientDrawable, so setting one button's colour cannot tint
        // the others.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(p);
        b.setBackground(bg);
        // p is both the corner radius and the side padding, while the top and bottom padding is p
        // / 2. With p = 72 that gives 72 px corners and 36 px vertical padding.
        b.setPadding(p, p / 2, p, p / 2);
        b.setOnClickListener(l);
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT, so buttons fill the panel's
        // width. The topMargin of p / 2 keeps stacked buttons apart.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = p / 2;
        b.setLayoutParams(lp);
        return b;
    }
}
