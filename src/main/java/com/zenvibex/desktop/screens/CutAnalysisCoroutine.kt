/*
 * Runs one cut analysis of a single audio path at the sensitivity current when it starts, and
 * writes the outcome into Compose state held by the screen. runCutAnalysis receives the path, the
 * duration and three callbacks: one sets the analyzing flag, one stores the results, and one
 * stores an error message. The undo and redo stacks and their flags are shared with the screen's
 * edit history, so they are handed to pushHistory together with cutPointsOwner.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.platform.CutterAudio
import com.zenvibex.audio.platform.SilentSegment
import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.WaveformPeaks
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope

internal class CutAnalysisCoroutine(
    private val path: String,
    private val durationMs: Long,
    private val sensitivityState: MutableState<SilenceDetector.Sensitivity>,
    private val isAnalyzing: MutableState<Boolean>,
    private val analyzedPath: MutableState<String>,
    private val audioMeta: MutableState<CutterAudio.AudioMeta?>,
    private val waveform: MutableState<WaveformPeaks?>,
    private val cutPoints: MutableState<List<CutPoint>>,
    private val silentSegments: MutableState<List<SilentSegment>>,
    private val cutPointsOwner: MutableState<List<CutPoint>>,
    private val undoStack: ArrayDeque<List<CutPoint>>,
    private val redoStack: ArrayDeque<List<CutPoint>>,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    suspend fun runSuspended(scope: CoroutineScope) {
        // Sensitivity is read once here, so a change made while the analysis runs does not affect
        // this pass.
        val sensitivity = sensitivityState.value
        // On success, analyzed path, meta, waveform, cut points and segments are all written before
        // pushHistory runs. On error, only message changes and earlier results stay.
        runCutAnalysis(
            path = path,
            sensitivity = sensitivity,
            durationMs = durationMs,
            isAnalyzing = { isAnalyzing.value = it },
            onResult = { meta: CutterAudio.AudioMeta, peaks: WaveformPeaks, points: List<CutPoint>, segments: List<SilentSegment> ->
                analyzedPath.value = path
                audioMeta.value = meta
                waveform.value = peaks
                cutPoints.value = points
                silentSegments.value = segments
                com.zenvibex.desktop.screens.pushHistory(cutPointsOwner, undoStack, redoStack, canUndo, canRedo)
            },
            onError = { err ->
                message.value = err
            },
        )
    }
}
