package cz.telletix.ranni;

public final class R {
    public static final class style {
        public static final int TelletixCalendar = 2130968576;
        public static final int TelletixDark = 2130968577;
        public static final int TelletixDialogDark = 2130968578;
        public static final int TelletixDialogLight = 2130968579;
        public static final int TelletixLight = 2130968580;
    }

    public static final class string {
        public static final int app_name = 2130903040;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }

    public static final class drawable {
        public static final int ic_more = 2130771968;
        public static final int telletix_icon_background = 2130771969;
        public static final int telletix_icon_foreground = 2130771970;
        public static final int telletix_icon_monochrome = 2130771971;
        public static final int tram = 2130771972;
    }
}
