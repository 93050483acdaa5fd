package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shop permission response. Snake_case keys are mapped via @SerialName;
 * any field missing from the payload falls back to its default value.
 */
@Serializable
data class ShopPermissionResp(
    @SerialName("has_permission") val hasPermission: Boolean = false,
    val mappings: Map<String, List<ProductMappingDto>> = emptyMap(),
    val platform: String = "",
    val supported: Boolean = false,
    @SerialName("is_own_shop") val isOwnShop: Boolean = false,
    @SerialName("show_button") val showButton: Boolean = false,
    @SerialName("can_edit") val canEdit: Boolean = false
)
