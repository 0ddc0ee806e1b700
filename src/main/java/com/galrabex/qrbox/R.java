package com.galrabex.qrbox;

public final class R {
    private R() {}

    public static final class drawable {
        public static int home_equipment = 0x7f07006c;
        public static int login_equipment = 0x7f070072;
        public static int qrbox_icon = 0x7f070080;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0005;

        private style() {}
    }
}
