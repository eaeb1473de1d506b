package com.platform.devicesync;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f030002;
    public static int purple_200 = 0x7f030007;
    public static int purple_500 = 0x7f030008;
    public static int purple_700 = 0x7f030009;
    public static int teal_200 = 0x7f03000a;
    public static int teal_700 = 0x7f03000b;
    public static int white = 0x7f03000e;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f050007;
    public static int ic_launcher_foreground = 0x7f050008;

    private drawable() {}
  }

  public static final class mipmap {
    public static int meldera = 0x7f090000;
    public static int ic_launcher = 0x7f090001;
    public static int ic_launcher_round = 0x7f090002;

    private mipmap() {}
  }

  public static final class string {
    public static int already_in_call = 0x7f0b0000;
    public static int answer = 0x7f0b0002;
    public static int answering = 0x7f0b0003;
    public static int app_name = 0x7f0b0004;
    public static int audio_mode_mismatch = 0x7f0b0006;
    public static int audio_policy_restart_applying_message = 0x7f0b0007;
    public static int audio_policy_restart_message = 0x7f0b0008;
    public static int audio_policy_restart_permission_required_message = 0x7f0b0009;
    public static int cabinet_apply_next_call = 0x7f0b000a;
    public static int cabinet_billing_status = 0x7f0b000b;
    public static int cabinet_close = 0x7f0b000c;
    public static int cabinet_config_version = 0x7f0b000d;
    public static int cabinet_confirm = 0x7f0b000e;
    public static int cabinet_encryption_notice = 0x7f0b000f;
    public static int cabinet_error_active_invite_exists = 0x7f0b0010;
    public static int cabinet_error_admin_required = 0x7f0b0011;
    public static int cabinet_error_admin_slot_reprovision_forbidden = 0x7f0b0012;
    public static int cabinet_error_conflict = 0x7f0b0013;
    public static int cabinet_error_generic = 0x7f0b0014;
    public static int cabinet_error_malformed = 0x7f0b0015;
    public static int cabinet_error_network = 0x7f0b0016;
    public static int cabinet_error_no_free_slots = 0x7f0b0017;
    public static int cabinet_error_session_expired = 0x7f0b0018;
    public static int cabinet_error_slot_not_claimed = 0x7f0b0019;
    public static int cabinet_family_name = 0x7f0b001a;
    public static int cabinet_family_section = 0x7f0b001b;
    public static int cabinet_invite_button = 0x7f0b001c;
    public static int cabinet_invite_title = 0x7f0b001d;
    public static int cabinet_member_name = 0x7f0b001e;
    public static int cabinet_members_section = 0x7f0b001f;
    public static int cabinet_no_changes = 0x7f0b0020;
    public static int cabinet_noise_reduction = 0x7f0b0021;
    public static int cabinet_noise_reduction_gentle = 0x7f0b0022;
    public static int cabinet_noise_reduction_none = 0x7f0b0023;
    public static int cabinet_noise_reduction_normal = 0x7f0b0024;
    public static int cabinet_noise_reduction_strong = 0x7f0b0025;
    public static int cabinet_open_button = 0x7f0b0026;
    public static int cabinet_open_web_login = 0x7f0b0147;
    public static int cabinet_palette = 0x7f0b0027;
    public static int cabinet_palette_default = 0x7f0b0028;
    public static int cabinet_palette_dracula = 0x7f0b0029;
    public static int cabinet_palette_gruvbox = 0x7f0b002a;
    public static int cabinet_palette_hc_day = 0x7f0b002b;
    public static int cabinet_palette_hc_night = 0x7f0b002c;
    public static int cabinet_palette_lavender = 0x7f0b002d;
    public static int cabinet_palette_nordic = 0x7f0b002e;
    public static int cabinet_palette_solarized = 0x7f0b002f;
    public static int cabinet_plan_name = 0x7f0b0030;
    public static int cabinet_qr_expires = 0x7f0b0031;
    public static int cabinet_qr_save = 0x7f0b0032;
    public static int cabinet_qr_save_failed = 0x7f0b0033;
    public static int cabinet_qr_saved = 0x7f0b0034;
    public static int cabinet_qr_share = 0x7f0b0035;
    public static int cabinet_qr_share_failed = 0x7f0b0036;
    public static int cabinet_qr_warning = 0x7f0b0037;
    public static int cabinet_refresh = 0x7f0b0038;
    public static int cabinet_reprovision_button = 0x7f0b0039;
    public static int cabinet_reprovision_confirm_message = 0x7f0b003a;
    public static int cabinet_reprovision_confirm_title = 0x7f0b003b;
    public static int cabinet_reprovision_title = 0x7f0b003c;
    public static int cabinet_save = 0x7f0b003d;
    public static int cabinet_saved = 0x7f0b003e;
    public static int cabinet_saved_phone_wins = 0x7f0b003f;
    public static int cabinet_saving = 0x7f0b0040;
    public static int cabinet_slot_admin = 0x7f0b0041;
    public static int cabinet_slot_claimed = 0x7f0b0042;
    public static int cabinet_slot_free = 0x7f0b0043;
    public static int cabinet_slot_title = 0x7f0b0044;
    public static int cabinet_sound_quality = 0x7f0b0045;
    public static int cabinet_sound_quality_economy = 0x7f0b0046;
    public static int cabinet_sound_quality_high = 0x7f0b0047;
    public static int cabinet_sound_quality_standard = 0x7f0b0048;
    public static int cabinet_title = 0x7f0b0049;
    public static int call_channel_name = 0x7f0b004a;
    public static int call_dropped_connection_error = 0x7f0b004b;
    public static int call_error_channel_name = 0x7f0b004c;
    public static int call_service_ready = 0x7f0b0054;
    public static int call_service_unavailable_wait = 0x7f0b0055;
    public static int call_setup_failed_unstable = 0x7f0b0056;
    public static int call_status_calling = 0x7f0b0057;
    public static int call_status_dialing = 0x7f0b0058;
    public static int call_unavailable_service_wait = 0x7f0b0059;
    public static int camera_permission_required = 0x7f0b005a;
    public static int cancel = 0x7f0b005b;
    public static int cancel_upper = 0x7f0b005c;
    public static int check_now = 0x7f0b005d;
    public static int clear_data_confirm_message = 0x7f0b005e;
    public static int clear_data_confirm_no = 0x7f0b005f;
    public static int clear_data_confirm_title = 0x7f0b0060;
    public static int clear_data_confirm_yes = 0x7f0b0061;
    public static int connection_connecting = 0x7f0b0064;
    public static int connection_ready = 0x7f0b0065;
    public static int debug_report_button = 0x7f0b0066;
    public static int debug_report_description = 0x7f0b0067;
    public static int debug_report_failed_message = 0x7f0b0068;
    public static int debug_report_failed_title = 0x7f0b0069;
    public static int debug_report_payload_notice = 0x7f0b006a;
    public static int debug_report_placeholder = 0x7f0b006b;
    public static int debug_report_provisioning_required = 0x7f0b006c;
    public static int debug_report_save_file = 0x7f0b006d;
    public static int debug_report_send_error = 0x7f0b006e;
    public static int debug_report_sent = 0x7f0b006f;
    public static int debug_report_title = 0x7f0b0070;
    public static int device_deactivated_default = 0x7f0b0074;
    public static int enable = 0x7f0b0076;
    public static int end_call = 0x7f0b0077;
    public static int error_label = 0x7f0b0078;
    public static int error_short = 0x7f0b0079;
    public static int fgs_microphone_unavailable = 0x7f0b007a;
    public static int file_save_error_toast = 0x7f0b007b;
    public static int file_saved_toast = 0x7f0b007c;
    public static int import_qr_from_gallery = 0x7f0b007d;
    public static int incoming_call_from = 0x7f0b007f;
    public static int later = 0x7f0b0081;
    public static int launcher_name = 0x7f0b0082;
    public static int legacy_runtime_removal_message = 0x7f0b0083;
    public static int legacy_runtime_removal_title = 0x7f0b0084;
    public static int mic_access_message = 0x7f0b00c7;
    public static int mic_access_title = 0x7f0b00c8;
    public static int mic_permission_required = 0x7f0b00c9;
    public static int network_probes_auto_refresh = 0x7f0b00cb;
    public static int network_probes_button = 0x7f0b00cc;
    public static int network_probes_channel_error = 0x7f0b00cd;
    public static int network_probes_channel_ok = 0x7f0b00ce;
    public static int network_probes_connection_ready = 0x7f0b00cf;
    public static int network_probes_connection_ready_note = 0x7f0b00d0;
    public static int network_probes_core_timeout = 0x7f0b00d1;
    public static int network_probes_endpoints = 0x7f0b00d2;
    public static int network_probes_entry = 0x7f0b00d3;
    public static int network_probes_entry_unknown = 0x7f0b00d4;
    public static int network_probes_file_saved = 0x7f0b00d5;
    public static int network_probes_ingress = 0x7f0b00d6;
    public static int network_probes_interval_minutes = 0x7f0b00d7;
    public static int network_probes_last_manual_check = 0x7f0b00d8;
    public static int network_probes_no_manual_data = 0x7f0b00d9;
    public static int network_probes_no_samples = 0x7f0b00da;
    public static int network_probes_probe_error = 0x7f0b00db;
    public static int network_probes_report_title = 0x7f0b00dc;
    public static int network_probes_retry_later = 0x7f0b00dd;
    public static int network_probes_retry_soon_note = 0x7f0b00de;
    public static int network_probes_save_error = 0x7f0b00df;
    public static int network_probes_send_if_tunnel_not_up = 0x7f0b00e0;
    public static int network_probes_socks_ready = 0x7f0b00e1;
    public static int network_probes_tap_check_now = 0x7f0b00e2;
    public static int network_probes_title = 0x7f0b00e3;
    public static int network_probes_tunnel_not_ready = 0x7f0b00e4;
    public static int new_settings_title = 0x7f0b00e5;
    public static int note_short = 0x7f0b00e7;
    public static int notification_title_hotline = 0x7f0b00e8;
    public static int ok = 0x7f0b00e9;
    public static int presence_busy = 0x7f0b00ea;
    public static int presence_offline = 0x7f0b00eb;
    public static int presence_unreachable = 0x7f0b00ec;
    public static int provisioning_decode_image_error = 0x7f0b00ed;
    public static int provisioning_error_generic = 0x7f0b00ee;
    public static int provisioning_error_missing_bootstrap = 0x7f0b00ef;
    public static int provisioning_error_qr_expired = 0x7f0b00f0;
    public static int provisioning_error_qr_invalid_signature = 0x7f0b00f1;
    public static int provisioning_error_signaling_unavailable = 0x7f0b00f2;
    public static int provisioning_no_connection = 0x7f0b00f3;
    public static int provisioning_qr_not_found = 0x7f0b00f4;
    public static int provisioning_qr_read_error = 0x7f0b00f5;
    public static int provisioning_qr_scan_canceled = 0x7f0b00f6;
    public static int provisioning_scan_prompt = 0x7f0b00f7;
    public static int provisioning_status_connecting_lobby = 0x7f0b00f8;
    public static int provisioning_status_exchanging_token = 0x7f0b00f9;
    public static int provisioning_status_generic = 0x7f0b00fa;
    public static int provisioning_status_processing_image = 0x7f0b00fb;
    public static int provisioning_status_ready = 0x7f0b00fc;
    public static int provisioning_status_restarting_vpn = 0x7f0b00fd;
    public static int provisioning_status_saving = 0x7f0b00fe;
    public static int provisioning_status_syncing_entry_policy = 0x7f0b00ff;
    public static int provisioning_status_validating = 0x7f0b0100;
    public static int provisioning_title = 0x7f0b0101;
    public static int provisioning_vpn_permission_required = 0x7f0b0102;
    public static int quick_call_button = 0x7f0b0103;
    public static int readiness_call_error = 0x7f0b0106;
    public static int readiness_mic_busy = 0x7f0b0107;
    public static int readiness_mic_probe_failed = 0x7f0b0108;
    public static int readiness_network_error = 0x7f0b0109;
    public static int readiness_runtime_not_bound = 0x7f0b010a;
    public static int readiness_runtime_restart_failed = 0x7f0b010b;
    public static int reject = 0x7f0b010c;
    public static int remove = 0x7f0b010d;
    public static int restart = 0x7f0b010e;
    public static int retry = 0x7f0b010f;
    public static int role_daughter = 0x7f0b0110;
    public static int role_mama = 0x7f0b0111;
    public static int role_neighbors = 0x7f0b0112;
    public static int role_papa = 0x7f0b0113;
    public static int role_son = 0x7f0b0114;
    public static int runtime_mic_permission_required_notification = 0x7f0b0117;
    public static int runtime_not_installed = 0x7f0b0119;
    public static int runtime_update_message = 0x7f0b011a;
    public static int runtime_update_required_version = 0x7f0b011b;
    public static int runtime_update_title = 0x7f0b011c;
    public static int save_report = 0x7f0b011d;
    public static int scan_qr = 0x7f0b011e;
    public static int select_role = 0x7f0b011f;
    public static int send = 0x7f0b0121;
    public static int settings_button_label = 0x7f0b0122;
    public static int settings_clear_data = 0x7f0b0123;
    public static int settings_close = 0x7f0b0124;
    public static int settings_title = 0x7f0b0125;
    public static int signal_recovering_retry = 0x7f0b0126;
    public static int speaker_off = 0x7f0b0127;
    public static int speaker_on = 0x7f0b0128;
    public static int status_label = 0x7f0b012d;
    public static int update = 0x7f0b0133;
    public static int update_available_title = 0x7f0b0134;
    public static int update_launch_installer_note = 0x7f0b0135;
    public static int update_now = 0x7f0b0136;
    public static int update_required_message = 0x7f0b0137;
    public static int update_required_title = 0x7f0b0138;
    public static int update_runtime_available = 0x7f0b0139;
    public static int update_version_label = 0x7f0b013a;
    public static int vendor_microphone_blocked = 0x7f0b013b;
    public static int warning_short = 0x7f0b013c;
    public static int web_login_button = 0x7f0b013d;
    public static int web_login_error_expired = 0x7f0b013e;
    public static int web_login_error_generic = 0x7f0b013f;
    public static int web_login_error_invalid_qr = 0x7f0b0140;
    public static int web_login_error_not_provisioned = 0x7f0b0141;
    public static int web_login_failure = 0x7f0b0142;
    public static int web_login_invalid_qr = 0x7f0b0143;
    public static int web_login_scan_prompt = 0x7f0b0144;
    public static int web_login_status_verifying = 0x7f0b0145;
    public static int web_login_success = 0x7f0b0146;

    private string() {}
  }

  public static final class style {
    public static int Theme_HotLine = 0x7f0c000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0e0000;
    public static int data_extraction_rules = 0x7f0e0001;
    public static int family_cabinet_share_paths = 0x7f0e0002;
    public static int file_provider_paths = 0x7f0e0003;

    private xml() {}
  }
}
