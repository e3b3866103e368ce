/*
 * Starts a full song render from the sentences, the stored attempts, the audio and the vocal path,
 * with desktop accompaniment decoding. Progress reports are written into a shared state as
 * Rendering values. The renderer's Result is returned to the caller as it is.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.practice.DesktopAccompanimentDecoder
import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSongRenderer
import kotlinx.coroutines.CoroutineScope

private class SongRenderLambda(
    private val renderer: PracticeSongRenderer,
    private val songId: String,
    private val sentences: List<PracticeSentence>,
    private val scoreStore: PracticeScoreStore,
    private val audio: FloatArray,
    private val vocalPath: String,
    private val progress: MutableState<PracticeRenderState>
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<PracticeSongRenderer.RenderOutcome> {
        // Attempts are loaded from the score store on each call rather than held by this object.
        val request = PracticeSongRenderer.RenderRequest(
            songId, sentences, scoreStore.load(songId).attempts, audio, vocalPath, DesktopAccompanimentDecoder
        )
        return renderer.render(request, onProgress = { value -> setProgress(progress, value) })
    }

    /**
     * Each report replaces the whole state, so a report of 0.5 shows as Rendering(0.5) until the
     * next one arrives.
     */
    private fun setProgress(state: MutableState<PracticeRenderState>, value: Float) {
        state.value = PracticeRenderState.Rendering(value)
    }
}
