/* Issue 6: locker scan (LockWatch, DangerOpGuard), vault check-up and QR pick in VirusLabActivity. */
package com.belbevan.shield;

import static com.belbevan.shield.Kit.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Tests the locker checks (LockWatch back-key bursts and DangerOpGuard usage checks), the vault
 * check-up and QR picking. Private static state is reset through the reflective field, get and set
 * helpers, and asynchronous scans are awaited by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The application context; the same one the code under test is given.
     */
    private final Context app = Kit.app();

    @Test public void backPressesInPrivilegedLockerOpenHijackAndFreeze() throws Exception {
        Kit.phone(true);
        set(LockWatch.class, "watchPkg", null);
        set(LockWatch.class, "backCount", 0);
        // LockWatch's private statics and lastFired map are reset so presses from another test
        // cannot count toward this one.
        lastFired().clear();
        String pkg = "com.evil.lock";
        // Kit.zip builds an archive whose classes.dex entry holds the given text, and that archive
        // is given as the package's APK.
        Kit.install(pkg, "锁机王", Kit.zip("l.apk", "classes.dex", "xx Landroid/app/admin;resetPassword yy"), false);
        ServiceController<LockWatch> sc = Robolectric.buildService(LockWatch.class).create();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        // The active window's root node carries the package that LockWatch treats as foreground
        // when keys arrive.
        shadowOf(sc.get()).setRootInActiveWindow(root);
        // Not a device admin: resetPassword alone is not privileged, so clean and nothing opens.
        backs(sc.get(), 5);
        // The scan runs in the background; the package is marked clean and nothing is launched.
        await(() -> ThreatScan.isMarkedClean(app, pkg));
        assertNull(shadowOf(Kit.app()).getNextStartedActivity());
        // Cleared so the next burst starts from the same empty map as the first.
        lastFired().clear();
        // Making the package an active device admin is what turns resetPassword into a privileged
        // hit.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(pkg, pkg + ".Adm"));
        backs(sc.get(), 4);
        idle();
        assertNull("four presses are not enough", shadowOf(Kit.app()).getNextStartedActivity());
        backs(sc.get(), 1);
        // peek does not consume the intent, so getNextStartedActivity below still returns it.
        await(() -> shadowOf(Kit.app()).peekNextStartedActivity() != null);
        Intent it = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(LockHijackActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(pkg, it.getStringExtra("suspect"));
        assertTrue(ThreatScan.isMarkedDangerous(app, pkg));
        assertFalse(ThreatScan.isMarkedClean(app, pkg));
        // The dialog activity is built from the same intent, so it reads the suspect package from
        // it.
        Activity a = Robolectric.buildActivity(LockHijackActivity.class, it).setup().get();
        assertTrue(all(root(a)).contains("锁机王"));
        // Freezing disables the package, records it as frozen and managed, and finishes the
        // dialog.
        find(root(a), "🧊 冻结").performClick();
        assertTrue(Kit.<Collection<String>>phoneState("disabled").contains(pkg));
        assertTrue(FreezeUtil.frozenList(app).contains(pkg));
        assertTrue(Kit.prefs().getStringSet("managed_pkgs", null).contains(pkg));
        assertTrue(a.isFinishing());
        // A fresh instance is needed because the first one finished after freezing.
        a = Robolectric.buildActivity(LockHijackActivity.class, it).setup().get();
        find(root(a), "🗑 删除").performClick();
        Intent del = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, del.getAction());
        assertEquals("package:" + pkg, del.getDataString());
        assertTrue(DangerOpGuard.selfUninstallWindow());
        // Admin-only call plus an overlay lock string, overlay allowed but no admin: the overlay one counts.
        String both = "com.evil.both";
        int uid = Kit.install(both, "双料锁", Kit.zip("b.apk", "classes.dex", "resetPassword FUCKLOCK"), false).applicationInfo.uid;
        // Overlay is allowed through the app-op for this package's uid, while it is not a device
        // admin.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, both, AppOpsManager.MODE_ALLOWED);
        // The same root node is reused with a new package, so the next presses are attributed to
        // it.
        root.setPackageName(both);
        backs(sc.get(), 5);
        await(() -> shadowOf(Kit.app()).peekNextStartedActivity() != null);
        assertEquals(both, shadowOf(Kit.app()).getNextStartedActivity().getStringExtra("suspect"));
        assertTrue(ThreatScan.isMarkedDangerous(app, both));
    }

    @Test public void dangerOpGuardVerdicts() throws Exception {
        Kit.phone(true);
        set(DangerOpGuard.class, "lastShownAt", 0L);
        set(DangerOpGuard.class, "lastShown", "");
        set(DangerOpGuard.class, "dialogView", null);
        ((Collection<?>) get(DangerOpGuard.class, "allowOnce")).clear();
        // Overlay drawing is allowed so DangerOpGuard can attach its dialog window.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Marked dangerous: stopped and asked about at once, with no scan.
        Kit.install("com.t.marked", "坏蛋", null, false);
        // A package already marked dangerous is stopped and asked about at once.
        ThreatScan.markDangerous(app, "com.t.marked");
        check("com.t.marked");
        assertTrue(overlay(wm).contains("坏蛋"));
        assertTrue(Kit.<Collection<String>>phoneState("stopped").contains("com.t.marked"));
        // close is private; it is called between cases so each case starts with no attached
        // dialog.
        Method close = DangerOpGuard.class.getDeclaredMethod("close", Context.class);
        close.setAccessible(true);
        close.invoke(null, app);
        // com.t.acc, com.t.rp and com.t.asset are listed as enabled accessibility services, which
        // is why com.t.acc counts without overlay.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "com.t.acc/.S:com.t.rp/.S:com.t.asset/.S");
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        String[][] cases = {  // package, dex entry, text, overlay allowed, dangerous expected
            {"com.t.ovl", "classes.dex", "Flowers.xml", "1", "1"},
            {"com.t.acc", "classes2.dex", "FUCKLOCK", "0", "1"},
            {"com.t.none", "classes.dex", "FUCKLOCK", "0", "0"},
            {"com.t.rp", "classes.dex", "resetPassword", "1", "0"},   // admin-only call
            {"com.t.both", "classes.dex", "resetPassword FUCKLOCK", "1", "1"}, // the overlay one counts
            {"com.t.asset", "assets/a.txt", "FUCKLOCK", "1", "0"},    // not in a dex entry
            {"com.t.safe", "classes.dex", "sendTextMessage", "1", "0"}, // not locker code
            {"com.t.gone", null, null, "1", "0"},                      // APK unreadable
        };
        for (String[] c : cases) {
            // The dex entry text is wrapped as "a <text> b"; a null entry installs the package
            // with no readable APK.
            int uid = Kit.install(c[0], c[0], c[1] == null ? null : Kit.zip(c[0], c[1], "a " + c[2] + " b"), false).applicationInfo.uid;
            // 0 is AppOpsManager.MODE_ALLOWED and 2 is MODE_ERRORED.
            shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, c[0], c[3].equals("1") ? 0 : 2);
            check(c[0]);
            // The verdict arrives asynchronously, so the test waits for either mark before
            // checking which.
            await(() -> ThreatScan.isMarkedClean(app, c[0]) || ThreatScan.isMarkedDangerous(app, c[0]));
            assertEquals(c[0], c[4].equals("1"), ThreatScan.isMarkedDangerous(app, c[0]));
            if (c[4].equals("1")) {  // stopped and asked about, the (last) pattern named
                // Only the part after the first space is expected: for the two-word com.t.both
                // text that is its second word, and for one-word texts indexOf is -1, so
                // substring(0) keeps them whole.
                await(() -> overlay(wm).contains(c[2].substring(c[2].indexOf(' ') + 1)));
                await(() -> Kit.<Collection<String>>phoneState("stopped").contains(c[0]));
                close.invoke(null, app);
            }
        }
        // After the last close no dialog remains attached.
        assertEquals("", overlay(wm));
    }

    @Test public void vaultCheckup() throws Exception {
        // Files dropped into this app directory are what VirusLabActivity lists for check-up.
        File vault = app.getDir("vault", 0);
        Kit.zip("evil.apk", "classes.dex", "sendTextMessage --wipe_data /cache/recovery").renameTo(new File(vault, "evil.apk"));
        // mild.apk has two entries, hence the two-file count in its verdict.
        Kit.zip("mild.apk", "classes.dex", "getDeviceId", "lib/arm64-v8a/libjiagu.so", "x").renameTo(new File(vault, "mild.apk"));
        write(new File(vault, "note.txt"), "hello, just text");
        // Not an archive, and the pattern straddles the 1 MB block edge of the raw-byte search.
        write(new File(vault, "edge.bin"), new String(new char[(1 << 20) - 4]).replace('\0', 'x') + "wipeData");
        View r = root(Robolectric.buildActivity(VirusLabActivity.class).setup().get());
        String evil = checkup(r, "evil.apk");
        assertTrue(evil, evil.startsWith("⚠️ 危险特征命中") && evil.contains("偷偷发短信") && evil.contains("共 1 个文件"));
        // A title shared by several hits must appear once, so its first and last index are equal.
        assertEquals("shared title listed once", evil.indexOf("刷机木马嫌疑"), evil.lastIndexOf("刷机木马嫌疑"));
        String mild = checkup(r, "mild.apk");
        assertTrue(mild, mild.startsWith("🤔 可疑") && mild.contains("读取设备识别码") && mild.contains("加了壳") && mild.contains("共 2 个文件"));
        String note = checkup(r, "note.txt");
        assertTrue(note, note.startsWith("✅ 体检没发现问题") && note.contains("不是压缩包"));
        String edge = checkup(r, "edge.bin");
        assertTrue(edge, edge.startsWith("⚠️ 危险特征命中") && edge.contains("远程清空数据嫌疑"));
    }

    /** Robolectric's MediaStore getBitmap stub returns a blank picture; this one decodes the Uri's bytes as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealGetBitmap {
        /**
         * The stream is closed by try-with-resources; decodeStream returns null for bytes it
         * cannot decode.
         */
        @Implementation protected static Bitmap getBitmap(ContentResolver cr, Uri u) throws Exception {
            try (InputStream in = cr.openInputStream(u)) { return BitmapFactory.decodeStream(in); }
        }
    }

    /**
     * NATIVE graphics gives real pixel storage and PNG encode and decode, which the QR round trip
     * needs.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = RealGetBitmap.class)
    @Test public void qrPickedFillsPasteBoxAndJudges() throws Exception {
        VirusLabActivity a = Robolectric.buildActivity(VirusLabActivity.class).setup().get();
        // A 240×240 module matrix; each set module becomes a black pixel, the rest white.
        BitMatrix m = new QRCodeWriter().encode("http://1.2.3.4/x.apk", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap qr = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) qr.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        pick(a, qr);
        assertEquals("http://1.2.3.4/x.apk", pasteText(a));
        assertTrue(all(root(a)).contains("⚠️ 危险链接"));
        Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        // A plain white picture holds no code, so the page answers with a toast instead of filling
        // the box.
        pick(a, blank);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没认出二维码"));
    }

    /**
     * Writes the bitmap as PNG, clicks the picker to get its request intent, maps a made-up
     * content Uri to the file's bytes and delivers that Uri as the result. The request must be
     * taken before receiveResult uses it.
     */
    private void pick(Activity a, Bitmap bmp) throws Exception {
        File f = new File(app.getCacheDir(), "p" + System.nanoTime() + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
        find(root(a), "🖼️ 选图片验二维码（本机识别）").performClick();
        Intent req = shadowOf(a).getNextStartedActivity();
        Uri u = Uri.parse("content://media/external/images/" + f.getName());
        shadowOf(app.getContentResolver()).registerInputStream(u, new FileInputStream(f));
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(u));
    }

    /**
     * etPaste is read by reflection from the activity's private field.
     */
    private static String pasteText(Activity a) throws Exception { return ((TextView) get(a, "etPaste")).getText().toString(); }

    /**
     * The file name's parent row holds the check-up button, and its child at index 2 holds the
     * verdict text.
     */
    private static String checkup(View root, String name) {
        ViewGroup box = (ViewGroup) find(root, name).getParent();
        find(box, "🧪 体检").performClick();
        return ((TextView) box.getChildAt(2)).getText().toString();
    }

    /**
     * Timestamp of the last usage event sent by check(), kept strictly increasing.
     */
    private long ts;

    private void check(String pkg) throws Exception {
        set(DangerOpGuard.class, "lastCheck", 0L);
        // For example, a first call uses now minus 1000; a second call in the same millisecond
        // uses that plus 1, so every event is newer than the last.
        ts = Math.max(ts + 1, System.currentTimeMillis() - 1000);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, ts, UsageEvents.Event.ACTIVITY_RESUMED);
        // check reads the newest resumed event, so the added event decides which package is
        // examined.
        DangerOpGuard.check(app);
    }

    /**
     * Only ACTION_DOWN back events are sent, through the private onKeyEvent, once per press.
     */
    private static void backs(LockWatch w, int n) throws Exception {
        Method m = LockWatch.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
        m.setAccessible(true);
        for (int i = 0; i < n; i++) m.invoke(w, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static java.util.Map<?, ?> lastFired() throws Exception { return (java.util.Map<?, ?>) get(LockWatch.class, "lastFired"); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Up to 250 tries of 20 ms each (about 5 s), idling the main looper after every try; the final
     * call decides the assert.
     */
    private static void await(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 250 && !c.call(); i++) { Thread.sleep(20); idle(); }
        assertTrue("timed out", c.call());
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }


    /** Texts of the overlay windows really attached (a failed addView leaves a detached view in the shadow's list). */
    private static String overlay(ShadowWindowManagerImpl wm) {
        StringBuilder sb = new StringBuilder();
        // Only views that still have a parent count.
        for (View v : wm.getViews()) if (v.getParent() != null) sb.append(all(v));
        return sb.toString();
    }

    /**
     * Each TextView's text followed by a newline, depth-first, parent before children.
     */
    private static String all(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(all(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static void write(File f, String s) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes("UTF-8")); }
    }

    /**
     * Accepts a Class for static fields or an instance for its own fields, and opens private
     * access.
     */
    private static Field field(Object o, String n) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    /**
     * Passes a null receiver when given a Class, so static fields are read.
     */
    private static Object get(Object o, String n) throws Exception { return field(o, n).get(o instanceof Class ? null : o); }

    /**
     * Static fields only: the value is set with a null receiver.
     */
    private static void set(Class<?> c, String n, Object v) throws Exception { field(c, n).set(null, v); }
}
