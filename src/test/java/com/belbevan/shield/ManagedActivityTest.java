/*
 * Opens ManagedActivity over preferences and fake phone state prepared by Kit, and checks its
 * rows, counts, restore-all, action record and unmanage path. Before every test, reset() restores
 * privileges with Kit.phone(true), empties the preferences and clears ManagedGuard's private
 * static permsRevoked set through reflection, so no test sees another's revocations. Rows are
 * located through their package-name label; the permission test also registers protection levels
 * with the package manager shadow so that dangerous and normal permissions can be told apart.
 */
package com.belbevan.shield;

import static com.belbevan.shield.Kit.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ManagedActivityTest {
    /**
     * B is never installed in any test, so wherever it is listed its row falls back to the raw
     * package name.
     */
    private static final String A = "com.t8a.frozen", B = "com.t8a.plain";

    @Before public void reset() throws Exception {
        Kit.phone(true);
        Kit.prefs().edit().clear().commit();
        // permsRevoked is private and static, so it is reached by reflection; the cast to Set
        // matches how it is cleared.
        Field f = ManagedGuard.class.getDeclaredField("permsRevoked");
        f.setAccessible(true);
        ((Set<?>) f.get(null)).clear();
    }

    @Test public void rowsUnfreezeAndDelete() throws Exception {
        Kit.install(A, "冻鸟", null, false);
        // Managed {A, B} gives 2 and frozen {A, com.t8a.other} gives 2, so the header counts
        // frozen_pkgs entries even when they are neither managed nor installed.
        Kit.prefs().edit().putStringSet("managed_pkgs", set(A, B))
                .putStringSet("frozen_pkgs", set(A, "com.t8a.other")).commit();
        // A is both suspended and disabled, so unfreezing has two states to undo.
        Kit.<Set<String>>phoneState("suspended").add(A);
        Kit.<Set<String>>phoneState("disabled").add(A);
        Activity a = Robolectric.buildActivity(ManagedActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "管控中：2 个 · 冻结中：2 个"));
        assertNotNull(find(root, "🧊 冻鸟（冻结中）"));
        assertNotNull(find(root, "🚫 " + B));
        // B is not frozen, so its unfreeze button is hidden with GONE rather than just disabled.
        assertEquals(View.GONE, find(row(root, B), "解冻").getVisibility());

        find(row(root, A), "解冻").performClick();
        assertTrue(Kit.<Set<String>>phoneState("suspended").isEmpty());
        assertTrue(Kit.<Set<String>>phoneState("disabled").isEmpty());
        // Only A is dropped from frozen_pkgs; the other entry survives.
        assertEquals(set("com.t8a.other"), Kit.prefs().getStringSet("frozen_pkgs", null));
        assertNotNull(find(root, "🚫 冻鸟"));

        find(row(root, A), "删除").performClick();
        // The delete button launches the system uninstall intent for the package.
        Intent it = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, it.getAction());
        assertEquals("package:" + A, it.getDataString());
    }

    @Test public void restoreAllThroughShell() throws Exception {
        // A is only suspended and B only disabled, and neither is managed, so restore-all must
        // undo both kinds of freeze.
        Kit.prefs().edit().putStringSet("frozen_pkgs", set(A, B)).commit();
        Kit.<Set<String>>phoneState("suspended").add(A);
        Kit.<Set<String>>phoneState("disabled").add(B);
        Activity a = Robolectric.buildActivity(ManagedActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "🔓 全部解冻恢复").performClick();
        // Restore runs through the shell off the main thread; the loop idles the main looper until
        // a toast appears or 5 s pass.
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null
                && System.currentTimeMillis() < end; ) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals("已恢复 2 个应用", ShadowToast.getTextOfLatestToast());
        assertTrue(Kit.<Set<String>>phoneState("suspended").isEmpty());
        assertTrue(Kit.<Set<String>>phoneState("disabled").isEmpty());
        assertTrue(Kit.prefs().getStringSet("frozen_pkgs", null).isEmpty());
        // managed_pkgs was never set, so after the restore both counts read 0.
        assertNotNull(find(a.getWindow().getDecorView(), "管控中：0 个 · 冻结中：0 个"));
    }

    @Test public void recordListsNewestFirst() throws Exception {
        ActionLog.log(Kit.app(), "旧事", null);
        ActionLog.log(Kit.app(), "新事", null);
        Activity a = Robolectric.buildActivity(ManagedActivity.class).setup().get();
        List<String> t = texts(a.getWindow().getDecorView(), new ArrayList<>());
        int n = -1, o = -1;
        // Entries carry a prefix before the text, so they are matched by suffix; n < o means the
        // newest is drawn above the oldest.
        for (int i = 0; i < t.size(); i++) { if (t.get(i).endsWith(" 新事")) n = i; if (t.get(i).endsWith(" 旧事")) o = i; }
        assertTrue(n >= 0 && o >= 0);
        assertTrue("newest entry must come first", n < o);
    }

    // Issue 7.1: 解除管控 of a kicked app grants its requested dangerous permissions back.
    @Test public void unmanageRestoresKickedPermissions() throws Exception {
        // A requests two permissions that end up dangerous and one normal permission; only the
        // dangerous ones should come back.
        Kit.install(A, "踢鸟", null, false, "android.permission.READ_CONTACTS",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.INTERNET");
        perm("android.permission.ACCESS_FINE_LOCATION", PermissionInfo.PROTECTION_DANGEROUS); // unknown to Robolectric
        // INTERNET is registered as normal, so it is not counted among the restored permissions.
        perm("android.permission.INTERNET", PermissionInfo.PROTECTION_NORMAL);
        Kit.prefs().edit().putStringSet("managed_pkgs", set(A, B)).commit();
        Activity a = Robolectric.buildActivity(ManagedActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Kit.phone(false); // no shell: unmanaged, but the toast says the privilege is missing
        find(row(root, B), "解除管控").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("特权没连上"));
        // B is unmanaged even though the shell is missing; only the toast reports the missing
        // privilege.
        assertEquals(set(A), Kit.prefs().getStringSet("managed_pkgs", null));

        Kit.phone(true);
        // instantKick is called directly to produce a kicked state: revoked permissions plus a
        // denied SYSTEM_ALERT_WINDOW app-op.
        ManagedGuard.instantKick(Kit.app(), A);
        Map<String, Set<String>> rev = Kit.phoneState("revoked");
        Map<String, String> ops = Kit.phoneState("appops");
        assertTrue(rev.get(A).contains("android.permission.READ_CONTACTS"));
        assertEquals("deny", ops.get(A + " SYSTEM_ALERT_WINDOW"));
        find(row(root, A), "解除管控").performClick();
        // Two permissions are restored, matching READ_CONTACTS and ACCESS_FINE_LOCATION; the
        // app-op reset empties ops.
        assertEquals("已解除管控：踢鸟\n已恢复 2 项权限，悬浮窗等特殊权限也已复位", ShadowToast.getTextOfLatestToast());
        assertEquals(set("android.permission.ACCESS_COARSE_LOCATION"), rev.get(A)); // not requested: stays
        assertTrue(ops.isEmpty());
        assertTrue(Kit.prefs().getStringSet("managed_pkgs", null).isEmpty());
    }

    /**
     * Adds a permission definition with the given protection level to the package manager shadow,
     * so lookups of that name return it.
     */
    private static void perm(String name, int level) {
        PermissionInfo p = new PermissionInfo();
        p.name = name;
        p.protectionLevel = level;
        shadowOf(Kit.app().getPackageManager()).addPermissionInfo(p);
    }

    /**
     * Returns a mutable HashSet; Set equality ignores the implementation, so it compares equal to
     * sets read back from preferences.
     */
    private static Set<String> set(String... s) { return new HashSet<>(Arrays.asList(s)); }

    /** The row holding the package-name label pkg. */
    private static View row(View root, String pkg) { return (View) find(root, pkg).getParent().getParent(); }


    /**
     * Collects text strings in the same depth-first order the page is drawn, parent before
     * children.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
