package com.nortavel.dawaa;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bunyan_logo = 2130771968;
        public static int bunyan_logo_dark = 2130771969;
        public static int bunyan_mark = 2130771970;
        public static int bunyan_mark_dark = 2130771971;
        public static int ic_bell = 2130771972;
        public static int ic_bg = 2130771973;
        public static int ic_calendar = 2130771974;
        public static int ic_chart = 2130771975;
        public static int ic_fg = 2130771976;
        public static int ic_gear = 2130771977;
        public static int ic_home = 2130771978;
        public static int ic_log = 2130771979;
        public static int ic_people = 2130771980;
        public static int ic_pill = 2130771981;
        public static int logo = 2130771982;
        public static int team_logo = 2130771983;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        private mipmap() {}
    }
}
