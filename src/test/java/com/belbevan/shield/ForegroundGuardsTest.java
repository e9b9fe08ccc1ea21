/*
 * Checks, under Robolectric, how DangerOpGuard and ManagedGuard react to whichever package last
 * resumed an activity in the shadow usage-stats manager. Each step puts a package in front with
 * front, runs a guard's check after zeroing its last-check time, then reads what happened from the
 * phone state Kit exposes and from the attached windows or the overlay view. setUp resets the
 * guards' static fields by reflection so dialogs and remembered choices from one test do not carry
 * into the next.
 */
package com.belbevan.shield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ForegroundGuardsTest {
    private final Application app = Kit.app();
    /**
     * Starting a minute back and adding 1000 ms per event keeps timestamps strictly increasing:
     * the first front call lands at 59 s ago, the third at 57 s ago.
     */
    private long t = System.currentTimeMillis() - 60_000;   // usage events, in order, in the past

    /**
     * Applies name/value pairs to static fields of c. A null value clears the field in place when
     * it holds a Collection, so the guard keeps its own instance; for any other field null is
     * simply stored.
     */
    private static void reset(Class<?> c, Object... nameValue) throws Exception {
        for (int i = 0; i < nameValue.length; i += 2) {
            Field f = c.getDeclaredField((String) nameValue[i]);
            f.setAccessible(true);
            if (nameValue[i + 1] == null && f.get(null) instanceof Collection) ((Collection<?>) f.get(null)).clear();
            else f.set(null, nameValue[i + 1]);
        }
    }

    private void front(String pkg) {
        // Adds an ACTIVITY_RESUMED event one second after the previous one, which the guards are
        // expected to read as the app now in front.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, t += 1000, UsageEvents.Event.ACTIVITY_RESUMED);
    }

    /**
     * Views added through the WindowManager, which is where the guards' dialogs are expected to
     * appear.
     */
    private List<View> windows() { return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews(); }

    /** A view whose text is TEXT, or holds it when TEXT starts with '~'. */
    private static View find(View v, String text) {
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        // With the '~' prefix the rest is a substring match, so "~「Managed」在" matches any text
        // containing it. Views without text are skipped, but their children are still searched
        // depth-first, and the first match wins.
        if (s != null && (s.equals(text) || text.startsWith("~") && s.contains(text.substring(1)))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Returns the first match across all attached windows, or null, which the tests use to confirm
     * a dialog has closed.
     */
    private View onScreen(String text) {
        for (View w : windows()) { View r = find(w, text); if (r != null) return r; }
        return null;
    }

    private static Set<String> set(String... s) { return new HashSet<>(Arrays.asList(s)); }

    @Before public void setUp() throws Exception {
        Kit.phone(true);
        ShadowSettings.setCanDrawOverlays(true);
        // Time fields go to 0 and lastShown to the empty string, so each check starts as if no
        // prompt had been shown. allowOnce and lastThird get null, so they are cleared if they
        // hold collections and nulled otherwise.
        reset(DangerOpGuard.class, "lastShownAt", 0L, "lastShown", "", "allowOnce", null, "lastThird", null,
                "dialogView", null, "lastSelfUninstall", 0L);
        reset(ManagedGuard.class, "lastShown", "", "lastShownAt", 0L, "permsRevoked", null);
    }

    /**
     * Zeroing lastCheck before every call lets successive checks in one test run back to back.
     */
    private void danger() throws Exception { reset(DangerOpGuard.class, "lastCheck", 0L); DangerOpGuard.check(app); }

    @Test public void installerAfterThirdPartyStopsItAndAsks() throws Exception {
        Set<String> stopped = Kit.phoneState("stopped");
        Kit.install("com.evil.d", "Evil", null, false);
        Kit.install("com.evil.e", "Other", null, false);
        Kit.prefs().edit().putStringSet("clean_pkgs", set("com.evil.d", "com.evil.e")).commit();
        front("com.evil.d");
        danger();
        assertTrue(stopped.isEmpty());   // a clean app in front is left alone
        front("com.google.android.packageinstaller");
        danger();
        assertEquals(set("com.evil.d"), stopped);
        // The prompt names the third-party app that was in front before the installer: label Evil,
        // package com.evil.d.
        assertNotNull(onScreen("~是否同意「Evil」(com.evil.d)"));
        onScreen("仅同意一次").performClick();
        assertNull(onScreen("仅同意一次"));
        assertTrue(stopped.isEmpty());   // relaunched through monkey
        // allowed once: even marked dangerous it is not stopped in front now
        Kit.prefs().edit().putStringSet("danger_pkgs", set("com.evil.d", "com.evil.e")).remove("clean_pkgs").commit();
        front("com.evil.d");
        danger();
        assertTrue(stopped.isEmpty());
        assertNull(onScreen("仅同意一次"));
        // a dangerous app in front is stopped and asked about; 拒绝 kills every third-party app
        front("com.evil.e");
        danger();
        assertEquals(set("com.evil.e"), stopped);
        onScreen("拒绝").performClick();
        assertNull(onScreen("拒绝"));
        // Denying stops both installed third-party packages, not only the one in front, and then
        // opens MainActivity.
        assertEquals(set("com.evil.d", "com.evil.e"), stopped);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the shield's own uninstall is not blocked
        stopped.clear();
        // After markSelfUninstall, the installer coming to front does not stop com.evil.e, even
        // though that app was in front just before it.
        DangerOpGuard.markSelfUninstall();
        front("com.android.packageinstaller");
        danger();
        assertTrue(stopped.isEmpty());
    }

    /**
     * ManagedGuard is expected to stop a listed app only while it is in front. It also takes back
     * three of the app's permissions, denies its usage-stats app-op and shows a notice overlay.
     * LockWatch then stops the same app on a window-state event, but with lastShownAt just set it
     * neither revokes again nor shows the notice.
     */
    @Test public void managedAppInFrontIsKickedAndLockWatchKicksToo() throws Exception {
        Set<String> stopped = Kit.phoneState("stopped");
        Map<String, Set<String>> revoked = Kit.phoneState("revoked");
        Kit.install("com.m.app", "Managed", null, false);
        Kit.prefs().edit().putStringSet("managed_pkgs", set("com.m.app")).commit();
        front("com.free.app");
        // Zeroing lastCheck again lets the second check run right after the first.
        reset(ManagedGuard.class, "lastCheck", 0L);
        ManagedGuard.check(app);
        assertTrue(stopped.isEmpty());
        front("com.m.app");
        reset(ManagedGuard.class, "lastCheck", 0L);
        ManagedGuard.check(app);
        assertEquals(set("com.m.app"), stopped);
        // revoked maps a package to the permissions taken back. appops is keyed by the package and
        // the op name joined by a space.
        assertEquals(3, revoked.get("com.m.app").size());
        assertEquals("deny", Kit.<Map<String, String>>phoneState("appops").get("com.m.app PACKAGE_USAGE_STATS"));
        assertNotNull(find(ShieldOverlay.peekView(), "~「Managed」在"));
        ShieldOverlay.close();
        stopped.clear();
        revoked.clear();
        // The accessibility service is only created, not connected; onAccessibilityEvent is called
        // directly, and only the event's package name varies.
        LockWatch lw = Robolectric.buildService(LockWatch.class).create().get();
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.free.app");
        lw.onAccessibilityEvent(e);
        assertTrue(stopped.isEmpty());
        e.setPackageName("com.m.app");
        reset(ManagedGuard.class, "lastShownAt", System.currentTimeMillis());   // just notified
        lw.onAccessibilityEvent(e);
        assertEquals(set("com.m.app"), stopped);
        assertTrue(revoked.isEmpty());            // permissions are taken back only once
        assertNull(ShieldOverlay.peekView());     // and the notice not again within 5 s
    }
}
