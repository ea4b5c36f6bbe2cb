package com.renlero.icebridge;

public final class R {
  private R() {}

  public static final class animator {
    private animator() {}

    public static final int appbar_elevation = 0x7f020000;
  }

  public static final class array {
    private array() {}

    public static final int xposed_scope = 0x7f030000;
  }

  public static final class attr {
    private attr() {}

    public static final int shadow_layout_background_color = 0x7f0402cd;

    public static final int shadow_layout_blur = 0x7f0402ce;

    public static final int shadow_layout_color = 0x7f0402cf;

    public static final int shadow_layout_offsetX = 0x7f0402d0;

    public static final int shadow_layout_offsetY = 0x7f0402d1;

    public static final int shadow_layout_radius = 0x7f0402d2;
  }

  public static final class color {
    private color() {}

    public static final int bg_progress_dialog = 0x7f060020;

    public static final int colorAccent = 0x7f060030;

    public static final int colorAccentTrans = 0x7f060031;

    public static final int colorPlaceHolder = 0x7f060032;

    public static final int colorPrimary = 0x7f060033;

    public static final int colorPrimaryDark = 0x7f060034;

    public static final int colorPrimaryTrans = 0x7f060035;

    public static final int color_divider = 0x7f060036;

    public static final int color_shadow = 0x7f060037;

    public static final int color_space = 0x7f060038;

    public static final int color_warning = 0x7f060039;

    public static final int green = 0x7f060068;

    public static final int icon_color = 0x7f06006b;

    public static final int red = 0x7f0600cc;

    public static final int text_color_disabled = 0x7f0600db;

    public static final int text_color_primary = 0x7f0600dc;

    public static final int text_color_secondary = 0x7f0600dd;

    public static final int white = 0x7f0600e2;
  }

  public static final class dimen {
    private dimen() {}

    public static final int card_radius = 0x7f070050;

    public static final int no_elevation = 0x7f070152;
  }

  public static final class drawable {
    private drawable() {}

    public static final int avatar_renlero = 0x7f08005c;

    public static final int avatar_icebox = 0x7f08005d;

    public static final int bg_bridge_icon_surface = 0x7f080060;

    public static final int bg_bridge_panel = 0x7f080061;

    public static final int bg_placeholder_circle = 0x7f080062;

    public static final int bg_radius_16dp = 0x7f080063;

    public static final int bg_radius_4dp = 0x7f080064;

    public static final int bg_round_top = 0x7f080065;

    public static final int ic_alipay = 0x7f080074;

    public static final int ic_archive = 0x7f080075;

    public static final int ic_logo_github = 0x7f08007f;

    public static final int ic_round_arrow_back = 0x7f080084;

    public static final int ic_round_check = 0x7f080085;

    public static final int ic_round_check_circle = 0x7f080086;

    public static final int ic_round_cloud_upload = 0x7f080087;

    public static final int ic_round_error = 0x7f080088;

    public static final int ic_round_info = 0x7f080089;

    public static final int ic_round_local_mall = 0x7f08008a;

    public static final int ic_round_offline_bolt = 0x7f08008b;

    public static final int ic_round_warning = 0x7f08008c;

    public static final int ic_settings_applications = 0x7f08008d;

    public static final int text_color_secondary_selector = 0x7f0800ae;

    public static final int text_color_selector = 0x7f0800af;
  }

  public static final class id {
    private id() {}

    public static final int about_recycler_view = 0x7f09000e;

    public static final int app_update_button = 0x7f090051;

    public static final int app_update_icon = 0x7f090052;

    public static final int app_update_icon_parent = 0x7f090053;

    public static final int app_update_progress = 0x7f090054;

    public static final int app_update_subtitle = 0x7f090055;

    public static final int app_update_title = 0x7f090056;

    public static final int appbar = 0x7f090057;

    public static final int bottom_bar = 0x7f090065;

    public static final int bridge_source_icon = 0x7f090067;

    public static final int bridge_target_icon = 0x7f090068;

    public static final int button_next = 0x7f09006a;

    public static final int button_prev = 0x7f09006b;

    public static final int config_update_button = 0x7f090082;

    public static final int config_update_icon = 0x7f090083;

    public static final int config_update_icon_parent = 0x7f090084;

    public static final int config_update_progress = 0x7f090085;

    public static final int config_update_subtitle = 0x7f090086;

