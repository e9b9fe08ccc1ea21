package com.belbevan.shield;

/**
 * 合并资源类：所有资源 id 集中在这一个文件里。
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bg_alert = 0x7f010000;
        public static int bg_card = 0x7f010001;
        public static int bg_main = 0x7f010002;
        public static int btn_accent = 0x7f010003;
        public static int btn_ghost = 0x7f010004;
        public static int btn_primary = 0x7f010005;
        public static int ic_launcher_bg = 0x7f010006;
        public static int ic_launcher_fg = 0x7f010007;
        public static int ic_shield_notify = 0x7f010008;
        public static int main_bg = 0x7f010009;
        public static int shield_line = 0x7f01000a;
        public static int support_qr = 0x7f01000b;
        public static int wall_mountain = 0x7f01000c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f030001;
        public static int activity_shield = 0x7f030003;
        public static int activity_shield_alert = 0x7f030004;
        public static int activity_sandbox = 0x7f030002;
        public static int activity_benchmark = 0x7f030000;
        public static int overlay_shield = 0x7f030005;
        public static int row_app = 0x7f030006;
    }

    public static final class id {
        private id() {}
        public static int status = 0x7f020029;
        public static int btn_usage = 0x7f02001c;
        public static int btn_admin = 0x7f02000b;
        public static int btn_overlay = 0x7f020016;
        public static int btn_battery = 0x7f02000e;
        public static int btn_stop = 0x7f020019;
        public static int btn_info = 0x7f020014;
        public static int app_list = 0x7f020002;
        public static int app_name = 0x7f020003;
        public static int tv_taunt = 0x7f02002e;
        public static int btn_allow = 0x7f02000c;
        public static int btn_deny = 0x7f020010;
        public static int alert_app = 0x7f020000;
        public static int alert_dismiss = 0x7f020001;
        public static int view_lock = 0x7f020032;
        public static int view_dialog = 0x7f020031;
        public static int view_win = 0x7f020033;
        public static int current_app = 0x7f02001e;
        public static int tv_stats = 0x7f02002d;
        public static int btn_exit = 0x7f020012;
        public static int apps_card = 0x7f020004;
        public static int btn_bench = 0x7f02000f;
        public static int tv_version = 0x7f020030;
        public static int tv_level_hint = 0x7f02002b;
        public static int tv_perm_name = 0x7f02002c;
        public static int tv_count = 0x7f02002a;
        public static int level_group = 0x7f02001f;
        public static int level_low = 0x7f020021;
        public static int level_mid = 0x7f020022;
        public static int level_hard = 0x7f020020;
        public static int level_xhard = 0x7f020023;
        public static int apps_list = 0x7f020005;
        public static int btn_back = 0x7f02000d;
        public static int btn_start = 0x7f020018;
        public static int bench_score = 0x7f020008;
        public static int bench_detail = 0x7f020006;
        public static int bench_stage = 0x7f020009;
        public static int bench_run = 0x7f020007;
        public static int bench_verdict = 0x7f02000a;
        public static int btn_sandbox = 0x7f020017;
        public static int btn_unpack = 0x7f02001b;
        public static int btn_wl = 0x7f02001d;
        public static int btn_dismiss = 0x7f020011;
        public static int btn_freeze = 0x7f020013;
        public static int btn_uninstall = 0x7f02001a;
        public static int btn_lock = 0x7f020015;
        public static int tv_taunt_lock = 0x7f02002f;
        public static int mode_group = 0x7f020027;
        public static int mode_daily = 0x7f020024;
        public static int mode_hint = 0x7f020028;
        public static int mode_focus = 0x7f020026;
        public static int mode_extreme = 0x7f020025;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
        public static int lock_watch_desc = 0x7f050001;
    }

    public static final class style {
        private style() {}
        public static int PrimaryBtn = 0x7f060002;
        public static int GhostBtn = 0x7f060001;
        public static int Card = 0x7f060000;
    }

    public static final class xml {
        private xml() {}
        public static int admin_policies = 0x7f070000;
        public static int lock_watch_config = 0x7f070001;
    }
}
