package com.norvevan.snoopyDrops.resources;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class xml {
        public xml() {}
        public static final int filepaths = 0x7f0d0000;
    }
    public static final class style {
        public style() {}

        public static final int Translucent = 0x7f0b0120;
    }
    public static final class string {
        public string() {}
        
        /** アプリ名 */
        public static final int app_name = 0x7f0a001f;
        /** ビルドID */
        public static final int com_crashlytics_android_build_id = 0x7f0a0020;
        public static final int gamehelper_app_misconfigured= 0x7f0a004d;
        public static final int gamehelper_license_failed = 0x7f0a004e;
        public static final int gamehelper_sign_in_failed = 0x7f0a004f;
        public static final int gamehelper_unknown_error  = 0x7f0a0050;
    }
    public static final class drawable {
        public drawable() {}

        public static final int app_icon = 0x7f060053;

        public static final int metaps_analytics_notification_small_icon = 0x7f06008c;
        
        /** 通知アイコン
         */
        public static final int notify_icon = 0x7f060098;
    }
    
}
