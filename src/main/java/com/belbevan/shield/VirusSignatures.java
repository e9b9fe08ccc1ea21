/*
 * A static signature library for an app scanner. It holds a list of code-string signatures, each
 * with a severity flag and a plain-language title and explanation. It also holds package-name and
 * MD5 blacklists for locker, cheat and prank apps, lists of suspicious name keywords and
 * large-vendor package prefixes, and lookup helpers for asset names, shell libraries and
 * permissions. All data is fixed at class initialization and read through static, stateless
 * methods, so callers need no setup and no call order.
 */
package com.belbevan.shield;

import java.util.ArrayList;
import java.util.List;

/**
 * 特征库：代码字符串特征、已知包名/MD5 黑名单、可疑关键字、大厂前缀与高风险权限说明。
 */
final class VirusSignatures {
    /**
     * The constructor is private because every member is static, so the class is never
     * instantiated.
     */
    private VirusSignatures() {}

    /**
     * One signature: pattern is the text to look for, high marks entries the list treats as
     * severe, and title and explain are the user-facing wording. All fields are final, so an entry
     * cannot change after construction.
     */
    static class Sig {
        final String pattern; final boolean high; final String title; final String explain;
        Sig(String pattern, boolean high, String title, String explain) {
            this.pattern = pattern; this.high = high; this.title = title; this.explain = explain;
        }
    }

