package com.landalin.utilities;

public final class R {
  private R() {
  }

  public static final class array {
    public static final int monday_week = 2130903045;

    public static final int sunday_week = 2130903052;

    private array() {
    }
  }

  public static final class attr {
    public static final int alpha = 2130968627;

    public static final int font = 2130969207;

    public static final int fontProviderAuthority = 2130969209;

    public static final int fontProviderCerts = 2130969210;

    public static final int fontProviderFallbackQuery = 2130969211;

    public static final int fontProviderFetchStrategy = 2130969212;

    public static final int fontProviderFetchTimeout = 2130969213;

    public static final int fontProviderPackage = 2130969214;

    public static final int fontProviderQuery = 2130969215;

    public static final int fontProviderSystemFontFamily = 2130969216;

    public static final int fontStyle = 2130969217;

    public static final int fontVariationSettings = 2130969218;

    public static final int fontWeight = 2130969219;

    public static final int lStar = 2130969344;

    public static final int nestedScrollViewStyle = 2130969627;

    public static final int queryPatterns = 2130969695;

    public static final int shortcutMatchRequired = 2130969778;

    public static final int ttcIndex = 2130970095;

    private attr() {
    }
  }

  public static final class color {
    public static final int androidx_core_ripple_material_light = 2131099696;

    public static final int androidx_core_secondary_text_default_material_light = 2131099697;

    public static final int call_notification_answer_color = 2131099743;

    public static final int call_notification_decline_color = 2131099744;

    public static final int notification_action_color_filter = 2131100795;

    public static final int notification_icon_bg_color = 2131100796;

    private color() {
    }
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165318;

    public static final int compat_button_inset_vertical_material = 2131165319;

    public static final int compat_button_padding_horizontal_material = 2131165320;

    public static final int compat_button_padding_vertical_material = 2131165321;

    public static final int compat_control_corner_material = 2131165322;

    public static final int compat_notification_large_icon_max_height = 2131165323;

    public static final int compat_notification_large_icon_max_width = 2131165324;

    public static final int notification_action_icon_size = 2131166546;

    public static final int notification_action_text_size = 2131166547;

    public static final int notification_big_circle_margin = 2131166548;

    public static final int notification_content_margin_start = 2131166549;

    public static final int notification_large_icon_height = 2131166550;

    public static final int notification_large_icon_width = 2131166551;

    public static final int notification_main_column_padding_top = 2131166552;

    public static final int notification_media_narrow_margin = 2131166553;

    public static final int notification_right_icon_size = 2131166554;

    public static final int notification_right_side_padding_top = 2131166555;

    public static final int notification_small_icon_background_padding = 2131166556;

    public static final int notification_small_icon_size_as_large = 2131166557;

    public static final int notification_subtext_size = 2131166558;

    public static final int notification_top_pad = 2131166559;

    public static final int notification_top_pad_large_text = 2131166560;

    private dimen() {
    }
  }

  public static final class drawable {
    public static final int ic_call_answer = 2131231287;

    public static final int ic_call_answer_low = 2131231288;

    public static final int ic_call_answer_video = 2131231289;

    public static final int ic_call_answer_video_low = 2131231290;

    public static final int ic_call_decline = 2131231291;

    public static final int ic_call_decline_low = 2131231292;

    public static final int ic_launcher = 2131231333;

    public static final int notification_action_background = 2131231706;

    public static final int notification_bg = 2131231707;

    public static final int notification_bg_low = 2131231708;

    public static final int notification_bg_low_normal = 2131231709;

    public static final int notification_bg_low_pressed = 2131231710;

    public static final int notification_bg_normal = 2131231711;

    public static final int notification_bg_normal_pressed = 2131231712;

    public static final int notification_icon_background = 2131231713;

    public static final int notification_oversize_large_icon_bg = 2131231714;

    public static final int notification_template_icon_bg = 2131231715;

    public static final int notification_template_icon_low_bg = 2131231716;

