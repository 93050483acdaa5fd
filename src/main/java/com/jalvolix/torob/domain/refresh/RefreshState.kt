package com.jalvolix.torob.domain.refresh

import com.jalvolix.torob.util.toFa

/**
 * State of a product refresh as shown in the UI. Each state exposes a
 * progress percentage and a user-facing message.
 */
sealed interface RefreshState {

    /**
     * Running, Paused and CaptchaRequired take pct from the caller, and nothing here clamps it to
     * 0..100.
     */
    val pct: Int
    val message: String

    /** No refresh in progress. */
    data object Idle : RefreshState {
        override val pct: Int = 0
        override val message: String = "آماده"
    }

    /** Refreshing requires a subscription the user doesn't have. */
    data object Locked : RefreshState {
        override val pct: Int = 0
        override val message: String = "برای به‌روزرسانی، اشتراک لازم است"
    }

    data object Queued : RefreshState {
        override val pct: Int = 0
        override val message: String = "در صف اجرا"
    }

    /**
     * Refresh in progress. [totalCount] is null when the total is unknown.
     *
     * `processedCount` is the number of products saved so far.
     */
    data class Running(
        override val pct: Int,
        override val message: String,
        val fetchedCount: Int = 0,
        val processedCount: Int = 0,
        val pushedCount: Int = 0,
        val failedPushedCount: Int = 0,
        val totalCount: Int? = null,
        /** Pipeline stage currently running. */
        val step: Step = Step.FetchingProducts
    ) : RefreshState

    /** Refresh stopped mid-run; [resume] marks where to continue. */
    data class Paused(
        override val pct: Int,
        val fetchedCount: Int,
        val processedCount: Int,
        val pushedCount: Int = 0,
        val failedPushedCount: Int = 0,
        val totalCount: Int?,
        val resume: ResumePoint
    ) : RefreshState {
        /**
         * The message falls back in three steps. A positive totalCount gives "processed of total
         * saved", so 3 and 10 read as 3 of 10. A null or zero total with processedCount above 0
         * shows the saved count alone. Otherwise only the stopped label shows.
         */
        override val message: String
            get() = totalCount?.takeIf { it > 0 }?.let {
                "${processedCount.toFa()} از ${it.toFa()} ذخیره شده — متوقف"
            } ?: processedCount.takeIf { it > 0 }?.let {
                "${it.toFa()} ذخیره شده — متوقف"
            } ?: "متوقف"
    }

    /**
     * Refresh stopped until a captcha is solved. Carries the same
     * [ResumePoint] as [Paused] so it can be continued later.
     */
    data class CaptchaRequired(
        override val pct: Int,
        val fetchedCount: Int,
        val processedCount: Int,
        val pushedCount: Int = 0,
        val failedPushedCount: Int = 0,
        val totalCount: Int?,
        val resume: ResumePoint
    ) : RefreshState {
        /**
         * This follows the same three-step fallback as Paused, ending in the captcha-waiting
         * label.
         */
        override val message: String
            get() = totalCount?.takeIf { it > 0 }?.let {
                "${processedCount.toFa()} از ${it.toFa()} ذخیره شده — منتظر حل کپچا"
            } ?: processedCount.takeIf { it > 0 }?.let {
                "${it.toFa()} ذخیره شده — منتظر حل کپچا"
            } ?: "منتظر حل کپچا"
    }

    /**
     * finishedAt defaults to creation time, so two Complete values with equal counts are unequal
     * under data-class equality unless finishedAt is passed.
     */
    data class Complete(
        val processed: Int,
        val total: Int,
        val finishedAt: Long = System.currentTimeMillis()
    ) : RefreshState {
        /**
         * This stays 100 even when processed is below total.
         */
        override val pct: Int = 100
        override val message: String = "${processed.toFa()} محصول جمع‌آوری شد"
    }

    data class Failed(val reason: String) : RefreshState {
        override val pct: Int = 0
        /**
         * The reason is shown verbatim as the user-facing message.
         */
        override val message: String = reason
    }
}
