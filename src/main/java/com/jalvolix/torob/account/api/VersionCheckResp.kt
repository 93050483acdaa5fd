/*
 * Version-check reply decoded from JSON, with snake_case keys mapped to camelCase properties.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty strings or false instead of failing.
 */
@Serializable
data class VersionCheckResp(
    @SerialName("min_version") val minVersion:  String  = "",
    @SerialName("download_url") val downloadUrl: String = "",
    @SerialName("force_update") val forceUpdate: Boolean = false,
    val changelog:   String  = "",
)
