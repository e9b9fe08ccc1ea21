/*
 * Looks for locker code in installed apps and keeps the verdicts. findLockCode streams the dex
 * entries of a package's installed APK through the shared signature search (also used by
 * VaultScan), keeping a 4 KB overlap between blocks so a pattern cut by a block edge is still
 * found. isPrivilegedFor tells whether the package holds what such code needs to take the phone
 * (device admin, or overlay / accessibility for non-admin code). Clean and dangerous verdicts are
 * two string sets in the "shield" preferences; marking one way removes the other.
 */
package com.belbevan.shield;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ThreatScan {
    private ThreatScan() {}

    private static final String CLEAN = "clean_pkgs", DANGER = "danger_pkgs";
    /** DEX_SIGS 中 isLockOrDeleteHit 认可的锁机/删机特征，按库内顺序 */
    private static final List<VirusSignatures.Sig> LOCK_SIGS = new ArrayList<>(VirusSignatures.DEX_SIGS);
    static { LOCK_SIGS.removeIf(s -> !VirusSignatures.isLockOrDeleteHit(s.pattern)); }

    /** 在已安装 APK 的 classes*.dex 里找锁机代码；优先返回该包有特权用上的命中，否则第一个命中，没有或读不了返回 null */
    static String findLockCode(Context ctx, String pkg) {
        try (ZipFile zip = new ZipFile(ctx.getPackageManager().getApplicationInfo(pkg, 0).sourceDir)) {
            List<VirusSignatures.Sig> found = dexSigs(zip, LOCK_SIGS);
            for (VirusSignatures.Sig s : found) if (isPrivilegedFor(ctx, pkg, s.pattern)) return s.pattern;
            return found.isEmpty() ? null : found.get(0).pattern;
        } catch (Exception e) { return null; }
    }

    /**
     * 设备管理员在册即算有特权；重设密码/清数据/锁屏这类设备管理员调用只认这一条，
     * 其他锁机代码有悬浮窗权限或开着无障碍服务也算。
     */
    static boolean isPrivilegedFor(Context ctx, String pkg, String hit) {
        try {
            List<ComponentName> admins = ctx.getSystemService(DevicePolicyManager.class).getActiveAdmins();
            if (admins != null) for (ComponentName c : admins) if (pkg.equals(c.getPackageName())) return true;
        } catch (Exception ignored) {}
        if (hit.equals("resetPassword") || hit.equals("wipeData") || hit.equals("lockNow")) return false;
        if (ExtremeMode.hasOverlayPerm(ctx, pkg)) return true;
        // The setting is a colon-separated list of "package/class" service names.
        String acc = Settings.Secure.getString(ctx.getContentResolver(), "enabled_accessibility_services");
        if (acc != null) for (String s : acc.split(":")) if (s.startsWith(pkg + "/")) return true;
        return false;
    }

    static void markClean(Context ctx, String pkg) { mark(ctx, pkg, CLEAN, DANGER); }
    static void markDangerous(Context ctx, String pkg) { mark(ctx, pkg, DANGER, CLEAN); }
    static boolean isMarkedClean(Context ctx, String pkg) { return marks(ctx, CLEAN).contains(pkg); }
    static boolean isMarkedDangerous(Context ctx, String pkg) { return marks(ctx, DANGER).contains(pkg); }

    /** 返回副本：SharedPreferences 给的集合不能原地改 */
    private static Set<String> marks(Context ctx, String key) {
        return new HashSet<>(ctx.getSharedPreferences("shield", Context.MODE_PRIVATE).getStringSet(key, Collections.emptySet()));
    }
    // Synchronized because LockWatch's thread and DangerOpGuard's worker both read, change and
    // write the sets back.
    private static synchronized void mark(Context ctx, String pkg, String add, String drop) {
        Set<String> a = marks(ctx, add), d = marks(ctx, drop);
        a.add(pkg); d.remove(pkg);
        ctx.getSharedPreferences("shield", Context.MODE_PRIVATE).edit().putStringSet(add, a).putStringSet(drop, d).apply();
    }

    /** 逐个扫压缩包里的 classes*.dex（与 UnpackActivity 同一规则），读失败的条目跳过；按发现顺序返回命中的特征 */
    static List<VirusSignatures.Sig> dexSigs(ZipFile zip, List<VirusSignatures.Sig> want) {
        List<VirusSignatures.Sig> found = new ArrayList<>();
        for (ZipEntry e : Collections.list(zip.entries())) {
            if (!e.getName().toLowerCase(Locale.US).matches(".*/?classes[0-9]*\\.dex")) continue;
            try (InputStream in = zip.getInputStream(e)) { streamSigs(in, want, found); } catch (Exception ignored) {}
        }
        return found;
    }

    /**
     * 流式特征扫描：每块扫完把块尾 4KB 挪到开头再接着读，跨块边界的特征也能找到。
     * 新命中追加进 found（已在里面的不重复）。
     */
    static void streamSigs(InputStream in, List<VirusSignatures.Sig> want, List<VirusSignatures.Sig> found) throws IOException {
        byte[] buf = new byte[1 << 20];
        int carry = 0, n;
        while ((n = in.read(buf, carry, buf.length - carry)) > 0) {
            int total = carry + n;
            for (VirusSignatures.Sig s : want)
                if (!found.contains(s) && indexOf(buf, total, s.pattern.getBytes(StandardCharsets.UTF_8)) >= 0) found.add(s);
            int keep = Math.min(4096, total);
            System.arraycopy(buf, total - keep, buf, 0, keep);
            carry = keep;
        }
    }

    private static int indexOf(byte[] hay, int len, byte[] needle) {
        for (int i = 0; i <= len - needle.length; i++) {
            int j = 0;
            while (j < needle.length && hay[i + j] == needle[j]) j++;
            if (j == needle.length) return i;
        }
        return -1;
    }
}
