/*
 * Holds reusable composable lambdas for the profile screen: a header, a tools card and the
 * sign-out button's row content. The header lambda reads the category from LocalSegmentToken and
 * passes it to ProfileHeader. The tools card lambda wraps a grid of tool entries in a full-width
 * SectionCard.
 */
@file:Suppress("ClassName", "ktlint")

package com.jalvolix.torob.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.ui.theme.Space

object `ComposableSingletons$ProfileScreenKt` {
  internal val lambda_1: @Composable () -> Unit = {
    val category = LocalSegmentToken.current.category
    ProfileHeader(category = category, modifier = Modifier)
  }

  internal val lambda_2: @Composable () -> Unit = {
    val category = LocalSegmentToken.current.category
    SectionCard(headerContent = { Text("قابلیت‌ها و ابزارها") }, modifier = Modifier.fillMaxWidth()) {
      // Three fixed columns with Space.md gaps both ways, inside a fixed 140 dp height, so tools
      // that do not fit scroll inside the grid instead of growing the card.
      LazyVerticalGrid(columns = GridCells.Fixed(3), verticalArrangement = Arrangement.spacedBy(Space.md), horizontalArrangement = Arrangement.spacedBy(
        Space.md,
      ), modifier = Modifier.height(140.0.dp)) {
        // The list is rebuilt whenever this grid content lambda runs, and each entry becomes one
        // ToolItem cell.
        val secondaryToolsItems = secondaryToolsItems()
        items(secondaryToolsItems) { tool ->
          ToolItem(tool,)
        }
      }
    }
  }

  // Content of the sign-out button
  internal val lambda_3: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(18.0.dp))
    Spacer(modifier = Modifier.size(Space.sm))
    Text("خروج از حساب")
  }
}
