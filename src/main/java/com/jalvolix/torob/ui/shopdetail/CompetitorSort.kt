/*
 * Sort orders for competitors; unlike the other option enums, these carry only a label resource
 * and no key.
 */
package com.jalvolix.torob.ui.shopdetail

import com.jalvolix.torob.R

enum class CompetitorSort(val labelRes: Int) {
    Shared(R.string.competitor_sort_shared),
    Cheaper(R.string.competitor_sort_cheaper),
    Name(R.string.competitor_sort_name),
}
