/*
 * Wraps one language-detection call; a null audioPath throws NullPointerException before the
 * recognizer runs.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.LyricRecognizer

private class LanguageDetector(
    private val recognizer: LyricRecognizer,
    private val audioPath: String?,
    private val modelDir: String,
    private val lyricsText: String,
) {
    suspend fun runSuspend(): String {
        return recognizer.detectLanguage(audioPath!!, modelDir, lyricsText)
    }
}
