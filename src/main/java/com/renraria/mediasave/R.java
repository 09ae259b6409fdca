package com.renraria.mediasave;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f07005d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_MediaSave = 0x7f0e010f;
    }
}
