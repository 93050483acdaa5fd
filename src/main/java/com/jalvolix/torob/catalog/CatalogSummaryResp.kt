package com.jalvolix.torob.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Catalog-aggregate metadata.
 */
@Serializable
data class CatalogSummaryResp(
  val available: Boolean = false,
  @SerialName("external_id") val externalId: String = "",
  @SerialName("display_name") val displayName: String = "",
  @SerialName("last_imported_at") val lastImportedAt: Long = 0L,
  @SerialName("total_products") val totalProducts: Int? = null,
  @SerialName("import_level") val importLevel: Int = 0,
)
