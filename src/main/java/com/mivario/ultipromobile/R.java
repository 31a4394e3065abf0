package com.mivario.ultipromobile;

public final class R {
  private R() {}

  public static final class anim {
    public static int slide_in_left = 0x7f010020;
    public static int slide_in_right = 0x7f010021;
    public static int slide_out_left = 0x7f010022;
    public static int slide_out_right = 0x7f010023;

    private anim() {}
  }

  public static final class array {
    public static int rd_b = 0x7f030009;
    public static int rd_d_p_s = 0x7f03000a;
    public static int rd_g_p = 0x7f03000b;
    public static int rd_k_d_a_p = 0x7f03000c;
    public static int rd_k_r_a_p = 0x7f03000d;
    public static int rd_m = 0x7f03000e;
    public static int rd_p_c = 0x7f03000f;
    public static int rd_p_n_w = 0x7f030010;
    public static int rd_s_p = 0x7f030011;
    public static int rd_w_s = 0x7f030012;

    private array() {}
  }

  public static final class bool {
    public static int isTablet = 0x7f050006;

    private bool() {}
  }

  public static final class color {
    public static int black = 0x7f060022;
    public static int cdv_splashscreen_background = 0x7f060033;
    public static int hint_color = 0x7f060072;
    public static int punchmapColorTextPrimary = 0x7f0600d5;
    public static int punchmapColorTextSecondary = 0x7f0600d6;
    public static int punchmap_color_bg_checkbox = 0x7f0600d7;
    public static int punchmap_color_bg_slider = 0x7f0600d8;
    public static int punchmap_color_blue = 0x7f0600d9;
    public static int punchmap_color_in_punch = 0x7f0600da;
    public static int punchmap_color_known_place_center = 0x7f0600db;
    public static int punchmap_color_known_place_radius = 0x7f0600dc;
    public static int punchmap_color_out_punch = 0x7f0600dd;
    public static int punchmap_color_transfer_punch = 0x7f0600de;
    public static int punchmap_color_transparent = 0x7f0600df;
    public static int purple_200 = 0x7f0600e0;
    public static int purple_500 = 0x7f0600e1;
    public static int purple_700 = 0x7f0600e2;
    public static int success_color = 0x7f0600ef;
    public static int teal_200 = 0x7f0600f6;
    public static int teal_700 = 0x7f0600f7;
    public static int warning_color = 0x7f0600ff;
    public static int white = 0x7f060100;

    private color() {}
  }

  public static final class dimen {
    public static int card_elevation_default = 0x7f070055;
    public static int corner_radius_default = 0x7f070061;
    public static int corner_radius_map = 0x7f070062;
    public static int filter_list_elevation = 0x7f070098;
    public static int filter_list_max_height = 0x7f070099;
    public static int filter_list_textview_height = 0x7f07009a;
    public static int filter_menu_height = 0x7f07009b;
    public static int filter_search_size = 0x7f07009c;
    public static int punchmap_bottom_sheet_peek_height = 0x7f0701a3;
    public static int punchmap_icon_max_width = 0x7f0701a4;
    public static int punchmap_icon_min_width = 0x7f0701a5;
    public static int punchmap_icon_padding = 0x7f0701a6;
    public static int punchmap_icon_text_size = 0x7f0701a7;
    public static int punchmap_side_sheet_width = 0x7f0701a8;
    public static int punchmap_spacing_bottom_sheet_item = 0x7f0701a9;
    public static int spacing_2x = 0x7f0701aa;
    public static int spacing_3x = 0x7f0701ab;
    public static int spacing_4x = 0x7f0701ac;
    public static int spacing_default = 0x7f0701ad;

    private dimen() {}
  }

