package com.jalvolix.torob.domain.refresh

/**
 * Sort comparator for [SellerInfo] by ascending price. Both prices are
 * expected to be non-null.
 */
class SellerPriceComparator : Comparator<SellerInfo> {
    /**
     * A null price on either side throws NullPointerException, so exclude null-priced sellers
     * before sorting.
     */
    override fun compare(a: SellerInfo, b: SellerInfo): Int = compareValues(a.price!!, b.price!!)
}
