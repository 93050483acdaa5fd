/*
 * Serializable envelope holding a status and a result; defaults let decoding succeed when either
 * key is absent.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

@Serializable
data class BulkResolveResp(
    val status: String = "",
    val result: BulkResolveResult = BulkResolveResult(),
)
