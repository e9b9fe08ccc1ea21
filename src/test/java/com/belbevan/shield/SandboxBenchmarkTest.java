/*
 * Drives two activities: the sandbox lock game, fed fake accelerometer readings, and the
 * benchmark, run until it finishes. shake() sends one reading to every registered listener; its
 * size past gravity decides whether the lock opens. find() walks the view tree depth-first and
 * returns the first match or null, and shown() also requires that view to be on screen, so hidden
 * leftovers do not count.
 */
package com.belbevan.shield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SandboxBenchmarkTest {

    @Test public void sandboxLocksRefusesBackAndShakeWins() {
        Kit.prefs().edit().putInt("level", 2).commit(); // threshold 8 m/s² past gravity
        // Only create() runs first: the accelerometer is added to the shadow before start and
        // resume run, so it exists when the remaining lifecycle steps run.
        ActivityController<SandboxActivity> c = Robolectric.buildActivity(SandboxActivity.class).create();
        SandboxActivity a = c.get();
        ShadowSensorManager sm = shadowOf((SensorManager) a.getSystemService(Activity.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sm.addSensor(acc);
        c.start().resume().visible();
        View r = a.getWindow().getDecorView();

        shake(sm, acc, 25); // before the lock a shake does nothing
        assertTrue(shown(r, "无障碍（虚拟权限）"));
        // Two virtual permission grants in a row bring up the lock screen, and the grant button
        // disappears.
        find(r, "允许").performClick();
        assertTrue(shown(r, "悬浮窗（虚拟权限）"));
        find(r, "允许").performClick();
        assertTrue(shown(r, "🔒 已锁机"));
        assertFalse(shown(r, "允许"));

        // Back must neither finish the activity nor pass; it only shows the toast.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("病毒：“返回键没用的～（左上角红叉才是正道）”", ShadowToast.getTextOfLatestToast());

        shake(sm, acc, 5); // 1.2 past gravity: too weak
        assertTrue(shown(r, "🔒 已锁机"));
        shake(sm, acc, 20);
        assertFalse(shown(r, "🔒 已锁机"));
        // The result text begins with a varying part, so it is matched by its ending.
        assertTrue(find(r, t -> t.endsWith("姿势满分\n沙盒内病毒已消灭 ✅")).isShown());
    }

    @Test public void benchmarkRunEndsWithScoreAndVerdict() throws Exception {
        Activity a = Robolectric.buildActivity(BenchmarkActivity.class).setup().get();
        View r = a.getWindow().getDecorView();
        find(r, "⚡ 开始跑分").performClick();
        // While running, the button is relabelled and disabled, so a second run cannot start.
        assertFalse(find(r, "跑分中…").isEnabled());
        for (long end = System.currentTimeMillis() + 20000; !shown(r, "跑分完成 ✅") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown(r, "跑分完成 ✅"));
        // The card's children are read by position: 1 is the numeric score, 2 the emoji verdict
        // line, and 3 the detail starting with the CPU integer line.
        ViewGroup card = (ViewGroup) find(r, "跑分完成 ✅").getParent();
        assertTrue(((TextView) card.getChildAt(1)).getText().toString().matches("\\d+"));
        assertTrue(((TextView) card.getChildAt(2)).getText().toString().matches("(🚀|🔥|✅|😐|🐢) .+：.+"));
        assertTrue(((TextView) card.getChildAt(3)).getText().toString().startsWith("CPU 整数："));
        assertTrue(find(r, "⚡ 再跑一次").isEnabled());
        // The temporary file used during the run must be gone afterwards.
        assertFalse(new File(a.getCacheDir(), "bench_tmp.bin").exists());
    }

    /** Sends an accelerometer reading of x m/s² sideways plus gravity to the registered listeners. */
    private static void shake(ShadowSensorManager sm, Sensor acc, float x) {
        // The magnitude is sqrt(x² + 9.8²): x = 5 gives about 11.0, only 1.2 past gravity, and x =
        // 20 gives about 22.3, 12.5 past it and above the level-2 threshold of 8.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{x, 0, 9.8f}).build());
    }

    private static boolean shown(View r, String text) { View v = find(r, text); return v != null && v.isShown(); }

    private static View find(View v, String text) { return find(v, text::equals); }

    /**
     * Depth-first search returning the first TextView whose text passes p, or null when none does.
     */
    private static View find(View v, Predicate<String> p) {
        if (v instanceof TextView && p.test(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }
}
