package com.welnedor.adlib;

/**
 * Resource ids held as constants. Each value must equal the id generated for the resource of the
 * same name in the app build. Nothing here checks that, and a stale value finds a different view
 * or layout, or none.
 */
public final class R {

    /**
     * View ids by name. As static final int literals, they are inlined into calling classes at
     * compile time, so a changed value takes effect only after those classes are recompiled.
     */
    public static final class id {

        public static final int action0 = 0x7f090006;
        public static final int action_bar = 0x7f090010;
        public static final int action_bar_activity_content = 0x7f090011;
        public static final int action_bar_container = 0x7f090012;
        public static final int action_bar_root = 0x7f090013;
        public static final int action_bar_spinner = 0x7f090014;
        public static final int action_bar_subtitle = 0x7f090015;
        public static final int action_bar_title = 0x7f090016;
        public static final int action_container = 0x7f09001a;
        public static final int action_context_bar = 0x7f09001b;
        public static final int action_divider = 0x7f09001e;
        public static final int action_image = 0x7f090021;
        public static final int action_menu_divider = 0x7f090023;
        public static final int action_menu_presenter = 0x7f090024;
        public static final int action_mode_bar = 0x7f090025;
        public static final int action_mode_bar_stub = 0x7f090026;
        public static final int action_mode_close_button = 0x7f090027;
        public static final int action_text = 0x7f090031;
        public static final int actions = 0x7f090034;
        public static final int activity_chooser_view_content = 0x7f090036;
        public static final int ad_container = 0x7f090037;

        /**
         * "final static" and "static final" mean the same in Java; the mixed order has no effect.
         */
        public final static int ad_cta = 0x7f09003d;
        public final static int ad_desc = 0x7f09003e;
        public final static int ad_icon = 0x7f090040;
        public final static int ad_icon_container = 0x7f090041;
        public static final int ad_main_container = 0x7f090043;

        public static final int ad_main_facebook = 0x7f090044;
        public final static int ad_main_flurry = 0x7f090045;
        public final static int ad_main_flurry_media = 0x7f090046;
        public static final int ad_main_mopub = 0x7f090047;
        public static final int ad_main_mopub_media = 0x7f090048;

