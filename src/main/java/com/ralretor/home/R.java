package com.ralretor.home;

public final class R {
    private R() {}
    public static final class xml       { public static int usb_device_filter = 2131492865; public static int everse_vol_a11y = 2131492864; private xml() {} }
    public static final class mipmap    { public static int ic_launcher       = 2131230720; public static int ic_launcher_round = 2131230721; private mipmap() {} }
    public static final class drawable  { public static int ic_launcher_background = 2130968577; public static int ic_launcher_foreground = 2130968578; private drawable() {} }
    public static final class color     { public static int home_bg           = 2130837504; private color() {} }
    public static final class string    { public static int app_name          = 2131296256; public static int fvol_a11y_label = 2131296258; public static int fvol_a11y_desc = 2131296257; private string() {} }
    public static final class style     { public static int Theme_Everse      = 2131361798; public static int EverseVolDialog = 2131361792; private style() {} }
}
