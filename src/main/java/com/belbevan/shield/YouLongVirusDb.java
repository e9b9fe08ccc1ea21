/*
 * Decides whether an app's package name or label matches a blocklist split into a certain tier and
 * a suspect tier. asyncRefresh downloads seven JSON arrays on a background thread and stores each
 * one under its own key in the youlong_virusdb preferences. On every check, load reads one of
 * those keys and falls back to a built-in array when the key is absent or cannot be parsed.
 * Package and exact-name checks lowercase and trim both sides, then look the value up in a
 * HashSet, while the contains-style checks scan a list for substrings. No call order is required:
 * checks work before any refresh by using the built-in arrays.
 */
package com.belbevan.shield;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * YouLongVirusDb — 辨别 APP 特征库。
 *
 * 两套库:
 *   - 确诊: 包名 (safe1) / 名称精确 (mingcheng1)。
 *   - 嫌疑: 包名 (safe2) / 名称精确 (mingcheng2) / 名称包含 (mian1, mian2) / 关键字 (key)。
 *
 * 数据来源: 优先读 SharedPreferences 缓存(至多每6h 后台拉取一次 json),
 *   缓存缺失/无效时退回代码内置名单(CERTAIN_PKGS/SUSPECT_PKGS/SUSPECT_NAME_PARTS/SUSPECT_NAMES/KEYWORDS)。
 */
final class YouLongVirusDb {

    /**
     * Root of the feed; each list is fetched from BASE + "/" + name + ".json", so every entry in
     * FILES must exist under this root. The system property "shield.feed" points it elsewhere.
     */
    private static final String BASE =
        "https://signature-feed.example";
    /**
     * 6 × 3600 × 1000 = 21,600,000 ms, the minimum gap between two refresh attempts.
     */
    private static final long REFRESH_MS = 6L * 3600L * 1000L;
    /**
     * Time of the last attempt, not the last success. It lives only in memory, so the first call
     * in a new process always proceeds, since now − 0 exceeds REFRESH_MS.
     */
    private static long lastTry = 0L;

    /**
     * Each name is both the remote file stem and the preferences key that load later reads.
     */
    private static final String[] FILES = {"safe1","safe2","mingcheng1","mingcheng2","mian1","mian2","key"};

    private YouLongVirusDb(){}

    /** 后台异步拉取 7 个 json 进 SharedPreferences(每6h一次)。失败不影响降级(用内置)。 */
    static void asyncRefresh(final Context ctx) {
        // The window is stamped before the thread starts, so a failed attempt still blocks retries
        // for six hours.
        long now = System.currentTimeMillis();
        if (now - lastTry < REFRESH_MS) return;
        lastTry = now;
        // Only the application context is captured by the thread, so the caller's context is not
        // held by it.
        final Context app = ctx.getApplicationContext();
        final String base = System.getProperty("shield.feed", BASE);
        new Thread(() -> {
            boolean allOk = true;
            for (String f : FILES) {
                try {
                    String body = httpGet(base + "/" + f + ".json");
                    // A failed or empty download leaves the previously cached value for that key
                    // untouched, and the loop moves on to the next file.
                    if (body == null || body.isEmpty()) { allOk = false; continue; }
                    // The parse only validates: a malformed or non-array body throws into the
                    // catch and is never stored. Valid files are stored one by one, so a single
                    // run can update some lists and leave others as they were.
                    new org.json.JSONArray(body); // 校验合法 json 数组
                    app.getSharedPreferences("youlong_virusdb", Context.MODE_PRIVATE)
                       .edit().putString(f, body).apply();
                } catch (Exception ignored) { allOk = false; }
            }
            if (allOk) { // 7 个全成功才刷时间戳, 避免半拉半残
                app.getSharedPreferences("youlong_virusdb", Context.MODE_PRIVATE)
                   .edit().putLong("synced_at", System.currentTimeMillis()).apply();
            }
        }, "youlong-db-sync").start();
    }

