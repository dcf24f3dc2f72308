package com.sytarel.ocean;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070075;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}
        public static int android_device_hint = 0x7f0e001c;
        public static int android_device_msg = 0x7f0e001d;
        public static int android_device_title = 0x7f0e001e;
        public static int android_link_code_hint = 0x7f0e001f;
        public static int android_link_code_msg = 0x7f0e0020;
        public static int android_link_code_title = 0x7f0e0021;
        public static int android_link_connect = 0x7f0e0022;
        public static int app_name = 0x7f0e0025;
        public static int billing_launch_failed = 0x7f0e0026;
        public static int billing_no_active_offer = 0x7f0e0027;
        public static int billing_pending_approval = 0x7f0e0028;
        public static int billing_product_unavailable = 0x7f0e0029;
        public static int billing_purchase_error = 0x7f0e002a;
        public static int common_cancel = 0x7f0e0032;
        public static int common_continue = 0x7f0e0033;
    }

    public static final class style {
        private style() {}
        public static int Theme_SytaRel = 0x7f0f010a;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config = 0x7f110003;
        public static int network_security_config = 0x7f110004;
    }
}
