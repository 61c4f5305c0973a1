package com.stream.ioplaygo;

public final class R {
    private R() {}

    public static final class color {
        public static final int ic_launcher_background = 0x7f06003a;

        private color() {}
    }

    public static final class drawable {
        public static final int banner = 0x7f08004f;
        public static final int ioplaytv = 0x7f0800a9;

        private drawable() {}
    }

    public static final class id {
        public static final int video_layout = 0x7f0a00f0;
        public static final int webIoPLAY = 0x7f0a00f6;

        private id() {}
    }

    public static final class layout {
        public static final int app_layout = 0x7f0d001c;
        public static final int start_layout = 0x7f0d003a;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_foreground = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f10001c;
        public static final int img_description = 0x7f100052;
        public static final int powered_by = 0x7f100053;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 0x7f110005;

        private style() {}
    }

    public static final class xml {
        public static final int network_config = 0x7f130000;

        private xml() {}
    }
}
