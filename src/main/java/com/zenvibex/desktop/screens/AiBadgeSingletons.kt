/*
 * Holds one shared composable lambda that draws a 16dp icon, a 6dp gap and a text label inside a
 * row, so every caller gets the same lambda instance.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AiBadgeSingletons {
    /**
     * The lambda needs a RowScope receiver, so it can only be passed where row content is
     * expected; the icon's null content description leaves the text as the only accessible label.
     */
    val aiBadgeContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u2728 AI 歌词识别")
    }
}