    public static final int config_update_title = 0x7f090087;

    public static final int custom_layout = 0x7f090091;

    public static final int disabled = 0x7f0900a4;

    public static final int enhance_mode_fragment = 0x7f0900b3;

    public static final int icon = 0x7f0900d5;

    public static final int icon_frame = 0x7f0900d6;

    public static final int item_about_divider = 0x7f0900e2;

    public static final int item_about_icon = 0x7f0900e3;

    public static final int item_about_icon_holder = 0x7f0900e4;

    public static final int item_about_root = 0x7f0900e5;

    public static final int item_about_subtitle = 0x7f0900e6;

    public static final int item_about_title = 0x7f0900e7;

    public static final int main = 0x7f0900f6;

    public static final int main_fragment = 0x7f0900f7;

    public static final int main_refresh = 0x7f0900f8;

    public static final int menu_about = 0x7f09010e;

    public static final int menu_bridge_preferences = 0x7f09010f;

    public static final int menu_enhance_mode = 0x7f090110;

    public static final int nav = 0x7f090131;

    public static final int permission_icebox = 0x7f090149;

    public static final int permission_refresh = 0x7f09014a;

    public static final int permission_root = 0x7f09014b;

    public static final int permission_status = 0x7f09014c;

    public static final int radio = 0x7f090153;

    public static final int recycler_view = 0x7f090156;

    public static final int single_choose = 0x7f09017d;

    public static final int status = 0x7f090195;

    public static final int status_bg = 0x7f090197;

    public static final int status_card = 0x7f090198;

    public static final int status_icon = 0x7f090199;

    public static final int subtitle = 0x7f09019e;

    public static final int title = 0x7f0901c2;

    public static final int title_parent = 0x7f0901c4;

    public static final int toolbar = 0x7f0901c7;

    public static final int update_card = 0x7f0901d8;

    public static final int view_pager = 0x7f0901db;
  }

  public static final class layout {
    private layout() {}

    public static final int about_page = 0x7f0c001c;

    public static final int activity_about = 0x7f0c001d;

    public static final int activity_bridge = 0x7f0c001e;

    public static final int activity_bridge_preferences = 0x7f0c001f;

    public static final int activity_enhance_mode = 0x7f0c0020;

    public static final int activity_intro = 0x7f0c0021;

    public static final int activity_main = 0x7f0c0022;

    public static final int activity_permission = 0x7f0c0023;

    public static final int fragment_intro = 0x7f0c0035;

    public static final int fragment_main = 0x7f0c0036;

    public static final int item_about = 0x7f0c003a;

    public static final int item_grid_choose = 0x7f0c003b;

    public static final int item_single_choose = 0x7f0c003c;

    public static final int layout_appbar = 0x7f0c003d;

    public static final int layout_preference = 0x7f0c003e;

    public static final int layout_preference_icon = 0x7f0c003f;

    public static final int layout_single_choose = 0x7f0c0040;

    public static final int layout_work_mode = 0x7f0c0041;
  }

  public static final class menu {
    private menu() {}

    public static final int menu_main_nav = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0e0000;

    public static final int ic_launcher_background = 0x7f0e0001;

    public static final int ic_launcher_foreground = 0x7f0e0002;

    public static final int ic_launcher_round = 0x7f0e0003;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f10001c;

    public static final int appbar_scrolling_view_behavior = 0x7f10001d;

    public static final int bridge_description = 0x7f10001f;

    public static final int bridge_source_icon_description = 0x7f100020;

    public static final int bridge_target_icon_description = 0x7f100021;

    public static final int bridging = 0x7f100022;

    public static final int button_cancel = 0x7f100023;

    public static final int button_grant_icebox = 0x7f100024;

    public static final int button_grant_root = 0x7f100025;

    public static final int button_next_default = 0x7f100026;

    public static final int button_next_last = 0x7f100027;

    public static final int button_prev = 0x7f100028;

    public static final int button_refresh_permissions = 0x7f100029;

    public static final int button_sure = 0x7f10002a;

    public static final int button_update = 0x7f10002b;

    public static final int clipboard_service_channel = 0x7f100038;

    public static final int clipboard_service_description = 0x7f100039;

    public static final int clipboard_service_title = 0x7f10003a;

    public static final int device_no_root = 0x7f100040;

    public static final int got_root_permission = 0x7f100047;

    public static final int hello_blank_fragment = 0x7f100048;

