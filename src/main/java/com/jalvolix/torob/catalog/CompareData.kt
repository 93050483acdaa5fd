/*
 * Groups CompareRow results into three lists: present in both, only mine, and only theirs.
 */
package com.jalvolix.torob.catalog

import com.jalvolix.torob.data.db.CompareRow

data class CompareData(
    val both: List<CompareRow>,
    val onlyMine: List<CompareRow>,
    val onlyTheirs: List<CompareRow>
)
