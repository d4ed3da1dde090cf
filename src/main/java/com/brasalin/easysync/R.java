package com.brasalin.easysync;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050002;

    public static int ic_launcher_background = 0x7f050005;

    public static int purple_200 = 0x7f050008;

    public static int purple_500 = 0x7f050009;

    public static int purple_700 = 0x7f05000a;

    public static int teal_200 = 0x7f05000b;

    public static int teal_700 = 0x7f05000c;

    public static int white = 0x7f05000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_round = 0x7f0b0001;
  }

  public static final class plurals {
    private plurals() {}

    public static int home_trial_days_left = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f0d0000;

    public static int advanced_sync_settings_activity_help = 0x7f0d0001;

    public static int advanced_sync_settings_activity_title = 0x7f0d0002;

    public static int dav_settings_activity_title = 0x7f0d000e;

    public static int dav_settings_hide_password = 0x7f0d000f;

    public static int dav_settings_password = 0x7f0d0010;

    public static int dav_settings_remote_not_empty = 0x7f0d0011;

    public static int dav_settings_remote_path = 0x7f0d0012;

    public static int dav_settings_save = 0x7f0d0013;

    public static int dav_settings_save_anyway = 0x7f0d0014;

    public static int dav_settings_show_password = 0x7f0d0015;

    public static int dav_settings_title = 0x7f0d0016;

    public static int dav_settings_url_insecure = 0x7f0d0017;

    public static int dav_settings_username = 0x7f0d0018;

    public static int flavored_app_name = 0x7f0d001c;

    public static int home_action_sync_now = 0x7f0d001d;

    public static int home_action_sync_now_initial_start = 0x7f0d001e;

    public static int home_action_sync_now_initial_start_hint = 0x7f0d001f;

    public static int home_dav_status_connected = 0x7f0d0020;

    public static int home_dav_status_loading = 0x7f0d0021;

    public static int home_dav_status_not_configured = 0x7f0d0022;

    public static int home_dav_status_not_connected = 0x7f0d0023;

    public static int home_files_local = 0x7f0d0024;

    public static int home_files_not_running_prefix = 0x7f0d0025;

    public static int home_files_synced = 0x7f0d0026;

    public static int home_permissions_action_fix = 0x7f0d0027;

    public static int home_permissions_granted = 0x7f0d0028;

    public static int home_permissions_missing = 0x7f0d0029;

    public static int home_sync_running = 0x7f0d002a;

    public static int home_sync_syncing = 0x7f0d002b;

    public static int home_trial_over = 0x7f0d002c;

    public static int notification_channel_id = 0x7f0d006a;

    public static int notification_missing_permissions_text = 0x7f0d006b;

    public static int notification_missing_permissions_title = 0x7f0d006c;

    public static int notification_sync_error_text = 0x7f0d006d;

    public static int notification_sync_error_title = 0x7f0d006e;

    public static int notification_trial_over_text = 0x7f0d006f;

    public static int notification_trial_over_title = 0x7f0d0070;

    public static int permissions_activity_title = 0x7f0d0071;

    public static int permissions_doze_button = 0x7f0d0072;

    public static int permissions_doze_text = 0x7f0d0073;

    public static int permissions_files_button = 0x7f0d0074;

    public static int permissions_files_text = 0x7f0d0075;

    public static int permissions_hibernation_button = 0x7f0d0076;

    public static int permissions_hibernation_text_11 = 0x7f0d0077;

    public static int permissions_hibernation_text_12 = 0x7f0d0078;

    public static int permissions_hibernation_text_13 = 0x7f0d0079;

    public static int permissions_hibernation_text_15 = 0x7f0d007a;

    public static int permissions_next = 0x7f0d007b;

    public static int permissions_notifications_button = 0x7f0d007c;

    public static int permissions_notifications_text = 0x7f0d007d;

    public static int permissions_old_files_button = 0x7f0d007e;

    public static int permissions_old_files_text = 0x7f0d007f;

    public static int permissions_welcome = 0x7f0d0080;

    public static int sync_errors_activity_no_error = 0x7f0d008a;

    public static int sync_errors_activity_title = 0x7f0d008b;

    public static int sync_settings_activity_title = 0x7f0d008c;

    public static int sync_settings_advanced = 0x7f0d008d;

    public static int sync_settings_conflicts_desc = 0x7f0d008e;

    public static int sync_settings_conflicts_not_recommended = 0x7f0d008f;

    public static int sync_settings_conflicts_strategy_ignore = 0x7f0d0090;

    public static int sync_settings_conflicts_strategy_keep_local = 0x7f0d0091;

    public static int sync_settings_conflicts_strategy_keep_remote = 0x7f0d0092;

    public static int sync_settings_conflicts_title = 0x7f0d0093;

    public static int sync_settings_on_battery_desc = 0x7f0d0094;

    public static int sync_settings_on_battery_title = 0x7f0d0095;

    public static int sync_settings_on_cellular_desc = 0x7f0d0096;

    public static int sync_settings_on_cellular_title = 0x7f0d0097;

    public static int sync_settings_title = 0x7f0d0098;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f0e000a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int locales_config = 0x7f100002;

    public static int network_security_config = 0x7f100003;
  }
}
