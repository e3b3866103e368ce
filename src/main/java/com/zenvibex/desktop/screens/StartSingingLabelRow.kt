package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.StartSingingLabelRow(isPlaying: Boolean) {
    // Only the leading glyph follows isPlaying; the label words never change.
    Text(if (isPlaying) "▶ 开始演唱" else "🔒 开始演唱")
}
