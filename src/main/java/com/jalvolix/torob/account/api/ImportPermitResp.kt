package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

/**
 * `{granted, reason}`. `reason` is empty unless the import was refused.
 */
@Serializable
data class ImportPermitResp(
    val granted: Boolean = false,
    val reason: String = "",
)
