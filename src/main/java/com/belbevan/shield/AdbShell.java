/*
 * Runs shell commands through one of two channels. The first is Shizuku, used when its binder
 * answers and permission is granted; the other is the AdbShellController connection. ready reports
 * whether either channel is usable, and request asks for Shizuku permission. run tries Shizuku
 * first and falls back to the controller whenever the Shizuku path yields null. Every failure
 * turns into false or null rather than an exception.
 */
package com.belbevan.shield;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.wirelessdebug.service.AdbShellController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuService;

import rikka.shizuku.Shizuku;

/**
 * 壳层命令执行器：优先走 Shizuku，不可用时退回无线调试通道（AdbShellController）。
 */
public final class AdbShell {
    private AdbShell() {}

    /** 壳层就绪 = Shizuku 可用，或无线调试通道已连上。 */
    public static boolean ready() {
        if (shizukuReady()) return true;
        try {
            return AdbShellController.isConnected();
        } catch (Throwable ignored) { return false; }
    }

    private static boolean shizukuReady() {
        try {
            return Shizuku.pingBinder()
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) { return false; }
    }

    /** 请求 Shizuku 授权（返回点拒绝/未就绪；授权结果异步，稍后 ready 会变真）。 */
    public static boolean request() {
        try {
            if (!Shizuku.pingBinder()) return false;
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) return true;
            // The grant result arrives asynchronously under request code 1001, so this call
            // returns false even if the user then grants.
            Shizuku.requestPermission(1001);
            return false;
        } catch (Throwable ignored) { return false; }
    }

    /** 以 shell 身份执行命令，返回输出；无通道返回 null。 */
    public static String run(String cmd) {
        if (shizukuReady()) {
            String out = viaShizuku(cmd);
            if (out != null) return out;
        }
        // 后台线程里未连接时尝试连上，主线程里只用现成连接，不阻塞
        try {
            // On the main thread only an existing connection counts; ensureConnected is attempted
            // only off the main thread.
            boolean up = AdbShellController.isConnected()
                    || (Looper.myLooper() != Looper.getMainLooper() && AdbShellController.ensureConnected());
            if (!up) return null;
            AdbShellController.Result r = AdbShellController.exec(cmd);
            // A missing or failed result maps to null, the same as having no channel.
            return (r != null && r.ok) ? r.output : null;
        } catch (Throwable ignored) { return null; }
    }

    private static String viaShizuku(String cmd) {
        try {
            IShizukuService svc = IShizukuService.Stub.asInterface(Shizuku.getBinder());
            if (svc == null) return null;
            IRemoteProcess p = svc.newProcess(
                    new String[]{ "sh", "-c", cmd }, null, null);
            byte[] buf = new byte[4096];
            // Reads to the end of the output before waitFor, so a long output is kept whole and the
            // process never blocks on a full pipe; the stream and the process are then released.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            try (FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(p.getInputStream())) {
                int n; while ((n = fis.read(buf)) > 0) all.write(buf, 0, n);
            }
            p.waitFor();
            p.destroy();
            // No bytes read gives an empty string rather than null, so run does not fall back to
            // the other channel.
            if (all.size() == 0) return "";
            return all.toString().trim();
        } catch (Throwable ignored) { return null; }
    }
}
