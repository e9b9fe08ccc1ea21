/*
 * Freezes and restores single apps, or every user-installed app, through a privileged shell. It
 * keeps the set of packages it froze in the "shield" preferences under "frozen_pkgs" so restoreAll
 * can undo them later. A freeze either disables the package, which removes its icon from the
 * launcher, or suspends it, which keeps the icon; when the shell is not ready or suspension fails,
 * it only ends the app's background processes. The current home app and the default input method
 * are always skipped. After a mass freeze, notifyFrozenAll posts a loud notice whose tap
 * broadcasts an unfreeze-all action, and restoreAll cancels that notice once something is
 * restored.
 */
package com.belbevan.shield;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.wirelessdebug.service.AdbShellController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 冻结/恢复：有特权时用 pm disable-user 或 pm suspend 冻结应用；没有特权就只结束后台。冻结过的包记录下来，供一键恢复。桌面（Launcher）/输入法不能冻。 */
class FreezeUtil {
	/**
	 * Channel id for the freeze notice; notifyFrozenAll deletes and recreates this channel when an
	 * earlier copy of it is too quiet.
	 */
	static final String FREEZE_CH = "freeze_done";
	/**
	 * Shared by notifyFrozenAll and cancelFrozenNotice so the cancel removes exactly the notice
	 * that was posted.
	 */
	static final int FREEZE_NOTICE_ID = 1005;

	/**
	 * Returns a copy of the recorded set, empty when nothing is stored. The copy matters because
	 * the set handed back by SharedPreferences must not be modified in place, and recordFrozen and
	 * removeFrozen both change this result.
	 */
	static Set<String> frozenList(Context ctx) {
		return new HashSet<>(ctx.getSharedPreferences("shield", Context.MODE_PRIVATE)
			.getStringSet("frozen_pkgs", Collections.emptySet()));
	}

	/**
	 * Adding a package that is already present leaves the set unchanged; apply() writes
	 * asynchronously.
	 */
	static void recordFrozen(Context ctx, String pkg) {
		Set<String> all = frozenList(ctx);
		all.add(pkg);
		ctx.getSharedPreferences("shield", Context.MODE_PRIVATE)
			.edit().putStringSet("frozen_pkgs", all).apply();
	}

	static void removeFrozen(Context ctx, String pkg) {
		Set<String> all = frozenList(ctx);
		// Writes back only when the package was actually in the set, so removing an unknown
		// package causes no write.
		if (all.remove(pkg)) {
			ctx.getSharedPreferences("shield", Context.MODE_PRIVATE)
				.edit().putStringSet("frozen_pkgs", all).apply();
		}
	}

	/** 默认冻结：pm disable-user，桌面图标暂时消失，解冻后恢复。 */
	static void freeze(Context ctx, String pkg) { freeze(ctx, pkg, true); }

	/** 用 pm suspend 冻结，桌面图标保留；挂起失败时只结束后台。 */
	static void freezeKeepIcon(Context ctx, String pkg) { freeze(ctx, pkg, false); }

