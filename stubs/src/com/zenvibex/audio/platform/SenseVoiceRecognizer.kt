/*
 * Stand-in for the SenseVoice speech-recognition model (not available here). It does plain signal
 * work instead: voice-activity detection on the 16 kHz PCM of the vocal track; each voiced run,
 * cut into pieces of at most 600 ms, becomes one WordTiming "啦" (zh) or "la" (en). The language
 * is the one asked for (hint), else guessed from CJK characters in the given text.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import java.io.IOException
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class SenseVoiceRecognizer : LyricRecognizer {
    private val mutableProgress = MutableStateFlow(0f)
    override val progress: StateFlow<Float> = mutableProgress
    private var language: String? = null

    override suspend fun prepare(modelsDir: String, language: String?) {
        this.language = language
    }

    override suspend fun detectAndPrepare(modelsDir: String, vocalPath: String, languageHint: String): String {
        language = languageHint
        return languageHint
    }

    override suspend fun detectLanguage(audioPath: String, modelsDir: String, lyricsText: String): String =
        language ?: if (lyricsText.any { it in '\u4e00'..'\u9fff' }) "zh" else "en"

    override suspend fun recognize(path: String): List<WordTiming> = withContext(Dispatchers.IO) {
        mutableProgress.value = 0f
        val pcm = PcmLoader().loadPcmDownsampled(path) ?: throw IOException("无法解码音频: $path")
        val word = if (language == "en") "la" else "啦"
        val frame = RATE / 50 // 20 ms
        val words = mutableListOf<WordTiming>()
        var runStart = -1L
        val frames = pcm.size / frame
        for (i in 0..frames) {
            val voiced = i < frames && rms(pcm, i * frame, frame) >= VOICED_RMS
            val ms = i * 20L
            if (voiced && runStart < 0) runStart = ms
            if (runStart >= 0 && (!voiced || ms - runStart >= MAX_WORD_MS)) {
                if (ms - runStart >= MIN_WORD_MS) words += WordTiming(word, runStart, ms)
                runStart = if (voiced) ms else -1L
            }
            if (frames > 0) mutableProgress.value = i.toFloat() / frames
        }
        mutableProgress.value = 1f
        words
    }

    override fun release() {}

    private fun rms(pcm: FloatArray, from: Int, n: Int): Float {
        var sum = 0f
        for (i in from until from + n) sum += pcm[i] * pcm[i]
        return sqrt(sum / n)
    }

    private companion object {
        const val RATE = 16000
        const val VOICED_RMS = 0.02f
        const val MAX_WORD_MS = 600L
        const val MIN_WORD_MS = 100L
    }
}
