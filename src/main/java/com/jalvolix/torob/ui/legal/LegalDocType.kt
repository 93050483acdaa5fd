package com.jalvolix.torob.ui.legal

/** Which legal document to show. */
enum class LegalDocType { TERMS, PRIVACY }