  public static final class drawable {
    public static int android_robot = 0x7f080058;
    public static int ic_action_next_item = 0x7f080082;
    public static int ic_action_previous_item = 0x7f080083;
    public static int ic_action_remove = 0x7f080084;
    public static int ic_cdv_splashscreen = 0x7f080086;
    public static int ic_fingerprint_error = 0x7f080088;
    public static int ic_fingerprint_success = 0x7f080089;
    public static int ic_fp_40px = 0x7f08008a;
    public static int notification_icon = 0x7f0800ae;
    public static int punchmap_background_bottom_sheet_selected = 0x7f0800b5;
    public static int punchmap_background_bottom_sheet_slider = 0x7f0800b6;
    public static int punchmap_background_button_primary = 0x7f0800b7;
    public static int punchmap_background_button_secondary = 0x7f0800b8;
    public static int punchmap_background_checkbox_filter = 0x7f0800b9;
    public static int punchmap_bg_known_place = 0x7f0800ba;
    public static int punchmap_drawable_purple_dot = 0x7f0800bb;
    public static int punchmap_icon_blue_dot = 0x7f0800bc;
    public static int punchmap_icon_close = 0x7f0800bd;
    public static int punchmap_icon_filter = 0x7f0800be;
    public static int punchmap_icon_filter_changed = 0x7f0800bf;
    public static int punchmap_icon_in_punch = 0x7f0800c0;
    public static int punchmap_icon_known_place = 0x7f0800c1;
    public static int punchmap_icon_known_place_dot = 0x7f0800c2;
    public static int punchmap_icon_legend = 0x7f0800c3;
    public static int punchmap_icon_list = 0x7f0800c4;
    public static int punchmap_icon_my_location = 0x7f0800c5;
    public static int punchmap_icon_my_location_button = 0x7f0800c6;
    public static int punchmap_icon_out_punch = 0x7f0800c7;
    public static int punchmap_icon_purple_dot = 0x7f0800c8;
    public static int punchmap_icon_transfer_punch = 0x7f0800c9;
    public static int punchmap_kp_dot = 0x7f0800ca;
    public static int punchmap_kp_gradient = 0x7f0800cb;
    public static int punchmap_layout_background = 0x7f0800cc;
    public static int punchmap_rounded_corner_dialog = 0x7f0800cd;

    private drawable() {}
  }

  public static final class font {
    public static int noto_sans_black = 0x7f090000;
    public static int noto_sans_bold = 0x7f090001;
    public static int noto_sans_italic = 0x7f090002;
    public static int noto_sans_light = 0x7f090003;
    public static int noto_sans_medium = 0x7f090004;
    public static int noto_sans_regular = 0x7f090005;

    private font() {}
  }

  public static final class id {
    public static int all_punches = 0x7f0a004a;
    public static int apply_button = 0x7f0a0051;
    public static int bottom_divider = 0x7f0a0062;
    public static int bottom_sheet_button = 0x7f0a0063;
    public static int bottom_sheet_close_iv = 0x7f0a0064;
    public static int bottom_sheet_drag_line = 0x7f0a0065;
    public static int bottom_sheet_iv = 0x7f0a0066;
    public static int bottom_sheet_kp_iv = 0x7f0a0067;
    public static int bottom_sheet_list_kp_view = 0x7f0a0068;
    public static int bottom_sheet_list_view = 0x7f0a0069;
    public static int bottom_sheet_recycler = 0x7f0a006a;
    public static int bottom_sheet_rl = 0x7f0a006b;
    public static int buttonPanel = 0x7f0a0072;
    public static int buttons_linear = 0x7f0a0073;
    public static int cancel_button = 0x7f0a0076;
    public static int close_button = 0x7f0a0089;
    public static int date_text_view = 0x7f0a009a;
    public static int divider = 0x7f0a00b0;
    public static int edited_punches = 0x7f0a00bc;
    public static int filter_button = 0x7f0a00cb;
    public static int fingerprint_auth_dialog_title = 0x7f0a00cc;
    public static int fingerprint_container = 0x7f0a00cd;
    public static int fingerprint_description = 0x7f0a00ce;
    public static int fingerprint_icon = 0x7f0a00d0;
    public static int fingerprint_status = 0x7f0a00d1;
    public static int fragment_container = 0x7f0a00da;
    public static int in_punches = 0x7f0a00f7;
    public static int in_punches_text_view = 0x7f0a00f8;
    public static int kp_name_tv = 0x7f0a0100;
    public static int kp_type_tv = 0x7f0a0101;
    public static int legend_button = 0x7f0a0107;
    public static int linearLayout = 0x7f0a010c;
    public static int map = 0x7f0a010f;
    public static int mapContainer = 0x7f0a0110;
    public static int map_fragment_container = 0x7f0a0111;
    public static int my_location_button = 0x7f0a0152;
    public static int name_text_view = 0x7f0a0153;
    public static int out_punches = 0x7f0a0162;
    public static int out_punches_text_view = 0x7f0a0163;
    public static int points_of_interest = 0x7f0a0173;

