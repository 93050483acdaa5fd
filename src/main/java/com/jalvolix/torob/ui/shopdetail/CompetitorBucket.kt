/*
 * Options for the competitor filter, each with a string key (VeryHigh uses the camelCase
 * "veryHigh") and a string resource for its label.
 */
package com.jalvolix.torob.ui.shopdetail

import com.jalvolix.torob.R

enum class CompetitorBucket(val key: String, val labelRes: Int) {
    All("all", R.string.cb_all),
    None("none", R.string.cb_none),
    Low("low", R.string.cb_low),
    Medium("medium", R.string.cb_medium),
    High("high", R.string.cb_high),
    VeryHigh("veryHigh", R.string.cb_very_high),
}
