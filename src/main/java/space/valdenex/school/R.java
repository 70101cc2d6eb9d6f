package space.valdenex.school;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034183;
        public static int notification_accent = 2131034196;
        public static int widget_bg = 2131034221;
        public static int widget_green = 2131034222;
        public static int widget_muted = 2131034223;
        public static int widget_text = 2131034224;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_mono = 2131165300;
        public static int ic_launcher_school = 2131165301;
        public static int ic_stat_school = 2131165302;
        public static int splash = 2131165318;
        public static int widget_bg = 2131165322;
        public static int widget_chip = 2131165323;
        public static int widget_mark = 2131165324;

        private drawable() {}
    }

    public static final class id {
        public static int w_ai_bar = 2131230927;
        public static int w_ai_hw = 2131230928;
        public static int w_label = 2131230929;
        public static int w_list = 2131230930;
        public static int w_root = 2131230931;
        public static int w_sub = 2131230932;
        public static int w_title = 2131230933;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_ai = 2131427375;
        public static int widget_lessons = 2131427376;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int gcm_defaultSenderId = 2131623996;
        public static int google_api_key = 2131623997;
        public static int google_app_id = 2131623998;
        public static int google_crash_reporting_api_key = 2131623999;
        public static int google_storage_bucket = 2131624000;
        public static int package_name = 2131624002;
        public static int project_id = 2131624003;
        public static int title_activity_main = 2131624006;
        public static int widget_ai_desc = 2131624007;
        public static int widget_ai_name = 2131624008;
        public static int widget_lessons_desc = 2131624009;
        public static int widget_lessons_name = 2131624010;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int widget_ai_info = 2131820548;
        public static int widget_lessons_info = 2131820549;

        private xml() {}
    }
}
