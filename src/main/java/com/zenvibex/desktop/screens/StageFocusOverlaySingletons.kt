/*
 * Keeps shared Compose lambdas for the stage focus overlay: a row label for leaving focus mode and
 * an MTV export icon. Both take their colour from StageColors.current().
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object StageFocusOverlaySingletons {
    val exitFocusLabel: @Composable RowScope.() -> Unit = {
        Text(
            "⤡ 退出专注 (Esc)",
            color = StageColors.current().copy(alpha = 0.7f),
        )
    }
    /**
     * At alpha 0.9 this icon shows stronger than the 0.7 exit label.
     */
    val exportMtvIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Movie,
            "导出 MTV",
            tint = StageColors.current().copy(alpha = 0.9f),
        )
    }
}
