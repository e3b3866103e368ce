/*
 * Holds one shared refresh-icon composable lambda in an object, so every caller reuses the same
 * instance.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object CutterSensitivitySingletons {
    val refreshIconContent: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "重新选择文件")
    }
}
