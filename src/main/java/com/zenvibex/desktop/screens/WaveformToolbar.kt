/*
 * Draws the waveform editor's header row, with a title on the left and, on the right, icon buttons
 * to add or remove a cut point, zoom in, zoom out, fit to width, and switch between cut and pan
 * modes. The point and mode buttons forward to callbacks from the caller. The three zoom buttons
 * act directly on the WaveformViewportState passed in, using the current peak count. Every button
 * is disabled while loading or saving, and the two point buttons also need their own permission
 * flag from the caller.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.core.ui.WaveformViewportState

internal object WaveformToolbar {
    @Composable
    fun waveformToolbarRow(
        canAddPoint: Boolean,
        canRemovePoint: Boolean,
        loading: Boolean,
        saving: Boolean,
        cutMode: Boolean,
        state: WaveformViewportState,
        peakCount: Int,
        onAddPoint: () -> Unit,
        onRemovePoint: () -> Unit,
        onToggleMode: () -> Unit
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("波形与切割点", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                IconButton(
                    onClick = onAddPoint,
                    enabled = canAddPoint && !loading && !saving,
                    content = { ToolbarIcons.addPoint() }
                )
                IconButton(
                    onClick = onRemovePoint,
                    enabled = canRemovePoint && !loading && !saving,
                    content = { ToolbarIcons.removePoint() }
                )
                // Keyed on state and peakCount, so the handler is rebuilt when either changes and
                // never zooms with an old peakCount.
                IconButton(
                    onClick = remember(state, peakCount) { { zoomIn(state, peakCount) } },
                    enabled = !loading && !saving,
                    content = { ToolbarIcons.zoomIn() }
                )
                // Keyed the same way as zoom in, so a changed peak count also reaches the zoom-out
                // and fit-to-width handlers.
                IconButton(
                    onClick = remember(state, peakCount) { { zoomOut(state, peakCount) } },
                    enabled = !loading && !saving,
                    content = { ToolbarIcons.zoomOut() }
                )
                IconButton(
                    onClick = remember(state, peakCount) { { fitToWidth(state, peakCount) } },
                    enabled = !loading && !saving,
                    content = { ToolbarIcons.fitToWidth() }
                )
                // The icon shows the current mode (scissors when cutMode is true), while the
                // content description names the mode a tap switches to.
                IconButton(
                    onClick = onToggleMode,
                    enabled = !loading && !saving,
                    content = {
                        Icon(
                            imageVector = if (cutMode) Icons.Default.ContentCut else Icons.Default.PanTool,
                            contentDescription = if (cutMode) "切换到手型模式" else "切换到剪刀模式"
                        )
                    }
                )
            }
        }
    }

    /**
     * The factors 1.25 and 0.8 are reciprocals (1.25 × 0.8 = 1), so zoom in and zoom out pass
     * opposite steps to zoomBy.
     */
    private fun zoomIn(state: WaveformViewportState, peakCount: Int) {
        state.zoomBy(1.25f, peakCount)
    }

    private fun zoomOut(state: WaveformViewportState, peakCount: Int) {
        state.zoomBy(0.8f, peakCount)
    }

    /**
     * Delegates to the viewport with the same peak count that the zoom handlers pass.
     */
    private fun fitToWidth(state: WaveformViewportState, peakCount: Int) {
        state.fitToWidth(peakCount)
    }
}
