package com.zenvibex.desktop.screens.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 裁切点编辑器图标配置
 */
object CutPointEditorIcons {
    
    // 缩小图标
    val zoomOutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ZoomOut,
            contentDescription = "缩小",
            modifier = Modifier.size(18.dp)
        )
    }
    
    // 放大图标
    val zoomInIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ZoomIn,
            contentDescription = "放大",
            modifier = Modifier.size(18.dp)
        )
    }
    
    // 刷新图标（适配宽度）
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "适配宽度",
            modifier = Modifier.size(18.dp)
        )
    }
}
