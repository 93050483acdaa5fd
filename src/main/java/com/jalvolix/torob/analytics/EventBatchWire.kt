/*
 * Serializable shape of one event batch: the app version and its events.
 */
package com.jalvolix.torob.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * appVersion is written under the key app_version, and events keeps its own name.
 */
@Serializable
internal data class EventBatchWire(
    @SerialName("app_version") val appVersion: String,
    val events: List<EventWire>,
)
