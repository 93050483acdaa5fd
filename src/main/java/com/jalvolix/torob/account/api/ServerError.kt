/*
 * Decodes an error reply with code and message; absent meta becomes null.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

@Serializable
data class ServerError(val code: String, val message: String, val meta: Map<String,String>? = null)
