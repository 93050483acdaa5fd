package com.jalvolix.torob.ui.productdetail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jalvolix.torob.R

/**
 * Icon contents of the product screen's top-bar buttons.
 */
object ProductDetailIcons {

    // Back button content: the back arrow
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back))
    }

    // Open-in-browser button content
    val openInTorobIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, stringResource(R.string.open_in_torob))
    }
}