    public static int points_of_interest_divider = 0x7f0a0174;
    public static int punch_cluster_details_bottom_sheet = 0x7f0a017a;
    public static int punch_count_comments = 0x7f0a017b;
    public static int punch_count_exceptions = 0x7f0a017c;
    public static int punch_info = 0x7f0a017d;
    public static int punch_item_details_bottom_sheet = 0x7f0a017e;
    public static int punch_known_place = 0x7f0a017f;
    public static int punch_list_bottom_sheet = 0x7f0a0180;
    public static int punches_radio_group = 0x7f0a0181;
    public static int punches_text_view = 0x7f0a0182;
    public static int punches_with_comments = 0x7f0a0183;
    public static int punches_with_exceptions = 0x7f0a0184;
    public static int punches_with_transfer_text_view = 0x7f0a0185;
    public static int second_dialog_button = 0x7f0a01ae;
    public static int selected_employees_text_view = 0x7f0a01b3;
    public static int side_sheet_container = 0x7f0a01be;
    public static int side_sheet_recycler = 0x7f0a01bf;
    public static int spacer = 0x7f0a01c8;
    public static int statusPanel = 0x7f0a01db;
    public static int textView = 0x7f0a01fd;
    public static int timeframe_text_view = 0x7f0a0209;
    public static int view_legend = 0x7f0a0220;

    private id() {}
  }

  public static final class layout {
    public static int activity_maps = 0x7f0d001c;
    public static int device_authentication = 0x7f0d0035;
    public static int fingerprint_dialog_container = 0x7f0d0038;
    public static int fingerprint_dialog_content = 0x7f0d0039;
    public static int fragment_dialog_filter = 0x7f0d003b;
    public static int fragment_google_map = 0x7f0d003c;
    public static int fragment_legend_punchmap = 0x7f0d003d;
    public static int fragment_punch_map = 0x7f0d003e;
    public static int punchmap_bottom_sheet_item = 0x7f0d008c;
    public static int punchmap_bottom_sheet_item_view_holder = 0x7f0d008d;
    public static int punchmap_bottom_sheet_kp_item = 0x7f0d008e;
    public static int punchmap_bottom_sheet_view = 0x7f0d008f;
    public static int punchmap_legend_view = 0x7f0d0090;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_background = 0x7f0f0001;
    public static int ic_launcher_foreground = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int map_style = 0x7f110002;

    private raw() {}
  }

