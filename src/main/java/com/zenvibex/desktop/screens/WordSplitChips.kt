/*
 * Draws a lyric line's words as chips in a flow row, with a gap marker before every word after the
 * first. A gap whose index is in splitPoints shows a clickable scissors icon. Clicking it writes
 * that index into the shared selectedIndex state, which highlights the chosen gap on
 * recomposition. Every other gap shows a thin divider and ignores clicks.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.audio.lyric.stripDisplayPunctuation

/**
 * The opt-in is needed because FlowRowScope is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class WordSplitChips(
    private val words: List<WordTiming>,
    private val splitPoints: List<Int>,
    private val selectedIndex: MutableState<Int?>,
) {
    @Composable
    fun FlowRowScope.renderWords() {
        // Gap i sits between word i-1 and word i, so split point i means cutting before word i.
        // For example, words A, B, C with splitPoints [2] make only the B|C gap clickable.
        words.forEachIndexed { i, w ->
            if (i > 0) {
                val canSplit = splitPoints.contains(i)
                // Reading selectedIndex during composition means a click that changes it
                // recomposes this row and moves the highlight.
                val sel = selectedIndex.value == i
                Box(
                    Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(
                            if (sel) {
                                MaterialTheme.colorScheme.primaryContainer
                            } else {
                                Color.Transparent
                            },
                        )
                        .clickable(enabled = canSplit) { selectIndex(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    // A gap that cannot be split keeps the same 26 dp circle, so spacing between
                    // chips stays the same either way.
                    if (canSplit) {
                        Icon(
                            Icons.Default.ContentCut,
                            contentDescription = "在此切开",
                            modifier = Modifier.size(14.dp),
                            tint =
                                if (sel) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    // An unselected scissors icon is dimmed to 55% alpha so the
                                    // selected one stands out.
                                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
                                },
                        )
                    } else {
                        Box(
                            Modifier
                                .width(1.dp)
                                .height(14.dp)
                                .background(MaterialTheme.colorScheme.outlineVariant),
                        )
                    }
                }
            }
            // Punctuation is stripped for display only. A word whose label is then blank gets no
            // chip, yet the gap before it is still drawn, because the gap depends on the index
            // alone.
            val label = stripDisplayPunctuation(w.word)
            if (label.isNotBlank()) {
                Box(
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        label,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }

    /**
     * This does not check splitPoints itself. The clickable is disabled for other gaps, so only
     * splittable indices reach here.
     */
    private fun selectIndex(i: Int) {
        selectedIndex.value = i
    }
}
