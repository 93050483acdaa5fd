package com.jalvolix.torob.account.billing

/**
 * کاتالوگ پلن‌ها: هر SKU به یک سطح و یک دوره نگاشت می‌شود.
 */
data class Plan(val sku: String, val tier: PlanTier, val period: PlanPeriod)

object Plans {
    val all: List<Plan> = listOf(
        Plan("basic_1m", PlanTier.Basic, PlanPeriod.Monthly),
        Plan("basic_6m", PlanTier.Basic, PlanPeriod.SixMonth),
        Plan("pro_1m", PlanTier.Pro, PlanPeriod.Monthly),
        Plan("pro_6m", PlanTier.Pro, PlanPeriod.SixMonth),
    )

    /**
     * Returns null for an unknown SKU.
     */
    fun bySku(sku: String): Plan? = all.firstOrNull { it.sku == sku }
    /**
     * Throws if no plan has this tier and period, so every pair needs exactly one entry in all.
     */
    fun forTier(tier: PlanTier, period: PlanPeriod): Plan =
        all.first { it.tier == tier && it.period == period }

    /** The plans of one period, in the order of [all] (Basic, then Pro). */
    fun forPeriod(period: PlanPeriod): List<Plan> = all.filter { it.period == period }

    /** شش‌ماهه یک ماه هدیه. */
    const val SIXMONTH_FREE_MONTHS = 1

    fun title(tier: PlanTier) = when (tier) {
        PlanTier.Basic -> "پایه"
        PlanTier.Pro -> "حرفه\u200cای"
    }

    fun features(tier: PlanTier): List<String> = when (tier) {
        PlanTier.Basic -> listOf("فروشگاه من + تا ۵ رقیب", "هشدار «زیر قیمت خرید»", "آپدیت دستی نامحدود")
        PlanTier.Pro -> listOf(
            "بدون محدودیت تعداد رقیب",
            "کشف خودکار رقبا",
            "مقایسه\u200cی کالا به کالا",
            "اولویت پشتیبانی",
        )
    }
}
