package com.jalvolix.torob.util

/**
 * Guesses a product's category from its title: the first known product-type phrase found in the
 * title, else the title's first word.
 */
object CategoryExtractor {
    private val known = listOf(
        "گوشی", "تبلت", "لپ‌تاپ", "هدفون", "هندزفری", "ساعت هوشمند", "مانیتور",
        "تلویزیون", "یخچال", "ماشین لباسشویی", "جاروبرقی", "کنسول بازی", "دوربین", "پاوربانک", "شارژر",
        "کابل", "قاب", "کیبورد", "ماوس", "اسپیکر", "هارد", "فلش", "پرینتر",
    )

    fun extract(title: String?): String? {
        val t = title?.trim().orEmpty()
        if (t.isEmpty()) return null
        known.firstOrNull { t.contains(it) }?.let { return it }
        return t.split(' ', '\u200c').firstOrNull { it.isNotBlank() }
    }
}
