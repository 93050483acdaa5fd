/*
 * Rank filter options, each pairing a string key such as "r5_10", "r10+" or "noCompetitor" with a
 * string resource for its label. Declaration order is also the order of entries and values().
 */
package com.jalvolix.torob.ui.shopdetail

import com.jalvolix.torob.R

enum class RankBucket(val key: String, val labelRes: Int) {
    All("all", R.string.rb_all),
    RankOne("r1", R.string.rb_rank_one),
    RankTwo("r2", R.string.rb_rank_two),
    RankThree("r3", R.string.rb_rank_three),
    RankFour("r4", R.string.rb_rank_four),
    R5to10("r5_10", R.string.rb_5_10),
    R10plus("r10+", R.string.rb_10_plus),
    NoCompetitor("noCompetitor", R.string.rb_no_competitor),
    Unavailable("unavailable", R.string.rb_unavailable),
    Worse3("worse3", R.string.rb_worse_3),
    R1to5("r1_5", R.string.rb_1_5),
    R6to10("r6_10", R.string.rb_6_10),
    R11to20("r11_20", R.string.rb_11_20),
    R21to50("r21_50", R.string.rb_21_50),
    R50plus("r50+", R.string.rb_50_plus),
    Unranked("unranked", R.string.rb_unranked),
    ;

    /**
     * chipBuckets takes the first nine entries in declaration order. Worse3, the ranges R1to5
     * through R50plus, and Unranked are left out, but they are still enum values.
     */
    companion object {
        /** Buckets shown as filter chips. */
        val chipBuckets = listOf(
            All, RankOne, RankTwo, RankThree, RankFour, R5to10, R10plus,
            NoCompetitor, Unavailable,
        )
    }
}
