/*
 * Exercises UnpackActivity, which opens an APK or zip chosen through the document picker, or an
 * installed package's APK, and shows a report of its entries with a risk verdict, media rows, a
 * thumbnail and an export to a document tree. The tests stand in for the picker by answering the
 * activity's startActivityForResult request with a file URI, then poll the view tree until the
 * working placeholder disappears. Report text is checked through a recursive search of visible
 * TextViews. Before and after each test the static lastTry of YouLongVirusDb is set by reflection,
 * to Long.MAX_VALUE and then back to 0.
 */
package com.belbevan.shield;

import static com.belbevan.shield.Kit.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UnpackActivityTest {
    /**
     * Package name for the installed-package test; the saved report and the kept copy are both
     * named after it.
     */
    private static final String PKG = "com.t8a.unpack";

    @Before public void noFeed() throws Exception { lastTry(Long.MAX_VALUE); } // no virus-list download

    /**
     * lastTry is static, so it is put back to 0 for the tests that follow.
     */
    @After public void feedBack() throws Exception { lastTry(0L); }

    /**
     * lastTry is private and static, hence reflection with a null receiver.
     */
    private static void lastTry(long v) throws Exception {
        Field f = YouLongVirusDb.class.getDeclaredField("lastTry");
        f.setAccessible(true);
        f.set(null, v);
    }

    /**
     * The sample holds one dex whose bytes include sendTextMessage, one PNG and one 6-byte ogg, so
     * the counts line reads 1 image, 1 sound, 1 dex with 0 so libraries, and 0 other.
     */
    @Test public void pickedApkIsRedWithCountsThumbAndAudio() throws Exception {
        Activity a = Robolectric.buildActivity(UnpackActivity.class).setup().get();
        pick(a, apk());
        View r = a.getWindow().getDecorView();
        assertTrue(text(r, t -> t.startsWith("🚨 疑似风险应用")));
        assertTrue(text(r, t -> t.contains("里面共 3 个文件")));
        assertTrue(text(r, t -> t.equals("🎨 图片 1 张   🎵 音效 1 个   💻 代码 1 个 dex（0 个 so 库）   📄 其他 0 个")));
        assertTrue(text(r, t -> t.contains("偷偷发短信")));
        assertTrue(text(r, t -> t.startsWith("🎵 res/raw/boom.ogg")));
        // Exactly one shown ImageView, the thumbnail of the single PNG.
        assertEquals(1, count(r, ImageView.class)); // the thumbnail
        // A tapped row plays its own archive's entry, not a same-named one from the archive before.
        find(r, "🎵 res/raw/boom.ogg（6 B）").performClick();
        pick(a, Kit.zip("next.zip", "res/raw/boom.ogg", "second"));
        find(r, "🎵 res/raw/boom.ogg（6 B）").performClick();
        // Files.walk holds the directory open, so the stream is closed in try-with-resources.
        try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(new File(a.getFilesDir(), "unpack_cache/media").toPath())) {
            assertTrue(s.anyMatch(p -> p.endsWith("res_raw_boom.ogg") && new String(read(p)).equals("second")));
        }
    }

    /**
     * Wraps IOException so the read can run inside the anyMatch lambda.
     */
    private static byte[] read(java.nio.file.Path p) {
        try { return Files.readAllBytes(p); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Test public void plainZipGreenNonZipAndEmptyFile() throws Exception {
        Activity a = Robolectric.buildActivity(UnpackActivity.class).setup().get();
        View r = a.getWindow().getDecorView();
        pick(a, Kit.zip("plain.zip", "readme.txt", "hello"));
        assertTrue(text(r, t -> t.startsWith("✅ 未命中已知病毒特征")));
        // Bytes that are not a zip get the "not a standard package" message, while an empty file
        // gets the separate "cannot be read" message.
        pick(a, write("junk.bin", "not a zip".getBytes()));
        assertTrue(text(r, t -> t.startsWith("拆不开：这不是标准的安装包")));
        pick(a, write("empty.bin", new byte[0]));
        assertTrue(text(r, t -> t.equals("这个文件读不出来，换个文件试试")));
    }

    @Test public void installedPkgSavesReportAndReopens() throws Exception {
        // The package is installed with the sample APK, so its report should show the same red
        // verdict and counts as a picked file.
        Kit.install(PKG, "拆鸟", apk(), false);
        File dir = new File(Kit.app().getFilesDir(), "unpack_cache");
        // The report and the kept APK copy both sit in unpack_cache, named after the package with
        // a "_0" suffix.
        File rep = new File(dir, PKG + "_0.txt"), copy = new File(dir, PKG + "_0.apk");
        Activity a = open();
        // The report is written in the background, so the test waits for the file to exist.
        await(() -> rep.exists());
        String saved = new String(Files.readAllBytes(rep.toPath()), "UTF-8");
        // The saved report starts with a header that names the package, followed by the same
        // verdict and counts shown on screen.
        assertTrue(saved.startsWith("📄 " + PKG) && saved.contains("🚨 疑似风险应用") && saved.contains("🎨 图片 1 张"));
        assertTrue(text(a.getWindow().getDecorView(), t -> t.startsWith("🚨 疑似风险应用")));
        // Second open: the kept APK copy is analysed again.
        View r = open().getWindow().getDecorView();
        await(() -> text(r, t -> t.startsWith("🚨 疑似风险应用")));
        // Without the copy the saved text report is shown.
        assertTrue(copy.delete());
        // The saved report appears whole, as the exact text of a single TextView.
        assertTrue(text(open().getWindow().getDecorView(), t -> t.equals(saved)));
    }

    // The tree provider's createDocument is real; the written streams are registered with
    // Robolectric's resolver, so the test provider opens no document file itself.
    @Test public void exportWritesEveryEntryIntoTree() throws Exception {
        File out = new File(Kit.app().getCacheDir(), "tree");
        out.mkdirs();
        // The authority matches the tree URI below, and MANAGE_DOCUMENTS guards reads and writes.
        ProviderInfo pi = new ProviderInfo();
        pi.authority = "t8a.docs";
        pi.exported = pi.grantUriPermissions = true;
        pi.readPermission = pi.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(pi);
        Uri tree = DocumentsContract.buildTreeDocumentUri("t8a.docs", "root");
        // One output stream is registered per expected document; each name is the entry path with
        // "/" replaced by "_", so res/drawable/big.png becomes res_drawable_big.png.
        for (String n : new String[]{"classes.dex", "res_drawable_big.png", "res_raw_boom.ogg"})
            shadowOf(Kit.app().getContentResolver()).registerOutputStreamSupplier(
                    DocumentsContract.buildDocumentUriUsingTree(tree, n), () -> {
                        try { return new FileOutputStream(new File(out, n)); } catch (IOException e) { throw new RuntimeException(e); }
                    });

        Activity a = Robolectric.buildActivity(UnpackActivity.class).setup().get();
        pick(a, apk());
        click(a.getWindow().getDecorView(), "⬇ 导出里面所有文件（图片/音效/代码都会出来）");
        // The export first asks for a tree through ACTION_OPEN_DOCUMENT_TREE, and the test answers
        // with the fake tree URI.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(tree));
        // The count 3 matches the three entries written by apk().
        assertEquals("导出完成，共 3 个文件（同名会自动加序号）", ShadowToast.getTextOfLatestToast());
        // The dex is exported byte for byte, including its NUL separators.
        assertEquals("DEX\0sendTextMessage\0", new String(Files.readAllBytes(new File(out, "classes.dex").toPath()), "UTF-8"));
        // png() encodes the same image again, so identical bytes show the PNG was copied
        // unchanged.
        assertArrayEquals(png(), Files.readAllBytes(new File(out, "res_drawable_big.png").toPath()));
        // The ogg keeps its 6 bytes.
        assertEquals(6, new File(out, "res_raw_boom.ogg").length());
    }

    /** A tree provider that names each new document by its display name. */
    public static class Docs extends DocumentsProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] p) { return null; }
        @Override public Cursor queryDocument(String id, String[] p) { return null; }
        @Override public Cursor queryChildDocuments(String id, String[] p, String s) { return null; }
        @Override public boolean isChildDocument(String parent, String id) { return true; }
        /**
         * Returns the display name as the new document id, so the URI built from tree plus id
         * matches the stream registered for that name.
         */
        @Override public String createDocument(String parent, String mime, String name) { return name; }
        @Override public ParcelFileDescriptor openDocument(String id, String m, CancellationSignal s) throws FileNotFoundException {
            // Never opened here, because writes go to the streams registered with the resolver.
            throw new FileNotFoundException(id);
        }
    }

    private Activity open() {
        // The "pkg" extra makes the activity open that installed package instead of waiting for a
        // pick.
        return Robolectric.buildActivity(UnpackActivity.class, new Intent(Kit.app(), UnpackActivity.class).putExtra("pkg", PKG)).setup().get();
    }

    /** Taps the pick button and returns file f as the picked document; waits for the analysis. */
    private void pick(Activity a, File f) throws Exception {
        View r = a.getWindow().getDecorView();
        click(r, "📁 选择安装包 / 压缩包");
        // The pick button must start ACTION_OPEN_DOCUMENT; the test replies with a file URI to f.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Returns once the placeholder text is no longer shown, meaning the analysis has replaced
        // it.
        await(() -> !text(r, t -> t.equals("正在拆包，稍等……")));
    }

    private static File apk() throws Exception {
        // Every call rewrites the same cache file with the same three entries.
        File f = new File(Kit.app().getCacheDir(), "sample.apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("classes.dex")); z.write("DEX\0sendTextMessage\0".getBytes("UTF-8"));
            z.putNextEntry(new ZipEntry("res/drawable/big.png")); z.write(png());
            // Six bytes starting with the OggS signature, which the report shows as "6 B".
            z.putNextEntry(new ZipEntry("res/raw/boom.ogg")); z.write(new byte[]{'O', 'g', 'g', 'S', 0, 2});
        }
        return f;
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A 40×30 blank RGB image encoded as PNG by ImageIO.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", b);
        return b.toByteArray();
    }

    private static File write(String name, byte[] data) throws IOException {
        File f = new File(Kit.app().getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private interface Cond { boolean ok() throws Exception; }

    private static void await(Cond c) throws Exception {
        // Five-second wall-clock deadline; each round idles the main looper, checks, then sleeps
        // 20 ms.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.ok()) return;
        }
        fail("timed out");
    }

    /**
     * Asserts first that a visible TextView carries the label, so a hidden or missing button fails
     * here rather than inside find.
     */
    private static void click(View v, String label) { assertTrue(text(v, t -> t.equals(label))); find(v, label).performClick(); }


    /** Whether a shown TextView under v has a text matching p. */
    private static boolean text(View v, Predicate<String> p) {
        // An invisible view hides its whole subtree, so text under it never counts as shown.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && p.test(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (text(((ViewGroup) v).getChildAt(i), p)) return true;
        return false;
    }

    private static int count(View v, Class<?> c) {
        // Counts a match only when isShown, meaning the view and all its ancestors are visible.
        int n = c.isInstance(v) && v.isShown() ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), c);
        return n;
    }
}
