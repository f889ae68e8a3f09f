package com.alnetra.app;

public final class R {
    private R() {
    }

    public static final class array {
        public static int faq_answers = 2130903040;
        public static int faq_questions = 2130903041;

        private array() {
        }
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_dark = 2131099674;
        public static int action_bg = 2131099677;
        public static int action_stroke = 2131099678;
        public static int avatar_bg = 2131099681;
        public static int bg = 2131099686;
        public static int bg_elevated = 2131099687;
        public static int card = 2131099702;
        public static int card_accent_stroke = 2131099703;
        public static int card_stroke = 2131099704;
        public static int danger = 2131099720;
        public static int danger_bg = 2131099721;
        public static int danger_stroke = 2131099722;
        public static int header_end = 2131099769;
        public static int header_mid = 2131099770;
        public static int header_start = 2131099771;
        public static int ic_launcher_background = 2131099774;
        public static int live_pill_bg = 2131099775;
        public static int splash_bg = 2131100446;
        public static int swipe_read = 2131100447;
        public static int swipe_unread = 2131100448;
        public static int text_faint = 2131100455;
        public static int text_primary = 2131100456;
        public static int text_secondary = 2131100457;
        public static int white = 2131100460;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_action_button = 2131230844;
        public static int bg_action_danger = 2131230845;
        public static int bg_avatar = 2131230846;
        public static int bg_drawer_sheet = 2131230847;
        public static int bg_email_card = 2131230848;
        public static int bg_header = 2131230849;
        public static int bg_live_pill = 2131230850;
        public static int bg_nav_header = 2131230851;
        public static int bg_refresh_btn = 2131230852;
        public static int bg_slider_track = 2131230853;
        public static int bg_tab_active = 2131230854;
        public static int bg_tab_inactive = 2131230855;
        public static int drawer_logo = 2131230890;
        public static int ic_add = 2131230893;
        public static int ic_attachment = 2131230895;
        public static int ic_autofill = 2131230896;
        public static int ic_back = 2131230897;
        public static int ic_copy = 2131230906;
        public static int ic_delete = 2131230907;
        public static int ic_delete_white = 2131230908;
        public static int ic_doc = 2131230909;
        public static int ic_edit = 2131230910;
        public static int ic_globe = 2131230911;
        public static int ic_help = 2131230912;
        public static int ic_lock = 2131230914;
        public static int ic_mail_big = 2131230918;
        public static int ic_mail_unread_white = 2131230919;
        public static int ic_menu = 2131230920;
        public static int ic_notification = 2131230925;
        public static int ic_notification_menu = 2131230926;
        public static int ic_qr = 2131230927;
        public static int ic_refresh = 2131230928;
        public static int ic_refresh_round = 2131230929;
        public static int ic_shield = 2131230931;
        public static int ic_star = 2131230932;
        public static int ic_theme = 2131230933;
        public static int ic_theme_toggle = 2131230934;
        public static int thumb_delete = 2131231012;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_delete = 2131296316;
        public static int adContainer = 2131296327;
        public static int attachmentsBox = 2131296343;
        public static int attachmentsLabel = 2131296344;
        public static int autofillText = 2131296349;
        public static int btnContact = 2131296366;
        public static int btnCopy = 2131296367;
        public static int btnCreate = 2131296368;
        public static int btnDelete = 2131296369;
        public static int btnDrawer = 2131296370;
        public static int btnEdit = 2131296371;
        public static int btnFullVersion = 2131296372;
        public static int btnNew = 2131296373;
        public static int btnQr = 2131296374;
        public static int btnRefresh = 2131296375;
        public static int btnThemeToggle = 2131296376;
        public static int contentRoot = 2131296406;
        public static int deleteSlider = 2131296423;
        public static int domainList = 2131296439;
        public static int domainRow = 2131296440;
        public static int drawerLayout = 2131296449;
        public static int emailCard = 2131296459;
        public static int emptyState = 2131296461;
        public static int faqContainer = 2131296471;
        public static int group_about = 2131296493;
        public static int group_main = 2131296495;
        public static int group_settings = 2131296496;
        public static int inputLanguageSearch = 2131296517;
        public static int inputLocal = 2131296518;
        public static int ivAttachment = 2131296524;
        public static int ivQr = 2131296525;
        public static int listLanguages = 2131296537;
        public static int mailboxTabs = 2131296541;
        public static int menuSwitch = 2131296567;
        public static int navView = 2131296602;
        public static int nav_autofill = 2131296603;
        public static int nav_custom = 2131296604;
        public static int nav_darkmode = 2131296605;
        public static int nav_help = 2131296606;
        public static int nav_language = 2131296607;
        public static int nav_mailboxes = 2131296608;
        public static int nav_notifications = 2131296609;
        public static int nav_qr = 2131296610;
        public static int nav_rate = 2131296611;
        public static int nav_website = 2131296612;
        public static int qrProgress = 2131296672;
        public static int recyclerInbox = 2131296676;
        public static int swipeRefresh = 2131296747;
        public static int toolbar = 2131296783;
        public static int tvAnswer = 2131296798;
        public static int tvAvatar = 2131296799;
        public static int tvChosenDomain = 2131296800;
        public static int tvDate = 2131296801;
        public static int tvDeleteTarget = 2131296802;
        public static int tvEmail = 2131296803;
        public static int tvFrom = 2131296804;
        public static int tvLanguageEmpty = 2131296805;
        public static int tvLanguageName = 2131296806;
        public static int tvLegal = 2131296807;
        public static int tvPreview = 2131296808;
        public static int tvPrivacyLink = 2131296809;
        public static int tvQrEmail = 2131296810;
        public static int tvQuestion = 2131296811;
        public static int tvSubject = 2131296812;
        public static int tvTermsLink = 2131296813;
        public static int tvVersion = 2131296814;
        public static int unreadDot = 2131296818;
        public static int webView = 2131296830;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_custom_email = 2131492892;
        public static int activity_domain_picker = 2131492893;
        public static int activity_help = 2131492894;
        public static int activity_legal = 2131492895;
        public static int activity_main = 2131492896;
        public static int activity_message = 2131492897;
        public static int autofill_item = 2131492899;
        public static int dialog_language = 2131492918;
        public static int dialog_qr = 2131492919;
        public static int dialog_slide_delete = 2131492920;
        public static int item_faq = 2131492923;
        public static int item_language = 2131492924;
        public static int item_message = 2131492925;
        public static int menu_switch = 2131492945;
        public static int nav_header = 2131492978;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_message = 2131623936;
        public static int nav_menu = 2131623937;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int message_count = 2131755008;

