package com.jalvolix.torob;

public final class R {
    private R() {}

    public static final class color {
        public static int seed = 0x7f040012;
        public static int ic_launcher_background = 0x7f04000f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f06001c;

        private drawable() {}
    }

    public static final class font {
        public static int vazirmatn_regular = 0x7f070002;
        public static int vazirmatn_medium = 0x7f070001;
        public static int vazirmatn_semibold = 0x7f070003;
        public static int vazirmatn_bold = 0x7f070000;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0002;
        public static int ic_launcher_foreground = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0006;
        public static int home_title = 0x7f0c0095;
        public static int home_subtitle = 0x7f0c0094;
        public static int home_empty_title = 0x7f0c0093;
        public static int home_empty_body = 0x7f0c0092;
        public static int add_shop = 0x7f0c0000;
        public static int sellers_count = 0x7f0c010b;
        public static int available = 0x7f0c000e;
        public static int unavailable = 0x7f0c013d;
        public static int lowest_price = 0x7f0c0099;
        public static int my_price = 0x7f0c00d3;
        public static int my_shop_badge = 0x7f0c00d4;
        public static int other_shop_badge = 0x7f0c00de;
        public static int under_cost_badge = 0x7f0c013e;
        public static int rank_one = 0x7f0c00ee;
        public static int rank_unknown = 0x7f0c00ef;
        public static int distance_to_lowest = 0x7f0c007d;
        public static int set_as_my_shop = 0x7f0c010c;
        public static int unset_my_shop = 0x7f0c013f;
        public static int open_in_torob = 0x7f0c00dd;
        public static int fetch_torob = 0x7f0c0085;
        public static int fetch_quick = 0x7f0c0083;
        public static int fetch_quick_unavailable = 0x7f0c0084;
        public static int fetch_faster = 0x7f0c0082;
        public static int full_import = 0x7f0c008f;
        public static int restart_fresh = 0x7f0c0107;
        public static int explore_more = 0x7f0c0081;
        public static int archive_shop = 0x7f0c000a;
        public static int remove_shop = 0x7f0c0106;
        public static int ghost_badge = 0x7f0c0090;
        public static int ghost_hint = 0x7f0c0091;
        public static int cost_price = 0x7f0c006d;
        public static int edit_cost_price = 0x7f0c007f;
        public static int remove_cost_price = 0x7f0c0105;
        public static int cost_price_explainer = 0x7f0c006e;
        public static int cost_price_hint = 0x7f0c006f;
        public static int edit_price_in_store = 0x7f0c0080;
        public static int refresh = 0x7f0c0100;
        public static int pause = 0x7f0c00df;
        public static int resume = 0x7f0c0108;
        public static int cancel = 0x7f0c0016;
        public static int captcha_title = 0x7f0c001b;
        public static int captcha_explain = 0x7f0c0018;
        public static int captcha_pending_hint = 0x7f0c001a;
        public static int solve_captcha = 0x7f0c010e;
        public static int continue_after_captcha = 0x7f0c006c;
        public static int cancel_captcha = 0x7f0c0017;
        public static int captcha_note_repeat = 0x7f0c0019;
        public static int store_edit_unsupported_title = 0x7f0c0132;
        public static int store_edit_unsupported_body = 0x7f0c0131;
        public static int paywall_title = 0x7f0c00e6;
        public static int paywall_title_expired = 0x7f0c00e7;
        public static int paywall_subtitle = 0x7f0c00e3;
        public static int paywall_subtitle_expired = 0x7f0c00e4;
        public static int paywall_success = 0x7f0c00e5;
        public static int paywall_popular = 0x7f0c00e2;
        public static int paywall_buy = 0x7f0c00e0;
        public static int paywall_logout = 0x7f0c00e1;
        public static int tab_overview = 0x7f0c0136;
        public static int tab_products = 0x7f0c0137;
        public static int tab_competitors = 0x7f0c0135;
        public static int total_products = 0x7f0c013b;
        public static int stats_ranks_label = 0x7f0c012d;
        public static int stats_updates_label = 0x7f0c012f;
        public static int all_sellers = 0x7f0c0004;
        public static int needs_subscription = 0x7f0c00d9;
        public static int needs_fix = 0x7f0c00d7;
        public static int needs_fix_hint = 0x7f0c00d8;
        public static int last_synced_prefix = 0x7f0c0098;
        public static int never_synced = 0x7f0c00da;
        public static int products_empty = 0x7f0c00eb;
        public static int search_products = 0x7f0c0109;
        public static int filters_label = 0x7f0c008e;
        public static int filters_clear = 0x7f0c008d;
        public static int filter_all = 0x7f0c0086;
        public static int filter_rank_label = 0x7f0c008a;
        public static int filter_exact_rank_label = 0x7f0c0089;
        public static int filter_competitor_label = 0x7f0c0088;
        public static int filter_category = 0x7f0c0087;
        public static int filter_under_cost = 0x7f0c008c;
        public static int filter_sort = 0x7f0c008b;
        public static int rb_all = 0x7f0c00f7;
        public static int rb_rank_one = 0x7f0c00fa;
        public static int rb_rank_two = 0x7f0c00fc;
        public static int rb_rank_three = 0x7f0c00fb;
        public static int rb_rank_four = 0x7f0c00f9;
        public static int rb_unranked = 0x7f0c00fe;
        public static int rb_unavailable = 0x7f0c00fd;
        public static int rb_no_competitor = 0x7f0c00f8;
        public static int rb_1_5 = 0x7f0c00f2;
        public static int rb_6_10 = 0x7f0c00f6;
        public static int rb_11_20 = 0x7f0c00f1;
        public static int rb_21_50 = 0x7f0c00f3;
        public static int rb_50_plus = 0x7f0c00f4;
        public static int rb_5_10 = 0x7f0c00f5;
        public static int rb_10_plus = 0x7f0c00f0;
        public static int rb_worse_3 = 0x7f0c00ff;
        public static int sort_by_rank = 0x7f0c0112;
        public static int sort_by_price_asc = 0x7f0c0110;
        public static int sort_by_price_desc = 0x7f0c0111;
        public static int sort_by_updated_asc = 0x7f0c0113;
        public static int sort_by_updated_desc = 0x7f0c0114;
        public static int sort_by_name = 0x7f0c010f;
        public static int connect_all_products = 0x7f0c006a;
        public static int connecting_products = 0x7f0c006b;
        public static int add_shop_example = 0x7f0c0001;
        public static int my_shop_short = 0x7f0c00d5;
        public static int product_details_title = 0x7f0c00e8;
        public static int product_last_check = 0x7f0c00e9;
        public static int product_never_checked = 0x7f0c00ea;
        public static int shop_details_title = 0x7f0c010d;
        public static int delete = 0x7f0c0077;
        public static int delete_confirm_title = 0x7f0c0079;
        public static int delete_confirm_body = 0x7f0c0078;
        public static int archive_action = 0x7f0c0007;
        public static int archive_confirm_title = 0x7f0c0009;
        public static int archive_confirm_body = 0x7f0c0008;
        public static int unarchive = 0x7f0c013c;
        public static int delete_forever = 0x7f0c007a;
        public static int delete_forever_title = 0x7f0c007c;
        public static int delete_forever_body = 0x7f0c007b;
        public static int archived_title = 0x7f0c000d;
        public static int archived_empty_title = 0x7f0c000c;
        public static int archived_empty_body = 0x7f0c000b;
        public static int dashboard_section_overview = 0x7f0c0072;
        public static int dashboard_section_competitors = 0x7f0c0071;
        public static int dashboard_section_products = 0x7f0c0074;
        public static int dashboard_section_categories = 0x7f0c0070;
        public static int dashboard_section_per_category = 0x7f0c0073;
        public static int compare_action = 0x7f0c0042;
        public static int compare_title = 0x7f0c0058;
        public static int compare_tab_shared = 0x7f0c0055;
        public static int compare_tab_only = 0x7f0c0052;
        public static int compare_tab_only_mine = 0x7f0c0053;
        public static int compare_tab_only_theirs = 0x7f0c0054;
        public static int compare_caption_shared = 0x7f0c0045;
        public static int compare_caption_only_mine = 0x7f0c0043;
        public static int compare_caption_only_theirs = 0x7f0c0044;
        public static int compare_updating_both = 0x7f0c005a;
        public static int compare_updating_mine = 0x7f0c005b;
        public static int compare_updating_theirs = 0x7f0c005c;
        public static int compare_theirs_needs_import = 0x7f0c0057;
        public static int compare_col_product = 0x7f0c0048;
        public static int compare_col_mine = 0x7f0c0047;
        public static int compare_col_theirs = 0x7f0c004a;
        public static int compare_col_lowest = 0x7f0c0046;
        public static int compare_col_result = 0x7f0c0049;
        public static int cmp_i_cheaper = 0x7f0c002c;
        public static int cmp_equal = 0x7f0c002b;
        public static int cmp_they_cheaper = 0x7f0c002e;
        public static int cmp_market_low = 0x7f0c002d;
        public static int cmp_unknown = 0x7f0c002f;
        public static int compare_only_mine_empty = 0x7f0c004f;
        public static int compare_only_theirs_empty = 0x7f0c0050;
        public static int compare_empty = 0x7f0c004b;
        public static int compare_never_updated = 0x7f0c004e;
        public static int competitors_empty = 0x7f0c0067;
        public static int competitor_filter_label = 0x7f0c005f;
        public static int competitor_filter_all = 0x7f0c005e;
        public static int competitor_filter_main = 0x7f0c0060;
        public static int competitor_sort_shared = 0x7f0c0066;
        public static int competitor_sort_name = 0x7f0c0065;
        public static int competitor_sort_cheaper = 0x7f0c0064;
        public static int competitor_search_hint = 0x7f0c0063;
        public static int competitor_search_empty = 0x7f0c0062;
        public static int competitor_count_summary = 0x7f0c005d;
        public static int competitor_main_threshold_hint = 0x7f0c0061;
        public static int competitors_main_empty = 0x7f0c0068;
        public static int x_shared_products = 0x7f0c0142;
        public static int x_cheaper = 0x7f0c0140;
        public static int x_products = 0x7f0c0141;
        public static int compare_their_price = 0x7f0c0056;
        public static int compare_sellers_count = 0x7f0c0051;
        public static int compare_last_update_mine = 0x7f0c004c;
        public static int compare_last_update_theirs = 0x7f0c004d;
        public static int compare_unit_hint = 0x7f0c0059;
        public static int refresh_competition_all = 0x7f0c0101;
        public static int refresh_competition_n = 0x7f0c0102;
        public static int refresh_competition_one = 0x7f0c0103;
        public static int refresh_products_only = 0x7f0c0104;
        public static int cb_none = 0x7f0c0020;
        public static int cb_low = 0x7f0c001e;
        public static int cb_medium = 0x7f0c001f;
        public static int cb_high = 0x7f0c001d;
        public static int cb_very_high = 0x7f0c0021;
        public static int cb_all = 0x7f0c001c;
        public static int stat_overview_section = 0x7f0c0118;
        public static int stat_rank_section = 0x7f0c0121;
        public static int stat_status_section = 0x7f0c0126;
        public static int stat_rank_one_short = 0x7f0c0120;
        public static int stat_rank_two = 0x7f0c0123;
        public static int stat_rank_three = 0x7f0c0122;
        public static int stat_rank_four = 0x7f0c011d;
        public static int stat_rank_5_10 = 0x7f0c011b;
        public static int stat_rank_10_plus = 0x7f0c0119;
        public static int stat_no_competitor = 0x7f0c0116;
        public static int stat_unavailable = 0x7f0c0128;
        public static int stat_section_needs_update = 0x7f0c0125;
        public static int stat_rank_one_hint = 0x7f0c011f;
        public static int stat_rank_two_hint = 0x7f0c0124;
        public static int stat_rank_mid_hint = 0x7f0c011e;
        public static int stat_rank_5_10_hint = 0x7f0c011c;
        public static int stat_rank_10_plus_hint = 0x7f0c011a;
        public static int stat_no_competitor_hint = 0x7f0c0117;
        public static int stat_unavailable_hint = 0x7f0c0129;
        public static int stat_competitors_hint = 0x7f0c0115;
        public static int stat_total_hint = 0x7f0c0127;
        public static int stats_tap_hint = 0x7f0c012e;
        public static int add_shop_note = 0x7f0c0003;
        public static int add_shop_hint = 0x7f0c0002;
        public static int ok = 0x7f0c00dc;
        public static int cd_best_rank = 0x7f0c0023;
        public static int cd_worst_rank = 0x7f0c0028;
        public static int cd_newest_update = 0x7f0c0025;
        public static int cd_oldest_update = 0x7f0c0026;
        public static int cd_dismiss = 0x7f0c0024;
        public static int cd_back = 0x7f0c0022;
        public static int cd_open_shop = 0x7f0c0027;
        public static int confirm = 0x7f0c0069;

        private string() {}
    }

    public static final class style {
        public static int Theme_JalvolixTorob = 0x7f0d000a;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {}
    }
}
