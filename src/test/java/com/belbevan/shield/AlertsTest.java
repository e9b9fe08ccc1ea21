/*
 * Robolectric tests of the alert and intervention screens. ShieldAlertActivity.fire is expected to
 * post notification 2001 on the high-importance "shield_alert" channel, with a full-screen intent
 * that opens an alert naming the foreground app. InterveneActivity's "不用" button ends third-party
 * background work and opens MainActivity 1.5 s later; its "允许" button logs that risky permissions
 * were taken back. GuardTapReceiver is expected to open InterveneActivity on the fifth tap within
 * a minute and MainActivity on every other tap. The helpers next and cls turn the started-activity
 * queue into classes so that each step can be checked in order.
 */
package com.belbevan.shield;

import static com.belbevan.shield.Kit.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private static void click(Activity a, String text) { find(a.getWindow().getDecorView(), text).performClick(); }

    /**
     * Each call removes one intent from the application's started-activity queue, so successive
     * calls check the order of starts; null means nothing was started since the last call.
     */
    private static Class<?> next() { Intent i = shadowOf(Kit.app()).getNextStartedActivity(); return i == null ? null : cls(i); }

    /**
     * Loads the intent's target class by name; null when the intent has no component or the class
     * cannot be loaded.
     */
    private static Class<?> cls(Intent i) {
        try { return Class.forName(i.getComponent().getClassName()); } catch (Exception e) { return null; }
    }

    @Test public void fireNoticeOpensAlertShowingForegroundApp() {
        ShieldAlertActivity.fire(Kit.app());
        Notification n = shadowOf(Kit.app().getSystemService(NotificationManager.class)).getNotification(2001);
        assertEquals(ShieldAlertActivity.class, cls(shadowOf(n.fullScreenIntent).getSavedIntent()));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                Kit.app().getSystemService(NotificationManager.class).getNotificationChannel("shield_alert").getImportance());
        // The event is added before the activity is built because the test expects the foreground
        // line to be present right after setup; one second old keeps it well inside a
        // recent-events window.
        shadowOf(Kit.app().getSystemService(UsageStatsManager.class))
                .addEvent("com.evil.front", System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED);
        Activity a = Robolectric.buildActivity(ShieldAlertActivity.class).setup().get();
        assertNotNull(find(a.getWindow().getDecorView(), "前台应用：com.evil.front"));
        click(a, "我知道了（点这里关闭）");
        assertTrue(a.isFinishing());
    }

    @Test public void interveneNoKillsBackgroundThenMainAllowRunsDailyAction() throws Exception {
        Kit.phone(true);
        Kit.install("com.third.one", "One", null, false);
        // The static permsRevoked set survives between tests, so it is cleared by reflection;
        // otherwise earlier state could change the "1 个" count that the log line below expects.
        Field f = ManagedGuard.class.getDeclaredField("permsRevoked");
        f.setAccessible(true);
        ((Set<?>) f.get(null)).clear();
        Activity a = Robolectric.buildActivity(InterveneActivity.class).setup().get();
        click(a, "不用");
        assertEquals("com.third.one", shadowOf(Kit.app().getSystemService(ActivityManager.class)).getBackgroundPackage());
        assertNull(next());   // MainActivity only after 1.5 s
        // The main looper is paused in tests, so advancing its clock by 1500 ms is what lets the
        // delayed MainActivity start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class, next());
        assertTrue(a.isFinishing());

        Activity b = Robolectric.buildActivity(InterveneActivity.class).setup().get();
        click(b, "允许");
        assertTrue(b.isFinishing());
        Map<String, Set<String>> revoked = Kit.phoneState("revoked");
        // The "允许" work writes its log off the main thread, so this polls for up to 250 × 20 ms =
        // 5 s, idling the main looper on each pass so that any work posted back to it also runs.
        for (int i = 0; i < 250 && ActionLog.read(Kit.app()).length == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ActionLog.read(Kit.app())[0].contains("已收回 1 个第三方应用的高危权限"));
        assertTrue(revoked.get("com.third.one").contains("android.permission.READ_CONTACTS"));
        assertEquals("deny", Kit.<Map<String, String>>phoneState("appops").get("com.third.one SYSTEM_ALERT_WINDOW"));
    }

    @Test public void fiveTapsWithinAMinuteOpenIntervene() {
        // Taps 61 s old fall outside the one-minute window, and the "x" entry is not a number, so
        // none of the five stored entries count. The first four new taps then each open
        // MainActivity, the fifth opens InterveneActivity and clears the list to "", and the sixth
        // starts a new count.
        long old = System.currentTimeMillis() - 61_000;   // app code reads the real clock
        Kit.prefs().edit().putString("guard_taps", old + "," + old + ",x," + old + "," + old + ",").commit();
        GuardTapReceiver r = new GuardTapReceiver();
        Intent tap = new Intent(Kit.app(), GuardTapReceiver.class);
        for (int i = 0; i < 4; i++) { r.onReceive(Kit.app(), tap); assertEquals(MainActivity.class, next()); }
        r.onReceive(Kit.app(), tap);
        assertEquals(InterveneActivity.class, next());
        assertEquals("", Kit.prefs().getString("guard_taps", null));
        r.onReceive(Kit.app(), tap);   // count starts over
        assertEquals(MainActivity.class, next());
    }
}
