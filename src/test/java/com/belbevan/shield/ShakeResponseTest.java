/*
 * Checks the response to a shake in each value of the "mode" preference (cleared, 1 and 2), plus
 * the unfreeze broadcast, volume-key control of the overlay banner and the freeze alert's buttons.
 * A shake is produced by feeding strong accelerometer readings to a real ShakeService until its
 * private trigger time is set. The response then runs off the main thread, so tests poll with
 * until() for its traces in the action log, toasts, notifications or the package state that Kit
 * records. reset() clears preferences, the overlay and a static set of revoked permissions, and
 * installs one third-party and one system package as targets.
 */
package com.belbevan.shield;

import static com.belbevan.shield.Kit.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ShakeResponseTest {
    /**
     * EVIL is installed as a third-party app holding READ_CONTACTS and SYS with the system flag
     * set; UNFREEZE is the action PopupActionReceiver is expected to act on.
     */
    private static final String EVIL = "com.evil.a", SYS = "com.sys.b", UNFREEZE = "com.belbevan.shield.UNFREEZE_ALL";
    private final Context app = Kit.app();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Lets until() take lambdas that throw checked exceptions.
     */
    interface Cond { boolean ok() throws Exception; }

    @Before public void reset() throws Exception {
        // Clearing preferences puts "mode" back to its default, which is the daily response in the
        // first test.
        Kit.prefs().edit().clear().commit();
        Kit.phone(true);
        ShieldOverlay.close();
        // permsRevoked is a static set, so entries from an earlier test would otherwise still be
        // there.
        Field f = ManagedGuard.class.getDeclaredField("permsRevoked");
        f.setAccessible(true);
        ((Set<?>) f.get(null)).clear();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); // past LockWatch key windows
        // Without overlay permission the first shake has to take the notification path instead of
        // the banner.
        ShadowSettings.setCanDrawOverlays(false);
        Kit.install(EVIL, "Evil", null, false, "android.permission.READ_CONTACTS");
        Kit.install(SYS, "Sys", null, true);
    }

    @Test public void dailyShakeNoticeOrBannerWhosePrimaryRevokesAndKills() throws Exception {
        shake();
        // Notification 2001 opens ShieldAlertActivity full screen, and no banner view exists while
        // overlays are refused.
        Notification n = shadowOf(nm).getNotification(2001);
        assertEquals(ShieldAlertActivity.class.getName(), target(n.fullScreenIntent).getComponent().getClassName());
        assertNull(ShieldOverlay.peekView());

        ShadowSettings.setCanDrawOverlays(true);
        shake(); // a new service: no cooldown
        View v = ShieldOverlay.peekView();
        assertNotNull(v);
        // stickyWanted stays true while the banner is up; tapping its primary button must clear it
        // along with the window.
        assertTrue(ShieldOverlay.stickyWanted());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        assertTrue(wm.getViews().contains(v));
        // The tap only starts the response, so until() waits for the log line that the work
        // finished.
        find(v, "立即处置").performClick();
        assertNull(ShieldOverlay.peekView());
        assertFalse(ShieldOverlay.stickyWanted());
        assertFalse(wm.getViews().contains(v));
        until(() -> logged("日常模式处置"));
        Map<String, Set<String>> revoked = Kit.phoneState("revoked");
        // Permissions are revoked for the third-party package only, and the overlay app-op is
        // stored under the key "<package> SYSTEM_ALERT_WINDOW" with the value "deny".
        assertTrue(revoked.get(EVIL).contains("android.permission.READ_CONTACTS"));
        assertFalse(revoked.containsKey(SYS));
        assertEquals("deny", Kit.<Map<String, String>>phoneState("appops").get(EVIL + " SYSTEM_ALERT_WINDOW"));
        // A non-null background package from the shadow ActivityManager shows that
        // killBackgroundProcesses was called.
        assertNotNull(shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        assertTrue(logged("已收回"));
    }

    @Test public void focusShakeForceStopsThirdParty() throws Exception {
        Kit.prefs().edit().putInt("mode", 1).commit();
        shake();
        until(() -> "专注模式：已强停全部第三方应用".equals(ShadowToast.getTextOfLatestToast()));
        Set<String> stopped = Kit.phoneState("stopped");
        assertTrue(stopped.contains(EVIL));
        // Neither the system package nor the shield's own package is stopped, and nothing is
        // suspended, which separates this mode from mode 2.
        assertFalse(stopped.contains(SYS) || stopped.contains(app.getPackageName()));
        assertTrue(Kit.<Set<String>>phoneState("suspended").isEmpty());
        assertTrue(logged("专注模式·强停第三方"));
    }

    @Test public void extremeShakeFreezesAndNotifiesElseForceStops() throws Exception {
        Kit.prefs().edit().putInt("mode", 2).commit();
        shake();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("极强模式：已冻结 "));
        Set<String> sus = Kit.phoneState("suspended");
        assertTrue(sus.contains(EVIL));
        assertFalse(sus.contains(SYS) || sus.contains(app.getPackageName()));
        assertTrue(FreezeUtil.frozenList(app).contains(EVIL));
        // The freeze notice opens FreezeAlertActivity full screen, while its body is a broadcast
        // to PopupActionReceiver carrying the UNFREEZE action.
        Notification n = shadowOf(nm).getNotification(FreezeUtil.FREEZE_NOTICE_ID);
        assertEquals(FreezeAlertActivity.class.getName(), target(n.fullScreenIntent).getComponent().getClassName());
        Intent body = target(n.contentIntent);
        assertEquals(UNFREEZE, body.getAction());
        assertEquals(PopupActionReceiver.class.getName(), body.getComponent().getClassName());

        // no privilege: nothing frozen, force-stopped as 专注 does, and it says so
        Kit.phone(false);
        // The fallback force-stops the target without suspending it and records the reason in the
        // log.
        shake();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("冻结需要特权"));
        assertTrue(Kit.<Set<String>>phoneState("stopped").contains(EVIL));
        assertTrue(Kit.<Set<String>>phoneState("suspended").isEmpty());
        assertTrue(logged("特权未就绪，没能冻结"));
    }

    @Test public void unfreezeAllBroadcastRestores() throws Exception {
        frozen();
        Kit.phone(false); // restoreAll connects by itself off the main thread
        Kit.<Set<String>>phoneState("suspended").add(EVIL);
        // Posts the freeze notice so that its removal can be checked once the unfreeze runs.
        FreezeUtil.notifyFrozenAll(app, 1);
        // A different action; after idling, a 200 ms sleep and another idle, the package is still
        // suspended, so the receiver ignored it.
        app.sendBroadcast(new Intent("other").setClass(app, PopupActionReceiver.class));
        idle(); Thread.sleep(200); idle();
        assertTrue(Kit.<Set<String>>phoneState("suspended").contains(EVIL));

        app.sendBroadcast(new Intent(UNFREEZE).setClass(app, PopupActionReceiver.class));
        until(() -> "已恢复 1 个应用".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Kit.<Set<String>>phoneState("suspended").isEmpty());
        assertTrue(FreezeUtil.frozenList(app).isEmpty());
        assertNull(shadowOf(nm).getNotification(FreezeUtil.FREEZE_NOTICE_ID));
    }

    @Test public void volumeKeysOnBannerPressAndClose() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        LockWatch lw = Robolectric.buildService(LockWatch.class).create().get();
        // onKeyEvent is not public, so it is reached through reflection.
        Method key = LockWatch.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
        key.setAccessible(true);
        press(lw, key, KeyEvent.KEYCODE_VOLUME_UP); // no card: not counted
        ShieldOverlay.showBanner(app);
        // Trace: this press counts 1, the 2.5 s gap resets the count, the next press counts 1
        // again and the banner stays, and the one after reaches 2 and fires the primary button.
        // Volume up needs two presses within 2 s.
        press(lw, key, KeyEvent.KEYCODE_VOLUME_UP);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500)); // gap over 2 s starts over
        press(lw, key, KeyEvent.KEYCODE_VOLUME_UP);
        assertNotNull(ShieldOverlay.peekView());
        press(lw, key, KeyEvent.KEYCODE_VOLUME_UP);
        assertNull(ShieldOverlay.peekView());
        assertFalse(ShieldOverlay.stickyWanted());
        assertEquals("已触发弹窗主按钮", ShadowToast.getTextOfLatestToast());
        until(() -> logged("日常模式处置"));
        // Keeps the log length after the primary action so the close path can be shown to add
        // nothing.
        int logs = ActionLog.read(app).length;

        ShieldOverlay.showBanner(app);
        // Volume down needs three presses: after two the banner is still shown, and the third
        // closes it without running the response.
        press(lw, key, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(lw, key, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertNotNull(ShieldOverlay.peekView());
        press(lw, key, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertNull(ShieldOverlay.peekView());
        assertFalse(ShieldOverlay.stickyWanted());
        assertEquals("护盾弹窗已强制关闭", ShadowToast.getTextOfLatestToast());
        Thread.sleep(200); idle();
        assertEquals(logs, ActionLog.read(app).length); // closing is not answering
    }

    @Test public void freezeAlertButtons() throws Exception {
        frozen();
        Kit.<Set<String>>phoneState("suspended").add(EVIL);
        Activity a = Robolectric.buildActivity(FreezeAlertActivity.class).setup().get();
        // The restore button finishes the activity at once; the restore itself completes later,
        // when its toast appears.
        find(a.getWindow().getDecorView(), "🔓 恢复解冻所有软件").performClick();
        assertTrue(a.isFinishing());
        until(() -> "已恢复 1 个应用".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Kit.<Set<String>>phoneState("suspended").isEmpty());
        assertTrue(FreezeUtil.frozenList(app).isEmpty());

        a = Robolectric.buildActivity(FreezeAlertActivity.class).setup().get();
        // The management button starts ManagedActivity and finishes the alert.
        find(a.getWindow().getDecorView(), "📁 管控中心（删除病毒应用）").performClick();
        assertEquals(ManagedActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        a = Robolectric.buildActivity(FreezeAlertActivity.class).setup().get();
        // Close only finishes, with no activity started.
        find(a.getWindow().getDecorView(), "关闭").performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Marks EVIL as the only frozen package.
     */
    private void frozen() { Kit.prefs().edit().putStringSet("frozen_pkgs", new HashSet<>(Collections.singleton(EVIL))).commit(); }

    /** Strong readings every 50 ms until the shake fires (ShakeService reads the real clock; warm-up 280 ms). */
    private static void shake() throws Exception {
        // A new service is built on every call, so a cooldown from an earlier shake never blocks
        // this one.
        ShakeService s = Robolectric.buildService(ShakeService.class).create().get();
        SensorEvent e = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, 25}).build();
        Field fired = ShakeService.class.getDeclaredField("lastTrigger");
        fired.setAccessible(true);
        // lastTrigger stays 0 until the service fires, so it is read by reflection as the stop
        // condition; up to 100 readings 50 ms apart, about 5 s of real time.
        for (int i = 0; i < 100 && fired.getLong(s) == 0; i++) { s.onSensorChanged(e); Thread.sleep(50); }
        assertNotEquals(0, fired.getLong(s));
        // Runs the work the trigger posted to the main looper.
        idle();
    }

    /**
     * Sends a full down-then-up pair and idles, so whatever the key handler posted runs before the
     * caller asserts.
     */
    private static void press(LockWatch lw, Method key, int code) throws Exception {
        key.invoke(lw, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        key.invoke(lw, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /**
     * Reads the intent stored inside a PendingIntent through its shadow.
     */
    private static Intent target(android.app.PendingIntent pi) { return shadowOf(pi).getSavedIntent(); }

    /**
     * Substring match over every log line, so callers give only a fragment of the message.
     */
    private boolean logged(String s) { for (String l : ActionLog.read(app)) if (l.contains(s)) return true; return false; }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Up to 250 rounds of idle, check, then a 20 ms sleep, about 5 s in total; the looper idles
     * before each check so posted results are visible.
     */
    private static void until(Cond c) throws Exception {
        for (int i = 0; i < 250; i++) { idle(); if (c.ok()) return; Thread.sleep(20); }
        fail("timed out");
    }

}
