/*
 * Re-runs silence analysis on one file at a fixed sensitivity and replaces the screen's cut points
 * and silent segments with the results. The new cut points are thinned with nudgeMs against the
 * analysed duration, then applied through updateCutPoints along with the shared undo and redo
 * stacks. The running flag stays set for the whole attempt and is cleared in finally, whether it
 * succeeds or fails.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.platform.CutterAudio
import com.zenvibex.audio.platform.SilentSegment
import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.model.CutPoint
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope

internal class SilenceReanalysisCoroutine(
    private val path: String,
    private val sensitivity: SilenceDetector.Sensitivity,
    private val nudgeMs: Long,
    private val isRunning: MutableState<Boolean>,
    private val cutPointsOwner: MutableState<List<CutPoint>>,
    private val undoStack: ArrayDeque<List<CutPoint>>,
    private val redoStack: ArrayDeque<List<CutPoint>>,
    private val cutPoints: MutableState<List<CutPoint>>,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val silentSegments: MutableState<List<SilentSegment>>,
    private val message: MutableState<String?>,
) {
    suspend fun runSuspended(scope: CoroutineScope) {
        isRunning.value = true
        try {
            val reAnalysis = CutterAudio.analyze(path, sensitivity)
            val thinned = CutPointEditor.thinOutCutPoints(reAnalysis.cutPoints, reAnalysis.durationMs, nudgeMs)
            com.zenvibex.desktop.screens.updateCutPoints(cutPointsOwner, undoStack, redoStack, cutPoints, canUndo, canRedo, thinned)
            // If analysis or thinning throws, updateCutPoints is never reached, so neither the cut
            // points nor the segments change.
            silentSegments.value = reAnalysis.silentSegments
        } catch (e: Exception) {
            message.value = "灵敏度重检测失败：${e.message}"
        } finally {
            isRunning.value = false
        }
    }
}
