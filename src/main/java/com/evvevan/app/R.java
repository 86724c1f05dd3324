package com.evvevan.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7F0B001C;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7F0D001C;
        public static int custom_url_scheme = 0x7F0D0024;
        public static int descarga_bajando = 0x7F0D0025;
        public static int descarga_compartir = 0x7F0D0026;
        public static int descarga_error = 0x7F0D0027;
        public static int package_name = 0x7F0D0029;
        public static int title_activity_main = 0x7F0D002C;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7F100000;
        public static int file_paths = 0x7F100001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7F0E0005;
        public static int AppTheme_NoActionBar = 0x7F0E0006;
        public static int AppTheme_NoActionBarLaunch = 0x7F0E0007;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7F050038;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7F070060;
        public static int ic_launcher_foreground = 0x7F070061;
        public static int splash = 0x7F070070;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F0C0000;
        public static int ic_launcher_background = 0x7F0C0001;
        public static int ic_launcher_foreground = 0x7F0C0002;
        public static int ic_launcher_round = 0x7F0C0003;
    }
}
