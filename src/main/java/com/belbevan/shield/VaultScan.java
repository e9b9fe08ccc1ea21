/*
 * The check-up for a file in the virus lab's vault. scan opens the file as an archive when it can,
 * searches its dex entries and then its raw bytes with ThreatScan's shared signature search,
 * flags packed code (.so shell libraries) and cheat companion files, and compares the file's MD5
 * with the known locker and prank lists. It returns {Integer level, List<String> hits,
 * List<String> notes}, the shape VirusLabActivity casts.
 */
package com.belbevan.shield;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class VaultScan {
    private VaultScan() {}

    /** 等级：2 危险（高危特征或已知锁机 MD5），1 可疑（其他命中或整蛊 MD5），0 没问题 */
    static Object[] scan(File f) {
        List<String> hits = new ArrayList<>(), notes = new ArrayList<>();
        List<VirusSignatures.Sig> found = new ArrayList<>();
        // Stays -1 when the file cannot be opened as a zip archive.
        int entries = -1;
        boolean packed = false, cheat = false;
        try (ZipFile zip = new ZipFile(f)) {
            found.addAll(ThreatScan.dexSigs(zip, VirusSignatures.DEX_SIGS));
            entries = 0;
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                entries++;
                if (e.getName().toLowerCase(Locale.US).endsWith(".so") && VirusSignatures.isEncryptedCode(e.getName())) packed = true;
                if (VirusSignatures.isCheatAsset(e.getName())) cheat = true;
            }
        } catch (Exception ignored) {}
        try (InputStream in = new FileInputStream(f)) { ThreatScan.streamSigs(in, VirusSignatures.DEX_SIGS, found); } catch (Exception ignored) {}
        boolean high = false;
        // Several signatures share a title, so each title is listed once.
        for (VirusSignatures.Sig s : found) { high |= s.high; if (!hits.contains(s.title)) hits.add(s.title); }
        if (packed) hits.add("代码加了壳（真代码藏在加密的 .so 里，看不到它要干什么）");
        if (cheat) hits.add("带外挂伴生文件");
        notes.add(entries >= 0 ? "📦 压缩包，里面共 " + entries + " 个文件" : "📄 不是压缩包，只扫了原始字节");
        String md5 = md5(f);
        boolean locker = VirusSignatures.isKnownLockerMd5(md5), prank = VirusSignatures.isKnownPrankMd5(md5);
        if (locker) notes.add("🔴 MD5 命中已知锁机样本");
        if (prank) notes.add("🟠 MD5 命中已知整蛊应用");
        int level = high || locker ? 2 : !hits.isEmpty() || prank ? 1 : 0;
        return new Object[]{level, hits, notes};
    }

    /** 小写 hex 的 MD5，读不了返回 null */
    private static String md5(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return null; }
    }
}
