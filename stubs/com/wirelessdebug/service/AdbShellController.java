/*
 * Stand-in for the wireless-debugging shell connection to the phone (outside code that can't be
 * had here, and the phone is a device). It is not the real controller: ensureConnected always
 * connects, since the stand-in phone is always there, and exec carries out the shell commands the
 * project sends against a phone kept in memory, so that what one command changes another reads
 * back. Any command it does not know answers ok=false.
 */
package com.wirelessdebug.service;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class AdbShellController {
    private AdbShellController() {}

    public static final class Result {
        public boolean ok;
        public String output;
        Result(boolean ok, String output) { this.ok = ok; this.output = output; }
    }

    private static volatile boolean connected = false;
    // The phone's side: suspended and disabled packages, force-stopped ones, revoked permissions
    // per package and app-op modes per "package op".
    private static final Set<String> suspended = new LinkedHashSet<>();
    private static final Set<String> disabled = new LinkedHashSet<>();
    private static final Set<String> stopped = new LinkedHashSet<>();
    private static final Map<String, Set<String>> revoked = new HashMap<>();
    private static final Map<String, String> appops = new HashMap<>();

    public static boolean isConnected() { return connected; }

    public static boolean ensureConnected() { connected = true; return true; }

    public static synchronized Result exec(String cmd) {
        if (!connected) return new Result(false, "not connected");
        String[] a = cmd == null ? new String[0] : cmd.trim().split("\\s+");
        String p = a.length > 0 ? a[a.length - 1] : "";
        if (is(a, "pm", "suspend", "--user") && a.length == 5) {
            suspended.add(p); return done("Package " + p + " new suspended state: true");
        }
        if (is(a, "pm", "unsuspend", "--user") && a.length == 5) {
            suspended.remove(p); return done("Package " + p + " new suspended state: false");
        }
        if (is(a, "pm", "disable-user", "--user") && a.length == 5) {
            disabled.add(p); return done("Package " + p + " new state: disabled-user");
        }
        if (is(a, "pm", "enable") && a.length == 3) {
            disabled.remove(p); return done("Package " + p + " new state: enabled");
        }
        if (is(a, "pm", "list", "packages", "-d") && a.length == 4) {
            StringBuilder sb = new StringBuilder();
            for (String d : disabled) sb.append("package:").append(d).append('\n');
            return done(sb.toString().trim());
        }
        if (is(a, "am", "force-stop") && a.length == 3) { stopped.add(p); return done(""); }
        if (is(a, "pm", "revoke") && a.length == 4) {
            revoked.computeIfAbsent(a[2], k -> new LinkedHashSet<>()).add(a[3]); return done("");
        }
        if (is(a, "pm", "grant") && a.length == 4) {
            Set<String> r = revoked.get(a[2]);
            if (r != null) r.remove(a[3]);
            return done("");
        }
        if (is(a, "appops", "set") && a.length == 5) { appops.put(a[2] + " " + a[3], a[4]); return done(""); }
        if (is(a, "appops", "reset") && a.length == 3) {
            appops.keySet().removeIf(k -> k.startsWith(a[2] + " ")); return done("");
        }
        if (is(a, "monkey", "-p") && a.length >= 3) {
            stopped.remove(a[2]); return done("Events injected: 1");
        }
        return new Result(false, "unknown command: " + cmd);
    }

    private static boolean is(String[] a, String... head) {
        if (a.length < head.length) return false;
        for (int i = 0; i < head.length; i++) if (!a[i].equals(head[i])) return false;
        return true;
    }

    private static Result done(String out) { return new Result(true, out); }
}