    public static final int notification_tile_bg = 2131231717;

    public static final int notify_panel_notification_icon_bg = 2131231718;

    private drawable() {
    }
  }

  public static final class id {
    public static final int accessibility_action_clickable_span = 2131361818;

    public static final int accessibility_custom_action_0 = 2131361819;

    public static final int accessibility_custom_action_1 = 2131361820;

    public static final int accessibility_custom_action_10 = 2131361821;

    public static final int accessibility_custom_action_11 = 2131361822;

    public static final int accessibility_custom_action_12 = 2131361823;

    public static final int accessibility_custom_action_13 = 2131361824;

    public static final int accessibility_custom_action_14 = 2131361825;

    public static final int accessibility_custom_action_15 = 2131361826;

    public static final int accessibility_custom_action_16 = 2131361827;

    public static final int accessibility_custom_action_17 = 2131361828;

    public static final int accessibility_custom_action_18 = 2131361829;

    public static final int accessibility_custom_action_19 = 2131361830;

    public static final int accessibility_custom_action_2 = 2131361831;

    public static final int accessibility_custom_action_20 = 2131361832;

    public static final int accessibility_custom_action_21 = 2131361833;

    public static final int accessibility_custom_action_22 = 2131361834;

    public static final int accessibility_custom_action_23 = 2131361835;

    public static final int accessibility_custom_action_24 = 2131361836;

    public static final int accessibility_custom_action_25 = 2131361837;

    public static final int accessibility_custom_action_26 = 2131361838;

    public static final int accessibility_custom_action_27 = 2131361839;

    public static final int accessibility_custom_action_28 = 2131361840;

    public static final int accessibility_custom_action_29 = 2131361841;

    public static final int accessibility_custom_action_3 = 2131361842;

    public static final int accessibility_custom_action_30 = 2131361843;

    public static final int accessibility_custom_action_31 = 2131361844;

    public static final int accessibility_custom_action_4 = 2131361845;

    public static final int accessibility_custom_action_5 = 2131361846;

    public static final int accessibility_custom_action_6 = 2131361847;

    public static final int accessibility_custom_action_7 = 2131361848;

    public static final int accessibility_custom_action_8 = 2131361849;

    public static final int accessibility_custom_action_9 = 2131361850;

    public static final int action_container = 2131361862;

    public static final int action_divider = 2131361864;

    public static final int action_image = 2131361866;

    public static final int action_text = 2131361875;

    public static final int actions = 2131361876;

    public static final int async = 2131361945;

    public static final int blocking = 2131362038;

    public static final int chronometer = 2131362125;

    public static final int dialog_button = 2131362182;

    public static final int edit_text_id = 2131362228;

    public static final int forever = 2131362322;

    public static final int hide_ime_id = 2131362352;

    public static final int icon = 2131362406;

    public static final int icon_group = 2131362409;

    public static final int info = 2131362426;

    public static final int italic = 2131362645;

    public static final int line1 = 2131362689;

    public static final int line3 = 2131362690;

    public static final int normal = 2131362990;

    public static final int notification_background = 2131362992;

    public static final int notification_main_column = 2131362993;

    public static final int notification_main_column_container = 2131362994;

    public static final int right_icon = 2131363082;

    public static final int right_side = 2131363084;

    public static final int tag_accessibility_actions = 2131363186;

    public static final int tag_accessibility_clickable_spans = 2131363187;

    public static final int tag_accessibility_heading = 2131363188;

    public static final int tag_accessibility_pane_title = 2131363189;

    public static final int tag_compat_insets_dispatch = 2131363190;

    public static final int tag_on_apply_window_listener = 2131363191;

    public static final int tag_on_receive_content_listener = 2131363192;

    public static final int tag_on_receive_content_mime_types = 2131363193;

    public static final int tag_screen_reader_focusable = 2131363194;

    public static final int tag_state_description = 2131363195;

    public static final int tag_system_bar_state_monitor = 2131363196;

