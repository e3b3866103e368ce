package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.StartSingingLabelRow(accompReady: Boolean) {
    // Only the leading glyph follows accompReady; the label words never change.
    Text(if (accompReady) "▶ 开始演唱" else "🔒 开始演唱")
}
