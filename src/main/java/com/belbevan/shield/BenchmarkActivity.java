/*
 * Runs a four-part local benchmark on a background thread and shows the score. The button calls
 * startBenchmark, which disables itself and spawns a thread running runAll. runAll measures
 * integer and float throughput with timed worker threads, then memory copy speed and temp-file I/O
 * speed. It weights these into one score and posts the results and reset back through the
 * main-looper Handler. If building the layout throws, the error is recorded and shown as text.
 */
package com.belbevan.shield;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 性能跑分：纯本地执行，分数不上传。
 * 四项指标 —— CPU 整数、CPU 浮点、内存带宽、存储读写 —— 加权出总分，
 * 并给一句评语。
 */
public class BenchmarkActivity extends Activity {

    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView stageText, scoreText, verdictText, detailText;
    private Button btnRun;
    /**
     * Set on click and cleared in reset, both on the UI thread; the click listener checks it so
     * taps during a run are ignored.
     */
    private volatile boolean running;

    /**
     * Truncates toward zero; with density 2.75, dp(16) gives 44 pixels.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density); }
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        c.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x2EFFFFFF); bg.setCornerRadius(dp(14));
        c.setBackground(bg);
        return c;
    }
    private TextView label(String t, float sp, int color) {
        TextView v = new TextView(this); v.setText(t); v.setTextSize(sp); v.setTextColor(color);
        return v;
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        try {
            buildUi();
        } catch (Throwable t) {
            // 兜底：出错就显示错误信息，不静默闪退
            try {
                // CrashGuard gets the throwable first, then the screen is replaced by its text;
                // the inner catch keeps a second failure from escaping onCreate.
                CrashGuard.record(this, t);
                TextView tv = label("跑分页出错了\n" + t, 14, 0xFFFFCDD2);
                setContentView(tv);
            } catch (Throwable ignored) {}
        }
    }

    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(20);
        root.setPadding(p, p, p, p);
        GradientDrawable bgD = new GradientDrawable();
        bgD.setColors(new int[]{0xFF0F2027, 0xFF203A43, 0xFF2C5364});
        bgD.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        sv.setBackground(bgD);
        sv.addView(root);
        setContentView(sv);

        TextView title = label("⚡ 性能跑分", 22, 0xFFFFFFFF); title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);
        TextView sub = label("全本地执行，不上传任何数据；跑完临时文件即删。分数仅供娱乐参考。",
                12, 0xFFB0BEC5);
        root.addView(sub);

        LinearLayout c = card(); c.setGravity(Gravity.CENTER);
        stageText = label("点下面的按钮开始", 13, 0xFFB0BEC5); stageText.setGravity(Gravity.CENTER);
        scoreText = label("—", 44, 0xFFFFD54F); scoreText.setTypeface(Typeface.DEFAULT_BOLD);
        scoreText.setGravity(Gravity.CENTER);
        verdictText = label("", 14, 0xFFECEFF1); verdictText.setGravity(Gravity.CENTER);
        detailText = label("", 12, 0xFFB0BEC5);
        c.addView(stageText); c.addView(scoreText); c.addView(verdictText); c.addView(detailText);
        root.addView(c);

        btnRun = new Button(this);
        btnRun.setText("⚡ 开始跑分");
        btnRun.setTextColor(0xFFFFFFFF); btnRun.setTextSize(15);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF26C6DA); bg.setCornerRadius(dp(12));
        btnRun.setBackground(bg);
        btnRun.setOnClickListener(v -> { if (!running) startBenchmark(); });
        root.addView(btnRun);
    }

    /* ---------------- 跑分流程 ---------------- */

    private void startBenchmark() {
        running = true;
        btnRun.setEnabled(false); btnRun.setText("跑分中…");
        scoreText.setText("—"); verdictText.setText(""); detailText.setText("");
        // A throwable from runAll still posts reset, so the button comes back after a failed run.
        new Thread(() -> {
            try { runAll(); } catch (Throwable t) {
                ui.post(() -> { stageText.setText("跑分中断：" + t.getClass().getSimpleName()); reset(); });
            }
        }, "belbevan-bench").start();
    }

