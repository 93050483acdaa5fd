package com.jalvolix.torob.account.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// "name" and "is_admin" may be missing from the payload and fall back to defaults.
@Serializable
data class UserDto(
    val id: Long,
    val phone: String,
    val name: String = "",
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("created_at") val createdAt: Long,
    val email: String? = null,
)