        public static final int ad_privacy_container = 0x7f090049;
        public final static int ad_privacy_icon = 0x7f09004a;
        public final static int ad_source = 0x7f09004b;
        public final static int ad_text = 0x7f09004c;
        public final static int ad_title = 0x7f09004d;
        public static final int add = 0x7f09004e;
        public static final int adjust_height = 0x7f090053;
        public static final int adjust_width = 0x7f090054;
        public static final int alertTitle = 0x7f090055;
        public static final int async = 0x7f09005b;
        public static final int auto = 0x7f090062;
        public static final int blocking = 0x7f090065;
        public static final int bottom = 0x7f090066;
        public static final int buttonPanel = 0x7f090071;
        public static final int cancel_action = 0x7f090073;
        public static final int center = 0x7f090078;
        public static final int checkbox = 0x7f09007b;
        public static final int chronometer = 0x7f09007c;
        public static final int contentPanel = 0x7f090085;
        public static final int custom = 0x7f090091;
        public static final int customPanel = 0x7f090092;
        public static final int dark = 0x7f090094;
        public static final int decor_content_parent = 0x7f090096;
        public static final int default_activity_button = 0x7f090097;
        public static final int edit_query = 0x7f0900b5;
        public static final int end = 0x7f0900b6;
        public static final int end_padder = 0x7f0900b7;
        public static final int expand_activities_button = 0x7f0900d4;
        public static final int expanded_menu = 0x7f0900d5;
        public static final int forever = 0x7f0900e9;
        public static final int home = 0x7f0900ed;
        public static final int icon = 0x7f09012f;
        public static final int icon_group = 0x7f090130;
        public static final int icon_only = 0x7f090131;
        public static final int image = 0x7f090133;
        public static final int info = 0x7f090139;
        public static final int italic = 0x7f09013a;
        public static final int item_touch_helper_previous_elevation = 0x7f09013f;
        public static final int left = 0x7f090145;
        public static final int light = 0x7f090146;
        public static final int line1 = 0x7f090148;
        public static final int line3 = 0x7f090149;
        public static final int listMode = 0x7f09014a;
        public static final int list_item = 0x7f09014b;
        public static final int media_actions = 0x7f09016b;
        public static final int message = 0x7f09016d;
        public static final int multiply = 0x7f090174;
        public static final int none = 0x7f090181;
        public static final int normal = 0x7f090182;
        public static final int notification_background = 0x7f090183;
        public static final int notification_main_column = 0x7f090184;
        public static final int notification_main_column_container = 0x7f090185;
        public static final int parentPanel = 0x7f090196;
        public static final int progress_circular = 0x7f0901b6;
        public static final int progress_horizontal = 0x7f0901b9;
        public static final int radio = 0x7f0901c0;
        public static final int right = 0x7f0901d1;
        public static final int right_icon = 0x7f0901d2;
        public static final int right_side = 0x7f0901d3;
        public static final int screen = 0x7f0901e3;
        public static final int scrollIndicatorDown = 0x7f0901e6;
        public static final int scrollIndicatorUp = 0x7f0901e7;
        public static final int scrollView = 0x7f0901e8;
        public static final int search_badge = 0x7f0901ea;
        public static final int search_bar = 0x7f0901eb;
        public static final int search_button = 0x7f0901ec;
        public static final int search_close_btn = 0x7f0901ed;
        public static final int search_edit_frame = 0x7f0901ee;
        public static final int search_go_btn = 0x7f0901ef;
        public static final int search_mag_icon = 0x7f0901f0;
        public static final int search_plate = 0x7f0901f1;
        public static final int search_src_text = 0x7f0901f2;
        public static final int search_voice_btn = 0x7f0901f3;
        public static final int seek_bar = 0x7f0901f6;
        public static final int select_dialog_listview = 0x7f0901fa;

        public static final int shortcut = 0x7f090220;
        public static final int spacer = 0x7f09022d;
        public static final int split_action_bar = 0x7f090230;

        public static final int src_in = 0x7f090232;
        public static final int src_atop = 0x7f090231;
        public static final int src_over = 0x7f090233;
        public static final int standard = 0x7f090234;
        public static final int start = 0x7f090235;
        public static final int status_bar_latest_event_content = 0x7f090237;
        public static final int submenuarrow = 0x7f090238;
        public static final int submit_area = 0x7f090239;
        public static final int tabMode = 0x7f09023d;
        public static final int tag_transition_group = 0x7f09023e;
        public static final int text = 0x7f09023f;
        public static final int text2 = 0x7f090240;
        public static final int textSpacerNoButtons = 0x7f090241;
        public static final int textSpacerNoTitle = 0x7f090242;

        public static final int time = 0x7f09024b;
        public static final int title = 0x7f09024e;
        public static final int titleDividerNoCustom = 0x7f09024f;
        public static final int title_template = 0x7f090257;
        public static final int toolbar = 0x7f09025a;

        public static final int top = 0x7f09025b;
        public static final int topPanel = 0x7f09025c;
        public static final int uniform = 0x7f09027e;
        public static final int up = 0x7f09027f;
        public static final int wide = 0x7f0902b1;
        public static final int wrap_content = 0x7f0902b3;

    }

    /**
     * Layout ids for inflation. They follow the same rule: each value must track the generated id
     * of the layout with the same name, and callers see a change only after recompiling.
     */
    public static final class layout {

        public final static int layout_ad_symbol = 0x7f0b0062;

        public final static int layout_native_big_facebook = 0x7f0b0091;
        public static final int layout_native_big_mopub = 0x7f0b0092;
        public final static int layout_native_big_normal = 0x7f0b0093;

        public static final int layout_native_record_result_facebook = 0x7f0b0094;
        public static final int layout_native_record_result_normal = 0x7f0b0095;

        public static final int layout_native_settings_small_facebook = 0x7f0b0096;
        public static final int layout_native_settings_small_normal = 0x7f0b0097;

