package com.DrameRo;

public final class R {

    public R() {
    }

    public static final class style {

        public static final int AppBaseTheme = 0x7f09000c;
        public static final int AppTheme = 0x7f0900a0;

        public style() {
        }
    }

    public static final class string {

        public static final int app_name = 0x7f070021;
        public static final int hello_world = 0x7f07002b;
        public static final int menu_settings = 0x7f07002c;

        public string() {
        }
    }
}
