/*
 * Robolectric tests of the data-side helpers. They cover the vault content provider, which lists,
 * reads and deletes only inside the app's "vault" directory. They check YouLongVirusDb's built-in
 * matches and its refresh from a feed served by a local HTTP server, and I18n's stored language
 * codes. They also check ActionLog's cap of 60 entries, newest first, and AdbShell's command path,
 * both through the phone state from Kit and through a Shizuku binder built from proxies. Static
 * state shared with other tests, such as YouLongVirusDb.lastTry, the "shield.feed" system property
 * and Shizuku's binder fields, is set by reflection and reset in finally blocks.
 */
package com.belbevan.shield;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rikka.shizuku.Shizuku;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Application app = Kit.app();

    @Test public void vaultProviderListsReadsDeletesAndStaysInTheVault() throws Exception {
        ShieldVaultProvider p = Robolectric.buildContentProvider(ShieldVaultProvider.class).create("com.belbevan.shield.vault").get();
        File vault = app.getDir("vault", Context.MODE_PRIVATE);
        Files.write(new File(vault, "a.apk").toPath(), "hello".getBytes());
        Files.write(new File(vault, "b.tmp").toPath(), "x".getBytes());
        // The file sits one level above the vault; the path-escaping names tried below must
        // neither delete nor open it.
        File secret = new File(vault.getParentFile(), "s.txt");
        Files.write(secret.toPath(), "secret".getBytes());
        ContentResolver cr = app.getContentResolver();
        String base = "content://com.belbevan.shield.vault/";
        List<String> names = new ArrayList<>();
        try (Cursor c = cr.query(Uri.parse(base), null, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(0) + ":" + c.getLong(1));
        }
        // Only a.apk with its 5-byte size ("hello") is listed, so the test expects .tmp files to
        // be left out of the listing; column 0 is the name and column 1 the size.
        assertEquals(List.of("a.apk:5"), names);
        // read through the provider: the resolver's descriptor path needs JDK module opens
        try (InputStream in = new FileInputStream(p.openFile(Uri.parse(base + "a.apk"), "r").getFileDescriptor())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Encoded "../" segments and a bare ".." must delete nothing and return no descriptor; the
        // exists check after the loop confirms that the file outside the vault survived.
        for (String bad : new String[]{"..%2Fs.txt", "..", "..%2F..%2Fs.txt"}) {
            assertEquals(bad, 0, cr.delete(Uri.parse(base + bad), null, null));
            assertNull(bad, p.openFile(Uri.parse(base + bad), "r"));
        }
        assertTrue(secret.exists());
        assertEquals(1, cr.delete(Uri.parse(base + "a.apk"), null, null));
        assertFalse(new File(vault, "a.apk").exists());
    }

    @Test public void virusDbBuiltInHitsAndFeedRefresh() throws Exception {
        // The package is padded and mixed case, so certainHit is expected to trim it and ignore
        // case. A built-in package counts as certain but not suspect, a package containing "lock"
        // counts only as suspect, and a locker-like app name alone counts as suspect.
        assertTrue(YouLongVirusDb.certainHit(app, " Com.Lemon.LOCK ", null));
        assertFalse(YouLongVirusDb.suspectHit(app, "com.lemon.lock", null));
        assertTrue(YouLongVirusDb.suspectHit(app, "com.example.lock", null));
        assertFalse(YouLongVirusDb.certainHit(app, "com.example.lock", null));
        assertTrue(YouLongVirusDb.suspectHit(app, "com.x", "超级锁机Pro"));
        assertFalse(YouLongVirusDb.certainHit(app, "com.feed.lockdemo", "锁屏大师专业版"));
        // Port 0 lets the OS choose a free port, read back through getAddress().getPort(). The
        // handler serves the file under stubs/feed that has the request's last path segment and
        // counts the requests.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] hits = {0};
        srv.createContext("/", ex -> {
            byte[] b = Files.readAllBytes(new File("stubs/feed", new File(ex.getRequestURI().getPath()).getName()).toPath());
            hits[0]++;
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        srv.start();
        try {
            System.setProperty("shield.feed", "http://127.0.0.1:" + srv.getAddress().getPort());
            Field f = YouLongVirusDb.class.getDeclaredField("lastTry");
            f.setAccessible(true);
            // lastTry is reset to 0 so that a refresh attempt left over from another test cannot
            // cause this refresh to be skipped.
            f.set(null, 0L);
            YouLongVirusDb.asyncRefresh(app);
            // Polls for up to 250 × 20 ms = 5 s until the refresh has stored "synced_at".
            for (int i = 0; i < 250 && !app.getSharedPreferences("youlong_virusdb", 0).contains("synced_at"); i++) Thread.sleep(20);
            YouLongVirusDb.asyncRefresh(app);   // within 6 h: no second fetch
            Thread.sleep(200);
            // All 7 requests come from the first refresh; the second call, made within the 6-hour
            // window, is expected to add none.
            assertEquals(7, hits[0]);
        } finally {
            srv.stop(0);
            System.clearProperty("shield.feed");
        }
        assertTrue(YouLongVirusDb.certainHit(app, "com.feed.lockdemo", null));
        assertTrue(YouLongVirusDb.certainHit(app, "com.x", "锁屏大师专业版"));
        assertTrue(YouLongVirusDb.suspectHit(app, "com.feed.suspect", null));
        assertTrue(YouLongVirusDb.suspectHit(app, "com.x", "一键格式化手机"));
        // After a refresh the feed's lists replace the built-in ones, so a package matched only by
        // the built-in list is no longer certain.
        assertFalse(YouLongVirusDb.certainHit(app, "com.lemon.lock", null));   // the feed replaces the built-in list
    }

    @Test public void i18nAndActionLog() {
        // Language index 3 gives the Japanese text. A stored "zh-TW" is expected to fall back to
        // the Chinese text, index 12 is stored as "es", and the out-of-range -3 is stored as "zh".
        I18n.saveLang(app, 3);
        assertEquals("次へ", I18n.t(app, I18n.NEXT));
        Kit.prefs().edit().putString("lang", "zh-TW").commit();
        assertEquals("下一步", I18n.t(app, I18n.NEXT));
        I18n.saveLang(app, 12);
        assertEquals("es", Kit.prefs().getString("lang", null));
        I18n.saveLang(app, -3);
        assertEquals("zh", Kit.prefs().getString("lang", null));
        assertEquals("Next", I18n.t(2, I18n.NEXT));

        Kit.prefs().edit().remove("action_log").commit();
        // 65 entries, with a detail on the even ones. read is expected to keep the 60 newest,
        // newest first, so it runs from act64 down to act5; a detail is joined with " · " and an
        // empty one is omitted.
        for (int i = 0; i < 65; i++) ActionLog.log(app, "act" + i, i % 2 == 0 ? "d" : "");
        String[] log = ActionLog.read(app);
        assertEquals(60, log.length);
        assertTrue(log[0].endsWith(" act64 · d"));
        assertTrue(log[1].endsWith(" act63"));
        assertTrue(log[59].endsWith(" act5"));
    }

    @Test public void adbShellRunsThroughTheStandInOnlyWhenConnected() throws Exception {
        Kit.phone(true);
        assertTrue(AdbShell.ready());
        assertEquals("Package com.x.y new suspended state: true", AdbShell.run("pm suspend --user 0 com.x.y"));
        assertTrue(Kit.<Set<String>>phoneState("suspended").contains("com.x.y"));
        // A command outside what AdbShell accepts returns null even while connected.
        assertNull(AdbShell.run("rm -rf /"));   // refused command
        Kit.phone(false);
        assertFalse(AdbShell.ready());
        // With the connection off, a call on the main thread returns null without connecting,
        // while the same call on a worker thread connects first and returns the command's empty
        // output.
        assertNull(AdbShell.run("am force-stop com.x.y"));   // main thread: no connection is made
        assertTrue(Kit.<Set<String>>phoneState("stopped").isEmpty());
        String[] out = new String[1];
        Thread t = new Thread(() -> out[0] = AdbShell.run("am force-stop com.x.y"));
        t.start();
        t.join(5000);
        assertEquals("", out[0]);   // a worker thread connects first
        assertTrue(Kit.<Set<String>>phoneState("stopped").contains("com.x.y"));
    }

    /** Shizuku's channel reads a command's output to its end, past the first 4 KiB, and ends the process. */
    @Test public void adbShellReadsWholeShizukuOutput() throws Exception {
        // 10000 characters is more than 4 KiB, so a reader that stopped after one 4 KiB read would
        // fail the equality check.
        File out = new File(Kit.app().getCacheDir(), "sh.out");
        char[] big = new char[10000];
        java.util.Arrays.fill(big, 'x');
        Files.write(out.toPath(), new String(big).getBytes(StandardCharsets.UTF_8));
        boolean[] destroyed = {false};
        // The proxy answers getInputStream with a descriptor on the prepared file and records
        // destroy; any other method returns 0 if it returns int, and null otherwise.
        IRemoteProcess proc = (IRemoteProcess) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IRemoteProcess.class}, (o, m, a) -> {
            if (m.getName().equals("getInputStream")) return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            if (m.getName().equals("destroy")) destroyed[0] = true;
            return m.getReturnType() == int.class ? 0 : null;
        });
        IShizukuService svc = (IShizukuService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IShizukuService.class},
                (o, m, a) -> m.getName().equals("newProcess") ? proc : null);
        Binder binder = new Binder();
        // With the interface attached, queryLocalInterface on this binder returns svc, so the
        // Shizuku client calls the proxy directly instead of making binder transactions.
        binder.attachInterface(svc, "moe.shizuku.server.IShizukuService");
        shizuku("binder", binder);
        shizuku("permissionGranted", true);
        try {
            String got = AdbShell.run("cat big");
            assertTrue(got != null && got.equals(new String(big)));
            assertTrue(destroyed[0]);
        } finally {
            // Resetting both fields keeps later tests from seeing Shizuku as connected and
            // granted.
            shizuku("binder", null);
            shizuku("permissionGranted", false);
        }
    }

    /**
     * Sets a private static field of Shizuku by reflection.
     */
    private static void shizuku(String name, Object v) throws Exception {
        Field f = Shizuku.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }
}
