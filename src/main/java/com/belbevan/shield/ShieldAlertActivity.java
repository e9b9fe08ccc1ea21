/*
 * Provides the fallback alert used when a shake fires without overlay permission. fire posts a
 * high-importance notification whose full-screen intent opens this activity, and the activity
 * builds a dark panel in code that names the current foreground app and closes when tapped.
 */
package com.belbevan.shield;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShieldAlertActivity extends Activity {
    private static final String CHANNEL = "shield_alert";

    // 发出全屏通知提醒用户
    public static void fire(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Creating a channel with an existing ID does not change its importance, so each call
        // reuses the same channel.
        NotificationChannel c = new NotificationChannel(CHANNEL, "护盾警报", NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(c);
        Intent open = new Intent(ctx, ShieldAlertActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code 1001 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
        // notification ID 2001 replaces any earlier alert instead of stacking a new one.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1001, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, CHANNEL)
            .setContentTitle("🛡 坤鸽安全护盾触发")
            .setContentText("摇一摇防护已激活 · 点按立即查看")
            .setSmallIcon(R.drawable.ic_shield_notify)
            .setFullScreenIntent(pi, true) // 亮屏则显示横幅，熄屏则直接开界面
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build();
        nm.notify(2001, n);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        TextView apps;
        try {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(0xF20D0219);
            // 24 dp converted to pixels; half of it is used for inner spacing, and it also serves
            // as the button corner radius.
            int p = (int) (24 * getResources().getDisplayMetrics().density);
            root.setPadding(p, p, p, p);
            TextView t1 = new TextView(this);
            t1.setText("🛡 坤鸽安全护盾触发");
            t1.setTextColor(0xFFFFFFFF);
            t1.setTextSize(24);
            t1.setTypeface(t1.getTypeface(), Typeface.BOLD);
            t1.setGravity(Gravity.CENTER);
            root.addView(t1);
            apps = new TextView(this);
            apps.setTextColor(0xFFFFD54F);
            apps.setTextSize(15);
            apps.setGravity(Gravity.CENTER);
            apps.setPadding(0, p / 2, 0, p);
            root.addView(apps);
            TextView ok = new TextView(this);
            ok.setText("我知道了（点这里关闭）");
            ok.setTextColor(0xFFECEFF1);
            ok.setTextSize(16);
            ok.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF1E2A38);
            bg.setCornerRadius(p);
            ok.setBackground(bg);
            ok.setPadding(p, p / 2, p, p / 2);
            ok.setOnClickListener(v -> finish());
            root.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setContentView(root);
        } catch (Throwable t) { CrashGuard.record(this, t); finish(); return; }
        // Reached only when the layout was built successfully, because a failure is recorded
        // through CrashGuard and finishes the activity, so apps is assigned here.
        apps.setText("前台应用：" + UsageUtil.topApp(this));
    }
}
