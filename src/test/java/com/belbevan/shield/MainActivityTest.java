/* MainActivity (issue 3): one test per job of the home page, clicking the buttons it builds. */
package com.belbevan.shield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wirelessdebug.service.AdbShellController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Each test builds a fresh MainActivity with open(), then finds views by their exact visible text
 * and clicks them. It checks the effects through preferences, the application shadow's started and
 * stopped intents, the action log and the fake phone state that Kit keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by the latest open(); find, has, below and t all read from it, so every test calls
     * open() before using them.
     */
    private Activity act;

    /**
     * setup() runs create, start and resume, so the page is built and visible when this returns;
     * the controller is returned so a test can later drive pause and resume itself.
     */
    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        act = c.get();
        return c;
    }

    /**
     * Depth-first, parent before children and children in index order, collecting every TextView;
     * buttons are TextViews, so their labels are searched too.
     */
    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Takes the first exact match in walk order, so a label repeated elsewhere on the page
     * resolves to its earliest copy. It throws AssertionError with the missing text so the test
     * fails with that text.
     */
    private static TextView in(View root, String text) {
        for (TextView t : texts(root, new ArrayList<>())) if (text.equals(t.getText().toString())) return t;
        throw new AssertionError("no view \"" + text + "\"");
    }

    /**
     * Searches the whole window from the decor view, not just the content layout.
     */
    private TextView find(String text) { return in(act.getWindow().getDecorView(), text); }

    /**
     * Same walk as find, but returns false instead of failing, for asserting that something is
     * absent.
     */
    private boolean has(String text) {
        for (TextView t : texts(act.getWindow().getDecorView(), new ArrayList<>())) if (text.equals(t.getText().toString())) return true;
        return false;
    }

    /**
     * performClick runs the click listener synchronously, so its effects are visible on the next
     * line.
     */
    private void click(String text) { find(text).performClick(); }

    /** The state line drawn right under a permission button. */
    private String below(String button) {
        // Relies on the state line being the very next sibling of the button in the same parent; a
        // layout that puts anything between them breaks the cast.
        TextView b = find(button); ViewGroup p = (ViewGroup) b.getParent();
        return ((TextView) p.getChildAt(p.indexOfChild(b) + 1)).getText().toString();
    }

    /**
     * The parent of the package-name label is taken as that app's row, so a button label shared by
     * every row matches only in this app's row.
     */
    private void clickInRow(String pkg, String text) { in((View) find(pkg).getParent(), text).performClick(); }

    /**
     * Each call consumes one recorded launch, so successive calls see launches in the order they
     * happened, and null once none are left.
     */
    private Intent started() { return shadowOf(Kit.app()).getNextStartedActivity(); }

    /**
     * Resolves the text in the activity's current language, so the assertions follow whatever
     * language is saved.
     */
    private String t(int key) { return I18n.t(act, key); }

    /**
     * Start must set enabled, start ShakeService and then GuardKeepService, show ON and log the
     * action; stop must clear enabled, set manual_stop, stop both services in the same order and
     * return to standby.
     */
    @Test public void switchStartsAndStopsTheShield() {
        open();
        assertTrue(has(t(I18n.STANDBY)));
        click(t(I18n.START));
        assertTrue(Kit.prefs().getBoolean("enabled", false));
        // getNextStartedService consumes from a queue, so these two asserts also fix the order in
        // which the two services are started.
        assertEquals(ShakeService.class.getName(), shadowOf(Kit.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(GuardKeepService.class.getName(), shadowOf(Kit.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(has(t(I18n.ON)));
        // Index 0 is the most recent entry: after the stop click the same index holds the stop
        // entry.
        assertTrue(ActionLog.read(act)[0].contains("开启护盾"));

        click(t(I18n.STOP));
        assertFalse(Kit.prefs().getBoolean("enabled", true));
        assertTrue(Kit.prefs().getBoolean("manual_stop", false));
        assertEquals(ShakeService.class.getName(), shadowOf(Kit.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(GuardKeepService.class.getName(), shadowOf(Kit.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(has(t(I18n.STANDBY)) && has(t(I18n.START)));
        assertTrue(ActionLog.read(act)[0].contains("关闭护盾"));
    }

    @Test public void levelAndModeWriteTheirPreferenceAndMarkTheChoice() {
        open();
        assertTrue(find("狠").isSelected()); // default level 2
        // Level is stored as an int; "超狠" maps to 3, and only the chosen button stays selected.
        click("超狠");
        assertEquals(3, Kit.prefs().getInt("level", -1));
        assertTrue(find("超狠").isSelected());
        assertFalse(find("狠").isSelected());

        assertTrue(find("日常").isSelected());
        click("极强");
        assertEquals(2, Kit.prefs().getInt("mode", -1));
        assertTrue(find("极强").isSelected());
        assertFalse(find("日常").isSelected());
        // The mode description line is redrawn to match the chosen mode.
        assertTrue(has("极强：摇一摇冻结所有第三方应用"));
    }

    @Test public void permissionButtonsOpenSystemPagesAndReadyShowsOnResume() {
        // Overlay starts denied, so the first permission's state line cannot read as ready yet.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> c = open();
        // The overlay and battery pages get package:<own package> as data so the system page opens
        // for this app.
        String me = "package:" + act.getPackageName();
        click(t(I18n.PERM_1));
        Intent i = started();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals(me, i.getDataString());
        click(t(I18n.PERM_2));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());
        click(t(I18n.PERM_3));
        i = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals(me, i.getDataString());
        click(t(I18n.PERM_4));
        i = started();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, i.getAction());
        assertEquals(new ComponentName(act, AdminReceiver.class), i.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        click(t(I18n.PERM_5));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().getAction());

        String ready = t(I18n.PERM_READY);
        // Before anything is granted, neither state line shows the ready text.
        assertNotEquals(ready, below(t(I18n.PERM_1)));
        assertNotEquals(ready, below(t(I18n.PERM_4)));
        // granted while the user is on the system page: shown once the page comes back
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((DevicePolicyManager) act.getSystemService(Activity.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(act, AdminReceiver.class));
        // Pausing and resuming stands in for coming back from the system page; the ready lines
        // change only after this, so the state is re-read on resume, not at click time.
        c.pause().resume();
        assertEquals(ready, below(t(I18n.PERM_1)));
        assertEquals(ready, below(t(I18n.PERM_4)));
    }

    @Test public void privilegeButtonsAskShizukuAndConnectWirelessDebugging() throws Exception {
        // Starts with Kit.phone(false) so the page opens in the not-connected privilege state.
        Kit.phone(false);
        open();
        assertTrue(has("特权未连接：请授权 Shizuku 或连接无线调试"));
        click("Shizuku 授权"); // no Shizuku here: request() answers false, the page says so
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Shizuku"));

        click("连接无线调试");
        // The connection finishes off the main thread and posts back. The loop idles the main
        // looper every 20 ms until the ready text shows or 5 s (5_000_000_000 ns) pass; the
        // asserts below report a timeout.
        for (long end = System.nanoTime() + 5_000_000_000L; !has("特权已就绪 ✅") && System.nanoTime() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdbShellController.isConnected());
        assertTrue(has("特权已就绪 ✅"));
    }

    @Test public void toolButtonsOpenTheirPages() {
        open();
        // names and pages are parallel arrays: index k pairs a button with the activity it must
        // start, and the assert message names the button that failed.
        String[] names = {"管控中心", "验毒实验室", "拆包安检", "沙盒演练", "性能跑分"};
        Class<?>[] pages = {ManagedActivity.class, VirusLabActivity.class, UnpackActivity.class, SandboxActivity.class, BenchmarkActivity.class};
        for (int k = 0; k < names.length; k++) {
            click(names[k]);
            assertEquals(names[k], pages[k].getName(), started().getComponent().getClassName());
        }
    }

    @Test public void appRowFreezesManagesWhitelistsAndUnpacks() throws Exception {
        Kit.phone(true);
        Kit.install("com.ex.game", "Game", null, false);
        // com.ex.sys is installed with the last flag true and must not appear in the list.
        Kit.install("com.ex.sys", "Sys", null, true);
        Kit.install("moe.shizuku.privileged.api", "Shizuku", null, false);
        Kit.install("com.belbevan.sandboxengine", "Engine", null, false);
        open();
        assertFalse("system apps are not listed", has("com.ex.sys"));
        for (String p : PanicFlow.PROTECTED) assertFalse("nor protected ones: " + p, has(p));
        assertTrue(has("Game"));

        clickInRow("com.ex.game", "冻结");
        // The same set reference is checked again after unfreezing, so the test relies on it being
        // the live state, not a copy.
        Set<String> suspended = Kit.phoneState("suspended");
        assertTrue(suspended.contains("com.ex.game"));
        assertTrue(FreezeUtil.frozenList(act).contains("com.ex.game"));
        clickInRow("com.ex.game", "解冻"); // redrawn as frozen
        assertFalse(suspended.contains("com.ex.game"));
        assertFalse(FreezeUtil.frozenList(act).contains("com.ex.game"));

        clickInRow("com.ex.game", "管控");
        assertEquals(Set.of("com.ex.game"), Kit.prefs().getStringSet("managed_pkgs", null));
        // After managing, the row's button becomes "已管控" and is disabled, so an app cannot be
        // added twice.
        assertFalse(in((View) find("com.ex.game").getParent(), "已管控").isEnabled());

        clickInRow("com.ex.game", "白名单");
        assertEquals(Set.of("com.ex.game"), Kit.prefs().getStringSet("whitelist", null));
        clickInRow("com.ex.game", "移出白名单");
        assertTrue(Kit.prefs().getStringSet("whitelist", null).isEmpty());

        clickInRow("com.ex.game", "解包");
        Intent i = started();
        assertEquals(UnpackActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("com.ex.game", i.getStringExtra("pkg"));

        // lastSelfUninstall is private static, so reflection zeroes it; selfUninstallWindow() can
        // then be true only because the delete click below opened it.
        java.lang.reflect.Field f = DangerOpGuard.class.getDeclaredField("lastSelfUninstall");
        f.setAccessible(true);
        f.set(null, 0L);
        clickInRow("com.ex.game", "删除");
        i = started();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:com.ex.game", i.getDataString());
        assertTrue(DangerOpGuard.selfUninstallWindow());
    }

    @Test public void languageButtonCyclesAndRebuildsThePage() {
        // The language button's label is that language's own SET_LANG text plus its name, so each
        // click looks for the label in the language just selected.
        I18n.saveLang(Kit.app(), 9); // last entry of CYCLE: wraps to the first
        open();
        click(I18n.t(9, I18n.SET_LANG) + "：" + I18n.NAMES[9]);
        assertEquals("zh", Kit.prefs().getString("lang", null));
        // After the first click the page is in language 0, saved as zh; the next click saves en,
        // which index 2 renders as English.
        click(I18n.t(0, I18n.SET_LANG) + "：" + I18n.NAMES[0]);
        assertEquals("en", Kit.prefs().getString("lang", null));
        // the whole page is in English now, and still works
        assertTrue(has(I18n.t(2, I18n.SET_LANG) + "：English"));
        // Tabs and the status line are rebuilt in the new language, not only the language button.
        assertTrue(has(I18n.t(2, I18n.TAB_APPS)) && has(I18n.t(2, I18n.STANDBY)));
        click(I18n.t(2, I18n.START));
        assertTrue(Kit.prefs().getBoolean("enabled", false));
        assertTrue(has(I18n.t(2, I18n.ON)));
    }
}
