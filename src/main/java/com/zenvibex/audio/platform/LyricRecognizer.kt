/*
 * Declares the contract for turning a vocal track into timed words: a progress flow, model loading
 * (optionally after language detection), recognition and release. A progress type carries a
 * whole-number percent.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.lyric.WordTiming
import kotlinx.coroutines.flow.StateFlow

/** 逐字歌词识别（人声 → 带时间的字）。 */
interface LyricRecognizer {
    /** 当前识别进度 0..1。 */
    val progress: StateFlow<Float>

    /** 载入模型；[language] 为 null 时自动判断语言。 */
    suspend fun prepare(modelsDir: String, language: String? = null)

    /** 判断 [vocalPath] 的语言并按它载入模型，返回语言代码（"zh"/"en"）。 */
    suspend fun detectAndPrepare(modelsDir: String, vocalPath: String, languageHint: String): String

    suspend fun detectLanguage(audioPath: String, modelsDir: String, lyricsText: String): String

    suspend fun recognize(path: String): List<WordTiming>

    fun release()
}

/** 演唱台上的歌词识别进度。 */
sealed class LyricRecognitionProgress {
    data class Running(val percent: Int) : LyricRecognitionProgress()
}
