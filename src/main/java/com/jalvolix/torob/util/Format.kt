package com.jalvolix.torob.util

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private const val FA_DIGITS = "۰۱۲۳۴۵۶۷۸۹"

/** The number written with Persian digits. */
fun Number.toFa(): String = toString().toFa()

/** ASCII digits replaced by Persian digits; other characters stay. */
fun String.toFa(): String = map { c -> if (c in '0'..'9') FA_DIGITS[c - '0'] else c }.joinToString("")

/** Persian and Arabic-Indic digits replaced by ASCII digits; other characters stay. */
fun String.toAsciiDigits(): String = map { c ->
    when (c) {
        in '۰'..'۹' -> '0' + (c - '۰')
        in '٠'..'٩' -> '0' + (c - '٠')
        else -> c
    }
}.joinToString("")

/** A rial amount as toman (÷10), grouped by thousands, in Persian digits, e.g. "۱۲۵٬۰۰۰ تومان". */
fun rialToToman(rial: Long): String = toman(rial / 10)

/** A toman amount (the price site's unit), grouped by thousands, in Persian digits. */
fun toman(amount: Long): String = "%,d".format(Locale.US, amount).replace(',', '٬').toFa() + " تومان"

/** Epoch seconds as a Jalali (Persian calendar) date, e.g. "۱۴۰۳/۰۱/۱۵", in Tehran time. */
fun Long.toJalaliFa(): String {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).apply { timeInMillis = this@toJalaliFa * 1000 }
    val (y, m, d) = gregorianToJalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    return "%d/%02d/%02d".format(Locale.US, y, m, d).toFa()
}

/** The usual arithmetic conversion from the Gregorian to the Jalali calendar. */
private fun gregorianToJalali(gy: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
    val gDaysBefore = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    val gy2 = if (gm > 2) gy + 1 else gy
    var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gDaysBefore[gm - 1]
    var jy = -1595 + 33 * (days / 12053)
    days %= 12053
    jy += 4 * (days / 1461)
    days %= 1461
    if (days > 365) {
        jy += (days - 1) / 365
        days = (days - 1) % 365
    }
    val jm = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
    val jd = 1 + if (days < 186) days % 31 else (days - 186) % 30
    return Triple(jy, jm, jd)
}
