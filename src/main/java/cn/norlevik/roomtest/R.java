package cn.norlevik.roomtest;

/** Automatically generated resource IDs. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7F010000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7F020000;
    public static int ui_24_hour_test_membership_active = 0x7F020001;
    public static int ui_2_players_50_spaces_first_10_free = 0x7F020002;
    public static int ui_2_players_50_spaces_members_only = 0x7F020003;
    public static int ui_4_players_3_rings_100_spaces_members_only
         = 0x7F020004;
    public static int ui_a_player_left_the_room = 0x7F020005;
    public static int ui_account_recovery_code = 0x7F020006;
    public static int ui_back = 0x7F020007;
    public static int ui_back_home = 0x7F020008;
    public static int ui_back_to_sign_in = 0x7F020009;
    public static int ui_board_advanced = 0x7F02000A;
    public static int ui_board_beginner = 0x7F02000B;
    public static int ui_board_confirm_rule = 0x7F02000C;
    public static int ui_board_finish = 0x7F02000D;
    public static int ui_board_four = 0x7F02000E;
    public static int ui_board_four_route = 0x7F02000F;
    public static int ui_board_jump_rule = 0x7F020010;
    public static int ui_board_paired_route = 0x7F020011;
    public static int ui_board_positions = 0x7F020012;
    public static int ui_board_start = 0x7F020013;
    public static int ui_both_players_roll_the_higher_roll_chooses_first_or_second_move_by_the_die_re
         = 0x7F020014;
    public static int ui_cancel = 0x7F020015;
    public static int ui_cancel_ready = 0x7F020016;
    public static int ui_choose_a_board_and_invite_friends = 0x7F020017;
    public static int ui_choose_die_result = 0x7F020018;
    public static int ui_choose_how_to_play_then_share_your_room_code
         = 0x7F020019;
    public static int ui_close = 0x7F02001A;
    public static int ui_close_action = 0x7F02001B;
    public static int ui_complete_your_action = 0x7F02001C;
    public static int ui_confirm = 0x7F02001D;
    public static int ui_connect = 0x7F02001E;
    public static int ui_connecting = 0x7F02001F;
    public static int ui_connecting_to_rooms = 0x7F020020;
    public static int ui_connection_lost_reconnecting = 0x7F020021;
    public static int ui_copy_code = 0x7F020022;
    public static int ui_create_an_account = 0x7F020023;
    public static int ui_create_room = 0x7F020024;
    public static int ui_create_this_room = 0x7F020025;
    public static int ui_die_value = 0x7F020026;
    public static int ui_display_language = 0x7F020027;
    public static int ui_done = 0x7F020028;
    public static int ui_each_player_needs_membership_for_full_beginner_advanced_and_four_player_game
         = 0x7F020029;
    public static int ui_each_player_needs_membership_for_this_room
         = 0x7F02002A;
    public static int ui_each_player_needs_test_membership_before_you_can_start
         = 0x7F02002B;
    public static int ui_empty = 0x7F02002C;
    public static int ui_enable_timer = 0x7F02002D;
    public static int ui_enter_a_valid_server_address = 0x7F02002E;
    public static int ui_enter_six_digits = 0x7F02002F;
    public static int ui_enter_your_friend_s_room_code = 0x7F020030;
    public static int ui_everyone_needs_their_own_membership_for_this_board
         = 0x7F020031;
    public static int ui_everyone_rolls_for_order_the_highest_goes_first_move_by_the_die_result_the_o
         = 0x7F020032;
    public static int ui_flying_chess = 0x7F020033;
    public static int ui_follow_system = 0x7F020034;
    public static int ui_forgot_password = 0x7F020035;
    public static int ui_four_player_flying_chess = 0x7F020036;
    public static int ui_four_players = 0x7F020037;
    public static int ui_free = 0x7F020038;
    public static int ui_game_complete = 0x7F020039;
    public static int ui_get_test_membership_free = 0x7F02003A;
    public static int ui_host = 0x7F02003B;
    public static int ui_i_go_first = 0x7F02003C;
    public static int ui_i_go_second = 0x7F02003D;
    public static int ui_incorrect_recovery_code = 0x7F02003E;
    public static int ui_incorrect_test_invite_code = 0x7F02003F;
    public static int ui_incorrect_username_or_password = 0x7F020040;
    public static int ui_it_is_not_your_turn_yet = 0x7F020041;
    public static int ui_join_room = 0x7F020042;
    public static int ui_join_this_room = 0x7F020043;
    public static int ui_landing_action_opens_automatically = 0x7F020044;
    public static int ui_language_personal = 0x7F020045;
    public static int ui_leave = 0x7F020046;
    public static int ui_leave_room = 0x7F020047;
    public static int ui_leave_your_current_room_first = 0x7F020048;
    public static int ui_leaving_ends_this_game_for_everyone = 0x7F020049;
    public static int ui_member = 0x7F02004A;
    public static int ui_members_only = 0x7F02004B;
    public static int ui_membership = 0x7F02004C;
    public static int ui_move_by_the_number_you_roll = 0x7F02004D;
    public static int ui_moving = 0x7F02004E;
    public static int ui_new_password_8_characters = 0x7F02004F;
    public static int ui_next_die_result = 0x7F020050;
    public static int ui_no_active_room = 0x7F020051;
    public static int ui_not_ready = 0x7F020052;
    public static int ui_open_seat = 0x7F020053;
    public static int ui_password = 0x7F020054;
    public static int ui_password_8_characters = 0x7F020055;
    public static int ui_pause = 0x7F020056;
    public static int ui_play_again = 0x7F020057;
    public static int ui_player = 0x7F020058;
    public static int ui_ready = 0x7F020059;
    public static int ui_recovery_code = 0x7F02005A;
    public static int ui_register = 0x7F02005B;
    public static int ui_register_and_sign_in = 0x7F02005C;
    public static int ui_remote = 0x7F02005D;
    public static int ui_remote_games_sync_moves_and_use_the_original_board_tasks
         = 0x7F02005E;
    public static int ui_remote_play_original_board_tasks = 0x7F02005F;
    public static int ui_reset = 0x7F020060;
    public static int ui_reset_and_sign_in = 0x7F020061;
    public static int ui_reset_your_password = 0x7F020062;
    public static int ui_resume = 0x7F020063;
    public static int ui_resume_move = 0x7F020064;
    public static int ui_resume_my_room = 0x7F020065;
    public static int ui_roll_again = 0x7F020066;
    public static int ui_roll_dice = 0x7F020067;
    public static int ui_roll_for_order = 0x7F020068;
    public static int ui_roll_for_turn_order = 0x7F020069;
    public static int ui_roll_once_the_highest_goes_first = 0x7F02006A;
    public static int ui_rolled_value = 0x7F02006B;
    public static int ui_room_code = 0x7F02006C;
    public static int ui_room_code_copied = 0x7F02006D;
    public static int ui_room_code_value = 0x7F02006E;
    public static int ui_room_ended = 0x7F02006F;
    public static int ui_room_is_full = 0x7F020070;
    public static int ui_room_not_found = 0x7F020071;
    public static int ui_room_test_server = 0x7F020072;
    public static int ui_room_value_partner_value = 0x7F020073;
    public static int ui_rules = 0x7F020074;
    public static int ui_save_this_code_to_reset_a_forgotten_password
         = 0x7F020075;
    public static int ui_saved_roll_value_continue_once_everyone_is_a_member
         = 0x7F020076;
    public static int ui_seat_1_s_partner = 0x7F020077;
    public static int ui_seat_value = 0x7F020078;
    public static int ui_seat_value_at_value = 0x7F020079;
    public static int ui_server_address = 0x7F02007A;
    public static int ui_service_unavailable_check_your_connection_and_try_again
         = 0x7F02007B;
    public static int ui_settings = 0x7F02007C;
    public static int ui_share_the_room_code_and_wait_for_friends
         = 0x7F02007D;
    public static int ui_sign_in = 0x7F02007E;
    public static int ui_sign_in_again = 0x7F02007F;
    public static int ui_sign_out = 0x7F020080;
    public static int ui_signed_in_value = 0x7F020081;
    public static int ui_skip = 0x7F020082;
    public static int ui_skip_this_action = 0x7F020083;
    public static int ui_start = 0x7F020084;
    public static int ui_start_game = 0x7F020085;
    public static int ui_stay = 0x7F020086;
    public static int ui_still_waiting_for_other_players = 0x7F020087;
    public static int ui_test_invite_code = 0x7F020088;
    public static int ui_test_server_address = 0x7F020089;
    public static int ui_the_first_10_spaces_are_free_full_play_requires_membership_for_all
         = 0x7F02008A;
    public static int ui_the_higher_roll_chooses_first_or_second = 0x7F02008B;
    public static int ui_the_highest_roll_tied_roll_again = 0x7F02008C;
    public static int ui_the_host_can_start_once_everyone_is_ready
         = 0x7F02008D;
    public static int ui_the_room_changed_try_again = 0x7F02008E;
    public static int ui_this_room_has_already_started = 0x7F02008F;
    public static int ui_this_username_is_taken = 0x7F020090;
    public static int ui_time_up = 0x7F020091;
    public static int ui_timer = 0x7F020092;
    public static int ui_together = 0x7F020093;
    public static int ui_too_many_attempts_try_again_shortly = 0x7F020094;
    public static int ui_turn_value = 0x7F020095;
    public static int ui_two_advanced = 0x7F020096;
    public static int ui_two_beginner = 0x7F020097;
    public static int ui_two_player_flying_chess = 0x7F020098;
    public static int ui_use_3_20_letters_numbers_or_underscores
         = 0x7F020099;
    public static int ui_use_a_password_of_8_72_characters = 0x7F02009A;
    public static int ui_use_the_six_digit_code = 0x7F02009B;
    public static int ui_use_your_own_account_to_join_friends = 0x7F02009C;
    public static int ui_username = 0x7F02009D;
    public static int ui_value_completed_value_skipped = 0x7F02009E;
    public static int ui_value_reached_the_finish = 0x7F02009F;
    public static int ui_value_s_action = 0x7F0200A0;
    public static int ui_value_s_turn = 0x7F0200A1;
    public static int ui_value_value = 0x7F0200A2;
    public static int ui_view_action = 0x7F0200A3;
    public static int ui_waiting_for_other_players_to_roll = 0x7F0200A4;
    public static int ui_waiting_for_value = 0x7F0200A5;
    public static int ui_waiting_for_value_to_choose = 0x7F0200A6;
    public static int ui_you = 0x7F0200A7;
    public static int ui_you_are_a_member_other_players_need_their_own_membership
         = 0x7F0200A8;
    public static int ui_you_are_not_in_this_room = 0x7F0200A9;
    public static int ui_your_seat_will_be_freed = 0x7F0200AA;
    public static int ui_your_turn = 0x7F0200AB;
  }

  public static final class style {
    private style() {}

    public static int ChessTheme = 0x7F030000;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config = 0x7F040000;
  }
}
