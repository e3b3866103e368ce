/*
 * Serves as the disposal result for a practice screen effect. When Compose disposes the effect, it
 * cancels the given job and then stops or releases the playback, practice session, separator and
 * recognizer.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.DisposableEffectResult
import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.audio.platform.SenseVoiceRecognizer
import com.zenvibex.audio.platform.VocalSeparator
import com.zenvibex.audio.practice.DesktopRecordingPlayer
import com.zenvibex.audio.practice.PracticeSessionController
import kotlinx.coroutines.Job

class PracticeDisposable(
    private val job: Job,
    private val recordingPlayer: DesktopRecordingPlayer,
    private val sessionController: PracticeSessionController,
    private val playerEngine: PlayerEngine,
    private val vocalSeparator: VocalSeparator,
    private val recognizer: SenseVoiceRecognizer,
) : DisposableEffectResult {
    /**
     * The calls run in order with no error handling, so an exception from one skips every call
     * after it.
     */
    override fun dispose() {
        job.cancel()
        recordingPlayer.stop()
        sessionController.exitPractice()
        playerEngine.release()
        vocalSeparator.release()
        recognizer.release()
    }
}
