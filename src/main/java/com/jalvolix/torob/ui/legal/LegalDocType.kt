package com.jalvolix.torob.ui.legal

/** Which legal document to show. */
enum class LegalDocType { TERMS, PRIVACY, HOW_IT_WORKS, SUPPORT, DOWNLOAD_DOCS, CONTENT_POLICY, LICENSE, ABOUT }
