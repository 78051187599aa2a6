/*
 * Holds int resource identifiers grouped by kind: drawables, views and a layout. Code can
 * reference them through ResourceIds; most are literal values, and a few copy the matching fields
 * of R.
 */
package com.cyrevik.androidsdk;

public final class ResourceIds {

	/**
	 * Literal static final ints are compile-time constants, so code that reads them gets the value
	 * inlined and must be recompiled if one changes.
	 */
	public static final class DrawableIds {
		public static final int common_full_open_on_phone = 0x7f020012;
		public static final int common_google_signin_btn_icon_dark = 0x7f020013;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f020014;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f020015;
		public static final int common_google_signin_btn_icon_light = 0x7f020018;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f020019;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f02001a;
		public static final int common_google_signin_btn_text_dark = 0x7f02001c;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f02001d;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f02001e;
		public static final int common_google_signin_btn_text_light = 0x7f020021;
		public static final int common_google_signin_btn_text_light_focused = 0x7f020022;
		public static final int common_google_signin_btn_text_light_normal = 0x7f020023;
		public static final int ic_close_icon = 0x7f020027;
		public static final int ic_stat_message = 0x7f020029;
	}

	/**
	 * View identifiers, mostly literals, with two taken from R.id.
	 */
	public static final class ViewIds {
		public static final int adjust_height = 0x7f0a001f;
		public static final int adjust_width = 0x7f0a0020;
		public static final int auto = 0x7f0a002b;
		/**
		 * Taken from R.id rather than written as literals, so these follow whatever value the
		 * resource build assigns.
		 */
		public static final int biImageView = R.id.biImageView;
		public static final int biWebView = R.id.biWebView;
		public static final int dark = 0x7f0a002c;
		public static final int icon_only = 0x7f0a0028;
		public static final int light = 0x7f0a002d;
		public static final int none = 0x7f0a001e;
		public static final int standard = 0x7f0a0029;
		public static final int wide = 0x7f0a002a;
	}

	public static final class WebActivityIds {
		/**
		 * Layout identifier copied from R.layout.
		 */
		public static final int bi_activity_web = R.layout.bi_activity_web;
	}

}
