/*
 * Serializable payload with one phone string, encoded under the key phone.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

@Serializable
internal data class OtpRequestReq(val phone: String)
