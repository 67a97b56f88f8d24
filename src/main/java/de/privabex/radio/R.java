package de.privabex.radio;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int icon_background = 2130903042;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int brand_mark = 2131034112;
        public static int ic_info = 2131034113;
        public static int ic_launcher = 2131034114;
        public static int ic_play = 2131034115;
        public static int ic_radio = 2131034116;
        public static int ic_share = 2131034117;
        public static int ic_stop = 2131034118;
        public static int ic_volume = 2131034119;
        public static int launcher_foreground = 2131034120;
        public static int sender_launcher = 2131034209;
        public static int sender_logo = 2131034210;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131427328;
        public static int SheetMotion = 2131427329;
    }

    public static final class anim {
        private anim() {
        }

        public static int sheet_enter = 2130771968;
        public static int sheet_exit = 2130771969;
    }
}
