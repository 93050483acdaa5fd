/*
 * Immutable value carrying three boolean flags, with data-class equality and copy.
 */
package com.jalvolix.torob.account

data class VerifyResult(
    val firstLogin: Boolean,
    val hadSub: Boolean,
    val subscriptionActive: Boolean,
)
