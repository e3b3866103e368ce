/*
 * Draws the icon and label of a lyrics show/hide control inside a row, from a visibility flag the
 * caller owns; the flag is only read here, so whatever flips it on click lives outside this class.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LyricsToggleContent(
    private val lyricsVisible: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.LyricsToggle() {
        // The icon shows what a click would do: a crossed-out eye while lyrics are visible, an
        // open eye while hidden. The content description is null, so the text beside it carries
        // the meaning.
        Icon(
            if (lyricsVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            null,
            Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        // The label also names the next action: the hide text while visible, the show text while
        // hidden.
        Text(if (lyricsVisible.value) "隐藏歌词" else "显示歌词")
    }
}
