/*
 * Renders a finished song. The accompaniment is decoded to interleaved stereo floats, and each
 * sentence's voice segment is faded and summed into it in place. The result is scaled down if it
 * peaks above 0.98, then written as WAV. buildSentencePlans chooses, per sentence, between the
 * best stored take and the reference vocal. planSong and both render overloads share it; the
 * second render loads attempts from the store and looks up the accompaniment path first.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.FFmpegAudio
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把伴奏解码成 44.1 kHz 立体声交错的浮点样本。 */
interface AccompanimentDecoder {
    fun decode(path: String): FloatArray
}

/** ffmpeg 解码。 */
object DesktopAccompanimentDecoder : AccompanimentDecoder {
    override fun decode(path: String): FloatArray {
        val bytes = FFmpegAudio.decode(path, "-ac", "2", "-ar", "${PracticeWav.RATE}", "-f", "f32le")
        // Four bytes make one little-endian float; a trailing partial sample is dropped.
        return FloatArray(bytes.size / 4).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it) }
    }
}

/**
 * 合成完整作品：每句用自己的最佳录音（有录音文件且 ≥ 60 分），否则用参考人声的这一句垫底；
 * 各段两头 10 ms 淡入淡出，叠到伴奏上，超出满幅时整体压低，写 16 bit、44.1 kHz 立体声 WAV。
 * 成品长度与伴奏相同。accompanimentFor 按歌名给出伴奏路径。
 */
class PracticeSongRenderer(private val accompanimentFor: (String) -> String? = { null }) {
    class RenderRequest(
        val songName: String,
        val sentences: List<PracticeSentence>,
        val attempts: List<PracticeAttempt>,
        val referencePcm44k: FloatArray,
        val accompPath: String,
        val accompanimentDecoder: AccompanimentDecoder,
    )

    data class SentenceSourcePlan(val sentence: PracticeSentence, val bestAttempt: PracticeAttempt?, val useRecording: Boolean)

    data class RenderOutcome(val file: File, val recordingSentences: Int, val fallbackSentences: Int, val durationMs: Long)

    fun buildSentencePlans(
        songId: String, sentences: List<PracticeSentence>, attempts: List<PracticeAttempt>, referencePcm44k: FloatArray,
    ): List<SentenceSourcePlan> = sentences.map { s ->
        val best = attempts.filter { it.sentenceIndex == s.index }.maxByOrNull { it.total }
        /**
         * A take is used only if it scored at least 60 and its file still exists; otherwise the
         * reference vocal fills that sentence. When totals tie, the first attempt in the list
         * wins.
         */
        SentenceSourcePlan(s, best, best != null && best.total >= MIN_SCORE && File(best.takePath).isFile)
    }

    /** outputFile 为 null 时写到 `~/.zenvibex/practice/renders/<歌名>.wav`。 */
    suspend fun render(
        request: RenderRequest,
        outputFile: File? = null,
        onProgress: (Float) -> Unit = {},
    ): Result<RenderOutcome> = withContext(Dispatchers.IO) {
        runCatching {
            val out = outputFile ?: File(PracticeScoreStore.defaultDir(), "renders/${sanitizePracticeFileName(request.songName)}.wav")
            val mix = request.accompanimentDecoder.decode(request.accompPath)
            val plans = buildSentencePlans(request.songName, request.sentences, request.attempts, request.referencePcm44k)
            plans.forEachIndexed { n, plan ->
                val s = plan.sentence
                val at = PracticeWav.frameOf(s.startMs)
                // Sentence times become frame indices. For example, a 1 500–4 000 ms sentence
                // starts at frame 66 150 and spans 110 250 frames.
                val length = PracticeWav.frameOf(s.endMs) - at
                val best = plan.bestAttempt
                if (plan.useRecording && best != null) {
                    // The take is read from its offsetMs frame, which marks where the sentence
                    // starts inside the recording.
                    addVoice(mix, PracticeWav.readMono(File(best.takePath)), PracticeWav.frameOf(best.offsetMs), at, length)
                } else {
                    // The reference vocal is indexed at the same frame as the mix, so both are
                    // read from the same song time.
                    addVoice(mix, request.referencePcm44k, at, at, length)
                }
                // One step is held back for writing the file. With 9 sentences, progress reaches
                // 0.9 after the last sentence and 1 after the write.
                onProgress((n + 1f) / (plans.size + 1))
            }
            val peak = mix.maxOfOrNull { abs(it) } ?: 0f
            // Example: a peak of 1.4 scales every sample by 0.7, bringing the peak down to 0.98.
            if (peak > LIMIT) for (i in mix.indices) mix[i] *= LIMIT / peak
            PracticeWav.write(out, mix, 2)
            onProgress(1f)
            val recorded = plans.count { it.useRecording }
            // Duration is computed from stereo frames: 4 410 000 floats make 2 205 000 frames,
            // which is 50 000 ms.
            RenderOutcome(out, recorded, plans.size - recorded, mix.size / 2 * 1000L / PracticeWav.RATE)
        }
    }

    /** 合成对话框用：按已存的成绩给出每句的来源；读成绩失败为 null。 */
    fun planSong(songTitle: String, sentences: List<PracticeSentence>, store: PracticeScoreStore, levels: FloatArray): List<SentenceSourcePlan>? =
        runCatching { buildSentencePlans(songTitle, sentences, store.load(songTitle).attempts, levels) }.getOrNull()

    /** 合成对话框用：写到 `renders/<outputName>.wav`；失败时抛出。 */
    suspend fun render(
        songTitle: String,
        sentences: List<PracticeSentence>,
        store: PracticeScoreStore,
        levels: FloatArray,
        outputName: String,
        onProgress: (Float) -> Unit,
    ): RenderOutcome {
        // Fails before any decoding when no accompaniment is known for the title.
        val accomp = accompanimentFor(songTitle) ?: throw IllegalStateException("找不到伴奏轨")
        val request = RenderRequest(songTitle, sentences, store.load(songTitle).attempts, levels, accomp, DesktopAccompanimentDecoder)
        return render(request, File(PracticeScoreStore.defaultDir(), "renders/$outputName.wav"), onProgress).getOrThrow()
    }

    /** 把 voice[from, from+length) 两头淡入淡出后叠到立体声 mix 的 at 处。 */
    private fun addVoice(mix: FloatArray, voice: FloatArray, from: Int, at: Int, length: Int) {
        // n is clipped so reads stay inside voice and writes stay inside the stereo mix. If from
        // or at lies past the end, n is zero or negative and nothing is added.
        val n = minOf(length, voice.size - from, mix.size / 2 - at)
        for (k in 0 until n) {
            // FADE is 441 frames. Sample k gets gain k/441 near the start and (n−1−k)/441 near the
            // end, so the first and last samples are silent.
            val fade = minOf(1f, k / FADE, (n - 1 - k) / FADE)
            val v = voice[from + k] * fade
            mix[2 * (at + k)] += v
            mix[2 * (at + k) + 1] += v
        }
    }

    private companion object {
        const val MIN_SCORE = 60f
        const val LIMIT = 0.98f
        const val FADE = PracticeWav.RATE / 100f
    }
}
