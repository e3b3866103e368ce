/*
 * Draws the lyric-search button's content: a 16dp icon, a 6dp gap, and one of two labels picked by
 * searchingState.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchButtonLabel(private val searchingState: MutableState<Boolean>) {
    @Composable
    fun RowScope.renderLabel() {
        Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // Reading searchingState.value here makes the label recompose whenever that flag changes.
        Text(if (searchingState.value) "识别中…" else "歌词识别")
    }
}