	/**
	 * The input-method and home refusals come first, then the background kill, which needs no
	 * privilege, then the privilege check. Only the privileged branches record the package, so an
	 * unprivileged call never adds anything to the restore list.
	 */
	private static void freeze(Context ctx, String pkg, boolean hideIcon) {
		try {
			if (isIme(ctx, pkg)) {
				Toast.makeText(ctx, "输入法不能冻，冻了就打不了字 😅", Toast.LENGTH_SHORT).show();
				return;
			}
			if (isHome(ctx, pkg)) {
				Toast.makeText(ctx, "桌面不能冻，冻了就回不了主屏", Toast.LENGTH_SHORT).show();
				return;
			}
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(pkg);
			// Without the shell the method stops here; the package has only had its background
			// processes ended and is not recorded.
			if (!AdbShell.ready()) {
				Toast.makeText(ctx, "特权未就绪，只结束了后台；彻底停用请先完成 Shizuku 授权", Toast.LENGTH_SHORT).show();
				return;
			}
			if (hideIcon) {
				// disable-user：图标从桌面暂时消失，数据不删；解冻时再 enable 回来
				AdbShell.run("pm disable-user --user 0 " + pkg);
				// The disable-user output is not inspected, so the package is recorded whenever
				// the command call returns without throwing.
				recordFrozen(ctx, pkg);
				Toast.makeText(ctx, "已冻结：" + pkg + "\n桌面图标会暂时消失（数据没删，解冻就回来）", Toast.LENGTH_LONG).show();
			} else if (suspendPkg(pkg)) {
				// Recorded only when suspendPkg judged the suspend output clean.
				recordFrozen(ctx, pkg);
				Toast.makeText(ctx, "已冻结：" + pkg + "\n桌面图标还在（点开会提示已暂停），解冻即恢复", Toast.LENGTH_LONG).show();
			} else {
				// 兜底：suspend 失败再用 force-stop
				am.killBackgroundProcesses(pkg);
				// This branch records nothing, so restoreAll will not try to unsuspend or enable
				// the package later.
				AdbShell.run("am force-stop " + pkg);
				Toast.makeText(ctx, "挂起没成功，只结束了它的后台，应用没被损坏", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// Any exception from the checks or the shell calls ends in this single generic
			// message.
			Toast.makeText(ctx, "操作失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** 命令输出里有错误字样（Exception / Error / Failure / error）。 */
	static boolean saysError(String out) {
		return out.contains("Exception") || out.contains("Error") || out.contains("Failure") || out.contains("error");
	}

	/** 透明暂停（pm suspend），需特权；输出里没有错误字样才算成功。 */
	static boolean suspendPkg(String pkg) {
		try {
			String out = AdbShell.run("pm suspend --user 0 " + pkg);
			if (out == null) return false;
			// Success is judged by text alone. For example, output such as "Error: package not
			// found" contains "Error" and yields false, while empty or unrelated output counts as
			// success.
			return !saysError(out);
		} catch (Exception e) {
			return false;
		}
	}

	static void unfreeze(Context ctx, String pkg) {
		if (AdbShell.ready()) {
			// Both commands are sent because the record does not say whether the package was
			// suspended or disabled. Their outputs are ignored, and the record is removed either
			// way.
			AdbShell.run("pm unsuspend --user 0 " + pkg);
			AdbShell.run("pm enable " + pkg);          // 收回 disable-user
			removeFrozen(ctx, pkg);
			Toast.makeText(ctx, "已恢复运行：" + pkg, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ctx, "特权未就绪，恢复不了；请先完成 Shizuku 授权", Toast.LENGTH_SHORT).show();
		}
	}

	/** 所有第三方用户应用（排除受保护包、白名单、桌面和输入法）。 */
	static List<PackageInfo> thirdParty(Context ctx) {
		List<PackageInfo> out = new ArrayList<>();
		try {
			PackageManager pm = ctx.getPackageManager();
			// GET_PERMISSIONS loads each package's requested permissions, but the filter below
			// only looks at the package name and the application flags.
			for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
				String pkg = pi.packageName;
				if (PanicFlow.PROTECTED.contains(pkg)) continue; // 受保护包不能冻
				if (BackgroundKiller.isWhitelisted(ctx, pkg)) continue;
				ApplicationInfo ai = pi.applicationInfo;
				if (ai == null || (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue; // 只要用户装的
				if (isHome(ctx, pkg) || isIme(ctx, pkg)) continue; // 绝不冻 Launcher / 输入法
				out.add(pi);
			}
		} catch (Exception ignored) {}
		// A failure while listing returns whatever was collected up to that point, possibly an
		// empty list.
		return out;
	}

	/** 一键冻结全部第三方：返回实际冻结个数。 */
	static int freezeAllThirdParty(Context ctx) {
		// Returns 0 without doing anything when the shell is not ready, so 0 means either no
		// privilege or no successful suspension.
		if (!AdbShell.ready()) return 0;
		int ok = 0;
		for (PackageInfo pi : thirdParty(ctx)) {
			try {
				// Uses suspension rather than disable-user, so launcher icons stay; only packages
				// with clean suspend output are recorded and counted.
				if (suspendPkg(pi.packageName)) {
					recordFrozen(ctx, pi.packageName);
					ok++;
				}
			} catch (Exception ignored) {}
		}
		return ok;
	}

	/** 对所有第三方结束后台并 force-stop。 */
	static void forceStopThirdParty(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (PackageInfo pi : thirdParty(ctx)) {
			try {
				am.killBackgroundProcesses(pi.packageName);
				// There is no privilege check before this loop; each package's errors are
				// swallowed so one failure does not stop the rest.
				AdbShell.run("am force-stop " + pi.packageName);
			} catch (Exception ignored) {}
		}
	}

	/** 冻结全部后发高优先级通知：提醒删除病毒应用，并给一键恢复入口。 */
	static void notifyFrozenAll(Context ctx, int count) {
		try {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null) return;
			// 已有低重要性或无声的渠道就删掉重建为高重要性、有声
			if (nm.getNotificationChannel(FREEZE_CH) != null
					&& nm.getNotificationChannel(FREEZE_CH).getImportance() < NotificationManager.IMPORTANCE_HIGH) {
				// An app cannot raise the importance of an existing channel, so a lower-importance
				// channel is deleted and recreated below as high.
				nm.deleteNotificationChannel(FREEZE_CH);
			}
			if (nm.getNotificationChannel(FREEZE_CH) != null
					&& nm.getNotificationChannel(FREEZE_CH).getSound() == null) {
				// The same applies to a channel without sound; after either delete, the null check
				// below builds a fresh channel.
				nm.deleteNotificationChannel(FREEZE_CH);
			}
			if (nm.getNotificationChannel(FREEZE_CH) == null) {
				NotificationChannel ch = new NotificationChannel(FREEZE_CH, "冻结恢复", NotificationManager.IMPORTANCE_HIGH);
				ch.setDescription("第三方软件全部冻结后的恢复入口");
				ch.enableVibration(true);
				ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
					new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
				nm.createNotificationChannel(ch);
			}
			Intent in = new Intent(ctx, ManagedActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Opens ManagedActivity from the action button. FLAG_IMMUTABLE is set because recent
			// Android versions require an explicit mutability flag.
			PendingIntent pi = PendingIntent.getActivity(ctx, 41, in,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			// 点通知主体：一键恢复全部
			Intent un = new Intent(ctx, PopupActionReceiver.class);
			un.setAction("com.belbevan.shield.UNFREEZE_ALL");
			// Tapping the notice body sends this broadcast to PopupActionReceiver rather than
			// opening an activity.
			PendingIntent pu = PendingIntent.getBroadcast(ctx, 42, un,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			// 全屏 intent：让通知像闹钟/来电那样弹出
			Intent fs = new Intent(ctx, FreezeAlertActivity.class);
			fs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent fsPi = PendingIntent.getActivity(ctx, 43, fs,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			Bitmap big = null;
			// If decoding fails, big stays null, which drops both the large icon and the Person
			// icon.
			try { big = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_shield_notify); } catch (Exception ignored) {}
			String tip = "请尽快删除病毒应用，点这恢复解冻所有软件";
			Notification.Builder nb = new Notification.Builder(ctx, FREEZE_CH)
				.setSmallIcon(R.drawable.ic_shield_notify)
				.setContentIntent(pu)
				.setFullScreenIntent(fsPi, true)
				.addAction(new Notification.Action.Builder(0, "📁 管控中心", pi).build())
				.setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
				.setSortKey("0")
				.setWhen(System.currentTimeMillis());
			// Person and MessagingStyle(Person) exist only from API 28; older devices get a plain
			// title, text and BigTextStyle carrying the same tip.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				Person me = new Person.Builder().setName("坤鸽安全护盾")
					.setIcon(big == null ? null : Icon.createWithBitmap(big)).build();
				nb.setStyle(new Notification.MessagingStyle(me)
					.addMessage(tip, System.currentTimeMillis(), me));
			} else {
				nb.setContentTitle("🛡 安全护盾").setContentText(tip).setStyle(new Notification.BigTextStyle().bigText(tip));
			}
			if (big != null) nb.setLargeIcon(big);
			// Posting under the fixed id replaces an earlier freeze notice instead of stacking a
			// second one.
			nm.notify(FREEZE_NOTICE_ID, nb.build());
		} catch (Exception ignored) {}
	}

	static void cancelFrozenNotice(Context ctx) {
		try {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) nm.cancel(FREEZE_NOTICE_ID);
		} catch (Exception ignored) {}
	}

	/** 最近一次 restoreAll 是否走了兜底（记录为空时改从被挂起/被停用的包里找）。 */
	static boolean lastRestoreUsedFallback = false;

	/** 一键恢复：先按记录 unsuspend/enable；记录为空时兜底，把被挂起或被停用的包里「非系统 + 非保护」的也恢复。
	 *  返回 {恢复个数, 失败个数}。 */
	static int[] restoreAll(Context ctx) {
		// 非主线程时先尝试连上特权 shell
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// A connection is attempted only off the main thread; any Throwable is ignored, and
			// the ready check below decides whether to go on.
			try { AdbShellController.ensureConnected(); } catch (Throwable ignored) {}
		}
		lastRestoreUsedFallback = false;
		// The same {0, 0} also results when nothing was recorded and the fallback finds nothing.
		if (!AdbShell.ready()) return new int[]{0, 0};   // 特权未就绪 → 清不了
		int ok = 0, fail = 0;
		// ① 按记录
		Set<String> list = frozenList(ctx);
		for (String pkg : list) {
			try {
				String r1 = AdbShell.run("pm unsuspend --user 0 " + pkg);
				String r2 = AdbShell.run("pm enable " + pkg);
				if (r1 == null && r2 == null) { fail++; continue; }   // shell 没响应，保留记录下次再试
				// Output with an error word (as suspendPkg judges it) also keeps the record for the
				// next try; otherwise the record is dropped.
				if (saysError(r1 + "\n" + r2)) { fail++; continue; }
				removeFrozen(ctx, pkg);
				ok++;
			} catch (Exception ignored) {}
		}
		// ② 记录为空 → 兜底：从被挂起的包和 pm list -d 的结果里挑非系统 + 非保护包恢复
		if (ok == 0 && fail == 0 && list.isEmpty()) {
			// The fallback runs only when the record was empty from the start; a non-empty record
			// in which every package failed never reaches it. The flag is cleared at the start of every
			// run, so it tells of the most recent restore.
			lastRestoreUsedFallback = true;
			// The LinkedHashSet merges the suspended set with the disabled list without duplicates
			// and keeps discovery order.
			Set<String> pool = new LinkedHashSet<>();
			Set<String> sus = CmdGuard.suspendedSet();
			if (sus != null) pool.addAll(sus);
			String out = AdbShell.run("pm list packages -d");
			if (out != null) {
				// A line like "package:com.example.app" has its prefix stripped; lines without the
				// prefix are ignored.
				for (String ln : out.split("\n")) { ln = ln.trim(); if (ln.startsWith("package:")) pool.add(ln.substring("package:".length()).trim()); }
			}
			// Collects only the packages that pass every filter below; these are the ones
			// restored.
			List<String> toRestore = new ArrayList<>();
			try {
				PackageManager pm = ctx.getPackageManager();
				for (String pkg : pool) {
					if (PanicFlow.PROTECTED.contains(pkg)) continue;
					if (isHome(ctx, pkg) || isIme(ctx, pkg)) continue;   // 不碰桌面/输入法
					try {
						PackageInfo pi = pm.getPackageInfo(pkg, 0);
						if (pi == null) continue;   // 查不到的包名跳过
						// A package that cannot be found makes the lookup throw, and the catch
						// below skips it.
						ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
						if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;   // 不碰系统包
					} catch (Exception ignored) { continue; }
					toRestore.add(pkg);
				}
			} catch (Exception ignored) {}
			for (String pkg : toRestore) {
				try {
					String r1 = AdbShell.run("pm unsuspend --user 0 " + pkg);
					String r2 = AdbShell.run("pm enable " + pkg);
					if (r1 == null && r2 == null) { fail++; continue; }   // shell 没响应
					// Fallback restores are counted but never touch frozen_pkgs, because these
					// packages were never recorded.
					ok++;
				} catch (Exception ignored) {}
			}
		}
		if (ok > 0) cancelFrozenNotice(ctx);   // 恢复出东西就收回「请删除病毒应用」通知
		// The result is {restored, failed}; a package whose commands threw is in neither count.
		return new int[]{ok, fail};
	}

	static boolean isHome(Context ctx, String pkg) {
		try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo ri = ctx.getPackageManager().resolveActivity(i, 0);
			// Compares against the package of the activity that resolves the HOME intent; any
			// exception answers false, which lets a freeze proceed.
			return ri != null && pkg.equals(ri.activityInfo.packageName);
		} catch (Exception e) {
			return false;
		}
	}

	static boolean isIme(Context ctx, String pkg) {
		try {
			String cur = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
			// DEFAULT_INPUT_METHOD holds a "package/class" component string, so a substring match
			// is used; a missing setting answers false.
			return cur != null && cur.contains(pkg);
		} catch (Exception e) {
			return false;
		}
	}
}
