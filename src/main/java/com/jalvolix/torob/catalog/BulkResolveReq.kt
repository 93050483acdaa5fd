/*
 * Serializable request of string-to-string pairs; the pairs key is required when decoding.
 */
package com.jalvolix.torob.catalog

import kotlinx.serialization.Serializable

@Serializable
data class BulkResolveReq(val pairs: Map<String, String>)
