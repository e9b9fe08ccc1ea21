/*
 * Runs a scripted rehearsal of a locker app: a fake permission dialog, a lock screen with an
 * endless countdown, and a win screen. The three screens are stacked full-size in one FrameLayout,
 * and only one is visible at a time. permStep drives all of it. Dialog buttons and askPerm move it
 * through 0 and 1, lockNow sets 2, and a strong enough accelerometer shake calls killVirus to set
 * 3. The accelerometer is registered in onResume and released in onPause. The ✕ button is added
 * last, so it always stays on top and finishes the activity.
 */
package com.belbevan.shield;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

/**
 * 沙盒模拟器：在沙盒里重演"强制授权弹窗 + 锁机程序（返回键无效）"，
 * 最后靠摇一摇消灭它；左上角红叉随时退出。
 */
public class SandboxActivity extends Activity implements SensorEventListener {

    // 容器
    private View dialogView, lockView, winView;
    // 弹窗
    private TextView tvPermName, tvTaunt;
    private Button btnAllow, btnDeny;
    // 锁屏
    private TextView tvCount;
    // 通关
    private TextView tvStats;

    private TextView tvVersion, tvLevelHint;
    // 状态
    private int permStep = 0;     // 0=无障碍 1=悬浮窗 2=锁机中 3=已通关
    /**
     * Wall-clock time of lockNow; killVirus uses it to report how long the lock lasted.
     */
    private long lockedAt = 0;
    /**
     * Time of the last accepted shake, used for the 4-second debounce in onSensorChanged.
     */
    private long lastShake = 0;
    /**
     * Minimum deviation from gravity, in m/s², that a shake must reach; read from ShakeService in
     * buildUi.
     */
    private int threshold;
    private final Random rnd = new Random();
    private SensorManager sm;
    /**
     * Created during activity construction on the main thread, so posted taunts, re-asks and
     * countdown ticks all run on the UI thread.
     */
    private Handler handler = new Handler();

    private String[] taunts = {
            "想关我？你的返回键现在归我管（沙盒里才行）",
            "别点了，我还是会回来的～",
            "重启？在沙盒里你重启一百次也没用",
            "嘻嘻，解密进度已经重置了",
            "你摇的手法不错，但力度还不够！"
    };

