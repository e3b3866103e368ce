package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.awt.Component
import java.awt.Window

/** 演唱台前景色：专注模式里叠在视频/背景上的文字与图标。 */
object StageColors {
    @Composable
    fun current(): Color = MaterialTheme.colorScheme.onBackground
}

/** 顶栏操作按钮的图标。 */
object StageIcons {
    @Composable
    fun TaskCenter() = Icon(Icons.Default.Checklist, contentDescription = "任务中心", modifier = Modifier.size(18.dp))

    @Composable
    fun FolderPick() = Icon(Icons.Default.FolderOpen, contentDescription = "选择文件夹", modifier = Modifier.size(18.dp))
}

/** 主窗口登记处：Swing 对话框（文件选择等）以它为父窗口。 */
object AppWindows {
    @Volatile
    private var main: Window? = null

    fun register(w: Window) {
        main = w
    }

    fun current(): Component? = main
}
