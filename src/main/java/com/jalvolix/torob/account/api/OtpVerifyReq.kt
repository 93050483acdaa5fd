/*
 * Serializable payload pairing a phone string with a code string under their property names.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

@Serializable
internal data class OtpVerifyReq(val phone: String, val code: String)
