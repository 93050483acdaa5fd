/*
 * Collects the event type strings used by the tracker extension helpers, as compile-time constants
 * that call sites inline. The strings are the names that get recorded, so changing a value renames
 * the event while the constant keeps its old name.
 */
package com.jalvolix.torob.analytics

/**
 * Analytics event type strings.
 *
 * Names are snake_case actions ("shop_added", not "addShop").
 */
object Events {
    const val SHOP_ADDED = "shop_added"
    /**
     * The constant names drop the full_import part that the string values keep.
     */
    const val IMPORT_STARTED = "shop_full_import_started"
    const val IMPORT_COMPLETED = "shop_full_import_completed"
    const val IMPORT_FAILED = "shop_full_import_failed"
    const val CAPTCHA_HIT = "shop_captcha_hit"
    const val SHOP_REFRESHED = "shop_refreshed"

    const val APP_OPEN = "app_open"
    const val SHOP_SET_MAIN = "shop_set_main"
    const val SHOP_UNSET_MAIN = "shop_unset_main"
    const val SHOP_REMOVED = "shop_removed"
    const val SHOP_ARCHIVED = "shop_archived"
    const val COMPARE_OPENED = "compare_opened"
    const val STORE_EDIT_OPENED = "store_edit_opened"
    const val STORE_EDIT_UNSUPPORTED = "store_edit_unsupported"

    const val PAYWALL_VIEWED = "paywall_viewed"
    const val PURCHASE_STARTED = "purchase_started"
    const val PURCHASE_FAILED = "purchase_failed"
}
