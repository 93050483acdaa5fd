/*
 * Serializable type with one Int, mapped to and from the key expires_in.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpRequestResp(
    @SerialName("expires_in") val expiresIn: Int,
)
