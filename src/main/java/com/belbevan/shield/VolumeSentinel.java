/*
 * Tells the user's own volume changes from changes made by other apps. A change within two
 * seconds of a volume key press (LockWatch.lastVolumeKeyAt, elapsedRealtime clock) is the user's,
 * and its music volume is remembered as the user's level. Any other change is not the user's: once
 * the caller has returned, the main thread sets the music volume back to the user's level when it
 * differs, and isSuppressing stays true for about a second so that this change of the shield's
 * own is not counted as harassment. With no level remembered yet, the current one is taken.
 */
package com.belbevan.shield;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** 音量哨兵：用户按键改的音量记下来；别的程序改的，改回用户的音量。 */
final class VolumeSentinel {
    private VolumeSentinel() {}

    private static int userLevel = -1;            // 用户的媒体音量，-1 表示还没记下
    private static volatile long suppressUntil = 0; // elapsedRealtime，护盾自己改音量的静默期

    /** 返回 true 表示是用户自己按音量键改的。 */
    static boolean onVolumeChanged(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        long key = LockWatch.lastVolumeKeyAt();
        if (key != 0 && SystemClock.elapsedRealtime() - key < 2000) { userLevel = cur; return true; }
        if (userLevel < 0) userLevel = cur; // 第一次还没记下用户音量：就以当前音量为准
        new Handler(Looper.getMainLooper()).post(() -> {
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == userLevel) return;
            suppressUntil = SystemClock.elapsedRealtime() + 1000;
            try { am.setStreamVolume(AudioManager.STREAM_MUSIC, userLevel, 0); } catch (Exception ignored) {}
        });
        return false;
    }

    /** 护盾刚把音量改回去的约 1 秒内为 true。 */
    static boolean isSuppressing() { return SystemClock.elapsedRealtime() < suppressUntil; }
}
