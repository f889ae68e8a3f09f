package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968625;
        public static int font = 2130969089;
        public static int fontProviderAuthority = 2130969091;
        public static int fontProviderCerts = 2130969092;
        public static int fontProviderFetchStrategy = 2130969094;
        public static int fontProviderFetchTimeout = 2130969095;
        public static int fontProviderPackage = 2130969096;
        public static int fontProviderQuery = 2130969097;
        public static int fontStyle = 2130969099;
        public static int fontVariationSettings = 2130969100;
        public static int fontWeight = 2130969101;
        public static int ttcIndex = 2130969802;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100430;
        public static int notification_icon_bg_color = 2131100431;
        public static int ripple_material_light = 2131100441;
        public static int secondary_text_default_material_light = 2131100443;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165272;
        public static int compat_button_inset_vertical_material = 2131165273;
        public static int compat_button_padding_horizontal_material = 2131165274;
        public static int compat_button_padding_vertical_material = 2131165275;
        public static int compat_control_corner_material = 2131165276;
        public static int compat_notification_large_icon_max_height = 2131165277;
        public static int compat_notification_large_icon_max_width = 2131165278;
        public static int notification_action_icon_size = 2131165966;
        public static int notification_action_text_size = 2131165967;
        public static int notification_big_circle_margin = 2131165968;
        public static int notification_content_margin_start = 2131165969;
        public static int notification_large_icon_height = 2131165970;
        public static int notification_large_icon_width = 2131165971;
        public static int notification_main_column_padding_top = 2131165972;
        public static int notification_media_narrow_margin = 2131165973;
        public static int notification_right_icon_size = 2131165974;
        public static int notification_right_side_padding_top = 2131165975;
        public static int notification_small_icon_background_padding = 2131165976;
        public static int notification_small_icon_size_as_large = 2131165977;
        public static int notification_subtext_size = 2131165978;
        public static int notification_top_pad = 2131165979;
        public static int notification_top_pad_large_text = 2131165980;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131230996;
        public static int notification_bg = 2131230997;
        public static int notification_bg_low = 2131230998;
        public static int notification_bg_low_normal = 2131230999;
        public static int notification_bg_low_pressed = 2131231000;
        public static int notification_bg_normal = 2131231001;
        public static int notification_bg_normal_pressed = 2131231002;
        public static int notification_icon_background = 2131231003;
        public static int notification_template_icon_bg = 2131231005;
        public static int notification_template_icon_low_bg = 2131231006;
        public static int notification_tile_bg = 2131231007;
        public static int notify_panel_notification_icon_bg = 2131231008;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131296314;
        public static int action_divider = 2131296317;
        public static int action_image = 2131296318;
        public static int action_text = 2131296324;
        public static int actions = 2131296325;
        public static int async = 2131296342;
        public static int blocking = 2131296355;
        public static int chronometer = 2131296392;
        public static int forever = 2131296484;
        public static int icon = 2131296506;
        public static int icon_group = 2131296507;
        public static int info = 2131296516;
        public static int italic = 2131296522;
        public static int line1 = 2131296534;
        public static int line3 = 2131296535;
        public static int normal = 2131296626;
        public static int notification_background = 2131296628;
        public static int notification_main_column = 2131296629;
        public static int notification_main_column_container = 2131296630;
        public static int right_icon = 2131296681;
        public static int right_side = 2131296682;
        public static int tag_transition_group = 2131296758;
        public static int tag_unhandled_key_event_manager = 2131296759;
        public static int tag_unhandled_key_listeners = 2131296760;
        public static int text = 2131296762;
        public static int text2 = 2131296763;
        public static int time = 2131296778;
        public static int title = 2131296779;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361861;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131492979;
        public static int notification_action_tombstone = 2131492980;
        public static int notification_template_custom_big = 2131492981;
        public static int notification_template_icon_group = 2131492982;
        public static int notification_template_part_chronometer = 2131492983;
        public static int notification_template_part_time = 2131492984;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131886395;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131952076;
        public static int TextAppearance_Compat_Notification_Info = 2131952077;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952078;
        public static int TextAppearance_Compat_Notification_Time = 2131952079;
        public static int TextAppearance_Compat_Notification_Title = 2131952080;
        public static int Widget_Compat_NotificationActionContainer = 2131952447;
        public static int Widget_Compat_NotificationActionText = 2131952448;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968625, 2130969197};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = new int[]{2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098};
        public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969089, 2130969099, 2130969100, 2130969101, 2130969802};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColorItem_android_color = 0;
        public static int[] GradientColorItem = new int[]{16843173, 16844052};
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        private styleable() {
        }
    }
}
