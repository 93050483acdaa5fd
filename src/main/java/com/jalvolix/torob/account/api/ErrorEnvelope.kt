/*
 * Decodes a JSON body whose required error key holds a ServerError.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEnvelope(val error: ServerError)
