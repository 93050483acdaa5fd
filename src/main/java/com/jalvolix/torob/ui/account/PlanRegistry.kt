package com.jalvolix.torob.ui.account

import com.jalvolix.torob.util.toFa

/** Display names of plans given outside the catalog. */
object PlanRegistry {
    /**
     * A gift or custom plan named by its label and the hours it gives, e.g. "هدیه ۴۸ ساعته".
     */
    fun giftPlanDisplayName(hours: Long, label: String): String {
        val name = if (label == "custom") "سفارشی" else planDisplayName(label)
        return "$name ${hours.toFa()} ساعته"
    }
}