        private plurals() {
        }
    }

    public static final class string {
        public static int add_mailbox = 2131886107;
        public static int add_mailbox_title = 2131886108;
        public static int adgate_continue = 2131886109;
        public static int adgate_loading = 2131886110;
        public static int adgate_message = 2131886111;
        public static int adgate_unavailable_body = 2131886112;
        public static int adgate_unavailable_title = 2131886113;
        public static int app_name = 2131886115;
        public static int app_version = 2131886116;
        public static int attachment_error = 2131886118;
        public static int attachments = 2131886119;
        public static int autofill_enabled_hint = 2131886120;
        public static int cancel = 2131886134;
        public static int checking_mail = 2131886138;
        public static int copied = 2131886158;
        public static int copy = 2131886159;
        public static int create = 2131886161;
        public static int creating_email = 2131886162;
        public static int custom_ad_note = 2131886163;
        public static int custom_ads_note = 2131886164;
        public static int custom_ads_upfront = 2131886165;
        public static int custom_domain_explain = 2131886166;
        public static int custom_email_domain = 2131886167;
        public static int custom_email_hint = 2131886168;
        public static int custom_email_invalid = 2131886169;
        public static int custom_email_title = 2131886170;
        public static int custom_preview_label = 2131886171;
        public static int custom_screen_hint = 2131886172;
        public static int delete = 2131886173;
        public static int delete_email_confirm = 2131886174;
        public static int delete_email_title = 2131886175;
        public static int delete_message_confirm = 2131886176;
        public static int delete_message_title = 2131886177;
        public static int domain_availability = 2131886178;
        public static int domain_locked = 2131886179;
        public static int domain_picker_hint = 2131886180;
        public static int domain_picker_title = 2131886181;
        public static int edit = 2131886182;
        public static int email_expired = 2131886183;
        public static int empty_subtitle = 2131886184;
        public static int empty_title = 2131886185;
        public static int error_generic = 2131886187;
        public static int gcm_defaultSenderId = 2131886196;
        public static int google_api_key = 2131886197;
        public static int google_app_id = 2131886198;
        public static int google_crash_reporting_api_key = 2131886199;
        public static int google_storage_bucket = 2131886200;
        public static int help_contact = 2131886201;
        public static int inbox = 2131886204;
        public static int inbox_no_new = 2131886205;
        public static int inbox_updated = 2131886206;
        public static int language_none_found = 2131886208;
        public static int language_search = 2131886209;
        public static int language_system = 2131886210;
        public static int language_title = 2131886211;
        public static int legal_full_version = 2131886212;
        public static int legal_privacy_body = 2131886213;
        public static int legal_privacy_title = 2131886214;
        public static int legal_terms_body = 2131886215;
        public static int legal_terms_title = 2131886216;
        public static int live = 2131886217;
        public static int mailbox_limit_msg = 2131886234;
        public static int mailbox_limit_title = 2131886235;
        public static int mailbox_n = 2131886236;
        public static int mailbox_switched = 2131886237;
        public static int mailbox_tip = 2131886238;
        public static int mailboxes_label = 2131886239;
        public static int mark_read = 2131886240;
        public static int mark_unread = 2131886241;
        public static int menu = 2131886264;
        public static int menu_autofill = 2131886265;
        public static int menu_custom = 2131886266;
        public static int menu_darkmode = 2131886267;
        public static int menu_delete = 2131886268;
        public static int menu_help = 2131886269;
        public static int menu_language = 2131886270;
        public static int menu_mailboxes = 2131886271;
        public static int menu_new = 2131886272;
        public static int menu_notifications = 2131886273;
        public static int menu_privacy = 2131886274;
        public static int menu_privacy_options = 2131886275;
        public static int menu_qr = 2131886276;
        public static int menu_rate = 2131886277;
        public static int menu_terms = 2131886278;
        public static int menu_theme = 2131886279;
        public static int menu_website = 2131886280;
        public static int message = 2131886281;
        public static int message_deleted = 2131886282;
        public static int nav_tagline = 2131886348;
        public static int new_email = 2131886349;
        public static int new_email_confirm = 2131886350;
        public static int new_email_ready = 2131886351;
        public static int new_email_title = 2131886352;
        public static int no_internet = 2131886353;
        public static int no_subject = 2131886354;
        public static int notif_channel_name = 2131886355;
        public static int notif_new_mail = 2131886356;
        public static int project_id = 2131886373;
        public static int qr = 2131886374;
        public static int qr_error = 2131886375;
        public static int qr_hint = 2131886376;
        public static int qr_title = 2131886377;
        public static int refresh = 2131886378;
        public static int retention_note = 2131886379;
        public static int retention_note_short = 2131886380;
        public static int slide_to_delete = 2131886394;
        public static int status_offline = 2131886396;
        public static int status_waiting = 2131886397;
        public static int swipe_hint = 2131886398;
        public static int tap_to_copy = 2131886399;
        public static int theme_dark = 2131886400;
        public static int theme_light = 2131886401;
        public static int theme_system = 2131886402;
        public static int theme_title = 2131886403;
        public static int unlock_domain_title = 2131886404;
        public static int up_to_date = 2131886405;
        public static int yes = 2131886407;
        public static int your_temp_email = 2131886408;

        private string() {
        }
    }

    public static final class style {
        public static int AlneTra_DeleteDialogTitleText = 2131951910;
        public static int NavItemText = 2131951934;
        public static int ThemeOverlay_AlneTra_DeleteDialog = 2131952268;
        public static int Theme_AlneTra = 2131952170;
        public static int Theme_AlneTra_Splash = 2131952171;

        private style() {
        }
    }

    public static final class xml {
        public static int autofill_service = 2132082688;
        public static int backup_rules = 2132082689;
        public static int data_extraction_rules = 2132082690;
        public static int file_paths = 2132082691;
        public static int locales_config = 2132082694;

        private xml() {
        }
    }
}
