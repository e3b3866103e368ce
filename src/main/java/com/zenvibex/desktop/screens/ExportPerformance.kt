/*
 * Exports a song's best performance: it loads the saved attempts for the song, builds an export
 * request from them, the sentences, the reference audio and the accompaniment path, and hands it
 * to the renderer. Progress and outcome go back through shared Compose state as step text, a
 * snackbar, or an error message.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.desktop.SongExporter
import com.zenvibex.desktop.SongExporter.ExportRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportPerformance(
    private val renderer: SongExporter,
    private val songName: String,
    private val referencePcm44k: FloatArray,
    private val accompPath: String,
    private val step: MutableState<String>,
    private val sentences: MutableState<List<PracticeSentence>>,
    private val store: PracticeScoreStore,
    private val snackbarHostState: SnackbarHostState,
    private val errorMessage: MutableState<String>,
) {
    /**
     * The step text is set before loading and cleared once exportSong returns, on both success and
     * failure.
     */
    suspend fun runExport(scope: CoroutineScope) {
        step.value = "正在导出最佳演唱…"
        // Sentences are read once here, so later changes to that state don't reach this request.
        val sents = sentences.value
        // Only loading the saved attempts runs on the IO dispatcher; the export itself follows outside it
        val userAttempts = withContext(Dispatchers.IO) {
            AttemptLoader(store, songName)()
        }
        val request = ExportRequest(
            songName = songName,
            sentences = sents,
            attempts = userAttempts,
            referencePcm44k = referencePcm44k,
            accompPath = accompPath,
        )
        // The callback rewrites the step text with the current percentage while rendering runs.
        val result = renderer.exportSong(request) { p -> updateProgress(step, p) }
        step.value = ""
        val err = result.exceptionOrNull()
        if (err == null) {
            val file = result.getOrThrow().file
            // On success, the snackbar shows the exported file's absolute path.
            snackbarHostState.showSnackbar("已导出最佳演唱：${file.absolutePath}")
        } else {
            // A failure whose message is null falls back to the fixed unknown-error text.
            errorMessage.value = "导出最佳演唱失败：${err.message ?: "未知错误"}"
        }
    }

    private fun updateProgress(state: MutableState<String>, p: Float) {
        // The value p is taken as a fraction; for example, 0.437 gives 43 because toInt truncates.
        state.value = "正在导出最佳演唱… ${(p * 100).toInt()}%"
    }
}
