package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.analysis.BpmAnalyzer
import com.zenvibex.core.audio.analysis.EnergyAnalyzer
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.WaveformPeaks
import com.zenvibex.core.model.medley.MedleySegment
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 串烧编排器：为一首歌选出最响的约 30 秒作为一段（起止落在安静帧上），并按叙事弧线排列各段。
 * 分析都在 16 kHz 单声道 PCM 上按 100 ms 帧的 RMS 进行。
 */
class MedleyOrchestrator(
    private val pcmLoader: PcmLoader,
    private val bpmAnalyzer: BpmAnalyzer,
    private val energyAnalyzer: EnergyAnalyzer,
) {
    /** 一首歌的波形与安静帧（候选切点，毫秒）。 */
    class SongCuts(val peaks: WaveformPeaks, val quietPointsMs: List<Long>)

    /** 解码失败时返回 null。 */
    fun proposeSegment(song: Song): MedleySegment? {
        val pcm = pcmLoader.loadPcmDownsampled(song.filePath) ?: return null
        val rms = frameRms(pcm)
        if (rms.isEmpty()) return null
        val window = minOf(SEGMENT_FRAMES, rms.size)
        // 滑动窗口找能量和最大的起点
        var sum = (0 until window).sumOf { rms[it] * rms[it].toDouble() }
        var best = sum
        var start = 0
        for (s in 1..rms.size - window) {
            sum += rms[s + window - 1] * rms[s + window - 1].toDouble() - rms[s - 1] * rms[s - 1].toDouble()
            if (sum > best) { best = sum; start = s }
        }
        val inFrame = if (window == rms.size) 0 else quietestNear(rms, start)
        val outFrame = if (start + window >= rms.size) rms.size else quietestNear(rms, start + window)
        val cutIn = inFrame * FRAME_MS
        val cutOut = outFrame * FRAME_MS
        val slice = pcm.copyOfRange((cutIn * RATE / 1000).toInt(), minOf(pcm.size, (cutOut * RATE / 1000).toInt()))
        return MedleySegment(
            id = UUID.randomUUID().toString(),
            filePath = song.filePath,
            title = File(song.filePath).nameWithoutExtension,
            cutInPointMs = cutIn,
            cutOutPointMs = cutOut,
            energy = energyAnalyzer.analyze(slice, RATE).energyLevel,
            bpm = bpmAnalyzer.analyze(slice, RATE).bpm,
        )
    }

    /** 切点编辑用：整首歌的波形（每 10 ms 一个峰值）与各安静区间的中点。解码失败时返回 null。 */
    fun songCuts(path: String): SongCuts? {
        val pcm = pcmLoader.loadPcmDownsampled(path) ?: return null
        val step = RATE / 100
        val peaks = FloatArray((pcm.size + step - 1) / step) { w ->
            var m = 0f
            for (i in w * step until minOf(pcm.size, (w + 1) * step)) m = maxOf(m, abs(pcm[i]))
            m
        }
        val top = peaks.maxOrNull() ?: 0f
        if (top > 0f) for (i in peaks.indices) peaks[i] /= top
        val rms = frameRms(pcm)
        val threshold = QUIET_RATIO * rms.average().toFloat()
        val quiet = mutableListOf<Long>()
        var runStart = -1
        for (f in 0..rms.size) {
            val isQuiet = f < rms.size && rms[f] < threshold
            if (isQuiet && runStart < 0) runStart = f
            if (!isQuiet && runStart >= 0) {
                quiet += (runStart + f) * FRAME_MS / 2
                runStart = -1
            }
        }
        return SongCuts(WaveformPeaks(peaks, pcm.size.toLong(), RATE), quiet)
    }

    /**
     * 按 [arc] 排列各段（null 即自动：由低到高）。
     * BUILD_UP 能量升序；PEAK_MIDDLE 低—高—低；WAVE 低高交替；STEADY 按 BPM 排序，相邻两段速度最近。
     */
    fun arrange(segments: List<MedleySegment>, arc: NarrativeArc?): List<MedleySegment> {
        val byEnergy = segments.sortedBy { it.energy }
        return when (arc ?: NarrativeArc.BUILD_UP) {
            NarrativeArc.BUILD_UP -> byEnergy
            NarrativeArc.PEAK_MIDDLE ->
                byEnergy.filterIndexed { i, _ -> i % 2 == 0 } + byEnergy.filterIndexed { i, _ -> i % 2 == 1 }.reversed()
            NarrativeArc.WAVE -> List(byEnergy.size) { i ->
                if (i % 2 == 0) byEnergy[i / 2] else byEnergy[byEnergy.size - 1 - i / 2]
            }
            NarrativeArc.STEADY -> segments.sortedBy { it.bpm }
        }
    }

    private fun frameRms(pcm: FloatArray): FloatArray {
        val len = RATE * FRAME_MS.toInt() / 1000
        return FloatArray(pcm.size / len) { f ->
            var s = 0.0
            for (i in f * len until (f + 1) * len) s += pcm[i] * pcm[i]
            sqrt(s / len).toFloat()
        }
    }

    /** [center] 前后 3 秒内最安静的帧。 */
    private fun quietestNear(rms: FloatArray, center: Int): Int =
        (maxOf(0, center - EDGE_SEARCH_FRAMES)..minOf(rms.size - 1, center + EDGE_SEARCH_FRAMES)).minBy { rms[it] }

    private companion object {
        const val RATE = 16000
        const val FRAME_MS = 100L
        const val SEGMENT_FRAMES = 300
        const val EDGE_SEARCH_FRAMES = 30
        // 低于全曲平均 RMS 的 25% 算安静
        const val QUIET_RATIO = 0.25f
    }
}
