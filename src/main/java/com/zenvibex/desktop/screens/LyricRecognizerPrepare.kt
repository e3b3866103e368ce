/*
 * Runs the recognizer's preparation; a null modelDir throws NullPointerException.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.LyricRecognizer

private class LyricRecognizerPrepare(
    private val recognizer: LyricRecognizer,
    private val modelDir: String?,
    private val tempDir: String,
) {
    suspend fun runSuspend() {
        recognizer.prepare(modelDir!!, tempDir)
    }
}
