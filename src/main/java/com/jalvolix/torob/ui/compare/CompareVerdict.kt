package com.jalvolix.torob.ui.compare

/**
 * Comparison verdict for a shared product, derived from my price and the
 * competitor's price; UNKNOWN when either price is missing.
 */
enum class CompareVerdict {
    I_CHEAPER,
    THEY_CHEAPER,
    EQUAL,
    UNKNOWN;

    companion object {
        /**
         * The lower price is cheaper, so my 900 against their 1000 gives I_CHEAPER.
         */
        fun from(my: Long?, their: Long?): CompareVerdict = when {
            my == null || their == null -> UNKNOWN
            my < their -> I_CHEAPER
            my > their -> THEY_CHEAPER
            else -> EQUAL
        }
    }
}
