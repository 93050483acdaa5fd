package com.jalvolix.torob.domain.refresh

/** Type of refresh the caller is asking for. */
sealed interface RefreshJob {
    /** Full catalog refresh. */
    data object Full : RefreshJob

    /** Catalog refresh limited to products. */
    data object ProductsOnly : RefreshJob

    /** Refresh only the competition data for the given listings. */
    data class Competition(val listingIds: List<Long>) : RefreshJob

    /** Refresh competition data for every listing. */
    data object CompetitionAll : RefreshJob
}
