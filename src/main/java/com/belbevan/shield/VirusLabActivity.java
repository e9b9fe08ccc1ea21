/*
 * Builds a screen for checking links and QR codes on the device, opening pages in a locked-down
 * WebView, and keeping downloaded samples in a private folder. Input goes from the two text
 * fields, or from a picked image decoded by QrDecoder, into checkUrl, which runs the judge
 * heuristics and draws a coloured verdict. The vault path downloads on a worker thread into
 * getDir("vault") and uses a temp file, so refreshVault only lists finished files. Each vault card
 * can call VaultScan or hand the file name to the engine package. openSandbox swaps the whole
 * content view for webStage, and closeSandbox clears WebView state and swaps it back.
 */
package com.belbevan.shield;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VirusLabActivity extends Activity {
    /**
     * Request code for the image picker; onActivityResult ignores any result that does not carry
     * this value.
     */
    private static final int REQ_PICK_IMG = 4001;
    // 沙盒引擎插件的包名
    private static final String ENGINE_PKG = "com.belbevan.sandboxengine";
    /**
     * Built once in onCreate; the click handlers read them when tapped, so changes to the text
     * after layout are picked up.
     */
    private EditText etUrl, etPaste;
    private LinearLayout resultBox, vaultList;
    private TextView webAddr;
    private WebView web;
    private FrameLayout webStage;
    private View mainView;   // onCreate 建的主界面，关沙盒时换回来
    private List<TextView> reasonViews = new ArrayList<>();

    /**
     * Converts dp to pixels by multiplying by screen density and truncating; at density 2.75,
     * dp(10) gives 27.5 and then 27.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density); }

    /**
     * Everything is built in code with no XML layout: a dark ScrollView holding a vertical column
     * of four cards (URL check, QR check, sandbox rules, vault).
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0E1420);
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(24), dp(20), dp(40));
        scroll.addView(col);

        TextView title = new TextView(this); title.setText("🔬 验毒实验室");
        title.setTextColor(0xFFFFFFFF); title.setTextSize(20); title.setTypeface(null, Typeface.BOLD);
        col.addView(title);

        TextView sub = new TextView(this);
        sub.setText("网址和二维码都在本机判定、本机打开，不上传任何数据。判定只是初筛，真章要靠沙盒里亲自跑。");
        sub.setTextColor(0xFF9FB3C8); sub.setTextSize(12);
        col.addView(sub, mkLp(0, 0, 0, dp(16), 0, 0));

        // ——— 网址验毒 ———
        LinearLayout c1 = card(); col.addView(c1, mkLp(-1, 0, 0, 0, 0, 0));
        c1.addView(label("🔗 网址验毒", 15, 0xFFFFFFFF, true));
        etUrl = input("例如：http://1.2.3.4/x.apk 或短链");
        c1.addView(etUrl);
        Button btnCheck = ghost("🧪 判定这条链接");
        // Both the check and open buttons read the same field and trim it, so leading or trailing
        // spaces never reach judge or openSandbox.
        btnCheck.setOnClickListener(v -> checkUrl(etUrl.getText().toString().trim()));
        c1.addView(btnCheck, mkLp(-1, dp(44), 0, dp(10), 0, 0));
        resultBox = new LinearLayout(this); resultBox.setOrientation(LinearLayout.VERTICAL);
        c1.addView(resultBox);
        Button btnOpen = ghost("🌐 进沙盒浏览器打开");
        btnOpen.setOnClickListener(v -> openSandbox(etUrl.getText().toString().trim()));
        c1.addView(btnOpen, mkLp(-1, dp(44), 0, dp(4), 0, 0));
        TextView hint = label("判定不会拦着你打开——实验室就是让你带防护看危险。", 11, 0xFF7B8CA3, false);
        c1.addView(hint, mkLp(-2, 0, 0, dp(6), 0, 0));

        // ——— 二维码验毒 ———
        LinearLayout c2 = card(); col.addView(c2, mkLp(-1, 0, 0, dp(16), 0, 0));
        c2.addView(label("📷 二维码验毒", 15, 0xFFFFFFFF, true));
        Button btnPick = ghost("🖼️ 选图片验二维码（本机识别）");
        btnPick.setOnClickListener(v -> pickImage());
        c2.addView(btnPick, mkLp(-1, dp(44), 0, dp(8), 0, 0));
        c2.addView(label("或把二维码内容贴进来（长按常用）：", 11, 0xFF7B8CA3, false),
            mkLp(-2, 0, 0, dp(8), 0, 0));
        etPaste = input("贴上扫出来的内容，同样判定");
        c2.addView(etPaste);
        Button btnPaste = ghost("🧪 判定贴的内容");
        btnPaste.setOnClickListener(v -> checkUrl(etPaste.getText().toString().trim()));
        c2.addView(btnPaste, mkLp(-1, dp(44), 0, dp(10), 0, 0));

        // ——— 沙盒浏览器防线 ———
        LinearLayout c3 = card(); col.addView(c3, mkLp(-1, 0, 0, dp(16), 0, 0));
        c3.addView(label("🛟 沙盒浏览器防线", 15, 0xFFFFFFFF, true));
        c3.addView(label("① 禁下载：任何下载动作一律挡下并提示；", 12, 0xFFB9C8D8, false));
        c3.addView(label("② 禁文件访问：页面碰不到你手机里的文件；", 12, 0xFFB9C8D8, false));
        c3.addView(label("③ 拦协议：file://、intent:// 等花活一律不开，只走 http/https；", 12, 0xFFB9C8D8, false));
        c3.addView(label("④ 不外跳：所有链接都在沙盒里转，不唤起系统浏览器；", 12, 0xFFB9C8D8, false));
        c3.addView(label("⑤ 出口常驻：页面顶上始终有「退出实验室」，退不出去就点它。", 12, 0xFFB9C8D8, false));

        // ——— 隔离舱（vault）———
        LinearLayout c4 = card(); col.addView(c4, mkLp(-1, 0, 0, dp(16), 0, 0));
        c4.addView(label("📦 隔离舱", 15, 0xFFFFFFFF, true));
        c4.addView(label("把链接里的文件收进护盾私有舱：不动它、不打开它，先体检，再交给沙盒引擎处置。",
            11, 0xFF7B8CA3, false));
        Button btnVault = ghost("📥 把上面输入的链接收进隔离舱");
        btnVault.setOnClickListener(v -> vaultDownload(etUrl.getText().toString().trim()));
        c4.addView(btnVault, mkLp(-1, dp(44), 0, dp(8), 0, 0));
        vaultList = new LinearLayout(this); vaultList.setOrientation(LinearLayout.VERTICAL);
        c4.addView(vaultList, mkLp(-1, 0, 0, dp(4), 0, 0));
        // Evaluated once while the screen is built; the send-to-engine button checks again on each
        // tap, so the note can be stale if the plugin is installed later.
        boolean engineIn = engineInstalled();
        c4.addView(label(engineIn
            ? "沙盒引擎已就位：舱内样本可发过去做体检收尾（引擎无桌面图标，只能从护盾进）。"
            : "还没装沙盒引擎：引擎是额外插件（不占桌面、外部打不开），装好后样本就能送进去。",
            11, engineIn ? 0xFF7B8CA3 : 0xFFFFAA44, false));

        // The content view must be set before refreshVault, and vaultList must already exist,
        // because refreshVault returns early when vaultList is null.
        mainView = scroll; setContentView(scroll);
        refreshVault();

        // 沙盒舞台容器；WebView 在打开沙盒时才建
        webStage = new FrameLayout(this);
        webStage.setBackgroundColor(0xFF0E1420);
    }

    // ===== 隔离舱（文件只收不开；大文件有上限）=====
    private static final long VAULT_MAX = 800L * 1024 * 1024;
    /**
     * App-private directory from getDir; it is created again here if missing, so every vault call
     * can rely on it existing.
     */
    private File vaultDir() { File d = getDir("vault", MODE_PRIVATE); if (!d.exists()) d.mkdirs(); return d; }
    /**
     * Only checks whether the package manager knows the package; any exception, including
     * name-not-found, counts as not installed.
     */
    private boolean engineInstalled() {
        try { getPackageManager().getPackageInfo(ENGINE_PKG, 0); return true; }
        catch (Exception e) { return false; }
    }
    /**
     * Runs the network copy on a thread named "vault-dl", because network access is not allowed on
     * the UI thread; every toast and refresh from the thread goes through runOnUiThread.
     */
    private void vaultDownload(String raw) {
        if (raw == null || raw.isEmpty()) { Toast.makeText(this, "先在上面填个链接", Toast.LENGTH_SHORT).show(); return; }
        final String url = (raw.startsWith("http://") || raw.startsWith("https://")) ? raw : "http://" + raw;
        Toast.makeText(this, "收舱中……文件只进舱、不打开", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                URLConnection cx = new URL(url).openConnection();
                cx.setConnectTimeout(10000); cx.setReadTimeout(20000);
                // Reading a header makes the connection connect, so an unreachable host fails here
                // and lands in the catch, which shows the failure toast.
                String cd = cx.getHeaderField("Content-Disposition");
                // Default name is a hex timestamp with .apk, used when neither the header nor the
                // URL path gives an acceptable name.
                String name = "sample_" + Long.toHexString(System.currentTimeMillis()) + ".apk";
                if (cd != null && cd.contains("filename=")) {
                    // Takes everything after "filename=" with quotes removed; for attachment;
                    // filename="a.apk" this gives a.apk. The name is only used if it is made of
                    // letters, digits, dot, underscore, hyphen or CJK characters.
                    String fn = cd.substring(cd.indexOf("filename=") + 9).replaceAll("\"", "").trim();
                    if (fn.matches("[A-Za-z0-9._\\-\\u4e00-\\u9fa5]+")) name = fn;
                } else {
                    String path = url.split("\\?")[0];
                    int sl = path.lastIndexOf('/');
                    if (sl >= 0 && sl < path.length() - 1) {
                        String fn = path.substring(sl + 1);
                        if (fn.matches("[A-Za-z0-9._\\-\\u4e00-\\u9fa5]+")) name = fn;
                    }
                }
                File dst = new File(vaultDir(), name);
                // Bytes go to name.tmp first, and refreshVault hides .tmp files, so a half-written
                // download never shows up as a sample.
                File tmp = new File(vaultDir(), name + ".tmp");
                InputStream in = cx.getInputStream();
                FileOutputStream out = new FileOutputStream(tmp);
                byte[] buf = new byte[65536]; int n; long got = 0;
                // read returns -1 at end of stream, which ends the loop; the running total is
                // checked before each write.
                while ((n = in.read(buf)) > 0) {
                    got += n;
                    // The limit is 800 × 1024 × 1024 = 838,860,800 bytes. Because the check comes
                    // before the write, the temp file never grows past the limit; it is deleted
                    // and the thread returns without adding a card.
                    if (got > VAULT_MAX) { in.close(); out.close(); tmp.delete();
                        runOnUiThread(() -> Toast.makeText(VirusLabActivity.this,
                            "文件太大（超 800MB），收不了", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    out.write(buf, 0, n);
                }
                in.close(); out.close();
                // The rename makes the sample visible, and the UI refresh runs after it, so the
                // new card shows.
                tmp.renameTo(dst);
                runOnUiThread(() -> { Toast.makeText(VirusLabActivity.this,
                    "已收进隔离舱，先体检看看成色", Toast.LENGTH_SHORT).show(); refreshVault(); });
                // Inside the lambda, this still refers to the activity, because Java lambdas do
                // not bind their own this.
                ActionLog.log(this, "验毒实验室·隔离舱收件", name);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(VirusLabActivity.this,
                    "收舱失败：链接打不开或没文件，试试沙盒浏览器里开一下", Toast.LENGTH_SHORT).show());
            }
        }, "vault-dl").start();
    }
    /**
     * Rebuilds the list from the directory each time rather than tracking state, so files added by
     * the download or removed by delete show up on the next call.
     */
    private void refreshVault() {
        if (vaultList == null) return;
        vaultList.removeAllViews();
        File d = vaultDir();
        File[] fs = d.listFiles();
        boolean any = false;
        if (fs != null) for (File f : fs) {
            // Skips in-progress downloads. A vault holding only .tmp files still shows the empty
            // message.
            if (f.getName().endsWith(".tmp")) continue;
            any = true;
            vaultList.addView(vaultCard(f), mkLp(-1, 0, 0, dp(8), 0, 0));
        }
        if (!any) vaultList.addView(label("舱里还空着。", 11, 0xFF7B8CA3, false),
            mkLp(-2, 0, 0, dp(4), 0, 0));
    }
    /**
     * Builds one card per file. The report TextView is captured by the scan handler, so results
     * appear inside the same card.
     */
    private View vaultCard(final File f) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF101A2A); g.setCornerRadius(dp(10));
        g.setStroke(dp(1), 0xFF2A3A52); box.setBackground(g);
        box.addView(label(f.getName(), 13, 0xFFFFFFFF, true),
            mkLp(-2, 0, 0, 0, 0, dp(2)));
        // Sizes above 1 MiB are shown with one decimal place (5,242,880 bytes gives "5.0 MB");
        // smaller sizes use integer division to KB (1,500 bytes gives "1 KB").
        String sz = f.length() > 1024 * 1024
            ? String.format("%.1f MB", f.length() / 1048576.0)
            : (f.length() / 1024) + " KB";
        box.addView(label(sz, 11, 0xFF7B8CA3, false), mkLp(-2, 0, 0, 0, 0, dp(8)));
        // 体检报告就地显示在卡片里
        final TextView report = label("点「体检」出报告", 12, 0xFF8FA3B8, false);
        report.setPadding(dp(4), dp(0), dp(4), dp(8));
        box.addView(report);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        Button scan = ghost("🧪 体检");
        scan.setOnClickListener(v -> {
            // VaultScan.scan returns an Object array: index 0 is an int level, and indexes 1 and 2
            // are string lists of hits and notes, as the casts below expect.
            Object[] res = VaultScan.scan(f);
            int lv = (int) res[0];
            @SuppressWarnings("unchecked") List<String> hits = (List<String>) res[1];
            @SuppressWarnings("unchecked") List<String> notes = (List<String>) res[2];
            // Level 2 is red, level 1 is amber, and any other value is green; the same mapping is
            // used in checkUrl.
            int col = lv == 2 ? 0xFFFF4444 : lv == 1 ? 0xFFFFAA44 : 0xFF44CC66;
            String head = lv == 2 ? "⚠️ 危险特征命中" : lv == 1 ? "🤔 可疑" : "✅ 体检没发现问题";
            StringBuilder sb = new StringBuilder(head);
            for (String h : hits) sb.append("\n· ").append(h);
            for (String t : notes) sb.append("\n").append(t);
            report.setText(sb.toString());
            report.setTextColor(col);
            ActionLog.log(this, "验毒实验室·舱内体检", f.getName() + "：" + head);
        });
        row.addView(scan, mkLp(0, dp(40), 1, 0, dp(6), 0));
        Button go = ghost("🚀 发引擎");
        go.setOnClickListener(v -> {
            if (!engineInstalled()) {
                Toast.makeText(this, "先装沙盒引擎插件（护盾外打不开，桌面无图标）", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Intent it = new Intent();
                // Explicit component in the engine package, so no other app can answer this
                // intent.
                it.setClassName(ENGINE_PKG, ENGINE_PKG + ".VaultActivity");
                // Only the bare file name is sent, not a path or URI.
                it.putExtra("pull", f.getName());
                // NEW_TASK starts the engine activity in its own task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } catch (Exception e) {
                Toast.makeText(this, "引擎唤不起：装好后从护盾里进", Toast.LENGTH_SHORT).show();
            }
        });
        row.addView(go, mkLp(0, dp(40), 1, 0, dp(6), 0));
        Button del = ghost("🗑️");
        // Deletes the file, then rebuilds the whole list, which drops this card.
        del.setOnClickListener(v -> { f.delete(); refreshVault(); });
        row.addView(del, mkLp(dp(64), dp(40), 0, 0, 0, 0));
        box.addView(row, mkLp(-1, dp(40), 0, 0, 0, 0));
        return box;
    }

    // ===== 基础 UI 组件 =====
    private LinearLayout.LayoutParams mkLp(int w, int h, int lm, int tm, int rm, int bm) {
        // Callers give pixel values, -1 (MATCH_PARENT) or -2 (WRAP_CONTENT); a width or height of
        // 0 wraps its content. Margins come already in pixels (callers pass dp(...)).
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w == 0 ? -2 : w, h == 0 ? -2 : h);
        lp.setMargins(lm, tm, rm, bm); return lp;
    }
    private LinearLayout card() {
        LinearLayout w = new LinearLayout(this); w.setOrientation(LinearLayout.VERTICAL);
        w.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable g = new GradientDrawable(); g.setColor(0xFF182233); g.setCornerRadius(dp(14));
        w.setBackground(g); return w;
    }
    private TextView label(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(color); t.setTextSize(sp);
        if (bold) t.setTypeface(null, Typeface.BOLD); return t;
    }
    private EditText input(String hint) {
        EditText e = new EditText(this); e.setHint(hint); e.setHintTextColor(0xFF5A6B80);
        e.setTextColor(0xFFFFFFFF); e.setTextSize(13); e.setSingleLine(true);
        GradientDrawable g = new GradientDrawable(); g.setColor(0xFF101A2A); g.setCornerRadius(dp(10));
        g.setStroke(dp(1), 0xFF2A3A52); e.setBackground(g);
        e.setPadding(dp(12), dp(10), dp(12), dp(10)); return e;
    }
    /**
     * Flat rounded button used for every action; setAllCaps(false) keeps emoji and mixed-case text
     * as written.
     */
    private Button ghost(String t) {
        Button b = new Button(this); b.setText(t); b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF); b.setTextSize(13);
        GradientDrawable g = new GradientDrawable(); g.setColor(0xFF24405F); g.setCornerRadius(dp(10));
        b.setBackground(g); return b;
    }

    // ===== 判定（返回 level: -1 空输入 0 正常 1 可疑 2 危险 + 原因说明）=====
    private String[] judge(String raw) {
        // The level is returned as a string in element 0 ("-1", "0", "1" or "2"), and the reasons,
        // joined with newlines, are in element 1.
        if (raw == null || raw.isEmpty()) return new String[]{"-1", ""};
        String url = raw.toLowerCase().trim();
        // Lowercasing before matching makes the extension, host and keyword checks
        // case-insensitive.
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
        boolean danger = false, sus = false;
        List<String> why = new ArrayList<>();

        // ① 直链下载后缀 → 危险
        String[] exts = {".apk", ".zip", ".rar", ".exe", ".apks", ".xapk"};
        for (String e : exts) {
            // The query is cut before matching, so x.apk?v=2 still counts as an .apk link. The
            // loop stops at the first extension that matches.
            String clean = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
            if (clean.endsWith(e)) { danger = true; why.add("🟥 直链下载：" + e + " 文件直接从网址吐给你"); break; }
        }
        // ② 裸 IP 直连
        String host = url.replaceFirst("https?://", "");
        int sl = host.indexOf('/'); if (sl >= 0) host = host.substring(0, sl);
        int pt = host.indexOf(':'); if (pt >= 0) host = host.substring(0, pt);
        if (host.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            danger = true; why.add("🟥 IP 直连：不挂域名直连 IP，正经网站不这么干");
        }
        // ③ 危险字眼（锁机/直装/公益/内核/root/破解版/外挂 等）
        String[] keys = {"锁机", "直装", "公益", "内核", "root", "破解版", "外挂", "免更新", "永久"};
        for (String k : keys) { if (url.contains(k)) { danger = true; why.add("🟥 危险字眼：网址里带「" + k + "」"); break; } }
        // ③-2 云端关键词库命中也判危险
        if (!danger && YouLongVirusDb.keyHit(this, url)) { danger = true; why.add("🟥 命中游龙云端关键词库"); }
        // ④ 短链 → 可疑（真身藏在后面）
        String[] shorts = {"t.cn", "urlc.cn", "bit.ly", "tinyurl.com", "is.gd", "git.io",
            "dwz.cn", "mrw.so", "qr.im", "url.cn", "985.so", "suowo.cn", "suo.im"};
        // Matching is by suffix of the host, so any host that ends with one of the listed strings
        // is marked suspicious.
        for (String s : shorts) { if (host.endsWith(s)) { sus = true; why.add("🟨 短链接：真身藏在跳转后面，先用沙盒看"); break; } }
        // ⑤ 不是 https（数据裸奔）→ 可疑
        if (!raw.toLowerCase().startsWith("https://") && !danger) {
            sus = true; why.add("🟨 没挂 https：数据裸奔，别在这种站输任何东西");
        }
        // ⑥ 云端名单含这个地址 → 可疑
        if (!danger && !sus && YouLongVirusDb.isSuspectName(this, raw)) { sus = true; why.add("🟨 云端名单标记过类似地址"); }

        // Danger takes priority over suspicion, so a link that trips both rules is shown only as
        // dangerous, but with every reason collected.
        if (danger) return new String[]{"2", String.join("\n", why)};
        if (sus) return new String[]{"1", String.join("\n", why)};
        // Level 0 still returns two explanatory lines, so checkUrl always has text to show below
        // the heading.
        why.add("🟦 没认出明显套路：不在名单里、没有直链和危险字眼");
        why.add("但初筛只是初筛，点沙盒亲自验才算数");
        return new String[]{"0", String.join("\n", why)};
    }

    /**
     * Clears the old verdict first, so only one result box is ever shown, even on empty input.
     */
    private void checkUrl(String raw) {
        resultBox.removeAllViews();
        String[] r = judge(raw);
        if (r[0].equals("-1")) {
            resultBox.addView(label("先填个网址或贴上二维码内容再判定", 12, 0xFFFFAA44, false));
            return;
        }
        // The colour and heading are chosen by string comparison of the level; anything other than
        // "2" or "1" falls through to green.
        int col = r[0].equals("2") ? 0xFFFF4444 : r[0].equals("1") ? 0xFFFFAA44 : 0xFF44CC66;
        String head = r[0].equals("2") ? "⚠️ 危险链接" : r[0].equals("1") ? "🤔 有可疑点" : "✅ 初筛没发现问题";
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Keeps the verdict colour's RGB and replaces its alpha with 0x22, so 0xFFFF4444 becomes
        // the pale fill 0x22FF4444.
        GradientDrawable g = new GradientDrawable(); g.setColor(0x22000000 | (col & 0xFFFFFF));
        g.setCornerRadius(dp(10)); g.setStroke(dp(1), col); box.setBackground(g);
        box.addView(label(head, 14, col, true), mkLp(-2, 0, 0, 0, 0, dp(4)));
        // One TextView per reason line, which relies on judge joining reasons with "\n".
        for (String line : r[1].split("\n")) {
            TextView tv = label(line, 12, 0xFFDDE6F0, false);
            box.addView(tv, mkLp(-2, 0, 0, dp(2), 0, 0));
        }
        resultBox.addView(box, mkLp(-1, 0, 0, dp(4), 0, 0));
        // Logs the verdict word with the raw input, not the http-prefixed form.
        ActionLog.log(this, "验毒实验室·网址判定", (r[0].equals("2") ? "危险" : r[0].equals("1") ? "可疑" : "正常") + "：" + raw);
    }

    // ===== 二维码识别：本机解码，不传数据 =====
    private void pickImage() {
        try {
            // GET_CONTENT with CATEGORY_OPENABLE asks for images that can be opened as a stream;
            // if no app can handle it, the catch points the user to the paste box.
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.addCategory(Intent.CATEGORY_OPENABLE); it.setType("image/*");
            startActivityForResult(it, REQ_PICK_IMG);
        } catch (Exception e) {
            Toast.makeText(this, "这台机器打不开选图器，把内容贴进下面那个框也行", Toast.LENGTH_SHORT).show();
        }
    }
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Drops results for other request codes, cancelled picks, and empty data.
        if (req != REQ_PICK_IMG || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // Loads the full image through the content resolver on the UI thread; any read failure
            // goes to the catch and shows a toast.
            Bitmap bmp = MediaStore.Images.Media.getBitmap(
                getContentResolver(), data.getData());
            String decoded = QrDecoder.decode(bmp);
            // The bitmap is recycled only after decode has returned, since QrDecoder needs the
            // pixels.
            if (bmp != null) bmp.recycle();
            if (decoded == null || decoded.isEmpty()) {
                Toast.makeText(this, "没认出二维码，照片太糊或不是码，用贴内容的框试试", Toast.LENGTH_SHORT).show();
                return;
            }
            // Copies the decoded text into the paste box so the user can see it and check it
            // again, then runs the same check as the paste button.
            etPaste.setText(decoded);
            checkUrl(decoded);  // 解出来直接判定
        } catch (Exception e) {
            Toast.makeText(this, "读图失败：图片打不开，换个图试试", Toast.LENGTH_SHORT).show();
        }
    }

    // ===== 沙盒浏览器（WebView 加固）=====
    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private void openSandbox(String raw) {
        if (raw == null || raw.isEmpty()) { Toast.makeText(this, "先填个网址", Toast.LENGTH_SHORT).show(); return; }
        String url = (raw.startsWith("http://") || raw.startsWith("https://")) ? raw : "http://" + raw;
        // 把沙盒舞台从可能的旧父容器上摘下
        if (webStage.getParent() != null) ((ViewGroup) webStage.getParent()).removeView(webStage);
        webStage.removeAllViews();   // 上次打开留下的 WebView 和顶栏，下面重新挂上
        // The WebView is built on the first open and kept in the field; onDestroy releases it.
        if (web == null) {
            web = new WebView(this);
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setAllowFileAccess(false);          // 禁文件访问
            s.setAllowContentAccess(false);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            s.setSaveFormData(false); s.setSavePassword(false);
            s.setDomStorageEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(true);
            // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) web.getSettings().setSafeBrowsingEnabled(true);
            // 禁下载
            web.setDownloadListener((dl, ua, cd, mime, len) -> {
                // The listener only shows a toast with the download URL; it starts no download
                // itself.
                Toast.makeText(this, "🚫 沙盒拦下了下载：" + dl, Toast.LENGTH_SHORT).show();
            });
            // 拦协议：intent:// file:// 等一律不开；不外跳
            web.setWebViewClient(new WebViewClient() {
                // Returning false lets the WebView load the page itself; returning true cancels
                // navigation. Only http and https pass, and a missing scheme becomes "" and is
                // blocked.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                    Uri u = r.getUrl();
                    String sch = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
                    if (sch.equals("http") || sch.equals("https")) return false; // 沙盒内加载
                    return true;  // 其他协议一律拦截不动
                }
            });
        }
        // 顶栏：地址 + 常驻的退出实验室按钮
        LinearLayout bar = new LinearLayout(this);
        // The bar holds the address, which takes all the width left over by weight 1, and the exit
        // button, which has a fixed height of 36dp.
        bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(10), dp(12), dp(10)); bar.setBackgroundColor(0xFF182233);
        webAddr = new TextView(this); webAddr.setText(url); webAddr.setTextColor(0xFF9FB3C8);
        webAddr.setTextSize(11); webAddr.setSingleLine(true);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, -2, 1f);
        alp.rightMargin = dp(8); bar.addView(webAddr, alp);
        Button exit = new Button(this); exit.setText("🛑 退出实验室");
        exit.setAllCaps(false); exit.setTextColor(0xFFFFFFFF); exit.setTextSize(12);
        GradientDrawable eg = new GradientDrawable(); eg.setColor(0xFF8C2B2B);
        eg.setCornerRadius(dp(9)); exit.setBackground(eg);
        exit.setOnClickListener(v -> { closeSandbox(); });
        bar.addView(exit, new LinearLayout.LayoutParams(-2, dp(36)));

        // Added before the bar, so in the FrameLayout the bar is drawn on top of the page.
        webStage.addView(web, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP)); // 占满
        webStage.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        // 页面下移到顶栏下面
        int barH = dp(56);
        // 56dp matches the bar's height: 10dp top padding plus the 36dp button plus 10dp bottom
        // padding. The page therefore starts just under the bar.
        web.setTranslationY(barH);
        // 重设 web 高度
        FrameLayout.LayoutParams wlp = (FrameLayout.LayoutParams) web.getLayoutParams();
        // The bottom margin takes the bar's height off the page, so after the shift its bottom
        // still ends at the screen's bottom.
        wlp.height = FrameLayout.LayoutParams.MATCH_PARENT; wlp.bottomMargin = barH; web.setLayoutParams(wlp);

        // Replaces the whole scroll screen with the stage; closeSandbox puts the kept main view
        // back.
        setContentView(webStage);
        web.onResume();   // closeSandbox 暂停过它
        web.loadUrl(url);
        ActionLog.log(this, "验毒实验室·沙盒打开", url);
        Toast.makeText(this, "沙盒已开启：禁下载、禁文件访问、不外跳", Toast.LENGTH_SHORT).show();
    }

    /**
     * Wipes browsing traces before leaving, so the next open starts with no cache, history, form
     * data or cookies.
     */
    private void closeSandbox() {
        if (web != null) {
            // clearCache(true) also removes cached files on disk, not only in memory.
            web.clearCache(true); web.clearHistory();
            web.clearFormData();
            // CookieManager is process-wide, so this clears cookies for every WebView in the app;
            // the null callback means nothing waits for it to finish.
            CookieManager.getInstance().removeAllCookies(null);
            // Loading about:blank stops the current page, and onPause pauses the WebView, while
            // the instance is kept for the next open.
            web.loadUrl("about:blank"); web.onPause();
        }
        // Puts back the screen built in onCreate, with its inputs, cards and vault.
        setContentView(mainView);
        Toast.makeText(this, "沙盒已关，缓存和 Cookie 清干净了", Toast.LENGTH_SHORT).show();
    }

    // 简版主界面（只有标题和一句话；closeSandbox 换回的是 onCreate 建的完整主界面）
    private View buildMainAgain() {
        // Same colours and padding as onCreate, so the switch back looks the same, but it has no
        // cards or fields.
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xFF0E1420); scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(24), dp(20), dp(40)); scroll.addView(col);
        TextView title = new TextView(this); title.setText("🔬 验毒实验室");
        title.setTextColor(0xFFFFFFFF); title.setTextSize(20); title.setTypeface(null, Typeface.BOLD);
        col.addView(title);
        TextView back = label("沙盒已退出。接着验下一条链接，或返回主页。", 13, 0xFF9FB3C8, false);
        col.addView(back, mkLp(-2, 0, 0, dp(12), 0, 0));
        return scroll;
    }

    @Override protected void onDestroy() {
        // The WebView is destroyed and the field cleared before super.onDestroy.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
