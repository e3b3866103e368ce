/*
 * Keeps one shared Compose label lambda for the button that downloads the base model.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NcModelCardSingletons {
    val downloadModelLabel: @Composable RowScope.() -> Unit = {
        Text("下载底座模型（约 390MB）")
    }
}
