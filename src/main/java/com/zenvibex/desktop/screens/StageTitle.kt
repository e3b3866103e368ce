/*
 * Shows the stage heading on one ellipsized line and reads titleState during composition, so a
 * title change recomposes it. A blank or whitespace-only title shows only the base label.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

class StageTitle(
    private val titleState: MutableState<String>,
) {
    @Composable
    fun Content() {
        val songTitle = titleState.value
        Text(
            text = if (songTitle.isNotBlank()) "演唱台 · $songTitle" else "演唱台",
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
