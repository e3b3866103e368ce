/*
 * Pins down cutter rules on synthetic signals and plain lists. It checks how each sensitivity
 * level decides what counts as silence, and how cut points snap, keep their spacing and move
 * through undo and redo. It also checks that a failed reanalysis leaves the cut points alone.
 */
package com.zenvibex.cutter

import androidx.compose.runtime.mutableStateOf
import com.zenvibex.audio.platform.SilentSegment
import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.audio.SilenceDetector.Sensitivity
import com.zenvibex.core.model.CutPoint
import com.zenvibex.desktop.screens.CutPointEditor
import com.zenvibex.desktop.screens.SilenceReanalysisCoroutine
import com.zenvibex.desktop.screens.redoCutPoints
import com.zenvibex.desktop.screens.undoCutPoints
import com.zenvibex.desktop.screens.updateCutPoints
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CutterRulesTest {
    /**
     * Sample rate for signal and every detect call. Each (amplitude, seconds) part becomes seconds
     * × 8,000 samples (2.5 s is 20,000), and its sine starts again at phase 0.
     */
    private val rate = 8_000

    /** 依次拼接 (振幅, 秒数) 的 440 Hz 正弦；振幅 0 为数字静音。 */
    private fun signal(vararg parts: Pair<Double, Double>): FloatArray =
        parts.flatMap { (amp, sec) -> List((sec * rate).toInt()) { i -> (amp * sin(2 * PI * 440 * i / rate)).toFloat() } }
            .toFloatArray()

    @Test
    fun sensitivitySetsHowQuietAndHowLongASilenceMustBeAboveTheNoiseFloor() {
        // −36 dB 的段落只有“高”（−32 dB）算静音；数字静音三档都算。
        val quiet36 = 0.0224
        // Tone 3 s, digital silence 2.5 s, tone 3 s, quiet tone 2.5 s, tone 3 s.
        val mixed = signal(0.5 to 3.0, 0.0 to 2.5, 0.5 to 3.0, quiet36 to 2.5, 0.5 to 3.0)
        assertEquals(2, SilenceDetector.detect(mixed, rate, Sensitivity.HIGH).size)
        // Low finds only the digital silence, whose midpoint is 3,000 + 2,500 / 2 = 4,250 ms.
        assertEquals(listOf(4_250L), SilenceDetector.detect(mixed, rate, Sensitivity.LOW).map { it.midMs })
        // 1 秒的空隙够“高”（700 ms），不够“中”（1200 ms）。
        val shortGap = signal(0.5 to 3.0, 0.0 to 1.0, 0.5 to 3.0)
        assertEquals(1, SilenceDetector.detect(shortGap, rate, Sensitivity.HIGH).size)
        assertTrue(SilenceDetector.detect(shortGap, rate, Sensitivity.MEDIUM).isEmpty())
        // −45 dB 的底噪比“低”的 −48 dB 响，但门限抬到底噪 + 6 dB，仍算静音。
        val hum = signal(0.5 to 3.0, 0.008 to 2.5, 0.5 to 3.0)
        assertEquals(1, SilenceDetector.detect(hum, rate, Sensitivity.LOW).size)
    }

    @Test
    fun cutPointsSnapToSilenceRefuseNeighboursAndKeepUndoRedoHistory() {
        val silences = listOf(SilentSegment(9_000, 11_000, 10_000))
        // The silence runs 9,000–11,000 ms with midpoint 10,000; 13,000 still snaps there, while
        // 13,001 is left as it is.
        assertEquals(10_000, CutPointEditor.snapToSilentMidpoint(13_000, silences))
        assertEquals(13_001, CutPointEditor.snapToSilentMidpoint(13_001, silences))

        val points = mutableStateOf<List<CutPoint>>(emptyList())
        // Undo starts with the empty list, so two undos return to it and canUndo then turns false.
        val undo = ArrayDeque(listOf(points.value))
        val redo = ArrayDeque<List<CutPoint>>()
        val canUndo = mutableStateOf(false)
        val canRedo = mutableStateOf(false)
        fun edit(list: List<CutPoint>) = updateCutPoints(points, undo, redo, points, canUndo, canRedo, list)
        fun positions() = points.value.map { it.positionMs }

        edit(CutPointEditor.addCutPointIfAbsent(points.value, 10_000, 60_000))
        // 10,499 is within 500 ms of 10,000, so the same list instance comes back; 10,500 is
        // accepted.
        assertSame(points.value, CutPointEditor.addCutPointIfAbsent(points.value, 10_499, 60_000))
        edit(CutPointEditor.addCutPointIfAbsent(points.value, 10_500, 60_000))
        assertEquals(listOf(10_000L, 10_500L), positions())

        undoCutPoints(points, undo, redo, canUndo, canRedo)
        undoCutPoints(points, undo, redo, canUndo, canRedo)
        assertEquals(emptyList(), positions())
        assertFalse(canUndo.value)
        redoCutPoints(points, undo, redo, canUndo, canRedo)
        assertEquals(listOf(10_000L), positions())
        assertTrue(canUndo.value && canRedo.value)
        // 新的编辑清空重做。
        edit(CutPointEditor.shiftPointLater(points.value, points.value[0].id, 60_000))
        assertEquals(listOf(10_500L), positions())
        assertFalse(canRedo.value)
    }

    @Test
    fun failedReanalysisKeepsCutPointsAndReportsTheError() {
        val points = mutableStateOf(listOf(CutPoint("a", 5_000)))
        val running = mutableStateOf(false)
        val message = mutableStateOf<String?>(null)
        runBlocking {
            SilenceReanalysisCoroutine(
                "/nonexistent/x.mp3", Sensitivity.MEDIUM, CutPointEditor.NUDGE_MS, running, points, ArrayDeque(),
                ArrayDeque(), points, mutableStateOf(false), mutableStateOf(false), mutableStateOf(emptyList()), message,
            ).runSuspended(this)
        }
        assertTrue(message.value!!.startsWith("灵敏度重检测失败："))
        // The nonexistent file makes the reanalysis fail: the existing cut stays, the error is
        // reported, and running ends false.
        assertEquals(listOf(5_000L), points.value.map { it.positionMs })
        assertFalse(running.value)
    }
}
