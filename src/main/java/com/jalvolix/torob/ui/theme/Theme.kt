/*
 * Supplies the app's shared spacing and corner scales and wraps content in a Material 3 theme.
 * JalvolixTheme picks the dark or light scheme from its flag and applies a typography whose every
 * style uses the bundled font family. It then forces right-to-left layout for everything it hosts.
 * The colour schemes, font family and typography helper are private, so screens reach them only
 * through MaterialTheme inside JalvolixTheme.
 */
package com.jalvolix.torob.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.R

/** Spacing scale shared by the screens. */
object Space {
    /**
     * Steps run from 2 dp to 48 dp, roughly doubling in the lower range; screens pick a step by
     * name rather than raw dp, so changing a value here moves every screen that uses it.
     */
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 48.dp
}

/** Corner radii shared by the screens. */
object Radius {
    val sm = 8.dp
    val md = 12.dp
    /**
     * The value is far larger than any control, and Compose's rounded shapes shrink corners that
     * do not fit, so this yields fully rounded ends whatever the height.
     */
    val full = 999.dp
}

/**
 * Used only as the light scheme's primary; the dark scheme sets its own primary.
 */
private val Seed = Color(0xFF00695C) // @color/seed

/**
 * Only these five roles are overridden; every other role (surface, error, the on-colours not named
 * here) keeps the Material light default.
 */
private val LightColors = lightColorScheme(
    primary = Seed,
    primaryContainer = Color(0xFFB2DFDB),
    onPrimaryContainer = Color(0xFF00201C),
    secondary = Color(0xFF4A635F),
    tertiary = Color(0xFF456179),
)

/**
 * Sets the same five roles as the light scheme, so switching modes changes exactly the same set of
 * overrides.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF80CBC4),
    primaryContainer = Color(0xFF005048),
    onPrimaryContainer = Color(0xFFB2DFDB),
    secondary = Color(0xFFB1CCC6),
    tertiary = Color(0xFFADCAE6),
)

/**
 * Four weights are bundled; a style asking for another weight gets the closest of these by
 * Compose's font matching.
 */
private val Vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

/**
 * Copies each of the fifteen Material styles, replacing only the font family and keeping sizes,
 * weights and line heights. A style left out of the copy would keep the default font.
 */
private fun Typography.withFont(family: FontFamily): Typography {
    fun TextStyle.f() = copy(fontFamily = family)
    return copy(
        displayLarge = displayLarge.f(), displayMedium = displayMedium.f(), displaySmall = displaySmall.f(),
        headlineLarge = headlineLarge.f(), headlineMedium = headlineMedium.f(), headlineSmall = headlineSmall.f(),
        titleLarge = titleLarge.f(), titleMedium = titleMedium.f(), titleSmall = titleSmall.f(),
        bodyLarge = bodyLarge.f(), bodyMedium = bodyMedium.f(), bodySmall = bodySmall.f(),
        labelLarge = labelLarge.f(), labelMedium = labelMedium.f(), labelSmall = labelSmall.f(),
    )
}

/** The app's Material theme: Vazirmatn type, right-to-left layout for the Persian UI. */
@Composable
fun JalvolixTheme(defaultDark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // defaultDark follows the system setting unless the caller passes a value. The typography is
    // rebuilt from the Material defaults on every recomposition of the theme.
    MaterialTheme(
        colorScheme = if (defaultDark) DarkColors else LightColors,
        typography = Typography().withFont(Vazirmatn),
    ) {
        // Layout direction is forced for all content whatever the device locale, so "start"
        // alignment sits on the right and auto-mirrored icons flip.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content)
    }
}
