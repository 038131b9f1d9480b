package com.ixlano.sleephy;

// Equivalent manual del R generat.
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f020000;
    }

    public static final class id {
        private id() {}
        public static int web = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static int SleePhyTheme = 0x7f050000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
        public static int channel_name = 0x7f040002;
        public static int channel_description = 0x7f040001;
        public static int foreground_title = 0x7f040004;
        public static int foreground_body = 0x7f040003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }
}
