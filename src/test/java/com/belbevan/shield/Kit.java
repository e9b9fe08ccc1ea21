/*
 * Test helpers shared by the tests: the "shield" preferences, the stand-in phone's memory (read
 * and reset by reflection, since the stand-in has no members for it), installed packages in
 * Robolectric's package manager, APK-shaped zips made on the spot, and views found by their text.
 */
package com.belbevan.shield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wirelessdebug.service.AdbShellController;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Kit {
    private Kit() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() { return app().getSharedPreferences("shield", 0); }

    /** Resets the stand-in phone to a fresh one, connected or not. */
    static void phone(boolean connected) throws Exception {
        for (String n : new String[]{"suspended", "disabled", "stopped", "revoked", "appops"}) {
            Object o = field(n).get(null);
            if (o instanceof Collection) ((Collection<?>) o).clear(); else ((Map<?, ?>) o).clear();
        }
        field("connected").set(null, connected);
    }

    /** The stand-in phone's memory: "suspended", "disabled", "stopped" (sets), "revoked", "appops" (maps). */
    @SuppressWarnings("unchecked")
    static <T> T phoneState(String name) throws Exception { return (T) field(name).get(null); }

    private static Field field(String n) throws Exception {
        Field f = AdbShellController.class.getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    /** Installs a third-party package (or a system one) with a label, an APK path and requested permissions. */
    static PackageInfo install(String pkg, String label, File apk, boolean system, String... perms) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.sourceDir = apk == null ? "/data/app/" + pkg + "/base.apk" : apk.getAbsolutePath();
        ai.publicSourceDir = ai.sourceDir;
        ai.uid = 10000 + Math.abs(pkg.hashCode() % 9000);
        pi.applicationInfo = ai;
        pi.requestedPermissions = perms.length == 0 ? null : perms;
        shadowOf(app().getPackageManager()).installPackage(pi);
        return pi;
    }

    /** A zip NAME in the cache folder whose entries are given as name, text, name, text … */
    static File zip(String name, String... entries) throws Exception {
        File f = new File(app().getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return f;
    }

    /** The first view under v whose text is exactly text, or null. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }
}
