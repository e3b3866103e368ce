/*
 * Draws the small downward arrow for moving a segment. When enabled is false it stays visible but
 * fades to a 0.3-alpha copy of the surface-variant color instead of being hidden.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MoveDownIcon(private val enabled: Boolean) {
    @Composable
    fun compose() {
        Icon(
            imageVector = Icons.Default.ArrowDownward,
            contentDescription = "下移",
            modifier = Modifier.size(16.dp),
            tint = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant
                   else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
        )
    }
}
