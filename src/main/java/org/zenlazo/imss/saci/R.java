package org.zenlazo.imss.saci;

@SuppressWarnings("all")
public final class R {
    public static final class string {
        public static int app_name = 2131755036;
        public static int please_wait = 2131755196;
        public static int print_document = 2131755197;
        public static int to_print_document = 2131755209;
        public static int no_internet_msg = 2131755190;
        public static int no_internet_message = 2131755189;
        public static int reload = 2131755199;
        public static int retry = 2131755200;
        public static int image_chooser = 2131755087;
        public static int splash_description = 2131755207;
        public static int default_channel_id = 2131755073;
        public static int google_app_id = 2131755082;
        public static int google_api_key = 2131755081;
        public static int project_id = 2131755198;
        public static int gcm_defaultSenderId = 2131755080;
        public static int google_storage_bucket = 2131755084;
        public static int google_crash_reporting_api_key = 2131755083;

        private string() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }
    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int my_file = 2131951619;
        public static int file_paths = 2131951618;

        private xml() {}
    }
    public static final class layout {
        public static int activity_welcome = 2131427357;
        public static int activity_main = 2131427356;
        public static int new_window = 2131427427;

        private layout() {}
    }
    public static final class color {
        public static int purple_200 = 2131034884;
        public static int purple_500 = 2131034885;
        public static int purple_700 = 2131034886;
        public static int teal_200 = 2131034899;
        public static int teal_700 = 2131034900;
        public static int ic_launcher_background = 2131034219;
        public static int black = 2131034145;
        public static int white = 2131034903;

        private color() {}
    }
    public static final class drawable {
        public static int ic_baseline_print_24 = 2131165340;
        public static int ic_baseline_wifi_off_24 = 2131165341;
        public static int splashicon = 2131165432;

        private drawable() {}
    }
    public static final class id {
        public static int welcomeLayout = 2131231231;
        public static int welcomelogo = 2131231232;
        public static int newWindowLayout = 2131231042;
        public static int newWindowFab = 2131231041;
        public static int successLayout = 2131231162;
        public static int swipeRefreshLayout = 2131231164;
        public static int progress_circulated = 2131231089;
        public static int webView = 2131231230;
        public static int noInternetLayout = 2131231043;
        public static int noInternetReloadBtn = 2131231044;
        public static int fab = 2131230909;

        private id() {}
    }
    public static final class style {
        public static int Theme_MyApplication = 2131821172;

        private style() {}
    }

    private R() {
    }
}
