/*
 * Wraps one medley segment's callbacks and move flags and passes them unchanged to renderSegment,
 * so the only thing this class adds is the padding around the row.
 */
package com.zenvibex.desktop.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvibex.core.model.medley.MedleySegment

class AnimatedSegmentRow(
    private val segment: MedleySegment,
    private val onCutStartChange: (Long) -> Unit,
    private val onCutEndChange: (Long) -> Unit,
    private val onPreview: () -> Unit,
    private val onEditCut: () -> Unit,
    private val canMoveUp: Boolean,
    private val canMoveDown: Boolean,
) {
    @Composable
    fun compose(scope: AnimatedVisibilityScope) {
        renderSegment(
            segment, onCutStartChange, onCutEndChange, onPreview, onEditCut,
            canMoveUp, canMoveDown,
            Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp)
        )
    }
}
