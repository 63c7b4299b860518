package ru.callanix.snake;

public final class R {
    private R() {}

    public static final class color {
        public static int lcd_dark = 0x7f010000;
        public static int lcd_light = 0x7f010001;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {}
    }
}
