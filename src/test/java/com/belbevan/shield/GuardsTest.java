/*
 * Covers the shield's background watchers: SentinelReceiver handling installs and removals,
 * CmdGuard spotting apps suspended by something else, LockWatch's watchdog, the volume handling
 * driven through ShakeService, ShakeService's alarm watchdog and UsageUtil's reading of the
 * foreground app. Each test calls an entry point directly or feeds Robolectric shadows with sensor
 * events, content-observer notifications, alarms or usage events. Results are then read from the
 * shield preferences, the action log and Kit's phone state. The @Before method clears preferences
 * and resets static throttle and timing fields by reflection, so each test starts with no throttle
 * or remembered volume level in effect.
 */
package com.belbevan.shield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GuardsTest {
    private final Application app = Kit.app();

    @Before public void reset() throws Exception {
        Kit.prefs().edit().clear().commit();
        Kit.phone(true);
        set(CmdGuard.class, "lastTick", 0L);
        set(CmdGuard.class, "suspended", null);
        set(DangerOpGuard.class, "lastSelfUninstall", 0L);
        set(VolumeSentinel.class, "userLevel", -1);
        set(VolumeSentinel.class, "suppressUntil", 0L);
        set(LockWatch.class, "lastVolumeKeyAt", 0L);
        // A zero heartbeat is older than the 31 s gap that the watchdog test shows is enough for a
        // restart.
        ShakeService.sLastBeat = 0;
    }

    /**
     * Of five announced installs, only com.h.1 is put under management. Two others are only
     * logged, while the plain app and the locker's update leave no trace. Removals then show three
     * things: a replacing removal changes nothing, a real one drops the package from both the
     * managed set and the frozen record, and the log wording depends on whether markSelfUninstall
     * was called just before.
     */
    @Test public void installsAndRemovalsThroughSentinelReceiver() {
        Kit.install("com.h.1", "计算器", null, false);
        Kit.install("com.t5.tool", "内核工具", null, false);
        Kit.install("com.example.lock", "记事本", null, false);
        Kit.install("com.t5.plain", "记账本", null, false);
        Kit.install("com.chunuo.l", "更新", null, false);
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.h.1", false);
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.t5.tool", false);
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.lock", false);
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.t5.plain", false);
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.chunuo.l", true); // an update of a known locker
        assertEquals(Set.of("com.h.1"), managed());
        assertTrue(log().contains("新装病毒·已自动管控 · 「计算器」(com.h.1)"));
        assertTrue(log().contains("新装可疑应用 · 「内核工具」(com.t5.tool)")); // name keyword
        assertTrue(log().contains("新装可疑应用 · 「记事本」(com.example.lock)")); // suspect list
        assertFalse(log().contains("com.t5.plain"));
        assertFalse(log().contains("com.chunuo.l"));

        // Recording com.h.1 as frozen and managing com.t5.tool lets the removals below show both
        // records being cleaned up.
        FreezeUtil.recordFrozen(app, "com.h.1");
        ManagedGuard.manage(app, "com.t5.tool");
        String before = log();
        pkgBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.h.1", true); // update: nothing changes
        assertEquals(before, log());
        assertTrue(managed().contains("com.h.1") && FreezeUtil.frozenList(app).contains("com.h.1"));
        pkgBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.h.1", false);
        assertEquals(Set.of("com.t5.tool"), managed());
        assertTrue(FreezeUtil.frozenList(app).isEmpty());
        assertTrue(log().contains("应用被卸载 · com.h.1（非护盾发起）"));
        DangerOpGuard.markSelfUninstall();
        pkgBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.t5.tool", false);
        assertTrue(managed().isEmpty());
        assertTrue(log().contains("护盾发起的卸载 · com.t5.tool"));
    }

    /**
     * A suspended third-party package is logged once when a sensor event drives CmdGuard's check.
     * It is not logged again while it stays suspended. restoreAll with an empty record then brings
     * back the user apps and leaves the system one alone.
     */
    @Test public void suspendedBehindShieldsBackLoggedByTickThenRestoredByFallback() throws Exception {
        suspendedApp("com.t5.victim", false);
        suspendedApp("com.t5.mine", false);
        suspendedApp("com.t5.sys", true);
        FreezeUtil.recordFrozen(app, "com.t5.mine"); // the shield's own freeze is not news
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        // Creating ShakeService is expected to register for the accelerometer. The event that
        // follows, 9.8 along z as for a phone lying still, is what triggers CmdGuard's check.
        Robolectric.buildService(ShakeService.class).create();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.8f}).build());
        // com.t5.mine is in the set though the shield froze it; recording it only keeps it out of
        // the log. The system app is left out of the set entirely.
        assertEquals(Set.of("com.t5.victim", "com.t5.mine"), CmdGuard.suspendedSet());
        assertEquals(1, count("应用被其他程序挂起 · com.t5.victim"));
        assertEquals(0, count("挂起 · com.t5.mine") + count("挂起 · com.t5.sys"));
        set(CmdGuard.class, "lastTick", 0L); // past the throttle; still suspended: not logged again
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.8f}).build());
        assertEquals(1, count("应用被其他程序挂起"));

        // Once the record is cleared, com.t5.mine is restored like any stray suspension. The
        // fallback restores com.t5.victim, com.t5.mine and com.t5.off, giving 3, and leaves only
        // com.t5.sys in both sets.
        FreezeUtil.removeFrozen(app, "com.t5.mine");
        Kit.install("com.t5.off", "off", null, false);
        Set<String> disabled = Kit.phoneState("disabled");
        disabled.addAll(Set.of("com.t5.off", "com.t5.sys"));
        assertArrayEquals(new int[]{3, 0}, FreezeUtil.restoreAll(app));
        assertTrue(FreezeUtil.lastRestoreUsedFallback);
        assertEquals(Set.of("com.t5.sys"), Kit.phoneState("suspended"));
        assertEquals(Set.of("com.t5.sys"), disabled);
    }

    /** LockWatch's overlay watchdog runs while the service is connected and stops when it is destroyed. */
    @Test public void lockWatchWatchdogStopsWithTheService() {
        // getNextScheduledTaskTime is Duration.ZERO when the main looper has nothing queued. The
        // check before destroy shows the watchdog posted itself, and the check two seconds after
        // destroy shows nothing reposted.
        ServiceController<LockWatch> sc = Robolectric.buildService(LockWatch.class).create();
        sc.get().onServiceConnected();
        assertTrue(LockWatch.running());
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        sc.destroy();
        assertFalse(LockWatch.running());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * The volume starts at 5, with com.t5.noisy in front, both its risky app-ops allowed and the
     * screen on. Changes within 2 s of a volume key are kept and make 3 the level to hold. Later
     * outside changes are set back to 3, and the second counted one freezes the app in front.
     */
    @Test public void volumeKeyChangeIgnoredOtherChangeSetBackAndCounted() throws Exception {
        AudioManager am = app.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        risky("com.t5.noisy", AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        Robolectric.buildService(ShakeService.class).create();
        LockWatch lw = Robolectric.buildService(LockWatch.class).create().get();
        lw.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        volume(am, 4);
        volume(am, 3); // both within 2 s of the key: the user's
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(FreezeUtil.frozenList(app).isEmpty());

        // Three seconds past the key press, the change to 9 is no longer within the user's window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        volume(am, 9);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume(am, 3); // the echo of the shield's own set-back is not counted
        assertTrue(FreezeUtil.frozenList(app).isEmpty());
        // The counted outside change to 12 comes 1100 ms after the one to 9 and is the one that
        // freezes com.t5.noisy.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        volume(am, 12);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Set.of("com.t5.noisy"), FreezeUtil.frozenList(app));
        // The plain freeze path is taken, so the package ends up disabled rather than suspended.
        assertEquals(Set.of("com.t5.noisy"), Kit.phoneState("disabled"));
    }

    /**
     * With the screen off, com.t5.quiet is in front holding neither app-op, and two outside
     * changes freeze nothing. Later com.t5.overlay is in front with both ops allowed and the
     * screen on; it alone is frozen, though com.t5.quiet is still installed.
     */
    @Test public void volumeHarassmentFreezesOnlyAppWithRiskyAppOps() throws Exception {
        AudioManager am = app.getSystemService(AudioManager.class);
        Robolectric.buildService(ShakeService.class).create();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false); // screen off: overlay gate skipped
        risky("com.t5.quiet", AppOpsManager.MODE_IGNORED);
        volume(am, 7);
        volume(am, 8);
        assertTrue(FreezeUtil.frozenList(app).isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        risky("com.t5.overlay", AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        volume(am, 9);
        volume(am, 10);
        assertEquals(Set.of("com.t5.overlay"), FreezeUtil.frozenList(app));
    }

    /** Needs ShakeService's usage-stats app-op string fixed (it throws, so later checks never run). */
    @Test public void volumeHarassmentCountsOtherRiskyPermission() throws Exception {
        AudioManager am = app.getSystemService(AudioManager.class);
        Robolectric.buildService(ShakeService.class).create();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        risky("com.t5.wss", AppOpsManager.MODE_IGNORED);
        // Installing again replaces what risky installed and adds the requested permission; the
        // uid stays the same because Kit derives it from the package name.
        Kit.install("com.t5.wss", "wss", null, false, "android.permission.WRITE_SECURE_SETTINGS");
        volume(am, 7);
        volume(am, 8); // screen on: only an overlay holder is blamed
        assertTrue(FreezeUtil.frozenList(app).isEmpty());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        volume(am, 9);
        assertEquals(Set.of("com.t5.wss"), FreezeUtil.frozenList(app));
    }

    /**
     * The alarm restarts ShakeService only when the enabled preference is set and the heartbeat is
     * stale. A beat taken now counts as alive; one 31 s old does not.
     */
    @Test public void watchdogAlarmRestartsStoppedServiceOnlyWhileEnabled() {
        Robolectric.buildService(ShakeService.class).create().destroy(); // not enabled: stays stopped
        // Emptying the started-service queue leaves only starts caused by the alarm for nextShake
        // to find.
        drainStarted();
        fireWatchdog();
        assertNull(nextShake());
        Kit.prefs().edit().putBoolean("enabled", true).commit();
        ShakeService.sLastBeat = System.currentTimeMillis(); // heartbeat fresh: alive
        fireWatchdog();
        assertNull(nextShake());
        ShakeService.sLastBeat = System.currentTimeMillis() - 31_000;
        fireWatchdog();
        assertNotNull(nextShake());
    }

    /**
     * With no events, or only one six minutes old, topApp returns text starting with 未知. Otherwise
     * it returns the package of the latest ACTIVITY_RESUMED event, ignoring the later PAUSED one.
     * The shield's own package counts like any other.
     */
    @Test public void topAppReadFromUsageEvents() {
        assertTrue(UsageUtil.topApp(app).startsWith("未知"));
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.t5.old", now - 6 * 60_000, Event.ACTIVITY_RESUMED);
        assertTrue(UsageUtil.topApp(app).startsWith("未知"));
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.t5.a", now - 3000, Event.ACTIVITY_RESUMED);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.t5.c", now - 1000, Event.ACTIVITY_PAUSED);
        assertEquals("com.t5.a", UsageUtil.topApp(app));
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(app.getPackageName(), now - 500, Event.ACTIVITY_RESUMED);
        assertEquals(app.getPackageName(), UsageUtil.topApp(app));
    }

    // ---- helpers ----

    private void pkgBroadcast(String action, String pkg, boolean replacing) {
        // The package travels as a package: URI, and EXTRA_REPLACING marks the remove/add pair
        // that an update produces.
        new SentinelReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    /** An installed app, in the foreground now, whose two risky app-ops are set to mode. */
    private void risky(String pkg, int mode) {
        // Taking the uid from Kit.install keeps the app-op modes on the same uid the package
        // manager reports.
        int uid = Kit.install(pkg, pkg, null, false).applicationInfo.uid;
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg, mode);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, pkg, mode);
        // A resumed event 100 ms back makes pkg the latest foreground app as UsageUtil reads it.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis() - 100, Event.ACTIVITY_RESUMED);
    }

    private void suspendedApp(String pkg, boolean system) throws Exception {
        PackageInfo pi = Kit.install(pkg, pkg, null, system);
        // The flag is set on the returned info and the package installed again, so the package
        // manager reports it suspended. Kit's suspended set is updated to match.
        pi.applicationInfo.flags |= ApplicationInfo.FLAG_SUSPENDED;
        shadowOf(app.getPackageManager()).installPackage(pi);
        Kit.<Set<String>>phoneState("suspended").add(pkg);
    }

    /** Another program sets the music volume; Settings.System tells its observers. */
    private void volume(AudioManager am, int level) {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        // The change is announced on the volume_music_speaker setting URI, and idling the main
        // looper delivers it to observers before the caller's next line runs.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextShake() {
        // Idling first lets pending work from a fired alarm run. Started services other than
        // ShakeService are skipped and consumed.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (ShakeService.class.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    /** Fires the repeating alarm ShakeService set (repeats come back as new alarms). */
    private void fireWatchdog() {
        // Only the first alarm with a fifteen-minute interval is fired, and the test fails if none
        // is scheduled.
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            if (a.interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES) { am.fireAlarm(a); return; }
        fail("no watchdog alarm");
    }

    /**
     * The empty loop body is intended: each call removes one started service until none remain.
     */
    private void drainStarted() { while (shadowOf(app).getNextStartedService() != null) { } }

    private Set<String> managed() { return Kit.prefs().getStringSet("managed_pkgs", Set.of()); }

    private String log() { return String.join("\n", ActionLog.read(app)); }

    /**
     * Counts matching log lines, so a repeated entry shows up as more than one.
     */
    private int count(String s) { return (int) Arrays.stream(ActionLog.read(app)).filter(l -> l.contains(s)).count(); }

    /**
     * getDeclaredField with setAccessible reaches these fields whatever their access. All of them
     * are static, hence the null target.
     */
    private static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }
}
