/*
 * Draws the expand or collapse arrow for a segment's cut-point editor, picking the icon and its
 * accessibility label from the shared expanded flag. It only reads the flag, so the owner of the
 * MutableState must toggle it.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ExpandToggleIcon(private val expanded: MutableState<Boolean>) {
    @Composable
    fun compose() {
        // The icon and the description both read the same flag, so they change together when the
        // state changes and the icon recomposes.
        val vector = if (readFlag(expanded)) Icons.Default.ExpandLess
                     else Icons.Default.ExpandMore
        val description = if (readFlag(expanded)) "折叠切点编辑" else "展开切点编辑"
        Icon(
            imageVector = vector,
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
