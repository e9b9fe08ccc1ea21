/*
 * Keeps a newest-first, newline-separated text log of actions in the private "shield"
 * SharedPreferences under a single key. log builds a timestamped line and puts it in front of the
 * stored text. It halves the old text by lines when the total would pass 16384 characters, then
 * caps the result at MAX non-empty lines before saving. read splits the stored text back into
 * lines. Both methods swallow every exception, so logging never interrupts the caller.
 */
package com.belbevan.shield;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 操作日志：把每次本地保护/冻结/解冻/切换等操作记到 SharedPreferences（纯本地，不上传）。
 * 上限 60 条，超出丢弃最旧的。
 */
final class ActionLog {
    private static final String KEY = "action_log";
    /**
     * Upper bound on stored non-empty lines; extra entries are cut from the end, which holds the
     * oldest.
     */
    private static final int MAX = 60;

    private ActionLog() {}

    /** 记一条：操作名 + 一句详情，自动带时间戳 */
    static void log(Context ctx, String action, String detail) {
        if (ctx == null) return;
        try {
            Context c = ctx.getApplicationContext();
            // Month-day and time with no year; Locale.US keeps the digits ASCII whatever the
            // device locale.
            String ts = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
            // A null or empty detail adds nothing; otherwise the detail follows a middle-dot
            // separator.
            String line = ts + " " + action + (detail == null || detail.isEmpty() ? "" : " · " + detail);
            SharedPreferences sp = c.getSharedPreferences("shield", Context.MODE_PRIVATE);
            // 日志上限 16KB，超了砍掉一半最旧的
            final int LOG_MAX_CHARS = 16384;
            String old = sp.getString(KEY, "");
            // 新的一行写在最前面，旧日志接在后面
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStreamWriter ow = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
            ow.write(line); ow.write('\n');
            // The +2 leaves room for newlines. When the limit is passed, only the first half of
            // the old lines, the newest ones, is kept. Example: old "a\nb\nc\n" splits with -1
            // into four pieces (a trailing empty one), so keep is 2 and a, b survive. Empty pieces
            // are skipped.
            if ((old.length() + line.length() + 2) > LOG_MAX_CHARS) {
                // 超限：按行砍掉最旧的一半（旧的在后面）
                String[] lines = old.split("\n", -1);
                int keep = lines.length / 2;
                StringBuilder kept = new StringBuilder();
                for (int i = 0; i < keep; i++) if (!lines[i].isEmpty()) kept.append(lines[i]).append('\n');
                ow.write(kept.toString());
            } else {
                ow.write(old);
            }
            ow.close();
            // The buffer now holds the new line followed by the retained old text, decoded back to
            // a String.
            String all = bos.toString("UTF-8");
            // 控制总行数上限
            StringBuilder sb = new StringBuilder(all);
            String[] arr = all.split("\n", -1);
            int nonEmpty = 0;
            for (String s : arr) if (!s.isEmpty()) nonEmpty++;
            // Only non-empty lines count toward MAX, and blank lines are dropped while the first
            // MAX are copied.
            if (nonEmpty > MAX) {
                StringBuilder trimmed = new StringBuilder();
                int kept = 0;
                for (String s : arr) {
                    if (s.isEmpty()) continue;
                    // 最新的在最前面，保留前 MAX 条
                    if (kept++ < MAX) trimmed.append(s).append('\n');
                }
                sb = trimmed;
            }
            // apply writes asynchronously, so a read right afterwards still sees the new value in
            // memory.
            sp.edit().putString(KEY, sb.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** 读全部日志，按新→旧返回每行 */
    static String[] read(Context ctx) {
        try {
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences("shield", Context.MODE_PRIVATE);
            String all = sp.getString(KEY, "");
            if (all.isEmpty()) return new String[0];
            // split without a limit drops the trailing empty piece left by the final newline, so
            // the array holds only entries, newest first.
            return all.split("\n");
        } catch (Exception e) { return new String[0]; }
    }
}
