/*
 * Holds fixed int identifiers as static fields of the nested StringIds class for callers to read;
 * it has no state or behavior of its own.
 */
package com.lorsara.connector;

/**
 * String resource IDs used by the library.
 */
public final class Resources2 {

	/**
	 * Nested static class, so callers reach each id as Resources2.StringIds.name without any
	 * instance.
	 */
	public static final class StringIds {
		/**
		 * Values are used only as identifiers here; nothing in this class orders or compares them.
		 */
		public static final int abc_action_bar_home_description = 2131623940;
		public static final int abc_action_bar_up_description = 2131623943;
		public static final int abc_action_menu_overflow_description = 2131623944;
		public static final int abc_action_mode_done = 2131623945;
		public static final int abc_activity_chooser_view_see_all = 2131623946;
		public static final int abc_activitychooserview_choose_application = 2131623947;
		public static final int abc_capital_off = 2131623948;
		public static final int abc_capital_on = 2131623949;
		public static final int abc_font_family_body_1_material = 2131623950;
		public static final int abc_font_family_body_2_material = 2131623951;
		public static final int abc_font_family_button_material = 2131623952;
		public static final int abc_font_family_caption_material = 2131623953;
		public static final int abc_font_family_display_1_material = 2131623954;
		public static final int abc_font_family_display_2_material = 2131623955;
		public static final int abc_font_family_display_3_material = 2131623956;
		public static final int abc_font_family_display_4_material = 2131623957;
		public static final int abc_font_family_headline_material = 2131623958;
		public static final int abc_font_family_menu_material = 2131623959;
		public static final int abc_font_family_subhead_material = 2131623960;
		public static final int abc_font_family_title_material = 2131623961;

		public static final int abc_search_hint = 2131623962;
		public static final int abc_searchview_description_clear = 2131623963;
		public static final int abc_searchview_description_query = 2131623964;
		public static final int abc_searchview_description_search = 2131623965;
		public static final int abc_searchview_description_submit = 2131623966;
		public static final int abc_searchview_description_voice = 2131623967;
		public static final int abc_shareactionprovider_share_with = 2131623968;
		public static final int abc_shareactionprovider_share_with_application = 2131623969;
		public static final int abc_toolbar_collapse_description = 2131623970;
		public static final int app_name = 2131623971;

		/**
		 * These two have no initializers in their declarations and are assigned in the static
		 * block below, so unlike the other fields they are not constant expressions: they cannot
		 * serve as switch case labels, and reading them from another class triggers initialization
		 * of StringIds.
		 */
		public static final int httpconnector_name;
		public static final int httpconnector_version;
		public static final int search_menu_title = 2131624384;
		public static final int status_bar_notification_info_overflow = 2131624441;

		static { 
			// A final field without an initializer must be assigned exactly once here, before the
			// class finishes initializing.
			httpconnector_name = 2131624127;
			httpconnector_version = 2131624128;
		}
	}
}
