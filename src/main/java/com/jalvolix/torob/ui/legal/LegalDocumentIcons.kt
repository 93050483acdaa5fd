package com.jalvolix.torob.ui.legal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Icon content for the legal document screen's back button.
 */
object LegalDocumentIcons {
    /**
     * Back arrow that flips in right-to-left layouts; the string is its accessibility content
     * description.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت")
    }
}
