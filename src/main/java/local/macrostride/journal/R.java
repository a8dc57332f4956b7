package local.macrostride.journal;

public final class R {
    private R() {}
    public static final class color {
        public static int colorPrimary = 0x7f060037;
        public static int colorPrimaryDark = 0x7f060038;
        public static int splashscreen_background = 0x7f0600e0;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f080090;
        public static int rn_edit_text_material = 0x7f0800c0;
        public static int splashscreen_logo = 0x7f0800c4;
        private drawable() {}
    }
    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0b0014;
        private integer() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f12001d;
        public static int react_native_dev_server_ip = 0x7f1200bd;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f13000a;
        public static int Theme_App_SplashScreen = 0x7f130192;
        private style() {}
    }
}