    public static final int tag_transition_group = 2131363197;

    public static final int tag_unhandled_key_event_manager = 2131363198;

    public static final int tag_unhandled_key_listeners = 2131363199;

    public static final int tag_window_insets_animation_callback = 2131363200;

    public static final int text = 2131363201;

    public static final int text2 = 2131363202;

    public static final int time = 2131363220;

    public static final int title = 2131363230;

    public static final int view_tree_disjoint_parent = 2131363280;

    public static final int view_tree_lifecycle_owner = 2131363281;

    private id() {
    }
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131427418;

    private integer() {
    }
  }

  public static final class layout {
    public static final int custom_dialog = 2131558643;

    public static final int ime_base_split_test_activity = 2131558705;

    public static final int ime_secondary_split_test_activity = 2131558706;

    public static final int notification_action = 2131558855;

    public static final int notification_action_tombstone = 2131558856;

    public static final int notification_template_custom_big = 2131558863;

    public static final int notification_template_icon_group = 2131558864;

    public static final int notification_template_part_chronometer = 2131558868;

    public static final int notification_template_part_time = 2131558869;

    private layout() {
    }
  }

  public static final class string {

    public static final int call_notification_answer_action = 2131951751;

    public static final int call_notification_answer_video_action = 2131951752;

    public static final int call_notification_decline_action = 2131951753;

    public static final int call_notification_hang_up_action = 2131951754;

    public static final int call_notification_incoming_text = 2131951755;

    public static final int call_notification_ongoing_text = 2131951756;

    public static final int call_notification_screening_text = 2131951757;

    public static final int day = 2131951804;

    public static final int fr = 2131951921;

    public static final int hour = 2131951942;

    public static final int m = 2131951982;

    public static final int min = 2131952141;

    public static final int minutie = 2131952143;

    public static final int mo = 2131952145;

    public static final int s = 2131952352;

    public static final int sa = 2131952360;

    public static final int sec = 2131952371;

    public static final int second = 2131952372;

    public static final int status_bar_notification_info_overflow = 2131952397;

    public static final int su = 2131952398;

    public static final int th = 2131952407;

    public static final int tu = 2131952543;

    public static final int we = 2131952556;

    private string() {
    }
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2132017735;

    public static final int TextAppearance_Compat_Notification_Info = 2132017736;

    public static final int TextAppearance_Compat_Notification_Line2 = 2132017738;

    public static final int TextAppearance_Compat_Notification_Time = 2132017741;

    public static final int TextAppearance_Compat_Notification_Title = 2132017743;

    public static final int Widget_Compat_NotificationActionContainer = 2132018158;

    public static final int Widget_Compat_NotificationActionText = 2132018159;

    private style() {
    }
  }

  public static final class styleable {
    public static final int Capability_queryPatterns = 0;

    public static final int Capability_shortcutMatchRequired = 1;

    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_lStar = 4;

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamilyProviderFallback_fontProviderQuery = 0;

    public static final int FontFamilyProviderFallback_fontProviderSystemFontFamily = 1;

    public static final int FontFamilyProviderFallback_fontVariationSettings = 2;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFallbackQuery = 2;

    public static final int FontFamily_fontProviderFetchStrategy = 3;

    public static final int FontFamily_fontProviderFetchTimeout = 4;

    public static final int FontFamily_fontProviderPackage = 5;

    public static final int FontFamily_fontProviderQuery = 6;

    public static final int FontFamily_fontProviderSystemFontFamily = 7;

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int[] Capability = new int[]{2130969695, 2130969778};

    public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968627, 2130969344};

    public static final int[] FontFamily = new int[]{2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216};

    public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969207, 2130969217, 2130969218, 2130969219, 2130970095};

    public static final int[] FontFamilyProviderFallback = new int[]{2130969215, 2130969216, 2130969218};

    public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] GradientColorItem = new int[]{16843173, 16844052};

    private styleable() {
    }
  }
}
