/*
 * Scores one sung sentence against the reference vocal by comparing frame-by-frame pitch tracks.
 * After choosing the best lag, it counts voiced, matching and overlapping frames.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.PitchTrackExtractor
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow

/**
 * 跟唱评分：录音与参考人声各自每 10 ms 用 YIN 取基频（降到 11.025 kHz 以省时），参考按升降调移调，
 * 录音按速度换算到原曲时间；在 ±300 ms 内找两者最吻合的对齐；
 * 音准 = 双方都发声的帧里相差不到 100 音分（不计八度）的比例，节奏 = 发声区间的重合度（交集/并集），
 * 总分 = 0.7·音准 + 0.3·节奏（0–100）；录音里没有歌声记 0 分。
 */
internal object PracticeScorer {
    class Score(val total: Float, val pitch: Float, val rhythm: Float, val offsetMs: Long)

    private const val DECIMATE = 4
    private const val MAX_LAG = 30

    /** take 从原曲 `sentence.startMs - leadMs` 处开始录。 */
    fun score(
        take: FloatArray, leadMs: Long, reference: FloatArray, sentence: PracticeSentence, semitones: Float, tempo: Float,
    ): Score {
        val from = PracticeWav.frameOf(sentence.startMs).coerceIn(0, reference.size)
        val to = PracticeWav.frameOf(sentence.endMs).coerceIn(from, reference.size)
        val shift = 2.0.pow(semitones / 12.0).toFloat()
        val ref = f0(reference.copyOfRange(from, to)).map { it * shift }
        val raw = f0(take)
        // 原曲时间第 k 帧对应录音第 k / tempo 帧。
        val song = FloatArray((raw.size * tempo).toInt()) { raw[(it / tempo).toInt().coerceAtMost(raw.lastIndex)] }
        // Frames are 10 ms, so leadMs 500 skips 50 song frames to reach the sentence start.
        val lead = (leadMs / 10).toInt()
        fun sung(j: Int, lag: Int) = song.getOrElse(lead + j + lag) { 0f }
        // Lags are tried as 0, 0, 1, -1, 2, -2…; maxBy keeps the first maximum, so ties favor the
        // smaller lag.
        val lag = (0..MAX_LAG).flatMap { listOf(it, -it) }.maxBy { l -> ref.indices.count { close(ref[it], sung(it, l)) } }
        // Example: lead 50, lag -3, tempo 1 gives 470 ms.
        val offsetMs = ((lead + lag) * 10 / tempo).toLong().coerceAtLeast(0)
        val both = ref.indices.count { ref[it] > 0f && sung(it, lag) > 0f }
        val union = ref.indices.count { ref[it] > 0f || sung(it, lag) > 0f }
        if (both == 0) return Score(0f, 0f, 0f, offsetMs)
        val pitch = 100f * ref.indices.count { close(ref[it], sung(it, lag)) } / both
        val rhythm = 100f * both / union
        return Score(0.7f * pitch + 0.3f * rhythm, pitch, rhythm, offsetMs)
    }

    private fun f0(pcm: FloatArray): FloatArray {
        // Averages each group of DECIMATE samples before keeping one value per group; samples that
        // do not fill a last group are dropped.
        val low = FloatArray(pcm.size / DECIMATE) { i -> (0 until DECIMATE).sumOf { pcm[i * DECIMATE + it].toDouble() }.toFloat() / DECIMATE }
        return PitchTrackExtractor.extract(low, PracticeWav.RATE / DECIMATE).frameHz
    }

    /** 两个都发声、相差不到 100 音分（折到一个八度内）。 */
    private fun close(a: Float, b: Float): Boolean {
        if (a <= 0f || b <= 0f) return false
        // Example: 440 Hz against 885 Hz is about 1210 cents, folds to about 10 and counts as
        // close.
        val cents = abs(1200.0 * ln(b / a.toDouble()) / ln(2.0)) % 1200.0
        return minOf(cents, 1200.0 - cents) <= 100.0
    }
}