    /**
     * The list is filled once by the static block below, in insertion order, before any caller can
     * read it. It is a plain ArrayList, so its order is the order entries were added, and nothing
     * in this class adds to it later.
     */
    static final List<Sig> DEX_SIGS = new ArrayList<>();
    static {
        // === 动态加载 ===
        DEX_SIGS.add(new Sig("Ldalvik/system/DexClassLoader;", false, "使用插件化加载", "应用运行时会从存储或网络加载额外代码，插件化框架和大厂应用常用，单看这条不算恶意。"));
        // === 偷偷发短信 ===
        DEX_SIGS.add(new Sig("sendTextMessage", true, "偷偷发短信", "应用可以在你不知情时发送短信，常见于悄悄订购扣费服务的流氓软件。"));
        // === 拦截短信 ===
        DEX_SIGS.add(new Sig("abortBroadcast", true, "拦截你的短信", "应用把你收到的短信截下来不给系统看，配合读短信权限可以藏住验证码和扣费通知。"));
        // === 悄悄卸载其他应用 ===
        DEX_SIGS.add(new Sig("deletePackage", true, "静默卸载其他应用", "应用尝试卸载你手机上的其他软件，正常工具不会这么干，竞争者和木马爱这么干。"));
        // === 跟踪设备标识 ===
        DEX_SIGS.add(new Sig("getDeviceId", false, "读取设备识别码", "应用收集你手机的唯一编号，配合其他信息可以长期跟踪你。"));
        // Device-identifier reads are marked low severity, because the texts say they only become
        // telling when combined with other hits.
        DEX_SIGS.add(new Sig("getSubscriberId", false, "读取SIM卡信息", "应用收集你的SIM卡识别码，属于过度收集。"));
        // === 蹭 Root 权限 ===
        DEX_SIGS.add(new Sig("/system/bin/su", false, "带获取Root权限的痕迹", "应用在后台尝试获取Root并直接跑系统命令，好应用很少用，常用于提权和干私活。"));
        // === 远程锁屏 / 摧毁 ===
        DEX_SIGS.add(new Sig("resetPassword", true, "恶意锁机嫌疑", "应用可以重设你的屏幕锁密码，配合锁屏就能把你的手机锁住敲诈解锁费，是典型锁机木马。"));
        // Several firmware and wipe entries below share the same title with different patterns.
        // Anything that groups hits by title will therefore count them as one finding.
        DEX_SIGS.add(new Sig("wipeData", true, "远程清空数据嫌疑", "应用可以一键抹掉你的手机数据，正常工具不会碰这个。"));
        // === 刷机 / 摧毁固件 ===
        DEX_SIGS.add(new Sig("--wipe_data", true, "刷机木马嫌疑", "应用在准备清空系统数据刷固件，可能是刷机木马，会毁掉你的系统和数据。"));
        DEX_SIGS.add(new Sig("/cache/recovery", true, "刷机木马嫌疑", "应用在碰系统恢复分区，想绕过你直接刷机，正常应用碰不到这里。"));
        DEX_SIGS.add(new Sig("flash_image", true, "刷机木马嫌疑", "应用在尝试改写系统固件镜像，属于刷机木马常见动作。"));
        // === 隐藏字符串 ===
        DEX_SIGS.add(new Sig("Landroid/util/Base64;", false, "藏着编码过的内容", "应用解码隐藏数据，单独看没事，和其他特征一起命中就要留个心眼。"));
        // === 外挂常见 ===
        DEX_SIGS.add(new Sig("w.eydata.net", true, "外挂卡密验证接口", "应用内置卡密（激活码）收费验证服务，是外挂/付费作弊工具的典型收费通道。"));
        // From here the patterns are user-interface text, domains and class names rather than API
        // names, so one table covers several kinds of evidence.
        DEX_SIGS.add(new Sig("获取机器码", false, "机器码绑定", "应用按设备生成唯一码来控制谁能用，常见于卡密制外挂和试用期收费工具。"));
        DEX_SIGS.add(new Sig("单码卡密", true, "卡密收费体系", "应用在用一次性卡密做登录收费，正常应用不走这种模式，外挂发卡是标配。"));
        DEX_SIGS.add(new Sig("自瞄:开", true, "游戏自瞄功能", "应用界面里有自瞄开关字样，属于游戏作弊（外挂）功能。"));
        DEX_SIGS.add(new Sig("Lcom/lark/shadow/", false, "Shadow 插件化宿主", "应用用 Shadow 框架加载第二套代码，外挂常拿来藏真功能，正常插件化应用也会用，单看不算定罪。"));
        DEX_SIGS.add(new Sig("dearimgui.org", false, "游戏内绘制库（ImGui）", "应用内置了往游戏画面上画东西的界面库，悬浮窗绘制类外挂的标准装备，也见于个别正规工具，多个特征同时命中更可疑。"));
        DEX_SIGS.add(new Sig("检测到VPN连接，退出应用", false, "反检测痕迹", "应用在自查运行环境、发现有监控就装死退出，正经应用没理由怕被分析。"));
        // === 锁机样本特征 ===
        DEX_SIGS.add(new Sig("lengmo.lockphone", true, "多层锁机木马痕迹", "这是多层锁机木马家族的入口类名，装上就一层层弹锁屏勒索，解锁码要靠识别码算出来。"));
        DEX_SIGS.add(new Sig("android冷漠", true, "锁机木马内置密钥", "这个字符串是某锁机家族内置的加密密钥字样，正经应用不会带着它。"));
        DEX_SIGS.add(new Sig("FUCKLOCK", true, "锁机木马标记", "锁机木马用这个词标记自己解锁过没有，是这类勒索软件的明显记号。"));
        DEX_SIGS.add(new Sig("Flowers.xml", true, "锁机配置文件", "锁机木马把解锁密码藏在这个名字的配置文件里，是已知锁机家族的标配。"));
        DEX_SIGS.add(new Sig("lockverify.example", true, "锁机远程验证域名", "锁机木马联网找作者要解锁密码，连的就是这类域名，说明锁机可以远程改密码。"));
        DEX_SIGS.add(new Sig("fantasyH.apk", true, "云端锁机投放包", "这个文件名是云端投放锁机子包的固定名字，宿主应用一授权就悄悄装锁机。"));
        DEX_SIGS.add(new Sig("mount -o remount", true, "改写系统分区痕迹", "应用想把文件塞进系统分区并开机自启，锁机木马和刷机木马都靠这招赖着不走。"));
        DEX_SIGS.add(new Sig("请激活设备管理", false, "诱导激活设备管理员", "应用在劝你开启设备管理员权限，找回手机类正规应用也会用，但锁机木马更爱这么干，配合其他特征一起看。"));
        DEX_SIGS.add(new Sig("app_config.json", false, "网页打包壳", "应用是把网页直接打包成APK的壳，外壳本身不算恶意，配合锁机字样和索要密码的页面就要当心。"));
        DEX_SIGS.add(new Sig("activationRemoteVerifyUrl", false, "卡密远程验证配置", "应用壳内置卡密/激活码远程验证能力，常见于收费工具和锁机壳，单看不算作恶，配合其他特征一起看。"));
        DEX_SIGS.add(new Sig("QQ100000001", true, "锁机页索要解锁费", "应用页面里写着加作者QQ拿解锁密码，是锁机勒索页面的典型套路。"));
        DEX_SIGS.add(new Sig("你已被锁机，请输入密码解锁", true, "锁机勒索页面", "应用锁屏页面直接喊话「你已被锁机」，靠吓唬人收解锁费，正经应用不会这么写。"));
        DEX_SIGS.add(new Sig("sevenzipjbinding-platforms.properties", false, "7z自解压壳", "应用内嵌 7-Zip-JBinding 运行时并从 assets 解开加密藏货，正经应用极少这么打包，配合直装/锁机字样重点看解出来的内容。"));
        DEX_SIGS.add(new Sig("com.androlua.LuaAccessibilityService", false, "AndroLua脚本壳+无障碍入口", "应用是用 AndroLua+（Lua 脚本引擎）打包的，框架自带无障碍服务入口，脚本可以操控屏幕点击。正经小工具和整蛊软件都可能用这个壳，配合实名库和行为一起看。"));
        DEX_SIGS.add(new Sig("com.byazt.iv.Collector", false, "隐蔽推广/静默下载SDK", "发现 byazt 家族 SDK（静默下载+装机推广+已装应用嗅探），常被锁机壳和直装壳当投放通道携带，配合实名库点名。"));
        // This entry is flagged high even though its explain text calls the app a legitimately
        // published tool. The flag follows the locking capability, not the publisher.
        DEX_SIGS.add(new Sig("example01.silent", true, "自律锁机「远离手机」实名", "这是强制定时锁机应用「远离手机」的代码：锁屏画在壁纸层、无障碍拦返回键、设备管理员防卸载、开机自启全齐。它是正经发行的自律工具，但锁机能力和木马同型，按哥的规矩锁机代码直接红牌，装不装你自己定。"));
        DEX_SIGS.add(new Sig("offphone.screen.role", true, "锁机代码特征（锁屏接管角色）", "应用在申请接管锁屏的自定义角色，是锁机类应用的标志性动作，配合其他锁机特征一起看。"));
        DEX_SIGS.add(new Sig("pm disable-user", true, "危险命令（静默停用应用）", "应用代码里内嵌了停用其他应用的命令，等于想悄悄把安全软件或对手变成「已停用」，锁机木马的标配手筋。"));
        DEX_SIGS.add(new Sig("pm uninstall --user", true, "危险命令（静默卸载应用）", "应用代码里内嵌了卸载其他应用的命令，想在不弹确认窗的情况下悄悄卸软件，正经应用不会这么干。"));
        DEX_SIGS.add(new Sig("dpm set-device-owner", true, "危险命令（抢设备所有者）", "应用想把自己设成设备所有者——一旦得手就没法正常卸载，锁机木马靠这招赖着不走。"));
        DEX_SIGS.add(new Sig("pm hide --user", true, "危险命令（静默隐藏应用）", "应用代码里内嵌了隐藏其他应用的命令，想让你在桌面找不到某个应用（比如安全软件），配合其他特征重点看。"));
        // The list ends with a low-severity command trace, because freezing commands also appear
        // in ordinary freezer tools.
        DEX_SIGS.add(new Sig("cmd package suspend", false, "命令痕迹（冻结其他应用）", "应用带冻结其他应用的命令痕迹。正规冻结工具也会用，但配合锁机/自动处置特征就要当心。"));
    }