  public static final class string {
    public static int activity_name = 0x7f12001b;
    public static int alert_trace_file_user_prompt = 0x7f12001c;
    public static int alert_trace_min_length_message = 0x7f12001d;
    public static int all_punches = 0x7f12001e;
    public static int app_name = 0x7f120020;
    public static int auth_required = 0x7f120023;
    public static int cancel = 0x7f120040;
    public static int default_notification_channel_description = 0x7f120062;
    public static int default_notification_channel_name = 0x7f120063;
    public static int default_web_client_id = 0x7f120064;
    public static int diag_trace_file_email_body = 0x7f120065;
    public static int diag_trace_file_email_subject = 0x7f120066;
    public static int diag_trace_file_share_prompt = 0x7f120067;
    public static int dialog_negative = 0x7f120068;
    public static int dialog_positive = 0x7f120069;
    public static int ed_ad_sk_bt = 0x7f12006a;
    public static int ed_c_f_s_r = 0x7f12006b;
    public static int ed_emu = 0x7f12006c;
    public static int ed_er = 0x7f12006d;
    public static int ed_erl = 0x7f12006e;
    public static int ed_gc = 0x7f12006f;
    public static int ed_ge_s64 = 0x7f120070;
    public static int ed_ge_sk = 0x7f120071;
    public static int ed_ge_sn = 0x7f120072;
    public static int ed_gn = 0x7f120073;
    public static int ed_r_e = 0x7f120074;
    public static int ed_sk_ge = 0x7f120075;
    public static int ed_un = 0x7f120076;
    public static int edited_punches = 0x7f120077;
    public static int fingerprint_auth_dialog_title = 0x7f120083;
    public static int fingerprint_description = 0x7f120084;
    public static int fingerprint_hint = 0x7f12008c;
    public static int fingerprint_not_recognized = 0x7f12008d;
    public static int fingerprint_success = 0x7f120090;
    public static int fingerprint_too_many_attempts = 0x7f120091;
    public static int firebase_database_url = 0x7f120092;
    public static int gcm_defaultSenderId = 0x7f120093;
    public static int google_api_key = 0x7f120097;
    public static int google_app_id = 0x7f120098;
    public static int google_crash_reporting_api_key = 0x7f120099;
    public static int google_maps_key = 0x7f12009a;
    public static int google_storage_bucket = 0x7f12009b;
    public static int in_punches = 0x7f1200a5;
    public static int launcher_name = 0x7f1200a7;
    public static int localAuth_not_enforced = 0x7f1200b1;
    public static int local_auth_cancelled_msg = 0x7f1200b2;
    public static int local_auth_error_canceled_msg = 0x7f1200b3;
    public static int local_auth_error_general_msg = 0x7f1200b4;
    public static int local_auth_error_hw_not_present_msg = 0x7f1200b5;
    public static int local_auth_error_hw_unavailable_msg = 0x7f1200b6;
    public static int local_auth_error_lockout_msg = 0x7f1200b7;
    public static int local_auth_error_lockout_permanent_msg = 0x7f1200b8;
    public static int local_auth_error_no_biometrics_msg = 0x7f1200b9;
    public static int local_auth_error_no_device_credential_msg = 0x7f1200ba;
    public static int local_auth_error_timeout_msg = 0x7f1200bb;
    public static int local_auth_error_unable_to_process_msg = 0x7f1200bc;
    public static int local_auth_failed_msg = 0x7f1200bd;
    public static int local_auth_success_msg = 0x7f1200be;
    public static int location_permissions_not_granted = 0x7f1200bf;
    public static int mapping_accessibility_list_closed = 0x7f1200c0;
    public static int mapping_accessibility_list_opened = 0x7f1200c1;
    public static int mapping_apply = 0x7f1200c2;
    public static int mapping_bottom_sheet_comments = 0x7f1200c3;
    public static int mapping_bottom_sheet_exceptions = 0x7f1200c4;
    public static int mapping_bottomsheet_kp_count_title = 0x7f1200c5;
    public static int mapping_bottomsheet_punch_count_title = 0x7f1200c6;
    public static int mapping_cancel = 0x7f1200c7;
    public static int mapping_close = 0x7f1200c8;
    public static int mapping_filter = 0x7f1200c9;
    public static int mapping_geofence_method_gps = 0x7f1200ca;
    public static int mapping_geofence_method_wifi = 0x7f1200cb;
    public static int mapping_hide_list = 0x7f1200cc;
    public static int mapping_in_punch = 0x7f1200cd;
    public static int mapping_in_punch_accessibility = 0x7f1200ce;
    public static int mapping_in_punch_with_transfer = 0x7f1200cf;
    public static int mapping_in_punch_with_transfer_accessibility = 0x7f1200d0;
    public static int mapping_in_punches_accessibility = 0x7f1200d1;
    public static int mapping_in_punches_with_transfer_accessibility = 0x7f1200d2;
    public static int mapping_known_place = 0x7f1200d3;
    public static int mapping_known_places_accessibility = 0x7f1200d4;
    public static int mapping_legend = 0x7f1200d5;
    public static int mapping_legend_context = 0x7f1200d6;
    public static int mapping_legend_number_of_punches = 0x7f1200d7;
    public static int mapping_legend_number_of_selected_employees = 0x7f1200d8;
    public static int mapping_legend_timeframe = 0x7f1200d9;
    public static int mapping_name = 0x7f1200da;
    public static int mapping_out_punch = 0x7f1200db;
    public static int mapping_out_punch_accessibility = 0x7f1200dc;
    public static int mapping_out_punches_accessibility = 0x7f1200dd;
    public static int mapping_points_of_interest = 0x7f1200de;
    public static int mapping_punch_info_with_geofence_method = 0x7f1200df;
    public static int mapping_punch_info_with_job_name = 0x7f1200e0;
    public static int mapping_punch_info_with_job_name_and_geofence_method = 0x7f1200e1;
    public static int mapping_punch_map = 0x7f1200e2;
    public static int mapping_punches_accessibility = 0x7f1200e3;
    public static int mapping_refine = 0x7f1200e4;
    public static int mapping_select = 0x7f1200e5;
    public static int mapping_show_list = 0x7f1200e6;
    public static int mapping_show_your_location = 0x7f1200e7;
    public static int mapping_type = 0x7f1200e8;
    public static int mapping_your_location = 0x7f1200e9;
    public static int more_than_hundred = 0x7f120104;
    public static int new_fingerprint_enrolled_description = 0x7f120142;
    public static int notification_action_failed = 0x7f120144;
    public static int notification_action_submitted = 0x7f120145;
    public static int notification_tap_to_open = 0x7f120146;
    public static int offline_punch = 0x7f120147;
    public static int offline_punch_upload_failure = 0x7f120148;
    public static int offline_punch_upload_failure_multi_user = 0x7f120149;
    public static int offline_punch_upload_partial_success = 0x7f12014a;
    public static int offline_punch_upload_partial_success_multi_user = 0x7f12014b;
    public static int offline_punch_upload_success = 0x7f12014c;
    public static int offline_punch_upload_success_multi_user = 0x7f12014d;
    public static int ok = 0x7f12014e;
    public static int out_punches = 0x7f12014f;
    public static int project_id = 0x7f12017f;
    public static int punches_with_comments = 0x7f120180;
    public static int punches_with_exceptions = 0x7f120181;
    public static int rd_b_d = 0x7f120182;
    public static int rd_c_r_e = 0x7f120183;
    public static int rd_d = 0x7f120184;
    public static int rd_e_f_m_l = 0x7f120185;
    public static int rd_m_w_r_w_p = 0x7f120186;
    public static int rd_r_m_a_d = 0x7f120187;
    public static int rd_t_k = 0x7f120188;
    public static int secure_lock_screen_required = 0x7f120197;
    public static int token_provider_permission = 0x7f12019a;
    public static int use_backup = 0x7f12019b;
    public static int wd_us = 0x7f1201a5;

    private string() {}
  }

  public static final class style {
    public static int DeviceAuthActivityTheme = 0x7f1300ef;
    public static int ImageViewStyle = 0x7f1300f1;
    public static int Theme_App_SplashScreen = 0x7f1301b5;
    public static int Theme_GoogleMaps = 0x7f1301d2;

    private style() {}
  }

  public static final class xml {
    public static int camera_provider_paths = 0x7f150000;
    public static int cdv_core_file_provider_paths = 0x7f150001;
    public static int config = 0x7f150002;
    public static int log_provider_paths = 0x7f150004;
    public static int opener_paths = 0x7f150005;
    public static int sharing_paths = 0x7f150007;

    private xml() {}
  }
}
