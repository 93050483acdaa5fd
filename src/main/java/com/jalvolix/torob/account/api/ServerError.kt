package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

/* --- خطاهای سرور --- */
@Serializable
data class ServerError(val code: String, val message: String, val meta: Map<String,String>? = null)
