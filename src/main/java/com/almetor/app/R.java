package com.almetor.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int ct_account_nav_goback = 2131230820;
        public static int carrier_header = 2131230796;
        public static int ct_account_desensphone = 2131230812;
        public static int ct_account_login_text = 2131230819;
        public static int ct_account_brand_view = 2131230811;
        public static int carrier_wechat = 2131230799;
        public static int carrier_password = 2131230797;
        public static int carrier_change_number = 2131230795;
        public static int ct_account_login_btn = 2131230817;
        public static int ct_account_login_loading = 2131230818;
        public static int carrier_subtitle = 2131230798;
        public static int ct_auth_privacy_checkbox = 2131230827;
        public static int ct_auth_privacy_text_dynamic = 2131230828;
        public static int ct_account_other_login_way = 2131230821;
        public static int ct_account_dialog_layout = 2131230815;
        public static int ct_account_dialog_privacy_dynamic = 2131230816;
        public static int ct_account_dialog_cancel = 2131230813;
        public static int ct_account_dialog_confirm = 2131230814;
        public static int ct_account_webview_goback = 2131230824;
        public static int ct_account_webview_nav_layout = 2131230825;
        public static int ct_account_webview_nav_title = 2131230826;
        public static int ct_account_progressbar_gradient = 2131230822;
        public static int ct_account_webview = 2131230823;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int carrier_login = 2131427361;
        public static int carrier_login_no_wechat = 2131427362;
        public static int ct_account_privacy_dialog_dynamic = 2131427363;
        public static int ct_account_privacy_webview_activity = 2131427364;
    }

    public static final class drawable {
        private drawable() {}
        public static int carrier_background = 2131165272;
        public static int carrier_background_fade = 2131165273;
        public static int carrier_wawa_logo = 2131165284;
        public static int carrier_card = 2131165274;
        public static int carrier_checkbox = 2131165276;
        public static int carrier_checkbox_checked = 2131165277;
        public static int carrier_checkbox_unchecked = 2131165278;
        public static int carrier_primary_button = 2131165282;
        public static int carrier_secondary_button = 2131165283;
        public static int carrier_change_button = 2131165275;
        public static int carrier_icon_wechat = 2131165281;
        public static int carrier_icon_phone = 2131165280;
        public static int carrier_icon_password = 2131165279;
        public static int ct_account_auth_privacy_checkbox = 2131165311;
        public static int ct_account_progressbar_gradient = 2131165324;
        public static int ct_account_auth_privacy_checked = 2131165312;
        public static int ct_account_logo_corner_shade = 2131165321;
        public static int ct_account_login_loading = 2131165318;
        public static int ct_account_login_loading_icon = 2131165319;
        public static int ct_account_auth_loginbtn_disable = 2131165309;
        public static int ct_account_logo_circle_shade = 2131165320;
        public static int ct_account_auth_goback_nomal = 2131165306;
        public static int ct_account_auth_privacy_uncheck = 2131165313;
        public static int ct_account_brand_logo = 2131165314;
        public static int ct_account_auth_loginbtn_selector = 2131165310;
        public static int ct_account_dialog_conner_bg = 2131165317;
        public static int ct_account_mini_dialog = 2131165323;
        public static int ct_account_dialog_cancel_selector = 2131165315;
        public static int ct_account_auth_goback_selector = 2131165308;
        public static int ct_account_auth_goback_press = 2131165307;
        public static int ct_account_dialog_confirm_selector = 2131165316;
        public static int ct_account_mini_auth_goback = 2131165322;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int splash = 2131165349;
    }

    public static final class color {
        private color() {}
        public static int ct_account_other_text_selector = 2131034173;
        public static int ic_launcher_background = 2131034184;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int ct_account_brand_text = 2131623993;
        public static int custom_url_scheme = 2131623994;
        public static int package_name = 2131624001;
        public static int title_activity_main = 2131624004;
        public static int wechat_app_id = 2131624005;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int CarrierLoginBaseTheme = 2131689644;
        public static int CarrierLoginTheme = 2131689645;
        public static int CarrierAlternativeButton = 2131689643;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131820545;
        public static int file_paths = 2131820546;
    }
}