    /**
     * Returns the body decoded as UTF-8 for a 200 response, and null for any other status or any
     * exception, which asyncRefresh counts as a failed file.
     */
    private static String httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 8 seconds, which bounds how long one file
            // can hold the sync thread.
            conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "VirusDbClient/3.57");
            // Only exactly 200 is accepted, so any other status counts as a failure.
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Reads 4 KB at a time until read returns -1, keeping the whole body in memory.
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return bo.toString("UTF-8");
        } catch (Exception e) { return null;
        } finally { if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {} }
    }

    /** 读远程缓存 → 没有/无效 → 退回内置名单。返回当前 list。 */
    private static String[] load(Context ctx, String file, String[] builtin) {
        // Every call reads preferences and parses the JSON again, with nothing cached in memory,
        // so a completed refresh takes effect on the next check.
        try {
            // With a null context the cache is skipped and the built-in array is returned
            // directly.
            if (ctx != null) {
                String body = ctx.getSharedPreferences("youlong_virusdb", Context.MODE_PRIVATE)
                    .getString(file, null);
                // A stored "[]" yields an empty list rather than the built-in one; only a missing
                // key or a parse error falls back.
                if (body != null) {
                    org.json.JSONArray a = new org.json.JSONArray(body);
                    java.util.List<String> out = new java.util.ArrayList<>();
                    for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
                    return out.toArray(new String[0]);
                }
            }
        } catch (Exception ignored) {}
        // Reached when the key is missing or when parsing or reading any element throws.
        return builtin;
    }

    /** 由 list → 小写(去首尾空白) HashSet。 */
    private static java.util.Set<String> lower(String[] arr) {
        java.util.Set<String> s = new java.util.HashSet<>();
        // Entries are lowercased with Locale.US and trimmed, so "com.Carol.nb" is stored as
        // "com.carol.nb" and matching ignores case regardless of the device locale.
        for (String x : arr) s.add(x.toLowerCase(java.util.Locale.US).trim());
        return s;
    }

    private static boolean hit(java.util.Set<String> set, String v) {
        // The input is normalized the same way, and null gives false. Example: " Com.Mixo.XiaoBao
        // " becomes "com.mixo.xiaobao", which is in the CERTAIN_PKGS set, so the result is true.
        return v != null && set.contains(v.toLowerCase(java.util.Locale.US).trim());
    }

    /** 确诊包名 (safe1)。 */
    static boolean isCertainPkg(Context ctx, String pkg) {
        // The list is loaded and a new set is built on every call.
        return hit(lower(load(ctx, "safe1", CERTAIN_PKGS)), pkg);
    }
    /** 嫌疑包名 (safe2)。 */
    static boolean isSuspectPkg(Context ctx, String pkg) {
        return hit(lower(load(ctx, "safe2", SUSPECT_PKGS)), pkg);
    }
    /** 确诊名称精确 (mingcheng1)。 */
    static boolean isCertainName(Context ctx, String label) {
        // The built-in fallback here is an empty array, so without a cached mingcheng1 list this
        // returns false for every label.
        return hit(lower(load(ctx, "mingcheng1", new String[0])), label);
    }
    /** 嫌疑名称(精确 ∪ 包含)。 */
    static boolean isSuspectName(Context ctx, String label) {
        if (label == null) return false;
        // The label is normalized once, and l is reused for the exact lookup and both substring
        // scans.
        String l = label.toLowerCase(java.util.Locale.US).trim();
        // Exact match against mingcheng2, falling back to SUSPECT_NAMES when nothing is cached.
        if (hit(lower(load(ctx, "mingcheng2", SUSPECT_NAMES)), l)) return true;
        // Each entry is lowercased but not trimmed before the substring test. Example: "超级锁机Pro"
        // becomes "超级锁机pro", which contains "锁机" from SUSPECT_NAME_PARTS, so the result is true.
        for (String n : load(ctx, "mian1", SUSPECT_NAME_PARTS))
            if (l.contains(n.toLowerCase(java.util.Locale.US))) return true;
        // SUSPECT_NAMES is also the fallback for mian2, so when both fallbacks apply, every exact
        // SUSPECT_NAMES match at the previous step would also be caught here as a substring.
        for (String n : load(ctx, "mian2", SUSPECT_NAMES))
            if (l.contains(n.toLowerCase(java.util.Locale.US))) return true;
        return false;
    }
    /** 高可疑关键字命中(key)。 */
    static boolean keyHit(Context ctx, String label) {
        if (label == null) return false;
        // Any keyword appearing anywhere in the label counts. Example: "大狗叫生成器V2" contains "大狗叫",
        // so the result is true.
        String l = label.toLowerCase(java.util.Locale.US);
        for (String k : load(ctx, "key", KEYWORDS))
            if (l.contains(k.toLowerCase(java.util.Locale.US))) return true;
        return false;
    }

    /** 包名或名称确诊命中。 */
    static boolean certainHit(Context ctx, String pkg, String label) {
        // Short-circuits, so the name list is loaded only when the package misses.
        return isCertainPkg(ctx, pkg) || isCertainName(ctx, label);
    }
    /** 仅嫌疑 = 嫌疑包命中 ∪ 嫌疑名称命中 ∪ 关键字命中。 */
    static boolean suspectHit(Context ctx, String pkg, String label) {
        // Evaluated left to right and stops at the first hit; each term reloads its own lists from
        // preferences.
        return isSuspectPkg(ctx, pkg) || isSuspectName(ctx, label) || keyHit(ctx, label);
    }

    // ====== 确诊包名 (safe1) 内置名单 ======
    private static final String[] CERTAIN_PKGS = {
        "mio.terminaldeity.plus", "mio.terminaldeity.pro",
        "com.com.91", "com.youlong.pvyxzufr",
        "com.lemon.lock", "com.Carol.nb",
        "com.Mixo.XiaoBao", "com.harmoxidev2", "mio.terminal.deity",
        "com.Tong.nb", "com.stardrop.nova", "com.example.apq",
        "example.xfc.pro", "example.neicun.baozha", "com.catloving.lock", "io.github.dogguard", "io.github.birdkill",
        "io.github.dogdev",
        "com.optimizer.x", "com.my.newprodns", "com.examjdgjshvsjsjbwbjshple.lock", "Fuck.Gao", "com.iednq.cange.tfebc",
        "com.tinyufuzhu.tinyu", "com.cange.wd", "com.rainbowcat", "cqsgk.com", "com.optimizer.y",
        "com.ultimate.virus.simulator",
        "xiaote.demo.kill.youlong",
        "com.synb666", "com.cibie.superhudun", "com.agift",
        "com.nm.Eiy", "com.xielunyan.xlynb", "com.Mixo.xb",
        "com.mycompany.myapp",
        "xiaote.demo.kill.safe",
        "com.qixi.ZheGeNB666",
        "com.WBKHNB", "com.luadecai.tool",
        "com.xd.androi",
        "com.heikekaaikaa.app",
        "duola.t",
        "com.xiaisuzuiniubio", "com.mf.xb", "tl.cnmb666",
        "com.zidongdianjiqi",
        "com.cange.vutyd.gcvix",
        "dadongbei.shi.wodejiaxiang",
        "com.mofsdfdsffdedswewrile.myapp1121447",
        "dclnb.ylk", "com.b",
        "com.klshijie.cs", "com.runaway.pluing", "com.kaigui.applocker",
        "com.qq1000000001.wzasj", "com.servers.ozzbzk", "com.cange.kbzxg.waosv",
        "com.primatelabs.geekbench11451427403",
        "com.vivo.tws.vivotws",
        "com.tikttok.a11y",
        "com.umhkmqa.a11y",
        "jp.npmjf.akgsfp",
        "com.example.mynative.xuemei",
        "mio.Anohana",
        "com.tg.minvy54.memz",
        "com.xiaoshannb.lock",
        "com.service.device.android.app",
        "com.sssp",
        "com.prank.bsod",
        "hztesyhffsxtjryqv.klptnrsblerooiyes.kwbmnbaocvow",
        "com.system.update",
        "mio.android.shell",
        "com.liruiwznb",
        "com.io.mrafy.home.gh",
        "com.wtu.cgc",
        "com.ontvjxxm.ihzrfws",
        "io.urban.life",
        "net.prism.board",
        "mio.TerminalDeity.Ultra",
        "com.xiaonan.phoenix",
        "com.vt.launcher",
        "com.awu.toolbox",
        "xiaote.demo.kill.god",
        "com.phoenix.nshell",
        "com.phoenix.host",
        "com.youlongtoos",
    };

    // ====== 嫌疑包名 (safe2) 内置名单 ======
    private static final String[] SUSPECT_PKGS = {
        "com.mycompany.myapp",
        "com.example.apq",
        "com.example.wzalock.jqb",
        "hxr.qt.dqmutyfkhy80",
        "com.example.testapp",
        "com.example.lock",
        "com.doubao.hackbox",
        "com.my.newproject7",
        "com.example.cmlock",
        "com.example.guard",
        "com.chuimou.myapp",
        "com.zipext.app",
        "com.horrorAngela3",
        "jp.npmjf.akgsfp",
        "com.snrjc.app",
        "com.lockgen.template.app",
        "hou.waitao",
        "com.lingke.suo",
        "com.exjdbrhdydgdhudhdheudhfufufhfhfhhehdhmple.lock",
    };

    // ====== 嫌疑名称包含命中 (mian1) 内置名单 ======
    private static final String[] SUSPECT_NAME_PARTS = {
        "终末神明plus",
        "终末神明Pro",
        "反派",
        "锁机",
        "午夜福利",
        "QQ装逼代码",
        "辞别超级护盾",
        "天眼查询",
        "未知.sapk",
        "传说之巅",
        "AK直装",
        "安全杀手",
        "最强锁机",
        "眼泪笑了",
        "斯大林病毒",
        "一份礼物",
        "ZeroPosed",
        "卡巴吉斯锁",
        "锁机病毒",
        "深城锁机",
        "JK和平防封3.0直装",
        "病毒",
        "柏停1666",
        "我的世界制裁盒子公益",
        "锁机生成器",
        "外挂",
        "DY直装",
        "大狗叫免root工具箱",
        "大狗叫牛逼杀毒",
        "全自动思维扣字",
        "染验定制框架",
        "小史 破解",
        "大狗提权助手",
        "Carol公安查询系统",
        "YH创新",
        "无障碍闪电博士",
        "最新盗Q软件35",
        "无障碍锁机",
        "免费应用后台",
        "腾龙十层锁机生成器",
        "深成黄片获取(正版无毒)",
        "阿物生成器",
        "辞别最强锁机2.0",
        "辞别锁机2.0",
        "辞别2.0",
        "辞别",
        "網锦龍艾刀关",
        "安全锁机测试",
        "伊尔潘直装科技5.2",
        "屿沫之神",
        "雨雾之神",
        "大狗叫生成器",
        "大狗叫病毒",
        "大狗叫锁机病毒",
        "NBT刷物",
        "系统病毒",
        "打开直接手机变黑砖",
        "破Q最新软件9",
        "7891",
        "防游龙",
        "小黄鸭科技（免root）",
        "JS科技",
        "天眼查询系统",
        "听语辅助9.0",
        "哀愈盒子6.0",
        "SuierkuTemp",
        "Myeggsmallpowder3",
        "孙强有面",
        "孙强有面1.0",
        "孙强有面2.0",
        "Shizuku+ Compat Hub",
        "OMeuMundoEstáLáFora",
        "鹤鹤之神",
        "简单的普通锁机",
        "Runaway[破解版]",
        "开柜软件",
        "DY 直装",
        "czr高参免费参数",
        "天眼巡查",
        "世界盒子工具",
        "跑路科技",
        "寻光公益容器",
        "远离手机",
        "Ultra悬浮插件",
        "游龙护盾专业版",
        "游龙安全护盾专业版",
        "哲哥",
        "哲哥有面",
        "游龙没面",
        "自动滑屏",
        "神龙开户",
        "My coolkid Tom（复刻版）",
        "开户助手",
        "liuyang空间站",
        "不知名锁机生成器",
        "夜神锁机生成2.0",
        "腾讯过人脸",
        "凉辰辅助",
        "后世",
        "守护宝",
        "51吃瓜",
        "作业帮二代",
        "苏尔克病毒",
        "游龙",
        "金砖弱网",
        "少羽直装科技",
        "直装科技",
        "R4NS0M",
        "r4ns0m",
        "R4NSOM",
        "r4nsom",
        "小满公益直装",
        "反锁机(纯无障碍版)",
        "锁机病毒生成器",
        "锁机助手",
        "DT科技",
        "野生狗奶·永恒之力",
        "女鬼科技3.5.29.4",
        "DOBROTA",
        "手机版彩虹猫病毒",
        "安全杀手",
        "1000个方块牛不牛逼？",
        "小善外挂修改[公益版]",
        "My horror Android 56",
        "教育帮管控",
        "Monoxide.exe",
        "嘎子卖酸奶",
        "极御毁灭者",
        "极御测试",
        "极御安全测试",
        "极御毁灭测试",
        "极御毁灭",
        "终末神明",
        "Dclt辅助",
        "专业root工具AAA",
        "91免费看",
        "LMK击杀测试",
        "\u062f\u0648\u0648\u062f\u0648\u0627\u06ad\u0627\u0643\u062f\u061f \u062f8\u062f8\u062f\ufefb\u0633\u062c\u0648\u0633\u061f \u06cb\u00a5\u0643\u062f\u06ad\u06cb\u06c6 \u062e\u06cb\u06c6\u062f\u06c7",
        "大狗叫反安全软件",
        "360危险卫士",
        "全网超级查询库",
        "赵明全防2.0",
        "TerminalDeityUltra",
        "赵明全防",
        "二代赵明",
        "终末神明5.0",
        "毁神者",
        "ShaoJiCore",
        "游龙杀毒安全版",
        "飞天有害锁机",
        "my horror赵明1",
        "吊打游龙",
        "碾压游龙",
        "游龙安全护盾豪华版",
        "寻星辅助",
        "凌盾",
    };

    // ====== 嫌疑名称 内置名单 (mingcheng2 精确 / mian2 包含) ======
    private static final String[] SUSPECT_NAMES = {
        "锁机生成器",
        "外挂",
        "黑曼巴启动器",
        "辞别",
        "大狗叫",
        "生成器",
        "孙强",
        "爱你老己",
        "守护宝",
        "皆成守护",
        "AcFan",
        "九 五",
        "JMComic2",
        "JMComic3",
        "家长守护",
        "阳光守护",
        "白菜对我笑",
        "恶搞",
        "CA科技",
        "CA 科技",
        "synb",
        "SYNB",
        "SyNb",
        "少羽NB",
        "少羽牛逼",
        "少羽牛b",
        "52社区",
        "泠科锁",
    };

    // ====== 高可疑关键字 (key) 内置名单 ======
    private static final String[] KEYWORDS = {       "辞别","大狗叫" ,"直装"  ,  "锁机生成器"     ,    "锁机生成", "锁机"    , "赵明", };


}