    // 已知锁机应用包名
    private static final String[] KNOWN_LOCKER_PACKAGES = {
        "com.af.qq100000002", "zs.ip.proxy", "com.android.stk3",
        "com.android.getbest", "com.chunuo.l", "com.h.1",
        "com.w2a.s6ye", "com.fjjc.calendar",
        "com.example01.silent"
    };
    // 已知锁机 APK 的 MD5（小写 hex），包名被换时仍能按 MD5 抓到
    private static final String[] KNOWN_LOCKER_MD5 = {
        "05ba07c1c017b7f7725025514241c403", "2efca46f34a565c2ef4052b89b6b364b",
        "44dbcf4f3410cf4cdcd9463b76af0a91", "cb9e3c9c5cded91f96aa9662ba150db8",
        "033ae1ba78676130e99acc8d9f853124", "8754a0151875fd5b01d5d1e7a8eeace2",
        "05dbdc18e51dd72ae7ccda76406316d3", "f792df8324f9bc1fbedd9a84e1386c87",
        "c9a21b32b703fbdcef6c57a8cf4d8abf", "f2bf3f8deea067b315ee961490988191",
        "3cdc640831afaa9cd8b8edb9cac8a735", "64e6e39e45e42ab244084103465e9073",
        "aea2055880bde444e2a433f07f918d29"
    };
    // 已知外挂包名
    private static final String[] KNOWN_CHEAT_PACKAGES = {
        "com.xiaohuangya.peacecustom",
        "com.tencent.zsxyy",
        "com.diyuquan",
        "com.gudemaox.dapp",
        "org.xqyyds.androidbox",
        "org.ntshare.androidbox"
    };
    // 已知整蛊应用包名
    private static final String[] KNOWN_PRANK_PACKAGES = {
        "com.lc.nb"
    };
    // 已知整蛊应用 MD5（包名被换时兜底）
    private static final String[] KNOWN_PRANK_MD5 = {
        "6fd7d4e12aa567c28bb3c4c98972f141"
    };
    /**
     * Lowercasing with Locale.US keeps case folding independent of the device locale. The match is
     * exact, so "COM.CHUNUO.L" matches but "com.chunuo.l.extra" does not. A null input returns
     * false.
     */
    static boolean isKnownLocker(String pkg) {
        if (pkg == null) return false;
        String p = pkg.toLowerCase(java.util.Locale.US);
        for (String c : KNOWN_LOCKER_PACKAGES) if (p.equals(c)) return true;
        return false;
    }
    /**
     * Lowercasing lets an uppercase hex digest match the lowercase table. Surrounding whitespace
     * is not trimmed, so a padded string never matches.
     */
    static boolean isKnownLockerMd5(String md5) {
        if (md5 == null) return false;
        String m = md5.toLowerCase(java.util.Locale.US);
        for (String k : KNOWN_LOCKER_MD5) if (m.equals(k)) return true;
        return false;
    }
    /**
     * Uses the same exact, locale-independent comparison as the locker lookup, but checks the
     * cheat list.
     */
    static boolean isKnownCheat(String pkg) {
        if (pkg == null) return false;
        String p = pkg.toLowerCase(java.util.Locale.US);
        for (String c : KNOWN_CHEAT_PACKAGES) if (p.equals(c)) return true;
        return false;
    }
    // 整蛊黑名单命中（包名级）
    static boolean isKnownPrank(String pkg) {
        if (pkg == null) return false;
        String p = pkg.toLowerCase(java.util.Locale.US);
        for (String c : KNOWN_PRANK_PACKAGES) if (p.equals(c)) return true;
        return false;
    }
    // 整蛊黑名单命中（MD5 级，包名被换的兜底）
    static boolean isKnownPrankMd5(String md5) {
        if (md5 == null) return false;
        String m = md5.toLowerCase(java.util.Locale.US);
        for (String k : KNOWN_PRANK_MD5) if (m.equals(k)) return true;
        return false;
    }
    // 外挂资产文件名（按文件名结尾匹配）
    static boolean isCheatAsset(String entryName) {
        if (entryName == null) return false;
        String n = entryName.toLowerCase(java.util.Locale.US);
        return n.endsWith("yunzhuru.pkg") || n.endsWith("extra_conf1g.xml")
            || n.endsWith("libqwd.so") || n.endsWith("larkap.apk") || n.endsWith("libjgdtc.so");
    }
    // 应用名/包名中的可疑关键字
    private static final String[] NAME_KEYWORDS = {"锁机", "外挂", "直装", "内核", "root", "全防", "格机"};
    // 大厂包名前缀
    private static final String[] BIG_VENDOR_PREFIXES = {
        "com.tencent", "com.kuaishou", "com.smile.gifmaker", "com.ss.android",
        "com.antgroup", "com.alipay", "com.taobao", "com.tmall",
        "com.xunmeng.pinduoduo", "com.netease", "com.baidu", "com.sina.weibo",
        "com.zhihu", "com.bilibili", "tv.danmaku.bili", "com.meituan",
        "com.sankuai.meituan", "com.qihoo360", "com.iflytek", "com.xiaomi",
        "com.miui", "com.vivo", "com.bbk", "com.heytap", "com.oplus",
        "com.meizu"
    };
    // 应用名或包名含可疑关键字（大小写不敏感）
    static boolean keywordHit(String label, String pkg) {
        // A null label or package becomes empty. The "|" separator keeps a keyword from being
        // formed across the join point. Lowercasing only affects the Latin keyword, so a label of
        // "ROOT工具" hits, and so does any package containing "root" inside a longer word.
        String s = ((label == null ? "" : label) + "|" + (pkg == null ? "" : pkg))
                .toLowerCase(java.util.Locale.US);
        for (String k : NAME_KEYWORDS) if (s.contains(k)) return true;
        return false;
    }
    // 包名等于某大厂前缀或在其子包下
    static boolean isBigVendor(String pkg) {
        if (pkg == null) return false;
        String p = pkg.toLowerCase(java.util.Locale.US);
        // Requiring either equality or a following dot stops sibling names from matching.
        // "com.miui.home" matches the prefix "com.miui", while "com.miuix" does not.
        for (String pre : BIG_VENDOR_PREFIXES) if (p.equals(pre) || p.startsWith(pre + ".")) return true;
        return false;
    }
    // 加固/壳特征文件名
    static boolean isEncryptedCode(String entryName) {
        if (entryName == null) return false;
        String n = entryName.toLowerCase(java.util.Locale.US);
        // This uses contains rather than endsWith, so a library name appearing anywhere in the
        // entry path, including as part of a longer file name, counts as a hit.
        return n.contains("libjiagu") || n.contains("libdexhelper") || n.contains("libsecshell")
            || n.contains("libmobisec") || n.contains("libexec.so") || n.contains("libtprt")
            || n.contains("libnesec") || n.contains("libtup.so") || n.contains("libchaosvmp")
            || n.contains("libddog.so");
    }
    // 危险/锁机字样
    static boolean isLockOrDeleteHit(String sig) {
        if (sig == null) return false;
        // Matching here is a case-sensitive substring check, unlike the lowercasing helpers above.
        // That means a Sig pattern or any larger text can be passed in. The check also accepts
        // "lockNow", which no DEX_SIGS entry carries.
        if (sig.contains("resetPassword") || sig.contains("wipeData") || sig.contains("--wipe_data")
            || sig.contains("/cache/recovery") || sig.contains("flash_image")
            || sig.contains("deletePackage") || sig.contains("lockNow")
            || sig.contains("lengmo.lockphone") || sig.contains("fuclock")
            || sig.contains("Flowers.xml") || sig.contains("FUCKLOCK")) return true;
        return false;
    }
    // 高风险权限的大白话，未列出的权限返回 null
    static String describePermission(String perm) {
        if (perm == null) return null;
        // Switching on a String compares the whole name with equals, so only exact, fully
        // qualified permission names match. The leading emoji grades severity as red, orange or
        // yellow. The two storage permissions fall through to one shared text, and anything else
        // returns null.
        switch (perm) {
            case "android.permission.SEND_SMS": return "🔴 发送短信（可悄悄扣费）";
            case "android.permission.RECEIVE_SMS": return "🟠 接收短信";
            case "android.permission.READ_SMS": return "🟠 读取你的短信（验证码会被看走）";
            case "android.permission.READ_CONTACTS": return "🟠 读取通讯录";
            case "android.permission.READ_PHONE_STATE": return "🟠 读取手机识别信息";
            case "android.permission.ACCESS_FINE_LOCATION": return "🟠 精确定位";
            case "android.permission.RECORD_AUDIO": return "🟠 录音";
            case "android.permission.CAMERA": return "🟠 拍照摄像";
            case "android.permission.REQUEST_INSTALL_PACKAGES": return "🔴 给别的应用装包（木马更新最爱）";
            case "android.permission.WRITE_SECURE_SETTINGS": return "🔴 改系统安全设置（权限极大）";
            case "android.permission.SYSTEM_ALERT_WINDOW": return "🟡 悬浮窗（能盖住你的屏幕）";
            case "android.permission.CALL_PHONE": return "🟡 直接拨打电话";
            case "android.permission.PACKAGE_USAGE_STATS": return "🟡 知道你装了什么、用了多久";
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE": return "🟡 读写手机存储";
            default: return null;
        }
    }
}
