/*
 * Emits a refresh icon, an 8.dp spacer and a text label, in that order, into whatever row calls
 * it; the label warns that reanalysing overwrites the current cut points.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ReanalyzeLambda {
    @Composable fun Invoke(scope: RowScope) {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null
        )
        // Modifier.size sets both width and height to 8.dp; in a row the width becomes the gap
        // between the icon and the label.
        Spacer(modifier = Modifier.size(8.dp))
        Text("重新分析（会覆盖当前切割点）")
    }
}
