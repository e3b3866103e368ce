/*
 * Builds matching Material 2 and Material 3 colour sets from one primary and one secondary colour
 * for each of light and dark mode. It then nests the Material 3 theme inside the Material 2 theme,
 * so that components from both libraries inside the content share those colours.
 */
package com.zenvibex.desktop

import androidx.compose.material.LocalContentColor
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

private val Primary = Color(0xFF7C4DFF)
private val PrimaryDark = Color(0xFFB69DF8)
private val Secondary = Color(0xFFFF6E9C)

/**
 * 应用主题：Material 3 配色套在 Material 2 的 MaterialTheme(colors) 里，
 * 两套组件（M2 与 M3）在深浅色下取同一主色。
 */
@Composable
fun AppTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Only primary and secondary are overridden; every other slot keeps the library default for
    // that mode.
    val colors = if (darkTheme) {
        darkColors(primary = PrimaryDark, secondary = Secondary)
    } else {
        lightColors(primary = Primary, secondary = Secondary)
    }
    val scheme = if (darkTheme) {
        darkColorScheme(primary = PrimaryDark, secondary = Secondary)
    } else {
        lightColorScheme(primary = Primary, secondary = Secondary)
    }
    androidx.compose.material.MaterialTheme(colors = colors) {
        // M2 的 Text 不在 M2 Surface 里时取 LocalContentColor（默认黑色），深色下要跟着换成浅色。
        CompositionLocalProvider(LocalContentColor provides colors.onBackground) {
            androidx.compose.material3.MaterialTheme(colorScheme = scheme, content = content)
        }
    }
}
