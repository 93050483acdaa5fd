package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One Torob product and the store page its product-page redirect ended on, for the server to
 * match against the store's own products.
 */
@Serializable
data class ResolveMappingReq(
    @SerialName("torob_random_key") val torobRandomKey: String,
    @SerialName("url") val productPageUrl: String,
)