    private void runAll() {
        // Worker count is clamped to 2..8: a single-core device still uses 2, and a 12-core device
        // uses 8.
        int cores = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 8));

        stage("第 1/4 项：CPU 整数运算（" + cores + " 线程）…");
        long intOps = cpuIntTest(cores, 1600);
        stage("第 2/4 项：CPU 浮点运算…");
        long fltOps = cpuFloatTest(cores, 1400);
        stage("第 3/4 项：内存带宽…");
        double memMBs = memoryTest(256);
        stage("第 4/4 项：存储读写（临时文件，跑完即删）…");
        double storMBs = storageTest(32);

        // 加权总分
        double int100 = (intOps / 1_000_000_000.0) * 900;
        double flt100 = (fltOps / 500_000_000.0) * 700;
        double mem100 = memMBs * 3.2;
        double sto100 = storMBs * 3.2;
        long score  = Math.round(int100 + flt100 + mem100 + sto100);
        if (score < 0) score = 0;
        final long finalScore = score;           // lambda 捕获必须是 final
        final double intM = intOps / 1e6, fltM = fltOps / 1e6;

        String verdict = verdictFor(finalScore);
        final String detail =
                "CPU 整数：" + fmt(intM) + " ops/s（" + cores + " 线程）\nCPU 浮点：" + fmt(fltM)
                        + " flops\n内存带宽：" + String.format("%.0f MB/s", memMBs)
                        + "\n存储读写：" + String.format("%.0f MB/s", storMBs)
                        + "\n\n分数仅供娱乐参考：比的是自己的手机快不快，别当专业评测。";
        ui.post(() -> {
            scoreText.setText(String.valueOf(finalScore));
            verdictText.setText(verdict);
            detailText.setText(detail);
            stageText.setText("跑分完成 ✅");
            reset();
        });
    }

    /**
     * Thresholds are checked from high to low and the first match wins, so exactly 60000 gets the
     * third verdict.
     */
    private String verdictFor(long s) {
        if (s >= 180000) return "🚀 魔鬼运行：这性能压着用都算浪费";
        if (s >= 100000) return "🔥 极强：旗舰火力全开，随便折腾";
        if (s >= 60000)  return "✅ 正常：主流水准，日常很顺";
        if (s >= 30000)  return "😐 还行：不卡，但别开太多后台";
        return "🐢 老年机：能用，就是慢悠悠";
    }

    /* ---------------- 四项负载 ---------------- */

    /** 整数运算：多线程纯 xorshift 位运算，返回单秒操作次数 */
    private long cpuIntTest(int cores, long ms) {
        final long end = System.currentTimeMillis() + ms;
        final AtomicLong ops = new AtomicLong();
        Thread[] ts = new Thread[cores];
        for (int i = 0; i < cores; i++) {
            ts[i] = new Thread(() -> {
                // Seeded per thread id; OR-ing with 1 makes x odd and so nonzero, and a xorshift
                // state of zero would stay zero.
                long x = new Random(Thread.currentThread().getId()).nextLong() | 1L;
                long local = 0;
                while (System.currentTimeMillis() < end) {
                    // 小批量跑完再看时间，避免系统调用本身成为瓶颈
                    for (int k = 0; k < 200000; k++) {
                        x ^= (x << 13);
                        x ^= (x >>> 7);
                        x ^= (x << 17);
                        local++;
                    }
                    // The batch total is published after each batch; time is checked only between
                    // batches, so a worker can run one batch past end.
                    ops.addAndGet(local); local = 0;
                }
            });
            ts[i].start();
        }
        joinAll(ts);
        // Scales the count to per-second: 3.2e9 ops in 1600 ms gives 2e9.
        return (ops.get() * 1000) / Math.max(1, ms);
    }

    /** 浮点运算：多线程乘加累加，返回单秒操作次数 */
    private long cpuFloatTest(int cores, long ms) {
        final long end = System.currentTimeMillis() + ms;
        final AtomicLong ops = new AtomicLong();
        Thread[] ts = new Thread[cores];
        for (int i = 0; i < cores; i++) {
            ts[i] = new Thread(() -> {
                float a = 1.1f, b = 0.9f, s = 0f;
                long local = 0;
                while (System.currentTimeMillis() < end) {
                    for (int k = 0; k < 200000; k++) {
                        s += a * b; a += 0.0001f; b -= 0.0001f;
                        // Each iteration counts as two operations, one multiply and one add.
                        local += 2;
                    }
                    ops.addAndGet(local); local = 0;
                }
            });
            ts[i].start();
        }
        joinAll(ts);
        return (ops.get() * 1000) / Math.max(1, ms);
    }

    /** 内存带宽：1MB×N 次 arraycopy，返回 MB/s */
    private double memoryTest(int totalMB) {
        // Fixed 1 MiB buffers; the fixed seed gives the same source bytes on every run.
        byte[] src = new byte[1 << 20]; new Random(42).nextBytes(src);
        byte[] dst = new byte[1 << 20];
        long bytes = (long) totalMB * 1024 * 1024;
        long t0 = System.nanoTime();
        for (int i = 0; i < totalMB; i++) System.arraycopy(src, 0, dst, 0, src.length);
        // Elapsed time is whole milliseconds, floored at 1 to avoid dividing by zero; 256 MB in 50
        // ms gives 5120 MB/s.
        long ms = Math.max(1, (System.nanoTime() - t0) / 1_000_000);
        return (bytes / 1024.0 / 1024.0) / (ms / 1000.0);
    }

    /** 存储读写：写 N MB 到缓存目录再读回，返回读写较慢一侧的 MB/s */
    private double storageTest(int totalMB) {
        File f = new File(getCacheDir(), "bench_tmp.bin");
        byte[] buf = new byte[65536]; new Random(7).nextBytes(buf);
        // The finally deletes the temp file whether the I/O succeeds or throws; an IOException
        // scores storage as 0.
        try {
            long w0, w1;
            try (FileOutputStream os = new FileOutputStream(f)) {
                w0 = System.nanoTime();
                // totalMB * 16 writes of 64 KiB equal totalMB MiB; 32 MB means 512 writes.
                for (int i = 0; i < totalMB * 16; i++) os.write(buf);
                os.flush();
                w1 = System.nanoTime();
            }
            byte[] rb = new byte[65536];
            long r0, r1;
            try (FileInputStream is = new FileInputStream(f)) {
                r0 = System.nanoTime();
                // 读取并丢弃，仅测吞吐不消费内容
                while (is.read(rb) != -1) {}
                r1 = System.nanoTime();
            }
            // The nanosecond difference is divided as a long before flooring at 1 ms; 32 MB
            // written in 80 ms gives 400 MB/s.
            double wMs = Math.max(1, (w1 - w0) / 1_000_000);
            double rMs = Math.max(1, (r1 - r0) / 1_000_000);
            double wMBs = totalMB / (wMs / 1000.0);
            double rMBs = totalMB / (rMs / 1000.0);
            // The slower of the write and read rates is reported.
            return Math.min(wMBs, rMBs);
        } catch (IOException e) { return 0; }
        finally { if (f.exists()) f.delete(); }
    }

    private void joinAll(Thread[] ts) {
        // An interrupt is ignored and joining moves on to the next thread, so a result may be read
        // before every worker ends.
        for (Thread t : ts) { try { t.join(); } catch (InterruptedException ignored) {} }
    }

    /**
     * Called from the benchmark thread, so the text change is posted to the UI thread.
     */
    private void stage(String s) { ui.post(() -> stageText.setText(s)); }

    /**
     * Input is in millions: 2000 shows as "2.0 G", 850 as "850 M".
     */
    private String fmt(double v) {
        if (v >= 1000) return String.format("%.1f", v / 1000) + " G";
        return String.format("%.0f", v) + " M";
    }

    /**
     * Touches views, so every caller posts it to the UI thread.
     */
    private void reset() { running = false; btnRun.setEnabled(true); btnRun.setText("⚡ 再跑一次"); }
}
