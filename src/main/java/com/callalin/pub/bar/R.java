package com.callalin.pub.bar;

public final class R {
	private R() {}

	public static final class bool {
		private bool() {}

		public static final int abc_action_bar_embed_tabs = 2130903040;
	}

	public static final class color {
		private color() {}

		public static final int notification_action_color_filter = 2130968722;
		public static final int notification_icon_bg_color = 2130968723;
		public static final int notification_material_background_media_default_color = 2130968724;
		public static final int primary_text_default_material_dark = 2130968755;
		public static final int ripple_material_light = 2130968761;
		public static final int secondary_text_default_material_dark = 2130968766;
		public static final int secondary_text_default_material_light = 2130968767;
	}

	public static final class dimen {
		private dimen() {}

		public static final int compat_button_inset_horizontal_material = 2131034346;
		public static final int compat_button_inset_vertical_material = 2131034347;
		public static final int compat_button_padding_horizontal_material = 2131034348;
		public static final int compat_button_padding_vertical_material = 2131034349;
		public static final int compat_control_corner_material = 2131034350;
		public static final int notification_action_icon_size = 2131034540;
		public static final int notification_action_text_size = 2131034541;
		public static final int notification_big_circle_margin = 2131034542;
		public static final int notification_content_margin_start = 2131034543;
		public static final int notification_large_icon_height = 2131034544;
		public static final int notification_large_icon_width = 2131034545;
		public static final int notification_main_column_padding_top = 2131034546;
		public static final int notification_media_narrow_margin = 2131034547;
		public static final int notification_right_icon_size = 2131034548;
		public static final int notification_right_side_padding_top = 2131034549;
		public static final int notification_small_icon_background_padding = 2131034550;
		public static final int notification_small_icon_size_as_large = 2131034551;
		public static final int notification_subtext_size = 2131034552;
		public static final int notification_top_pad = 2131034553;
		public static final int notification_top_pad_large_text = 2131034554;
	}

	public static final class drawable {
		private drawable() {}

		public static final int notification_action_background = 2131100139;
		public static final int notification_bg = 2131100140;
		public static final int notification_bg_low = 2131100141;
		public static final int notification_bg_low_normal = 2131100142;
		public static final int notification_bg_low_pressed = 2131100143;
		public static final int notification_bg_normal = 2131100144;
		public static final int notification_bg_normal_pressed = 2131100145;
		public static final int notification_icon_background = 2131100146;
		public static final int notification_template_icon_bg = 2131100147;
		public static final int notification_template_icon_low_bg = 2131100148;
		public static final int notification_tile_bg = 2131100149;
		public static final int notify_panel_notification_icon_bg = 2131100150;
	}

	public static final class id {
		private id() {}

		public static final int action0 = 2131165219;
		public static final int action_container = 2131165227;
		public static final int action_divider = 2131165229;
		public static final int action_image = 2131165230;
		public static final int action_text = 2131165236;
		public static final int actions = 2131165237;
		public static final int async = 2131165271;
		public static final int blocking = 2131165295;
		public static final int cancel_action = 2131165334;
		public static final int chronometer = 2131165345;
		public static final int end_padder = 2131165436;
		public static final int forever = 2131165458;
		public static final int icon = 2131165495;
		public static final int icon_group = 2131165497;
		public static final int info = 2131165508;
		public static final int italic = 2131165510;
		public static final int line1 = 2131165528;
		public static final int line3 = 2131165529;
		public static final int media_actions = 2131165550;
		public static final int normal = 2131165596;
		public static final int notification_background = 2131165600;
		public static final int notification_main_column = 2131165601;
		public static final int notification_main_column_container = 2131165602;
		public static final int right_icon = 2131165751;
		public static final int right_side = 2131165752;
		public static final int status_bar_latest_event_content = 2131165811;
		public static final int text = 2131165826;
		public static final int text2 = 2131165827;
		public static final int time = 2131165836;
		public static final int title = 2131165837;
	}

	public static final class integer {
		private integer() {}

		public static final int cancel_button_image_alpha = 2131230723;
		public static final int google_play_services_version = 2131230729;
		public static final int status_bar_notification_info_maxnum = 2131230732;
	}

	public static final class layout {
		private layout() {}

		public static final int notification_action = 2131296386;
		public static final int notification_action_tombstone = 2131296387;
		public static final int notification_media_action = 2131296388;
		public static final int notification_media_cancel_action = 2131296389;
		public static final int notification_template_big_media = 2131296390;
		public static final int notification_template_big_media_custom = 2131296391;
		public static final int notification_template_big_media_narrow = 2131296392;
		public static final int notification_template_big_media_narrow_custom = 2131296393;
		public static final int notification_template_custom_big = 2131296394;
		public static final int notification_template_icon_group = 2131296395;
		public static final int notification_template_lines_media = 2131296396;
		public static final int notification_template_media = 2131296397;
		public static final int notification_template_media_custom = 2131296398;
		public static final int notification_template_part_chronometer = 2131296399;
		public static final int notification_template_part_time = 2131296400;
	}

	public static final class string {
		private string() {}

		public static final int common_google_play_services_unknown_issue = 2131492966;
		public static final int status_bar_notification_info_overflow = 2131493471;
	}

	public static final class style {
		private style() {}

		public static final int TextAppearance_Compat_Notification = 2131558663;
		public static final int TextAppearance_Compat_Notification_Info = 2131558664;
		public static final int TextAppearance_Compat_Notification_Info_Media = 2131558665;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131558666;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558667;
		public static final int TextAppearance_Compat_Notification_Media = 2131558668;
		public static final int TextAppearance_Compat_Notification_Time = 2131558669;
		public static final int TextAppearance_Compat_Notification_Time_Media = 2131558670;
		public static final int TextAppearance_Compat_Notification_Title = 2131558671;
		public static final int TextAppearance_Compat_Notification_Title_Media = 2131558672;
		public static final int Widget_Compat_NotificationActionContainer = 2131558789;
		public static final int Widget_Compat_NotificationActionText = 2131558790;
	}

	public static final class attr {
		private attr() {}

		public static final int font = 2130837673;
		public static final int fontProviderAuthority = 2130837675;
		public static final int fontProviderCerts = 2130837676;
		public static final int fontProviderFetchStrategy = 2130837677;
		public static final int fontProviderFetchTimeout = 2130837678;
		public static final int fontProviderPackage = 2130837679;
		public static final int fontProviderQuery = 2130837680;
		public static final int fontStyle = 2130837681;
		public static final int fontWeight = 2130837682;
	}

	public static final class styleable {
		private styleable() {}

		public static final int[] FontFamily = {
			2130837675, 2130837676, 2130837677, 2130837678, 2130837679, 2130837680
		};
		public static final int[] FontFamilyFont = {
			16844082, 16844083, 16844095, 2130837673, 2130837681, 2130837682
		};
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_font = 3;
		public static final int FontFamilyFont_fontStyle = 4;
		public static final int FontFamilyFont_fontWeight = 5;
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
	}
}
