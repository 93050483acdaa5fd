/*
 * Holds the refresh phase to resume, with page and product cursors defaulting to zero.
 */
package com.jalvolix.torob.domain.refresh

data class ResumePoint(
    val phase: Phase,
    val nextPage: Int = 0,
    val productCursor: Int = 0,
) {
    enum class Phase { Pages, Sellers }
}
