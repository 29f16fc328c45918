/*
 * Holds resource IDs as int constants, grouped into two nested classes by kind: one for sign-in
 * button and open-on-phone images, one for Play Services prompt and sign-in text. Because they are
 * static final ints, code that uses them gets the value copied in at compile time, so changing a
 * value here reaches callers only when they are recompiled. No instances are needed, since
 * everything is a static member.
 */
package com.google.android.gms.a;

public final class a_2 {
    /**
     * Values rise by one in name order from 2131230903 to 2131230921, then continue at 2131230995
     * for the two googleg entries.
     */
    public static final class a_3 {
        public static final int common_full_open_on_phone = 2131230903;
        public static final int common_google_signin_btn_icon_dark = 2131230904;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230905;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230906;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230907;
        public static final int common_google_signin_btn_icon_disabled = 2131230908;
        public static final int common_google_signin_btn_icon_light = 2131230909;
        public static final int common_google_signin_btn_icon_light_focused = 2131230910;
        public static final int common_google_signin_btn_icon_light_normal = 2131230911;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230912;
        public static final int common_google_signin_btn_text_dark = 2131230913;
        public static final int common_google_signin_btn_text_dark_focused = 2131230914;
        public static final int common_google_signin_btn_text_dark_normal = 2131230915;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230916;
        public static final int common_google_signin_btn_text_disabled = 2131230917;
        public static final int common_google_signin_btn_text_light = 2131230918;
        public static final int common_google_signin_btn_text_light_focused = 2131230919;
        public static final int common_google_signin_btn_text_light_normal = 2131230920;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230921;
        public static final int googleg_disabled_color_18 = 2131230995;
        public static final int googleg_standard_color_18 = 2131230996;
    }

    /**
     * These values lie between 2131623983 and 2131624000, the same range StringIds in ResourceIds
     * uses, and none of them repeats a value shown there.
     */
    public static final class b_2 {
        public static final int common_google_play_services_enable_button = 2131623983;
        public static final int common_google_play_services_enable_text = 2131623984;
        public static final int common_google_play_services_enable_title = 2131623985;
        public static final int common_google_play_services_install_button = 2131623986;
        public static final int common_google_play_services_install_text = 2131623987;
        public static final int common_google_play_services_install_title = 2131623988;
        public static final int common_google_play_services_notification_channel_name = 2131623989;
        public static final int common_google_play_services_notification_ticker = 2131623990;
        public static final int common_google_play_services_unsupported_text = 2131623992;
        public static final int common_google_play_services_update_button = 2131623993;
        public static final int common_google_play_services_update_text = 2131623994;
        public static final int common_google_play_services_update_title = 2131623995;
        public static final int common_google_play_services_updating_text = 2131623996;
        public static final int common_google_play_services_wear_update_text = 2131623997;
        public static final int common_open_on_phone = 2131623998;
        public static final int common_signin_button_text = 2131623999;
        public static final int common_signin_button_text_long = 2131624000;
    }
}
