/*
 * Builds an intervention panel in code that says the protection could not be reached and offers
 * two choices. "Allow" finishes the activity and hands off to ShieldOverlay.dailyConfirmYes. "No
 * thanks" runs BackgroundKiller.killAll, hides the panel, and 1.5 seconds later opens MainActivity
 * and finishes. Any error while building the layout just closes the activity.
 */
package com.belbevan.shield;

import android.content.Intent;

/**
 * 介入窗口——守护通知多次没能把用户送进护盾时弹出。
 * 点「允许」按日常模式处置，点「不用」只清后台后回到护盾主页。
 */
public class InterveneActivity extends android.app.Activity {
	@Override protected void onCreate(android.os.Bundle s) {
		super.onCreate(s);
		try {
			// 24 dp converted to pixels, for example 48 px at density 2.0; used around the panel
			// and, doubled, below the body text.
			int pad = (int)(24 * getResources().getDisplayMetrics().density);
			android.widget.LinearLayout root = new android.widget.LinearLayout(this);
			root.setOrientation(android.widget.LinearLayout.VERTICAL);
			root.setBackgroundColor(0xF20D0219);
			root.setPadding(pad, pad, pad, pad);
			root.setGravity(android.view.Gravity.CENTER);
			android.widget.TextView title = new android.widget.TextView(this);
			title.setText("🛡 坤鸽安全护盾已强制介入");
			title.setTextColor(0xFFFFD54F);   // 金
			title.setTextSize(20);
			title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
			title.setGravity(android.view.Gravity.CENTER);
			root.addView(title);
			android.widget.TextView body = new android.widget.TextView(this);
			body.setText("1 分钟内点守护通知 5 次都没能进入护盾\n——有程序正在抢前台、压制护盾。\n\n"
				+ "「允许」：按日常模式处置——收回所有第三方应用的高危权限、结束后台（已画在屏上的锁机窗口会当场消失）。\n"
				+ "「不用」：只清一遍后台，然后回到护盾页面。");
			body.setTextColor(0xFFECEFF1);
			body.setTextSize(14);
			body.setPadding(0, pad, 0, pad * 2);
			root.addView(body);
			android.widget.Button ok = new android.widget.Button(this);
			ok.setText("允许");
			ok.setBackgroundColor(0xFFFF4444);
			ok.setTextColor(0xFFFFFFFF);
			ok.setOnClickListener(v -> {
				// finish() runs before dailyConfirmYes, so this window is already closing when the
				// action starts.
				finish();
				ShieldOverlay.dailyConfirmYes(InterveneActivity.this);
			});
			root.addView(ok);
			android.widget.Button no = new android.widget.Button(this);
			no.setText("不用");
			no.setBackgroundColor(0xFF1E2A38);
			no.setTextColor(0xFFECEFF1);
			no.setOnClickListener(v -> {
				BackgroundKiller.killAll(InterveneActivity.this);
				// Hiding the root instead of finishing keeps the activity alive until the delayed
				// launch below runs.
				root.setVisibility(android.view.View.INVISIBLE);
				// The delayed task runs on the main thread; the launch is wrapped so that a
				// failure still reaches finish().
				new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
					try { startActivity(new Intent(InterveneActivity.this, MainActivity.class)); } catch (Exception ignored) {}
					finish();
				}, 1500);
			});
			root.addView(no);
			setContentView(root);
		} catch (Exception e) { finish(); }
	}
}