        public static final int layout_native_share_small_facebook = 0x7f0b0098;
        public static final int layout_native_share_small_normal = 0x7f0b0099;

        public static final int layout_native_small_facebook_base = 0x7f0b009a;
        public static final int layout_native_small_normal = 0x7f0b009b;
        public static final int layout_native_small_normal_symbol = 0x7f0b009c;

        public final static int layout_native_splash_facebook = 0x7f0b009d;
        public final static int layout_native_splash_flurry = 0x7f0b009e;

        public static final int layout_native_video_list_small_facebook = 0x7f0b009f;
        public static final int layout_native_video_list_small_flurry = 0x7f0b00a0;
        public static final int layout_native_video_list_small_normal = 0x7f0b00a1;

        public static final int layout_self_ad = 0x7f0b00a8;

        public static final int abc_screen_toolbar = 0x7f0b0016;
        public static final int abc_action_bar_title_item = 0x7f0b0000;
        public static final int abc_action_bar_up_container = 0x7f0b0001;
        public static final int abc_action_menu_item_layout = 0x7f0b0002;
        public static final int abc_action_menu_layout = 0x7f0b0003;
        public static final int abc_action_mode_bar = 0x7f0b0004;
        public static final int abc_action_mode_close_item_material = 0x7f0b0005;
        public static final int abc_activity_chooser_view = 0x7f0b0006;
        public static final int abc_activity_chooser_view_list_item = 0x7f0b0007;
        public static final int abc_alert_dialog_button_bar_material = 0x7f0b0008;
        public static final int abc_alert_dialog_material = 0x7f0b0009;
        public static final int abc_alert_dialog_title_material = 0x7f0b000a;
        public static final int abc_dialog_title_material = 0x7f0b000b;
        public static final int abc_expanded_menu_layout = 0x7f0b000c;
        public static final int abc_list_menu_item_checkbox = 0x7f0b000d;
        public static final int abc_list_menu_item_icon = 0x7f0b000e;
        public static final int abc_list_menu_item_layout = 0x7f0b000f;
        public static final int abc_list_menu_item_radio = 0x7f0b0010;
        public static final int abc_popup_menu_header_item_layout = 0x7f0b0011;
        public static final int abc_popup_menu_item_layout = 0x7f0b0012;
        public static final int abc_screen_content_include = 0x7f0b0013;
        public static final int abc_screen_simple = 0x7f0b0014;
        public static final int abc_screen_simple_overlay_action_mode = 0x7f0b0015;
        public static final int abc_search_dropdown_item_icons_2line = 0x7f0b0017;
        public static final int abc_search_view = 0x7f0b0018;
        public static final int abc_select_dialog_material = 0x7f0b0019;
        public static final int abc_tooltip = 0x7f0b001a;
        public static final int notification_action = 0x7f0b00b9;

        public static final int notification_action_tombstone = 0x7f0b00ba;
        public static final int notification_media_action = 0x7f0b00bb;
        public static final int notification_media_cancel_action = 0x7f0b00bc;

        public static final int notification_template_big_media = 0x7f0b00bd;
        public static final int notification_template_big_media_custom = 0x7f0b00be;
        public static final int notification_template_big_media_narrow = 0x7f0b00bf;
        public static final int notification_template_big_media_narrow_custom = 0x7f0b00c0;

        public static final int notification_template_custom_big = 0x7f0b00c1;
        public static final int notification_template_icon_group = 0x7f0b00c2;
        public static final int notification_template_lines_media = 0x7f0b00c3;
        public static final int notification_template_media = 0x7f0b00c4;
        public static final int notification_template_media_custom = 0x7f0b00c5;
        public static final int notification_template_part_chronometer = 0x7f0b00c6;
        public static final int notification_template_part_time = 0x7f0b00c7;
        public static final int select_dialog_item_material = 0x7f0b00c8;
        public static final int select_dialog_multichoice_material = 0x7f0b00c9;
        public static final int select_dialog_singlechoice_material = 0x7f0b00ca;
        public static final int support_simple_spinner_dropdown_item = 0x7f0b00cb;
    }
}
