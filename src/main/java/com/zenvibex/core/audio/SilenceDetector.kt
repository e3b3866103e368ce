package com.zenvibex.core.audio

import com.zenvibex.audio.platform.SilentSegment
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/** 静音段检测：按 20 ms 帧的 RMS 响度找出足够长的安静区间。 */
object SilenceDetector {

    /** 灵敏度：越高，判为静音的门限越高、所需静音越短，切出的段越多。 */
    enum class Sensitivity(val label: String, val thresholdDb: Float, val minSilenceMs: Long) {
        LOW("低", -48f, 2_000L),
        MEDIUM("中", -40f, 1_200L),
        HIGH("高", -32f, 700L),
    }

    private const val FRAME_MS = 20
    // 门限至少为底噪 + 6 dB，有底噪的录音也能找到静音。底噪取最安静的 1% 帧：
    // 歌间静音通常只占全曲百分之几，取 10% 会落进音乐里，把安静的段落也当成静音。
    private const val NOISE_MARGIN_DB = 6f

    /** [pcm] 为单声道 -1..1 采样；返回按时间排序的静音段（含首尾）。 */
    fun detect(pcm: FloatArray, sampleRate: Int, s: Sensitivity): List<SilentSegment> {
        val frameLen = sampleRate * FRAME_MS / 1000
        if (frameLen <= 0 || pcm.size < frameLen) return emptyList()
        val frames = pcm.size / frameLen
        val db = FloatArray(frames) { f ->
            var sum = 0.0
            for (i in f * frameLen until (f + 1) * frameLen) sum += pcm[i] * pcm[i]
            // 全零帧记为 -100 dB，免得 log10(0)。
            (20 * log10(max(sqrt(sum / frameLen), 1e-5))).toFloat()
        }
        val noiseFloor = db.sortedArray()[frames / 100]
        val threshold = max(s.thresholdDb, noiseFloor + NOISE_MARGIN_DB)
        val minFrames = (s.minSilenceMs + FRAME_MS - 1) / FRAME_MS
        val segments = mutableListOf<SilentSegment>()
        var runStart = -1
        for (f in 0..frames) {
            val quiet = f < frames && db[f] < threshold
            if (quiet && runStart < 0) runStart = f
            if (!quiet && runStart >= 0) {
                if (f - runStart >= minFrames) {
                    val startMs = runStart.toLong() * FRAME_MS
                    // 末帧之后的零头样本也算进最后一段静音。
                    val endMs = if (f == frames) pcm.size * 1000L / sampleRate else f.toLong() * FRAME_MS
                    segments += SilentSegment(startMs, endMs, (startMs + endMs) / 2)
                }
                runStart = -1
            }
        }
        return segments
    }
}
