/*
 * Adds an action icon to a row that opens the current product's web URL through openTorobUrl, but
 * only when such a URL exists.
 */
package com.jalvolix.torob.ui.productdetail

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jalvolix.torob.util.openTorobUrl

@Composable
fun RowScope.ProductDetailActions(ui: State<ProductDetailUiState>, ctx: Context) {
    // A missing product, a null URL and a blank URL all become null, so the button is left out.
    val webUrl = ui.value.product?.webUrl?.takeIf { it.isNotBlank() }
    if (webUrl != null) {
        IconButton(onClick = { ctx.openTorobUrl(webUrl) }, content = ProductDetailIcons.openInTorobIcon)
    }
}