    public static final int key_auto_link_bridge = 0x7f10004e;

    public static final int key_auto_open_links = 0x7f10004f;

    public static final int key_clipboard_auto_open = 0x7f100050;

    public static final int key_custom_url_mappings = 0x7f100051;

    public static final int key_enhance_mode = 0x7f100052;

    public static final int key_enhance_mode_status = 0x7f100053;

    public static final int key_export_diagnostic_logs = 0x7f100054;

    public static final int key_hide_bridge_from_recents = 0x7f100055;

    public static final int key_link_browser_fallback = 0x7f100056;

    public static final int key_module_debug_logging = 0x7f100057;

    public static final int key_native_link_capture = 0x7f100058;

    public static final int key_only_frozen_link_targets = 0x7f100059;

    public static final int key_payment_sdk_bridge = 0x7f10005a;

    public static final int key_permission_status = 0x7f10005b;

    public static final int key_show_enable_app = 0x7f10005c;

    public static final int key_version = 0x7f10005d;

    public static final int message_dialog_permission = 0x7f1000a4;

    public static final int message_dialog_permission_storage = 0x7f1000a5;

    public static final int no_apps_for_bridge = 0x7f1000ca;

    public static final int no_apps_for_share = 0x7f1000cb;

    public static final int permission_check_lsposed = 0x7f1000d3;

    public static final int permission_granted = 0x7f1000d4;

    public static final int permission_not_granted = 0x7f1000de;

    public static final int permission_status_format = 0x7f1000df;

    public static final int permission_unavailable = 0x7f1000e0;

    public static final int request_permission_failure = 0x7f1000e4;

    public static final int share_bridge_description = 0x7f1000e7;

    public static final int status_description_icebox_mode = 0x7f1000ec;

    public static final int status_description_icebox_mode_enhance = 0x7f1000ed;

    public static final int status_description_no_root = 0x7f1000ee;

    public static final int status_description_not_given_root = 0x7f1000ef;

    public static final int status_description_root_working = 0x7f1000f0;

    public static final int status_description_root_working_enhance = 0x7f1000f1;

    public static final int status_icebox_invalid_response = 0x7f1000f2;

    public static final int status_icebox_not_available = 0x7f1000f3;

    public static final int status_icebox_not_installed = 0x7f1000f4;

    public static final int status_icebox_old = 0x7f1000f5;

    public static final int status_icebox_provider_launch_blocked = 0x7f1000f6;

    public static final int status_icebox_provider_unavailable = 0x7f1000f7;

    public static final int status_icebox_query_error = 0x7f1000f8;

    public static final int status_icebox_security_error = 0x7f1000f9;

    public static final int status_need_permission = 0x7f1000fa;

    public static final int subtitle_intro_work_mode = 0x7f1000fb;

    public static final int subtitle_work_mode_ice_box = 0x7f1000fc;

    public static final int subtitle_work_mode_ice_box_not_available = 0x7f1000fd;

    public static final int subtitle_work_mode_root = 0x7f1000fe;

    public static final int summary_auto_link_bridge = 0x7f1000ff;

    public static final int summary_auto_link_bridge_off = 0x7f100100;

    public static final int summary_auto_link_bridge_on = 0x7f100101;

    public static final int summary_auto_open_links = 0x7f100102;

    public static final int summary_auto_open_links_off = 0x7f100103;

    public static final int summary_auto_open_links_on = 0x7f100104;

    public static final int summary_clipboard_auto_open = 0x7f100105;

    public static final int summary_custom_url_mappings = 0x7f100107;

    public static final int summary_enhance_mode = 0x7f100108;

    public static final int summary_enhance_mode_active = 0x7f100109;

    public static final int summary_enhance_mode_active_not_enable = 0x7f10010a;

    public static final int summary_enhance_scope = 0x7f10010b;

    public static final int summary_export_diagnostic_logs = 0x7f10010c;

    public static final int summary_hide_bridge_from_recents = 0x7f10010d;

    public static final int summary_link_browser_fallback = 0x7f10010e;

    public static final int summary_module_debug_logging = 0x7f10010f;

    public static final int summary_native_link_capture = 0x7f100110;

    public static final int summary_native_link_capture_off = 0x7f100111;

    public static final int summary_native_link_capture_on = 0x7f100112;

    public static final int summary_only_frozen_link_targets = 0x7f100113;

