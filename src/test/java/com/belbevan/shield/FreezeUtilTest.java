/*
 * Exercises FreezeUtil's freeze, keep-icon freeze, unfreeze and restore-all paths against the
 * phone state Kit exposes. Kit.phone switches the privileged shell connection on or off to cover
 * both outcomes. Results are read from the disabled and suspended sets, from FreezeUtil's own
 * frozen list and from the latest toast. The last test inspects the notification that
 * notifyFrozenAll posts after a mass freeze.
 */
package com.belbevan.shield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FreezeUtilTest {
    private final Application app = Kit.app();

    private static Set<String> set(String... s) { return new HashSet<>(Arrays.asList(s)); }

    private static Set<String> phone(String n) throws Exception { return Kit.phoneState(n); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Without a connection, freeze only reports that background work was ended and records
     * nothing. With a connection, freeze disables the package and freezeKeepIcon suspends it, and
     * both count as frozen. The current default input method's package is refused. An unfreeze
     * without a connection leaves the record untouched.
     */
    @Test public void freezeAndUnfreezeWithAndWithoutPrivilege() throws Exception {
        Kit.phone(false);
        FreezeUtil.freeze(app, "com.f.a");
        assertTrue(toast().startsWith("特权未就绪，只结束了后台"));
        assertTrue(FreezeUtil.frozenList(app).isEmpty());
        Kit.phone(true);
        FreezeUtil.freeze(app, "com.f.a");
        FreezeUtil.freezeKeepIcon(app, "com.f.b");
        assertEquals(set("com.f.a"), phone("disabled"));
        assertEquals(set("com.f.b"), phone("suspended"));
        assertEquals(set("com.f.a", "com.f.b"), FreezeUtil.frozenList(app));
        assertTrue(toast().startsWith("已冻结：com.f.b\n桌面图标还在"));
        // The setting names com.ime.kb as the default input method in package/service form, so the
        // next freeze targets the active keyboard.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.ime.kb/.Svc");
        FreezeUtil.freeze(app, "com.ime.kb");
        assertTrue(toast().startsWith("输入法不能冻"));
        assertFalse(phone("disabled").contains("com.ime.kb"));
        FreezeUtil.unfreeze(app, "com.f.a");
        assertEquals("已恢复运行：com.f.a", toast());
        assertTrue(phone("disabled").isEmpty());
        assertEquals(set("com.f.b"), FreezeUtil.frozenList(app));
        Kit.phone(false);
        FreezeUtil.unfreeze(app, "com.f.b");
        assertTrue(toast().startsWith("特权未就绪，恢复不了"));
        assertEquals(set("com.f.b"), FreezeUtil.frozenList(app));
    }

    /**
     * restoreAll returns two ints; the first is the number restored in these cases and the second
     * stays 0 throughout. With a frozen record it undoes the recorded packages. With an empty
     * record it falls back to scanning the phone, and lastRestoreUsedFallback tells which path
     * ran.
     */
    @Test public void restoreAllByRecordThenByFallback() throws Exception {
        // CmdGuard's static suspended set is filled by reflection and set back to null at the end
        // of the test.
        Field f = CmdGuard.class.getDeclaredField("suspended");
        f.setAccessible(true);
        f.set(null, set("com.user.s"));   // seen suspended by CmdGuard
        Kit.phone(false);
        Kit.prefs().edit().putStringSet("frozen_pkgs", set("com.f.a")).commit();
        // Without a shell nothing is restored, yet frozen_pkgs still lists com.f.a, which is why
        // the next restore takes the record path.
        assertArrayEquals(new int[]{0, 0}, FreezeUtil.restoreAll(app));   // no shell
        Kit.phone(true);
        phone("suspended").add("com.f.a");
        phone("disabled").add("com.f.a");
        // Posting the frozen notice first lets the test confirm that a successful restore cancels
        // it.
        FreezeUtil.notifyFrozenAll(app, 1);
        // com.f.a is both suspended and disabled but counts once, giving 1.
        assertArrayEquals(new int[]{1, 0}, FreezeUtil.restoreAll(app));
        assertFalse(FreezeUtil.lastRestoreUsedFallback);
        assertTrue(phone("suspended").isEmpty() && phone("disabled").isEmpty());
        assertTrue(FreezeUtil.frozenList(app).isEmpty());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(FreezeUtil.FREEZE_NOTICE_ID));
        // empty record: user apps found suspended or disabled come back; system, protected and unknown ones stay
        Kit.install("com.user.d", "D", null, false);
        Kit.install("com.user.s", "S", null, false);
        Kit.install("com.sys.d", "Sys", null, true);
        phone("suspended").add("com.user.s");
        phone("disabled").addAll(Arrays.asList("com.user.d", "com.sys.d", "com.gone.x", "moe.shizuku.privileged.api"));
        // Five packages are flagged. Only com.user.d and com.user.s are installed third-party
        // apps, so the count is 2. com.sys.d is a system app, com.gone.x is not installed, and the
        // privileged-api package is expected to be left alone.
        assertArrayEquals(new int[]{2, 0}, FreezeUtil.restoreAll(app));
        assertTrue(FreezeUtil.lastRestoreUsedFallback);
        assertEquals(set("com.sys.d", "com.gone.x", "moe.shizuku.privileged.api"), phone("disabled"));
        assertTrue(phone("suspended").isEmpty());
        f.set(null, null);
    }

    /**
     * The message text sits in the first bundle of EXTRA_MESSAGES, which is where messaging-style
     * notifications keep their messages.
     */
    @Test public void frozenNoticeCarriesItsThreeIntents() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        FreezeUtil.notifyFrozenAll(app, 5);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(FreezeUtil.FREEZE_CH).getImportance());
        Notification n = shadowOf(nm).getNotification(FreezeUtil.FREEZE_NOTICE_ID);
        // The shadow keeps the Intent the PendingIntent was built from, so its action and target
        // can be checked without sending it.
        Intent body = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isBroadcast());
        assertEquals("com.belbevan.shield.UNFREEZE_ALL", body.getAction());
        assertEquals(PopupActionReceiver.class.getName(), body.getComponent().getClassName());
        assertEquals(FreezeAlertActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("📁 管控中心", n.actions[0].title.toString());
        PendingIntent a = n.actions[0].actionIntent;
        assertEquals(ManagedActivity.class.getName(), shadowOf(a).getSavedIntent().getComponent().getClassName());
        assertEquals("请尽快删除病毒应用，点这恢复解冻所有软件",
                ((Bundle) n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)[0]).getCharSequence("text").toString());
    }
}
