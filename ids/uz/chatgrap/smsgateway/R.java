package uz.chatgrap.smsgateway;

public final class R {

    private R() {}

    public static final class anim {
        private anim() {}

        public static int card_in = 2130771992;
        public static int fade_in = 2130771997;
        public static int fade_out = 2130771998;
        public static int pulse = 2130772015;
        public static int slide_in_right = 2130772016;
        public static int slide_out_right = 2130772017;
    }

    public static final class color {
        private color() {}

        public static int bg_app = 2131034145;
        public static int bg_card = 2131034146;
        public static int bg_code = 2131034147;
        public static int bg_inset = 2131034148;
        public static int brand_yellow = 2131034149;
        public static int brand_yellow_2 = 2131034150;
        public static int brand_yellow_dim = 2131034151;
        public static int fg_main = 2131034210;
        public static int fg_mut2 = 2131034211;
        public static int fg_muted = 2131034212;
        public static int line = 2131034217;
        public static int line_2 = 2131034218;
        public static int status_amber = 2131034886;
        public static int status_green = 2131034887;
        public static int status_red = 2131034888;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_glow = 2131165305;
        public static int bg_logo = 2131165306;
        public static int bg_status_chip = 2131165307;
        public static int bg_url_box = 2131165308;
        public static int bg_url_card = 2131165309;
        public static int btn_circle_red = 2131165314;
        public static int btn_circle_yellow = 2131165315;
        public static int dot_amber = 2131165327;
        public static int dot_green = 2131165328;
        public static int dot_red = 2131165329;
        public static int ic_check = 2131165337;
        public static int ic_copy = 2131165340;
        public static int ic_launcher_foreground = 2131165342;
        public static int ic_link = 2131165343;
        public static int ic_logo_chat = 2131165344;
        public static int ic_play = 2131165352;
        public static int ic_qr = 2131165353;
        public static int ic_signal = 2131165355;
        public static int ic_splash_logo = 2131165356;
        public static int ic_stop = 2131165357;
    }

    public static final class id {
        private id() {}

        public static int btnCopy = 2131230818;
        public static int btnRestart = 2131230819;
        public static int btnRing = 2131230820;
        public static int footer = 2131230918;
        public static int glow = 2131230925;
        public static int headerRow = 2131230932;
        public static int heroSub = 2131230934;
        public static int heroTitle = 2131230935;
        public static int statusChip = 2131231151;
        public static int statusDot = 2131231152;
        public static int tvStatus = 2131231204;
        public static int tvUrl = 2131231205;
        public static int urlCard = 2131231210;
        public static int urlHeader = 2131231211;
        public static int urlHint = 2131231212;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int control_hint = 2131689519;
        public static int control_label = 2131689520;
        public static int copy_url = 2131689521;
        public static int hero_sub = 2131689527;
        public static int hero_title = 2131689528;
        public static int restart = 2131689637;
        public static int start_service = 2131689644;
        public static int status_loading = 2131689646;
        public static int stop_service = 2131689647;
        public static int url_hint = 2131689648;
        public static int url_label = 2131689649;
        public static int usage_body = 2131689650;
        public static int usage_hint = 2131689651;
        public static int usage_title = 2131689652;
    }

    public static final class style {
        private style() {}

        public static int BtnGhost = 2131755302;
        public static int BtnPrimary = 2131755303;
        public static int CardElevated = 2131755304;
        public static int Theme_ChatgrapSMS = 2131755563;
        public static int Theme_ChatgrapSMS_Splash = 2131755564;
        public static int WindowAnim = 2131756139;
    }
}
