/*
 * Draws a small upward-arrow icon for a move-up action; the object only groups this one composable
 * function.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 专辑编辑卡片中“上移”按钮使用的图标内容。
 */
object MoveUpIconLambda {

    /**
     * Can only be called from inside another composable, such as a button's content.
     */
    @Composable
    fun renderMoveUpIcon() {
        // The content description gives screen readers a label for an icon that has no visible
        // text.
        Icon(
            imageVector = Icons.Default.ArrowUpward,
            contentDescription = "上移",
            modifier = Modifier.size(16.dp)
        )
    }
}