    public static final int summary_payment_sdk_bridge = 0x7f100114;

    public static final int summary_payment_sdk_bridge_off = 0x7f100115;

    public static final int summary_payment_sdk_bridge_on = 0x7f100116;

    public static final int summary_permission_status = 0x7f100117;

    public static final int summary_show_enable_app = 0x7f100118;

    public static final int summary_show_enable_app_off = 0x7f100119;

    public static final int summary_show_enable_app_on = 0x7f10011a;

    public static final int tip_update = 0x7f10011e;

    public static final int title_about = 0x7f10011f;

    public static final int title_app_info = 0x7f100120;

    public static final int title_auto_link_bridge = 0x7f100121;

    public static final int title_auto_open_links = 0x7f100122;

    public static final int title_bridge_preferences = 0x7f100123;

    public static final int title_check_update_error = 0x7f100124;

    public static final int title_checking_update = 0x7f100125;

    public static final int title_clipboard_auto_open = 0x7f100126;

    public static final int title_config = 0x7f100127;

    public static final int title_config_version = 0x7f100128;

    public static final int title_custom_url_mappings = 0x7f100129;

    public static final int title_developer = 0x7f10012a;

    public static final int title_diagnostics = 0x7f10012b;

    public static final int title_dialog_permission = 0x7f10012c;

    public static final int title_disabled = 0x7f10012d;

    public static final int title_download_update_error = 0x7f10012e;

    public static final int title_downloading_update = 0x7f10012f;

    public static final int title_enhance_mode = 0x7f100130;

    public static final int title_export_diagnostic_logs = 0x7f100131;

    public static final int title_hide_bridge_from_recents = 0x7f100132;

    public static final int title_installing_update = 0x7f100133;

    public static final int title_intro_welcome = 0x7f100134;

    public static final int title_intro_work_mode = 0x7f100135;

    public static final int title_license = 0x7f100136;

    public static final int title_link_browser_fallback = 0x7f100137;

    public static final int title_module_debug_logging = 0x7f100138;

    public static final int title_native_link_capture = 0x7f100139;

    public static final int title_no_update = 0x7f10013a;

    public static final int title_only_frozen_link_targets = 0x7f10013b;

    public static final int title_payment_sdk_bridge = 0x7f10013c;

    public static final int title_permission_status = 0x7f10013d;

    public static final int title_scope_requirements = 0x7f10013e;

    public static final int title_select_apps = 0x7f10013f;

    public static final int title_show_enable_app = 0x7f100140;

    public static final int title_update = 0x7f100141;

    public static final int title_work_mode_ice_box = 0x7f100142;

    public static final int title_work_mode_root = 0x7f100143;

    public static final int toast_error_read_config = 0x7f100144;

    public static final int toast_export_diagnostic_logs_failed = 0x7f100145;

    public static final int toast_export_diagnostic_logs_running = 0x7f100146;

    public static final int toast_export_diagnostic_logs_starting = 0x7f100147;

    public static final int toast_permission_cancel = 0x7f100148;

    public static final int toast_permission_granted = 0x7f100149;

    public static final int toast_retry_share = 0x7f10014a;
  }

  public static final class style {
    private style() {}

    public static final int AppTheme = 0x7f110008;

    public static final int AppTheme_Translucent = 0x7f110009;

    public static final int PreferenceThemeOverlay_App = 0x7f110129;

    public static final int Preference_App = 0x7f11010c;

    public static final int TextAppearance = 0x7f11015d;

    public static final int TextAppearance_Bold = 0x7f11018e;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] ShadowLayout = {
      0x7f0402cd, 0x7f0402ce, 0x7f0402cf, 0x7f0402d0, 0x7f0402d1,
      0x7f0402d2
    };

    public static final int ShadowLayout_shadow_layout_background_color = 0;

    public static final int ShadowLayout_shadow_layout_blur = 1;

    public static final int ShadowLayout_shadow_layout_color = 2;

    public static final int ShadowLayout_shadow_layout_offsetX = 3;

    public static final int ShadowLayout_shadow_layout_offsetY = 4;

    public static final int ShadowLayout_shadow_layout_radius = 5;
  }

  public static final class xml {
    private xml() {}

    public static final int bridge_preferences = 0x7f130000;

    public static final int file_paths = 0x7f130001;

    public static final int preferences = 0x7f130003;
  }
}
