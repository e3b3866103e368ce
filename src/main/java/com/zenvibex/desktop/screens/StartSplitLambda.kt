/*
 * Emits a scissors icon, an 8.dp spacer and a fixed text label, in that order, into the calling
 * row, giving the start-split action its icon-plus-text content.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object StartSplitLambda {
    /**
     * The children are placed by the row that the caller passes in, so their spacing and alignment
     * come from that row.
     */
    @Composable fun Invoke(scope: RowScope) {
        Icon(
            imageVector = Icons.Default.ContentCut,
            contentDescription = null
        )
        Spacer(modifier = Modifier.size(8.dp))
        Text("开始分割")
    }
}
