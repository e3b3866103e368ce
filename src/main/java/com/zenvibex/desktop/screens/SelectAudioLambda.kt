/*
 * Emits a folder icon, an 8.dp spacer and a fixed text label, in that order, into the calling row,
 * giving the audio-file picker its icon-plus-text content.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SelectAudioLambda {
    @Composable fun Invoke(scope: RowScope) {
        // Because contentDescription is null, accessibility services skip the icon, and only the
        // text label that follows is announced.
        Icon(
            imageVector = Icons.Default.FolderOpen,
            contentDescription = null
        )
        Spacer(modifier = Modifier.size(8.dp))
        Text("选择音频文件")
    }
}
