/*
 * Keeps taps on the guard notification as a comma-separated list of timestamps under "guard_taps".
 * On the fifth tap within one minute it clears the list and opens InterveneActivity, falling back
 * to ShieldAlertActivity.fire if that launch throws; fewer taps open MainActivity.
 */
package com.belbevan.shield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 点 🛡 守护通知：1 分钟内累计 5 次，说明进不了护盾，改开介入窗口（InterveneActivity）；
 * 不够 5 次就打开护盾主页。超过 1 分钟的点击不计。
 */
public class GuardTapReceiver extends BroadcastReceiver {

	@Override public void onReceive(Context ctx, Intent intent) {
		try {
			android.content.SharedPreferences p = ctx.getSharedPreferences("shield", Context.MODE_PRIVATE);
			long now = System.currentTimeMillis();
			java.util.ArrayList<Long> taps = new java.util.ArrayList<>();
			for (String s : p.getString("guard_taps", "").split(",")) {
				try {
					long t = Long.parseLong(s.trim());
					// For example, with taps stored at now-70 s and now-30 s, only the second is
					// kept; empty or malformed entries fail to parse and are dropped.
					if (t > 0 && now - t <= 60_000) taps.add(t);   // 只保留近 1 分钟
				} catch (Exception ignored) {}
			}
			taps.add(now);
			while (taps.size() > 5) taps.remove(0);
			StringBuilder sb = new StringBuilder();
			for (long t : taps) sb.append(t).append(",");
			// Keeping only the five newest taps bounds the stored string; the list is saved before
			// the threshold check and cleared when the threshold is reached.
			p.edit().putString("guard_taps", sb.toString()).apply();
			if (taps.size() >= 5) {
				p.edit().putString("guard_taps", "").apply();   // 计数清零
				try {
					Intent in = new Intent(ctx, InterveneActivity.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ctx.startActivity(in);
				} catch (Exception e) { ShieldAlertActivity.fire(ctx); }
				return;
			}
			Intent in = new Intent(ctx, MainActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(in);
		} catch (Exception ignored) {}
	}
}
