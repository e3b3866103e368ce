/*
 * Renders one entry of the medley segment list. It looks up the segment by index, derives the move
 * flags and preview highlighting from the preview and UI state, wraps each view-model operation in
 * an action object, and hands everything to renderSegmentRow.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.feature.medley.MedleyEditorViewModel

class MedleySegmentItem(
    private val segments: List<MedleySegment>,
    private val viewModel: MedleyEditorViewModel,
    private val previewState: State<MedleyPlayer.PreviewState?>,
    private val uiState: State<*>,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must be within segments, otherwise this lookup throws.
        val segment = segments[index]
        val state = readPreviewState(previewState)
        val isPreviewed = state?.segmentId == segment.id
        val canMoveUp = index > 0
        // The bound comes from the UI state's segment list, not from the segments parameter; with
        // 3 segments, index 2 gives 2 < 2, which is false.
        val canMoveDown = index < readUiState(uiState).segments.size - 1
        // Each action is remembered per viewModel and index, so the same objects are reused across
        // recompositions and rebuilt only when the item's position changes.
        val onMoveUp = remember(viewModel, index) { MoveUpAction(viewModel, index) }
        val onMoveDown = remember(viewModel, index) { MoveDownAction(viewModel, index) }
        val onToggle = remember(viewModel, index) { ToggleAction(viewModel, index) }
        val onCutStartChange = remember(viewModel, index) { CutStartChangeAction(viewModel, index) }
        val onCutEndChange = remember(viewModel, index) { CutEndChangeAction(viewModel, index) }
        // Preview and edit also key on segment, so a changed segment rebuilds them with its
        // current value.
        val onPreview = remember(viewModel, index, segment) { PreviewAction(viewModel, index, segment) }
        val onEditCut = remember(viewModel, index, segment) { EditCutAction(viewModel, index, segment) }
        // Only the segment currently being previewed reports whether its cut-in or cut-out is playing
        val isCutInPlaying = isPreviewed && readPreviewState(previewState)?.isCutIn == true
        val isCutOutPlaying = isPreviewed && readPreviewState(previewState)?.isCutIn == false

        renderSegmentRow(
            index, segment, canMoveUp, canMoveDown,
            onMoveUp, onMoveDown, onToggle,
            onCutStartChange, onCutEndChange,
            onPreview, onEditCut,
            isCutInPlaying, isCutOutPlaying
        )
    }
}
