/*
 * Checks VirusLabActivity: the verdict box for a typed link, fetching a file from a local HTTP
 * server into the private "vault" directory and then sending or deleting it, the sandbox WebView,
 * and card layout at xhdpi. Before each test the virus-list preferences and vault files are
 * cleared and a fresh activity is built. Helpers type into the first EditText, tap buttons by
 * label and read results from the view tree.
 */
package com.belbevan.shield;

import static com.belbevan.shield.Kit.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirusLabActivityTest {
    private Activity a;

    @Before public void start() {
        Kit.app().getSharedPreferences("youlong_virusdb", 0).edit().clear().commit(); // built-in lists only
        for (File f : Kit.app().getDir("vault", 0).listFiles()) f.delete();
        a = Robolectric.buildActivity(VirusLabActivity.class).setup().get();
    }

    /**
     * Each joined string is the verdict line followed by its reasons, in the order they appear in
     * the result box.
     */
    @Test public void judgeBranches() {
        // An upper-case .APK with a query string still counts as a direct download, a bare IP with
        // a port is flagged, and whitespace alone counts as empty input.
        assertEquals("⚠️ 危险链接|🟥 直链下载：.apk 文件直接从网址吐给你", judge("example.com/dl/app.APK?v=2"));
        assertEquals("⚠️ 危险链接|🟥 IP 直连：不挂域名直连 IP，正经网站不这么干", judge("https://8.8.4.4:8080/index"));
        assertEquals("🤔 有可疑点|🟨 短链接：真身藏在跳转后面，先用沙盒看|🟨 没挂 https：数据裸奔，别在这种站输任何东西", judge("t.cn/AbCd"));
        assertEquals("✅ 初筛没发现问题|🟦 没认出明显套路：不在名单里、没有直链和危险字眼|但初筛只是初筛，点沙盒亲自验才算数",
                judge("https://www.example.org/page"));
        assertEquals("先填个网址或贴上二维码内容再判定", judge("   "));
    }

    @Test public void vaultFetchSendAndDelete() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the base URL.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /s.apk is served; HttpServer answers 404 for other paths, which drives the failed
        // fetch.
        srv.createContext("/s.apk", x -> {
            byte[] b = "PK-sample".getBytes();
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        srv.start();
        String base = "http://127.0.0.1:" + srv.getAddress().getPort();
        try {
            vault("");
            assertEquals("先在上面填个链接", ShadowToast.getTextOfLatestToast());
            vault(base + "/missing.apk");
            await("收舱失败：链接打不开或没文件，试试沙盒浏览器里开一下");
            // A failed fetch leaves no card for the file.
            assertNull(find(root(), "missing.apk"));
            vault(base + "/s.apk");
            await("已收进隔离舱，先体检看看成色");
        } finally { srv.stop(0); }
        File f = new File(Kit.app().getDir("vault", Context.MODE_PRIVATE), "s.apk");
        assertEquals("PK-sample", new String(Files.readAllBytes(f.toPath())));
        // The card is the parent of the file-name view, so its buttons are looked up inside that
        // card only.
        View card = (View) find(root(), "s.apk").getParent();

        find(card, "🚀 发引擎").performClick();
        // Without the engine package installed, only a toast appears and no activity starts.
        assertEquals("先装沙盒引擎插件（护盾外打不开，桌面无图标）", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Kit.app()).getNextStartedActivity());
        Kit.install("com.belbevan.sandboxengine", "引擎", null, false);
        find(card, "🚀 发引擎").performClick();
        Intent it = shadowOf(Kit.app()).getNextStartedActivity();
        // The explicit component is VaultActivity in the engine package, with the file name passed
        // as the "pull" extra.
        assertEquals("com.belbevan.sandboxengine.VaultActivity", it.getComponent().getClassName());
        assertEquals("com.belbevan.sandboxengine", it.getComponent().getPackageName());
        assertEquals("s.apk", it.getStringExtra("pull"));

        find(card, "🗑️").performClick();
        // Deleting removes the file, its card, and brings back the empty-vault text.
        assertFalse(f.exists());
        assertNull(find(root(), "s.apk"));
        assertNotNull(find(root(), "舱里还空着。"));
    }

    @Test public void sandboxBrowserOpensAndCloses() {
        ((EditText) all(root(), EditText.class).get(0)).setText(" example.com/x ");
        find(root(), "🌐 进沙盒浏览器打开").performClick();
        WebView web = (WebView) all(root(), WebView.class).get(0);
        ShadowWebView sw = shadowOf(web);
        assertEquals("http://example.com/x", sw.getLastLoadedUrl());
        assertNotNull(find(root(), "http://example.com/x"));
        find(root(), "🛑 退出实验室").performClick();
        // Leaving the lab loads about:blank, clears cache, history and form data, and takes the
        // WebView out of the layout.
        assertEquals("about:blank", sw.getLastLoadedUrl());
        assertTrue(sw.wasClearCacheCalled() && sw.wasClearHistoryCalled() && sw.wasClearFormDataCalled());
        assertTrue(all(root(), WebView.class).isEmpty());
        assertEquals("沙盒已关，缓存和 Cookie 清干净了", ShadowToast.getTextOfLatestToast());
        // The full screen is back, and the next link opens in the sandbox again.
        ((EditText) all(root(), EditText.class).get(0)).setText("example.com/y");
        find(root(), "🌐 进沙盒浏览器打开").performClick();
        // The same WebView instance comes back for the next link.
        assertSame(web, all(root(), WebView.class).get(0));
        assertEquals("http://example.com/y", sw.getLastLoadedUrl());
    }

    /** Each card is tall enough for its buttons, and a margin given in dp is scaled once. */
    @Config(qualifiers = "xhdpi")
    @Test public void cardsHoldTheirButtons() {
        // Idling runs the layout pass so heights and bottoms are set.
        shadowOf(Looper.getMainLooper()).idle();
        for (String b : new String[]{"🧪 判定这条链接", "🖼️ 选图片验二维码（本机识别）", "📥 把上面输入的链接收进隔离舱"}) {
            View v = find(root(), b);
            // A parent at least as tall as the button's bottom edge means the button is not
            // clipped.
            assertTrue(b, v.getHeight() > 0 && ((View) v.getParent()).getHeight() >= v.getBottom());
        }
        // xhdpi has density 2.0, so a 10 dp margin is 20 px; scaling it twice would give 40.
        assertEquals(20, ((ViewGroup.MarginLayoutParams) find(root(), "🧪 判定这条链接").getLayoutParams()).topMargin);
    }

    /** Types u into the URL box, taps 判定 and returns the result box's texts joined by "|". */
    private String judge(String u) {
        ((EditText) all(root(), EditText.class).get(0)).setText(u);
        find(root(), "🧪 判定这条链接").performClick();
        ViewGroup box = (ViewGroup) find(root(), "🧪 判定这条链接").getParent();
        // The result box is the sibling that follows the judge button in the same parent.
        View res = box.getChildAt(box.indexOfChild(find(root(), "🧪 判定这条链接")) + 1);
        List<String> t = new ArrayList<>();
        for (View v : all(res, TextView.class)) t.add(((TextView) v).getText().toString());
        return String.join("|", t);
    }

    private void vault(String u) {
        ((EditText) all(root(), EditText.class).get(0)).setText(u);
        find(root(), "📥 把上面输入的链接收进隔离舱").performClick();
    }

    /**
     * Idles and polls for up to 5 s until the latest toast matches, then asserts, so a timeout
     * fails with the actual toast shown.
     */
    private static void await(String toast) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !toast.equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end; ) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private View root() { return a.getWindow().getDecorView(); }


    /**
     * Depth-first in layout order, so get(0) is the first EditText, the URL box.
     */
    private static List<View> all(View v, Class<?> c) {
        List<View> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }
}
