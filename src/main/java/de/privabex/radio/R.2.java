package de.privabex.radio;

/** Resource IDs used by the app. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040000;
        public static int ic_radio = 0x7f040001;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {}
    }
}
