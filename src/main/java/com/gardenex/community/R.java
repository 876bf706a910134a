package com.gardenex.community;

public final class R {
	public static final class mipmap {
		public static final int ic_launcher = 0x7f020000;
	}

	public static final class drawable {
		public static final int ic_doc_round = 0x7f010010;
		public static final int ic_close_round = 0x7f01000e;
		public static final int ic_user_round = 0x7f01001d;
		public static final int ic_friend_mail = 0x7f010013;
		public static final int ic_key_round = 0x7f01001b;
		public static final int ic_lock_round = 0x7f01001c;
		public static final int ic_hall_account = 0x7f010052;
		public static final int ic_hall_game_directory = 0x7f010053;
		public static final int ic_hall_friends = 0x7f010019;
		public static final int ic_hall_game_new = 0x7f01001a;
		public static final int ic_hall_game_redalert = 0x7f010054;
		public static final int ic_hall_announcements = 0x7f010080;
		public static final int ic_hall_settings = 0x7f010081;
		public static final int ic_hall_menu_info = 0x7f010069;
		public static final int ic_game_hall_launcher_mark = 0x7f010015;
		public static final int ic_game_hall_launcher_tile = 0x7f010016;
		public static final int ic_game_hall_tile = 0x7f010018;
		public static final int ic_game_hall_mark = 0x7f010017;
		public static final int ic_game_hall_backdrop = 0x7f010014;
		public static final int ic_chevron_round = 0x7f01000d;
		public static final int ic_eye_open = 0x7f010012;
		public static final int ic_eye_closed = 0x7f010011;
		public static final int ic_dialog_close = 0x7f01000f;
		public static final int login_game_world = 0x7f01001e;
		public static final int login_jianghu_sunset = 0x7f01001f;
		public static final int hall_promotion_sunshine_farm = 0x7f01005f;
		public static final int avatar_classic_01 = 0x7f010055;
		public static final int avatar_classic_02 = 0x7f010056;
		public static final int avatar_classic_03 = 0x7f010057;
		public static final int avatar_classic_04 = 0x7f010058;
		public static final int avatar_classic_05 = 0x7f010059;
		public static final int avatar_classic_06 = 0x7f01005a;
		public static final int avatar_classic_07 = 0x7f01005b;
		public static final int avatar_classic_08 = 0x7f01005c;
		public static final int avatar_classic_09 = 0x7f01005d;
		public static final int avatar_classic_10 = 0x7f01005e;
		public static final int ic_game_relief_racing = 0x7f010064;
		public static final int ic_game_relief_dragon = 0x7f010062;
		public static final int ic_game_relief_swords = 0x7f010067;
		public static final int ic_game_relief_shield = 0x7f010065;
		public static final int ic_game_relief_chess = 0x7f010061;
		public static final int ic_game_relief_pool = 0x7f010063;
		public static final int ic_game_relief_sunflower = 0x7f010066;
		public static final int ic_game_relief_cards = 0x7f010060;
		public static final int ic_hall_game_hot = 0x7f010068;
		public static final int zydt_emoji_picker = 0x7f01006a;
	}

	public static final class xml {
		public static final int network_security_config = 0x7f040000;
	}

	public static final class string {
		public static final int app_name = 0x7f030000;
	}
}
