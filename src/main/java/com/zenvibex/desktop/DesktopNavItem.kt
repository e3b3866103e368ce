/*
 * Immutable navigation entry pairing a route with its label and vector icon.
 */
package com.zenvibex.desktop

import androidx.compose.ui.graphics.vector.ImageVector

data class DesktopNavItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
