package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Asks the backend whether the product with [externalId] may be imported for the given [action].
 */
@Serializable
data class ImportPermitReq(
    @SerialName("external_id") val externalId: String,
    val action: String,
)
