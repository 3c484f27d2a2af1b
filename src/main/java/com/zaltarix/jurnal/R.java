package com.zaltarix.jurnal;

public final class R {
    public static final class color {
        public static final int black = 0x7f010000;
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 0x7f020000;
        public static final int icon_egg_owner = 0x7f020008;
        public static final int icon_peti_rgb = 0x7f020001;
        public static final int logo_launcher_foreground = 0x7f020002;
        public static final int logo_launcher_legacy = 0x7f020003;
        public static final int logo_srhj_emblem = 0x7f020004;
        public static final int logo_srhj_full = 0x7f020005;
        public static final int logo_srhj_receipt = 0x7f020006;
        public static final int logo_srhj_rgb = 0x7f020007;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class plurals {
        public static final int egg_summary_with_price = 0x7f040000;
        public static final int egg_summary_without_price = 0x7f040001;
        public static final int eggtray_summary = 0x7f040002;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int auto_sync = 0x7f050001;
        public static final int cashback_not_used = 0x7f050002;
        public static final int cashback_prompt = 0x7f050003;
        public static final int cashback_value = 0x7f050004;
        public static final int cloud_account = 0x7f050005;
        public static final int crate_difference_with_price = 0x7f050006;
        public static final int crate_difference_without_price = 0x7f050007;
        public static final int crate_icon_description = 0x7f050008;
        public static final int crate_summary_with_price = 0x7f050009;
        public static final int crate_summary_without_price = 0x7f05000a;
        public static final int money_zero = 0x7f05000b;
        public static final int no_data = 0x7f05000c;
        public static final int no_eggtray_data = 0x7f05000d;
        public static final int not_used_in_this_mode = 0x7f05000e;
        public static final int select_customer_to_start = 0x7f05000f;
    }

    public static final class style {
        public static final int Theme_JurnalPenjualan = 0x7f060000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f070000;
    }
}
