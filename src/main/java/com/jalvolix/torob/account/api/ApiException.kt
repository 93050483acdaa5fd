/*
 * Unchecked exception carrying an HTTP status, error code, message and optional metadata, with
 * flags for statuses 401 and 402.
 */
package com.jalvolix.torob.account.api

class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val meta: Map<String, String>? = null
) : RuntimeException(message) {
    val isUnauthorized: Boolean get() = status == 401
    val isSubscriptionExpired: Boolean get() = status == 402
}
