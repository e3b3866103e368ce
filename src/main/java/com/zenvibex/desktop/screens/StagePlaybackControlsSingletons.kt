/*
 * Keeps the icon content for the stage's previous, stop and next playback controls as lambdas
 * built once in an object. Each recomposition can therefore reuse the same instances. Every icon
 * draws at 20dp with a localized content description.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object StagePlaybackControlsSingletons {
    /**
     * The RowScope receiver matches the content slot type of row-based composables such as
     * Material3 buttons.
     */
    val previousTrackIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.SkipPrevious,
            contentDescription = "上一曲",
            modifier = Modifier.size(20.dp),
        )
    }

    val stopIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Stop,
            contentDescription = "停止",
            modifier = Modifier.size(20.dp),
        )
    }

    val nextTrackIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.SkipNext,
            contentDescription = "下一曲",
            modifier = Modifier.size(20.dp),
        )
    }
}
