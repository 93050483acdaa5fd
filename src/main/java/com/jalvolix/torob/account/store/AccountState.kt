package com.jalvolix.torob.account.store

import com.jalvolix.torob.account.api.SubscriptionDto
import com.jalvolix.torob.account.api.UserDto

/** وضعیتِ نشست + همگام‌سازیِ گیت. */
data class AccountState(
    val token: String?,
    val user: UserDto?,
    val subscription: SubscriptionDto?,
    /** لحظهٔ آخرین همگام موفق. */
    val updatedAt: Long,
    /** قفل «واردکردن رایگان»: شناسهٔ خارجی فروشگاه (external_id). */
    val freeImportShop: String = "",
) {
    val isLoggedIn: Boolean get() = token != null && user != null

    /** واردکردن رایگان برای این فروشگاه مجاز است؟ اگر قفل هنوز خالی باشد یا
     *  روی همین فروشگاه باشد، بله. */
    fun freeImportEligible(externalId: String): Boolean =
        freeImportShop.isBlank() || freeImportShop == externalId

    /**
     * اشتراکِ فعال، از روی ساعتِ خودِ گوشی، با ۶۰ ثانیه تحمل برای اختلاف ساعت.
     */
    fun hasActiveSubLocal(now: Long = System.currentTimeMillis() / 1000): Boolean {
        // No subscription means never active.
        val s = subscription ?: return false
        // now is in seconds, so expiresAt must be too. With expiresAt 1000, access stays active
        // until now reaches 1060.
        return s.expiresAt > now - 60
    }
}
