/*
 * Drives the shield's background services under Robolectric and checks which services each entry
 * point starts, reading the shadow application's queue of started services as the output. Boot
 * handling, restore, the periodic keep-alive tick and the shake service's revival path are each
 * tested the same way: write shared preferences first, then call a receiver or service directly.
 * All tests share one application and its preferences, so each test writes every key it relies on,
 * and some turn "enabled" off at the end so later tests start from a quiet state.
 */
package com.belbevan.shield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = Kit.app();

    /**
     * Takes the oldest intent off the shadow's started-service queue and returns its short class
     * name, for example ".ShakeService" for a component in this package. Null means the queue is
     * empty, which the tests use to prove that no further start happened.
     */
    private String nextService() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    /**
     * Builds a mutable HashSet from varargs, for putStringSet and for set-equality assertions.
     */
    private static Set<String> set(String... s) { return new HashSet<>(Arrays.asList(s)); }

    /**
     * The asserted order is restore before shake when the frozen list is non-empty. A screen-on
     * intent starts nothing, the quick-boot action counts as a boot, and with "enabled" false
     * nothing starts even though a frozen list is present.
     */
    @Test public void bootStartsRestoreAndShakeOnlyWhenEnabled() {
        Kit.prefs().edit().putBoolean("enabled", true).putStringSet("frozen_pkgs", set("com.f.one")).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(".RestoreService", nextService());
        assertEquals(".ShakeService", nextService());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(nextService());
        Kit.prefs().edit().remove("frozen_pkgs").commit();
        new BootReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWERON"));
        assertEquals(".ShakeService", nextService());   // no frozen list: no restore
        assertNull(nextService());
        Kit.prefs().edit().putBoolean("enabled", false).putStringSet("frozen_pkgs", set("com.f.one")).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextService());
    }

    @Test public void restoreServiceRestoresThroughShellAndStops() throws Exception {
        // Each package is seeded as both suspended and disabled, so the restore has to undo both
        // states before the sets come out empty.
        Kit.phone(true);
        Kit.<Set<String>>phoneState("suspended").add("com.f.one");
        Kit.<Set<String>>phoneState("disabled").add("com.f.one");
        Kit.prefs().edit().putStringSet("frozen_pkgs", set("com.f.one")).commit();
        // startCommand returns at once but the restore finishes later, so the loop polls up to 250
        // times at 20 ms (about 5 s), idling the main looper each round so posted work such as
        // stopSelf can run.
        Service s = Robolectric.buildService(RestoreService.class).create().startCommand(0, 1).get();
        for (int i = 0; i < 250 && !shadowOf(s).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(Kit.<Set<String>>phoneState("suspended").isEmpty());
        assertTrue(Kit.<Set<String>>phoneState("disabled").isEmpty());
        assertTrue(FreezeUtil.frozenList(app).isEmpty());
        // Notification id 3 carries the restore summary; its count of 1 matches the single package
        // seeded in frozen_pkgs.
        assertEquals("已恢复 1 个被冻结的应用（无障碍、悬浮窗未恢复）", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(3).extras.getString("android.text"));
        // nothing frozen: stops at once
        Service t = Robolectric.buildService(RestoreService.class).create().startCommand(0, 1).get();
        // The first run emptied the frozen list, so this second service stops inside startCommand
        // and needs no polling.
        assertTrue(shadowOf(t).isStoppedBySelf());
    }

    @Test public void guardKeepTickRestartsShakeWhenEnabled() {
        Kit.prefs().edit().putBoolean("enabled", true).commit();
        ServiceController<GuardKeepService> c = Robolectric.buildService(GuardKeepService.class).create().startCommand(0, 1);
        c.startCommand(0, 2);   // a second start adds no second loop
        // Drops the starts made by create and the two start commands, so only starts caused by the
        // tick remain.
        shadowOf(app).clearStartedServices();
        // Advancing the looper clock by 20 s lets the scheduled tick run; exactly one ShakeService
        // start shows that the two start commands left a single loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(".ShakeService", nextService());
        assertNull(nextService());
        Kit.prefs().edit().putBoolean("enabled", false).commit();
        // Once "enabled" is false, another 20 s of ticks yields no start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(nextService());
        c.destroy();
    }

    @Test public void shakeRevivalStoresSuspectAndRemovalReachesCmdGuard() throws Exception {
        // A third-party package with a resume event 2 s old gives the service's usage lookup a
        // recent foreground app to name.
        Kit.install("com.evil.killer", "Killer", null, false);
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent("com.evil.killer", System.currentTimeMillis() - 2000, UsageEvents.Event.ACTIVITY_RESUMED);
        // manual_stop selects the quiet revival, killer_note is removed so the later check sees a
        // fresh write, and com.gone is both frozen and managed while com.kept is only frozen.
        Kit.prefs().edit().putBoolean("enabled", true).putBoolean("manual_stop", true).remove("killer_note")
                .putStringSet("frozen_pkgs", set("com.gone", "com.kept")).putStringSet("managed_pkgs", set("com.gone")).commit();
        ServiceController<ShakeService> c = Robolectric.buildService(ShakeService.class).create();
        shadowOf(app).clearNextStartedActivities();
        // A null intent is what the platform passes when it restarts a sticky service after a
        // kill, so this call stands for a revival.
        c.get().onStartCommand(null, 0, 1);   // manual stop: this revival is quiet, flag is cleared
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(Kit.prefs().getBoolean("manual_stop", true));
        // off, then on again on the home page: the next kill is noted again
        View home = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Kit.find(home, I18n.t(app, I18n.STOP)).performClick();
        Kit.find(home, I18n.t(app, I18n.START)).performClick();
        c.get().onStartCommand(null, 0, 2);
        // The note wraps the installed label "Killer" in corner brackets; it does not use the
        // package name.
        assertEquals("「Killer」", Kit.prefs().getString("killer_note", null));
        assertTrue(Kit.prefs().getLong("killer_time", 0) > 0);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        c.get().onStartCommand(new Intent(), 0, 3);   // a normal start is no revival
        assertNull(shadowOf(app).getNextStartedActivity());

        // lastSelfUninstall is a private static field, so reflection is the only way to zero it.
        java.lang.reflect.Field self = DangerOpGuard.class.getDeclaredField("lastSelfUninstall");
        self.setAccessible(true);
        self.setLong(null, 0);   // an uninstall the shield started in an earlier test would still count
        // The removal broadcast is delivered only when the main looper idles on the next line.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.gone")));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the removed package leaves the frozen list and the managed list; com.kept stays
        // frozen.
        assertEquals(set("com.kept"), FreezeUtil.frozenList(app));
        assertTrue(Kit.prefs().getStringSet("managed_pkgs", null).isEmpty());
        assertTrue(ActionLog.read(app)[0].endsWith("应用被卸载 · com.gone（非护盾发起）"));
        // Turns the shield off again so the shared preferences do not start later tests.
        Kit.prefs().edit().putBoolean("enabled", false).commit();
        c.destroy();
    }
}