    /**
     * Casting truncates: at density 2.75, dp(10) gives 27.5, which becomes 27 px.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private TextView label(String t, float sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private GradientDrawable box(int color, float rd) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(rd));
        return g;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // If UI building fails, the error is recorded and shown as plain text instead of crashing
        // the activity.
        try {
            buildUi();
        } catch (Throwable t) {
            try {
                CrashGuard.record(this, t);
                TextView err = label("沙盒页出错了\n" + t, 14, 0xFFFFCDD2);
                setContentView(err);
            } catch (Throwable ignore) {}
        }
    }

    private void buildUi() {
        // ===== 退出按钮（常驻、一定看得到，放最上层） =====
        TextView tvExit = new TextView(this);
        tvExit.setText("✕");
        tvExit.setTextColor(0xFFFF5252);
        tvExit.setTextSize(22);
        tvExit.setTypeface(Typeface.DEFAULT_BOLD);
        tvExit.setGravity(Gravity.CENTER);
        tvExit.setPadding(dp(10), dp(6), dp(10), dp(6));
        tvExit.setBackground(box(0x33FFFFFF, 12));
        FrameLayout.LayoutParams exitLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        exitLp.gravity = Gravity.START | Gravity.TOP;
        exitLp.leftMargin = dp(14);
        exitLp.topMargin = dp(14);
        tvExit.setOnClickListener(v -> finish());

        // ===== 弹窗容器 =====
        LinearLayout d = new LinearLayout(this);
        dialogView = d;
        d.setOrientation(LinearLayout.VERTICAL);
        d.setGravity(Gravity.CENTER);
        d.setPadding(dp(20), dp(20), dp(20), dp(20));

        // 版本号 + 解锁条件提示（提前告诉你消灭它需要的力度）
        tvVersion = label("", 12, 0xFFB0BEC5);
        tvVersion.setPadding(0, dp(60), 0, dp(8));
        tvLevelHint = label("", 12, 0xFFFFD54F);

        LinearLayout pcard = new LinearLayout(this);
        pcard.setOrientation(LinearLayout.VERTICAL);
        pcard.setGravity(Gravity.CENTER);
        pcard.setPadding(dp(24), dp(24), dp(24), dp(24));
        pcard.setBackground(box(0xF21E2A38, 16));
        TextView pt = label("该应用想获取权限", 18, 0xFFFFFFFF);
        pt.setTypeface(Typeface.DEFAULT_BOLD);
        tvPermName = label("", 15, 0xFFFFD54F);
        tvTaunt = label("", 13, 0xFFFF8A80);
        tvTaunt.setVisibility(View.GONE);
        btnDeny = new Button(this);
        btnDeny.setText("拒绝");
        btnDeny.setTextColor(0xFFECEFF1);
        btnDeny.setBackground(box(0x22FFFFFF, 10));
        btnAllow = new Button(this);
        btnAllow.setText("允许");
        btnAllow.setTextColor(0xFFFFFFFF);
        btnAllow.setBackground(box(0xFF26A59A, 10));
        LinearLayout brow = new LinearLayout(this);
        brow.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width plus weight 1 on both buttons splits the row evenly.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp1.rightMargin = dp(10);
        brow.addView(btnDeny, lp1);
        brow.addView(btnAllow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pcard.addView(pt);
        pcard.addView(tvPermName);
        pcard.addView(tvTaunt);
        pcard.addView(brow);

        d.addView(tvVersion, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        d.addView(tvLevelHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout dimWrap = new LinearLayout(this);
        dimWrap.setGravity(Gravity.CENTER);
        dimWrap.addView(pcard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Weight 1 lets the card area take all height left below the two hint labels, so the card
        // sits centred in it.
        d.addView(dimWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // ===== 锁屏容器（显示倒计时） =====
        LinearLayout l = new LinearLayout(this);
        lockView = l;
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        l.setBackground(box(0xCCB71C1C, 0));
        l.setPadding(dp(20), dp(20), dp(20), dp(20));
        TextView lt = label("🔒 已锁机", 28, 0xFFFFFFFF);
        lt.setTypeface(Typeface.DEFAULT_BOLD);
        tvCount = label("", 15, 0xFFFFF59D);
        TextView hint = label("（别慌：这只是沙盒演练，左上角红叉随时退出）", 12, 0xFFFFCDD2);
        l.addView(lt);
        l.addView(tvCount);
        l.addView(hint);

        // ===== 通关容器 =====
        LinearLayout w = new LinearLayout(this);
        winView = w;
        w.setOrientation(LinearLayout.VERTICAL);
        w.setGravity(Gravity.CENTER);
        w.setBackground(box(0xCC1B5E20, 0));
        w.setPadding(dp(20), dp(20), dp(20), dp(20));
        tvStats = label("", 16, 0xFFFFFFFF);
        w.addView(tvStats);

        // ===== 根容器：弹窗 / 锁屏 / 通关 同居三层，显示哪个隐藏其它，exit 永远在最上层 =====
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101820);
        root.addView(dialogView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(lockView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(winView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FrameLayout draws later children on top, so the exit button must be added after the
        // three screens.
        root.addView(tvExit, exitLp);
        setContentView(root);

        threshold = ShakeService.getThreshold(this);
        // 提前提示：消灭它需要多大力度
        String[] lv = {"轻", "中", "狠", "超狠"};
        // Defaults to index 2, the third label; the stored level must be 0 to 3 or lv[idx] throws,
        // and buildUi's catch shows the error.
        int idx = getSharedPreferences("shield", MODE_PRIVATE).getInt("level", 2);
        tvLevelHint.setText("消灭它需要：以【" + lv[idx] + "】力度摇一摇手机");
        // Random fake version: major 1 to 9, minor 0 to 98.
        tvVersion.setText("病毒样本：V.Locker v" + (1 + rnd.nextInt(9)) + "." + rnd.nextInt(99) + "（模拟）");

        // 拒绝=嘲讽后再弹一次，允许=进入下一步，两次允许后锁机
        btnDeny.setOnClickListener(v -> {
            tvTaunt.setText(taunts[rnd.nextInt(taunts.length)]);
            tvTaunt.setVisibility(View.VISIBLE);
            // Denying leaves permStep unchanged, so the same permission comes back after 1200 to
            // 2699 ms.
            handler.postDelayed(this::askPerm, 1200 + rnd.nextInt(1500));
        });
        btnAllow.setOnClickListener(v -> {
            // The first allow moves from step 0 to 1; the second reaches 2 and locks.
            permStep++;
            if (permStep >= 2) lockNow(); else askPerm();
        });

        askPerm();
    }

    private void askPerm() {
        // A delayed re-ask from an earlier deny may fire after locking; this guard keeps it from
        // bringing back the dialog over the lock screen.
        if (permStep >= 2) return;
        dialogView.setVisibility(View.VISIBLE);
        lockView.setVisibility(View.GONE);
        winView.setVisibility(View.GONE);
        String[] names = {"无障碍（虚拟权限）", "悬浮窗（虚拟权限）"};
        tvPermName.setText(names[permStep]);
    }

    private void lockNow() {
        permStep = 2;
        lockedAt = System.currentTimeMillis();
        dialogView.setVisibility(View.GONE);
        lockView.setVisibility(View.VISIBLE);
        winView.setVisibility(View.GONE);
        // Starts the self-rescheduling countdown at once; it keeps ticking only while permStep
        // stays 2.
        handler.post(countdown);
        Toast.makeText(this, "（别慌：这只是沙盒演练，点左上角红叉随时退出）", Toast.LENGTH_LONG).show();
    }

    private final Runnable countdown = new Runnable() {
        @Override public void run() {
            if (permStep != 2) return;
            // Shows a random 60 to 659 seconds each tick, so the number never actually counts
            // down.
            int sec = 60 + rnd.nextInt(600);   // 故意给个大而变的数（当然永远数不完）
            tvCount.setText("距“解密”还剩 " + sec + " 秒（哈哈，永远数不完）");
            // Next tick comes in 1500 to 3499 ms.
            handler.postDelayed(this, 1500 + rnd.nextInt(2000));
        }
    };

    private void killVirus() {
        if (permStep != 2) return;
        permStep = 3;
        handler.removeCallbacks(countdown);
        // Integer division: 4999 ms gives 4 s, and a lock shorter than a second gives 0, which
        // selects the fallback text below.
        long sec = (System.currentTimeMillis() - lockedAt) / 1000;
        lockView.setVisibility(View.GONE);
        winView.setVisibility(View.VISIBLE);
        String s = "用时不详 · 姿势满分";
        if (sec > 0) s = "坚持了 " + sec + " 秒就把它送走了，姿势满分";
        tvStats.setText(s + "\n" + "沙盒内病毒已消灭 ✅");
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (permStep != 2) return;
        float x = e.values[0], y = e.values[1], z = e.values[2];
        // Subtracts standard gravity from the total acceleration: at rest this is about 0. Because
        // of abs, free fall (about −9.8) also counts when the threshold is 9 or less.
        double g = Math.sqrt(x * x + y * y + z * z) - 9.8;
        long now = System.currentTimeMillis();
        if (Math.abs(g) >= threshold && now - lastShake > 4000) {
            lastShake = now;
            killVirus();
        }
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    /**
     * Registered only while visible, and paired with onPause, so the sensor is not held in the
     * background.
     */
    @Override protected void onResume() {
        super.onResume();
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc != null) sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
        handler.post(countdown);   // onPause 停了倒计时；只在锁机中（permStep 2）才会走下去
    }

    @Override protected void onPause() {
        // Also stops the countdown while paused; onResume starts it again.
        handler.removeCallbacks(countdown);
        if (sm != null) sm.unregisterListener(this);
        super.onPause();
    }

    /**
     * From the lock onward, and on the win screen too, Back does not close the activity; only the
     * ✕ button does.
     */
    @Override public void onBackPressed() {
        // 锁机中：返回键不响应 + 怼人，制造"退不出去"的演练感（左上角红叉才退）
        if (permStep >= 2) {
            tvTaunt.setText(taunts[rnd.nextInt(taunts.length)]);
            tvTaunt.setVisibility(View.VISIBLE);
            Toast.makeText(this, "病毒：“返回键没用的～（左上角红叉才是正道）”", Toast.LENGTH_SHORT).show();
        } else super.onBackPressed();
    }
}
