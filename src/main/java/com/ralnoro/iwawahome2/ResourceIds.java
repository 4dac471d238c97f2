/*
 * Groups fixed integer resource identifiers by resource kind in nested classes, so code can refer
 * to anims, drawables, integers, strings, styleable attributes and views by constant. The anim and
 * MaskView entries are taken from R; the other values are literals, not looked up by name, so they
 * stay correct only while they match the identifiers in the packaged resources.
 * Styleable entries pair an int array of attribute ids with index constants that give positions
 * within that array.
 */
package com.ralnoro.iwawahome2;

import com.ralnoro.iwawa.iwawahome_lite.R;

public final class ResourceIds {
	/**
	 * Identifiers for the scale-in and scale-out animations.
	 */
	public static final class AnimIds {
		public static final int animation_scale_in = R.anim.animation_scale_in;
		public static final int animation_scale_out = R.anim.animation_scale_out;
	}

	/**
	 * Identifiers for drawables; the code-lock and indicator entries pair a default state with
	 * touched, green or red states.
	 */
	public static final class DrawableIds {
		public static final int bg_toast = 0x7f020059;
		public static final int btn_blue = 0x7f020070;
		public static final int btn_blue_normal = 0x7f020071;
		public static final int btn_blue_pressed = 0x7f020072;
		public static final int btn_code_lock_default_holo = 0x7f020091;
		public static final int btn_code_lock_touched_holo = 0x7f020092;
		public static final int ic_launcher = 0x7f0201e7;
		public static final int ic_tixing1 = 0x7f020227;
		public static final int ic_tixing30 = 0x7f020228;
		public static final int indicator_code_lock_drag_direction_green_up = 0x7f020283;
		public static final int indicator_code_lock_drag_direction_red_up = 0x7f020284;
		public static final int indicator_code_lock_point_area_default_holo = 0x7f020285;
		public static final int indicator_code_lock_point_area_green_holo = 0x7f020286;
		public static final int indicator_code_lock_point_area_red_holo = 0x7f020287;
		public static final int register_code_text = 0x7f0202e7;
		public static final int shape_swidth_child = 0x7f020306;
	}

	/**
	 * Identifier for an integer resource.
	 */
	public static final class IntegerIds {
		public static final int time_prompts = 0x7f0300d3;
	}

	/**
	 * Identifiers for string resources, mostly registration prompts and error messages, plus a few
	 * general labels.
	 */
	public static final class StringIds {
		public static final int app_has_been_blocked = 0x7f07003b;
		public static final int app_name = 0x7f07003c;
		public static final int checking_registration_info = 0x7f0701b7;
		public static final int commit = 0x7f0701b8;
		public static final int connection_time_out = 0x7f0701b9;
		public static final int exit = 0x7f070082;
		public static final int input_product_code_hint = 0x7f0701c3;
		public static final int input_register_code_hint = 0x7f0701c4;
		public static final int input_sn_hint = 0x7f0701c5;
		public static final int internet_register = 0x7f0701c6;
		public static final int mac_null_prompt = 0x7f0701d0;
		public static final int mins = 0x7f0700d3;
		public static final int product_already_registered = 0x7f0701dd;
		public static final int product_code = 0x7f0701de;
		public static final int product_code_empty = 0x7f0701df;
		public static final int re_register = 0x7f0701e0;
		public static final int refresh = 0x7f0701e1;
		public static final int register_code = 0x7f0701e3;
		public static final int register_code_empty = 0x7f0701e4;
		public static final int register_successfully = 0x7f0701e5;
		public static final int registering = 0x7f0701e6;
		public static final int registration_failed = 0x7f0701e7;
		public static final int registration_order_invalid = 0x7f0701e8;
		public static final int registration_order_overdue = 0x7f0701e9;
		public static final int registration_order_overnumber = 0x7f0701ea;
		public static final int skip = 0x7f0701eb;
		public static final int sn = 0x7f0701ec;
		public static final int sn_empty = 0x7f0701ed;
		public static final int sn_invalid = 0x7f0701ee;
		public static final int sn_repeat = 0x7f0701ef;
		public static final int wifi_setting = 0x7f0701fb;
		public static final int wifi_setting_prompt = 0x7f0701fc;
	}

	/**
	 * Each array lists attribute ids in a fixed order, and each constant with the same prefix is a
	 * position in that array, so reordering an array without renumbering its indices reads the
	 * wrong attribute.
	 */
	public static final class StyleableIds {
		public static final int[] CircleImageView = { 0x7f010046,
				0x7f010047, 0x7f010048, 0x7f010049 };
		/**
		 * Index constants are declared alphabetically, not in array order; civ_border_width is 0,
		 * so it selects 0x7f010046, and civ_fill_color at 3 selects 0x7f010049.
		 */
		public static final int CircleImageView_civ_border_color = 1;
		public static final int CircleImageView_civ_border_overlay = 2;
		public static final int CircleImageView_civ_border_width = 0;
		public static final int CircleImageView_civ_fill_color = 3;
		/**
		 * Two entries, mask and ignore_padding, at the indices R gives them.
		 */
		public static final int[] MaskView = R.styleable.MaskView;
		public static final int MaskView_ignore_padding = R.styleable.MaskView_ignore_padding;
		public static final int MaskView_mask = R.styleable.MaskView_mask;
		/**
		 * Eleven ids; the indices below run 0 to 10 with each position used once, so wrongArrow at
		 * 10 picks the last entry, 0x7f0100cb.
		 */
		public static final int[] PatternPasswordView = { 0x7f0100c1,
				0x7f0100c2, 0x7f0100c3, 0x7f0100c4, 0x7f0100c5, 0x7f0100c6,
				0x7f0100c7, 0x7f0100c8, 0x7f0100c9, 0x7f0100ca, 0x7f0100cb };
		public static final int PatternPasswordView_aspect = 0;
		public static final int PatternPasswordView_correctArrow = 9;
		public static final int PatternPasswordView_correctCircle = 7;
		public static final int PatternPasswordView_defaultButton = 4;
		public static final int PatternPasswordView_defaultCircle = 6;
		public static final int PatternPasswordView_lineColor = 1;
		public static final int PatternPasswordView_lineLayer = 3;
		public static final int PatternPasswordView_lineWidth = 2;
		public static final int PatternPasswordView_touchedButton = 5;
		public static final int PatternPasswordView_wrongArrow = 10;
		public static final int PatternPasswordView_wrongCircle = 8;
		/**
		 * The first entry is a decimal literal outside the 0x7f range of the others; it is
		 * selected by RoundedImageView_android_scaleType at index 0.
		 */
		public static final int[] RoundedImageView = { 16843037,
				0x7f010000, 0x7f010001, 0x7f0100d8, 0x7f0100d9, 0x7f0100da };
		/**
		 * Indices 0 to 5 cover the six entries, with oval at 5 selecting 0x7f0100da.
		 */
		public static final int RoundedImageView_android_scaleType = 0;
		public static final int RoundedImageView_border_color = 1;
		public static final int RoundedImageView_border_width = 2;
		public static final int RoundedImageView_corner_radius = 3;
		public static final int RoundedImageView_mutate_background = 4;
		public static final int RoundedImageView_oval = 5;
	}

	/**
	 * Identifiers for views, looked up by these values instead of by name.
	 */
	public static final class ViewIds {
		public static final int above = 0x7f0e0040;
		public static final int below = 0x7f0e0041;
		public static final int iv_alarm = 0x7f0e0288;
		public static final int tv_time = 0x7f0e0289;
	}
}
