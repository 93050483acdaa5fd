package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

// ── Errors ───────────────────────────────────────────────────────────

@Serializable
data class ErrorEnvelope(val error: ServerError)
