package ir.tapsell.mediation;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int imgLogo = 2131362054;
        public static int rvContent = 2131362123;
        public static int rvHeader = 2131362124;
        public static int tapsell_native_ad_cta = 2131362190;
        public static int tapsell_native_ad_description = 2131362191;
        public static int tapsell_native_ad_logo = 2131362192;
        public static int tapsell_native_ad_media = 2131362193;
        public static int tapsell_native_ad_sponsored = 2131362194;
        public static int tapsell_native_ad_title = 2131362195;
        public static int tvDescription = 2131362225;
        public static int tvLink = 2131362226;
        public static int tvNo = 2131362227;
        public static int tvTitle = 2131362228;
        public static int tvYes = 2131362229;
    }

    public static final class layout {
        private layout() {
        }

        public static int dialog_user_consent = 2131558434;
        public static int native_ad_template = 2131558449;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_rounded_corners = 2131230822;
        public static int bg_rounded_corners_green = 2131230823;
        public static int bg_rounded_corners_stroke = 2131230824;
        public static int bg_rounded_corners_top = 2131230825;
        public static int logo_gdpr_tapsell = 2131230950;
    }

    public static final class string {
        private string() {
        }

        public static int description_link = 2131820608;
        public static int gdpr_description = 2131820665;
        public static int gdpr_no_see_ads_that_are_less_relevant = 2131820666;
        public static int gdpr_see_more = 2131820667;
        public static int gdpr_title = 2131820668;
        public static int gdpr_yes_continue_to_see_relevant_ads = 2131820669;
        public static int tapsell_string = 2131820695;
    }
}
